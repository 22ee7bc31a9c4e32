/*
 * Static helpers that store an android.util.Size or SizeF in a Bundle under the given key, using
 * Bundle's typed putSize and putSizeF.
 */
package unnamed;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

public abstract class BundleSizeUtils {
    public static final void putSizeToBundle(Bundle bundle, String key, Size size) {
        bundle.putSize(key, size);
    }

    public static final void putSizeFToBundle(Bundle bundle, String key, SizeF sizef) {
        bundle.putSizeF(key, sizef);
    }
}
