/*
 * Key holder around a shaded protobuf byte string: the constructor hands the string to
 * BaseKeyHolder, getByteString returns the inherited value, and clone delegates to duplicate.
 */
package unnamed;

public final class ByteStringHolder4 extends BaseKeyHolder implements Cloneable2 {
    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getByteString() {
        return value;
    }

    @Override
    public final Object clone() {
        return duplicate();
    }

    public ByteStringHolder4(com.google.crypto.tink.shaded.protobuf.e byteString) {
        super(byteString);
    }
}
