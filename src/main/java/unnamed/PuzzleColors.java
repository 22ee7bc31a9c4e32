/*
 * Colour helpers for puzzle images. countColors gathers the distinct opaque colours of a pixel
 * array into a TreeMap, optionally with counts. checkColorLimit and maxColorsMessage enforce a cap
 * of 16 colours, or 12 when isLate. isDistinctColor converts both colours with toLab and scores
 * them with deltaE2000.
 */
package unnamed;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util.Point;

import java.util.TreeMap;

public abstract class PuzzleColors {

	/**
	 * The first pair spans 5 to 80, and the four that follow split that span into consecutive
	 * bands: 5-17, 18-37, 38-57 and 58-80.
	 */
	public static final Point[] ranges = new Point[]{
			new Point(  5, 80),
			new Point(  5, 17),
			new Point( 18, 37),
			new Point( 38, 57),
			new Point( 58, 80)
	};

	public static final int[] emptyInts = new int[0];

	/**
	 * The built-in palettes of the palette dialog (first: name, second: colours, background
	 * first). No table of the original survives; these are plain ones.
	 */
	public static final ColorPreset[] presets = new ColorPreset[]{
			new ColorPreset(23, "Basic",
					new int[]{0xFFFFFFFF, 0xFF000000, 0xFFE02020, 0xFF2040E0, 0xFF20A020, 0xFFF0D020}, false),
			new ColorPreset(23, "Bright",
					new int[]{0xFFFFFFFF, 0xFF202020, 0xFFFF4040, 0xFFFF9900, 0xFFFFE000, 0xFF30C030, 0xFF2080FF, 0xFFA040E0}, false),
			new ColorPreset(23, "Pastel",
					new int[]{0xFFFFFFFF, 0xFF606060, 0xFFF4A6A6, 0xFFF9D39A, 0xFFF6F0A0, 0xFFB2E2B0, 0xFFA8C8F0, 0xFFD0B0E8}, false),
			new ColorPreset(23, "Earth",
					new int[]{0xFFF5EEDC, 0xFF3B2A1A, 0xFF8B5A2B, 0xFFC08040, 0xFF7A8B3A, 0xFFB0A070}, false),
			new ColorPreset(23, "Sea",
					new int[]{0xFFFFFFFF, 0xFF0B2545, 0xFF13315C, 0xFF1B6CA8, 0xFF5FA8D3, 0xFFCAE9FF}, false),
			new ColorPreset(23, "Forest",
					new int[]{0xFFFFFFFF, 0xFF1B3A1B, 0xFF2E6B2E, 0xFF5A9A3A, 0xFF9AC46A, 0xFF7A5230}, false),
			new ColorPreset(23, "Sunset",
					new int[]{0xFFFFFFFF, 0xFF2B1B3D, 0xFF8E2C48, 0xFFD9534F, 0xFFF28C28, 0xFFF9C74F}, false),
			new ColorPreset(23, "Grey",
					new int[]{0xFFFFFFFF, 0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0}, false),
			new ColorPreset(23, "Retro",
					new int[]{0xFFFFFFFF, 0xFF222034, 0xFF45283C, 0xFF663931, 0xFFD95763, 0xFFDF7126, 0xFF6ABE30, 0xFF5B6EE1}, false)
	};

	/** The picker's recent colours before any were chosen. */
	public static final int[] defaultColors = {0xFF000000, 0xFFE02020, 0xFF2040E0, 0xFF20A020, 0xFFF0D020, 0xFFFF9900, 0xFFA040E0, 0xFF808080};


	/**
	 * Alpha is not tested: any colour whose red, green and blue are each at least 0xF8 becomes
	 * opaque white. So 0x80FAFBFC turns into 0xFFFFFFFF, while 0xFFF7FFFF is returned unchanged.
	 */
	public static int stripWhite(final int color) {
		return ((color >>> 16 & 0xFF) >= 0xF8 && (color >>> 8 & 0xFF) >= 0xF8 && (color & 0xFF) >= 0xF8) ? 0xFFFFFFFF : color;
	}

	// CIE DeltaE 2000: true when the colours differ by more than the cut-off
	public static boolean isDistinctColor(final int color1, final int color2) {
		// Both colours are turned into Lab first, so the distance is not measured on raw channel
		// bytes; identical colours score 0 and are never distinct.
		final double[] labColor1 = new double[3];
		final double[] labColor2 = new double[3];
		toLab(color1, labColor1);
		toLab(color2, labColor2);
		// cut-off
		return deltaE2000(labColor1, labColor2) > 7;
	}

