/*
 * Fixed table from IntEnums ordinals to case numbers: ordinal 2 gives case 1, ordinal 1 gives case
 * 2, others 0.
 */
package unnamed;

public abstract class EnumSwitchMap {
    // Switch case for each enum ordinal.
    public static final int[] cases;

    static {
        int[] map = new int[IntEnums.values(4).length];
        try {
            map[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        cases = map;
    }
}
