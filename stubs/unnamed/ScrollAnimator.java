package unnamed;

// Stand-in for a renamed androidx internal (ListViewAutoScrollHelper): the auto-scroll of a list while a finger drags at
// its edge (TaskRunnable2 1 runs its frames).
public class ScrollAnimator {
    public ListViewWidget c;
    public ListViewWidget p;
    public ScrollerState a;
    public boolean n;
    public boolean l;
    public boolean m;

    /** Can the list still scroll in the current direction? */
    public boolean e() {
        return c != null && (c.canScrollList(1) || c.canScrollList(-1));
    }
}
