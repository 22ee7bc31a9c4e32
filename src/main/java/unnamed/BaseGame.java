/*
 * Abstract base for a game entry. It holds the names, label, byte width and height and two bit
 * sets, and it leaves the data stream, profile, owner and base name to subclasses. decodeImage,
 * decodePixels and decodeBitmap each open that stream and decode it at native size as ARGB_8888.
 * When an unpremultiplied decode yields null, each retries once in the default mode and records
 * the outcome in the static premultipliedUnsupported, which all instances share. The flags int
 * holds the base type and the locked and premultiplied bits. packedFlags packs the finished, type,
 * size and solvable bits. Save file names combine the profile name, the base name and a slot
 * index.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseGame {

    public abstract void setTitle(String s);

    /**
     * setName stores null instead of an empty string, so getDisplayName and fillLabel can fall
     * back to altName and then to "Unknown".
     */
    public String name;
    public String altName;
    public String label;
    /**
     * These are stored as bytes, and getDimensions prints them as WIDTHxHEIGHT; for example, 15
     * and 10 give "15x10".
     */
    public byte width;
    public byte height;
    /**
     * The low four bits hold the base type (getBaseType). Bit 0x20 is read by isTimed, 0x40 marks
     * locked and 0x1000000 marks premultiplied. setFlags sets or clears any mask.
     */
    public int flags;
    /**
     * Packed per-entry state, read and written only through the accessors below; its bit layout is
     * given by the private constants.
     */
    public short packedFlags;

    /**
     * An empty string counts as absent, the same as null, so the order tried is name, then
     * altName, then "Unknown".
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? (TextUtils.isEmpty(altName) ? "Unknown" : altName) : name;
    }
    /**
     * With a name set, altName becomes the subtitle and may be null. Without a name, the fallback
     * becomes the title and the subtitle is cleared, so an earlier value in dt does not survive.
     */
    public void fillLabel(DisplayTitle dt) {
        if (TextUtils.isEmpty(name)) {
            dt.title = TextUtils.isEmpty(altName) ? "Unknown" : altName;
            dt.subtitle = null;
        } else {
            dt.title = name;
            dt.subtitle = altName;
        }
    }
    public abstract FolderItem2 getProfile();

    public abstract String getOwnerName();

    public abstract boolean isSpecial();

    public abstract String getBaseName();

    public abstract InputStream openStream() throws IOException;

    /**
     * Accepts only non-empty text made of ASCII letters, digits and the punctuation listed below.
     * Any other character, including non-ASCII letters, rejects the whole string; for example,
     * "Cat #1" fails on '#'.
     */
    public static boolean isValidText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9') continue;
            if (" _-+&?!():,.'\"".indexOf(c) > -1) continue;
            return false;
        }
        return true;
    }

    /** Parses a "WIDTHxHEIGHT" string into the point; resets it to 0x0 when that fails. */
    public static void parseSize(String s, Util.Point point) {
        // Splits at the first lowercase 'x': "10x15" gives x=10 and y=15. "10x", "ax5" and "10X15"
        // all end in the reset. x is written before y is parsed, so the reset also undoes a
        // half-parsed value.
        if (!TextUtils.isEmpty(s)) {
            int separator = s.indexOf('x');
            if (separator != -1) {
                try {
                    point.x = Integer.parseInt(s.substring(0, separator));
                    separator++;
                    point.y = Integer.parseInt(s.substring(separator, s.length()));
                    return;
                } catch (NumberFormatException e) {
                    // malformed size, reset below
                }
            }
        }
        point.y = 0;
        point.x = 0;
    }

    /**
     * Empty strings are normalised to null so that later emptiness checks and null checks agree;
     * setAltName and setLabel follow the same rule.
     */
    public final void setName(String s) {
        name = TextUtils.isEmpty(s) ? null : s;
    }

    public final void setAltName(String s) {
        altName = TextUtils.isEmpty(s) ? null : s;
    }

    public boolean isReadOnly() {
        return false;
    }

    public final void setLabel(String s) {
        label = TextUtils.isEmpty(s) ? null : s;
    }

    public String getLabel() {
        return label;
    }

    // set once decoding without premultiplication has failed; later decodes keep the default
    public static boolean premultipliedUnsupported;

    /**
     * Decodes the stream at its native size (no scaling, sample size 1) and returns it with its
     * original width and height. desiredSubSampling is only tested against mask 0x1F000000 and is
     * never used as a sample size. Returns null when openStream gives null or when both decode
     * modes fail.
     */
    public final DecodedBitmap decodeImage(int desiredSubSampling, boolean previewRender) throws IOException {
        final InputStream in;
        if ((in = openStream()) != null) {
            // Both flags are read before decoding because they decide below whether pixels are
            // rewritten.
            final boolean premul = isPremultiplied();
            final boolean locked = isLocked();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inSampleSize = 1;

            // Requests unpremultiplied pixels, so a transparent pixel keeps its colour channels
            // for the checks below. This is skipped once the shared flag records that the mode
            // failed.
            if (!premultipliedUnsupported) {
                options.inPremultiplied = false;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // The stream is closed before any retry, and the retry reopens the source through
            // openStream.
            in.close();

            // A null result in unpremultiplied mode sets the shared flag and recurses once in the
            // default mode. The recursion cannot repeat because the flag is now true. If the retry
            // also fails, the flag is reset so that the next call tries unpremultiplied again.
            if ((bitmap == null) && !premultipliedUnsupported) {
                premultipliedUnsupported = true;
                final DecodedBitmap retried = decodeImage(desiredSubSampling, previewRender);
                if (retried == null) {
                    premultipliedUnsupported = false;
                }
                return retried;
            }

            if (bitmap != null) {
                final DecodedBitmap decodedBitmap = new DecodedBitmap();
                decodedBitmap.width = bitmap.getWidth();
                decodedBitmap.height = bitmap.getHeight();

                // Setting any of bits 24–28 of desiredSubSampling, or asking for a preview render,
                // pads all four sides. Otherwise only a non-square image is padded, and only along
                // its shorter side.
                final boolean padAllSides = (desiredSubSampling & 0x1F000000) != 0 || previewRender;
                final boolean makeBigger = padAllSides || decodedBitmap.width != decodedBitmap.height;

                // Only this case keeps the decoded bitmap, switched to premultiplied in place.
                // Every other case copies the pixels out, edits them and builds a new bitmap.
                if (premul && !locked && !makeBigger) {
                    bitmap.setPremultiplied(true);
                } else {
                    final int[] pixels = new int[decodedBitmap.width * decodedBitmap.height];
                    bitmap.getPixels(pixels, 0, decodedBitmap.width, 0, 0, decodedBitmap.width, decodedBitmap.height);

                    // Without premul, a pixel whose RGB is all zero becomes the opaque 0xFF202020
                    // whatever its alpha. With locked, every pixel's alpha is forced to 0xFF, so
                    // the result has no transparency.
                    if (!premul || locked) {
                        for (int i = 0; i < pixels.length; i++) {
                            if (!premul && (pixels[i] & 0x00FFFFFF) == 0) {
                                pixels[i] = 0xFF202020;
                            }
                            if (locked) {
                                pixels[i] |= 0xFF000000;
                            }
                        }
                    }

                    // padCol stays 0 when no padding is added, and it is then unused.
                    int newWidth = decodedBitmap.width;
                    int newHeight = decodedBitmap.height;
                    int padCol = 0;
                    if (makeBigger) {
                        // Each padded direction grows by two pixels with the image at offset 1.
                        // For example, a 10x15 image becomes 12x15 with offsetX 1, and a square
                        // 10x10 image grows only when padAllSides is set, to 12x12.
                        if (padAllSides) {
                            decodedBitmap.offsetX = 1;
                            ++newWidth;
                            ++newWidth;
                            decodedBitmap.offsetY = 1;
                            ++newHeight;
                            ++newHeight;
                        } else if (newWidth < newHeight) { // taller than wide: pad left and right
                            decodedBitmap.offsetX = 1;
                            ++newWidth;
                            ++newWidth;
                        } else { // wider than tall: pad top and bottom
                            decodedBitmap.offsetY = 1;
                            ++newHeight;
                            ++newHeight;
                        }

                        // pick the padding colour from matching corner and edge pixels
                        final int col0 = pixels[0];
                        final int col1 = pixels[decodedBitmap.width - 1];
                        final int col2 = pixels[decodedBitmap.width / 2];
                        final int col3 = pixels[decodedBitmap.width * (decodedBitmap.height - 1)];
                        final int col4 = pixels[decodedBitmap.width * decodedBitmap.height - 1];

                        // Top-left wins if it matches top-right or bottom-left. Otherwise
                        // top-right wins if it matches bottom-right. Failing that, and only if
                        // top-left differs from top-middle, top-right wins if it matches
                        // top-middle, then bottom-left if it matches bottom-right. If nothing
                        // matches, top-left stays. For example, with corners A,B over A,B,
                        // top-left equals bottom-left, so A is used.
                        padCol = col0;
                        if ((col0 != col1) && (col0 != col3)) {
                            if (col1 == col4) {
                                padCol = col1;
                            } else if (col0 != col2) {
                                if (col1 == col2) {
                                    padCol = col1;
                                } else if (col3 == col4) {
                                    padCol = col3;
                                }
                            }
                        }
                    }

                    // eraseColor fills the border before the source pixels are copied in at
                    // offsetX and offsetY, which are each 0 or 1.
                    final Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                    if (makeBigger) {
                        newBitmap.eraseColor(padCol);
                    }

                    newBitmap.setPixels(pixels, 0, decodedBitmap.width, decodedBitmap.offsetX, decodedBitmap.offsetY, decodedBitmap.width, decodedBitmap.height);

                    // Only the copy is returned, so the decoded bitmap is recycled here.
                    bitmap.recycle();

                    bitmap = newBitmap;
                }

                // decodedBitmap.width and height remain the source size, not the padded size;
                // offsetX and offsetY locate the image inside the bitmap.
                decodedBitmap.bitmap = bitmap;

                return decodedBitmap;
            }
        }

        return null;
    }

    /**
     * Returns the image's ARGB pixels in row-major order and writes its width and height into xy.
     * No flag-based rewriting or padding is applied, and failed decodes get the same single retry
     * as in decodeImage. Returns null without touching xy when the stream cannot be opened or both
     * decodes fail.
     */
    public final int[] decodePixels(Util.Point xy) throws IOException {
        InputStream in = null;
        if ((in = openStream()) != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inSampleSize = 1;

            if (!premultipliedUnsupported) {
                options.inPremultiplied = false;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if ((bitmap == null) && !premultipliedUnsupported) {
                premultipliedUnsupported = true;
                final int[] retried = decodePixels(xy);
                if (retried == null) {
                    premultipliedUnsupported = false;
                }
                return retried;
            }

            if (bitmap != null) {
                xy.x = bitmap.getWidth();
                xy.y = bitmap.getHeight();

                final int[] pixels = new int[xy.x * xy.y];

                bitmap.getPixels(pixels, 0, xy.x, 0, 0, xy.x, xy.y);
                // The bitmap is recycled right after the copy, so the caller receives only the
                // array.
                bitmap.recycle();

                return pixels;
            }
        }

        return null;
    }

    /**
     * Returns the image unpadded, with pixels rewritten as in decodeImage: an all-zero RGB becomes
     * 0xFF202020 when preventTransparency is set, and alpha becomes opaque when the entry is
     * locked. A premultiplied entry ignores preventTransparency.
     */
    public final Bitmap decodeBitmap(boolean preventTransparency) throws IOException {
        InputStream in = null;
        if ((in = openStream()) != null) {
            final boolean premul = isPremultiplied();
            if (premul) {
                preventTransparency = false;
            }

            final boolean locked = isLocked();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inSampleSize = 1;

            // A mutable, unpremultiplied decode is requested only when pixels will be edited. The
            // retry below therefore applies only to that case, and a plain decode that fails
            // simply returns null.
            boolean mutablePixels = preventTransparency || locked;
            if (mutablePixels) {
                options.inMutable = true;
                if (!premultipliedUnsupported) {
                    options.inPremultiplied = false;
                }
            }

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if ((bitmap == null) && mutablePixels && !premultipliedUnsupported) {
                premultipliedUnsupported = true;
                final Bitmap retried = decodeBitmap(preventTransparency);
                if (retried == null) {
                    premultipliedUnsupported = false;
                }
                return retried;
            }

            if (bitmap != null) {
                if (mutablePixels) {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();

                    final int[] pixels = new int[width * height];

                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                    for (int i = 0; i < pixels.length; i++) {
                        if (preventTransparency && (pixels[i] & 0x00FFFFFF) == 0) {
                            pixels[i] = 0xFF202020;
                        }
                        if (locked) {
                            pixels[i] |= 0xFF000000;
                        }
                    }

                    // setPixels needs a mutable bitmap, otherwise a new one is created
                    if (bitmap.isMutable()) {
                        // The bitmap is marked premultiplied, the decoder's default state, before
                        // the edited pixels are written back into it.
                        bitmap.setPremultiplied(true);
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                        return bitmap;
                    }

                    // When the decoder returned an immutable bitmap, a new one is built from the
                    // array and the decoded one is recycled.
                    final Bitmap newBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

                    bitmap.recycle();

                    return newBitmap;
                }

                return bitmap;
            }
        }

        return null;
    }

    public int getIndex() {
        return -1;
    }

    public final String getDimensions() {
        return ((int) width) + "x" + ((int) height);
    }

    /**
     * The low four bits of flags, so the value is 0–15; getIconResId and isSpecialType interpret
     * these values.
     */
    public final int getBaseType() {
        return flags & 0xF;
    }

    /**
     * Returns null when getIconResId gives 0. The sl_true icon gets its own fixed tag, and any
     * other icon id is passed to StringUtil.wrap with the "[legend_sl:" and "]" markers.
     */
    public final String getLegendText() {
        final int iconId = getIconResId();
        if (iconId != 0) {
            if (iconId == R.drawable.sl_true) {
                return "[legend_pad:sl_true_big]";
            }
            return StringUtil.wrap(iconId, "[legend_sl:", "]");
        }
        return null;
    }

    /**
     * Base types 4, 5 and 13–15 get no icon. Type 0 gets sl_unknown only for a UserResourceEntry,
     * so for other entries of type 0 the legend text is null.
     */
    public final int getIconResId() {
        int resId = 0;
        switch (getBaseType()) {
            case 0:
                if (this instanceof UserResourceEntry) {
                    resId = R.drawable.sl_unknown;
                }
                break;
            case 1:
                resId = R.drawable.sl_unknown;
                break;
            case 2:
                resId = R.drawable.sl_multi;
                break;
            case 3:
                resId = R.drawable.sl_trivial;
                break;
            case 6:
                resId = R.drawable.sl_medi;
                break;
            case 7:
                resId = R.drawable.sl_hard;
                break;
            case 8:
                resId = R.drawable.sl_true;
                break;
            case 9:
                resId = R.drawable.sl_symmetry;
                break;
            case 10:
                resId = R.drawable.sl_coloring_few;
                break;
            case 11:
                resId = R.drawable.sl_coloring_lot;
                break;
            case 12:
                resId = R.drawable.sl_mosaic;
                break;
        }
        return resId;
    }

    /**
     * Returns true exactly for base types 4 through 12; types 0–3 and 13–15 are not special.
     */
    public static boolean isSpecialType(int baseType) {
        return baseType == 4 || baseType == 5 || baseType == 6 || baseType == 7 || baseType == 10
                || baseType == 11 || baseType == 9 || baseType == 12 || baseType == 8;
    }

    /**
     * This and the getters below that are not final return fixed defaults here, and a subclass can
     * override them.
     */
    public float getScale() {
        return 0;
    }

    public float getScaleX() {
        return 0;
    }
    public float getScaleY() {
        return 0;
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * True when the type bits equal 1; hasSlot uses the same test.
     */
    public final boolean isStandard() {
        return getTypeBits() == 1;
    }

    /** A tutorial map (flag 32, set for cat.json "tutor" maps): GA plays it with its tutorial script. */
    public boolean isTimed() {
        // Reads bit 0x20 of flags, which setFlags(32, ...) changes.
        return (flags & 32) != 0;
    }

    public final boolean isMulti() {
        return getTypeBits() == 2;
    }

    /**
     * True for any non-zero type bits (1, 2 or 3) or for the finished bit, so a standard or multi
     * entry always counts as finished.
     */
    public final boolean isFinished() {
        return (getTypeBits() != 0) || ((packedFlags & FLAG_Finished) != 0);
    }

    public boolean supportsLevel(int level) {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isRated() {
        return false;
    }

    public int getCredits() {
        return 0;
    }

    public int getHint(int level) {
        return 0;
    }

    public final int getSize() {
        // Reads bits 8–14, giving 0–127. The mask is applied before the shift, so a set bit 15 in
        // the sign-extended short does not leak in.
        return (packedFlags & MASK_Size) >>> SHIFT_Size;
    }

    public final boolean isLocked() {
        return (flags & 0x40) != 0;
    }

    public final boolean isPremultiplied() {
        return (flags & 0x1000000) != 0;
    }

    // clears bits 24 and 25, then sets bit 24 when requested
    public final void setPremultiplied(boolean premultiplied) {
        flags = (premultiplied ? 0x1000000 : 0) | (flags & 0xFCFFFFFF);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Sets or clears every bit of the mask at once; for example, setFlags(0x40, true) marks the
     * entry locked.
     */
    public final void setFlags(int flag, boolean enable) {
        if (enable) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * Only bit 0 of packedFlags changes; the type, size and solvable bits are kept.
     */
    public final void setFlagBit(boolean enable) {
        if (enable) {
            packedFlags |= FLAG_Finished;
        } else {
            packedFlags &= ~FLAG_Finished;
        }
    }

    public final void setSizeBits(int size, boolean solvable) {
        // size is shifted into bits 8–14 and masked, so only its low seven bits are kept; size 130
        // stores 2. The solvable bit, bit 15, is set or cleared in the same call.
        packedFlags = (short) ((packedFlags & ~MASK_Size) | (MASK_Size & (size << SHIFT_Size)));
        if (solvable) {
            packedFlags |= FLAG_Solvable;
        } else {
            packedFlags &= ~FLAG_Solvable;
        }
    }

    public boolean isCompleted() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isSolvable() {
        return false;
    }

    public int getRank() {
        return 0;
    }

    public int getVariant() {
        return 0;
    }

    public final void setTypeBits(int type) {
        // Only the low two bits of type are kept, stored at bits 1–2; type 5 stores 1.
        packedFlags = (short) ((packedFlags & ~MASK_Type) | (MASK_Type & (type << SHIFT_Type)));
    }

    public final int getTypeBits() {
        return (packedFlags & MASK_Type) >>> SHIFT_Type;
    }

    /**
     * Bit layout of packedFlags: finished is bit 0, type is bits 1–2, size is bits 8–14 and
     * solvable is bit 15.
     */
    private static final int MASK_Size =     0x7F00; //  0b0111111100000000
    private static final int FLAG_Solvable = 0x8000;
    private static final int SHIFT_Size = 8;
    private static final int MASK_Type = 0x0006; //  0b00000110

    private static final int SHIFT_Type = 1;
    private static final int FLAG_Finished = 1;

    /**
     * Deletes save slots 0 and 1 through UApp.instance.deleteFile. The names come from
     * getSaveFileName, so they depend on the current profile and base name.
     */
    public final void deleteSaves() {
    UApp app = UApp.instance;
    for (int i = 0; i < 2; i++) {
        app.deleteFile(getSaveFileName(i));
    }
}
    /**
     * Builds "save_" + profile name + "___" + base name, or "save_" + base name when there is no
     * profile, then adds the slot part; for example, profile "p", base "g" and idx 0 give
     * "save_p___g.dat".
     */
    public final String getSaveFileName(int idx) {
        final FolderItem2 profile = getProfile();
        final String saveFileName = new StringBuilder(profile != null ? "save_" + profile.getName() + "___" : "save_").append(getBaseName()).toString();
        return fileNameFor(idx, saveFileName);
    }
    /**
     * Slot 0 keeps the plain name. Any other slot appends idx + 1 after a "___" marker built with
     * MathUtil.builderOf. ".dat" is then added to either form.
     */
    public static String fileNameFor(int idx, String fileName) {
        return (idx != 0 ? MathUtil.builderOf(fileName, "___").append(String.valueOf(idx + 1)).toString() : fileName).concat(".dat");
    }

    /**
     * The game has a save in progress (type bits 1, as isStandard); its slot id is the percent solved
     * (getSize) that the library's progress file last recorded for it. GA compares that percent with
     * currentLevel to decide when the progress file needs writing.
     */
    public boolean hasSlot() {
        return isStandard();
    }

    public int getSlotId() {
        return getSize();
    }

    /** A board failed to load from this game: data cached for the load is dropped (none is kept here). */
    public void unload() {
    }

    /** Solver result codes 3 and above (DelegatingAdapter.showSolveResult) mean exactly one solution. */
    public static boolean isUniqueResult(int code) {
        return code >= 3;
    }

    /** The name line of the puzzle (print, share): its display name and its size. */
    public void fillInfo(PuzzleInfo info) {
        info.name = getDisplayName();
        // extra gets the byte dimensions as "WxH", for example "20x15".
        info.extra = getDimensions();
    }
}
