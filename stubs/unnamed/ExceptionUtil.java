package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class ExceptionUtil {
    public static void sneakyThrow(Throwable p0) {
    }
}
