/*
 * Holds one shared MapEntryInfo constant built from two WireType.STRING arguments.
 */
package unnamed;

public abstract class EmptyValues {
    public static final MapEntryInfo EMPTY_STRING_VALUE = new MapEntryInfo(WireType.STRING, WireType.STRING, "");
}
