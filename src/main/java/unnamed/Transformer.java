package unnamed;

public interface Transformer {
    /**
     * Single-method hook producing a result for the given continuation.
     */
    Object transform(CoroutineContinuation continuation);
}
