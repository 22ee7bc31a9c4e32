package unnamed;

import android.database.Cursor;

// Stand-in for renamed library internals (unidentified library) used by StackClassResolver, VariantHolder and by 3 library files that nothing calls; members as their callers use them.
public class CursorUtils {
    public static int getColumnIndexOrThrow(Cursor p0, String p1) {
        return 0;
    }
}