	// Returns the first (mostly) transparent color with white mapped to -1, or -1 if none was found
	public static int countColors(final int[] src,
								   final TreeMap<Integer, Integer> colorsTree,
								   boolean viewIfTransparent, final boolean sizeLimitErr, final boolean doSort)
			throws Exception {
		int lastColor = 0;
		int viewCounter = -1;
		for (final int srcColor : src) {
			// Alpha is forced to 0xFF, so pixels that differ only in transparency land on the same
			// key.
			int color = srcColor | 0xFF000000;
			boolean asIs = false;
			// Only the first pixel with alpha at most 0xC0 is handled here: clearing the flag
			// makes later ones ordinary pixels, its near-white colour folds to white, and that
			// colour is returned.
			if (viewIfTransparent && (srcColor >>> 24) <= 0xC0) {
				viewIfTransparent = false;
				lastColor = color;
				color = stripWhite(color);
				asIs = true;
				viewCounter = color;
			}
			if (color != lastColor || asIs) {
				// With doSort each key holds its number of hits; without it every key maps to 0,
				// so the map only records which colours occur.
				if (doSort) {
					final Integer counter = colorsTree.get(color);
					if (counter == null) {
						colorsTree.put(color, 1);
					} else {
						colorsTree.put(color, counter + 1);
					}
				} else {
					colorsTree.put(color, 0);
				}

				// This is checked after every insertion, so the 17th distinct colour aborts the
				// scan at once.
				if (sizeLimitErr && colorsTree.size() > 16) {
					throw new Exception(maxColorsMessage(false));
				}
			}
		}
		return viewCounter;
	}

	public static String maxColorsMessage(final boolean isLate) {
		return UApp.instance.getString(R.string.max_colors) + ": " + (isLate ? 12 : 16);
	}

	/**
	 * CIEDE2000 difference between two L, a, b triples with all weighting factors at 1. Hue angles
	 * stay in radians and are only turned into degrees inside the rotation term.
	 */
	public static double deltaE2000(final double[] Lab1, final double[] Lab2) {
		final double k_L = 1.0;
		final double k_C = 1.0;
		final double k_H = 1.0;
		final double deg360InRad = Math.PI * 2.0;
		final double deg180InRad = Math.PI;

		final double Cab1 = sqrt(Lab1[1] * Lab1[1] + Lab1[2] * Lab1[2]);
		final double Cab2 = sqrt(Lab2[1] * Lab2[1] + Lab2[2] * Lab2[2]);
		final double Cab_ = (Cab1 + Cab2) / 2;
		// G stretches a* by up to 1.5 for nearly grey pairs and fades toward 1 as the mean chroma
		// grows past 25.
		final double G = 0.5 * (1 - sqrt(pow(Cab_, 7) / (pow(Cab_, 7) + pow(25.0, 7.0))));
		final double ap1 = (1.0 + G) * Lab1[1];
		final double ap2 = (1.0 + G) * Lab2[1];
		final double Cp1 = sqrt(ap1 * ap1 + Lab1[2] * Lab1[2]);
		final double Cp2 = sqrt(ap2 * ap2 + Lab2[2] * Lab2[2]);
		final double Cpprod = Cp1 * Cp2;
		double hp_1 = atan2(Lab1[2], ap1);
		if (hp_1 < 0) {
			hp_1 += deg360InRad;
		}
		double hp_2 = atan2(Lab2[2], ap2);
		if (hp_2 < 0) {
			hp_2 += deg360InRad;
		}
		double hp_float = Math.abs(hp_1 - hp_2);
		final double dL = Lab2[0] - Lab1[0];
		final double dC = Cp2 - Cp1;
		double dhp = hp_2 - hp_1;
		if (dhp > deg180InRad) {
			dhp -= deg360InRad;
		}
		// When either chroma is zero the hue is undefined, so the hue difference is zeroed and the
		// hue term drops out.
		if (Cpprod == 0.0) {
			dhp = 0;
		} else if (dhp < -deg180InRad) {
			dhp += deg360InRad;
		}
		double dH = (2.0 * sqrt(Cpprod) * sin(dhp / 2.0));
		final double Lp = (Lab1[0] + Lab2[0]) / 2;
		final double Cp = (Cp1 + Cp2) / 2;
		double hp = (hp_1 + hp_2) / 2;
		// Hues more than 180 degrees apart average across the 0 wrap: 350 and 10 degrees give 180,
		// which is shifted to 0.
		if (hp_float > deg180InRad) {
			hp -= deg180InRad;
		}
		if (hp < 0) {
			hp += deg360InRad;
		}
		if (Cpprod == 0.0) {
			hp = hp_1 + hp_2;
		}
		final double T = 1.0 - 0.17 * cos(hp - Math.PI / 6.0) + 0.24 * cos(2 * hp) + 0.32 * cos(3 * hp + Math.PI / 30.0) - 0.20 * cos(4 * hp - 63.0 / 180.0 * Math.PI);
		final double Lp50 = Lp - 50;
		final double Lp50_2 = Lp50 * Lp50;
		final double SL = 1 + (0.015 * Lp50_2) / sqrt(20 + Lp50_2);
		final double SC = 1 + 0.045 * Cp;
		final double SH = 1 + 0.015 * Cp * T;
		// The rotation term is nonzero mainly for hues near 275 degrees, with a 25-degree spread
		// inside exp. It is scaled by the same chroma factor used in G.
		final double RT = -2.0 * sqrt(pow(Cp, 7) / (pow(Cp, 7) + pow(25.0, 7))) * sin(Math.PI / 3 * exp(-1 * ((180.0 / Math.PI * hp - 275.0) / 25) * ((180.0 / Math.PI * hp - 275.0) / 25)));

		dH /= k_H * SH;
		return sqrt((dL / (k_L * SL)) * (dL / (k_L * SL)) + (dC / (k_C * SC)) * (dC / (k_C * SC)) + dH * dH + RT * (dC / (k_C * SC)) * dH);
	}

