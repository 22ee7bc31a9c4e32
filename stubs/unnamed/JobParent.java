package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by 1 library file that nothing calls; members as their callers use them.
import java.util.concurrent.CancellationException;

public interface JobParent {
    boolean isCancelled();

    CancellationException cancellationCause();
}
