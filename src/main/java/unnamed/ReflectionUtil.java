/*
 * Picks one reflection provider at class load: the Kotlin reflection factory when it can be loaded
 * and created, otherwise a plain ReflectionProvider.
 */
package unnamed;

public abstract class ReflectionUtil {
    public static final ReflectionProvider REFLECTION;
    static {
        ReflectionProvider reflection = null;
        try {
            reflection = (ReflectionProvider) Class
                    .forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException
                | IllegalAccessException ignored) {}
        // Any of the caught failures leaves reflection null, which selects the fallback here.
        REFLECTION = reflection == null ? new ReflectionProvider() : reflection;
    }

    public static ClassRef reflectionOf(Class forClass) {
        // Each call builds a new ClassRef; none are cached.
        return new ClassRef(forClass);
    }
}
