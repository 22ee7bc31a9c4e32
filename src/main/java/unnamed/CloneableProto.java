/*
 * Wraps a shaded protobuf-lite message. clone returns ProtoBase's copy(), and getMessage exposes
 * the wrapped message field.
 */
package unnamed;

public final class CloneableProto extends ProtoBase implements ProtoSource {
    public CloneableProto(com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite protoMessage) {
        super(protoMessage);
    }

    @Override
    public final Object clone() {
        return this.copy();
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite getMessage() {
        return this.message;
    }
}
