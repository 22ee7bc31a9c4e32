package unnamed;

public interface Transformer {
    /**
     * Single-method hook producing a result for the given continuation.
     */
    Object transform(CoroutineContinuation continuation);

    /** The firebase transport's role of this name: turns an event's payload into the bytes sent (RequestHolder.transform). */
    Object apply(Object input);
}
