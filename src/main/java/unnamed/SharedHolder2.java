/*
 * Holds one StackClassResolver, created when the class loads and shared by all callers through a
 * static field.
 */
package unnamed;

public abstract class SharedHolder2 {
    public static final StackClassResolver shared = new StackClassResolver();
}
