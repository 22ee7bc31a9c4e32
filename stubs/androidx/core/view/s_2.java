// Stand-in for AndroidX Core's ViewCompat under its short name (B is postInvalidateOnAnimation).
package androidx.core.view;

public class s_2 extends ViewCompat {
}
