package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

// Stand-in for renamed library internals (androidx-work) used by TaskRunner, VariantHolder; members as their callers use them.
public class SystemIdInfoDao {
    public SystemIdInfoDao() {
    }

    public SystemIdInfoDao(WorkDatabase_Impl p0, int p1) {
    }

    public void insert(SystemIdInfo p0) {
    }

    public void insert(WorkProgress p0) {
    }
}
