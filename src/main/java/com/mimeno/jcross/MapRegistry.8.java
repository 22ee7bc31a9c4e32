package com.mimeno.jcross;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.gfx.Logger;
import com.mimeno.util.Util;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MapRegistry {
    private static String[] languageCodes = {
        null, "en", "ru", "ja", "de", "fr", "es", "nl", "ko", "zh",
        "it", "pl", "cs", "uk", "iw", "sv", "sk", "fi", "pt", "el", "nb"
    };
    private static String[] cachedNames;
    private static int[] sortKeys;
    public static volatile int revision;
    static File baseDir;
    int[] counts = new int[9];
    public ArrayList groups = new ArrayList();
    private HashMap categoriesByKey = new HashMap();
    ListStore trash = new ListStore("trash.dat");
    ArrayList favAuthors = new ArrayList();
    HashMap authorIndex = new HashMap();
    private ArrayList favAuthorNames = new ArrayList();
    ArrayList bookmarkList = new ArrayList();
    HashMap bookmarkIndex = new HashMap();
    private ArrayList deferredList = new ArrayList();
    private final ArrayList builtinGroups = new ArrayList();
    private final ArrayList completed = new ArrayList();
    ArrayList bookmarks = new ArrayList();
    private final HashMap bookmarkMap = new HashMap();
    private boolean dirty;
    private volatile DatabaseHelper dbHelper;
    private volatile boolean initialized = true;
    int mapCount;
    
    static class Author {
        String name;
        int height;
        int width;
        int depth;
        Author(String name) {
            this.name = name;
        }
    }
    
    static class Bookmark {
        int index;
        PuzzleGroup category;
        int index2;
        String title;
        String author;
        String author2;
        boolean solved;
        String name;
        String anchor;
        Bookmark(String key) {
            // The key is split at the first '#', so the anchor may itself contain '#'. A key "a#"
            // gives an empty anchor, and toKey then returns just "a".
            int i = key.indexOf('#');
            if (i != -1) {
                name = key.substring(0, i);
                anchor = key.substring(i + 1);
            } else {
                name = key;
            }
        }
        
        static String baseKey(String key) {
            int i = key.indexOf('#');
            return i != -1 ? key.substring(0, i) : key;
        }
        
        /**
         * name, anchor and author are kept so the entry can be rebuilt with the same key.
         */
        void reset() {
            category = null;
            title = null;
            solved = false;
            index2 = 0;
            index = 0;
            author2 = null;
        }
        
        String toKey() {
            return Util.isEmptyString(anchor) ? name : name + "#" + anchor;
        }
    }
    
    void removeEntry(String key, boolean keepInDeferred) {
        if (Util.isEmptyString(key)) {
            return;
        }
        if (!hasUserPuzzleName(key)) {
            return;
        }
        bookmarkIndex.remove(key);
        // Only the first Author with a matching name is removed.
        for (int i = 0; i < bookmarkList.size(); i++) {
            Author a = (Author) bookmarkList.get(i);
            if (Util.equalsOrBothEmpty(key, a.name)) {
                bookmarkList.remove(i);
                break;
            }
        }
        if (keepInDeferred) {
            // Most recent entry goes last; only the latest 50 are kept
            deferredList.remove(key);
            deferredList.add(key); 
            if (deferredList.size() > 50) {
                deferredList.remove(0);
            }
        }
        saveDone();
    }

    boolean moveEntry(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return false;
        }
        // Same or out-of-range indexes leave the list and storage unchanged and return false.
        if (fromIndex < 0 || toIndex < 0
            || fromIndex >= bookmarks.size()
            || toIndex >= bookmarks.size()) {
            return false;
        }
        // Removing before inserting means toIndex is the position in the final list.
        Bookmark removed = (Bookmark) bookmarks.remove(fromIndex);
        bookmarks.add(toIndex, removed);
        saveBookmarks();
        return true;
    }
    
    public static abstract class PuzzleEntry {
        private static boolean premulBroken;
        protected String key;
        protected String author;
        protected String title;
        protected int flags;
        private short state;
        public byte width;
        public byte height;

        String getSaveSuffix() {
            return key;
        }

        /**
         * Index 0 maps to "save_<src>.dat" and index 1 to "save_<src>___2.dat"; a group owner
         * inserts "<assetDir>___" after "save_".
         */
        String getSaveFileName(int index) {
            String prefix = "save_";
            PuzzleGroup g = getGroupOwner();
            if (g != null) {
                prefix = prefix + g.getAssetDir() + "___";
            }
            String base = prefix + getSource();
            return indexedFileName(base, index);
        }
        
        static String indexedFileName(String base, int index) {
            // Index 0 has no numeric suffix; any other index n appends "___" and n+1, so index 1
            // gives "___2".
            return (index != 0 ? base + "___" + (index + 1) : base) + ".dat";
        }
        
        static boolean isValidName(String name) {
            // Null or empty names are invalid; otherwise only ASCII letters, digits and the listed
            // punctuation are allowed, so any accented letter fails.
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if ((c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || " _-+&?!():,.'\"".indexOf(c) > -1) {
                    continue;
                }
                return false;
            }
            return true;
        }

        public static boolean isSpecialKind(int kind) {
            // This covers every kind from 4 through 12.
            return kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 10 || kind == 11 || kind == 9
                    || kind == 12 || kind == 8;
        }

        void readFlags(DataInputStream in) throws IOException {
            state = readState(in);
        }
        
        void readHeader(DataInputStream in) throws IOException {
            // The first int is read only to advance the stream; its value is not used.
            in.readInt();
            int mode = in.readInt();
            setLegendType(in.readInt());
            // Passing false clears bit 15 (completed) on every header read.
            setLegendState(in.readInt(), false);
            // Must run after setLegendType, because isSpecialMode reads the mode bits that call
            // has just written.
            setSolvedFlag((mode & 1) != 0 || isSpecialMode());
        }
        
        /**
         * Packs the low byte of the stored int into bits 0-7 and its third byte into bits 8-15,
         * dropping the rest; 0x00120034 becomes 0x1234. The resulting layout is: bit 0 saved, bits
         * 1-2 mode, bit 5 modified, bits 8-14 size level, bit 15 completed.
         */
        static short readState(DataInputStream in) throws IOException {
            int flags = in.readInt();
            return (short) ((flags & 0x00ff) | ((flags & 0xff0000) >>> 8));
        }
        
        void setModified() {
            state |= 0x20;
        }
        
        void clearModified() {
            state &= ~0x20;
        }
        
        void reset() {
            state = 0;
        }
        
        boolean isModified() {
            return (state & 0x20) != 0;
        }

        void setTitle(String text) {
            title = TextUtils.isEmpty(text) ? null : text;
        }
        
        void setAuthor(String text) {
            author = TextUtils.isEmpty(text) ? null : text;
        }
        
        void setKey(String key) {
            this.key = TextUtils.isEmpty(key) ? null : key;
        }
        
        void setLegendType(int type) {
            // Only the low two bits of type survive, shifted into bits 1-2; type 2 gives 0x04,
            // which getMode reads back as 2 (special mode). Other state bits are kept.
            state = (short) ((type << 1 & 0x06) | (state & ~0x06));
        }
        
        int getLegendCode() {
            switch (getKind()) {
            case 1:
                return ResourceIds.resIdLc;
            case 2:
                return ResourceIds.resIdFc;
            case 3:
                return ResourceIds.resIdHc;
            case 0:
                // Kind 0 gets a legend code only when the entry is solvable.
                return isSolvable() ? ResourceIds.resIdLc : 0;
            case 6:
                return ResourceIds.resIdCc;
            case 7:
                return ResourceIds.resIdBc;
            case 8:
                return ResourceIds.resIdIc;
            case 9:
                return ResourceIds.resIdGc;
            case 10:
                return ResourceIds.resIdLcYc;
            case 11:
                return ResourceIds.resIdLcZc;
            case 12:
                return ResourceIds.resIdEc;
            default:
                return 0;
            }
        }
        
        String getLegendTag() {
            int code = getLegendCode();
            if (code == 0) {
                return null;
            }
            // Kind 8 uses a fixed tag instead of embedding the code.
            if (code == ResourceIds.resIdIc) {
                return "[legend_pad:sl_true_big]";
            }
            return "[legend_sl:" + code + "]";
        }
        
        private void setSolvedFlag(boolean completed) {
            if (completed) {
                state |= 1;
            } else {
                state &= ~1;
            }
        }
        
        String getDisplayName() {
            // Falls back from title to author, then to "Unknown".
            return TextUtils.isEmpty(title)
                ? (TextUtils.isEmpty(author) ? "Unknown" : author) : title;
        }
        
        /**
         * The author goes into out.author only when a title exists, so a title-less entry never
         * shows its author twice.
         */
        void getTitleInto(TitlePair out) {
            if (TextUtils.isEmpty(title)) {
                out.name = TextUtils.isEmpty(author) ? "Unknown" : author;
                out.author = null;
            } else {
                out.name = title;
                out.author = author;
            }
        }
        
        int getOrder() {
            return -1;
        }
        
        String getTypeLabel(Context ctx) {
            switch (getKind()) {
                case 1:
                    return ctx.getString(ResourceIds3.labelKind1);
                case 2:
                    return ctx.getString(ResourceIds3.labelKind2);
                case 3:
                    return ctx.getString(ResourceIds3.labelKind3);
                case 6:
                    return ctx.getString(ResourceIds3.labelKind6) + " (" + ctx.getString(ResourceIds3.noteKind6) + ")";
                case 7:
                    return ctx.getString(ResourceIds3.labelKind7);
                case 8:
                    return ctx.getString(ResourceIds3.labelKind8);
                case 9:
                    return ctx.getString(ResourceIds3.labelKind9) + " (95%)";
                case 10:
                    return ctx.getString(ResourceIds3.labelKind10);
                case 11:
                    return ctx.getString(ResourceIds3.labelKind11) + " (" + ctx.getString(ResourceIds3.noteKind11) + ")";
                case 12:
                    return ctx.getString(ResourceIds3.labelKind12) + " (" + ctx.getString(ResourceIds3.noteKind12) + ")";
            }
            return null;
        }
        
        void setLegendState(int state, boolean set) {
            // Keeps seven bits of the value in bits 8-14, so 5 becomes 0x0500 and getSizeLevel
            // returns 5; values over 127 wrap, e.g. 130 reads back as 2.
            this.state = (short) ((this.state & ~0x7f00) | ((state << 8) & 0x7f00));
            setHighFlag(set);
        }
        
        private void setHighFlag(boolean b) {
            if (b) {
                state |= 0x8000;
            } else {
                state &= ~0x8000;
            }
        }
        void setKind(int kind) {
            // Only four bits are stored, so kind 17 is kept as 1; the other flag bits are
            // untouched.
            flags = (flags & ~0x0000f) | (kind & 0x0000f);
        }
        void setFlagBits(int bits, boolean set) {
            if (set) {
                flags |= bits;
            } else {
                flags &= ~bits;
            }
        }
        void setFlagBit24(boolean b) {
            // Clears bits 24 and 25, then sets bit 24 if requested
            flags = (flags & 0xfcffffff) | (b ? (1 << 24) : 0);
        }
        void setSize(int w, int h) {
            // Values are stored as signed bytes; only 0-127 round-trip, and 200 would be kept and
            // shown as -56.
            width = (byte) w;
            height = (byte) h;
        }
        String getSizeString() {
            return String.valueOf(width) + "x" + String.valueOf(height);
        }
        /**
         * "15x20" yields x=15, y=20. Text that is empty, has no 'x' or has a non-numeric part
         * yields 0,0. The split is at the first 'x'.
         */
        static void parseSize(String text, Util.Point out) {
            if (!TextUtils.isEmpty(text)) {
                int i = text.indexOf('x');
                if (i != -1) {
                    try {
                        out.x = Integer.parseInt(text.substring(0, i));
                        out.y = Integer.parseInt(text.substring(i + 1, text.length()));
                        return;
                    } catch (NumberFormatException e) {}
                }
            }
            out.y = 0;
            out.x = 0;
        }
        void setColorBits(int color) {
            // Replaces all of bits 0-23, which also covers the kind (bits 0-3), the inverted bit 6
            // and the group (bits 8-11).
            flags = (flags & ~0xffffff) | (color & 0xffffff);
        }
        String getSavePrefix() {
            String result = "save_";
            PuzzleGroup g = getGroupOwner();
            if (g != null) {
                result = result + g.getAssetDir() + "___";
            }
            return result + getSource();
        }
        public abstract String getDescription();
        abstract boolean isSupported();
        public int getKind() {
            return flags & 0xf;
        }
        public abstract String getSource();
        int getGroup() {
            return (flags & 0xf00) >>> 8;
        }
        public int getCount() {
            return 0;
        }
        public int getExtra() {
            return 0;
        }
        int getColor() {
            return flags & 0xffffff;
        }
        int getPaletteIndex() {
            // These low eight bits overlap the kind field, so kind and palette index cannot vary
            // independently.
            return flags & 0xff;
        }
        int getIndex(int which) {
            return 0;
        }
        String getAuthor() {
            return author;
        }
        String getTitle() {
            return title;
        }
        public boolean isLocked() {
            return false;
        }
        public boolean isLoaded() {
            return false;
        }
        public boolean isPreviewable() {
            return false;
        }
        public boolean isDownloadable() {
            return false;
        }
        boolean isCached() {
            return false;
        }
        String getKey() {
            return key;
        }
        int getSizeLevel() {
            return (state & 0x7f00) >>> 8;
        }
        boolean isSaved() {
            return (state & 0x1) != 0;
        }
        boolean isCompleted() {
            return (state & 0x8000) != 0;
        }
        boolean isStandard() {
            return getMode() == 0;
        }
        boolean isDefaultMode() {
            return getMode() == 1;
        }
        boolean isSpecialMode() {
            return getMode() == 2;
        }
        boolean isRestricted() {
            return false;
        }
        int getMode() {
            return (state & 0x6) >>> 1;
        }
        public boolean isSolvable() {
            return false;
        }
        public boolean isEnabled() {
            return true;
        }
        abstract PuzzleGroup getGroupOwner();
        boolean isEditable() {
            return false;
        }
        public boolean isOpaque() {
            return (flags & (1 << 24)) != 0;
        }
        boolean isInverted() {
            return (flags & (1 << 6)) != 0;
        }
        public int getRating() {
            return 0;
        }
        boolean isRandom() {
            return false;
        }
        boolean isAvailable(int which) {
            return false;
        }
        boolean isVisible() {
            return true;
        }
        boolean hasValidTitle() {
            // The author is checked when present; the title is checked only when there is no
            // author.
            return !TextUtils.isEmpty(author) ? isValidName(author) : isValidName(title);
        }
        void deleteFiles() {
            // Removes the files for indexes 0 and 1 only, matching the two save slots named above.
            for (int i = 0; i < 2; i++) {
                UApp.instance.deleteFile(getSaveFileName(i));
            }
        }
        float getScaleX() {
            return 0;
        }
        float getScaleY() {
            return 0;
        }
        float getRotation() {
            return 0;
        }
        boolean needsFetch() {
            // True for any non-zero mode or when bit 0 is set.
            return getMode() != 0 || isSaved();
        }
        void reinitialize() {
            // Leaves the entry in mode 2 with bit 0 set and the modified bit cleared.
            setLegendType(2);
            setSolvedFlag(true);
            clearModified();
        }

        abstract InputStream openStream() throws IOException;

        abstract void setUrl(String src);
        int[] decodePixels(Util.Point size) throws IOException {
            InputStream e = openStream();
            if (e == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inSampleSize = 1;
            // premulBroken is static and, once set, is never cleared; every later decode in the
            // process uses premultiplied output.
            if (!premulBroken) {
                options.inPremultiplied = false;
            }
            Bitmap bp = BitmapFactory.decodeStream(e, null, options);
            e.close();
            // Some devices fail to decode non-premultiplied bitmaps; retry with defaults
            if (bp == null && !premulBroken) {
                premulBroken = true;
                Logger.log("set premul broken");
                return decodePixels(size);
            }
            if (bp == null) {
                return null;
            }
            int w = bp.getWidth();
            int h = bp.getHeight();
            if (size != null) {
                size.x = w;
                size.y = h;
            }
            int[] pixels = new int[w * h];
            bp.getPixels(pixels, 0, w, 0, 0, w, h);
            bp.recycle();
            return pixels;
        }
        CachedBitmap decodeBitmap(int decodeFlags, boolean asOpaque) throws IOException {
            InputStream e = openStream();
            if (e == null) {
                return null;
            }
            // When bit 24 is clear this local is true, and pure-black RGB pixels are replaced with
            // opaque dark gray.
            boolean isOpaque = !isOpaque();
            boolean isInverted = isInverted();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inSampleSize = 1;
            if (!premulBroken) {
                options.inPremultiplied = false;
            }
            Bitmap bp = BitmapFactory.decodeStream(e, null, options);
            e.close();
            if (bp == null && !premulBroken) {
                premulBroken = true;
                Logger.log("set premul broken");
                return decodeBitmap(decodeFlags, asOpaque);
            }
            if (bp == null) {
                return null;
            }
            CachedBitmap result = new CachedBitmap();
            result.cellWidth = bp.getWidth();
            result.cellHeight = bp.getHeight();
            // Any of bits 24-28 in decodeFlags, or asOpaque, pads all four sides by one pixel.
            boolean replaceBorders = (decodeFlags & 0x1f000000) != 0 || asOpaque;
            // A border is added on both sides, or on the shorter side of a non-square image
            boolean borderColor = replaceBorders || result.cellWidth != result.cellHeight;
            boolean needCopy = isOpaque || isInverted || borderColor;
            if (needCopy) {
                int w = result.cellWidth;
                int h = result.cellHeight;
                int[] pixels = new int[w * h];
                bp.getPixels(pixels, 0, w, 0, 0, w, h);
                if (isOpaque || isInverted) {
                    for (int i = 0; i < pixels.length; i++) {
                        if (isOpaque && (pixels[i] & 0xffffff) == 0) {
                            pixels[i] = 0xff202020;
                        }
                        if (isInverted) {
                            pixels[i] |= 0xff000000;
                        }
                    }
                }
                int newW = result.cellWidth;
                int newH = result.cellHeight;
                int borderPixel = 0;
                if (borderColor) {
                    if (replaceBorders) {
                        result.offsetX = 1;
                        newW += 2;
                        result.height = 1;
                        newH += 2;
                    } else if (newW < newH) {
                        result.offsetX = 1;
                        newW += 2;
                    } else {
                        result.height = 1;
                        newH += 2;
                    }
                    // Pick the fill color from the corners and the top middle pixel
                    borderPixel = pixels[0];
                    int a = pixels[w - 1];
                    int b = pixels[w / 2];
                    int c = pixels[(h - 1) * w];
                    int d = pixels[h * w - 1];
                    if (borderPixel != a && borderPixel != c) {
                        if (a == d) {
                            borderPixel = a;
                        } else if (borderPixel != b) {
                            if (a == b) {
                                borderPixel = a;
                            } else if (c == d) {
                                borderPixel = c;
                            }
                        }
                    }
                }
                Bitmap np = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                if (borderColor) {
                    np.eraseColor(borderPixel);
                }
                // offsetX and height act as the x and y offsets of the original pixels inside the
                // padded bitmap.
                np.setPixels(pixels, 0, w, result.offsetX, result.height, w, result.cellHeight);
                bp.recycle();
                bp = np;
            } else {
                // Without a copy the decoded bitmap may still be non-premultiplied; Canvas refuses
                // to draw such bitmaps, so it is switched back here.
                bp.setPremultiplied(true);
            }
            result.bitmap = bp;
            return result;
        }

        Bitmap decodeMutableBitmap(boolean opaque) throws IOException {
            InputStream e = openStream();
            if (e == null) {
                return null;
            }
            // The caller's opaque request is honored only when bit 24 is clear.
            opaque = !isOpaque() ? opaque : false;
            boolean inverted = isInverted();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = false;
            opts.inSampleSize = 1;
            boolean needCopy = opaque || inverted;
            // The non-premultiplied decode is requested only when pixels will be rewritten; plain
            // decodes never trigger the premulBroken retry.
            if (needCopy) {
                opts.inMutable = true;
                if (!premulBroken) {
                    opts.inPremultiplied = false;
                }
            }
            Bitmap bp = BitmapFactory.decodeStream(e, null, opts);
            e.close();
            if (bp == null && needCopy && !premulBroken) {
                premulBroken = true;
                Logger.log("set premul broken");
                return decodeMutableBitmap(opaque);
            }
            if (bp == null) {
                return null;
            }
            if (needCopy) {
                int w = bp.getWidth();
                int h = bp.getHeight();
                int[] pixels = new int[w * h];
                bp.getPixels(pixels, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    if (opaque && (pixels[i] & 0xffffff) == 0) {
                        pixels[i] = 0xff202020;
                    }
                    if (inverted) {
                        pixels[i] |= 0xff000000;
                    }
                }
                // A decoder may return an immutable bitmap despite inMutable, in which case the
                // pixels are copied into a new one.
                if (bp.isMutable()) {
                    bp.setPixels(pixels, 0, w, 0, 0, w, h);
                    bp.setPremultiplied(true);
                } else {
                    Bitmap b2 = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                    bp.recycle();
                    bp = b2;
                }
            }
            return bp;
        }
    }
    
    /**
     * Throws any Throwable, checked or not, without declaring it, because the unchecked cast to T
     * is erased at runtime.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
    
    /**
     * offsetX and height hold where the original image sits inside a padded bitmap; cellWidth and
     * cellHeight keep its unpadded size.
     */
    public static class CachedBitmap {
        public Bitmap bitmap;
        public int offsetX;
        public int height;
        public int cellWidth;
        public int cellHeight;
        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
            }
            // Safe to call repeatedly; a second call finds bitmap null.
            bitmap = null;
        }
    }
    
    public static class TitlePair {
        String name;
        String author;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "ujc.dwlmaps";
        private static final int DATABASE_VERSION = 1;
        volatile SQLiteDatabase db;
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log("onCreate db ujc.dwlmaps");
            try {
                db.execSQL("create table dwlmaps (id integer primary key,body blob not null)");
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
                // Rethrown after reporting so the open fails instead of leaving a database without
                // the table.
                throw e;
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
        /**
         * Opens lazily under the helper's lock. A failed open is reported and returns null, and
         * the next call tries again.
         */
        private synchronized SQLiteDatabase openDb() {
            if (db == null) {
                try {
                    db = getWritableDatabase();
                } catch (Exception e) {
                    UApp.instance.reportError(e, false);
                }
            }
            return db;
        }
        
        boolean isEmpty() {
            SQLiteDatabase db = openDb();
            if (db == null) {
                return false;
            }
            // A false result also covers an unopenable database or a failed query.
            try {
                Cursor c = db.rawQuery("SELECT EXISTS (SELECT 1 FROM dwlmaps WHERE id='1' LIMIT 1)", null);
                boolean empty;
                empty = c.moveToFirst();
                c.close();
                return empty;
            } catch (SQLException e) {
                UApp.instance.reportError(e, false);
            }
            return false;
        }
        
        byte[] loadBody(int id) {
            SQLiteDatabase db = openDb();
            if (db == null) {
                return null;
            }
            try {
                Cursor c = db.rawQuery("SELECT body FROM dwlmaps WHERE id='" + id + "' LIMIT 1", null);
                byte[] data;
                if (c.moveToFirst()) {
                    data = c.getBlob(0);
                } else {
                    data = null;
                }
                c.close();
                return data;
            } catch (SQLException e) {
                UApp.instance.reportError(e, false);
            }
            return null;
        }
        
        boolean saveBody(int id, byte[] data) {
            // Null data is rejected before the database is opened.
            if (data == null) {
                return false;
            }
            SQLiteDatabase db = openDb();
            if (db == null) {
                return false;
            }
            try {
                SQLiteStatement st = db.compileStatement(
                        "insert or replace into dwlmaps (id, body) values (?, ?)");
                st.bindLong(1, id);
                st.bindBlob(2, data);
                st.execute();
                st.close();
                return true;
            } catch (SQLException e) {
                UApp.instance.reportError(e, false);
            }
            return false;
        }
        
        boolean hasEntry(int id) {
            SQLiteDatabase db = openDb();
            if (db == null) {
                return false;
            }
            try {
                Cursor c = db.rawQuery("SELECT EXISTS (SELECT 1 FROM dwlmaps WHERE id='" + id + "' LIMIT 1)", null);
                boolean z = false;
                if (c.moveToFirst()) {
                    z = c.getInt(0) != 0;
                }
                c.close();
                return z;
            } catch (SQLException e) {
                UApp.instance.reportError(e, false);
            }
            return false;
        }
        
        boolean deleteEntry(int id) {
            SQLiteDatabase db = openDb();
            if (db == null) {
                return false;
            }
            int count = db.delete("dwlmaps", "id=" + "'" + id + "'", (String[]) null);
            // True only when at least one row was removed.
            return count > 0 ? true : false;
        }
        
        /**
         * The caller owns the returned cursor and must close it; null means the database could not
         * be opened or the query failed.
         */
        Cursor queryIds() {
            SQLiteDatabase db = openDb();
            if (db == null) {
                return null;
            }
            try {
                return db.rawQuery("SELECT id FROM dwlmaps", null);
            } catch (SQLException e) {
                UApp.instance.reportError(e, false);
            }
            return null;
        }

        static File getDbFile(Context ctx) {
            return ctx.getDatabasePath(DATABASE_NAME);
        }
        
        @Override
        public synchronized void close() {
            if (db != null) {
                // Clearing db first lets openDb reopen after close. A helper that was never opened
                // skips the superclass close.
                db = null;
                super.close();
            }
        }

    }

    
}
