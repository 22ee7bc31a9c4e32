/*
 * Final MethodAccessor subclass whose constructor only forwards the given Class to its superclass.
 */
package unnamed;

public final class ClassWrapper extends MethodAccessor {
    public ClassWrapper(Class cls) throws NoSuchMethodException {
        super(cls);
    }
}
