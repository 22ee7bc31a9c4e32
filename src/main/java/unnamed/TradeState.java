package unnamed;

/**
 * The cargo a caravan or a train takes along: the goods in inventory, the honey bonus, and the
 * filter of the goods list.
 */
public final class TradeState {
    public final Inventory inventory = new Inventory(1, (byte) 0);
    public boolean mummyHoney;
    public boolean filterOn;
    /** The goods (item ids) in the cargo places, 0 for empty; how many places there are and are open. */
    public Object slots = new int[6];
    public int slotCount = 3;
    public int unlockedSlots = 3;
    /** What the trip brings in and what it costs, and the difference; itemId is the goods it trades. */
    public int income;
    public int cost;
    public int balance;
    public int itemId = BoardState.ITEM_SPICE;

    public final int currentCount() {
        return inventory.total();
    }

    public final void reset() {
        inventory.clear();
        mummyHoney = false;
        java.util.Arrays.fill((int[]) slots, 0);
        income = 0;
        cost = 0;
        balance = 0;
    }
}
