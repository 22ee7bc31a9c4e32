package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * A counted piece: a run of animation frames on an atlas page (page, start, count), the item and
 * count a collect on the map brought in (itemId, count), or a mark with an icon and a title that
 * writes itself into a text (the stages and segments of the guild's tasks).
 */
public final class AnimationSegment {
    public int page;
    public int count;
    public int start;
    public int itemId;
    public int iconRes;
    public int titleRes;

    public AnimationSegment(int page, int count, int start) {
        this.page = page;
        this.count = count;
        this.start = start;
    }

    /** The icon (or the item's) and the title or the count. */
    public final void appendTo(Context context, SpannableStringBuilder out, int iconSize) {
        int icon = iconRes;
        if (icon == 0 && itemId != 0) {
            icon = ((Item2) BoardState.itemsById.get(itemId)).sortOrder;
        }
        BoardState.appendIcon(context, out, icon, iconSize);
        out.append(" ");
        out.append(titleRes != 0 ? context.getString(titleRes) : String.valueOf(count));
    }
}
