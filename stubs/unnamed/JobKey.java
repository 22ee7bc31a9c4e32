package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils; members as their callers use them.
import kotlin.coroutines.CoroutineContext;

public final class JobKey {
    public static final CoroutineContext.Key<CoroutineContext.Element> key = TaskJob.KEY;
}
