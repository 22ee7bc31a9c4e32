package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by MultiRoleAdapter; members as their callers use them.
public interface SelectionListener {
    void onDataLoaded();

    void onItemPicked(String p0);

    void onSelected(String p0);
}
