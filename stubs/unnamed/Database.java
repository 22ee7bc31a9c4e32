package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import com.google.android.gms.measurement.internal.zzoo;
import java.util.List;

// Stand-in for renamed library internals (androidx-room/sqlite) used by TaskRunner and by stand-ins MeasurementService; members as their callers use them.
public class Database {
    public MeasurementService owner;
    public Object services;

    public void backfillEvents(String p0, long p1, Object p2, Bundle p3) {
    }

    public void checkOpen() {
    }

    public void checkWritable() {
    }

    public int countRows(String p0, String[] p1, long p2) {
        return 0;
    }

    public SQLiteDatabase getWritableDatabase() {
        return null;
    }

    public List queryBatches(String p0, zzoo p1, Integer p2) {
        return null;
    }
}
