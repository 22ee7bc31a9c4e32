/*
 * WrapperBase subclass with no behaviour of its own; the constructor only passes the source up.
 */
package unnamed;

public final class ForwardingWrapper extends WrapperBase {
    public ForwardingWrapper(WrapperSource source) {
        super(source);
    }
}
