package unnamed;

// Stand-in for renamed library internals (play-core) used by DispatchRunnable2; members as their callers use them.
public class HsdpClient {
    public HsdpConnection connection;
}
