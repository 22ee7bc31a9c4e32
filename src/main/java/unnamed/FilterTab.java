package unnamed;

/** A counter shown next to one of the downloaded-list folders. */
public final class FilterTab {
    public int count;

    public static FilterTab[] create(int n) {
        FilterTab[] tabs = new FilterTab[n];
        for (int i = 0; i < n; i++) {
            tabs[i] = new FilterTab();
        }
        return tabs;
    }
}
