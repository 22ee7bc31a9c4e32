package unnamed;

/**
 * A counted value (a project's progress, an airship's load); slots holds the item ids of the
 * places it fills, in order, 0 for empty.
 */
public final class Counter {
    public int count;
    public Object slots = new int[8];

    public final int getValue() {
        return count;
    }

    public final void setValue(int value) {
        count = value;
    }

    /** The places filled. */
    public final int computeCount() {
        int n = 0;
        for (int id : (int[]) slots) {
            if (id != 0) {
                n++;
            }
        }
        return n;
    }
}
