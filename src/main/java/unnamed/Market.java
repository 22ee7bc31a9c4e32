package unnamed;

/** A market cycle's goods: how many of each input (by the recipe's index) are in. */
public final class Market {
    public Object values = new Integer[]{0, 0, 0, 0};

    public final int valueAt(int index) {
        Integer[] v = (Integer[]) values;
        return index >= 0 && index < v.length && v[index] != null ? v[index] : 0;
    }

    public final int getAmount(int index) {
        return valueAt(index);
    }
}
