package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable and by stand-ins SignInHandler; members as their callers use them.
public class SignInClient {
    public void disconnect() {
    }
}
