package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import app.gfx.Logger;
import com.mimeno.util.Util;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * Central store of puzzle groups, entries, user lists and bookmarks. The nested types below define
 * how entries are opened, labelled, sorted and saved.
 */
public class MapRegistry {
    private volatile boolean initialized = true;
    /**
     * Decremented by each non-silent progress save and written to the "ASYNC_SAVE_STARTED"
     * preference. The volatile marker alone does not make that decrement atomic; ProgressSaveTask
     * does it under a lock.
     */
    public static volatile int revision = 0;
    int totalCount;
    int solvedCount;
    private boolean loaded;
    int[] sizeCounts = new int[9];
    public ArrayList groups = new ArrayList();
    private HashMap categoriesByKey = new HashMap();
    ArrayList userGroups = new ArrayList();
    ListStore favs = new ListStore("favs.dat");
    ListStore deferred = new ListStore("deferred.dat");
    ListStore trash = new ListStore("trash.dat");
    ArrayList bookmarks = new ArrayList();
    private ArrayList recentEntries = new ArrayList();
    ArrayList sortedEntries = new ArrayList();
    HashMap entriesByKey = new HashMap();
    private ArrayList pendingEntries = new ArrayList();
    private final ArrayList loadQueue = new ArrayList();
    private final ArrayList removedEntries = new ArrayList();
    ArrayList visibleEntries = new ArrayList();
    private final HashMap bookmarkMap = new HashMap();
    private volatile DatabaseHelper dbHelper;


    public static abstract class PuzzleGroup {
        public ArrayList puzzleList = new ArrayList();
        protected ArrayList extraPuzzles = new ArrayList();
        ArrayList links;
        String localDir;
        boolean isLocked;
        public boolean isPinned;
        boolean isComplete;
        boolean isLocal;
        String assetDir;
        private String localName;
        private boolean nameSet;
        String label;
        String displayName;

        abstract PuzzleEntry getDefaultPuzzle();

        abstract PuzzleEntry findByPath(String path);

        abstract void addPuzzle(PuzzleEntry puzzle);

        abstract PuzzleEntry findByName(String name);

        void addLink(CategoryRef catRef) {
            if (this.links == null) {
                this.links = new ArrayList();
            }
            this.links.add(catRef);
        }

        /**
         * Returns null once the name has been locked through setLocalName(..., true).
         * getLocalName() ignores the lock.
         */
        String getLocalNameOrNull() {
            if (this.nameSet) {
                return null;
            }
            return this.localName;
        }

        String getLocalName() {
            return this.localName;
        }

        /**
         * Counts entries whose isSpecialMode() is true, the same test allSolved() uses.
         */
        int countSolved() {
            int n = 0;
            for (PuzzleEntry puzzle : (ArrayList<PuzzleEntry>) this.puzzleList) {
                if (puzzle.isSpecialMode()) {
                    n++;
                }
            }
            return n;
        }

        int countPuzzles() {
            return this.puzzleList.size();
        }

        /**
         * Only ever sets the flag and never clears it. A group with an empty puzzleList is marked
         * complete, because allSolved() is true for no entries.
         */
        void refreshComplete() {
            if (!this.isComplete && allSolved()) {
                this.isComplete = true;
            }
        }

        int getLinkCount() {
            return this.links == null ? 0 : this.links.size();
        }

        int getIconResId() {
            return this.isLocal ? ResourceIds.iconLocalGroup : ResourceIds.iconGroup;
        }

        String getLabel(Context context) {
            return this.label;
        }

        boolean isVisibleInList() {
            return true;
        }

        String getAssetDir() {
            return this.assetDir;
        }

        boolean allSolved() {
            for (PuzzleEntry puzzle : (ArrayList<PuzzleEntry>) this.puzzleList) {
                if (!puzzle.isSpecialMode()) {
                    return false;
                }
            }
            return true;
        }

        abstract EntryCollection createSaveSlot();

        boolean hasLinks() {
            return this.links != null && !this.links.isEmpty();
        }

        public boolean isReadOnly() {
            return false;
        }

        public boolean isExternal() {
            return false;
        }

        public boolean isRemovable() {
            return false;
        }

        /**
         * An empty name is stored as null, so getLocalName() never returns "".
         */
        void setLocalName(String name, boolean locked) {
            this.localName = TextUtils.isEmpty(name) ? null : name;
            this.nameSet = locked;
        }
    }

