/*
 * Holder subclass of BaseKeyHolder in which getMessage returns the inherited message field and
 * clone returns the parent's copy().
 */
package unnamed;

public final class ProtoWrapper2 extends BaseKeyHolder implements Cloneable2 {
    @Override
    public com.google.crypto.tink.shaded.protobuf.e getMessage() {
        return message;
    }
    public ProtoWrapper2(com.google.crypto.tink.shaded.protobuf.e protoClone) {
        super(protoClone);
    }

    @Override
    public Object clone() {
        return super.copy();
    }
}
