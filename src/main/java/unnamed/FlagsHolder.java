/*
 * Holds DEFAULT_FLAGS, a constant that its static initializer sets to zero.
 */
package unnamed;

public abstract class FlagsHolder {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        int flag = FlagsConstants.DEFAULT;
    }
}
