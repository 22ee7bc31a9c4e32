package unnamed;

/**
 * An offer of the bourse: pay buyPrice of buyItemId and get sellCount of sellItemId, per lot, at
 * most maxLots lots. type 258 offers are sold for real money (sku), type 257 are paid by watching
 * an ad; the type's high byte groups the offers (daily offers: 0, 513, 769, 1025).
 */
public final class Bonus {
    public final int type;
    public final int buyItemId;
    public final int buyPrice;
    public final int sellItemId;
    public final int sellCount;
    public final int maxLots;
    public int group;
    public int nameRes;
    public boolean showDesc;
    /** The key of the pref that holds when the offer's wait started; null for none. */
    public String timerKey;
    public String sku;
    /** Lots still to buy today. */
    public int lots;
    public int remaining;
    public int maxUses;
    /** What the offer grants when bought outside the bourse (rewarded ads, purchases). */
    public int itemId;
    public int amount;
    public int bonusId;
    public int value;

    public Bonus(int type, int buyItemId, int buyPrice, int sellItemId, int sellCount, int maxLots) {
        this.type = type;
        this.buyItemId = buyItemId;
        this.buyPrice = buyPrice;
        this.sellItemId = sellItemId;
        this.sellCount = sellCount;
        this.maxLots = maxLots;
        this.lots = maxLots;
        this.itemId = sellItemId;
        this.amount = sellCount;
        this.group = type >> 8;
    }
}
