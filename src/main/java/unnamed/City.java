package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * A city a caravan travels to: its name, the trip's length (seconds) and price, the goods it
 * buys (accepts), and whether it is open (unlocked) or closed by an event (blocked/noTrade).
 */
public final class City {
    public final int titleRes;
    public final int travelTime;
    public final int price;
    public final int goodsId;
    public int requiredUnitId;
    public boolean unlocked = true;
    public boolean blocked;
    public boolean noTrade;
    /** An event that closes the city for now (null: none). */
    public Object event;
    public boolean owned;
    public boolean away;
    public boolean fragile;
    public boolean escort;
    public int capacity = 3;
    public int flags;
    public String name;

    public City(int titleRes, int travelTime, int price, int goodsId) {
        this.titleRes = titleRes;
        this.travelTime = travelTime;
        this.price = price;
        this.goodsId = goodsId;
    }

    public final boolean accepts(int itemId) {
        return !noTrade && itemId != 0 && itemId != goodsId;
    }

    public final int getIcon() {
        return ((Item2) BoardState.itemsById.get(goodsId)).sortOrder;
    }

    /** The goods' picture (the office shows it on the caravan's row). */
    public final int getValue() {
        return getIcon();
    }

    public final int getSize() {
        return capacity;
    }

    public final void appendInfo(Context context, SpannableStringBuilder ssb) {
        ssb.append(context.getString(titleRes)).append("\n");
        BoardState.appendIcon24(context, ssb, getIcon());
        ssb.append(" ").append(GuildScreen.formatMinutes(travelTime));
    }
}
