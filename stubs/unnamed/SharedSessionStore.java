package unnamed;

// Stand-in for renamed library internals (firebase) used by ScriptHelpers; members as their callers use them.
public class SharedSessionStore {
    public boolean active;

    public void flush() {
    }
}
