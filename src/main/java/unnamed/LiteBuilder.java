/*
 * A concrete MessageBuilderBase with no additions; all of its behavior is inherited.
 */
package unnamed;

public final class LiteBuilder extends MessageBuilderBase {
    public LiteBuilder(ProtoMessage protoMessage) {
        super(protoMessage);
    }
}
