/*
 * Proxy invocation handler that forwards each call to a wrapped target, looking the method up
 * again by its declaring interface's name in the target's own class loader. A proxy for an
 * interface from one loader can thus drive an object implementing the same-named interface from
 * another. equals and hashCode delegate to the target, unwrapping another handler.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvocationHandler implements InvocationHandler {
    public final Object target;

    public ReflectiveInvocationHandler(final Object target) {
        this.target = target;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof ReflectiveInvocationHandler) {
            // Two handlers are equal when their targets are; any other object is compared directly
            // with the target.
            return target.equals(((ReflectiveInvocationHandler) other).target);
        } else {
            return target.equals(other);
        }
    }

    @Override
    public final int hashCode() {
        return target.hashCode();
    }

    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final ClassLoader loader = target.getClass().getClassLoader();
        try {
            // Resolve the interface in the target's class loader and call the same method there.
            final Class<?> interfaceType = Class.forName(method.getDeclaringClass().getName(), true, loader);
            final Class<?>[] parameterTypes = method.getParameterTypes();
            return interfaceType.getDeclaredMethod(method.getName(), parameterTypes).invoke(target, args);
        } catch (final InvocationTargetException ex) {
            // Unwraps the target's own exception so callers see it as if the target had been
            // called directly.
            throw ex.getTargetException();
        } catch (final ReflectiveOperationException ex) {
            // Other reflection failures, such as a missing class or method, are reported and yield
            // null.
            ErrorLog.report("Reflection failed for method ", method, ex);
            return null;
        }
    }
}
