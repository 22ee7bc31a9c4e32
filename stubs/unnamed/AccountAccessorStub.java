package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class AccountAccessorStub {
    public static int stubVersion;
}
