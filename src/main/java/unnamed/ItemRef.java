package unnamed;

/** The icon of an item lying on the floor, mirrored or not, and its alternate icon. */
public class ItemRef {
    public final int iconRes;
    public int altIconRes;
    public boolean mirrored;

    public ItemRef(int iconRes, int altIconRes, boolean mirrored) {
        this.iconRes = iconRes;
        this.altIconRes = altIconRes;
        this.mirrored = mirrored;
    }
}
