package unnamed;

/** Resources put towards a building's next level, by the level's resource index. */
public final class DepositState {
    public Object values = new Integer[]{0, 0, 0, 0};

    public final int get(int index) {
        Integer[] v = (Integer[]) values;
        return index >= 0 && index < v.length && v[index] != null ? v[index] : 0;
    }
}
