/*
 * Linked node for an integer range from start to end, with fixed bounds, mutable pending/completed
 * counters, height and depth, chained through next.
 */
package unnamed;

public final class RangeNode {
    public final int start;
    public final int end;

    public int pending;
    public int completed;

    public int height;
    public int depth;
    public RangeNode next;

    public RangeNode(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
