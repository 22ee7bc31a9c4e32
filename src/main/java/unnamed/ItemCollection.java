package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * A collection of items an upgrade of building 22 opens (Building.describeUpgrade lists the collections of the
 * upgrade's stage whose unit is unlocked). No table of collections survives: BoardState.collections is empty.
 */
public final class ItemCollection {
    public final int stage;
    public final int requiredUnitId;
    public final int[] itemIds;

    public ItemCollection(int stage, int requiredUnitId, int... itemIds) {
        this.stage = stage;
        this.requiredUnitId = requiredUnitId;
        this.itemIds = itemIds;
    }

    /** The items' icons, small or 24 dp. */
    public void appendTo(Context context, SpannableStringBuilder ssb, boolean small) {
        for (int id : itemIds) {
            Item2 item = BoardState.itemsById.get(id);
            if (item != null) {
                if (small) {
                    BoardState.appendSmallIcon(context, ssb, item.sortOrder);
                } else {
                    BoardState.appendIcon24(context, ssb, item.sortOrder);
                }
            }
        }
    }
}
