package unnamed;

/**
 * Told when a special item was used on a building (MultiClickListener 2: the building's "use an item" dialog):
 * level is how much the item did. (The same name serves a library role: kotlinx's system property reader.)
 */
public interface ParentHolder {
    void onItemUsed(Building building, int level, boolean fromInventory, boolean animate);

    /** The long system property name, or defaultValue; a value outside min..max is an error. */
    static long systemProp(String name, long defaultValue, long minValue, long maxValue) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < minValue || parsed > maxValue) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + minValue + ".."
                    + maxValue + ", but is '" + parsed + "'");
        }
        return parsed;
    }
}
