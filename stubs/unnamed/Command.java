package unnamed;

// Stand-in for renamed library internals (androidx-other) that the mixed classes reach; members as their callers use them.
public class Command extends ch {
    public Command() {
    }

    public Command(RequestHolder p0, int p1, String p2) {
    }

    public Command(RequestHolder p0, int p1, byte[] p2) {
    }
}
