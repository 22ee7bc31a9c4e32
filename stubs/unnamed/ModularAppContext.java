package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HermeticOverrides; members as their callers use them.
import android.content.Context;

public final class ModularAppContext {
    public static Context appContext;
}
