package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * One font choice: a display name or an asset font file, a bold flag and the size scale that
 * evens out the look of the fonts. The typeface is loaded once, on first use.
 */
public final class FontEntry {
    public final String name;
    public final String assetPath;
    public final boolean bold;
    public final float scale;
    public final float sizeScale;
    private Typeface typeface;

    public FontEntry(String name, String assetPath, boolean bold, float scale) {
        this.name = name;
        this.assetPath = assetPath;
        this.bold = bold;
        this.scale = scale;
        this.sizeScale = scale;
    }

    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            if (assetPath != null && assetPath.length() > 0) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    typeface = null;
                }
            }
            if (typeface == null) {
                typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
        }
        return typeface;
    }

    public Typeface load(Context context) {
        return getTypeface(context);
    }

    public Typeface create(Context context) {
        return getTypeface(context);
    }
}