	/**
	 * Converts the RGB bytes of an ARGB int to CIE L*a*b* under D65 into res, ignoring alpha.
	 * Black gives 0,0,0: every XYZ value is 0, each f becomes 16/116, so L, a and b are all 0.
	 */
	public static void toLab(int color, final double[] res) {
		double r, g, b;

		// Channels are scaled to 0..1 for the sRGB curve below, which is linear under 0.04045 and
		// a 2.4 power above it.
		r = (color >> 16 & 0xFF) / 255.0f;
		g = (color >> 8 & 0xFF) / 255.0f;
		b = (color & 0xFF) / 255.0f;

		// r, g, b conversion
		if (r > 0.04045) {
			r = pow((r + 0.055) / 1.055, 2.4);
		} else {
			r /= 12.92;
		}

		if (g > 0.04045) {
			g = pow((g + 0.055) / 1.055, 2.4);
		} else {
			g /= 12.92;
		}

		if (b > 0.04045) {
			b = pow((b + 0.055) / 1.055, 2.4);
		} else {
			b /= 12.92;
		}


		r *= 100.0;
		g *= 100.0;
		b *= 100.0;

		// =====================
		// Convert to CIE XYZ
		// =====================
		final double X = r * 0.4124 + g * 0.3576 + b * 0.1805;
		final double Y = r * 0.2126 + g * 0.7152 + b * 0.0722;
		final double Z = r * 0.0193 + g * 0.1192 + b * 0.9505;

		// =====================
		// CIE XYZ (Tristimulus) Reference values of a perfect reflecting diffuser
		// =====================
		// Observer= 2°, Illuminant= D65
		final double Xr = 95.047;
		final double Yr = 100.0;
		final double Zr = 108.883;

		/* =====================
		 * CIE L*a*b*
		 * =====================
		 */

		// calculate xr yr zr
		double xr, yr, zr;
		xr = X / Xr;
		yr = Y / Yr;
		zr = Z / Zr;
		final double epsilon = 0.008856;
		double fx, fy, fz;

		if (xr > epsilon) {
			fx = pow(xr, 1.0 / 3.0);
		} else {
			fx = 7.787 * xr + 16.0 / 116.0;
		}

		if (yr > epsilon) {
			fy = pow(yr, 1.0 / 3.0);
		} else {
			fy = 7.787 * yr + 16.0 / 116.0;
		}

		if (zr > epsilon) {
			fz = pow(zr, 1.0 / 3.0);
		} else {
			fz = 7.787 * zr + 16.0 / 116.0;
		}

		res[0] = (116.0 * fy) - 16.0;
		res[1] = 500.0 * (fx - fy);
		res[2] = 200.0 * (fy - fz);
	}

	/**
	 * Throws "Empty puzzle" when at most one colour is present and viewIfTransparent is false. It
	 * then optionally adds color as a new key and applies the cap. For example, with isLate and 12
	 * keys, adding a 13th colour throws.
	 */
	public static void checkColorLimit(final TreeMap<Integer, Integer> tMap,
								final int color, final boolean viewIfTransparent,
								final boolean isAdd, final boolean isLate) throws Exception {

		if (tMap.size() <= 1 && !viewIfTransparent) {
			throw new Exception("Empty puzzle");
		}
		if (isAdd && !tMap.containsKey(color)) {
			tMap.put(color, 0);
		}
		if (tMap.size() > (isLate ? 12 : 16)) {
			throw new Exception(maxColorsMessage(isLate));
		}
	}
}
