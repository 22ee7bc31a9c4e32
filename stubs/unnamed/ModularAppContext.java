package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
import android.content.Context;

public final class ModularAppContext {
    public static Context appContext;
}
