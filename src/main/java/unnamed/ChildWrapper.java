/*
 * Final subclass of BaseWrapper that only passes its owner on to the parent constructor.
 */
package unnamed;

public final class ChildWrapper extends BaseWrapper {
    public ChildWrapper(WrapperOwner owner) {
        super(owner);
    }
}
