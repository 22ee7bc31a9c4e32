package unnamed;

public final class ProtoMessageBuilder extends MessageBuilderBase {
    /**
     * All building behaviour is inherited from MessageBuilderBase, and this class only wraps the
     * given message.
     */
    public ProtoMessageBuilder(ProtoMessage protoMessage) { super(protoMessage); }
}