    private static class CompletedRecord {
        String key;
        int count;

        CompletedRecord(String key, int count) {
            this.key = key;
            this.count = count;
        }
    }

    private static class CellBounds {
        int code;
        int r1;
        int r2;
        int r3;
        boolean pending;
        Object tag;

        void set(int i, int size, int width, int height) {
            this.code = i;
            this.r1 = size;
            this.r2 = width;
            this.r3 = height;
        }
    }

    public static class CachedBitmap {
        public Bitmap bitmap;
        public int offsetX;
        public int height;
        public int cellWidth;
        public int cellHeight;

        /**
         * Safe to call more than once: the field is nulled, so a later call finds no bitmap to
         * recycle.
         */
        public void recycle() {
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        }
    }

    public static class CategoryRef {
        int index;

        public CategoryRef(int n) {
            this.index = n;
        }
    }

    public abstract static class EntryCollection {
        String key;
        boolean checked;

        abstract void addEntry(String pack, int id);

        abstract void addEntry(PuzzleEntry entry);

        abstract int size();

        abstract boolean containsEntry(String pack, int id);

        abstract boolean isIdBased();
    }

    static class GridSettings {
        int flags;
        int mode;
        int limit;
        int offsetX;
        int offsetY;
        int timeLimit;
        int hintCount;
        int markerSize;
        int markerCount;
        String title;
        String author;
        String source;

        GridSettings() {
            reset();
        }

        GridSettings(String text) {
            parse(text);
        }

        @Override
        public String toString() {
            // Numbers are written in hex and texts as NO_WRAP Base64 (flag 2). The Base64 output
            // contains no commas or line breaks, so parse() can split on commas. Null or empty
            // texts become empty fields. A negative int is written as eight hex digits, e.g. -1
            // becomes "ffffffff".
            return Integer.toHexString(this.flags) + "," + Integer.toHexString(this.mode) + "," + Integer.toHexString(this.limit) + "," + Integer.toHexString(this.offsetX) + "," + Integer.toHexString(this.offsetY) + "," + Integer.toHexString(this.timeLimit) + "," + Integer.toHexString(this.hintCount) + "," + encodeText(this.title) + "," + encodeText(this.author) + "," + encodeText(this.source) + "," + Integer.toHexString(this.markerSize) + "," + Integer.toHexString(this.markerCount);
        }

        private static String encodeText(String text) {
            String result = "";
            try {
                if (!Util.isEmptyString(text)) {
                    result = Base64.encodeToString(text.getBytes("UTF-8"), 2);
                }
            } catch (UnsupportedEncodingException e) {
            }
            return result;
        }

        /**
         * Parsed as a long, then narrowed, so the eight-digit form of a negative int survives the
         * round trip: "ffffffff" gives 4294967295, which becomes -1. Integer.parseInt would reject
         * it. Both an unparsable field and a parsed 0 yield the fallback. A field stored as "0"
         * therefore reads back as its reset value, e.g. limit 0 becomes 80.
         */
        private static int parseHex(String text, int fallback) {
            int value = 0;
            try {
                value = (int) Long.parseLong(text.trim(), 16);
            } catch (NumberFormatException e) {
            }
            return value != 0 ? value : fallback;
        }

