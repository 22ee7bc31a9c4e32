/*
 * Holds the colours of one library-list theme, derived from a dark flag: the background picture
 * and every text and progress colour take the dark or light value, while tint and alpha are passed
 * in. createStyles builds six entries, light ones at indices 0..2 and dark ones at 3..5.
 */
package unnamed;

import com.mimeno.jcross.R;

/** A colour theme of the library list (MAPS_LIST_THEME, 0..5): three light and three dark. */
public final class ThemeStyle {
    public final boolean dark;
    public final int backgroundRes;
    public final int textColor;
    public final int authorColor;
    public final int accentColor;
    public final int mutedColor;
    public final int secondaryColor;
    public final int newCountColor;
    public final int progressBkColor;
    public final int progressInkColor;
    public final int progressTextColor;
    /** Tint and alpha of the list background picture. */
    public final int tintColor;
    public final int alpha;

    public ThemeStyle(boolean dark, int tintColor, int alpha) {
        this.dark = dark;
        this.tintColor = tintColor;
        this.alpha = alpha;
        this.backgroundRes = dark ? R.drawable.bk_preview_black : R.drawable.bk_preview_lite;
        this.textColor = dark ? 0xFFE6E0D0 : 0xFF202020;
        this.authorColor = dark ? 0xFFB0A890 : 0xFF6A5A4A;
        this.accentColor = dark ? 0xFFE6D872 : 0xFF2E7D32;
        this.mutedColor = dark ? 0xFF8A8478 : 0xFF9E9E9E;
        this.secondaryColor = dark ? 0xFFC8C0B0 : 0xFF5D4037;
        this.newCountColor = dark ? 0xFFFF8A65 : 0xFFD84315;
        // The progress background is translucent white on dark themes and translucent black on
        // light ones, with alpha 0x40 versus 0x30.
        this.progressBkColor = dark ? 0x40FFFFFF : 0x30000000;
        this.progressInkColor = dark ? 0xFFE6D872 : 0xFF43A047;
        // The progress text reuses the main text colour, so it follows the same dark or light
        // choice.
        this.progressTextColor = this.textColor;
    }

    public static ThemeStyle[] createStyles() {
        // All six styles use alpha 255; only the tint differs within each group of three.
        return new ThemeStyle[] {
                new ThemeStyle(false, 0xFFFFFFFF, 255),
                new ThemeStyle(false, 0xFFF3E5C8, 255),
                new ThemeStyle(false, 0xFFDDE8D0, 255),
                new ThemeStyle(true, 0xFF606060, 255),
                new ThemeStyle(true, 0xFF3E3428, 255),
                new ThemeStyle(true, 0xFF24303A, 255)};
    }
}
