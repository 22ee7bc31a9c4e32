/*
 * Allocates objects by invoking a static factory Method with the requested Class and the stored
 * int, but only after TypeChecks finds no reason the type cannot be instantiated.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates instances by invoking a static method with the requested type and a fixed int argument.
 */
public final class MethodInstanceCreator extends InstanceAllocator {
    public MethodInstanceCreator(int i, Method method) {
        this.factoryMethod = method;
        this.ctorId = i;
    }

    @Override
    public final Object create(Class type) throws IllegalAccessException, InvocationTargetException {
        // A null result means the type passed; otherwise the returned string describes why and
        // goes into the failure message.
        String s = TypeChecks.checkInstantiable(type);
        if (s == null) {
            Object[] objArr = {type, this.ctorId};
            return this.factoryMethod.invoke(null, objArr);
        }
        Failures.fail("UnsafeAllocator is used for non-instantiable type: ".concat(s));
        // Reached only if Failures.fail returns instead of throwing.
        return null;
    }

    public final Method factoryMethod;
    public final int ctorId;
}
