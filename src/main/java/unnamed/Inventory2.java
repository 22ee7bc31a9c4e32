package unnamed;

/**
 * A wall decoration (torch, banner): its icons by state, and the next decoration of the same
 * slot. A decoration applies where (cell flags & mask) == value.
 */
public class Inventory2 {
    public int icon;
    public int altIcon;
    public int glowIcon;
    public int glowAltIcon;
    public int mask;
    public int value;
    public boolean alwaysShown;
    public Inventory2 next;

    public Inventory2(int icon, int altIcon, int mask, int value) {
        this.icon = icon;
        this.altIcon = altIcon;
        this.mask = mask;
        this.value = value;
    }
}
