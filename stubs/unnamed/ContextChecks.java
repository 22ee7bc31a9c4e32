package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase; members as their callers use them.
import kotlin.coroutines.CoroutineContext;

public final class ContextChecks {
    public static void ensureActive(CoroutineContext context) {
    }
}
