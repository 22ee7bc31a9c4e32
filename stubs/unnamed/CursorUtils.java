package unnamed;

import android.database.Cursor;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CursorUtils {
    public static int getColumnIndexOrThrow(Cursor p0, String p1) {
        return 0;
    }
}
