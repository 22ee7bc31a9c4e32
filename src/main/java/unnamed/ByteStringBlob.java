/*
 * Holds a shaded protobuf message in the base holder's field, returns it from getMessage, and
 * makes clone return the base class's duplicate.
 */
package unnamed;

public final class ByteStringBlob extends BaseKeyHolder implements MessageHolder {
    /**
     * The message is stored by the base class and read back through its message field.
     */
    public ByteStringBlob(com.google.crypto.tink.shaded.protobuf.e message) {
        super(message);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getMessage() {
        return this.message;
    }

    @Override // java.lang.Object
    public final Object clone() {
        return duplicate();
    }
}
