// Stand-in for AndroidX Core's ContextCompat: hands on to the platform Context.
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static File[] getExternalFilesDirs(Context context, String type) { return context.getExternalFilesDirs(type); }
}
