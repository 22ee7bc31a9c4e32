/*
 * Mutable record of a slot item with a start, a length and an active flag.
 */
package unnamed;

public final class SlotInfo {
    public SlotItem item;
    public int start;
    public int length;
    public boolean active;
}
