package com.mimeno.jcross;
import android.content.Context;
import android.text.TextUtils;

import com.mimeno.jcross.global.GlobalState;
import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONObject;

import names.FileNameGenerator;

public class MapRegistry {

    static class Author {
        int count;
        int solvedCount;
        int newCount;
        String name;

        Author(String name) {
            this.name = name;
        }
    }

    static class Bookmark {
        int flags;
        String name;
        String anchor;
        String author;
        String author2;
        String title;
        boolean solved;
        int category;
        PuzzleGroup grp;

        /**
         * Splits at the first '#', so "a#b#c" gives name "a" and anchor "b#c". Without a '#', the
         * anchor stays null.
         */
        Bookmark(String urlString) {
            int pos = urlString.indexOf('#');
            if (pos != -1) {
                name = urlString.substring(0, pos);
                anchor = urlString.substring(pos + 1);
            } else {
                name = urlString;
            }
        }

        /**
         * An empty or null anchor drops the '#', so a URL ending in '#' comes back as the bare
         * name.
         */
        String key() {
            return Util.isEmptyString(anchor) ? name : name + "#" + anchor;
        }
        /**
         * Returns the part before the first '#', the same name the constructor extracts.
         */
        static String keyName(String key) {
            int pos = key.indexOf('#');
            return pos != -1 ? key.substring(0, pos) : key;
        }

        /**
         * Resets only the derived fields. name, anchor and author2 are kept, so key() is
         * unchanged.
         */
        void clear() {
            category = 0;
            grp = null;
            flags = 0;
            title = null;
            author = null;
            solved = false;
        }
    }

    /**
     * With a positive direction, a larger scaleX sorts earlier. Equal scales defer to compareTies.
     */
    static class ByUnitsComparator extends PuzzleComparator {
        @Override
        public int compareEntries(PuzzleEntry first, PuzzleEntry second) {
            float firstScale = first.getScaleX();
            float secondScale = second.getScaleX();
            if (firstScale == secondScale) {
                return compareTies(first, second, direction);
            }
            return firstScale < secondScale ? direction : -direction;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((PuzzleEntry) o1, (PuzzleEntry) o2);
        }
    }

    private static class CellBounds {
        int code;
        int r1;
        int r2;
        int r3;
        boolean pending;
        Object data;

        void set(int code, int r1, int r2, int r3) {
            this.code = code;
            this.r1 = r1;
            this.r2 = r2;
            this.r3 = r3;
        }
    }

    public static volatile int bookmarkVersion;
    private static int[] sortKeys;
    static File baseDir;
    private static String[] cachedNames;

