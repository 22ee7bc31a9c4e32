package unnamed;

/**
 * The cargo a caravan or a train takes along: the goods in inventory, the honey bonus, and the
 * filter of the goods list.
 */
public final class TradeState {
    public final Inventory inventory = new Inventory(1, (byte) 0);
    public boolean mummyHoney;
    public boolean filterOn;

    public final int currentCount() {
        return inventory.total();
    }

    public final void reset() {
        inventory.clear();
        mummyHoney = false;
    }
}
