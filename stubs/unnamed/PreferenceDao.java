package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder; members as their callers use them.
public class PreferenceDao {
    public PreferenceDao() {
    }

    public PreferenceDao(WorkDatabase_Impl p0, int p1) {
    }

    public SupportSqliteStatement acquire() {
        return null;
    }

    public void release(SupportSqliteStatement p0) {
    }
}
