package unnamed;

import ads_mobile_sdk.mx3;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class CloseableUtils {
    public static void closeFinally(mx3 p0, Throwable p1) {
    }
}
