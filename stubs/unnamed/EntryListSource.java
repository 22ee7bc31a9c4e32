package unnamed;

import java.util.List;

// Stand-in for renamed library internals (androidx-webkit) that the mixed classes reach; members as their callers use them.
public interface EntryListSource {
    List getEntries();

    List getSnapshot();
}
