/*
 * Key holder that wraps a protobuf message, exposes it through getProtoData, and clones by
 * delegating to copy().
 */
package unnamed;

public final class ProtoKeyWrapper extends BaseKeyHolder implements Cloneable2 {
    public ProtoKeyWrapper(final com.google.crypto.tink.shaded.protobuf.e protoData) {
        super(protoData);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getProtoData() {
        return this.message;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
