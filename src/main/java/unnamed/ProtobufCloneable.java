/*
 * Key holder over Tink's shaded protobuf type. It exposes the unknown-field set it was built with
 * and clones itself through its base class's makeCopy.
 */
package unnamed;

public final class ProtobufCloneable extends BaseKeyHolder implements Cloneable2 {
    @Override
    public final Object clone() {
        return this.makeCopy();
    }

    public ProtobufCloneable(com.google.crypto.tink.shaded.protobuf.e unknownFields) {
        super(unknownFields);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.e getUnknownFields() {
        return this.unknownFields;
    }
}
