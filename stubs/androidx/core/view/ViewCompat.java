// Stand-in for AndroidX Core's ViewCompat: hands on to the platform View (B is postInvalidateOnAnimation).
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) { view.postInvalidateOnAnimation(); }

    public static void B(View view) { view.postInvalidateOnAnimation(); }
}
