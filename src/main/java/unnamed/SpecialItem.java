/*
 * Menu entry bound to one item id. Its description shows that item's icon and name plus an
 * optional second line, and selecting it only sets queued. Entries at level 4 or higher report
 * minimum level 2 and stay locked until allies[28] reaches stage 2. markFinished sets both
 * finished and queued, and a queued entry is no longer enabled.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

public final class SpecialItem extends MenuItem2 {
    public final int slot;
    public final int kind;
    public final int groupId;
    public final int extra;
    public final int itemId;
    public int pending;
    public boolean queued;
    public boolean finished;
    public int selectedIndex = -1;
    /** A train route: what a carriage sells for and what a passenger pays. */
    public int sellBonus = 10;
    public int passengerPrice = 5;
    public int buyPrice = 5;
    public int titleRes;
    public int amount = 1;
    public int capacity = 3;
    public int passengers;

    public final int getCount() {
        return count;
    }

    public final boolean accepts(int id) {
        return id != 0 && id != itemId;
    }

    public final boolean isHidden() {
        return false;
    }

    /**
     * level takes flags, and both index and titleRes take descRes; count and the other inherited
     * fields keep their defaults.
     */
    public SpecialItem(int flags, int descRes, int itemId, int groupId, int slot, int kind, int extra) {
        this.level = flags;
        this.index = descRes;
        this.itemId = itemId;
        this.groupId = groupId;
        this.slot = slot;
        this.kind = kind;
        this.extra = extra;
        this.titleRes = descRes;
    }

    @Override
    public final int getMinLevel() {
        return (this.level < 4) ? 0 : 2;
    }

    @Override
    public final String getTitle() {
        return "";
    }

    @Override
    public final SpannableStringBuilder describe(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // itemId must be present in Game2.activeItemsById, because the looked-up item is used
        // without a null check.
        Item2 item = (Item2) Game2.activeItemsById.get(this.itemId);
        Game2.appendIcon24(context, sb, item.sortOrder);
        sb.append(" " + item.buildName(context, false, true));
        // count is used as a string resource id, and 0 means no second line.
        if (this.count != 0) {
            sb.append("\n" + context.getString(this.count));
        }
        return sb;
    }

    @Override
    public final boolean isSelectable(int targetId) {
        // Unlike accepts, this also requires the target item to have positive maxCharges, so the
        // target id must be in activeItemsById.
        return targetId != 0 && targetId != this.itemId
                && ((Item2) Game2.activeItemsById.get(targetId)).maxCharges > 0;
    }

    @Override
    public final boolean isEnabled() {
        return !this.queued && !this.isLocked();
    }

    @Override
    public final boolean isLocked() {
        return this.level >= 4 && Game2.instance.allies[28].stage < 2;
    }

    @Override
    public final void onSelect() {
        // A queued or locked entry ignores selection, so repeated selection queues it only once.
        if (!this.isEnabled()) {
            return;
        }
        this.queued = true;
    }

    public final void markFinished() {
        this.finished = true;
        this.queued = true;
    }

    public final boolean hasValidSelection() {
        // -1 means nothing is selected; otherwise the selected unit must not have been removed.
        return this.selectedIndex != -1 && !Game2.instance.getUnitById(this.selectedIndex).isRemoved();
    }
}
