/*
 * Static wrappers around newer Android APIs: class loaders, the no-op text classifier and
 * show-when-locked. InMemoryDexClassLoader needs API 26, and DelegateLastClassLoader and
 * setShowWhenLocked need API 27, so calls must match the device version.
 */
package unnamed;

import android.view.textclassifier.TextClassifier;

import com.google.android.libraries.ads.mobile.sdk.common.AdActivity;

import dalvik.system.DelegateLastClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public abstract class SdkCompat {
    /**
     * DelegateLastClassLoader looks in its own path before asking the parent.
     */
    public static DelegateLastClassLoader createDelegateLoader(String path, ClassLoader parent) {
        return new DelegateLastClassLoader(path, parent);
    }

    public static InMemoryDexClassLoader createInMemoryLoader(ByteBuffer[] buffers, ClassLoader parent) {
        return new InMemoryDexClassLoader(buffers, parent);
    }

    public static void noOp() {
    }

    /**
     * Disables text classification on the given view.
     */
    public static void setNoOpTextClassifier(ads_mobile_sdk.s41 view) {
        view.setTextClassifier(TextClassifier.NO_OP);
    }

    public static void showWhenLocked(AdActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
