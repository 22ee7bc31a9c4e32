package unnamed;

// Stand-in for renamed library internals (androidx-other) used by ListenerRegistry, RequestHolder and by stand-ins Futures; members as their callers use them.
public class Command extends ch {
    public Command() {
    }

    public Command(RequestHolder p0, int p1, String p2) {
    }

    public Command(RequestHolder p0, int p1, byte[] p2) {
    }
}
