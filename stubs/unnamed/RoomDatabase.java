package unnamed;

import android.database.Cursor;
import java.util.concurrent.locks.Lock;

// Stand-in for renamed library internals (androidx-room/sqlite) used by TaskRunnable2 and by stand-ins InvalidationTrackerOwner; members as their callers use them.
public class RoomDatabase {
    public boolean mWriteAheadLoggingEnabled;

    public Lock getCloseLock() {
        return null;
    }

    public SupportOpenHelper getOpenHelper() {
        return null;
    }

    public boolean inTransaction() {
        return false;
    }

    public Cursor query(o81 p0) {
        return null;
    }
}