        private static String decodeText(String text) {
            String result = null;
            try {
                byte[] data = Base64.decode(text, 2);
                if (data != null) {
                    result = new String(data, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
            return result;
        }

        boolean isDefault() {
            // Bits 0x8 and 0x200000 of flags are ignored here, so toggling only those bits does
            // not change the result. Title and author are not checked; source must be empty.
            return (this.flags & ~0x200008) == 979 && this.mode == 5 && this.limit == 80 && this.offsetX == 0 && this.offsetY == 0 && this.timeLimit == 50 && this.hintCount == 0 && Util.isEmptyString(this.source) && this.markerSize == 3 && this.markerCount == 12;
        }

        /**
         * Same as hasGridChanges() plus title and author. Null and empty strings compare equal.
         */
        boolean differsFrom(GridSettings other) {
            if (hasGridChanges(other) || !Util.equalsOrBothEmpty(this.title, other.title) || !Util.equalsOrBothEmpty(this.author, other.author)) {
                return true;
            }
            return false;
        }

        boolean hasGridChanges(GridSettings other) {
            if (this.flags != other.flags || this.mode != other.mode || this.limit != other.limit || this.offsetX != other.offsetX || this.offsetY != other.offsetY || this.timeLimit != other.timeLimit || this.hintCount != other.hintCount || !Util.equalsOrBothEmpty(this.source, other.source) || this.markerSize != other.markerSize || this.markerCount != other.markerCount) {
                return true;
            }
            return false;
        }

        void copyFrom(GridSettings other) {
            this.flags = other.flags;
            this.mode = other.mode;
            this.limit = other.limit;
            this.offsetX = other.offsetX;
            this.offsetY = other.offsetY;
            this.timeLimit = other.timeLimit;
            this.hintCount = other.hintCount;
            this.markerSize = other.markerSize;
            this.markerCount = other.markerCount;
            this.title = other.title;
            this.author = other.author;
            this.source = other.source;
        }

        // Reads the comma-separated form written by toString(): hex numbers and Base64 texts
        void parse(String text) {
            reset();
            if (Util.isEmptyString(text)) {
                return;
            }
            // The -1 limit keeps trailing empty fields. Without it, a ten-field string ending in
            // an empty source would split into nine parts and be rejected.
            String[] parts = text.split(",", -1);
            // With fewer than ten fields, every value keeps its reset() default. With ten or
            // eleven, only the marker fields keep their defaults.
            if (parts != null && parts.length >= 10) {
                this.flags = parseHex(parts[0], this.flags);
                this.mode = parseHex(parts[1], this.mode);
                this.limit = parseHex(parts[2], this.limit);
                this.offsetX = parseHex(parts[3], this.offsetX);
                this.offsetY = parseHex(parts[4], this.offsetY);
                this.timeLimit = parseHex(parts[5], this.timeLimit);
                this.hintCount = parseHex(parts[6], this.hintCount);
                this.title = decodeText(parts[7]);
                this.author = decodeText(parts[8]);
                this.source = decodeText(parts[9]);
                if (parts.length >= 12) {
                    this.markerSize = parseHex(parts[10], this.markerSize);
                    this.markerCount = parseHex(parts[11], this.markerCount);
                }
            }
        }

        void reset() {
            this.flags = 963;
            this.mode = 5;
            this.limit = 80;
            this.hintCount = 0;
            this.offsetY = 0;
            this.offsetX = 0;
            this.timeLimit = 50;
            this.markerSize = 3;
            this.markerCount = 12;
            this.title = null;
            this.author = null;
            this.source = null;
        }

    }

    public static class UserPuzzle extends PuzzleEntry {
        String path;

        void copyFrom(UserPuzzle other) {
            copyPathFrom(other);
            this.title = other.title;
            this.author = other.author;
            this.key = other.key;
            this.width = other.width;
            this.height = other.height;
            this.flags = other.flags;
        }

        /**
         * The argument must be a UserPuzzle; any other PuzzleEntry throws ClassCastException.
         */
        void copyPathFrom(PuzzleEntry other) {
            this.path = ((UserPuzzle) other).path;
        }

        /**
         * Flag 0x800000 forces "en" regardless of the UI language.
         */
        String getLocale() {
            return (this.flags & 0x800000) != 0 ? "en" : UApp.instance.getLanguageForUi();
        }

        boolean isAppLanguage() {
            String locale = getLocale();
            // True only when the locale is not "en" and matches the app's language tag.
            return (Util.equalsOrBothEmpty(locale, "en") || !Util.equalsOrBothEmpty(locale, UApp.instance.getLanguageTag())) ? false : true;
        }

        @Override
        public String getDescription() {
            return "usr:/" + this.path;
        }

        @Override
        boolean isSupported() {
            return true;
        }

        @Override
        boolean isEditable() {
            // Mask 0x30 includes the 0x20 bit tested by isRandom(), so every random puzzle is also
            // editable.
            return (this.flags & 0x30) != 0;
        }

        @Override
        boolean isRandom() {
            return (this.flags & 0x20) != 0;
        }

        /**
         * When both author and title are set, the title is shown only for the app language;
         * otherwise the author is shown. getTitleInto() swaps the two roles the same way.
         */
        @Override
        String getDisplayName() {
            if (TextUtils.isEmpty(this.author)) {
                return TextUtils.isEmpty(this.title) ? "Unknown" : this.title;
            } else if (TextUtils.isEmpty(this.title)) {
                return this.author;
            } else {
                if (isAppLanguage()) {
                    return this.title;
                }
                return this.author;
            }
        }

        @Override
        void getTitleInto(TitlePair out) {
            if (TextUtils.isEmpty(this.author)) {
                out.name = TextUtils.isEmpty(this.title) ? "Unknown" : this.title;
                out.author = null;
            } else if (TextUtils.isEmpty(this.title)) {
                out.name = this.author;
                out.author = null;
            } else if (isAppLanguage()) {
                out.name = this.title;
                out.author = this.author;
            } else {
                out.name = this.author;
                out.author = this.title;
            }
        }

        @Override
        PuzzleGroup getGroupOwner() {
            return BuiltinGroup.instance;
        }

        @Override
        public String getSaveSuffix() {
            return this.path;
        }

        @Override
        InputStream openStream() throws IOException {
            // Returns null when the map stream cannot be opened. Callers must handle a null
            // stream.
            DataInputStream input = MapRegistry.openMapStream(this.path);
            if (input == null) {
                return null;
            }
            // Skips the leading int header so the caller reads from the start of the map data.
            input.readInt();
            return input;
        }

        @Override
        public boolean isSolvable() {
            return true;
        }

        @Override
        void setUrl(String url) {
            this.path = url;
        }
    }

    public static class BundledPuzzle extends PuzzleEntry {
        String fileName;
        int order;
        private PuzzleGroup category;

        @Override
        public String getDescription() {
            if (this.category == null) {
                return getSaveSuffix();
            }
            return this.category.displayName + "/" + getSaveSuffix();
        }

        @Override
        boolean isSupported() {
            return true;
        }

        @Override
        public boolean isPreviewable() {
            return true;
        }

        @Override
        public boolean isDownloadable() {
            return (this.flags & 0x20) != 0;
        }

        @Override
        String getSource() {
            // An explicit key wins over the category's local name. The result is null when neither
            // exists.
            if (this.key != null) {
                return this.key;
            }
            PuzzleGroup category = this.category;
            return category == null ? null : category.getLocalName();
        }

        @Override
        PuzzleGroup getGroupOwner() {
            return this.category;
        }

        @Override
        InputStream openStream() {
            // Builds "maps/<assetDir>/<fileName>.png". For example, assetDir "a" and fileName "b"
            // give "maps/a/b.png". Without a category it is "maps/b.png".
            String path = "maps/";
            if (this.category != null) {
                path = path + this.category.assetDir + "/";
            }
            path = path + getSaveSuffix() + ".png";
            return UApp.openAsset(path);
        }

        @Override
        public String getSaveSuffix() {
            return this.fileName;
        }

        @Override
        public int getRating() {
            return this.order;
        }

        @Override
        void setUrl(String url) {
            this.fileName = url;
        }
    }

    public static class EmbeddedPuzzle extends DownloadedPuzzle {
        byte[] payload;

        /**
         * Payload layout is an int version, two strings (author, then key), then map data.
         * openStream() must skip the same three fields in the same order.
         */
        void parsePayload(byte[] data) {
            // Stored before parsing. Even when the header fails to parse, isVisible(),
            // isSupported() and openStream() treat the entry as embedded.
            this.payload = data;
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                int version = input.readInt();
                String author = Util.readString(input);
                String key = Util.readString(input);
                // Bit 24 is set only for version 1.
                setFlagBit24(version == 1);
                setAuthor(author);
                setKey(key);
            } catch (IOException e) {
                Logger.log("failed");
            }
        }

        @Override
        boolean isVisible() {
            return this.payload != null ? true : super.isVisible();
        }

        @Override
        boolean isSupported() {
            return this.payload != null ? true : super.isSupported();
        }

        @Override
        InputStream openStream() throws IOException {
            if (this.payload != null) {
                DataInputStream ds = new DataInputStream(new ByteArrayInputStream(this.payload));
                ds.readInt();
                Util.readString(ds);
                Util.readString(ds);
                return ds;
            }
            return super.openStream();
        }
    }

    static abstract class PuzzleComparator implements Comparator {
        int direction = 1;

        /**
         * Both entries must be DownloadedPuzzle instances, or the casts throw ClassCastException.
         * The mapId subtraction assumes ids far enough apart from Integer.MIN_VALUE and MAX_VALUE
         * not to overflow.
         */
        public int tieBreak(PuzzleEntry a, PuzzleEntry b, int dir) {
            DownloadedPuzzle ja = (DownloadedPuzzle) a;
            DownloadedPuzzle jb = (DownloadedPuzzle) b;
            int fa = ja.extraFlags;
            int fb = jb.extraFlags;
            // When both extra flags are zero the ordering falls straight to mapId.
            if (!(fa == 0 && fb == 0)) {
                // extra flags are compared as unsigned values
                long diff = (fa & 0xffffffffL) - (fb & 0xffffffffL);
                if (diff != 0) {
                    // A negative difference means a sorts first when dir is 1. For example,
                    // extraFlags 0x80000000 against 1 is negative as a signed int but larger
                    // unsigned, so that entry sorts after.
                    return diff <= 0 ? -dir : dir;
                }
            }
            return (ja.mapId - jb.mapId) * dir;
        }

        /**
         * The direction is never applied here. Entries with isDefaultMode() come first, larger
         * getSizeLevel() first among them. Entries that are neither default nor special come next,
         * and isSpecialMode() entries come last. Two special entries tie.
         */
        public int compareSolvedState(PuzzleEntry a, PuzzleEntry b) {
            boolean specialA = a.isSpecialMode();
            boolean specialB = b.isSpecialMode();
            if (specialA && specialB) {
                return 0;
            }
            boolean defaultA = a.isDefaultMode();
            boolean defaultB = b.isDefaultMode();
            if (defaultA && defaultB) {
                int levelA = a.getSizeLevel();
                return b.getSizeLevel() - levelA;
            }
            if (!defaultA) {
                if (defaultB || specialA) {
                    return 1;
                }
                if (!specialB) {
                    return 0;
                }
            }
            return -1;
        }

        public abstract int compareItems(PuzzleEntry a, PuzzleEntry b);
    }

    static class BlobFlags {
        boolean forced;
        boolean addedNew;
    }

    static class ByAreaComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            int areaA = a.width * a.height;
            int areaB = b.width * b.height;
            if (areaA != areaB) {
                return (areaA - areaB) * this.direction;
            }
            return tieBreak(a, b, this.direction);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByAuthorComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            String authorA = a.getKey();
            String authorB = b.getKey();
            boolean emptyA = Util.isEmptyString(authorA);
            boolean emptyB = Util.isEmptyString(authorB);
            if (emptyA || emptyB) {
                // Empty keys sort last when direction is 1 and first when it is -1. Two empty keys
                // tie without reaching tieBreak().
                return (emptyA && emptyB ? 0 : emptyA ? 1 : -1) * this.direction;
            }
            int cmp = authorA.compareToIgnoreCase(authorB);
            if (cmp != 0) {
                return this.direction * cmp;
            }
            return tieBreak(a, b, this.direction);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByCompletionComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            return compareSolvedState(a, b);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByDefaultComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            return tieBreak(a, b, this.direction);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByDensityComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            // A larger getScaleY() sorts first when direction is 1. Equal values fall back to
            // tieBreak().
            float vh1 = a.getScaleY();
            float vh2 = b.getScaleY();
            if (vh1 != vh2) {
                return vh1 < vh2 ? this.direction : -this.direction;
            } else {
                return tieBreak(a, b, this.direction);
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByIndexComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            // Same ClassCastException precondition as tieBreak(): both entries must be
            // DownloadedPuzzle.
            DownloadedPuzzle ja = (DownloadedPuzzle) a;
            DownloadedPuzzle jb = (DownloadedPuzzle) b;
            return (ja.mapId - jb.mapId) * this.direction;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByRatioComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            // A larger getRotation() sorts first when direction is 1.
            float r1 = a.getRotation();
            float r2 = b.getRotation();
            if (r1 != r2) {
                return r1 < r2 ? this.direction : -this.direction;
            } else {
                return tieBreak(a, b, this.direction);
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByStatComparator extends PuzzleComparator {
        int statIndex;

        ByStatComparator(int statIndex) {
            this.statIndex = statIndex;
        }

        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            return (a.getIndex(this.statIndex) - b.getIndex(this.statIndex)) * this.direction;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByTitleComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            String titleA = a.getDisplayName();
            String titleB = b.getDisplayName();
            boolean emptyA = Util.isEmptyString(titleA);
            boolean emptyB = Util.isEmptyString(titleB);
            if (emptyA || emptyB) {
                return (emptyA && emptyB ? 0 : emptyA ? 1 : -1) * this.direction;
            }
            int cmp = titleA.compareToIgnoreCase(titleB);
            if (cmp != 0) {
                return this.direction * cmp;
            }
            return tieBreak(a, b, this.direction);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    static class ByUnitsComparator extends PuzzleComparator {
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            // A larger getScaleX() sorts first when direction is 1.
            float sa = a.getScaleX();
            float sb = b.getScaleX();
            if (sa != sb) {
                return sa < sb ? this.direction : -this.direction;
            } else {
                return tieBreak(a, b, this.direction);
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    /**
     * Groups entries by compareSolvedState() first, then by the secondary comparator. Only the
     * secondary's direction matters; this object's own direction is never read.
     */
    static class ThenByComparator extends PuzzleComparator {
        PuzzleComparator secondary;

        ThenByComparator(PuzzleComparator secondary) {
            this.secondary = secondary;
        }

        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            int cmp = compareSolvedState(a, b);
            if (cmp != 0) {
                return cmp;
            }
            return this.secondary.compareItems(a, b);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((PuzzleEntry) a, (PuzzleEntry) b);
        }
    }

    public static class TitlePair {
        String name;
        String author;
    }

    static class ProgressSaveTask implements Runnable {
        int progress;
        String fileName;
        byte[] data;
        int mapState;
        Runnable onDone;
        boolean silent;

        ProgressSaveTask(int progress, String fileName, byte[] data, int mapState, boolean silent) {
            this.progress = progress;
            this.fileName = fileName;
            this.data = data;
            this.mapState = mapState;
            this.silent = silent;
        }

        @Override
        public void run() {
            try {
                // The data is written to a temporary file and then renamed over the target, so a
                // failed write leaves the previous save in place. The random suffix keeps temp
                // files of overlapping saves to the same name apart.
                String tmpName = this.fileName + "." + new Random().nextInt(65536) + ".savetmp";
                File tmpFile = new File(UApp.instance.getFilesDir(), tmpName);
                OutputStream os = new FileOutputStream(tmpFile);
                try {
                    os.write(this.data);
                } finally {
                    os.close();
                }
                UApp.renameFile(tmpFile, new File(UApp.instance.getFilesDir(), this.fileName));
                // Reached only if the write and the rename did not throw, so this preference names
                // a save that completed.
                UApp.instance.putIntPref("last_saved_progr", this.progress);
                if (!this.silent) {
                    Logger.log("curMapState: " + this.mapState);
                    Logger.log("progr saved: " + this.fileName);
                    // Locks on an interned string literal, so every block locking on the same
                    // "Prefs_info" literal shares this monitor. This keeps the decrement and the
                    // write of the new revision together.
                    synchronized ("Prefs_info") {
                        MapRegistry.revision--;
                        UApp.instance.getSharedPreferences("Prefs_info", 0)
                                .edit().putInt("ASYNC_SAVE_STARTED", MapRegistry.revision).apply();
                    }
                }
            } catch (Exception e) {
                // Stack traces are cut to 400 characters before reporting.
                UApp.instance.reportError(new IOException(
                        "saveProgressAS: " + this.mapState + " " +
                                e.getMessage() + " : " +
                                UApp.StackTraces.truncatedStackTrace(e, 400)), false);
                if (!this.silent) {
                    // run() is expected off the main thread, so the toast is posted to the main
                    // handler. If that handler is null, no toast is shown.
                    Handler handler = UApp.instance.mainHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UApp.showToastRes(UApp.instance, ResourceIds3.saveFailed, true);
                            }
                        });
                    }
                }
            }
            // Runs after both success and failure, on the thread that ran this task.
            if (this.onDone != null) {
                this.onDone.run();
            }
        }
    }

    public static class LoadOptions {
        boolean fromCache;
        boolean loaded;
        boolean changed;
        boolean futureFormat;
        boolean badBlob;
        boolean error;
        byte[] data;
        int lastSync;
        int cols;
    }

}
