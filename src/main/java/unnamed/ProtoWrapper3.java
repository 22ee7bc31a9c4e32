/*
 * A builder subclass that only hands the given message to ProtoBuilderBase.
 */
package unnamed;

public final class ProtoWrapper3 extends ProtoBuilderBase {
    public ProtoWrapper3(ProtoMessageBase proto) {
        super(proto);
    }
}
