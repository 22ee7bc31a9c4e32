package unnamed;

// Stand-in for renamed library internals (ump) used by HermeticOverrides; members as their callers use them.
import android.content.Context;

import java.util.HashMap;

public final class PrefsEditorBatch {
    public final Context context;
    public final HashMap<String, Object> editors = new HashMap<>();

    public PrefsEditorBatch(Context context) {
        this.context = context;
    }
}
