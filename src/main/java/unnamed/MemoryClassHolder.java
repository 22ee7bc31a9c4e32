/*
 * Looks up the platform class libcore.io.Memory once at class load; memoryClass holds it, or null
 * when the lookup throws anything.
 */
package unnamed;

public abstract class MemoryClassHolder {
    public static final Class memoryClass;

    static {
        Class clazz;
        try {
            clazz = Class.forName("libcore.io.Memory");
        } catch (Throwable t) {
            clazz = null;
        }
        memoryClass = clazz;
    }
}
