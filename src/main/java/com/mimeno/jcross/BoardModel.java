/*
 * Holds a picture-logic puzzle board and the color math around it. Pixel data becomes a grid of
 * Cells with a palette, and each row and column is reduced to runs of equal values that form the
 * clue lists on the two sides. A per-line solver then narrows which known segment each run can
 * occupy. Static helpers convert colors to Lab and compare them by CIEDE2000 difference, which
 * gates puzzle checks and palette edits. Board owns the cells, the palette with its saved copy,
 * and two Line objects; Cells pack into one byte each for the gzip-compressed save formats, and
 * every rebuild of the sides bumps a revision counter that Line.copyFrom checks before re-copying
 * runs.
 */
package com.mimeno.jcross;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class BoardModel {
	/**
	 * Five fixed point pairs. The first pair equals the 5 to 80 clamp that resize and resizeCopy
	 * apply to board sizes, and the other four split that span into adjacent, non-overlapping
	 * pieces.
	 */
	public static final Util.Point[] MARKER_SHAPE = new Util.Point[]{
			new Util.Point(5, 80),
			new Util.Point(5, 17),
			new Util.Point(18, 37),
			new Util.Point(38, 57),
			new Util.Point(58, 80)
	};

	/**
	 * Eight ARGB values that initPalette copies as the starting palette of a colored board. Slot 0
	 * is the entry toBitmap paints for cells without a filled color.
	 */
	public static final int[] DEFAULT_COLORS = {
			-1,
			-16777216,
			-16776961,
			-16736001,
			-16719872,
			-8388353,
			-65536,
			-6144,
	};

	/**
	 * Nine named palettes of twelve ARGB values each; twelve is also the most entries addColor
	 * allows.
	 */
	public static final Palette[] PALETTES = {
			new Palette("def", new int[]{-1, -16777216, -65536, -16719872, -16776961, -16736001, -8388353, -6144, -32768, -6291456, -16746496, -8372224}),
			new Palette("alt", new int[]{-1, -35724, -65536, -16719872, -16776961, -16736001, -8388353, -6144, -32768, -16711681, -65281, -4915352}),
			new Palette("zxs", new int[]{-1, -16777216, -6291456, -65536, -6250496, -256, -16736256, -16711936, -16736096, -16711681, -16777056, -16776961}),
			new Palette("pas", new int[]{-1, -957332, -1331363, -733011, -1120124, -9580951, -7674890, -14179107, -7690263, -3750145, -738578, -619331}),
			new Palette("cb1", new int[]{-1, -16777216, -16758455, -18725, -11992942, -16749093, -4821505, -4793345, -7208960, -7190272, -14352604, -147}),
			new Palette("cb2", new int[]{-1, -16777216, -16748926, -8252256, -16736006, -362246, -15412516, -5633476, -362416, -16075686, -6227326, -987086}),
			new Palette("cbd", new int[]{-1, -16777216, -5959915, -2216666, -300470, -217455, -72231, -16232036, -13532483, -9720106, -4335641, -1051649}),
			new Palette("cbp", new int[]{-1, -16777216, -5959915, -2216666, -300470, -217455, -72231, -14069604, -9797955, -6444586, -3090969, -986369}),
			new Palette("neo", new int[]{-16777216, -13619152, -10461088, -8355712, -5197648, -2434342, -1, -15376097, -13858757, -11621792, -8799356, -10099587})
	};

	/**
	 * Forces near-white to pure opaque white: every channel must be at least 248. For example
	 * 0xFFF8F9FA becomes 0xFFFFFFFF, while 0xFFF7FFFF is returned unchanged because red is 247.
	 * Alpha bits of the input are ignored by the test but kept in the unsnapped return.
	 */
	static public int snapWhite(int rgb) {
		int r = rgb >>> 16 & 0xff;
		int g = rgb >>> 8 & 0xff;
		int b = rgb & 0xff;
		if (r >= 248 && g >= 248 && b >= 248)
			return 0xffffffff;
		return rgb;
	}

	/**
	 * Compares every pair once (i against all j below it), so it costs n squared over two checks.
	 * It returns true only if isSimilarCie is true for every pair, and it is true for empty or
	 * single-entry arrays.
	 */
	public static boolean allDistinctCie(int[] colors) {
		for (int i = 1; i < colors.length; i++) {
			for (int j = 0; j < i; j++) {
				if (!isSimilarCie(colors[i], colors[j]))
					return false;
			}
		}
		return true;
	}

	/**
	 * Same pairwise scan as allDistinctCie but with the weighted RGB distance of isFarRgb; true
	 * for empty or single-entry arrays.
	 */
	public static boolean allDistinctRgb(int[] colors) {
		for (int i = 1; i < colors.length; i++) {
			for (int j = 0; j < i; j++) {
				if (!isFarRgb(colors[i], colors[j]))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the CIEDE2000 difference of the two colors is above 7, as decided by
	 * isDifferentLab. Both colors are converted into freshly allocated Lab arrays on each call.
	 */
	public static boolean isSimilarCie(int c1, int c2) {
		double[] l1 = new double[3];
		double[] l2 = new double[3];
		BoardModel.toLab(c1, l1);
		BoardModel.toLab(c2, l2);
		return BoardModel.isDifferentLab(l1, l2);
	}

	public static boolean isDifferentLab(double[] lab1, double[] lab2) {
		// 7.0 is the shared threshold; contrastLevel uses the same value as its lowest boundary.
		return ciede2000(lab1, lab2) > 7.0D;
	}

	/**
	 * Weighted Euclidean RGB distance with weights that shift between red and blue with the mean
	 * red level; true when the distance is at least 50.
	 */
	public static boolean isFarRgb(int rgb1, int rgb2) {
		int r1 = rgb1 >> 16 & 0xff;
		int r2 = rgb2 >> 16 & 0xff;
		int dr = r1 - r2;
		int dg = (rgb1 >> 8 & 0xff) - (rgb2 >> 8 & 0xff);
		int db = (rgb1 & 0xff) - (rgb2 & 0xff);

		// The sum is halved in integer arithmetic before widening, so a mean of 127.5 becomes 127.
		double red_mean = (r1 + r2) / 2;

		// With red_mean 0 the weights are 2 for red, 4 for green and about 2.996 for blue; two
		// colors differing only by 50 in blue give sqrt(2.996 times 2500), about 86.5, which
		// passes the 50 limit.
		double dist = Math.sqrt((red_mean / 256 + 2.0) * dr * dr + 4.0 * dg * dg + ((255.0 - red_mean) / 256 + 2.0) * db * db);
		return dist >= 50.0;
	}

	// Collects the distinct opaque colors of the image; the first translucent pixel defines the background.
	public static int countColors(int[] data, TreeMap<Integer, Integer> map, boolean pickMost, boolean strict, boolean collectFreq) throws Exception {
		// firstSource stays -1 until a background pixel is found and is the return value; first
		// holds that pixel's raw opaque form so later copies of it are skipped.
		int firstSource = -1;
		int first = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			// Alpha is forced to full so map keys are always opaque colors.
			int src = 0xff000000 | c;
			boolean assignMost;
			// Only the first pixel with alpha of 192 or less is taken as background, and only when
			// pickMost is set; clearing pickMost keeps later translucent pixels from replacing it.
			// Its snapped-white form is what gets recorded.
			if (pickMost && c >>> 24 <= 192) {
				firstSource = snapWhite(src);
				first = src;
				assignMost = true;
				src = firstSource;
				pickMost = false;
			} else {
				assignMost = false;
			}
			// Pixels equal to the raw background color are not added again after the first one,
			// but an opaque pixel can never equal the initial first value of 0, so before any
			// background is found every pixel is recorded.
			if (src != first || assignMost) {
				// collectFreq stores occurrence counts; otherwise values are 0 and only the key
				// set matters.
				if (collectFreq) {
					Integer count = map.get(src);
					if (count == null)
						map.put(src, Integer.valueOf(1));
					else
						map.put(src, Integer.valueOf(count.intValue() + 1));
				} else {
					map.put(src, Integer.valueOf(0));
				}
				// In strict mode the scan aborts as soon as a seventeenth distinct color appears,
				// with the message from limitMessage.
				if (strict && map.size() > 16)
					throw new Exception(limitMessage(false));
			}
		}
		return firstSource;
	}

	public static String limitMessage(boolean isSimple) {
		// Builds the localized limit text with the number that applies: 12 for the small form, 16
		// otherwise, matching the checks in checkPuzzle.
		return UApp.instance.getString(StringIds2.colorLimit) + ": " + (isSimple ? 12 : 16);
	}

	/**
	 * Buckets the CIEDE2000 difference into levels 0 to 3 with boundaries 7, 12 and 20; a
	 * difference of 15 gives level 2 and exactly 20 gives 3.
	 */
	public static int contrastLevel(double[] lab1, double[] lab2) {
		double diff = ciede2000(lab1, lab2);
		return (diff < 7.0D) ? 0 : ((diff < 12.0D) ? 1 : ((diff < 20.0D) ? 2 : 3));
	}

	/**
	 * Weighted channel sum in the 0 to 1 range; a color with only green at 255 gives 0.7152, a
	 * color with only red at 255 gives 0.2126.
	 */
	public static double luminance(int c) {
		return ((c >> 16 & 0xff) / 255.0F * 0.2126D + ((c >> 8) & 0xff) / 255.0F * 0.7152D + (c & 0xff) / 255.0F * 0.0722D);
	}

	/**
	 * Computes the CIEDE2000 color difference of two Lab triples with unit weights KL, KC and KH.
	 * Angles are in radians, so 2π, π and π/6 appear as literals, and 6.103515625E9 is 25 to the
	 * seventh power.
	 */
	private static double ciede2000(double[] lab1, double[] lab2) {
		double L1 = lab1[0];
		double a1 = lab1[1];
		double b1 = lab1[2];
		double C1 = Math.sqrt(a1 * a1 + b1 * b1);
		double L2 = lab2[0];
		double a2 = lab2[1];
		double b2 = lab2[2];
		double C2 = Math.sqrt(a2 * a2 + b2 * b2);
		double Cab = (C1 + C2) * 0.5D;
		// G rescales the a axes by the mean chroma before new chroma and hue values are taken,
		// which is why C1 and C2 are recomputed below.
		double G = (1.0D - Math.sqrt(Math.pow(Cab, 7.0D) / (Math.pow(Cab, 7.0D) + 6.103515625E9D))) * 0.5D;
		a1 *= 1.0D + G;
		a2 *= 1.0D + G;
		C1 = Math.sqrt(a1 * a1 + b1 * b1);
		C2 = Math.sqrt(a2 * a2 + b2 * b2);
		double Cpp = C1 * C2;
		double h1 = Math.atan2(b1, a1);
		h1 = (h1 < 0.0D) ? (h1 + 6.283185307179586D) : h1;
		double h2 = Math.atan2(b2, a2);
		h2 = (h2 < 0.0D) ? (h2 + 6.283185307179586D) : h2;
		double dL = L2 - L1;
		double dC = C2 - C1;
		double dh = h2 - h1;
		// Wraps the hue difference into the range -π to π; the upward wrap is skipped when either
		// chroma is zero.
		if (dh > 3.141592653589793D) {
			dh -= 6.283185307179586D;
		} else if (Cpp != 0.0D && dh < -3.141592653589793D) {
			dh += 6.283185307179586D;
		}
		double dH = 2.0D * Math.sqrt(Cpp) * Math.sin(dh / 2.0D);
		double Lp = (L1 + L2) * 0.5D;
		double Cp = (C1 + C2) * 0.5D;
		double hp = (h1 + h2) * 0.5D;
		// When the two hues lie more than π apart, the mean hue is moved by π and then brought
		// back into 0 to 2π.
		if (Math.abs(h1 - h2) > 3.141592653589793D)
			hp -= 3.141592653589793D;
		if (hp < 0.0D)
			hp += 6.283185307179586D;
		// If either chroma is zero the hue is undefined, so the plain sum of the two hues is used
		// instead of the mean.
		hp = (Cpp != 0.0D) ? hp : (h1 + h2);
		double LpTmp = Lp - 50.0D;
		double LpTmpSq = LpTmp * LpTmp;
		double SL = 1.0D + 0.015D * LpTmpSq / Math.sqrt(20.0D + LpTmpSq);
		double SC = 1.0D + 0.045D * Cp;
		double SH = 1.0D + 0.015D * Cp * (1.0D - 0.17D * Math.cos(hp - 0.5235987755982988D) + 0.24D * Math.cos(2.0D * hp) + 0.32D * Math.cos(3.0D * hp + 0.10471975511965977D) - 0.2D * Math.cos(4.0D * hp - 1.0995574287564276D));
		double RC = 2.0D * Math.sqrt(Math.pow(Cp, 7.0D) / (Math.pow(Cp, 7.0D) + 6.103515625E9D));
		// Converts the mean hue to degrees for the Gaussian rotation term centred at 275 with
		// width 25.
		double tmp = (57.29577951308232D * hp - 275.0D) / 25.0D;
		double dTheta = 0.5235987755982988D * Math.exp(-tmp * tmp);
		double RT = -RC * Math.sin(2.0D * dTheta);
		double KL = 1.0D;
		double KC = 1.0D;
		double KH = 1.0D;
		double dLn = dL / (KL * SL);
		double dCn = dC / (KC * SC);
		double dHn = dH / (KH * SH);
		return Math.sqrt(dLn * dLn + dCn * dCn + dHn * dHn + RT * dCn * dHn);
	}

	/**
	 * Converts the RGB part of an int color into Lab written into dst (which needs at least three
	 * slots); alpha is ignored. Channels are linearised with the sRGB curve, mapped to XYZ,
	 * divided by the reference white 95.047, 100 and 108.883, then passed through a cube root with
	 * a linear segment below 0.008856.
	 */
	public static void toLab(int c, double[] dst) {
		double r = (c >> 16 & 0xff) / 255.0F;
		double g = ((c >> 8) & 0xff) / 255.0F;
		double b = (c & 0xff) / 255.0F;
		if (r > 0.04045D) {
			r = Math.pow((r + 0.055D) / 1.055D, 2.4D);
		} else {
			r /= 12.92D;
		}
		if (g > 0.04045D) {
			g = Math.pow((g + 0.055D) / 1.055D, 2.4D);
		} else {
			g /= 12.92D;
		}
		if (b > 0.04045D) {
			b = Math.pow((b + 0.055D) / 1.055D, 2.4D);
		} else {
			b /= 12.92D;
		}
		r *= 100.0D;
		g *= 100.0D;
		b *= 100.0D;
		double x = (0.4124D * r + 0.3576D * g + 0.1805D * b) / 95.047D;
		double y = (0.2126D * r + 0.7152D * g + 0.0722D * b) / 100.0D;
		double z = (0.0193D * r + 0.1192D * g + 0.9505D * b) / 108.883D;
		// The constant 0.1379... equals 16 divided by 116, so the linear branch joins the
		// cube-root branch used for L.
		x = (x > 0.008856D) ? Math.pow(x, 0.3333333333333333D) : (7.787D * x + 0.13793103448275862D);
		y = (y > 0.008856D) ? Math.pow(y, 0.3333333333333333D) : (7.787D * y + 0.13793103448275862D);
		z = (z > 0.008856D) ? Math.pow(z, 0.3333333333333333D) : (7.787D * z + 0.13793103448275862D);
		dst[0] = 116.0D * y - 16.0D;
		dst[1] = 500.0D * (x - y);
		dst[2] = 200.0D * (y - z);
	}

	/**
	 * Validates a color map before a puzzle is built; every failure is reported as an Exception
	 * with a message. A map with one entry or none is rejected as empty unless isSolution is set,
	 * and this check runs before the background is added.
	 */
	public static void checkPuzzle(TreeMap<Integer, Integer> bits, int bgColor, boolean isSolution, boolean requireDistinct, boolean addBg, boolean isSmallPuzzle) throws Exception {
		if (bits.size() <= 1 && !isSolution)
			throw new Exception("Empty puzzle");
		// addBg makes the background count toward the limit below, so a picture with 16 foreground
		// colors plus a separate background fails the 16 limit.
		if (addBg && !bits.containsKey(bgColor))
			bits.put(bgColor, 0);
		if (bits.size() > (isSmallPuzzle ? 12 : 16))
			throw new Exception(limitMessage(isSmallPuzzle));
		// Keys are read in the TreeMap's ascending order; the pairwise test in allDistinctCie does
		// not depend on that order.
		if (requireDistinct) {
			int[] colors = new int[bits.size()];
			int i = 0;
			for (Map.Entry<Integer, Integer> kv : bits.entrySet())
				colors[i++] = ((Integer) kv.getKey()).intValue();
			if (!allDistinctCie(colors))
				throw new Exception(UApp.instance.getString(StringIds2.colorsNotDistinct));
		}
	}

	/**
	 * A named color set; entries are used as-is, with no copy made here.
	 */
	public static class Palette {
		String name;
		int[] colors;

		Palette(String key, int[] src) {
			this.name = key;
			this.colors = src;
		}
	}

	/**
	 * One puzzle grid with its palette and the clue data for both sides. cells is row-major (index
	 * y times width plus x), sides[0] holds one run list per column and sides[1] one per row, and
	 * transposed changes only how display coordinates map onto cells.
	 */
	public static class Board {
		/**
		 * Scratch lists shared by every Board and cleared at the start of buildRuns and
		 * buildSegments; both methods copy the contents out before returning, so callers never
		 * hold these lists.
		 */
		private static ArrayList<Run> cachedPtsA = new ArrayList<>();
		private static ArrayList<Segment> cachedPtsB = new ArrayList<>();
		public int width;
		public int height;
		public int cellCount;
		Cell[] cells;
		boolean transposed;
		public boolean colored;
		/**
		 * palette is null for monochrome boards; savedPalette is the copy that matchesSaved,
		 * restoreSaved and readCompact compare against, and null means nothing to compare.
		 */
		int[] palette;
		int[] savedPalette;
		/**
		 * Filled by rebuildFlags with the isDark result of each palette slot, so it must be
		 * rebuilt whenever palette entries change.
		 */
		boolean[] colorUsed;
		int timer;
		/**
		 * Incremented on every rebuild of the sides; Line.copyFrom compares it with its own stamp
		 * to decide between a full copy and a flags-only copy.
		 */
		int revision;
		public Line[] sides = new Line[2];

		/**
		 * Clamps both sizes to 5..80 and replaces every cell, so previous content is lost; new
		 * cells have solution -1 and userState 0, and the sides are reset to empty clue lists.
		 */
		private void resize(int newWidth, int newHeight) {
			newWidth = Util.clampInt(newWidth, 5, 80);
			newHeight = Util.clampInt(newHeight, 5, 80);
			this.width = newWidth;
			this.height = newHeight;
			this.cellCount = newWidth * newHeight;
			this.cells = new Cell[this.cellCount];
			for (int i = 0; i < this.cellCount; i++) {
				Cell cell = new Cell();
				cell.solution = -1;
				cell.userState = 0;
				this.cells[i] = cell;
			}
			initEmptySides();
		}

		/**
		 * Clears the inclusive range start..finish of one line to 0 in mark mode. It does nothing
		 * when the line is marked, and it leaves the whole range untouched if any cell in it
		 * already holds a filled value of 1 or more. When start is greater than finish it returns
		 * false.
		 */
		private boolean markRange(int mapperIdx, int axis, int start, int finish, boolean animate) {
			LineRuns runs = this.sides[mapperIdx].lineRuns[axis];
			if (runs.marked) return false;
			for (int i = start; i <= finish; i++) {
				Cell cell = cellAtLine(mapperIdx, axis, i);
				if (cell.solution >= 1) return false;
			}
			boolean changed = false;
			for (int j = start; j <= finish; j++) {
				Cell cell = cellAtLine(mapperIdx, axis, j);
				// Only unknown cells, values -1 or below, are changed; existing 0 cells do not
				// count as a change.
				if (cell.solution <= -1) {
					cell.setStateAnim(0, true, animate);
					changed = true;
				}
			}
			return changed;
		}

		/**
		 * Dark means luminance below about 0.65; a color with only green at 255 (0.7152) is light,
		 * a color with only red at 255 (0.2126) is dark.
		 */
		static boolean isDark(int color) {
			return luminance(color) < 0.6499999761581421D;
		}

		/**
		 * Scales the bitmap to width by height, turns each pixel into the plain mean of its three
		 * channels, and thresholds halfway between the darkest and lightest mean. The returned
		 * array holds 0 or 255 per pixel in row-major order.
		 */
		public static int[] bitmapToBits(Bitmap bmp, int width, int height, boolean preserveAspect, int padding) {
			Bitmap resized = Bitmap.createScaledBitmap(bmp, width, height, true);
			int len = width * height;
			int[] pixels = new int[len];
			resized.getPixels(pixels, 0, width, 0, 0, width, height);
			resized.recycle();
			int min = 255, max = 0;
			for (int i = 0; i < len; i++) {
				int px = pixels[i];
				int lum = ((px >> 16 & 0xff) + (px >> 8 & 0xff) + (px & 0xff)) / 3;
				pixels[i] = lum;
				if (min > lum) min = lum;
				if (max < lum) max = lum;
			}
			// With min 20 and max 220, mid is 100: a mean of 119 gives 99, below 100, so 0, and a
			// mean of 120 gives 255. A uniform image gives mid 0, so every pixel becomes 255.
			int mid = (max - min) / 2;
			for (int i = 0; i < len; i++)
				pixels[i] = (pixels[i] - min < mid) ? 0 : 255;
			return pixels;
		}

		// Rates how interesting the puzzle is; the returned value is the new puzzle type.
		public static int classify(Board w, int currentType, boolean remap, boolean verbose, ClassifyResult outMetrics) {
			// With remap set, any type of 8 or more is analysed again as type 4; only types 4 and
			// 5 are analysed, others return at once.
			if (remap && currentType >= 8)
				currentType = 4;
			if (currentType != 4 && currentType != 5)
				return currentType;
			// The margin widths from boundingRect crop the analysed area; for a 15 wide board with
			// left margin 2 and right margin 3, columns 2 to 11 are used and sw is 10.
			boolean sizeMultipleOf5 = (w.width % 5 == 0 && w.height % 5 == 0);
			Rect bbox = w.boundingRect();
			boolean hasMargins = (bbox != null);
			int startX = (bbox == null) ? 0 : bbox.left;
			int endX = (bbox == null) ? w.width : (w.width - bbox.right);
			int startY = (bbox == null) ? 0 : bbox.top;
			int endY = (bbox == null) ? w.height : (w.height - bbox.bottom);
			int sw = endX - startX;
			int sh = endY - startY;
			int area = sw * sh;
			int[] scan = new int[area];
			int idx = 0;
			for (int y = startY; y < endY; y++) {
				for (int x = startX; x < endX; x++) {
					// Empty and unknown cells both become -1, so the analysis sees only filled
					// colors against one background value.
					byte val = w.cellAt(x, y).solution;
					scan[idx++] = (val < 1) ? -1 : val;
				}
			}
			// isTrivial marks settled cells with 0x100 and then clears those marks and maps 0 back
			// to -1, so scan is back in its original form before the passes below.
			if (isTrivial(scan, sw, sh)) {
				if (verbose)
					Logger.log("trivial!");
				return 3;
			}
			// Compares mirrored cell pairs in each row, then in each column; a middle cell of an
			// odd length is not counted. symH and symV are the matching percentages.
			int passH = 0, totalH = 0;
			for (int y = 0; y < sh; y++) {
				int row = y * sw;
				for (int left = 0, right = sw - 1; left < right; left++, right--) {
					if (scan[row + left] == scan[row + right])
						passH++;
					totalH++;
				}
			}
			int symH = passH * 100 / totalH;
			int passV = 0, totalV = 0;
			for (int x = 0; x < sw; x++) {
				for (int top = 0, bottom = sh - 1; top < bottom; top++, bottom--) {
					if (scan[top * sw + x] == scan[bottom * sw + x])
						passV++;
					totalV++;
				}
			}
			int symV = passV * 100 / totalV;
			if (verbose)
				Logger.log("symmetry hor: " + symH + ", ver: " + symV);
			int sym = Math.max(symH, symV);
			// scanLine writes segment and single-cell counts into stats; they are summed only in
			// the first pass, so the second pass cannot double them.
			int[] stats = new int[2];
			int uniqH = 0, tripH = 0;
			int uniqV = 0, tripV = 0;
			boolean classified = false;
			int countTrivial = 0;
			passes:
			for (int pass = 0; pass < 2; pass++) {
				for (int dir = 0; dir < 2; dir++) {
					int count = (dir == 0) ? sw : sh;
					int k = 0;
					for (int line = 0; line < count; line++) {
						// With marks enabled, each settled line adds 0x100 to its cells, so a
						// later line can count those cells as known; that is why a second pass can
						// settle more lines.
						if (scanLine(scan, sw, sh, dir, line, true, stats)) {
							k++;
							classified = true;
						}
						if (pass == 0) {
							if (dir == 0) {
								uniqH += stats[0];
								tripH += stats[1];
							} else {
								uniqV += stats[0];
								tripV += stats[1];
							}
						}
					}
					if (verbose)
						Logger.log("trivial: " + k + " / " + count);
					// If every line in one direction is settled, coverage is set to 100 and both
					// loops end at once.
					if (k == count) {
						countTrivial = 100;
						break passes;
					}
				}
				// the second pass only runs when the first one solved some line
				if (!classified)
					break;
			}
			// Otherwise coverage is the share of cells carrying the 0x100 mark; 30 marked cells of
			// 120 give 25 percent.
			if (countTrivial < 100) {
				int k = 0;
				for (int i = 0; i < area; i++) {
					if (scan[i] > 255)
						k++;
				}
				if (verbose) Logger.log("solved: " + k + " / " + area);
				countTrivial = k * 100 / area;
			}
			int solvePercent = countTrivial;
			if (verbose) Logger.log("coloring: " + solvePercent + "%");
			// Coverage of 65 or more counts as many trivial lines, 25 to 64 as some; symmetry
			// needs one axis at 97 percent or both at 95.
			boolean manyTrivial = solvePercent >= 65;
			boolean someTrivial = !manyTrivial && solvePercent >= 25;
			boolean symDetected = sym >= 97 || (symH >= 95 && symV >= 95);
			// Segment counts per thousand cells of the cropped area, kept separately for columns
			// and rows.
			int largeAxisRunsH = uniqH * 1000 / area;
			int largeAxisRunsV = uniqV * 1000 / area;
			int gridDim = (int) (Math.sqrt(area) + 0.5);
			// The limit falls as the rounded square root of the area grows. For a 20 by 20 area,
			// gridDim is 20 and the limit 550; a segment sum of 230 gives 575 and counts as dense.
			int h2 = gridDim <= 5 ? 1000 : gridDim <= 15 ? 700 : gridDim <= 20 ? 550 : gridDim <= 30 ? 470 : gridDim <= 40 ? 350 : gridDim <= 50 ? 300 : 280;
			boolean denseRows = Math.max(largeAxisRunsH, largeAxisRunsV) > h2;
			if (verbose)
				Logger.log("segs: " + gridDim + " : " + largeAxisRunsH + " | " + largeAxisRunsV);
			// Only a picture with no trivial lines, no detected symmetry, no dense lines, no
			// margins and both sizes multiples of 5 qualifies for type 8.
			boolean validPuzzle = !someTrivial && !manyTrivial && !symDetected && !denseRows && !classified && !hasMargins && sizeMultipleOf5;
			if (validPuzzle && verbose) Logger.log("true nonogram!");
			// The checks are ranked: dense lines give 12, then many trivial 11, symmetry 9, some
			// trivial 10, qualified 8; if none applies the incoming 4 or 5 is kept.
			if (denseRows) {
				currentType = 12;
			} else if (manyTrivial) {
				currentType = 11;
			} else if (symDetected) {
				currentType = 9;
			} else if (someTrivial) {
				currentType = 10;
			} else if (validPuzzle) {
				currentType = 8;
			}
			if (verbose)
				Logger.log("sl: " + currentType);
			if (outMetrics != null) {
				outMetrics.kind = currentType;
				outMetrics.coverage = solvePercent;
				// These two flags are only evaluated for boards at least 30 by 30 in both
				// directions; smaller boards keep whatever values outMetrics already held.
				outMetrics.tooManyTrivial = (w.width >= 30 && w.height >= 30 && solvePercent >= 80);
				if (verbose && outMetrics.tooManyTrivial) Logger.log("too_many_trivial");
				if (w.width >= 30 && w.height >= 30) {
					// Uses the smaller of the row and column single-cell counts per thousand
					// cells; monochrome boards get 20 more before the flag is set.
					int runsRateTriple = Math.min(tripH, tripV) * 1000 / area;
					int maxRuns111Rate = (gridDim <= 40) ? 420 : ((gridDim <= 50) ? 410 : 400);
					outMetrics.tooMany111 = runsRateTriple > (!w.colored ? maxRuns111Rate + 20 : maxRuns111Rate);
					if (verbose) Logger.log("pat111rate: " + runsRateTriple);
					if (verbose && outMetrics.tooMany111) Logger.log("too_many_1111 " + runsRateTriple);
				}
			}
			return currentType;
		}

		// Searches for the nearest position where the block fits; step > 0 scans backwards from the end.
		private int findRunEnd(int mapperIdx, int axis, int visibleCellCount, Block block, int from, int step) {
			// Returns the first cell of the window. Search starts at from plus the run length,
			// capped at the line end, and first steps left over cells already in the block's color
			// so the window never touches a same-colored neighbour.
			if (step > 0) {
				int j = Math.min(from + block.run.count, visibleCellCount);
				while (true) {
					if (j < visibleCellCount) {
						while (j > 0 && (cellAtLine(mapperIdx, axis, j)).solution == block.run.color) j--;
					}
					int k = j - 1;
					// n counts down over cells that are unknown or of the block's color; any other
					// value restarts the count just left of it.
					for (int n = block.run.count; k >= 0; k--) {
						byte v = (cellAtLine(mapperIdx, axis, k)).solution;
						if (v < 0 || v == block.run.color) {
							if (--n == 0) {
								// A window whose left neighbour has the block's color would merge
								// into a longer run, so the search moves one cell left and starts
								// again.
								if (k - 1 >= 0 && (cellAtLine(mapperIdx, axis, k - 1)).solution == block.run.color) {
									j--;
									break;
								}
								return k;
							}
						} else {
							j = k;
							n = block.run.count;
						}
					}
					// No window fits to the left, so -1 tells the caller there is no upper bound
					// for this block.
					if (k < 0)
						return -1;
				}
			}
			// Mirror of the branch above: scans rightward and returns the last cell of the first
			// fitting window, or the line length when none fits.
			int i = Math.max(from - block.run.count, -1);
			while (true) {
				if (i >= 0) {
					while (i < visibleCellCount - 1 && (cellAtLine(mapperIdx, axis, i)).solution == block.run.color) ++i;
				}
				int j = i + 1;
				for (int n = block.run.count; j < visibleCellCount; j++) {
					byte v = (cellAtLine(mapperIdx, axis, j)).solution;
					if (v < 0 || v == block.run.color) {
						if (--n == 0) {
							if (j + 1 < visibleCellCount && (cellAtLine(mapperIdx, axis, j + 1)).solution == block.run.color) {
								i++;
								break;
							}
							return j;
						}
					} else {
						n = block.run.count;
						i = j;
					}
				}
				if (j >= visibleCellCount)
					return visibleCellCount;
			}
		}

		/**
		 * Returns true when every line in one direction is settled by scanLine, or when every cell
		 * carries the settled mark. Either way the grid is normalised afterwards: marks are
		 * cleared and 0 becomes -1.
		 */
		private static boolean isTrivial(int[] grid, int w, int h) {
			int area = w * h;
			boolean found = false;
			for (int i = 0; i < 2; i++) {
				int count = (i == 0) ? w : h;
				int j = 0;
				for (int k = 0; k < count; k++) {
					if (scanLine(grid, w, h, i, k, false, null))
						j++;
				}
				if (j == count) {
					found = true;
					break;
				}
			}
			int full = 0;
			for (int idx = 0; idx < area; idx++) {
				int v = grid[idx];
				if (v > 255) {
					full++;
					v &= 0xFF;
				}
				if (v == 0)
					v = -1;
				grid[idx] = v;
			}
			return found | (full == area);
		}

		// Checks whether a line is solvable on its own; solved cells get bit 0x100.
		private static boolean scanLine(int[] grid, int w, int h, int axis, int row, boolean writeMarks, int[] out) {
			// count is the line length: columns (axis 0) run down h cells, rows run across w
			// cells. i reaches count once more with color -1 so the last run is flushed.
			int count = (axis == 0) ? h : w;
			boolean empty = true;
			boolean known = true;
			int span = 0;
			int filled = 0;
			int prevColor = -1;
			int runLen = 0;
			int segments = 0;
			int spanColor = -1;
			int singles = 0;
			int lastColor = -1;
			for (int i = 0; i <= count; i++) {
				int color;
				if (i == count) {
					color = -1;
				} else {
					color = grid[(axis == 0) ? (i * w + row) : (row * w + i)];
					// Cells marked with 0x100 are read through their low byte; a mark on an empty
					// cell reads back as 0, a known empty that differs from the unknown -1.
					if (color > 255) {
						color &= 0xFF;
					} else if (color >= 1) {
						known = false;
					}
				}
				if (color >= 1)
					empty = false;
				if (prevColor != color) {
					// span adds the lengths of runs with value 0 or more; in the marking pass it
					// adds one more cell when two such runs of equal value follow each other
					// across unknown cells.
					if (prevColor >= 0) {
						span += runLen;
						if (writeMarks && spanColor == prevColor) span++;
						spanColor = prevColor;
					}
					// filled sums filled run lengths plus one gap cell per pair of consecutive
					// same-colored runs, the least room the clue needs; segments counts such pairs
					// twice.
					if (prevColor >= 1) {
						filled += runLen;
						if (runLen == 1) singles++;
						if (lastColor == prevColor) {
							filled++;
							segments += 2;
							if (runLen == 1) singles++;
						} else {
							segments++;
						}
					} else {
						// After an empty or unknown run, prevColor takes lastColor so that
						// lastColor keeps tracking the last filled color.
						prevColor = lastColor;
					}
					lastColor = prevColor;
					prevColor = color;
					runLen = 0;
				}
				runLen++;
			}
			// A line is settled when it has no filled cell, when every filled cell already carries
			// 0x100, or when span equals the line length. Settled lines mark all their cells; an
			// unknown -1 becomes 0x100.
			boolean consistent = empty || known || span == count;
			if (consistent) {
				for (int k = 0; k < count; k++) {
					int idx = (axis == 0) ? (k * w + row) : (row * w + k);
					int v = grid[idx];
					if (v == -1)
						v = 0;
					grid[idx] = v | 0x100;
				}
			}
			if (out != null) {
				// Segments are reported only for lines that are neither empty nor exactly filled
				// by their minimum length.
				out[0] = (!empty && filled != count) ? segments : 0;
				out[1] = singles;
			}
			return consistent;
		}

		/**
		 * Picks the key with the highest count, with counts of light colors (not isDark) scaled by
		 * 1.2. On ties the earlier, smaller key wins, and an empty map returns 0.
		 */
		static int pickMostCommon(TreeMap<Integer, Integer> map) {
			int best = 0;
			float bestScore = 0.0F;
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int color = entry.getKey().intValue();
				float score = entry.getValue().intValue();
				if (!isDark(color)) score *= 1.2F;
				if (bestScore < score) {
					bestScore = score;
					best = color;
				}
			}
			return best;
		}

		/**
		 * Switching color on copies the default colors into a new array, so later edits never
		 * change DEFAULT_COLORS; savedPalette is cleared in both cases.
		 */
		private void initPalette(boolean useColors) {
			this.colored = useColors;
			if (useColors) {
				this.palette = new int[DEFAULT_COLORS.length];
				for (int i = 0; i < this.palette.length; i++)
					this.palette[i] = DEFAULT_COLORS[i];
				rebuildFlags();
			} else {
				this.palette = null;
			}
			this.savedPalette = null;
		}

		/**
		 * Swaps cells between the fill value and -1, inverting the picture for that value; other
		 * values stay. Monochrome boards, or a target outside the palette, use fill value 1.
		 */
		void mirrorStateA(int targetState) {
			int fill = (this.colored && targetState < this.palette.length) ? targetState : 1;
			for (int i = 0; i < this.cells.length; i++) {
				Cell cell = this.cells[i];
				byte sol = cell.solution;
				if (sol == fill) {
					cell.setState(-1, false);
				} else if (sol == -1) {
					cell.setState(fill, false);
				}
			}
		}

		boolean isEmpty() {
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					if ((cellAt(x, y)).solution != -1) return false;
				}
			}
			return true;
		}

		/**
		 * Reads the full format written by writeBoard and returns change bits: 0x1 a palette entry
		 * differs, 0x2 the palette array was replaced, 0x4 the size changed, 0x8 the colored flag
		 * changed.
		 */
		int readBoard(DataInputStream in) throws IOException {
			int changed = 0;
			boolean newColored = (in.readInt() != 0);
			int newWidth = in.readInt();
			int newHeight = in.readInt();
			if (newColored != this.colored) {
				this.colored = newColored;
				changed |= 0x8;
			}
			if (this.colored) {
				int colorCount = in.readInt();
				// A new palette array starts zero-filled, so most entries read into it also set
				// 0x1.
				if (this.palette == null || colorCount != this.palette.length) {
					changed |= 0x2;
					this.palette = new int[colorCount];
				}
				for (int i = 0; i < colorCount; i++) {
					int c = in.readInt();
					if (this.palette[i] != c) {
						changed |= 0x1;
						this.palette[i] = c;
					}
				}
				if ((changed & 0x3) != 0) rebuildFlags();
			}
			// A size change rebuilds cells and empty sides but does not clamp the stream's width
			// and height as resize does.
			if (newWidth != this.width || newHeight != this.height) {
				this.width = newWidth;
				this.height = newHeight;
				this.cellCount = newWidth * newHeight;
				this.cells = new Cell[this.cellCount];
				for (int i = 0; i < this.cellCount; i++)
					this.cells[i] = new Cell();
				initEmptySides();
				changed |= 0x4;
			}
			// Reads one byte per cell, so the stream must hold exactly width times height bytes
			// after the header.
			for (int i = 0; i < this.cells.length; i++) {
				byte data = in.readByte();
				this.cells[i].decode(data);
			}
			return changed;
		}

		/**
		 * Resizes while keeping content, returning false when the clamped size is unchanged. When
		 * shrinking, empty margins are cut from the left and top first, as far as they reach;
		 * growth adds cells at the right and bottom.
		 */
		boolean resizeCopy(int targetWidth, int targetHeight) {
			targetWidth = Util.clampInt(targetWidth, 5, 80);
			targetHeight = Util.clampInt(targetHeight, 5, 80);
			int oldWidth = this.width;
			int oldHeight = this.height;
			if (oldWidth == targetWidth && oldHeight == targetHeight) return false;
			Rect bbox = null;
			int offsetX = 0, offsetY = 0;
			if (targetWidth < oldWidth || targetHeight < oldHeight) {
				bbox = boundingRect();
				if (bbox != null) {
					if (targetWidth < this.width && bbox.left > 0)
						offsetX = Math.min(bbox.left, Math.max(this.width - targetWidth - bbox.right, 0));
					if (targetHeight < this.height && bbox.top > 0)
						offsetY = Math.min(bbox.top, Math.max(this.height - targetHeight - bbox.bottom, 0));
				}
			}
			Cell[] oldCells = this.cells;
			// resize replaces cells and resets both sides, so clues must be rebuilt by the caller.
			this.resize(targetWidth, targetHeight);
			int w = Math.min(this.width, oldWidth);
			int h = Math.min(this.height, oldHeight);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					Cell src = oldCells[(y + offsetY) * oldWidth + x + offsetX];
					this.cells[y * this.width + x].copyFrom(src);
				}
			}
			return true;
		}

		/**
		 * Layout: colored flag, width and height as ints, then palette length and entries when
		 * colored, then one encoded byte per cell.
		 */
		void writeBoard(DataOutputStream out) throws IOException {
			out.writeInt(this.colored ? 1 : 0);
			out.writeInt(this.width);
			out.writeInt(this.height);
			if (this.colored) {
				out.writeInt(this.palette.length);
				for (int i = 0; i < this.palette.length; i++)
					out.writeInt(this.palette[i]);
			}
			for (int i = 0; i < this.cells.length; i++)
				out.writeByte((this.cells[i]).encode());
		}

		boolean isSolved() {
			if (!hasColors()) return false;
			for (Cell cell : this.cells) {
				if (cell.solution == -1) return true;
			}
			return false;
		}

		/**
		 * Monochrome boards count as two values, empty and filled.
		 */
		int paletteSize() {
			return this.colored ? this.palette.length : 2;
		}

		Cell cellAt(int x, int y) {
			return this.cells[y * this.width + x];
		}

		/**
		 * Side 0 walks down column axis, side 1 across row axis; index is the position along that
		 * line.
		 */
		Cell cellAtLine(int mapperIdx, int axis, int index) {
			return this.cells[(mapperIdx == 0) ? (index * this.width + axis) : (index + axis * this.width)];
		}

		Cell cellAtPoint(Util.Point pt) {
			return this.cells[pt.y * this.width + pt.x];
		}

		/**
		 * Maps display coordinates to a cell; when transposed, display (x, y) is row height minus
		 * 1 minus x, column y.
		 */
		Cell cellAtTransposed(int x, int y) {
			return this.cells[this.transposed ? ((this.height - 1 - x) * this.width + y) : (y * this.width + x)];
		}

		/**
		 * Combines cellAtLine with the transposed mapping; when transposed the two side indices
		 * swap roles and the row order is reversed.
		 */
		Cell cellAtSide(int index, int mapperIdx, int axis) {
			return this.cells[this.transposed ? ((index == 1) ? ((this.height - 1 - axis) * this.width + mapperIdx) : ((this.height - 1 - mapperIdx) * this.width + axis)) : ((index == 0) ? (axis * this.width + mapperIdx) : (mapperIdx * this.width + axis))];
		}

		Cell cellAtTransposedPoint(Util.Point pt) {
			if (this.transposed)
				return this.cells[(this.height - 1 - pt.x) * this.width + pt.y];
			return this.cells[pt.y * this.width + pt.x];
		}

		int lineIndex(int x, int y) {
			return this.transposed ? y : x;
		}

		int lineOffset(int x, int y) {
			return this.transposed ? (this.height - 1 - x) : y;
		}

		/**
		 * Resets one side to empty run lists and no clue cells; the revision bump forces
		 * Line.copyFrom to copy again.
		 */
		void initEmptySide(int mapperIdx) {
			this.revision++;
			Line line = new Line();
			this.sides[mapperIdx] = line;
			int count = (mapperIdx == 0) ? this.width : this.height;
			line.lineCount = count;
			line.lineRuns = new LineRuns[count];
			for (int i = 0; i < count; i++) {
				LineRuns runs = new LineRuns();
				runs.runs = new Run[0];
				line.lineRuns[i] = runs;
			}
			line.cells = new Cell[0];
		}

		/**
		 * Builds both clue sides from the grid; useCount reads userState, otherwise solution.
		 * maxRuns is the longest run list on a side, and clue cells form a maxRuns by lineCount
		 * block with each line's runs aligned to the end.
		 */
		void initSides(boolean useCount) {
			this.revision++;
			for (int mapperIdx = 0; mapperIdx < 2; mapperIdx++) {
				Line line = new Line();
				this.sides[mapperIdx] = line;
				int count = (mapperIdx == 0) ? this.width : this.height;
				line.lineCount = count;
				line.lineRuns = new LineRuns[count];
				for (int axis = 0; axis < count; axis++) {
					LineRuns runs = buildRuns(mapperIdx, axis, useCount);
					line.lineRuns[axis] = runs;
					if (line.maxRuns < runs.runs.length)
						line.maxRuns = runs.runs.length;
				}
				int cellTotal = line.lineCount * line.maxRuns;
				line.cells = new Cell[cellTotal];
				for (int k = 0; k < cellTotal; k++)
					line.cells[k] = new Cell();
			}
		}

		void initEmptySides() {
			this.revision++;
			for (int i = 0; i < 2; i++) {
				Line line = new Line();
				this.sides[i] = line;
				int count = (i == 0) ? this.width : this.height;
				line.lineCount = count;
				line.lineRuns = new LineRuns[count];
				for (int j = 0; j < count; j++) {
					LineRuns runs = new LineRuns();
					runs.runs = new Run[0];
					line.lineRuns[j] = runs;
				}
				line.cells = new Cell[0];
			}
		}

		/**
		 * Must run after any palette change so colorUsed has the same length and order as palette.
		 */
		void rebuildFlags() {
			this.colorUsed = new boolean[this.palette.length];
			for (int i = 0; i < this.palette.length; i++)
				this.colorUsed[i] = isDark(this.palette[i]);
		}

		/**
		 * True for colored boards whose first palette entry is not -1.
		 */
		boolean hasColors() {
			return (this.colored && this.palette[0] != -1);
		}

		boolean inBounds(int x, int y) {
			return (x >= 0 && x < this.width && y >= 0 && y < this.height);
		}

		boolean inBoundsTransposed(int x, int y) {
			return this.transposed ? (
					y >= 0 && y < this.width && x >= 0 && x < this.height) : (
					x >= 0 && x < this.width && y >= 0 && y < this.height);
		}

		boolean inBoundsPoint(Util.Point pt) {
			return inBoundsTransposed(pt.x, pt.y);
		}

		// Maps new colors onto the nearest palette slots; extra colors are appended when allowed.
		boolean assignColors(int[] src, boolean mergeReuse) {
			// Pairs new colors with palette slots greedily: each round takes the globally closest
			// unused pair by CIEDE2000 and writes the new color, with full alpha, into that slot.
			// Rounds stop at the shorter list. Returns true only when extra colors were appended.
			if (!this.colored || src == null || src.length == 0) return false;
			boolean reuseSlots = (mergeReuse && src.length > this.palette.length);
			LabEntry[] newLabs = new LabEntry[src.length];
			LabEntry[] oldLabs = new LabEntry[this.palette.length];
			for (int i = 0; i < src.length; i++)
				newLabs[i] = new LabEntry(src[i]);
			for (int k = 0; k < this.palette.length; k++) {
				// Distances are measured against the current palette when mergeReuse is set and
				// against savedPalette otherwise, so savedPalette must exist in that case.
				int color = mergeReuse ? this.palette[k] : this.savedPalette[k];
				LabEntry l = new LabEntry(color);
				oldLabs[k] = l;
			}
			int remaining = Math.min(this.palette.length, src.length);
			for (int targetSlot = 0; targetSlot < remaining; targetSlot++) {
				double bestDist = Float.MAX_VALUE;
				int bestOldIdx = 0;
				int bestNewIdx = 0;
				for (int i = 0; i < src.length; i++) {
					LabEntry nl = newLabs[i];
					if (!nl.used) {
						for (int oldIdx = 0; oldIdx < this.palette.length; oldIdx++) {
							LabEntry ol = oldLabs[oldIdx];
							if (!ol.used) {
								double d = ciede2000(nl.lab, ol.lab);
								if (bestDist > d) {
									bestDist = d;
									bestOldIdx = oldIdx;
									bestNewIdx = i;
								}
							}
						}
					}
				}
				this.palette[bestOldIdx] = src[bestNewIdx] | 0xff000000;
				newLabs[bestNewIdx].used = true;
				oldLabs[bestOldIdx].used = true;
			}
			// Unpaired new colors are appended in source order; with 10 slots and 12 new colors
			// the palette grows to 12.
			if (reuseSlots) {
				int[] extra = new int[src.length];
				int i;
				for (i = 0; i < this.palette.length; i++)
					extra[i] = this.palette[i];
				int target = this.palette.length;
				for (i = 0; i < src.length; i++) {
					LabEntry entry = newLabs[i];
					if (!entry.used) {
						extra[target++] = src[i] | 0xff000000;
						entry.used = true;
					}
				}
				this.palette = extra;
			}
			rebuildFlags();
			return reuseSlots;
		}

		/**
		 * Compares entry by entry using this palette's length, so savedPalette is expected to have
		 * at least as many entries; no saved copy counts as a match.
		 */
		boolean matchesSaved() {
			if (this.savedPalette == null) return true;
			for (int i = 0; i < this.palette.length; i++) {
				if (this.palette[i] != this.savedPalette[i])
					return false;
			}
			return true;
		}

		/**
		 * Sets every unknown cell of one line to 0 in mark mode, unless the line is already
		 * marked; returns whether any cell changed.
		 */
		public boolean markLine(int mapperIdx, int axis, boolean animate) {
			LineRuns runs = this.sides[mapperIdx].lineRuns[axis];
			if (runs.marked) return false;
			boolean changed = false;
			int count = (mapperIdx == 0) ? this.height : this.width;
			for (int i = 0; i < count; i++) {
				Cell cell = cellAtLine(mapperIdx, axis, i);
				if (cell.solution <= -1) {
					changed = true;
					cell.setStateAnim(0, true, animate);
				}
			}
			return changed;
		}

		/**
		 * Decodes pixels from the loader and builds an editable board from them (the last argument
		 * to initFromPixels disables dithering); a null pixel array is turned into an Exception.
		 */
		public void loadFromSource(MapRegistry.MapLoader src, boolean locked) throws Exception {
			Util.Point size = new Util.Point();
			int[] pixels = src.decodePixels(size);
			if (pixels == null)
				throw new Exception("Load bitmap failed");
			initFromPixels(pixels, size.x, size.y, src.isOpaque(), src.isInverted(), locked, false);
		}

		/**
		 * Works out, for one line, which known segment each clue run can cover. Each block gets
		 * inclusive lower and upper cell bounds, segments inside those bounds become candidates,
		 * and single matches are fixed until nothing changes. Returns null for a line with no
		 * runs; otherwise the state, with contradiction set when some block or segment has no
		 * valid partner.
		 */
		SolveState solveLine(int mapperIdx, int axis, boolean animate, boolean detectAll) {
			Line side = this.sides[mapperIdx];
			LineRuns runs = side.lineRuns[axis];
			int runCount = runs.runs.length;
			int visibleCellCount = (mapperIdx == 0) ? this.height : this.width;
			// Clue cells of this line are reset to -1 before solving; runs are stored end-aligned
			// at row maxRuns minus runCount plus k.
			if (animate) {
				for (int k = 0; k < runCount; k++) {
					int i = (side.maxRuns - runCount + k) * side.lineCount + axis;
					side.cells[i].userState = -1;
				}
			}
			runs.solved = false;
			if (runCount == 0) {
				runs.solved = true;
				return null;
			}
			Segment[] seg = buildSegments(mapperIdx, axis, false);
			int segCount = seg.length;
			Block[] blocks = new Block[runCount];
			Placement[] pl = new Placement[segCount];
			SolveState state = new SolveState();
			state.blocks = blocks;
			state.placements = pl;
			int i;
			for (i = 0; i < runCount; i++)
				blocks[i] = new Block(i, runs.runs[i]);
			for (i = 0; i < segCount; i++)
				pl[i] = new Placement(i, seg[i]);
			// When the known segments already equal the clue list, every block is fixed to its
			// segment in order.
			if (runs.matches(seg)) {
				runs.solved = true;
				for (i = 0; i < runCount; i++) {
					if (animate) {
						int idx = (side.maxRuns + i - runCount) * side.lineCount + axis;
						side.cells[idx].userState = 1;
					}
					blocks[i].fixPlacement(pl[i]);
				}
				return state;
			}
			// Left-to-right pass: each block's upper bound starts from the previous block's bound,
			// skips forward over cells without a filled value, then takes the last cell of the fit
			// found there; -1 marks no fit.
			int maxStart = -1;
			for (i = 0; i < runCount; i++) {
				Block block = blocks[i];
				int from = maxStart + 1;
				while (from < visibleCellCount - block.run.count && (cellAtLine(mapperIdx, axis, from)).solution < 1)
					from++;
				int to = findRunEnd(mapperIdx, axis, visibleCellCount, block, from, 1);
				maxStart = (to < 0) ? -1 : (to + block.run.count - 1);
				block.maxStart = maxStart;
			}
			// Right-to-left tightening: a block must end before the next block starts, with one
			// more gap cell when both share a color. With next upper bound 9 and length 3 the
			// limit is 6, or 5 for the same color.
			if (runCount > 1) {
				for (i = runCount - 2; i >= 0; i--) {
					Block block = blocks[i];
					Block next = blocks[i + 1];
					int maxCandidate = next.maxStart - next.run.count;
					if (block.run.color == next.run.color) maxCandidate--;
					if (block.maxStart > maxCandidate) {
						int from = maxCandidate - block.run.count + 1;
						int r = findRunEnd(mapperIdx, axis, visibleCellCount, block, from, 1);
						block.maxStart = (r < 0) ? -1 : (r + block.run.count - 1);
					}
				}
			}
			// Mirror pass for the lower bound; no fit yields the line length, which later trips
			// the contradiction test.
			int minStart = visibleCellCount;
			for (i = runCount - 1; i >= 0; i--) {
				Block block = blocks[i];
				int from = minStart - 1;
				while (from >= block.run.count && (cellAtLine(mapperIdx, axis, from)).solution < 1)
					from--;
				int r = findRunEnd(mapperIdx, axis, visibleCellCount, block, from, -1);
				minStart = (r >= visibleCellCount) ? visibleCellCount : (r - block.run.count + 1);
				block.minStart = minStart;
			}
			if (runCount > 1) {
				for (i = 1; i < runCount; i++) {
					Block block = blocks[i];
					Block prev = blocks[i - 1];
					int minCandidate = prev.minStart + prev.run.count;
					if (block.run.color == prev.run.color) minCandidate++;
					if (block.minStart < minCandidate) {
						int from = minCandidate + block.run.count - 1;
						int r = findRunEnd(mapperIdx, axis, visibleCellCount, block, from, -1);
						block.minStart = (r >= visibleCellCount) ? visibleCellCount : (r - block.run.count + 1);
					}
				}
			}
			for (i = 0; i < runCount; i++) {
				Block block = blocks[i];
				if (block.maxStart < block.minStart)
					state.contradiction = true;
				for (int si = 0; si < segCount; si++) {
					Placement p = pl[si];
					Segment s = p.segment;
					// A segment is a candidate when it has the block's color, is no longer than
					// the run and lies inside both bounds.
					if (s.color == block.run.color && s.length <= block.run.count && s.start >= block.minStart && s.end <= block.maxStart) {
						if (s.length < block.run.count) {
							// a shorter segment fits only if it can still grow on some side
							boolean leftBlocked = true;
							if (s.start > 0)
								leftBlocked = ((cellAtLine(mapperIdx, axis, s.start - 1)).solution >= 0);
							boolean rightBlocked = true;
							if (s.end < visibleCellCount - 1)
								rightBlocked = ((cellAtLine(mapperIdx, axis, s.end + 1)).solution >= 0);
							if (leftBlocked && rightBlocked)
								continue;
						}
						// addPlacement links both ways, and since segments are visited in order
						// each block's candidates stay sorted by segment index.
						block.addPlacement(p);
					}
				}
			}
			// Repeats until a full scan fixes nothing; each restart follows fixing a block that
			// was not fixed, so the loop ends after at most runCount restarts.
			propagate:
			while (true) {
				for (i = 0; i < segCount; i++) {
					Placement p = pl[i];
					if (p.blocks.isEmpty())
						state.contradiction = true;
					if (p.blocks.size() == 1) {
						Block block = p.firstBlock();
						if (!block.isFixed() && p.segment.length == block.run.count) {
							block.fixPlacement(p);
							// Blocks before the fixed one lose candidates to the right of p and
							// blocks after it lose those to its left, keeping run order
							// consistent.
							if (block.index > 0) {
								for (int k = 0; k < block.index; k++) {
									Block b = blocks[k];
									if (!b.candidates.isEmpty()) {
										int j = 0;
										// j is not advanced after a removal because
										// removePlacement shifts the next candidate into slot j.
										while (j < b.candidates.size()) {
											Placement ph = b.candidates.get(j);
											if (ph.index > p.index) {
												b.removePlacement(ph);
												continue;
											}
											j++;
										}
									}
								}
							}
							if (block.index < runCount - 1) {
								for (int k = block.index + 1; k < runCount; k++) {
									Block b = blocks[k];
									if (!b.candidates.isEmpty()) {
										int j = 0;
										while (j < b.candidates.size()) {
											Placement ph = b.candidates.get(j);
											if (ph.index < p.index) {
												b.removePlacement(ph);
												continue;
											}
											j++;
										}
									}
								}
							}
							// A segment directly touching p on either side can only be the
							// neighbouring block of matching length, so it is fixed when it still
							// has several candidates.
							if (p.index > 0) {
								Placement ph = pl[p.index - 1];
								if (ph.segment.end == p.segment.start - 1 && !ph.isFixed() && ph.blocks.size() > 1 && ph.segment.length == ph.lastBlock().run.count)
									ph.lastBlock().fixPlacement(ph);
							}
							if (p.index < segCount - 1) {
								Placement ph = pl[p.index + 1];
								if (ph.segment.start == p.segment.end + 1 && !ph.isFixed() && ph.blocks.size() > 1 && ph.segment.length == ph.firstBlock().run.count)
									ph.firstBlock().fixPlacement(ph);
							}
							continue propagate;
						}
					}
				}
				break;
			}
			if (detectAll) {
				// groups of equal blocks whose inner members are bound to a run of equal segments
				int prev = 0;
				for (i = 1; i < runCount + 1; i++) {
					Block first = blocks[prev];
					if (i != runCount) {
						Run next = blocks[i].run;
						if (next.count == first.run.count && next.color == first.run.color)
							continue;
					}
					int gap = i - prev;
					// For a group of 4 equal runs, the inner two must each share a candidate with
					// both neighbours and together touch exactly 3 consecutive segments (4 equals
					// max minus min plus 2).
					if (gap >= 3) {
						boolean ok = true;
						int minPlacement = segCount + 1;
						int maxPlacement = -1;
						int lastInGroup = i - 1;
						for (int k = prev + 1; k < lastInGroup; k++) {
							Block b = blocks[k];
							boolean sharedPrev = false;
							boolean sharedNext = false;
							for (int j = 0; j < b.candidates.size(); j++) {
								Placement ph = b.candidates.get(j);
								if (minPlacement > ph.index)
									minPlacement = ph.index;
								if (maxPlacement < ph.index)
									maxPlacement = ph.index;
								if (blocks[k - 1].candidates.contains(ph))
									sharedPrev = true;
								if (blocks[k + 1].candidates.contains(ph))
									sharedNext = true;
							}
							if (!sharedPrev || !sharedNext) {
								ok = false;
								break;
							}
						}
						if (ok && gap != maxPlacement - minPlacement + 2)
							ok = false;
						// The group's outer blocks must start and end exactly on the span found,
						// and every segment in it must equal the run, before the inner blocks are
						// marked.
						if (ok && (blocks[prev].firstPlacement() != pl[minPlacement] || blocks[lastInGroup].lastPlacement() != pl[maxPlacement]))
							ok = false;
						if (ok) {
							for (int v = minPlacement; v <= maxPlacement; v++) {
								Segment s = pl[v].segment;
								if (s.length != first.run.count || s.color != first.run.color) {
									ok = false;
									break;
								}
							}
						}
						if (ok) {
							for (int k = prev + 1; k < lastInGroup; k++)
								blocks[k].marked = true;
						}
					}
					if (i == runCount)
						break;
					prev = i;
				}
			}
			// Clue cells of fixed or marked blocks are set to 1 so the display can show them as
			// done.
			if (animate) {
				for (i = 0; i < runCount; i++) {
					Block b = blocks[i];
					if (b.marked || b.isFixed()) {
						int idx = (side.maxRuns + i - runCount) * side.lineCount + axis;
						side.cells[idx].userState = 1;
					}
				}
			}
			return state;
		}

		/**
		 * Builds the board from row-major pixels. requireOpaque selects a colored board. locked
		 * turns the pixels into the solution and leaves an empty play grid; otherwise the pixels
		 * become userState values from which clues are built.
		 */
		void initFromPixels(int[] src, int globalWidth, int globalHeight, boolean requireOpaque, boolean pickMost, boolean locked, boolean dither) throws Exception {
			if (locked ? (globalWidth > 80 || globalHeight > 80) : (globalWidth > 80 || globalHeight > 80))
				throw new Exception("map is too big");
			this.colored = requireOpaque;
			this.width = globalWidth;
			this.height = globalHeight;
			this.cellCount = globalWidth * globalHeight;
			if (this.cellCount == 0)
				throw new Exception("Zero size");
			this.cells = new Cell[this.cellCount];
			if (requireOpaque) {
				// Dithered input is only accepted for locked boards without a picked background.
				if (dither && (!locked || pickMost))
					throw new Exception("Invalid params");
				TreeMap<Integer, Integer> map = new TreeMap<>();
				// Strict mode stops at more than 16 colors; with dither the background is then
				// replaced by the most common color, lighter colors weighted up.
				int bg = countColors(src, map, pickMost, true, dither);
				if (dither)
					bg = pickMostCommon(map);
				// isSolution is locked, so a one-color map is only accepted for locked boards; the
				// background is added to the map before the limit test.
				checkPuzzle(map, bg, locked, false, true, false);
				if (locked && map.size() == 1) {
					initPalette(true);
					int onlyColor = map.firstKey().intValue();
					if (onlyColor != -1) {
						this.palette[0] = onlyColor;
						rebuildFlags();
					}
					for (int i = 0; i < this.cellCount; i++) {
						Cell cell = new Cell();
						cell.userState = 0;
						this.cells[i] = cell;
					}
				} else {
					// Slot 0 is the background and the other slots follow the TreeMap's ascending
					// key order; the map values are rewritten to slot numbers for the lookup
					// below.
					this.palette = new int[map.size()];
					this.palette[0] = bg;
					int idx = 1;
					for (Map.Entry<Integer, Integer> e : map.entrySet()) {
						int color = e.getKey().intValue();
						if (color != bg) {
							this.palette[idx] = color;
							e.setValue(Integer.valueOf(idx++));
						} else {
							e.setValue(Integer.valueOf(0));
						}
					}
					rebuildFlags();
					for (int i = 0; i < this.cellCount; i++) {
						int color = src[i] | 0xff000000;
						// The background was recorded in its snapped-white form, so a pixel
						// missing from the map is looked up again after snapWhite.
						Integer slot = map.get(Integer.valueOf(color));
						if (slot == null)
							slot = map.get(Integer.valueOf(snapWhite(color)));
						Cell cell = new Cell();
						cell.userState = (byte) slot.intValue();
						this.cells[i] = cell;
					}
				}
				// Only editable boards keep a saved palette for matchesSaved and restoreSaved.
				if (locked) {
					this.savedPalette = null;
				} else {
					this.savedPalette = new int[this.palette.length];
					for (int i = 0; i < this.palette.length; i++)
						this.savedPalette[i] = this.palette[i];
				}
			} else {
				this.palette = null;
				this.savedPalette = null;
				for (int i = 0; i < this.cellCount; i++) {
					int v = src[i];
					Cell cell = new Cell();
					// Monochrome uses only the lowest byte of each pixel: below 128 is filled,
					// otherwise empty.
					cell.userState = (byte) (((v & 0xFF) < 128) ? 1 : 0);
					this.cells[i] = cell;
				}
			}
			// Locked boards move each value into solution, with 0 turned into -1 unknown, and
			// clear userState to 0.
			if (locked) {
				for (int i = 0; i < this.cellCount; i++) {
					Cell cell = this.cells[i];
					byte state = cell.userState;
					cell.solution = (state == 0) ? -1 : state;
					cell.userState = 0;
				}
				initEmptySides();
			} else {
				initSides(true);
			}
			// An editable board must produce at least one run on each side.
			if (!locked && (sideCountFirst() == 0 || sideCountB() == 0))
				throw new Exception("Empty puzzle");
		}

		// Marks cells around fully matched segments as empty.
		public boolean applySolve(int mapperIdx, int axis, SolveState solve, boolean fillEdges, boolean markOnly, boolean markAnimation) {
			// Only placements whose candidate blocks all have the segment's exact length are used,
			// so the segment is a complete run and its neighbours must be empty.
			if (solve == null || solve.placements.length == 0) return false;
			int count = (mapperIdx == 0) ? this.height : this.width;
			Line side = this.sides[mapperIdx];
			int runCount = side.lineRuns[axis].runs.length;
			boolean changed = false;
			placements:
			for (Placement p : solve.placements) {
				if (!p.allMatch())
					continue;
				// In mark-only mode the placement must be fixed and the solution of its block's
				// clue cell must be 0.
				if (markOnly) {
					if (!p.isFixed())
						continue;
					Block fixedBlock = p.firstBlock();
					if (side.cells[axis + (side.maxRuns - runCount + fixedBlock.index) * side.lineCount].solution != 0)
						continue;
				}
				Cell cell;
				leftSide:
				if (p.segment.start > 0) {
					// On colored boards, a differently colored previous block may sit right
					// against the segment, so the left cell is left alone unless that block has a
					// single fit that ends before the segment starts.
					if (this.colored) {
						for (Block b : p.blocks) {
							if (b.index > 0) {
								Block b2 = solve.blocks[b.index - 1];
								if (b2.run.color != b.run.color && (!b2.isSingleFit() || (b2.firstPlacement()).segment.start + b2.run.count >= p.segment.start))
									break leftSide;
							}
						}
					}
					cell = cellAtLine(mapperIdx, axis, p.segment.start - 1);
					if (cell.solution <= -1) {
						cell.setStateAnim(0, true, markAnimation);
						changed = true;
					}
					// For a fixed segment, everything from the line start, or from just past the
					// previous fixed block, up to two cells before the segment is cleared.
					if (fillEdges && p.isFixed()) {
						int left;
						int index = (p.firstBlock()).index;
						if (index == 0) {
							left = 0;
						} else {
							Block b2 = solve.blocks[index - 1];
							if (b2.isFixed() && (!markOnly || side.cells[(side.maxRuns - runCount + b2.index) * side.lineCount + axis].solution == 0))
								left = (b2.firstPlacement()).segment.end + 1;
							else
								left = -1;
						}
						if (left >= 0)
							changed = markRange(mapperIdx, axis, left, p.segment.start - 2, markAnimation) | changed;
					}
				}
				// Same checks on the right; only the last block clears the rest of the line, from
				// two cells past the segment to the end.
				int last = count - 1;
				if (p.segment.end < last) {
					if (this.colored) {
						for (Block b : p.blocks) {
							if (b.index < solve.blocks.length - 1) {
								Block b2 = solve.blocks[b.index + 1];
								if (b2.run.color != b.run.color && (!b2.isSingleFit() || (b2.firstPlacement()).segment.end - b2.run.count <= p.segment.end))
									continue placements;
							}
						}
					}
					cell = cellAtLine(mapperIdx, axis, p.segment.end + 1);
					if (cell.solution <= -1) {
						cell.setStateAnim(0, true, markAnimation);
						changed = true;
					}
					if (fillEdges && p.isFixed() && p.firstBlock().index == solve.blocks.length - 1)
						changed = markRange(mapperIdx, axis, p.segment.end + 2, last, markAnimation) | changed;
				}
			}
			return changed;
		}

		/**
		 * Reads one byte per grid cell, then per clue cell of both sides; the board must already
		 * have the shape used when writing.
		 */
		void readCellStates(DataInputStream in) throws IOException {
			for (Cell cell : this.cells)
				cell.decode(in.readByte());
			for (int i = 0; i < 2; i++) {
				for (Cell cell : this.sides[i].cells)
					cell.decode(in.readByte());
			}
		}

		/**
		 * When transposed the two sides swap, so display side 0 is the row side.
		 */
		Line sideAt(int mapperIdx) {
			return this.transposed ? this.sides[mapperIdx == 0 ? 1 : 0] : this.sides[mapperIdx];
		}

		/**
		 * Reads the compact format of writeCompact into a board of the same shape. Without the
		 * palette flag the palette falls back to savedPalette; returns 0x1 when any entry changed.
		 */
		int readCompact(DataInputStream in) throws IOException {
			int changed = 0;
			byte flags = in.readByte();
			for (int i = 0; i < this.cells.length; i++)
				this.cells[i].decode(in.readByte());
			for (int mapperIdx = 0; mapperIdx < 2; mapperIdx++) {
				Line line = this.sides[mapperIdx];
				for (int i = 0; i < line.cells.length; i++)
					line.cells[i].decode(in.readByte());
			}
			if ((flags & 0x1) != 0) {
				for (int i = 0; i < this.palette.length; i++) {
					int c = in.readInt();
					if (this.palette[i] != c) {
						this.palette[i] = c;
						changed |= 0x1;
					}
				}
			} else if (this.savedPalette != null) {
				for (int i = 0; i < this.palette.length; i++) {
					if (this.palette[i] != this.savedPalette[i]) {
						this.palette[i] = this.savedPalette[i];
						changed |= 0x1;
					}
				}
			}
			if ((flags & 0x2) != 0) {
				// The timer is stored as a signed short, so values outside -32768 to 32767 do not
				// round-trip.
				this.timer = in.readShort();
			} else {
				this.timer = 0;
			}
			if ((changed & 0x1) != 0)
				rebuildFlags();
			return changed;
		}

		/**
		 * With no solver state the line is marked when it holds any filled cell; with one, it is
		 * marked only on contradiction. The axis check skips indices past the side's line count.
		 */
		public void updateMarks(int mapperIdx, int axis, SolveState refSolve) {
			LineRuns runs = this.sides[mapperIdx].lineRuns[axis];
			runs.marked = false;
			if (refSolve == null) {
				if (axis < ((mapperIdx == 0) ? this.width : this.height)) {
					int count = (mapperIdx == 0) ? this.height : this.width;
					for (int i = 0; i < count; i++) {
						if ((cellAtLine(mapperIdx, axis, i)).solution >= 1) {
							runs.marked = true;
							break;
						}
					}
				}
			} else if (refSolve.contradiction) {
				runs.marked = true;
			}
		}

		/**
		 * Decompresses gzip data and reads the full or compact format; any failure is reported and
		 * 0 returned, which looks the same as no change.
		 */
		int readFromBytes(byte[] data, boolean full) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis)));
				try {
					int changed = full ? readBoard(in) : readCompact(in);
					return changed;
				} finally {
					in.close();
				}
			} catch (Exception ex) {
				UApp.instance.reportError(ex, false);
				return 0;
			}
		}

		/**
		 * Resets all grid and clue cells and the timer; userState is left as it is.
		 */
		void clearCells() {
			for (Cell cell : this.cells) cell.reset();
			for (int i = 0; i < 2; i++) {
				for (Cell cell : this.sides[i].cells) cell.reset();
			}
			this.timer = 0;
		}

		int lineLength() {
			return this.transposed ? this.width : this.height;
		}

		/**
		 * Collects, as (x, y) points, the filled userState runs of exactly one cell whose solution
		 * is -1 or -2 and below; a sentinel -1 past the end flushes the last run.
		 */
		void collectRuns(int mapperIdx, int index, ArrayList<Util.Point> out) {
			int count = (mapperIdx == 0) ? this.height : this.width;
			byte prevUser = -1;
			byte prevSol = -1;
			int run = 0;
			int start = 0;
			for (int i = 0; i <= count; i++) {
				byte userVal, solVal;
				if (i == count) {
					userVal = -1;
					solVal = -1;
				} else {
					Cell c = cellAtLine(mapperIdx, index, i);
					userVal = c.userState;
					solVal = c.solution;
				}
				if (prevUser != userVal) {
					if (prevUser >= 1 && run == 1 && (prevSol == -1 || Cell.isPositiveLimit(prevSol))) {
						int x = (mapperIdx == 0) ? index : start;
						int y = (mapperIdx == 0) ? start : index;
						out.add(new Util.Point(x, y));
					}
					start = i;
					run = 0;
					prevUser = userVal;
					prevSol = solVal;
				}
				run++;
			}
		}

		int sideCount() {
			return this.transposed ? this.height : this.width;
		}

		/**
		 * Values 1 1 2 0 2 give runs (2,1), (1,2), (1,2) and total 5: one gap cell is added
		 * between the two runs of color 2. Values 0 or below split runs and are not recorded.
		 */
		LineRuns buildRuns(int mapperIdx, int axis, boolean useTarget) {
			LineRuns runs = new LineRuns();
			int count = (mapperIdx == 0) ? this.height : this.width;
			cachedPtsA.clear();
			byte prev = 0;
			int runLen = 0;
			for (int i = 0; i <= count; i++) {
				byte value;
				if (i == count) {
					value = 0;
				} else {
					Cell cell = cellAtLine(mapperIdx, axis, i);
					value = useTarget ? cell.userState : cell.solution;
				}
				if (prev != value) {
					if (prev >= 1)
						cachedPtsA.add(new Run(runLen, prev));
					prev = value;
					runLen = 0;
				}
				runLen++;
			}
			int size = cachedPtsA.size();
			runs.runs = new Run[size];
			for (int i = 0; i < size; i++) {
				Run run = cachedPtsA.get(i);
				runs.runs[i] = run;
				// adjacent runs of the same color need a gap between them
				if (i > 0 && run.color == runs.runs[i - 1].color)
					runs.total++;
				runs.total += run.count;
			}
			return runs;
		}

		/**
		 * Number of clue rows above the columns, taken from side 0 regardless of transposition,
		 * unlike sideCountA.
		 */
		int sideCountFirst() {
			return this.sides[0].maxRuns;
		}

		/**
		 * Splits a line into runs of equal solution values; runs below minColor, so unknowns and
		 * by default empties, are dropped. A sentinel -1 closes the last run, and the result is a
		 * copy independent of the shared list.
		 */
		Segment[] buildSegments(int mapperIdx, int axis, boolean includeEmpty) {
			int minColor = !includeEmpty ? 1 : 0;
			int count = (mapperIdx == 0) ? this.height : this.width;
			cachedPtsB.clear();
			byte prev = -1;
			int runLen = 0;
			int start = 0;
			for (int i = 0; i <= count; i++) {
				byte value;
				if (i == count) {
					value = -1;
				} else {
					value = cellAtLine(mapperIdx, axis, i).solution;
				}
				if (prev != value) {
					if (prev >= minColor)
						cachedPtsB.add(new Segment(start, runLen, prev));
					start = i;
					prev = value;
					runLen = 0;
				}
				runLen++;
			}
			return cachedPtsB.toArray(new Segment[cachedPtsB.size()]);
		}

		int sideCountA() {
			return this.sides[this.transposed ? 1 : 0].maxRuns;
		}

		int sideCountB() {
			return this.sides[1].maxRuns;
		}

		/**
		 * Only cells whose solution is 0 lose the marked flag.
		 */
		void clearFlags() {
			for (Cell cell : this.cells) {
				if (cell.marked && cell.solution == 0)
					cell.marked = false;
			}
		}

		int sideCountOther() {
			return this.sides[!this.transposed ? 1 : 0].maxRuns;
		}

		/**
		 * Appends a color when the board is colored, has fewer than 12 entries and isSimilarCie is
		 * true against every existing entry.
		 */
		boolean addColor(int newColor) {
			if (!this.colored || this.palette.length >= 12)
				return false;
			for (int i = 0; i < this.palette.length; i++) {
				if (!isSimilarCie(this.palette[i], newColor))
					return false;
			}
			int[] newPal = new int[this.palette.length + 1];
			for (int i = 0; i < this.palette.length; i++)
				newPal[i] = this.palette[i];
			newPal[this.palette.length] = newColor;
			this.palette = newPal;
			rebuildFlags();
			return true;
		}

		/**
		 * Copies savedPalette back entry by entry, so it must be at least as long as the palette.
		 */
		void restoreSaved() {
			if (this.savedPalette == null) return;
			for (int i = 0; i < this.palette.length; i++)
				this.palette[i] = this.savedPalette[i];
			rebuildFlags();
		}

		/**
		 * Rotates a point a quarter turn in place; untransposed, (2, 1) on a height 10 board
		 * becomes (1, 7).
		 */
		void rotatePoint(Util.Point pt) {
			if (pt == null) return;
			if (this.transposed) {
				int tmp = this.height - 1 - pt.y;
				pt.y = pt.x;
				pt.x = tmp;
			} else {
				int tmp = pt.y;
				pt.y = this.height - 1 - pt.x;
				pt.x = tmp;
			}
		}

		/**
		 * Rotates the corners like rotatePoint, then sort restores left not above right and top
		 * not above bottom.
		 */
		void rotateRect(Rect r) {
			if (r == null) return;
			if (this.transposed) {
				int tmp = this.height - 1 - r.top;
				r.top = r.left;
				r.left = tmp;
				tmp = this.height - 1 - r.bottom;
				r.bottom = r.right;
				r.right = tmp;
				r.sort();
			} else {
				int tmp = r.top;
				r.top = this.height - 1 - r.left;
				r.left = tmp;
				tmp = r.bottom;
				r.bottom = this.height - 1 - r.right;
				r.right = tmp;
				r.sort();
			}
		}

		/**
		 * Replaces one slot when the new color passes isSimilarCie against every other slot; the
		 * target's own old color is not compared.
		 */
		boolean replaceColor(int targetIdx, int newColor) {
			if (!this.colored) return false;
			for (int i = 0; i < this.palette.length; i++) {
				if (i != targetIdx && !isSimilarCie(this.palette[i], newColor))
					return false;
			}
			this.palette[targetIdx] = newColor;
			rebuildFlags();
			return true;
		}

		int mapIndex(int y) {
			if (this.transposed) return this.height - 1 - y;
			return y;
		}

		/**
		 * Turning color off converts every filled value above 1 to 1; both cases reset the palette
		 * and clear the sides.
		 */
		boolean setColored(boolean newColored) {
			if (this.colored == newColored) return false;
			initPalette(newColored);
			if (!this.colored) {
				for (Cell cell : this.cells) {
					if (cell.solution > 1) cell.setState(1, false);
				}
			}
			initEmptySides();
			return true;
		}

		int mapIndexInverse(int yGlobal) {
			if (this.transposed) return yGlobal;
			return this.height - 1 - yGlobal;
		}

		/**
		 * Cells with the removed index become unknown and unlocked, and higher indices shift down
		 * one, so solutions keep pointing at the same colors. Refused when fewer than two entries
		 * remain.
		 */
		boolean removeColor(int index) {
			if (this.palette.length < 2) return false;
			for (Cell cell : this.cells) {
				int sol = cell.solution;
				if (sol == index) {
					cell.setState(-1, false);
					cell.locked = false;
				} else if (sol > index) {
					cell.solution = (byte) (sol - 1);
				}
			}
			int[] newPal = new int[this.palette.length - 1];
			for (int i = 0; i < index; i++)
				newPal[i] = this.palette[i];
			for (int i = index + 1; i < this.palette.length; i++)
				newPal[i - 1] = this.palette[i];
			this.palette = newPal;
			rebuildFlags();
			return true;
		}

		void writeCellStates(DataOutputStream out) throws IOException {
			for (Cell cell : this.cells)
				out.writeByte(cell.encode());
			for (int mapperIdx = 0; mapperIdx < 2; mapperIdx++) {
				for (Cell cell : (this.sides[mapperIdx]).cells)
					out.writeByte(cell.encode());
			}
		}

		// Returns the empty margins of the picture, or null when there are none.
		Rect boundingRect() {
			// The Rect holds margin widths, not coordinates: a 10 wide board with filled columns 2
			// to 7 gives left 2 and right 2. Null when nothing is filled or no margin exists.
			Rect rect = new Rect();
			int left = 0;
			for (; left < this.width; left++) {
				int by = 0;
				for (; by < this.height; by++) {
					if ((cellAt(left, by)).solution != -1) break;
				}
				if (by < this.height) break;
			}
			if (left >= this.width) return null;
			rect.left = left;
			int right = 0;
			for (; right < this.width; right++) {
				int by = 0;
				for (; by < this.height; by++) {
					if ((cellAt(this.width - 1 - right, by)).solution != -1) break;
				}
				if (by < this.height) break;
			}
			rect.right = right;
			int top = 0;
			for (; top < this.height; top++) {
				int bx = 0;
				for (; bx < this.width; bx++) {
					if ((cellAt(bx, top)).solution != -1) break;
				}
				if (bx < this.width) break;
			}
			rect.top = top;
			int bottom = 0;
			for (; bottom < this.height; bottom++) {
				int bx = 0;
				for (; bx < this.width; bx++) {
					if ((cellAt(bx, this.height - 1 - bottom)).solution != -1) break;
				}
				if (bx < this.width) break;
			}
			rect.bottom = bottom;
			if (rect.left == 0 && rect.right == 0 && rect.top == 0 && rect.bottom == 0)
				return null;
			return rect;
		}

		/**
		 * Layout: flags byte (0x1 palette differs from saved, 0x2 nonzero timer), grid bytes, clue
		 * bytes, then the palette ints and the timer short only when flagged.
		 */
		void writeCompact(DataOutputStream out) throws IOException {
			byte flags = 0;
			if (!matchesSaved())
				flags = (byte) (flags | 0x1);
			if (this.timer != 0)
				flags = (byte) (flags | 0x2);
			out.writeByte(flags);
			for (int i = 0; i < this.cells.length; i++)
				out.writeByte((this.cells[i]).encode());
			for (int mapperIdx = 0; mapperIdx < 2; mapperIdx++) {
				Line cells = this.sides[mapperIdx];
				for (int i = 0; i < cells.cells.length; i++)
					out.writeByte((cells.cells[i]).encode());
			}
			if ((flags & 0x1) != 0) {
				for (int i = 0; i < this.palette.length; i++)
					out.writeInt(this.palette[i]);
			}
			if ((flags & 0x2) != 0)
				out.writeShort(this.timer);
		}

		/**
		 * Colored cells without a filled value get palette slot 0; without fillBackground, and
		 * when hasColors holds, that color's alpha is set to 0x80. Monochrome cells use one fixed
		 * value for 1 and another for all others.
		 */
		Bitmap toBitmap(boolean fillBackground) {
			Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
			boolean dark = hasColors();
			int firstColor = this.colored ? this.palette[0] : -1;
			if (!fillBackground && dark)
				firstColor = (firstColor & 0xffffff) | Integer.MIN_VALUE;
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					Cell cell = cellAt(x, y);
					if (this.colored) {
						byte idx = cell.solution;
						int color = (idx >= 1) ? this.palette[idx] : firstColor;
						bmp.setPixel(x, y, color);
					} else {
						bmp.setPixel(x, y, (cell.solution == 1) ? -16777216 : -1);
					}
				}
			}
			return bmp;
		}

		/**
		 * Gzip-compresses the full or compact format; close finishes the gzip stream before the
		 * bytes are taken. On failure the error is reported and null returned.
		 */
		byte[] toBytes(boolean full) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bos)));
				if (full) {
					writeBoard(out);
				} else {
					writeCompact(out);
				}
				out.flush();
				out.close();
				return bos.toByteArray();
			} catch (Exception ex) {
				UApp.instance.reportError(ex, false);
				return null;
			}
		}

		/**
		 * Polynomial hash over solution values only, seeded with 173; int overflow simply wraps.
		 */
		int hashState() {
			int h = 173;
			for (int i = 0; i < this.cellCount; i++)
				h = h * 37 + (this.cells[i]).solution;
			return h;
		}

		/**
		 * Counts cells per slot with empty and unknown in slot 0, then weights light colors by
		 * 1.2: 100 dark cells lose to 90 light ones, scored 108. Values beyond the palette are
		 * ignored.
		 */
		int dominantColorIndex() {
			int[] counts = new int[this.palette.length];
			for (int i = 0; i < this.cells.length; i++) {
				int idx = (this.cells[i]).solution;
				if (idx < 1) idx = 0;
				if (idx < counts.length)
					counts[idx] = counts[idx] + 1;
			}
			int bestIdx = 0;
			float bestScore = 0.0F;
			for (int i = 0; i < counts.length; i++) {
				float c = counts[i];
				if (!isDark(this.palette[i])) c *= 1.2F;
				if (bestScore < c) {
					bestScore = c;
					bestIdx = i;
				}
			}
			return bestIdx;
		}

		/**
		 * Resets the palette before resizing, so content and colors are both discarded.
		 */
		void resize(int newWidth, int newHeight, boolean colored) {
			initPalette(colored);
			resize(newWidth, newHeight);
		}

		/**
		 * Lab form of a color plus a used flag for the pairing rounds in assignColors.
		 */
		private static class LabEntry {
			boolean used;
			double[] lab;

			LabEntry(int c) {
				this.lab = new double[3];
				BoardModel.toLab(c, this.lab);
			}
		}

		/**
		 * Output of classify: chosen type, coverage percent, and the two density flags for large
		 * boards.
		 */
		public static class ClassifyResult {
			int kind;
			int coverage;
			boolean tooManyTrivial;
			boolean tooMany111;
		}
	}

	/**
	 * Clue data for one side: run lists per line plus a grid of clue cells, maxRuns rows by
	 * lineCount columns. revisionStamp and transposedFlag record what copyFrom last copied.
	 */
	public static class Line {
		public LineRuns[] lineRuns;
		Cell[] cells;
		int lineCount;
		int maxRuns;
		int revisionStamp;
		boolean transposedFlag;

		/**
		 * Makes this side a display copy of src: it reallocates on size changes, copies runs fully
		 * only when the board revision or transposition changed, otherwise just flags. flipA
		 * reverses line order and flipB reverses run order within each line.
		 */
		public void copyFrom(Board w, int mapperIdx, Line src) {
			boolean flipA = (w.transposed && mapperIdx == 0);
			boolean flipB = (w.transposed && mapperIdx == 1);
			this.lineCount = src.lineCount;
			this.maxRuns = src.maxRuns;
			boolean clean = false;
			if (this.lineRuns == null || this.lineRuns.length != src.lineRuns.length) {
				this.lineRuns = new LineRuns[src.lineRuns.length];
				for (int i = 0; i < this.lineRuns.length; i++)
					this.lineRuns[i] = new LineRuns();
				// Setting the stamp one below the board revision forces a full copy after
				// reallocation.
				this.revisionStamp = w.revision - 1;
			}
			if (this.cells == null || this.cells.length != src.cells.length) {
				this.cells = new Cell[src.cells.length];
				for (int i = 0; i < this.cells.length; i++) {
					this.cells[i] = new Cell();
				}
				clean = true;
			}
			if (this.revisionStamp != w.revision || this.transposedFlag != w.transposed) {
				this.revisionStamp = w.revision;
				this.transposedFlag = w.transposed;
				if (flipA) {
					for (int i = 0; i < this.lineRuns.length; i++)
						this.lineRuns[i].copyRuns(w, mapperIdx, src.lineRuns[this.lineRuns.length - 1 - i]);
				} else {
					for (int i = 0; i < this.lineRuns.length; i++)
						this.lineRuns[i].copyRuns(w, mapperIdx, src.lineRuns[i]);
				}
				// Freshly allocated cells are already cleared, so only reused arrays are wiped.
				if (!clean) {
					for (int j = 0; j < this.cells.length; j++)
						this.cells[j].clearAll();
				}
			} else {
				if (flipA) {
					for (int i = 0; i < this.lineRuns.length; i++)
						this.lineRuns[i].copyFlags(src.lineRuns[this.lineRuns.length - 1 - i]);
				} else {
					for (int i = 0; i < this.lineRuns.length; i++)
						this.lineRuns[i].copyFlags(src.lineRuns[i]);
				}
			}
			// Only userState, solution, previous and the animation fields are copied; locked and
			// marked are not.
			if (w.transposed) {
				if (flipA) {
					for (int axis = 0; axis < this.lineCount; axis++) {
						int countRuns = (this.lineRuns[axis]).runs.length;
						for (int j = 0; j < countRuns; j++) {
							int pos = (this.maxRuns - countRuns + j) * this.lineCount;
							Cell dst = this.cells[pos + axis];
							Cell from = src.cells[pos + (this.lineCount - 1 - axis)];
							dst.userState = from.userState;
							dst.solution = from.solution;
							dst.previous = from.previous;
							dst.animState = from.animState;
							dst.animTime = from.animTime;
						}
					}
				} else if (flipB) {
					for (int axis = 0; axis < this.lineCount; axis++) {
						int total = (this.lineRuns[axis]).runs.length;
						for (int j = 0; j < total; j++) {
							int dstPos = (this.maxRuns - total + j) * this.lineCount + axis;
							int srcPos = (this.maxRuns - 1 - j) * this.lineCount + axis;
							Cell dst = this.cells[dstPos];
							Cell from = src.cells[srcPos];
							dst.userState = from.userState;
							dst.solution = from.solution;
							dst.previous = from.previous;
							dst.animState = from.animState;
							dst.animTime = from.animTime;
						}
					}
				}
			} else {
				for (int axis = 0; axis < this.lineCount; axis++) {
					int countRuns = (this.lineRuns[axis]).runs.length;
					for (int j = 0; j < countRuns; j++) {
						int pos = (this.maxRuns - countRuns + j) * this.lineCount + axis;
						Cell dst = this.cells[pos];
						Cell from = src.cells[pos];
						dst.userState = from.userState;
						dst.solution = from.solution;
						dst.previous = from.previous;
						dst.animState = from.animState;
						dst.animTime = from.animTime;
					}
				}
			}
		}

		/**
		 * row counts back from the grid edge, so it must lie in -maxRuns..-1; with maxRuns 4, row
		 * -1 is clue row 3. For side 1 when transposed, run positions are mirrored: with 2 runs,
		 * rows 2 and 3 swap.
		 */
		Cell cellAtLine(Board w, int mapperIdx, int axis, int row) {
			int col = this.maxRuns + row;
			if (w.transposed) {
				if (mapperIdx == 1) {
					int runCount = (this.lineRuns[axis]).runs.length;
					int adjustedCol = (col < this.maxRuns - runCount) ? col : (this.maxRuns - runCount + this.maxRuns - 1 - col);
					return this.cells[adjustedCol * this.lineCount + axis];
				}
				return this.cells[col * this.lineCount + (this.lineCount - 1 - axis)];
			}
			return this.cells[col * this.lineCount + axis];
		}

		/**
		 * Side 0 line order is reversed when transposed, matching copyFrom.
		 */
		LineRuns runsAt(Board w, int mapperIdx, int axis) {
			return this.lineRuns[w.transposed && mapperIdx == 0 ? (this.lineCount - 1 - axis) : axis];
		}
	}

	/**
	 * Runs of one line plus solver flags; total is the least cells the clue needs, with gaps
	 * between same-colored runs.
	 */
	public static class LineRuns {
		public Run[] runs;
		public int total;
		boolean marked;
		boolean dirty;
		boolean solved;
		boolean contradicts;
		boolean checked;
		SolveState solveInfo;

		/**
		 * True when the segments equal the runs in count, length and color, in order.
		 */
		boolean matches(Segment[] segs) {
			if (this.runs.length != segs.length) return false;
			for (int i = 0; i < this.runs.length; i++) {
				Run r = this.runs[i];
				Segment s = segs[i];
				if (r.count != s.length || r.color != s.color)
					return false;
			}
			return true;
		}

		/**
		 * Reallocates Run objects only when the count differs, and reverses order for side 1 when
		 * transposed.
		 */
		void copyRuns(Board w, int mapperIdx, LineRuns src) {
			boolean flipped = (w.transposed && mapperIdx == 1);
			if (this.runs == null || this.runs.length != src.runs.length) {
				this.runs = new Run[src.runs.length];
				for (int i = 0; i < this.runs.length; i++)
					this.runs[i] = new Run();
			}
			if (flipped) {
				for (int i = 0; i < this.runs.length; i++)
					this.runs[i].copyFrom(src.runs[this.runs.length - 1 - i]);
			} else {
				for (int i = 0; i < this.runs.length; i++)
					this.runs[i].copyFrom(src.runs[i]);
			}
			this.total = src.total;
			this.marked = src.marked;
			this.dirty = src.dirty;
			this.solved = src.solved;
			this.contradicts = src.contradicts;
			this.checked = src.checked;
		}

		void copyFlags(LineRuns src) {
			this.marked = src.marked;
			this.dirty = src.dirty;
			this.solved = src.solved;
			this.contradicts = src.contradicts;
			this.checked = src.checked;
		}

		/**
		 * Reverses the run index for side 1 when transposed, matching copyRuns.
		 */
		Run runAt(Board w, int mapperIdx, int axis) {
			return this.runs[w.transposed && mapperIdx == 1 ? (this.runs.length - 1 - axis) : axis];
		}
	}

	/**
	 * Solver output: blocks per run and placements per segment, linked both ways through their
	 * lists.
	 */
	public static class SolveState {
		Block[] blocks;
		Placement[] placements;
		boolean contradiction;

		/**
		 * Reverses the block index for side 1 when transposed, matching the reversed runs.
		 */
		Block blockAt(Board w, int mapperIdx, int i) {
			return this.blocks[w.transposed && mapperIdx == 1 ? (this.blocks.length - 1 - i) : i];
		}
	}

	/**
	 * Solver view of one run: inclusive lower and upper cell bounds, candidate placements in
	 * segment order, the fixed placement if any, and the group mark from detectAll.
	 */
	public static class Block {
		int minStart;
		int maxStart;
		Placement fixed;
		boolean marked;
		ArrayList<Placement> candidates = new ArrayList<>();
		int index;
		Run run;

		Block(int index, Run run) {
			this.index = index;
			this.run = run;
		}

		Placement firstPlacement() {
			return this.candidates.get(0);
		}

		boolean isFixed() {
			return (this.fixed != null);
		}

		/**
		 * True when the block has exactly one candidate and that placement has no other block.
		 */
		boolean isSingleFit() {
			if (this.candidates.size() != 1) return false;
			Placement p = firstPlacement();
			if (p.blocks.size() != 1) return false;
			p.firstBlock();
			return true;
		}

		Placement lastPlacement() {
			return this.candidates.get(this.candidates.size() - 1);
		}

		void addPlacement(Placement p) {
			this.candidates.add(p);
			p.blocks.add(this);
		}

		/**
		 * Unlinks this block from all its candidates and p from all other blocks, leaving a single
		 * one-to-one link.
		 */
		void fixPlacement(Placement p) {
			for (Placement x : this.candidates)
				x.blocks.remove(this);
			for (Block b : p.blocks)
				b.candidates.remove(p);
			this.candidates.clear();
			p.blocks.clear();
			this.candidates.add(p);
			p.blocks.add(this);
			this.fixed = p;
		}

		void removePlacement(Placement p) {
			this.candidates.remove(p);
			p.blocks.remove(this);
		}
	}

	/**
	 * Solver view of one known segment, with the blocks that may cover it.
	 */
	public static class Placement {
		ArrayList<Block> blocks = new ArrayList<>();
		int index;
		Segment segment;

		Placement(int index, Segment segment) {
			this.index = index;
			this.segment = segment;
		}

		Block firstBlock() {
			return this.blocks.get(0);
		}

		/**
		 * Fixed means the only linked block is fixed to this placement.
		 */
		boolean isFixed() {
			return (this.blocks.size() == 1 && (firstBlock()).fixed == this);
		}

		/**
		 * False for a placement with no blocks; otherwise every block's run length must equal the
		 * segment length.
		 */
		boolean allMatch() {
			if (this.blocks.isEmpty()) return false;
			for (Block b : this.blocks) {
				if (b.run.count != this.segment.length)
					return false;
			}
			return true;
		}

		Block lastBlock() {
			return this.blocks.get(this.blocks.size() - 1);
		}
	}

	/**
	 * end is inclusive: start 3 and length 4 give end 6.
	 */
	public static class Segment {
		int start;
		int end;
		int length;
		int color;

		Segment(int start, int length, int color) {
			this.start = start;
			this.end = start + length - 1;
			this.length = length;
			this.color = color;
		}
	}

	/**
	 * A clue entry: count is the run length, color its palette value.
	 */
	public static class Run {
		public int count;
		int color;

		Run() {
		}

		void copyFrom(Run src) {
			this.count = src.count;
			this.color = src.color;
		}

		Run(int count, int color) {
			this.count = count;
			this.color = color;
		}
	}

	/**
	 * One grid or clue cell. solution holds the value the solver and editors act on, userState a
	 * second per-cell value, previous the value shown during animations, and locked and marked
	 * travel with solution through encode and decode.
	 */
	public static class Cell {
		/**
		 * Static flags shared by every cell: openEnabled allows opening animations, timerEnabled
		 * lets advance add time, delayEnabled selects hintFlash's delayed form, and animPending is
		 * set whenever an animation starts.
		 */
		static boolean openEnabled;
		static boolean timerEnabled;
		static boolean delayEnabled;
		static boolean animPending;
		byte initialSolution;
		float animTime;
		byte userState;
		byte solution;
		byte previous;
		boolean locked;
		boolean marked;
		CellState animState;

		Cell() {
			this.userState = -1;
			this.solution = -1;
			this.previous = -1;
			this.locked = false;
			this.marked = false;
			this.animState = CellState.DONE;
		}

		/**
		 * Fixed mapping among values -48 to -33; every other value is returned unchanged.
		 */
		public static int prevMirror(int state) {
			switch (state) {
				case -48:
					return -44;
				case -47:
					return -42;
				case -46:
					return -43;
				case -45:
					return -41;
				case -44:
					return -48;
				case -43:
					return -47;
				case -42:
					return -46;
				case -41:
					return -45;
				case -40:
					return -34;
				case -39:
					return -33;
				case -38:
					return -36;
				case -37:
					return -35;
				case -36:
					return -40;
				case -35:
					return -39;
				case -34:
					return -38;
				case -33:
					return -37;
				default:
					return state;
			}
		}

		/**
		 * Another fixed mapping among -48 to -33 that differs from prevMirror in several entries;
		 * other values pass through.
		 */
		public static int nextState(int state) {
			switch (state) {
				case -48:
					return -44;
				case -47:
					return -43;
				case -46:
					return -42;
				case -45:
					return -41;
				case -44:
					return -48;
				case -43:
					return -46;
				case -42:
					return -47;
				case -41:
					return -45;
				case -40:
					return -36;
				case -39:
					return -35;
				case -38:
					return -34;
				case -37:
					return -33;
				case -36:
					return -38;
				case -35:
					return -37;
				case -34:
					return -40;
				case -33:
					return -39;
				default:
					return state;
			}
		}

		/**
		 * Even values go up by one and odd ones stay: 4 gives 5, 5 stays 5, -2 gives -1.
		 */
		static int oddUp(int v) {
			return (v & 0x1) == 0 ? (v + 1) : v;
		}

		/**
		 * Caps the step at 0.016; a duration of 30 gives 0.01.
		 */
		static float frameDelay(float dur) {
			return Math.min(0.016F, 0.3F / dur);
		}

		/**
		 * Collapses -34 and -44 to -41 into -33, and -38 and -48 to -45 into -37; -36 and -40 map
		 * to -35 and -39.
		 */
		static int mirrorHint(int state) {
			if (state == -34 || inRangeA(state))
				return -33;
			if (state == -36)
				return -35;
			if (state == -38 || inRangeC(state))
				return -37;
			if (state == -40)
				return -39;
			return state;
		}

		/**
		 * The hint range -48 to -33 is split into -44..-41 (A), -40..-33 (B) and -48..-45 (C).
		 */
		static boolean isHintRange(int state) {
			return (state <= -33 && state >= -48);
		}

		static boolean inRangeA(int state) {
			return (state <= -41 && state >= -44);
		}

		static boolean inRangeB(int state) {
			return (state <= -33 && state >= -40);
		}

		static boolean inRangeC(int state) {
			return (state <= -45 && state >= -48);
		}

		/**
		 * Any value of -2 or below.
		 */
		static boolean isPositiveLimit(int state) {
			return state <= -2;
		}

		static boolean isMarkRange(int state) {
			return (state <= -2 && state > -18);
		}

		static boolean isBlankValue(int state) {
			return state <= 0;
		}

		static boolean isSpecialRange(int state) {
			return (state <= -24 && state >= -29);
		}

		void resetAnim() {
			this.animState = CellState.DONE;
			this.animTime = 0.0F;
		}

		void setState(int value, boolean markMode) {
			setStateAnim(value, markMode, false);
		}

		void setAnimatedState(int value, boolean markFlag) {
			setStateAnim(value, markFlag, true);
		}

		/**
		 * With delays enabled the cell takes the new value at once but stays hidden for dur plus
		 * 0.3 before finishing; otherwise it behaves like hintOpen.
		 */
		void hintFlash(int newSol, float dur) {
			if (!delayEnabled) {
				hintOpen(newSol);
				return;
			}
			if (this.solution == (byte) newSol) return;
			this.previous = this.solution;
			this.solution = (byte) newSol;
			this.animState = CellState.OPEN_DELAY_HIDDEN;
			animPending = true;
			this.animTime = dur + 0.3F;
			this.marked = false;
		}

		/**
		 * Inverse of encode: bytes of 32 or more are locked and lose 64, then 31 means a marked
		 * empty cell with value 0.
		 */
		void decode(byte b) {
			this.solution = b;
			this.locked = (b >= 32);
			if (this.locked)
				this.solution = (byte) (b - 64);
			this.marked = (this.solution == 31);
			if (this.marked)
				this.solution = 0;
			this.animState = CellState.DONE;
		}

		/**
		 * marked is set only in mark mode for value 0 or a hint value. An animation starts only
		 * when animate and openEnabled are both set and the value changes; otherwise the cell is
		 * shown as done.
		 */
		void setStateAnim(int value, boolean markMode, boolean animate) {
			this.marked = (markMode && (value == 0 || isHintRange(value)));
			if (animate && openEnabled) {
				if (this.solution != (byte) value) {
					this.previous = this.solution;
					this.animState = CellState.OPENING;
					animPending = true;
					this.animTime = 0.3F;
				}
			} else {
				this.animState = CellState.DONE;
			}
			this.solution = (byte) value;
		}

		/**
		 * Starts a hint animation of length 2 with the old value kept in previous; unchanged
		 * values do nothing.
		 */
		void hintOpen(int newSol) {
			if (this.solution == (byte) newSol) return;
			this.previous = this.solution;
			this.solution = (byte) newSol;
			this.animState = CellState.HINT;
			animPending = true;
			this.animTime = 2.0F;
			this.marked = false;
		}

		/**
		 * Same as hintOpen with length 1.
		 */
		void hintDelay(int newSol) {
			if (this.solution == (byte) newSol) return;
			this.previous = this.solution;
			this.solution = (byte) newSol;
			this.animState = CellState.HINT;
			animPending = true;
			this.animTime = 1.0F;
			this.marked = false;
		}

		/**
		 * Counts down the animation and ends it at zero; MULTISOL is never counted down here.
		 * Returns whether the cell is still animating.
		 */
		boolean tickAnim(float dt) {
			if (this.animState != CellState.DONE && this.animState != CellState.MULTISOL) {
				this.animTime -= dt;
				if (this.animTime <= 0.0F) {
					this.animTime = 0.0F;
					this.animState = CellState.DONE;
				}
			}
			return (this.animState != CellState.DONE);
		}

		/**
		 * Adds dt only when the shared timer flag is on, so animTime grows instead of counting
		 * down.
		 */
		void advance(float dt) {
			if (timerEnabled)
				this.animTime += dt;
		}

		/**
		 * Locked cells start a 0.4 LOCKED animation from previous -1.
		 */
		void lockIfNeeded() {
			if (this.locked) {
				this.previous = -1;
				this.animState = CellState.LOCKED;
				animPending = true;
				this.animTime = 0.4F;
			}
		}

		/**
		 * The given value goes into previous, not solution, for the MULTISOL display, which
		 * tickAnim never ends.
		 */
		void setSolution(int sol) {
			this.previous = (byte) sol;
			this.animState = CellState.MULTISOL;
			animPending = true;
			this.animTime = 0.3F;
		}

		/**
		 * The animation starts from initialSolution, only when openEnabled is set.
		 */
		void openIfNeeded() {
			if (openEnabled) {
				this.previous = this.initialSolution;
				this.animState = CellState.OPENING;
				animPending = true;
				this.animTime = 0.3F;
			}
		}

		/**
		 * Unlike reset, also clears userState but keeps locked and marked.
		 */
		void clearAll() {
			this.userState = -1;
			this.solution = -1;
			this.animState = CellState.DONE;
		}

		/**
		 * Copies everything except initialSolution.
		 */
		void copyFrom(Cell src) {
			this.userState = src.userState;
			this.solution = src.solution;
			this.locked = src.locked;
			this.marked = src.marked;
			this.animState = src.animState;
			this.animTime = src.animTime;
			this.previous = src.previous;
		}

		/**
		 * A marked 0 becomes 31 and a marked hint value -1; locked values of -32 or more get 64
		 * added. Locked 3 becomes 67 and a locked marked empty 95, while hint values can never
		 * carry the lock.
		 */
		byte encode() {
			int b = this.solution;
			if (this.marked) {
				if (b == 0) {
					b = 31;
				} else if (isHintRange(b)) {
					b = -1;
				}
			}
			if (this.locked && this.solution >= -32)
				b = (byte) (b + 64);
			return (byte) b;
		}

		// Joins a line piece with the neighbouring piece already in this cell.
		int joinShape(int shape) {
			byte current = this.solution;
			// Each piece combines only with two counterpart pieces or one hint sub-range; with no
			// such neighbour the piece is returned unchanged, else the result depends on the
			// current value.
			switch (shape) {
				case -33:
					if (current != -35 && current != -36 && !inRangeA(current))
						return shape;
					if (current == -35 || current == -41 || current == -43)
						return -41;
					return -42;
				case -34:
					if (current != -35 && current != -36 && !inRangeA(current))
						return shape;
					if (current == -35 || current == -41 || current == -43)
						return -43;
					return -44;
				case -35:
					if (current != -33 && current != -34 && !inRangeA(current))
						return shape;
					if (current != -33 && current != -41 && current != -42)
						return -43;
					return -41;
				case -36:
					if (current != -33 && current != -34 && !inRangeA(current))
						return shape;
					if (current != -33 && current != -41 && current != -42)
						return -44;
					return -42;
				case -37:
					if (current != -39 && current != -40 && !inRangeC(current))
						return shape;
					if (current == -39 || current == -45 || current == -47)
						return -45;
					return -46;
				case -38:
					if (current != -39 && current != -40 && !inRangeC(current))
						return shape;
					if (current == -39 || current == -45 || current == -47)
						return -47;
					return -48;
				case -39:
					if (current != -37 && current != -38 && !inRangeC(current))
						return shape;
					if (current != -37 && current != -45 && current != -46)
						return -47;
					return -45;
				case -40:
					if (current != -37 && current != -38 && !inRangeC(current))
						return shape;
					if (current != -37 && current != -45 && current != -46)
						return -48;
					return -46;
				default:
					return shape;
			}
		}

		/**
		 * Unknown and other negative values count as 0, so isCorrect compares 0 with userState for
		 * them.
		 */
		int filledValue() {
			byte sol = this.solution;
			return sol <= -1 ? 0 : (int) sol;
		}

		boolean inHintRange() {
			byte sol = this.solution;
			return sol <= -33 && sol >= -48;
		}

		boolean hasPositiveLimit() {
			return this.solution <= -2;
		}

		boolean isCorrect() {
			return filledValue() == this.userState;
		}

		boolean inMarkRange() {
			byte sol = this.solution;
			return sol <= -2 && sol > -18;
		}

		boolean isBlank() {
			return this.solution <= 0;
		}

		/**
		 * Keeps userState and previous; only solution, animation, locked and marked are reset.
		 */
		void reset() {
			this.solution = -1;
			this.animState = CellState.DONE;
			this.locked = false;
			this.marked = false;
		}
	}

	/**
	 * Holder for one encoded byte array.
	 */
	public static class EncodedData {
		byte[] data;
	}

	/**
	 * DONE is the resting state; tickAnim counts down every other state except MULTISOL.
	 */
	enum CellState {
		DONE,
		OPENING,
		OPEN_DELAY_HIDDEN,
		HINT,
		LOCKED,
		MULTISOL
	}
}
