/*
 * Chooses, once at class load, a way to create objects without running their constructors and
 * publishes it as ALLOCATOR; callers then pass a class to create. Three reflective strategies are
 * tried in a fixed order, each only if the previous one threw.
 */
package unnamed;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class InstanceAllocator {
    public static final InstanceAllocator ALLOCATOR;

    // Uses the first instance-allocation mechanism this runtime offers
    static {
        InstanceAllocator allocator;
        try {
            // Unsafe.allocateInstance is tried first; any exception, such as the class or field
            // being absent, moves on to the next option.
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final Field declaredField = unsafeClass.getDeclaredField("theUnsafe");
            declaredField.setAccessible(true);
            final Object value = declaredField.get(null);
            final Method method = unsafeClass.getMethod("allocateInstance", Class.class);
            allocator = new UnsafeInstanceAllocator(method, value);
        }
        catch (Exception ex) {
            try {
                // The second option reads a constructor id for Object from ObjectStreamClass and
                // pairs it with its newInstance(Class, int) method.
                final Method declaredMethod = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
                declaredMethod.setAccessible(true);
                final int intValue = (Integer) declaredMethod.invoke(null, Object.class);
                final Method declaredMethod2 = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, Integer.TYPE);
                declaredMethod2.setAccessible(true);
                allocator = new MethodInstanceCreator(intValue, declaredMethod2);
            }
            catch (Exception ex2) {
                try {
                    // The third option uses ObjectInputStream.newInstance(Class, Class); if this
                    // lookup also throws, ALLOCATOR becomes an UnsupportedInstanceAllocator.
                    final Method declaredMethod3 = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
                    declaredMethod3.setAccessible(true);
                    allocator = new StreamInstanceAllocator(declaredMethod3);
                }
                catch (Exception ex3) {
                    allocator = new UnsupportedInstanceAllocator();
                }
            }
        }
        ALLOCATOR = allocator;
    }

    public abstract Object create(final Class p0) throws IllegalAccessException, InvocationTargetException;
}
