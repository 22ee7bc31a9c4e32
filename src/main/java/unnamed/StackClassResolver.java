/*
 * Looks up the calling class name through dalvik.system.VMStack and returns null when that call
 * fails on the running platform. The static block probes for getStackClass2 by reflection and
 * reads the build fingerprint, then creates the shared PlatformProvider with 29.
 */
package unnamed;

import android.os.Build;

import dalvik.system.VMStack;

public final class StackClassResolver extends StackResolverBase {
    public static final PlatformProvider cache;

    static {
        try {
            Class.forName("dalvik.system.VMStack").getMethod("getStackClass2", new Class[0]);
            CursorUtils.class.getName().equals(getStackClassName());
        } catch (Throwable th) {
        }
        String property = Build.FINGERPRINT;
        if (property != null) {
            "robolectric".equals(property);
        }
        cache = new PlatformProvider(29);
    }

    public static String getStackClassName() {
        String stackClassName;
        try {
            // Any Throwable, including an error where VMStack lacks the method, becomes a null
            // name.
            stackClassName = VMStack.getStackClass2().getName();
        } catch (Throwable th) {
            stackClassName = null;
        }
        return stackClassName;
    }
}
