package unnamed;

/**
 * One of the library's own lists (favourites, deferred, trash) as the "news" list view shows it in
 * its folder menu: checked while the list holds puzzles (UApp.firstFilter/secondFilter/thirdFilter;
 * MultiRoleAdapter.onDataLoaded reads them for sort mode 27).
 */
public final class ListFilter {
    public final IdListStore store;

    public ListFilter(IdListStore store) {
        this.store = store;
    }

    public boolean isEnabled() {
        return store != null && store.count() > 0;
    }
}
