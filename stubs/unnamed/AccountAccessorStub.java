package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable; members as their callers use them.
public class AccountAccessorStub {
    public static int stubVersion;
}