    public static final MapDefinition[] puzzleTypes = {
        new MapDefinition("5x5b", 0, -1, 5, 5, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, true, 1.0, true, false),
        new MapDefinition("5x5c", 0, -1, 5, 5, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, true, 1.0, true, false),
        new MapDefinition("6_9b", 0, -1, 5, 10, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, true, 2.0, true, false),
        new MapDefinition("6_9c", 0, -1, 5, 10, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, true, 2.0, true, false),
        new MapDefinition("10x10b", 0, -1, 10, 10, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, true, 2.6, true, false),
        new MapDefinition("10x10c", 0, -1, 10, 10, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, true, 2.6, true, false),
        new MapDefinition("10_15b", 0, -1, 10, 15, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, true, 2.68, true, false),
        new MapDefinition("10_15c", 0, -1, 10, 15, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, true, 2.68, true, false),
        new MapDefinition("15x15b", 0, -1, 15, 15, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("15x15c", 0, -1, 15, 15, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("15_20b", 0, -1, 15, 20, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("15_20c", 0, -1, 15, 20, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("20x20b", 0, -1, 20, 20, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("20x20c", 0, -1, 20, 20, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("20_25b", 0, -1, 20, 25, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("20_25c", 0, -1, 20, 25, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("25x25b", 0, -1, 25, 25, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("25x25c", 0, -1, 25, 25, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("25_30b", 0, -1, 25, 30, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("25_30c", 0, -1, 25, 30, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("30x30b", 0, -1, 30, 30, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("30x30c", 0, -1, 30, 30, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("30_50b", 0, -1, 30, 50, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("30_50c", 0, -1, 30, 50, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("50x50b", 0, -1, 50, 50, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("50x50c", 0, -1, 50, 50, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("50_80b", 0, -1, 50, 80, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("50_80c", 0, -1, 50, 80, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, false),
        new MapDefinition("80x80b", 0, -1, 80, 80, false, 0, com.mimeno.jcross.ResourceIds.resIdQ1, false, true, false),
        new MapDefinition("80x80c", 0, -1, 80, 80, false, 1, com.mimeno.jcross.ResourceIds.resIdLcI2, false, true, true),
        new MapDefinition("truebw", 8, 0, com.mimeno.jcross.ResourceIds3.resIdFg, com.mimeno.jcross.ResourceIds.resIdJc, false, true),
        new MapDefinition("truec", 8, 1, com.mimeno.jcross.ResourceIds3.resIdFg, com.mimeno.jcross.ResourceIds.resIdKc, false, true),
        new MapDefinition("coloring", 11, -1, com.mimeno.jcross.ResourceIds3.resIdJ3, com.mimeno.jcross.ResourceIds.resIdAc, false, true),
        new MapDefinition("5", 5, 4, com.mimeno.jcross.ResourceIds.resIdLcE0),
        new MapDefinition("6", 6, 5, -10, com.mimeno.jcross.ResourceIds.resIdLcF0),
        new MapDefinition("7", 7, 6, -10, com.mimeno.jcross.ResourceIds.resIdLcG0),
        new MapDefinition("8", 8, 7, -10, com.mimeno.jcross.ResourceIds.resIdLcH0),
        new MapDefinition("9", 9, 8, com.mimeno.jcross.ResourceIds.resIdLcI0),
        new MapDefinition("11", 11, 9, -11, com.mimeno.jcross.ResourceIds.resIdLcJ0),
        new MapDefinition("12", 12, 10, -11, com.mimeno.jcross.ResourceIds.resIdLcK0),
        new MapDefinition("13", 13, 11, com.mimeno.jcross.ResourceIds.resIdLcL0),
        new MapDefinition("14", 14, 12, com.mimeno.jcross.ResourceIds.resIdLcM0),
        new MapDefinition("15", 15, 13, true, true, com.mimeno.jcross.ResourceIds.resIdLcN0),
        new MapDefinition("21", 21, 19, com.mimeno.jcross.ResourceIds.resIdLcO0),
        new MapDefinition("23", 23, 21, true, com.mimeno.jcross.ResourceIds.resIdLcP0),
        new MapDefinition("24", 24, 22, true, com.mimeno.jcross.ResourceIds.resIdLcQ0),
        new MapDefinition("22", 22, 20, true, com.mimeno.jcross.ResourceIds.resIdLcR0),
        new MapDefinition("25", 25, 23, true, com.mimeno.jcross.ResourceIds.resIdLcS0),
        new MapDefinition("26", 26, 24, true, com.mimeno.jcross.ResourceIds.resIdLcT0),
        new MapDefinition("27", 27, 25, com.mimeno.jcross.ResourceIds.resIdLcU0),
        new MapDefinition("28", 28, 26, true, true, com.mimeno.jcross.ResourceIds.resIdLcV0),
        new MapDefinition("29", 29, 27, com.mimeno.jcross.ResourceIds.resIdLcW0),
        new MapDefinition("31", 31, 29, com.mimeno.jcross.ResourceIds.resIdLcX0),
        new MapDefinition("30", 30, 28, com.mimeno.jcross.ResourceIds.resIdLcY0),
        new MapDefinition("32", 32, 30, com.mimeno.jcross.ResourceIds.resIdLcZ0),
        new MapDefinition("37", 37, 34, com.mimeno.jcross.ResourceIds.resIdA0),
        new MapDefinition("36", 36, 35, com.mimeno.jcross.ResourceIds.resIdB0),
        new MapDefinition("34", 34, 32, com.mimeno.jcross.ResourceIds.resIdC0),
        new MapDefinition("33", 33, 31, false, true, com.mimeno.jcross.ResourceIds.resIdD0),
        new MapDefinition("1", 1, 0, com.mimeno.jcross.ResourceIds.resIdE0),
        new MapDefinition("2", 2, 1, true, com.mimeno.jcross.ResourceIds.resIdF0),
        new MapDefinition("4", 4, 3, true, com.mimeno.jcross.ResourceIds.resIdG0),
        new MapDefinition("16", 16, 14, com.mimeno.jcross.ResourceIds.resIdH0),
        new MapDefinition("18", 18, 15, com.mimeno.jcross.ResourceIds.resIdI0),
        new MapDefinition("17", 17, 16, com.mimeno.jcross.ResourceIds.resIdJ0),
        new MapDefinition("41", 41, 39, com.mimeno.jcross.ResourceIds.resIdK0),
        new MapDefinition("10", 10, 40, com.mimeno.jcross.ResourceIds.resIdL0),
        new MapDefinition("50", 50, 2, false, true, com.mimeno.jcross.ResourceIds.resIdM0),
        new MapDefinition("38", 38, 36, com.mimeno.jcross.ResourceIds.resIdN0),
        new MapDefinition("39", 39, 37, com.mimeno.jcross.ResourceIds.resIdO0),
        new MapDefinition("43", 43, 41, 41, com.mimeno.jcross.ResourceIds.resIdP0),
        new MapDefinition("40", 40, 38, com.mimeno.jcross.ResourceIds.resIdQ0),
        new MapDefinition("19", 19, 17, com.mimeno.jcross.ResourceIds.resIdR0),
        new MapDefinition("48", 48, 47, com.mimeno.jcross.ResourceIds.resIdS0),
        new MapDefinition("20", 20, 18, false, true, com.mimeno.jcross.ResourceIds.resIdT0),
        new MapDefinition("44", 44, 42, com.mimeno.jcross.ResourceIds.resIdU0),
        new MapDefinition("46", 46, 44, com.mimeno.jcross.ResourceIds.resIdW0),
        new MapDefinition("45", 45, 43, com.mimeno.jcross.ResourceIds.resIdV0),
        new MapDefinition("47", 47, 45, com.mimeno.jcross.ResourceIds.resIdX0),
        new MapDefinition("35", 35, 46, com.mimeno.jcross.ResourceIds.resIdY0),
        new MapDefinition("3", 3, 33, com.mimeno.jcross.ResourceIds.resIdZ0),
        new MapDefinition("49", 49, 48, false, true, com.mimeno.jcross.ResourceIds.resIdLcA1),
        new MapDefinition("unsorted", 0, 49, 0, 0, false, -1, com.mimeno.jcross.ResourceIds.resIdX1, false, false, false)
    };

    /**
     * Slot 0 is null, so real codes start at index 1.
     */
    private static String[] languageCodes = {null, "en", "ru", "ja", "de", "fr", "es", "nl", "ko", "zh", "it", "pl", "cs", "uk", "iw", "sv", "sk", "fi", "pt", "el", "nb"};

    int mapCount;
    int googlePayAmount;
    private boolean initialized;
    private volatile MapDatabase database;
    int[] counts = new int[9];
    public ArrayList groups = new ArrayList();
    private HashMap groupIndex = new HashMap();
    ArrayList favorites = new ArrayList();
    ListStore favs = new ListStore("favs.dat");
    ListStore deferred = new ListStore("deferred.dat");
    ListStore trash = new ListStore("trash.dat");
    ArrayList favAuthors = new ArrayList();
    HashMap authorIndex = new HashMap();
    private ArrayList favAuthorNames = new ArrayList();
    ArrayList bookmarkList = new ArrayList();
    HashMap bookmarkIndex = new HashMap();
    private ArrayList deferredList = new ArrayList();
    private final ArrayList builtinGroups = new ArrayList();
    private final ArrayList pendingList = new ArrayList();
    ArrayList bookmarks = new ArrayList();
    private final HashMap bookmarkMap = new HashMap();
    private volatile boolean useDatabase = true;

    /**
     * With mapCount 0, nothing is added and items is left as it was.
     */
    private void addGroupItems(ArrayList items, boolean opaque) {
        if (mapCount == 0) return;
        // 1814400 s = 21 days
        long threshold = ((long) mapCount & 0xFFFFFFFFL) - 1814400L;
        Iterator iter = DownloadedGroup.instance.puzzleList.iterator();
        while (iter.hasNext()) {
            PuzzleEntry item = (PuzzleEntry) iter.next();
            // Keeps enabled entries of the requested opacity whose extraFlags, read unsigned, are
            // not older than the threshold. The scale must also not be below 3.0. A NaN scale
            // passes the !(x < 3.0f) test.
            if (item.isEnabled() && item.isOpaque() == opaque
                    && (((DownloadedPuzzle) item).extraFlags & 0xFFFFFFFFL) >= threshold
                    && !(item.getScaleX() < 3.0f)) {
                items.add(item);
            }
        }
        // Direction 1 puts larger scales first, and ties go to compareTies. After sorting, the
        // list is cut to its first 100 entries.
        ByUnitsComparator comparator = new ByUnitsComparator();
        comparator.direction = 1;
        Collections.sort(items, comparator);
        if (items.size() > 100) {
            items.subList(100, items.size()).clear();
        }
    }

    /**
     * Rebuilds cachedVersions from the three per-category maps. For each map id it keeps the
     * smallest version seen, together with the category it came from.
     */
    private void rebuildRateIndex() {
        DownloadedGroup.instance.cachedVersions.clear();
        for (int cat = 0; cat < 3; cat++) {
            HashMap map = (HashMap) DownloadedGroup.instance.groupMaps.get(cat);
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int mapId = (Integer) entry.getKey();
                int ver = (Integer) entry.getValue();
                // Packs the category into the high 16 bits and the version into the low 16. For
                // example, category 2 and version 5 give 0x20005. A version above 0xFFFF would
                // spill into the category bits.
                int combined = (cat << 16) | ver;
                Integer existing = (Integer) DownloadedGroup.instance.cachedVersions.get(mapId);
                if (existing != null) {
                    // Only a strictly lower version replaces the stored one. Categories are
                    // visited 0 to 2, so on equal versions the lowest category wins.
                    if (ver < (existing & 0xFFFF)) {
                        DownloadedGroup.instance.cachedVersions.put(mapId, combined);
                    }
                } else {
                    DownloadedGroup.instance.cachedVersions.put(mapId, combined);
                }
            }
        }
    }

    /**
     * Builds a unique base name without the ".ujc" extension. It is yyMMdd_HHmmss in GMT, an
     * underscore and three random letters, then optionally "_" and a slug. Returns null when the
     * data directory is unavailable.
     */
    public static String newPuzzleFileName(PuzzleEntry entry) {
        File dir = getDataDir(true);
        if (dir == null) return null;

        long now = new Date().getTime();
        DateFormat fmt = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timestamp = fmt.format(new Date(now)) + "_";
        for (int i = 0; i < 3; i++) {
            // nextInt(26) yields 0 to 25, so every letter from A to Z is possible.
            char ch = (char) ('A' + (UApp.instance.random.nextInt('Z' - 'A' + 1)));
            timestamp += ch;
        }

        String source = null;
        // The author is preferred, and the title is used only when the author is empty.
        if (entry != null) {
            if (!TextUtils.isEmpty(entry.author)) {
                source = entry.author;
            } else if (!TextUtils.isEmpty(entry.title)) {
                source = FileNameGenerator.generate(UApp.instance.assetStore, entry.title);
            }
        }
        if (!TextUtils.isEmpty(source)) {
            // Keeps digits and ASCII letters, lowercased, and drops everything else. A space
            // becomes '_' only when something precedes it and the last char is not already '_', so
            // "Ab  Cd 9!" becomes "ab_cd_9".
            StringBuilder clean = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                char ch = source.charAt(i);
                int len = clean.length();
                if (ch >= 'A' && ch <= 'Z') {
                    clean.append(Character.toLowerCase(ch));
                } else if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
                    clean.append(ch);
                } else if (ch == ' ' && len != 0 && clean.charAt(len - 1) != '_') {
                    clean.append('_');
                }
            }
            String slug;
            // Capped at 16 characters, and the cut can leave a trailing '_'.
            if (clean.length() > 16) {
                slug = clean.substring(0, 16);
            } else {
                slug = clean.toString();
            }
            // A source with no usable characters adds nothing, not even the separator.
            if (!TextUtils.isEmpty(slug)) {
                timestamp = timestamp + "_" + slug;
            }
        }
        File target = new File(dir, timestamp + ".ujc");
        if (!target.exists()) return timestamp;
        // On a collision, "_1" is appended again and again (X_1, X_1_1, and so on) until no such
        // .ujc file exists.
        String suffix = timestamp + "_1";
        while ((target = new File(dir, suffix + ".ujc")).exists()) {
            suffix = suffix + "_1";
        }
        return suffix;
    }

    /**
     * Returns the index of the first entry whose label matches, or -1. The order of puzzleTypes
     * therefore defines these indexes.
     */
    public static int findCategoryIndex(String filename) {
        for (int i = 0; i < puzzleTypes.length; i++) {
            if (Util.equalsOrBothEmpty(puzzleTypes[i].label, filename)) return i;
        }
        return -1;
    }

    // Opens a downloaded block map and skips its 16-byte header
    private static InputStream openBlockMap(int mapId) throws IOException {
        InputStream stream;
        // Maps come from the database when useDatabase is set, otherwise from dwl/<mapId>.blmap
        // under the files directory. A missing database row surfaces as an IOException.
        if (UApp.instance.mapRegistry.useDatabase) {
            byte[] data = UApp.instance.mapRegistry.database.getMapBytes(mapId);
            if (data == null) {
                throw new IOException("not in db");
            }
            stream = new ByteArrayInputStream(data);
        } else {
            File dir = new File(UApp.instance.getFilesDir(), "dwl");
            File file = new File(dir, String.valueOf(mapId) + ".blmap");
            stream = new BufferedInputStream(new FileInputStream(file));
        }
        DataInputStream in = new DataInputStream(stream);
        // The first int must equal this fixed magic value, and anything else is rejected.
        if (in.readInt() != 444073138) {
            throw new IOException("invalid hdr");
        }
        // Only the low 16 bits hold the format version, and only 0 and 1 are accepted.
        if ((in.readInt() & 0xffff) > 1) {
            throw new IOException("invalid ver");
        }
        // The remaining two header ints are read and ignored so the caller starts at the payload.
        in.readInt();
        in.readInt();
        return in;
    }

    /**
     * File layout is an int 0, then an int 1 and the UTF key for each bookmark, then an int 0. The
     * data is built in memory first, so an encoding failure leaves the old file untouched. All
     * errors are swallowed.
     */
    private void saveBookmarks() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(0);
            for (Iterator iter = bookmarks.iterator(); iter.hasNext();) {
                out.writeInt(1);
                Bookmark bm = (Bookmark) iter.next();
                // writeUTF throws for keys over 65535 encoded bytes, which aborts the whole save.
                out.writeUTF(bm.key());
            }
            out.writeInt(0);
            out.flush();
            out.close();
            byte[] data = baos.toByteArray();
            OutputStream os = UApp.instance.openFileOutput("cbookmarks.dat", Context.MODE_PRIVATE);
            try {
                os.write(data);
            } finally {
                os.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * optString yields "" for a missing key, so an absent locale falls back to English. The result
     * can still be empty.
     */
    private String localizedName(JSONObject obj, String locale) {
        String val = obj.optString(locale);
        if (TextUtils.isEmpty(val) && !"en".equals(locale)) {
            val = obj.optString("en");
        }
        return val;
    }

    private void writeLibrary(DataOutputStream output, PuzzleGroup library) throws IOException {
        // Read-only libraries store entries by integer mapId, and others by their save suffix
        // string. Entries of read-only libraries must be DownloadedPuzzle instances for the casts
        // below.
        boolean isUnsorted = library.isReadOnly();
        library.refreshComplete();
        int entryCount = 0;
        // Only the main list feeds maxMapId. Extra puzzles of a read-only library are kept even
        // when flagged 0x40000000, as long as their id is above every id in the main list.
        int maxMapId = 0;
        Iterator iter = library.puzzleList.iterator();
        while (iter.hasNext()) {
            PuzzleEntry entry = (PuzzleEntry) iter.next();
            if (entry.needsFetch()) ++entryCount;
            if (isUnsorted) {
                int mapId = ((DownloadedPuzzle) entry).mapId;
                if (maxMapId < mapId) maxMapId = mapId;
            }
        }

        if (!library.isRemovable()) {
            iter = library.extraPuzzles.iterator();
            while (iter.hasNext()) {
                PuzzleEntry entry = (PuzzleEntry) iter.next();
                // This condition must stay identical to the one in the writing loop below. The
                // count is written before the entries, so a reader relies on the two matching.
                if (entry.needsFetch() && ((entry.flags & 0x40000000) == 0 || isUnsorted && ((DownloadedPuzzle) entry).mapId > maxMapId))
                    ++entryCount;
            }
        }

        // Record layout is the UTF name, an int complete flag, an int 0 and an int entry count.
        // Each entry then follows as an id or suffix plus a short state.
        output.writeUTF(library.displayName);
        output.writeInt(library.isComplete ? 1 : 0);
        output.writeInt(0);
        output.writeInt(entryCount);
        iter = library.puzzleList.iterator();
        while (iter.hasNext()) {
            PuzzleEntry entry = (PuzzleEntry) iter.next();
            if (entry.needsFetch()) {
                if (isUnsorted) {
                    output.writeInt(((DownloadedPuzzle) entry).mapId);
                } else {
                    output.writeUTF(entry.getSaveSuffix());
                }
                // writeShort keeps only the low 16 bits of state.
                output.writeShort(entry.state);
            }
        }

        if (!library.isRemovable()) {
            iter = library.extraPuzzles.iterator();
            while (iter.hasNext()) {
                PuzzleEntry entry = (PuzzleEntry) iter.next();
                if (entry.needsFetch() && ((entry.flags & 0x40000000) == 0 || isUnsorted && ((DownloadedPuzzle) entry).mapId > maxMapId)) {
                    if (isUnsorted) {
                        output.writeInt(((DownloadedPuzzle) entry).mapId);
                    } else {
                        output.writeUTF(entry.getSaveSuffix());
                    }
                    output.writeShort(entry.state);
                }
            }
        }
    }

    /**
     * Uses the same record scheme as bookmarks, with two lists back to back. Favorite author names
     * come first, then favAuthorNames, and each list ends with an int 0.
     */
    private void saveFavAuthors() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(0);
            Iterator iter = favAuthors.iterator();
            while (iter.hasNext()) {
                out.writeInt(1);
                MapRegistry.Author author = (MapRegistry.Author) iter.next();
                out.writeUTF(author.name);
            }
            out.writeInt(0);
            iter = favAuthorNames.iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                out.writeInt(1);
                out.writeUTF(name);
            }
            out.writeInt(0);
            out.flush();
            out.close();
            byte[] data = baos.toByteArray();
            OutputStream os = UApp.instance.openFileOutput("favauthors.dat", Context.MODE_PRIVATE);
            try {
                os.write(data);
            } finally {
                os.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes version 1, then code, r1, r2 and r3 for each entry, then int 0. No count is written,
     * so an entry whose code is 0 would read as the end marker.
     */
    private void refreshVotes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(1);
            Iterator iter = builtinGroups.iterator();
            while (iter.hasNext()) {
                MapRegistry.CellBounds entry = (MapRegistry.CellBounds) iter.next();
                out.writeInt(entry.code);
                out.writeInt(entry.r1);
                int flags = entry.r2;
                // pending is stored in bit 31 of r2, so r2 must not use that bit itself.
                if (entry.pending) flags |= 0x80000000;
                out.writeInt(flags);
                out.writeInt(entry.r3);
            }
            out.writeInt(0);
            out.flush();
            out.close();
            byte[] data = baos.toByteArray();
            OutputStream os = UApp.instance.openFileOutput("lastrates.dat", Context.MODE_PRIVATE);
            try {
                os.write(data);
            } finally {
                os.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 only for a loaded entry whose mapId is excluded, and 1 in every other case. Loaded
     * entries are assumed to be DownloadedPuzzle.
     */
    private int getRecentStatus(PuzzleEntry entry) {
        if (entry.isLoaded()) {
            int id = ((DownloadedPuzzle) entry).mapId;
            if (GlobalState.instance.excludedIds.contains(id)) return 0;
        }
        return 1;
    }

    /**
     * Layout is a magic int, format version 3 and the library count, then the groups, then the
     * favorites, then a trailing 0. Returns null on any IOException, such as an overlong UTF
     * string.
     */
    private byte[] serializeLibraries() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeInt(-903957634);
            out.writeInt(3);
            // This count must equal the number of writeLibrary calls below.
            int total = groups.size() + favorites.size();
            out.writeInt(total);
            Iterator iter = groups.iterator();
            while (iter.hasNext()) {
                PuzzleGroup lib = (PuzzleGroup) iter.next();
                writeLibrary(out, lib);
            }
            iter = favorites.iterator();
            while (iter.hasNext()) {
                PuzzleGroup lib = (PuzzleGroup) iter.next();
                writeLibrary(out, lib);
            }
            out.writeInt(0);
            out.flush();
            out.close();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a length-prefixed blob: an int byte count, then exactly that many bytes. Returns null
     * for an empty path or any IOException, including a truncated file.
     */
    public static byte[] readFileBytes(String path) {
        if (Util.isEmptyString(path)) return null;
        try {
            DataInputStream in = openMapStream(path);
            try {
                int len = in.readInt();
                byte[] data = new byte[len];
                in.readFully(data);
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
