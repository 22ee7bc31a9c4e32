package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme attribute lookups and the state sets used to build tint lists (ComponentHolder).
 */
public final class ThemeAttrs {
	public static final int[] STATE_DISABLED = {-android.R.attr.state_enabled};
	public static final int[] STATE_ENABLED = {android.R.attr.state_enabled};
	public static final int[] STATE_CHECKED = {android.R.attr.state_checked};
	public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
	public static final int[] STATE_FOCUSED = {android.R.attr.state_focused};

	private ThemeAttrs() {}

	/** The theme's colour for attr, 0 when the theme has none. */
	public static int getColorAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The theme's colour list for attr, or null. */
	public static ColorStateList getColorStateList(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColorStateList(0);
		} finally {
			a.recycle();
		}
	}

	/** The theme's colour for attr as shown disabled: its alpha scaled by android:disabledAlpha. */
	public static int getColor(Context context, int attr) {
		ColorStateList list = getColorStateList(context, attr);
		int color = list != null ? list.getDefaultColor() : getColorAttr(context, attr);
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha;
		try {
			alpha = a.getFloat(0, 0.5f);
		} finally {
			a.recycle();
		}
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
