/*
 * Holds a shaded protobuf message in the base holder's field, returns it from getMessage, and
 * makes clone return the base class's duplicate.
 */
package unnamed;

public final class ByteStringHolder extends BaseKeyHolder implements MessageHolder {
    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getMessage() {
        return this.message;
    }

    public ByteStringHolder(com.google.crypto.tink.shaded.protobuf.e message) {
        super(message);
    }

    /**
     * clone returns the base class's duplicate rather than calling Object.clone.
     */
    @Override // java.lang.Object
    public final Object clone() {
        return duplicate();
    }
}
