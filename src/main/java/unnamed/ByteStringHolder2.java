/*
 * Holds a protobuf byte string in the parent class; getBytes returns that held value and clone
 * returns whatever copy produces.
 */
package unnamed;

public final class ByteStringHolder2 extends BaseKeyHolder implements Cloneable2 {
    @Override
    public final Object clone() {
        return this.copy();
    }

    public ByteStringHolder2(final com.google.crypto.tink.shaded.protobuf.e bytes) {
        super(bytes);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getBytes() {
        return super.bytes;
    }
}
