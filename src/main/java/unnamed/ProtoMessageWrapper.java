/*
 * Exposes the Tink shaded protobuf buffer held by BaseKeyHolder through getBuffer, and implements
 * clone by delegating to the inherited copy method.
 */
package unnamed;

public final class ProtoMessageWrapper extends BaseKeyHolder implements Cloneable2 {

    public ProtoMessageWrapper(com.google.crypto.tink.shaded.protobuf.e buf) {
        super(buf);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getBuffer() {
        return this.buffer;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
