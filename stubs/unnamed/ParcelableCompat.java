package unnamed;

// Stand-in for renamed library internals (androidx-core) used by AppHelpers; members as their callers use them.
import android.os.Bundle;

public final class ParcelableCompat {
    public static <T> T getParcelable(Bundle bundle, String key, Class<T> type) {
        Object value = bundle.getParcelable(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
