/*
 * Immutable pair of a name and an enabled flag; the two constructors differ only in argument
 * order.
 */
package unnamed;

public final class TaggedFlag {
    public final String name;
    public final boolean enabled;

    public TaggedFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public TaggedFlag(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }
}
