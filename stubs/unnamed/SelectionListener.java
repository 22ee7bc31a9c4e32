package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the mixed classes reach; members as their callers use them.
public interface SelectionListener {
    void onDataLoaded();

    void onItemPicked(String p0);

    void onSelected(String p0);
}
