package unnamed;

// Stand-in for renamed library internals (play-core) that the mixed classes reach; members as their callers use them.
public class HsdpClient {
    public HsdpConnection connection;
}
