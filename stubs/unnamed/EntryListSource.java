package unnamed;

import java.util.List;

// Stand-in for renamed library internals (androidx-webkit) used by VariantHolder; members as their callers use them.
public interface EntryListSource {
    List getEntries();

    List getSnapshot();
}
