/*
 * Keeps the puzzle catalogue and the player's saved state: bundled categories read from
 * maps/cat.json, a downloaded map list parsed from a packet stream into DownloadedGroup, and
 * user-drawn puzzles stored as .ujc files in external storage. loadCategories(ctx, true) builds
 * the groups, loads dwllist.dat through parseBlob, and then loadAll reads progress, id lists,
 * author lists, bookmarks, ratings and completion records from private files, which matching save
 * methods write back whole. Downloaded map bodies live either in an SQLite table or in a dwl
 * folder, chosen by gameData.initialized. parseProgress merges a cloud sync blob with local state
 * and builds the reply blob, while createSaveTask and ProgressSaveTask rotate progress over five
 * files.
 */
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
import android.graphics.Bitmap;
import com.mimeno.util.ViewStorageUtil;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeSet;
import app.gfx.Logger;
import java.io.BufferedOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import android.app.Dialog;
import android.os.Handler;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.io.EOFException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import android.app.backup.BackupManager;
import android.database.Cursor;
import logging.Log2;
import com.mimeno.jcross.g.GameState;
import java.io.RandomAccessFile;
import org.json.JSONArray;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.util.Base64;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;

public class MapRegistry {

    /**
     * Name entry used by the favourite-author list (favAuthors/authorIndex) and by the list saved
     * to trashauthors.dat (bookmarkList/bookmarkIndex). Of its counters only depth is touched
     * here: parseBlob resets it to 0, and list merges count newly arrived maps whose key matches a
     * favourite author.
     */
    static class Author {
        int count;
        int solvedCount;
        int newCount;
        String name;

        Author(String authorName) {
            this.name = authorName;
        }
		int width, height, depth;
    }

    /**
     * A saved bookmark parsed from a key of the form name or name#anchor. bookmarkMap indexes it
     * by name alone, so two keys that differ only in their anchor count as the same bookmark for
     * isRated and removeBookmark.
     */
    static class Bookmark {
        int flags;
        String name;
        String anchor;
        String author;
        String author2;
        String title;
        boolean solved;
        PuzzleGroup category;
        PuzzleGroup grp;

        Bookmark(String key) {
            // 35 is the character code of '#', the separator that key() writes back. Only the
            // first '#' splits, so "a#b#c" yields name "a" and anchor "b#c".
            int anchorIdx = key.indexOf(35);
            if(anchorIdx != -1) {
                this.name = key.substring(0, anchorIdx);
                this.anchor = key.substring(anchorIdx + 1);
            } else {
                this.name = key;
            }

        }

        /**
         * Rebuilds the original key: name "cats" with anchor "2" gives "cats#2". An empty anchor
         * gives just the name, so "cats#" comes back as "cats".
         */
        String key() {
            return Util.isEmptyString(anchor) ? name : name + "#" + anchor;
        }
        /**
         * Strips the anchor so that lookups in bookmarkMap, which is keyed by name, match:
         * "cats#2" becomes "cats".
         */
        static String baseKey(String bundleName) {
            int hash = bundleName.indexOf('#');
            return hash != -1 ? bundleName.substring(0, hash) : bundleName;
        }

        void reset() {
            this.index = 0;
            this.category = null;
            this.index2 = 0;
            this.title = null;
            this.author2 = null;
            this.solved = false;
        }

        String toKey() {
            return Util.isEmptyString(this.anchor) ? this.name : this.name + "#" + this.anchor;
        }

        int index;
        int index2;
    }

    /**
     * With a positive direction, a larger scaleX sorts earlier. Equal scales defer to tieBreak.
     */
    static class ByUnitsComparator extends PuzzleComparator {
        /**
         * Worked case with direction 1: scales 4.0 and 3.5 return -1, so the 4.0 entry sorts
         * first. Equal scales fall through to tieBreak, which compares unsigned extraFlags and
         * then mapId. compareItems computes the same order, and compare routes through this
         * method.
         */
        public int compareEntries(PuzzleEntry first, PuzzleEntry second) {
            float firstScale = first.getScaleX();
            float secondScale = second.getScaleX();
            if (firstScale == secondScale) {
                return tieBreak(first, second, direction);
            }
            return firstScale < secondScale ? direction : -direction;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((PuzzleEntry) o1, (PuzzleEntry) o2);
        }
        @Override
        public int compareItems(PuzzleEntry a, PuzzleEntry b) {
            float sa = a.getScaleX();
            float sb = b.getScaleX();
            if (sa != sb) {
                return sa < sb ? this.direction : -this.direction;
            } else {
                return tieBreak(a, b, this.direction);
            }
        }
    }

    /**
     * One rating record, kept in builtinGroups and persisted by refreshVotes. code holds the map
     * id and r1 to r3 hold the three rating values. pending marks values the server has not yet
     * confirmed. tag holds the parameter list of the request in flight, or null when no request is
     * running.
     */
    private static class CellBounds {
        int code;
        int r1;
        int r2;
        int r3;
        boolean pending;
        Object data;

        void set(int i, int size, int width, int height) {
            this.code = i;
            this.r1 = size;
            this.r2 = width;
            this.r3 = height;
        }
        Object tag;
    }

    public static volatile int bookmarkVersion;
    /**
     * Lazy inverse of puzzleTypes built by slotOf: entry g-1 holds the table index of the
     * definition whose group is g, or -1.
     */
    private static int[] sortKeys;
    /**
     * Legacy folder of downloaded maps. initStorage sets it when the folder exists, and
     * migrateToDb clears it at its start, so a second call returns at once.
     */
    static File baseDir;
    /**
     * File names listed from baseDir when it was found. migrateToDb walks this list and then drops
     * it.
     */
    private static String[] cachedNames;

    /**
     * Category table whose positions matter. Entries 0-29 are size classes that
     * DownloadedPuzzle.isAvailable checks by width and height. Entries 30-32 match a puzzle kind.
     * Entries 33-81 are the 49 numbered groups that slotOf indexes. Entry 82 collects maps with no
     * group. loadCategories refuses to start unless the length is 83. Within each b/c pair of size
     * entries, parity 0 admits only non-opaque puzzles and parity 1 only opaque ones.
     */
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
     * Lookup for one-byte owner codes in the list stream. A byte below 32 indexes this array, and
     * the string goes through UApp.packLanguageCode. Index 0 holds null, and an index at or past
     * the length makes parsing fail with 1300.
     */
    private static String[] languageCodes = {null, "en", "ru", "ja", "de", "fr", "es", "nl", "ko", "zh", "it", "pl", "cs", "uk", "iw", "sv", "sk", "fi", "pt", "el", "nb"};

    /**
     * Holds the timestamp of the last download-list update (LAST_DWLLIST_TIMESTAMP), not a count.
     * addGroupItems compares it, as seconds, with each map's extraFlags, and a value of zero
     * disables rebuildSortIndex.
     */
    int mapCount;
    int googlePayAmount;
    /**
     * Starts true; initStorage sets it false when the database store can't be used.
     */
    private volatile boolean initialized = true;
    private volatile MapDatabase database;
    /**
     * Change tallies filled while list packets are merged. Slots 0, 1, 6 and 7 count maps by their
     * new state: 0 plain, 1 opaque, 6 locked, 7 disabled. Slot 8 counts new maps by a favourite
     * author. parseBlob zeroes all slots before each parse.
     */
    int[] counts = new int[9];
    /**
     * Groups in display and save order: bundled categories first, then DownloadedGroup, then
     * BuiltinGroup. addGroup also enters each one into categoriesByKey.
     */
    public ArrayList<PuzzleGroup> groups = new ArrayList<>();
    private HashMap groupIndex = new HashMap();
    /**
     * Groups found in a progress file under keys that no loaded category has. They are kept so
     * that serializeLibraries writes their progress back.
     */
    ArrayList favorites = new ArrayList();
    /**
     * Downloaded-map id lists saved to favs.dat, deferred.dat and trash.dat. Each list keeps its
     * own recently removed ids so that sync does not re-add them.
     */
    ListStore favs = new ListStore("favs.dat");
    ListStore deferred = new ListStore("deferred.dat");
    ListStore trash = new ListStore("trash.dat");
    /**
     * Favourite authors in user order, with authorIndex for lookup by name. favAuthorNames holds
     * up to 50 names recently removed from this list, newest last; parseProgress ignores those
     * names when merging remote ones.
     */
    ArrayList<Author> favAuthors = new ArrayList<>();
    HashMap<String, Author> authorIndex = new HashMap<>();
    private ArrayList<String> favAuthorNames = new ArrayList<>();
    /**
     * Names saved to trashauthors.dat: markDone adds them and removeEntry removes them.
     * deferredList holds up to 50 names recently taken off this list and plays the same part for
     * sync as favAuthorNames.
     */
    ArrayList<Author> bookmarkList = new ArrayList<>();
    HashMap<String, Author> bookmarkIndex = new HashMap<>();
    private ArrayList<String> deferredList = new ArrayList<>();
    /**
     * Despite the name, holds CellBounds rating records, oldest first. sendRating caps the list at
     * 100, and it is saved to lastrates.dat.
     */
    private final ArrayList builtinGroups = new ArrayList();
    private final ArrayList pendingList = new ArrayList();
    /**
     * Bookmarks saved to cbookmarks.dat, newest first. bookmarkMap indexes them by name without
     * the anchor.
     */
    ArrayList<Bookmark> bookmarks = new ArrayList<>();
    private final HashMap<String, Bookmark> bookmarkMap = new HashMap<>();
    private volatile boolean useDatabase = true;

    /**
     * Builds one ranking list for rebuildSortIndex. It keeps enabled maps of the requested
     * opaqueness whose extraFlags, read as an unsigned time, fall within 21 days before mapCount,
     * and whose scaleX is at least 3.0 (a qualityRaw of 39321 or more). With mapCount 2,000,000
     * the threshold is 185,600, so a map with extraFlags 190,000 qualifies and one with 180,000
     * does not.
     */
    private void addGroupItems(ArrayList items, boolean opaque) {
        if (mapCount == 0) return;
        // 1814400 s = 21 days
        long threshold = ((long) mapCount & 0xFFFFFFFFL) - 1814400L;
        Iterator iter = DownloadedGroup.instance.puzzleList.iterator();
        while (iter.hasNext()) {
            PuzzleEntry item = (PuzzleEntry) iter.next();
            if (item.isEnabled() && item.isOpaque() == opaque
                    && (((DownloadedPuzzle) item).extraFlags & 0xFFFFFFFFL) >= threshold
                    && !(item.getScaleX() < 3.0f)) {
                items.add(item);
            }
        }
        // Direction 1 puts larger scales first, and ties go to tieBreak. After sorting, the
        // list is cut to its first 100 entries.
        ByUnitsComparator comparator = new ByUnitsComparator();
        comparator.direction = 1;
        Collections.sort(items, comparator);
        if (items.size() > 100) {
            items.subList(100, items.size()).clear();
        }
    }

    /**
     * Flattens the three ranking maps into cachedVersions. For each map id it keeps the smallest
     * rank across categories 0 to 2 and stores (category << 16) | rank; getItemVersion reads the
     * category back by shifting out the rank. Map 77 ranked 5 in category 0 and 2 in category 2 is
     * stored as 0x20002, so getItemVersion returns 2. On equal ranks the lower category stays,
     * since only a strictly smaller rank replaces an entry.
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
                int combined = (cat << 16) | ver;
                Integer existing = (Integer) DownloadedGroup.instance.cachedVersions.get(mapId);
                if (existing != null) {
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
     * Builds a unique base name, without .ujc, for a new user puzzle. The name is a GMT timestamp
     * yyMMdd_HHmmss, an underscore and three random capital letters, optionally followed by an
     * underscore and a slug of at most 16 characters. Returns null when external storage can't be
     * written.
     */
    public static String newPuzzleFileName(PuzzleEntry entry) {
        File dir = getDataDir(true);
        if (dir == null) return null;

        long now = new Date().getTime();
        DateFormat fmt = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timestamp = fmt.format(new Date(now)) + "_";
        for (int i = 0; i < 3; i++) {
            char ch = (char) ('A' + (UApp.instance.random.nextInt('Z' - 'A' + 1)));
            timestamp += ch;
        }

        // The slug source is the author when set; otherwise it is a name that FileNameGenerator
        // builds from the title.
        String source = null;
        if (entry != null) {
            if (!TextUtils.isEmpty(entry.author)) {
                source = entry.author;
            } else if (!TextUtils.isEmpty(entry.title)) {
                source = FileNameGenerator.generate(UApp.instance.assetStore, entry.title);
            }
        }
        if (!TextUtils.isEmpty(source)) {
            // Slug rules: capitals are lowered and letters and digits are kept. A space becomes
            // '_' unless the slug is still empty or already ends in '_'. Everything else is
            // dropped, so "My  Cat 2!" becomes "my_cat_2".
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
            if (clean.length() > 16) {
                slug = clean.substring(0, 16);
            } else {
                slug = clean.toString();
            }
            if (!TextUtils.isEmpty(slug)) {
                timestamp = timestamp + "_" + slug;
            }
        }
        // On a clash, "_1" is appended repeatedly (name_1, then name_1_1, and so on) until no .ujc
        // file of that name exists.
        File target = new File(dir, timestamp + ".ujc");
        if (!target.exists()) return timestamp;
        String suffix = timestamp + "_1";
        while ((target = new File(dir, suffix + ".ujc")).exists()) {
            suffix = suffix + "_1";
        }
        return suffix;
    }

    /**
     * Linear lookup in puzzleTypes by definition name, returning its index or -1. loadCategories
     * uses it to resolve "extra" links.
     */
    public static int findCategoryIndex(String filename) {
        for (int i = 0; i < puzzleTypes.length; i++) {
            if (Util.equalsOrBothEmpty(puzzleTypes[i].name, filename)) return i;
        }
        return -1;
    }

    // Opens a downloaded block map and skips its 16-byte header
    private static InputStream openBlockMap(int mapId) throws IOException {
        InputStream stream;
        // Maps come from the database when it is in use, otherwise from dwl/<mapId>.blmap
        // under the files directory. A missing database row surfaces as an IOException.
        if (UApp.instance.gameData.initialized) {
            byte[] data = UApp.instance.gameData.dbHelper.loadBody(mapId);
            if (data == null) {
                throw new IOException("not in db");
            }
            stream = new ByteArrayInputStream(data);
        } else {
            File dir = new File(UApp.instance.getFilesDir(), "dwl");
            File file = new File(dir, String.valueOf(mapId) + ".blmap");
            stream = new BufferedInputStream(new FileInputStream(file));
        }
        // The 16 bytes are the magic word, a version whose low 16 bits must be 0 or 1, a skipped
        // int and the body length. These are the same fields isValidMapStream checks, so the
        // returned stream starts at the map body.
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != 444073138) {
            throw new IOException("invalid hdr");
        }
        if ((in.readInt() & 0xffff) > 1) {
            throw new IOException("invalid ver");
        }
        in.readInt();
        in.readInt();
        return in;
    }

    /**
     * Writes cbookmarks.dat in the layout loadBookmarks reads: a leading 0, then per bookmark an
     * int 1 followed by its full key with anchor, then a terminating 0. The bytes are built in
     * memory before the file is opened, and any failure is caught and dropped.
     */
    private void saveBookmarks() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(0);
            for (Iterator iter = bookmarks.iterator(); iter.hasNext();) {
                out.writeInt(1);
                Bookmark bm = (Bookmark) iter.next();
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
     * Returns the text for the given language key, falling back to "en" when that text is empty.
     * org.json's optString yields "" for a missing key, so the result is "" when neither key is
     * present.
     */
    private String localizedName(JSONObject obj, String locale) {
        String val = obj.optString(locale);
        if (TextUtils.isEmpty(val) && !"en".equals(locale)) {
            val = obj.optString("en");
        }
        return val;
    }

    /**
     * Writes one group record for serializeLibraries: display name, complete flag, a 0 and the
     * entry count, then per entry either the int map id (read-only groups, i.e. DownloadedGroup)
     * or the UTF save suffix, each followed by the short state. Only entries with progress
     * (needsFetch) are written. The counting pass must apply exactly the same filter as the
     * writing pass, or readGroups misreads every later group.
     */
    private void writeLibrary(DataOutputStream output, PuzzleGroup library) throws IOException {
        boolean isUnsorted = library.isReadOnly();
        // refreshComplete runs first so that a group whose entries are all in mode 2 is saved as
        // complete.
        library.refreshComplete();
        int entryCount = 0;
        int maxMapId = 0;
        // For id-based groups the largest id in the main list is tracked, so that placeholders
        // above it can be told apart below.
        Iterator iter = library.puzzleList.iterator();
        while (iter.hasNext()) {
            PuzzleEntry entry = (PuzzleEntry) iter.next();
            if (entry.needsFetch()) ++entryCount;
            if (isUnsorted) {
                int mapId = ((DownloadedPuzzle) entry).mapId;
                if (maxMapId < mapId) maxMapId = mapId;
            }
        }

        // Placeholders in extraPuzzles are written unless the group is removable. Those flagged
        // 0x40000000 (created by parseProgress for maps missing locally) are skipped, except in an
        // id-based group when their id is above every id in the main list.
        if (!library.isRemovable()) {
            iter = library.extraPuzzles.iterator();
            while (iter.hasNext()) {
                PuzzleEntry entry = (PuzzleEntry) iter.next();
                if (entry.needsFetch() && ((entry.flags & 0x40000000) == 0 || isUnsorted && ((DownloadedPuzzle) entry).mapId > maxMapId))
                    ++entryCount;
            }
        }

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
     * Writes favauthors.dat in two sections, each a run of int 1 plus a UTF name closed by int 0:
     * favAuthors in order, then the recently removed favAuthorNames. loadFavAuthors reads them in
     * the same order.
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
     * Persists the rating records to lastrates.dat. The header is 1, whose bit 0 tells loadRates
     * that a fourth value follows. Each record is code, r1, r2 with bit 31 carrying pending, and
     * r3; a 0 ends the file. loadRates stops at the first code of 0 or less, so a record with a
     * non-positive code cuts the list there.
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
     * Returns 0 for an entry whose isLoaded() is true (DownloadedPuzzle reports true) and whose
     * map id is in GlobalState's excluded set, otherwise 1. getPromptLevel treats 0 as no prompt.
     */
    private int getRecentStatus(PuzzleEntry entry) {
        if (entry.isLoaded()) {
            int id = ((DownloadedPuzzle) entry).mapId;
            if (GlobalState.instance.excludedIds.contains(id)) return 0;
        }
        return 1;
    }

    /**
     * Builds the progress file image that readGroups reads: the tagged-format magic word, format
     * flags 3 (bit 0 for int ids in read-only groups, bit 1 for short states), the group count,
     * the records from groups and then favorites, and a trailing 0. The count written must equal
     * the number of writeLibrary calls. Returns null only if writing to the in-memory stream
     * throws.
     */
    private byte[] serializeLibraries() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeInt(-903957634);
            out.writeInt(3);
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
     * Returns the body of a user puzzle file: openMapStream skips the header, and this reads the
     * int length and then that many bytes. Returns null for an empty path or any IO failure,
     * including a missing file or a short body.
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
	/**
	 * Completion records, oldest first, capped at 4000 by markRecent and saved to reccomplete.dat.
	 */
	private final ArrayList completed = new ArrayList();
	
	private volatile DatabaseHelper dbHelper;

	/**
	 * key is the puzzle description, such as dwl:/123. count holds the seconds timestamp of the
	 * last markRecent call, or 0 when the record came from an older file without times.
	 */
	private static class CompletedRecord {
		String key;
		int count;
		CompletedRecord(String key, int count) {
			this.key = key;
			this.count = count;
		}
	}

	/**
	 * The header int packs the record count into bits 0-23 and sets bit 31 to say each key is
	 * followed by an int, so 3 records give 0x80000003. loadCompleted reads that many records and
	 * ignores the trailing 0.
	 */
	private void saveRecent() {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
			DataOutputStream os = new DataOutputStream(s);
			os.writeInt(completed.size() & 0xffffff | 0x80000000);
			for (Iterator it = completed.iterator(); it.hasNext();) {
				CompletedRecord item = (CompletedRecord)it.next();
				os.writeUTF(item.key);
				os.writeInt(item.count);
			}
			os.writeInt(0);
			os.flush();
			os.close();
			byte[] data = s.toByteArray();
			OutputStream os1 = UApp.instance.openFileOutput("reccomplete.dat", 0);
			try {
				os1.write(data);
			} finally {
				os1.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a .ujc user puzzle and reads past its header: magic, version (low 16 bits 0 or 1),
	 * five ints (reserved, colour, opaque flag, width, height), four strings, and one reserved
	 * int. The strings use Util.writeString form in version 1 and writeUTF in version 0. The
	 * stream is left at the body length and is closed before a header error is rethrown. Returns
	 * null for an empty key and throws when external storage can't be read.
	 */
	private static DataInputStream openMapStream(String key) throws IOException {
		if (Util.isEmptyString(key))
			return null;
		File baseDir = getDataDir(false);
		if (baseDir == null)
			throw new IOException("no external storage");
		File file = new File(baseDir, key + ".ujc");
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		DataInputStream is = new DataInputStream(bis);
		try {
			if (is.readInt() != 0x1a81cd45)
				throw new IOException("invalid hdr");
			int version = (int)is.readInt() & 0xffff;
			if (version > 1)
				throw new IOException("invalid ver");
			is.readInt();
			is.readInt();
			is.readInt();
			is.readInt();
			is.readInt();
			if (version > 0) {
				Util.readString(is);
				Util.readString(is);
				Util.readString(is);
				Util.readString(is);
			} else {
				is.readUTF();
				is.readUTF();
				is.readUTF();
				is.readUTF();
			}
			is.readInt();
			return is;
		} catch (IOException e) {
			is.close();
			throw e;
		}
	}

	/**
	 * Rewrites a user puzzle file with the puzzle's current header fields while keeping its body,
	 * which readFileBytes loads first. The layout must match openMapStream and loadUserPuzzles.
	 * Returns false for an empty path, an unreadable old body or no writable storage. On an IO
	 * error the temporary file is deleted.
	 */
	public static boolean writeMapFile(Context ctx, UserPuzzle puzzle) {
		if (TextUtils.isEmpty(puzzle.path))
			return false;
		byte[] map = readFileBytes(puzzle.path);
		if (map == null)
			return false;
		File baseDir = getDataDir(true);
		if (baseDir == null)
			return false;
		String key = puzzle.path + ".ujc";
		// A random suffix of 0 to 65535 keeps temporary names apart.
		String tmpKey = puzzle.path + ".ujc" + "." + new Random().nextInt(0x10000) + ".tmp";
		File file = new File(baseDir, key);
		File fileTmp = new File(baseDir, tmpKey);
		// written to a temporary file first, then renamed over the target
		try {
			DataOutputStream os = new DataOutputStream(new FileOutputStream(fileTmp));
			try {
				os.writeInt(0x1a81cd45);
				os.writeInt(0x00000001);		// version 1
				os.writeInt(0x00000000);
				os.writeInt(puzzle.getColor());
				os.writeInt(puzzle.isOpaque() ? 1 : 0);
				os.writeInt(puzzle.width);
				os.writeInt(puzzle.height);
				Util.writeString(os, puzzle.title);
				Util.writeString(os, puzzle.author);
				Util.writeString(os, puzzle.key);
				Util.writeString(os, "");
				os.writeInt(0x00000000);
				os.writeInt(map.length);
				os.write(map);
				os.writeInt(0);
				os.flush();
			} finally {
				os.close();
			}
			UApp.renameFile(fileTmp, file);
			Debug.Logger.log("user map saved: " + file.getPath());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			UApp.instance.reportError(e, false);
			fileTmp.delete();
			return false;
		}
	}

	/**
	 * Writes trashauthors.dat in the layout loadTrashAuthors reads: a leading 0, then the
	 * bookmarkList names and then the deferredList names, each name as int 1 plus UTF and each
	 * section closed by 0.
	 */
	private void saveDone() {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
			DataOutputStream os = new DataOutputStream(s);

			os.writeInt(0x00000000);
			for (Iterator it = bookmarkList.iterator(); it.hasNext();) {
				Author a = (Author)it.next();
				os.writeInt(0x00000001);
				os.writeUTF(a.name);
			}
			os.writeInt(0);

			for (Iterator it = deferredList.iterator(); it.hasNext();) {
				String author = (String)it.next();
				os.writeInt(0x00000001);
				os.writeUTF(author);
			}
			os.writeInt(0);

			os.flush();
			os.close();
			byte[] data = s.toByteArray();
			OutputStream os1 = UApp.instance.openFileOutput("trashauthors.dat", 0);
			try {
				os1.write(data);
			} finally {
				os1.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns <external files dir>/puzzles, or null when storage is not in the needed state,
	 * getExternalFilesDir fails or returns null, or the folder is missing. Only a writing call
	 * creates the folder, so a read call before any save returns null.
	 */
	public static File getDataDir(boolean writing) {
		if (writing) {
			if (!ViewStorageUtil.isStorageWritable())
				return null;
		} else {
			if (!ViewStorageUtil.isStorageReadable())
				return null;
		}
		File dir = null;
		try {
			dir = UApp.instance.getExternalFilesDir(null);
		} catch (Exception error) {
		}
		if (dir == null)
			return null;
		File dir1 = new File(dir, "puzzles");
		if (writing) {
			dir1.mkdir();
		}

		if (dir1.exists() && dir1.isDirectory()) {
			return dir1;
		}

		return null;
	}

	/**
	 * Saves the display order of user puzzles to userorder.dat as their save suffixes (file base
	 * names) in list order. With no user puzzles the file is deleted instead, and loadUserPuzzles
	 * then falls back to name order.
	 */
	private void saveUserMap() {
		PuzzleGroup builtins = BuiltinGroup.instance;
		if (builtins == null || builtins.puzzleList.isEmpty()) {
			File userOrderFile = UApp.instance.getFileStreamPath("userorder.dat");
			if (userOrderFile.exists())
				userOrderFile.delete();
			return;
		}
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
			DataOutputStream os = new DataOutputStream(s);

			os.writeInt(0x00000000);
			for (Iterator it = BuiltinGroup.instance.puzzleList.iterator(); it.hasNext();) {
				PuzzleEntry puzzle = (PuzzleEntry)it.next();
				os.writeInt(0x00000001);
				os.writeUTF(puzzle.getSaveSuffix());
			}
			os.writeInt(0);

			os.flush();
			os.close();
			byte[] data = s.toByteArray();
			OutputStream os1 = UApp.instance.openFileOutput("userorder.dat", 0);
			try {
				os1.write(data);
			} finally {
				os1.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Validates a downloaded map and stores it either in the database
	 * or in the "dwl" folder.
	 *
	 * @return 0 on success, 1302 for an invalid map, 1304 if it could not be stored
	 */
	public static int storeDownloadedMap(DownloadedPuzzle puzzle, byte[] fileBody) {
		// isValidMapStream reports its own errors; 1302 means the bytes failed the header or
		// checksum test.
		if (!isValidMapStream(new ByteArrayInputStream(fileBody)))
			return 1302;
		// Uses the same storage switch as openBlockMap and isMapValid, so maps are written where
		// those methods read them.
		if (UApp.instance.gameData.initialized) {
			if (!UApp.instance.gameData.dbHelper.saveBody(puzzle.mapId, fileBody)) {
				return 1304;
			}
		} else {
			File baseDir = new File(UApp.instance.getFilesDir(), "dwl");
			baseDir.mkdir();
			// A downloaded map's getSaveSuffix is its id, giving dwl/<id>.blmap.
			File file = new File(baseDir, puzzle.getSaveSuffix() + ".blmap");

			try {
				OutputStream os = new FileOutputStream(file);
				try {
					os.write(fileBody);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				UApp.instance.reportError(e, false);
				// A partly written file is removed so it can't be mistaken for a cached map.
				file.delete();
				return 1304;
			}
		}

		// Marks the map as known to be cached, so isVisible skips the storage check.
		puzzle.setCachedState(true);
		Debug.Logger.log("map downloaded and saved");
		return 0;
	}

	/**
	 * Writes a user puzzle in the same header layout as writeMapFile, but width and height come
	 * from the board. The body is the board rendered by toBitmap(false) and compressed to PNG.
	 * UserPuzzle.openStream later skips the length and hands these PNG bytes to the decoder.
	 */
	private static boolean writeUserMapWithBitmap(Context ctx, UserPuzzle puzzle, PuzzleUtil.Board board) {
		if (TextUtils.isEmpty(puzzle.path))
			return false;
		File baseDir = getDataDir(true);
		if (baseDir == null)
			return false;
		String key = puzzle.path + ".ujc";
		String tmpKey = puzzle.path + ".ujc" + "." + new Random().nextInt(0x10000) + ".tmp";
		File file = new File(baseDir, key);
		File fileTmp = new File(baseDir, tmpKey);
		try {
			DataOutputStream os = new DataOutputStream(new FileOutputStream(fileTmp));
			try {
				os.writeInt(0x1a81cd45);
				os.writeInt(0x00000001);		// version 1
				os.writeInt(0x00000000);
				os.writeInt(puzzle.getColor());
				os.writeInt(puzzle.isOpaque() ? 1 : 0);
				os.writeInt(board.width);
				os.writeInt(board.height);
				Util.writeString(os, puzzle.title);
				Util.writeString(os, puzzle.author);
				Util.writeString(os, puzzle.key);
				Util.writeString(os, "");
				os.writeInt(0x00000000);
				// the board is stored as PNG data
				ByteArrayOutputStream asw = new ByteArrayOutputStream(1024);
				// The bitmap is recycled as soon as the PNG bytes exist.
				Bitmap bitmap = board.toBitmap(false);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, asw);
				bitmap.recycle();
				asw.close();
				byte[] png = asw.toByteArray();
				os.writeInt(png.length);
				os.write(png);
				os.writeInt(0);
				os.flush();
			} finally {
				os.close();
			}
			UApp.renameFile(fileTmp, file);
			Debug.Logger.log("user map saved: " + file.getPath());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			UApp.instance.reportError(e, false);
			fileTmp.delete();
			return false;
		}
	}

	/**
	 * Decides whether downloaded maps go to the database; once DWLMAPS_USE_DB_FAILED is set, the
	 * database stays off. The database file's existence is checked before the helper is built.
	 * When the file is new, the test query through gameData's helper must report no row with id 1;
	 * otherwise the database is turned off and the preference set. isEmpty returns false when the
	 * database can't be opened, so an open failure also turns it off.
	 */
	private void initStorage(Context ctx) {
		if (!initialized)
			return;
		if (UApp.instance.getBooleanPref("DWLMAPS_USE_DB_FAILED", false)) {
			initialized = false;
			return;
		}
		boolean exist = DatabaseHelper.getDbFile(ctx).exists();

		// test DB
		dbHelper = new DatabaseHelper(ctx);

		if (!exist && !UApp.instance.gameData.dbHelper.isEmpty()) {
			initialized = false;
			UApp.instance.putBooleanPref("DWLMAPS_USE_DB_FAILED", true);
			UApp.instance.reportError(new Exception("dbDwlMaps test failed"), false);
			return;
		}

		// A legacy dwl folder is remembered together with its file list. With 500 entries or more,
		// baseDir and cachedNames stay set for a later migrateToDb call, which can show progress
		// through a handler and dialog.
		File baseDir = new File(UApp.instance.getFilesDir(), "dwl");
		if (baseDir.exists() && baseDir.isDirectory()) {
			MapRegistry.baseDir = baseDir;
			cachedNames = baseDir.list();

			// migrate to the database when fewer than 500 files are present
			if (cachedNames != null && cachedNames.length < 500) {
				Debug.Logger.log("migrate dwl maps now");
				migrateToDb(null, null);
			}
		}
	}

	/**
	 * Creates an empty group for a key found in a progress file that no loaded category has:
	 * "dwl:" gives DownloadedGroup, "usr:" gives BuiltinGroup, and any other key a LocalSource.
	 */
	private static PuzzleGroup newPuzzleList(String key) {
		return "dwl:".equals(key) ? new DownloadedGroup() : "usr:".equals(key) ? new BuiltinGroup() : new LocalSource();
	}

	/**
	 * Posts the name together with the user id. t=1 is added when tagged, which markDone passes
	 * and openMap does not. The request has no result callback.
	 */
	private void sendMapRequest(String key, boolean tagged) {
		if (Util.isEmptyString(key))
			return;
		ArrayList params = new ArrayList();
		params.add(new ApiRequest.RequestParam("a", key));
		params.add(new ApiRequest.RequestParam("uid", UApp.getUuidHex32()));
		if (tagged) {
			params.add(new ApiRequest.RequestParam("t", "1"));
		}
		ApiRequest.startPostRequest(UApp.plainPostD, params, null, null, false, null);
	}

	/**
	 * Save slot for a category that appears only in a sync blob: id-based for "dwl:", name-based
	 * otherwise.
	 */
	private static EntryCollection newKeyIndex(String key) {
		return "dwl:".equals(key) ? new DwlIdIndex() : new NameIndex();
	}

	private void showMessage(Context ctx, String msg) {
		UApp.showToast(ctx, ctx.getString(StringIds.messagePrefix) + " " + msg, false);
	}

	/**
	 * Set of solved entries for one category while a sync blob is merged and rewritten. key is the
	 * category name and checked is its complete flag. DwlIdIndex stores map ids and NameIndex
	 * stores save names; each reads only the half of the (name, id) pair that applies to it.
	 */
	public static abstract class EntryCollection {
		String key;
		boolean checked;

		abstract void addEntry(PuzzleEntry puzzle);
		abstract void addKey(String saveKey, int id);
		abstract boolean containsEntry(String key, int mapId);
		abstract boolean isIdBased();
		abstract int size();
        abstract void addEntry(String s, int entry);
        String name;
        boolean modified;

        abstract boolean containsKey(String saveKey, int id);
	}

	public static class DwlIdIndex extends EntryCollection {
		/**
		 * A TreeSet keeps ids ascending, which lets the delta encoding in parseProgress write most
		 * steps as one byte.
		 */
		TreeSet<Integer> ids = new TreeSet<>();

		@Override
        void addEntry(PuzzleEntry entry) {
            if (entry instanceof DownloadedPuzzle) {
                this.ids.add(((DownloadedPuzzle)entry).mapId);
            }
        }

		@Override
        void addKey(String saveKey, int id) {
            this.ids.add(id);
        }

		@Override
		boolean containsEntry(String name, int mapId) {
			return ids.contains(mapId);
		}

		@Override
		boolean isIdBased() {
			return true;
		}

		@Override
        int size() {
            return this.ids.size();
        }
        @Override
        void addEntry(String s, int id) {
            ids.add(id);
        }

        @Override
        boolean containsKey(String saveKey, int id) {
            return this.ids.contains(id);
        }
	}

	public static class NameIndex extends EntryCollection {
		/**
		 * Names come out sorted, so the written order doesn't depend on list order.
		 */
		TreeSet<String> names = new TreeSet<>();

		@Override
        void addEntry(PuzzleEntry entry) {
            this.names.add(entry.getSaveSuffix());
        }

		@Override
        void addKey(String saveKey, int id) {
            this.names.add(saveKey);
        }

		@Override
		boolean containsEntry(String name, int mapId) {
			return names.contains(name);
		}

		@Override
		boolean isIdBased() {
			return false;
		}

		@Override
        int size() {
            return this.names.size();
        }
        @Override
        void addEntry(String s, int entry) {
            names.add(s);
        }

        @Override
        boolean containsKey(String saveKey, int id) {
            return this.names.contains(saveKey);
        }
	}

	/**
	 * Merges one remote id list into a ListStore, then saves the store once. Remote ids are
	 * skipped if they are in the store's recently removed list (so a local removal isn't undone),
	 * already in this store or the other given stores, or belong to a puzzle whose key is on the
	 * blocked list (hasUserPuzzleName). If any local id is absent from the remote list, fromCache
	 * is set so the local state gets uploaded.
	 */
	private void readSyncEntries(LoadOptions syncOpts, DataInputStream is, boolean fixed, ListStore listStore, ListStore listStore1, ListStore listStore2) throws IOException {
		is.readInt();
		int itemCount = is.readInt();
		HashSet ids = new HashSet();
		HashSet recentSet = null;
		if (itemCount > 0) {
			recentSet = new HashSet();
			for (Iterator it = listStore.recentIds.iterator(); it.hasNext();)
				recentSet.add(it.next());
		}
		boolean reread = false;
		int mapId = 0;
		for (int i = 0; i < itemCount; i++) {
			if (fixed) {
				// ids are delta-encoded; a set high bit marks an absolute id
				int key = is.readByte() & 0xff;
				// Worked example: byte 0x04 adds 5 to the previous id, while 0x81 followed by the
				// short 0x0010 sets the id to (1 << 16) | 16 = 65552.
				if ((key & 0x80) == 0) {
					mapId += (key + 1);
				} else {
					mapId = ((key & 127) << 16) | (is.readShort() & 0xffff);
				}
			} else {
				// Text form: a byte that is ignored, then a "dwl:/<id>" key. parseKey returns 0
				// for a key it can't read.
				is.readByte();
				String key = is.readUTF();
				mapId = DownloadedGroup.parseKey(key);
			}
			ids.add(mapId);
			if (recentSet != null && recentSet.contains(mapId))
				continue;
			boolean exists = listStore.idSet.contains(mapId);
			if (listStore1 != null)
				exists = exists || listStore1.idSet.contains(mapId);
			if (listStore2 != null)
				exists = exists || listStore2.idSet.contains(mapId);
			if (!exists) {
				PuzzleEntry puzzle = (PuzzleEntry)DownloadedGroup.instance.itemsById.get(mapId);
				// A map whose puzzle is unknown locally is still added, because only a known
				// puzzle's key can be checked against the blocked list.
				if (puzzle == null || !hasUserPuzzleName(puzzle.getKey())) {
					listStore.idSet.add(mapId);
					listStore.itemIds.add(mapId);
					reread = true;
				}
			}
		}
		if (reread) {
			listStore.save();
		}
		// Any local id that the remote side lacks means the remote copy is behind.
		for (Iterator it = listStore.itemIds.iterator(); it.hasNext();) {
			int id = (Integer)it.next();
			if (ids.contains(id))
				continue;
			syncOpts.fromCache = true;
			break;
		}		
	}

	private int mergeCounters(LoadOptions syncOpts, String prefName1, String prefName2, int storedValue, String desc, boolean zeroOverwrites) {
		UApp.TimedValue tv1 = UApp.instance.getTimedValue(prefName1);
		UApp.TimedValue tv2 = UApp.instance.getTimedValue(prefName2);
		if (!tv1.valid || !tv2.valid)
			return storedValue;
		if (zeroOverwrites)
			storedValue = tv2.value;
		// check if values are equal
		if (tv1.value == tv2.value && tv1.value == storedValue)
			return storedValue;
		// check if sync value is zero
		int merged;
		if (tv2.value == 0) {
			merged = Math.max(tv1.value, storedValue);
		} else {
			merged = Math.max(Math.max(tv1.value, storedValue), tv1.value - tv2.value + storedValue);
		}
		Debug.Logger.log("merge " + desc + ": " + tv1.value + " - " + tv2.value + " + " + storedValue + " = " + merged);
		UApp.instance.beginPrefBatch();
		if (tv1.value != merged) {
			Debug.Logger.log("sync: set new " + desc);
			UApp.instance.storeGuildValue(prefName1, merged, true);
			syncOpts.changed = true;
		}
		if (tv2.value != merged) {
			UApp.instance.storeGuildValue(prefName2, merged, true);
		}
		UApp.instance.commitPrefBatch();
		if (storedValue != merged) {
			Debug.Logger.log("sync: need to send " + desc);
			storedValue = merged;
			syncOpts.fromCache = true;
		}
		return storedValue;
	}

	public static class LoadOptions {
		boolean loaded;
		boolean changed;
		boolean fromCache;
		byte[] data;
		boolean dirty;
		boolean badBlob;
		boolean error;
		int cols;
		int lastSync;
        boolean futureFormat;
	}
    private HashMap<String, PuzzleGroup> categoriesByKey = new HashMap<>();

    private void parseProgress(byte[] data, int offset, int length, LoadOptions opts, boolean needOutput, boolean allowCreate, boolean dryRun) throws IOException {
        if (this.groups.isEmpty() || UApp.instance.loadError != null) {
            Logger.log("sync: bad game state");
            opts.error = true;
            return;
        }
        if (data != null && length > 0) {
            Logger.log("sync: load from blob, size: " + length + " / " + data.length);
        } else {
            Logger.log("sync: blobIn is null");
        }
        ArrayList<EntryCollection> saveEntries = new ArrayList<>();
        HashMap<String, EntryCollection> saveIndex = new HashMap<>();
        for (PuzzleGroup pg : this.groups) {
            EntryCollection saver = pg.createSaveSlot();
            saver.key = pg.displayName;
            saver.checked = pg.isComplete;
            for (PuzzleEntry pe : (ArrayList<PuzzleEntry>) pg.puzzleList) {
                if (pe.isSaved()) {
                    saver.addEntry(pe);
                }
            }
            saveEntries.add(saver);
            saveIndex.put(pg.displayName, saver);
        }
        boolean zip = false;
        if (data != null && length > 0) {
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(data, offset, length));
            int flags;
            try {
                if (di.readInt() != 438093835) {
                    opts.badBlob = true;
                    return;
                }
                flags = di.readInt();
            } catch (IOException e) {
                opts.badBlob = true;
                return;
            }
            // low 16 bits: format revision, bit 16: zip flag kept for the reply
            int rev = flags & 65535;
            if (rev > 3) {
                opts.futureFormat = true;
                opts.error = true;
                return;
            }
            zip = (65536 & flags) != 0;
            // from revision 2 the body is gzipped and ids are written as ints
            boolean newer2 = rev >= 2;
            // from revision 3 ids are delta coded and no per-map state follows
            boolean newer3 = rev >= 3;
            if (newer2) {
                di = new DataInputStream(new BufferedInputStream(new GZIPInputStream(di)));
            }
            int catsRemoteCount = 0;
            int catsLocalCount = 0;
            int mapsRead = 0;
            int mapRemoteCount = 0;
            try {
                catsRemoteCount = di.readInt();
                while (catsLocalCount < catsRemoteCount) {
                    String catKey = di.readUTF();
                    int flags2 = di.readInt();
                    EntryCollection saver2 = saveIndex.get(catKey);
                    if (saver2 == null) {
                        saver2 = newKeyIndex(catKey);
                        saver2.key = catKey;
                        saveEntries.add(saver2);
                        saveIndex.put(catKey, saver2);
                        Logger.log("cat from future: " + catKey);
                    }
                    saver2.checked = (flags2 & 1) != 0;
                    PuzzleGroup pg2 = this.categoriesByKey.get(catKey);
                    if (pg2 != null) {
                        boolean catSolvedLocal = pg2.isComplete;
                        boolean catSolvedRemote = saver2.checked;
                        if (catSolvedLocal != catSolvedRemote) {
                            if (catSolvedRemote) {
                                pg2.isComplete = true;
                                opts.loaded = true;
                            } else {
                                saver2.checked = true;
                                opts.fromCache = true;
                            }
                        }
                    }
                    boolean idKey = pg2 != null && pg2.isReadOnly();
                    int solvedCntLocal = saver2.size();
                    di.readInt();
                    int nMaps = di.readInt();
                    mapRemoteCount += nMaps;
                    int lastId = 0;
                    for (int is = 0; is < nMaps; is++) {
                        String saveName = null;
                        int id = 0;
                        if (idKey) {
                            if (newer3) {
                                byte cc = di.readByte();
                                int dd = cc & 255;
                                if ((cc & 128) == 0) {
                                    lastId += dd + 1;
                                } else {
                                    lastId = ((cc & 127) << 16) | (di.readShort() & 65535);
                                }
                                id = lastId;
                            } else if (newer2) {
                                id = di.readInt();
                            } else {
                                id = Integer.parseInt(di.readUTF());
                            }
                        } else {
                            saveName = di.readUTF();
                        }
                        if (saver2.containsEntry(saveName, id)) {
                            solvedCntLocal--;
                        }
                        boolean solvedFlag = newer3
                                || ((newer2 ? (short) (di.readByte() & 15) : PuzzleEntry.readState(di)) & 1) != 0;
                        if (solvedFlag) {
                            saver2.addEntry(saveName, id);
                        }
                        PuzzleEntry cp;
                        if (pg2 == null) {
                            cp = null;
                        } else if (idKey) {
                            cp = (PuzzleEntry) ((DownloadedGroup) pg2).itemsById.get(id);
                        } else {
                            cp = pg2.findByPath(saveName);
                        }
                        if (cp != null) {
                            boolean localSolvedFlag = cp.isSaved();
                            if (localSolvedFlag != solvedFlag) {
                                if (solvedFlag) {
                                    cp.setSolvedFlag(true);
                                    opts.loaded = true;
                                } else {
                                    opts.fromCache = true;
                                }
                            }
                            if (cp.isSpecialMode() != solvedFlag && solvedFlag && !cp.isModified()
                                    && (!localSolvedFlag || !cp.isDefaultMode())) {
                                if (cp.isDefaultMode()) {
                                    cp.deleteFiles();
                                }
                                cp.setLegendType(2);
                                opts.loaded = true;
                            }
                        } else if (idKey) {
                            PuzzleEntry fg = (PuzzleEntry) ((DownloadedGroup) pg2).itemsByName.get(id);
                            if (fg == null) {
                                fg = pg2.getDefaultPuzzle();
                                ((DownloadedPuzzle) fg).mapId = id;
                                fg.flags |= 1073741824;
                                pg2.addPuzzle(fg);
                            }
                            if (solvedFlag) {
                                fg.setSolvedFlag(true);
                                fg.setLegendType(2);
                            }
                        }
                        mapsRead++;
                    }
                    catsLocalCount++;
                    if (solvedCntLocal > 0) {
                        if (!opts.fromCache) {
                            Logger.log("local only solved: " + solvedCntLocal);
                        }
                        opts.fromCache = true;
                    }
                }
            } catch (IOException ioe) {
                UApp.instance.reportError(new IOException("sync_io: nCatsReaden: " + catsLocalCount + ", nCatsTotal: " + catsRemoteCount + ", nMapsReaden: " + mapsRead + ", nMapsKnown: " + mapRemoteCount + ", blob_sz: " + length + " / " + data.length + " : " + ioe.getMessage()), false);
                opts.badBlob = true;
                return;
            }
            int tag = di.readInt();
            if (tag == 438180608) {
                di.readInt();
                int sc = di.readInt();
                Logger.log("max remote score: " + opts.lastSync + " / " + sc);
                opts.lastSync = Math.max(opts.lastSync, sc);
                tag = di.readInt();
            }
            if (tag == 449709122) {
                this.readSyncEntries(opts, di, newer3, this.favs, this.trash, null);
                tag = di.readInt();
            } else if (!this.favs.itemIds.isEmpty()) {
                opts.fromCache = true;
            }
            if (tag == 476904501) {
                di.readInt();
                int n7 = di.readInt();
                HashSet<String> newNames = new HashSet<>();
                HashSet<String> namesIgnore = null;
                if (n7 > 0) {
                    namesIgnore = new HashSet<>();
                    for (String s : this.favAuthorNames) {
                        namesIgnore.add(s);
                    }
                }
                boolean added = false;
                for (int is2 = 0; is2 < n7; is2++) {
                    di.readByte();
                    String userLowerCase = di.readUTF();
                    newNames.add(userLowerCase);
                    if (!this.hasPuzzleId(userLowerCase) && !this.hasUserPuzzleName(userLowerCase) && !namesIgnore.contains(userLowerCase)) {
                        Author bm = new Author(userLowerCase);
                        this.favAuthors.add(0, bm);
                        this.authorIndex.put(userLowerCase, bm);
                        added = true;
                    }
                }
                if (added) {
                    this.saveFavAuthors();
                }
                for (Author a : this.favAuthors) {
                    if (!newNames.contains(a.name)) {
                        opts.fromCache = true;
                        break;
                    }
                }
                tag = di.readInt();
            } else if (!this.favAuthors.isEmpty()) {
                opts.fromCache = true;
            }
            if (tag == 481506402) {
                di.readInt();
                int n72 = di.readInt();
                HashSet<String> newNames2 = new HashSet<>();
                HashSet<String> namesIgnore2 = null;
                if (n72 > 0) {
                    namesIgnore2 = new HashSet<>();
                    for (String s : this.deferredList) {
                        namesIgnore2.add(s);
                    }
                }
                boolean added2 = false;
                for (int is3 = 0; is3 < n72; is3++) {
                    di.readByte();
                    String userLowerCase2 = di.readUTF();
                    if (!Util.isEmptyString(userLowerCase2)) {
                        newNames2.add(userLowerCase2);
                        if (!this.hasUserPuzzleName(userLowerCase2) && !this.hasPuzzleId(userLowerCase2) && !namesIgnore2.contains(userLowerCase2)) {
                            Author bm2 = new Author(userLowerCase2);
                            this.bookmarkList.add(0, bm2);
                            this.bookmarkIndex.put(userLowerCase2, bm2);
                            added2 = true;
                        }
                    }
                }
                if (added2) {
                    this.saveDone();
                }
                for (Author a : this.bookmarkList) {
                    if (!newNames2.contains(a.name)) {
                        opts.fromCache = true;
                        break;
                    }
                }
                tag = di.readInt();
            } else if (!this.bookmarkList.isEmpty()) {
                opts.fromCache = true;
            }
            if (tag == 480730707) {
                this.readSyncEntries(opts, di, newer3, this.deferred, this.trash, null);
                tag = di.readInt();
            } else if (!this.deferred.itemIds.isEmpty()) {
                opts.fromCache = true;
            }
            if (tag == 480730708) {
                this.readSyncEntries(opts, di, newer3, this.trash, this.favs, this.deferred);
                tag = di.readInt();
            } else if (!this.trash.itemIds.isEmpty()) {
                opts.fromCache = true;
            }
            if (tag == 498018767) {
                int sc3 = di.readInt();
                Logger.log("max remote time: " + opts.cols + " / " + sc3);
                opts.cols = Math.max(opts.cols, sc3);
                long achsRemoteLow = di.readLong();
                long achsRemoteHigh = 0L;
                if (di.readInt() == 565491544) {
                    achsRemoteHigh = di.readLong();
                }
                long newBitsLow = Achievements.unlockBits.low | achsRemoteLow;
                long newBitsHigh = Achievements.unlockBits.high | achsRemoteHigh;
                if (Achievements.unlockBits.low != newBitsLow || Achievements.unlockBits.high != newBitsHigh) {
                    Achievements.unlockBits.low = newBitsLow;
                    Achievements.unlockBits.high = newBitsHigh;
                    UApp.instance.putLongPref("ACHIEVEMENTS_BITS", Achievements.unlockBits.low);
                    UApp.instance.putLongPref("ACHIEVEMENTS_BITS2", Achievements.unlockBits.high);
                    opts.changed = true;
                }
                if (achsRemoteLow != newBitsLow || achsRemoteHigh != newBitsHigh) {
                    opts.fromCache = true;
                }
            }
        }
        if (allowCreate) {
            opts.lastSync = this.mergeCounters(opts, "total_score2", "LAST_SYNC_SCORE_UC", opts.lastSync, "score", dryRun);
            opts.cols = this.mergeCounters(opts, "STATS_TOTAL_TIME2", "LAST_SYNC_TIME_UC", opts.cols, "time", dryRun);
        }
        Logger.log("sync: local state: progr: " + (opts.loaded ? "modified" : "not changed") + ", prefs: " + (opts.changed ? "modified" : "not changed"));
        if (!needOutput) {
            Logger.log("sync: output not required");
            return;
        }
        if (!opts.fromCache) {
            Logger.log("sync: no need to send state");
            return;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
        DataOutputStream dol = new DataOutputStream(bo);
        dol.writeInt(438093835);
        dol.writeInt((zip || UApp.instance.isPremium()) ? 65539 : 3);
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(dol)));
        dos.writeInt(saveEntries.size());
        for (EntryCollection entry2 : saveEntries) {
            int nMaps2 = entry2.size();
            dos.writeUTF(entry2.key);
            dos.writeInt(entry2.checked ? 1 : 0);
            dos.writeInt(0);
            dos.writeInt(nMaps2);
            if (entry2.isIdBased()) {
                // ids as deltas in one byte, or an absolute 23-bit value in three bytes
                int prevId = 0;
                for (Integer id2 : ((DwlIdIndex) entry2).ids) {
                    int dd2 = id2.intValue() - prevId;
                    if (dd2 < 1 || dd2 > 128) {
                        dos.writeByte((id2.intValue() >>> 16) | 128);
                        dos.writeShort(id2.intValue() & 65535);
                    } else {
                        dos.writeByte(dd2 - 1);
                    }
                    prevId = id2.intValue();
                }
            } else {
                for (String bs : ((NameIndex) entry2).names) {
                    dos.writeUTF(bs);
                }
            }
        }
        dos.writeInt(438180608);
        dos.writeInt(0);
        dos.writeInt(opts.lastSync);
        writeBookmarkList(dos, true, 449709122, this.favs);
        if (!this.favAuthors.isEmpty()) {
            dos.writeInt(476904501);
            dos.writeInt(0);
            dos.writeInt(this.favAuthors.size());
            for (int i4 = this.favAuthors.size() - 1; i4 >= 0; i4--) {
                dos.writeByte(0);
                dos.writeUTF(this.favAuthors.get(i4).name);
            }
        }
        if (!this.bookmarkList.isEmpty()) {
            dos.writeInt(481506402);
            dos.writeInt(0);
            dos.writeInt(this.bookmarkList.size());
            for (int i5 = this.bookmarkList.size() - 1; i5 >= 0; i5--) {
                dos.writeByte(0);
                dos.writeUTF(this.bookmarkList.get(i5).name);
            }
        }
        writeBookmarkList(dos, true, 480730707, this.deferred);
        writeBookmarkList(dos, true, 480730708, this.trash);
        dos.writeInt(498018767);
        dos.writeInt(opts.cols);
        dos.writeLong(Achievements.unlockBits.low);
        if (Achievements.unlockBits.high != 0L) {
            dos.writeInt(565491544);
            dos.writeLong(Achievements.unlockBits.high);
        }
        dos.writeInt(0);
        dos.flush();
        dos.close();
        Logger.log("sync: new blob created, size: " + bo.size());
        opts.data = bo.toByteArray();
    }

    private void writeBookmarkList(DataOutputStream dos, boolean binary, int tag, ListStore bookmarks) throws IOException {
        if (bookmarks.itemIds.isEmpty()) {
            return;
        }
        dos.writeInt(tag);
        dos.writeInt(0);
        dos.writeInt(bookmarks.itemIds.size());
        if (binary) {
            int prev = 0;
            Iterator<Integer> it = bookmarks.itemIds.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                if (hasNext) {
                    int id = it.next();
                    int dd = id - prev;
                    if (dd < 1 || dd > 128) {
                        dos.writeByte((id >>> 16) | 128);
                        dos.writeShort(65535 & id);
                    } else {
                        dos.writeByte(dd - 1);
                    }
                    prev = id;
                } else {
                    return;
                }
            }
        } else {
            Iterator<Integer> it2 = bookmarks.itemIds.iterator();
            while (it2.hasNext()) {
                int id2 = it2.next();
                dos.writeByte(0);
                dos.writeUTF(DownloadedGroup.makeKey(id2));
            }
        }
    }

    private void loadBookmarks() {
        this.bookmarks.clear();
        this.bookmarkMap.clear();
        File ff = UApp.instance.getFileStreamPath("cbookmarks.dat");
        if (!ff.exists()) {
            return;
        }
        try {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(ff));
            try {
                DataInputStream dis = new DataInputStream(fis);
                dis.readInt();
                int nsz = dis.readInt();
                while (nsz != 0) {
                    String val = dis.readUTF();
                    Bookmark b = new Bookmark(val);
                    this.bookmarks.add(b);
                    this.bookmarkMap.put(b.name, b);
                    nsz = dis.readInt();
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // a broken file keeps the entries read so far
        }
    }

    private boolean loadDwlList(Context context) {
        boolean loaded = loadDwlFile(context, "dwllist.dat");
        if (!loaded) {
            UApp.instance.putLongPref("last_dwllist_time", 0L);
        }
        return loaded;
    }

    private void addGroup(PuzzleGroup pg) {
        this.groups.add(pg);
        this.categoriesByKey.put(pg.displayName, pg);
    }

    private boolean loadDwlFile(Context context, String file) {
        File ff = UApp.instance.getFileStreamPath(file);
        if (!ff.exists()) {
            return false;
        }
        if (!isValidFile(ff)) {
            UApp.instance.reportError(new IOException("load dwl list from disk: check integrity failed"), false);
            return false;
        }
        try {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(ff), 65536);
            int err;
            try {
                err = parseBlob(context, fis, true, false, null);
                Logger.log("load dwl list from disk: " + (err == 0 ? "ok" : "failed"));
            } catch (Throwable th) {
                fis.close();
                throw th;
            }
            if (err != 0) {
                fis.close();
                return false;
            }
            fis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UApp.instance.reportError(e, false);
            return false;
        }
    }

    private void loadFavAuthors() {
        this.favAuthors.clear();
        this.authorIndex.clear();
        this.favAuthorNames.clear();
        File ff = UApp.instance.getFileStreamPath("favauthors.dat");
        if (!ff.exists()) {
            return;
        }
        try {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(ff));
            try {
                DataInputStream dis = new DataInputStream(fis);
                dis.readInt();
                int nsz = dis.readInt();
                while (nsz != 0) {
                    String val = dis.readUTF();
                    Author a = new Author(val);
                    this.favAuthors.add(a);
                    this.authorIndex.put(val, a);
                    nsz = dis.readInt();
                }
                while (dis.readInt() != 0) {
                    String val2 = dis.readUTF();
                    this.favAuthorNames.add(val2);
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // a broken file keeps the entries read so far
        }
    }

    // Author entry, e.g. read from trashauthors.dat.
    static class AuthorEntry {
        int mapCount;
        int ratedCount;
        int listCount;
        String name;

        AuthorEntry(String str) {
            this.name = str;
        }
    }

    // Flags passed to the download list parser.
    static class BlobFlags {
        boolean pending;
        boolean shouldMerge;
        boolean addedNew, forced;
    }

    // Entry read from lastrates.dat.
    private static class RateEntry {
        int code;
        int rate;
        int value;
        int extra;
        boolean pending;
        Object result;

        void set(int a, int b, int e, int f) {
            code = a;
            rate = b;
            value = e;
            extra = f;
        }
    }
    int catCount;
    private boolean dirty;

    //-------------------------------------------------------------------------
    // Load the last rates from disk.
    //-------------------------------------------------------------------------

    private void loadRates() {
        builtinGroups.clear();
        File f = UApp.instance.getFileStreamPath("lastrates.dat");
        if (!f.exists()) return;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            try {
                DataInputStream dis = new DataInputStream(bis);
                int hdr = dis.readInt();
                boolean hasExtra = (hdr & 1) != 0;

                for (;;) {
                    int code = dis.readInt();
                    if (code <= 0) break;

                    int rate = dis.readInt();
                    int value = dis.readInt();
                    CellBounds entry = new CellBounds();
                    entry.pending = (value & 0x80000000) != 0;
                    entry.set(code, rate, value & 0x7fffffff, hasExtra ? dis.readInt() : 0);
                    builtinGroups.add(entry);
                }
            } finally {
                bis.close();
            }
        } catch (Exception ignored) {}
    }

    //-------------------------------------------------------------------------
    // File loading with error handling.
    //-------------------------------------------------------------------------

    private int loadFile(String filename) {
        File f = UApp.instance.getFileStreamPath(filename);
        if (!f.exists()) return 1;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            try {
                readGroups(bis);
            } finally {
                bis.close();
            }
            return 0;
        } catch (Exception e) {
            UApp.instance.reportError(e, false);
            return 2;
        }
    }

    /**
     * Maps a type id (1..50) to its index in puzzleTypes, or -1.
     * Lazily builds an inverse mapping table on first call.
     */
    public static int slotOf(int typeId) {
        if (typeId != 0 && typeId <= 50) {
            // Build lazy index if needed.
            if (sortKeys == null) {
                sortKeys = new int[50];
                for (int i = 0; i < 50; i++) sortKeys[i] = -1;

                for (int i = 0; i < 49; i++) {
                    sortKeys[puzzleTypes[33 + i].group - 1] = 33 + i;
                }
            }
            return sortKeys[typeId - 1];
        }
        return -1;
    }

    //-------------------------------------------------------------------------
    // Core parser for the progress file.
    //-------------------------------------------------------------------------

    private void readGroups(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        int first = dis.readInt();

        boolean compact, useFlags, useShortState;

        if (first == -903957634) {
            // Tagged format: flags word, then the group count.
            int fmt = dis.readInt();
            compact = (fmt & 0x01) != 0;
            useShortState = (fmt & 0x02) != 0;
            first = dis.readInt();
            useFlags = true;
        } else if (first < 0x10000) {
            // Old format: the first word is the group count.
            compact = useFlags = useShortState = false;
        } else {
            throw new IOException("load progr: invalid format");
        }

        for (int i = 0; i < first; i++) {
            String key = dis.readUTF();

            PuzzleGroup g = (PuzzleGroup) categoriesByKey.get(key);
            if (g == null) {
                g = newPuzzleList(key);
                g.displayName = key;
                favorites.add(g);
            }

            boolean locked = g.isReadOnly();
            g.isComplete = (dis.readInt() & 1) != 0;
            dis.readInt(); // skipped
            int pc = dis.readInt();

            for (int j = 0; j < pc; j++) {
                String path;
                if (locked && compact) {
                    path = String.valueOf(dis.readInt());
                } else {
                    path = dis.readUTF();
                }

                PuzzleEntry pe = g.findByPath(path);

                // If not found by path, also try name matching.
                boolean isNew = false;
                if (pe == null) pe = g.findByName(path);
                if (pe == null) {
                    pe = g.getDefaultPuzzle();
                    pe.setUrl(path);
                    isNew = true;
                }

                if (useShortState) {
                    pe.state = dis.readShort();
                } else if (useFlags) {
                    pe.readFlags(dis);
                } else {
                    pe.readHeader(dis);
                }

                if (isNew) g.addPuzzle(pe);
            }
        }
    }

    /**
     * Checks the header and the MD5 checksum of each block of a map stream.
     * Returns 0 on success, or an error code.
     */
    private static int readHeaderStatus(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(in, md);
            DataInputStream d = new DataInputStream(dis);

            try {
                boolean started = false;
                int format = 0;

                for (;;) {
                    int tag = d.readInt();

                    if (started && tag == 0) return 0;
                    if (tag != 444073137) return 1300;

                    int v = d.readInt();

                    if (!started) {
                        format = v & 0xffff;
                        if (format > 10) return 1301;
                        if (format >= 9) {
                            if ((v & 0x00020000) != 0) d.readInt();
                            md.reset();
                            started = true;
                            continue;
                        }
                        return 1305;
                    }

                    // Validate type nibble.
                    if ((v >>> 24 & 0xf) == 4) return 0;

                    int sz = d.readInt();
                    if (sz == 0) return 1300;

                    byte[] data = new byte[sz];
                    d.readFully(data);

                    byte[] computed = md.digest();
                    byte[] stored = new byte[16];
                    d.readFully(stored);

                    if (!Arrays.equals(computed, stored)) return 1009;

                    if (!started && (format < 6 || (v & 0x00100000) == 0)) return 0;
                    md.reset();
                }
            } finally {
                d.close();
            }
        } catch (Exception e) {
            return 1300;
        }
    }

    //-------------------------------------------------------------------------
    // Load completed records.
    //-------------------------------------------------------------------------

    private void loadCompleted() {
        completed.clear();

        File f = UApp.instance.getFileStreamPath("reccomplete.dat");
        if (!f.exists()) return;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            try {
                DataInputStream dis = new DataInputStream(bis);
                int val = dis.readInt();

                // Bit 31: each record carries a count.
                // Bits 0-23: number of records.
                boolean hasCount = (val & 0x80000000) != 0;
                int total = val & 0x00ffffff;

                for (int i = 0; i < total; i++) {
                    String key = dis.readUTF();
                    int count = 0;

                    if (hasCount) count = dis.readInt();

                    CompletedRecord rec = new CompletedRecord(key, count);
                    completed.add(rec);
                }
            } finally {
                bis.close();
            }
        } catch (Exception ignored) {}
    }

    //-------------------------------------------------------------------------
    // File validation: check header and checksums.
    //-------------------------------------------------------------------------

    private static boolean isValidFile(File file) {
        boolean success = false;
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int status = readHeaderStatus(bis);
            success = (status == 0);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (bis != null) try { bis.close(); } catch (IOException ignored) {}
        }

        return success;
    }

    //-------------------------------------------------------------------------
    // Load trashed authors.
    //-------------------------------------------------------------------------

    private void loadTrashAuthors() {
        bookmarkList.clear();
        bookmarkIndex.clear();
        deferredList.clear();

        File f = UApp.instance.getFileStreamPath("trashauthors.dat");
        if (!f.exists()) return;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            try {
                DataInputStream dis = new DataInputStream(bis);
                dis.readInt();

                // Read first section: authors.
                while (dis.readInt() != 0) {
                    String author = dis.readUTF();
                    if (!Util.isEmptyString(author)) {
                        Author entry = new Author(author);
                        bookmarkList.add(entry);
                        bookmarkIndex.put(author, entry);
                    }
                }

                // Read second section: plain strings.
                while (dis.readInt() != 0) {
                    String token = dis.readUTF();
                    deferredList.add(token);
                }
            } finally {
                bis.close();
            }
        } catch (Exception ignored) {}
    }

    //-------------------------------------------------------------------------
    // Map validation: check if a downloaded map is valid.
    //-------------------------------------------------------------------------

    private static boolean isMapValid(int groupId) {
        boolean result = false;

        if (UApp.instance.gameData.initialized) {
            // Load from database.
            byte[] data = UApp.instance.gameData.dbHelper.loadBody(groupId);
            if (data == null) return false;

            result = isValidMapStream(new ByteArrayInputStream(data));

        } else {
            // Check file on disk.
            String filename = "dwl/" + groupId + ".blmap";
            File f = new File(UApp.instance.getFilesDir(), filename);
            if (!f.isFile() || !f.exists()) return false;

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(f));
                result = isValidMapStream(bis);
            } catch (Exception e) {
                UApp.instance.reportError(new IOException("chkbmpi: e2"), false);
            } finally {
                if (bis != null) try { bis.close(); } catch (IOException ignored) {}
            }
        }

        return result;
    }

    /**
     * Validates an open InputStream as a valid blMap binary format.
     * Checks: magic number, version ≤ 1, and MD5 checksum match.
     */
    private static boolean isValidMapStream(InputStream in) {
        boolean result = false;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(in, md);
            DataInputStream d = new DataInputStream(dis);
            try {
                // Check magic number.
                int tag = d.readInt();
                if (tag != 444073138) {
                    UApp.instance.reportError(new IOException("chkbmpi: tag"), false);
                    return false;
                }

                // Check version is ≤ 1.
                int v = d.readInt();
                if ((v & 0xffff) > 1) {
                    UApp.instance.reportError(new IOException("chkbmpi: ver"), false);
                    return false;
                }

                d.readInt(); // skip

                // Skip data section.
                int sz = d.readInt();
                byte[] discard = new byte[sz];
                d.readFully(discard);

                // Validate MD5 checksum.
                byte[] computed = md.digest();
                byte[] stored = new byte[16];
                d.readFully(stored);

                if (!Arrays.equals(computed, stored)) {
                    UApp.instance.reportError(new IOException("chkbmpi: md"), false);
                    return false;
                }

                result = true;
            } finally {
                d.close();
            }
        } catch (Exception e) {
            UApp.instance.reportError(e, false);
            UApp.instance.reportError(new IOException("chkbmpi: e"), false);
        }

        return result;
    }

    //-------------------------------------------------------------------------
    // String localization: resolve keys with placeholder substitution.
    //-------------------------------------------------------------------------

    /**
     * Resolves a string from a JSONObject, replacing #key placeholders.
     * Format: "#key%arg" → replaced with strings[key] with "%s" → arg.
     * Falls back to "en" when "xx" is empty.
     */
    private String localize(HashMap strings, JSONObject j) {
        String locale = j.optString("xx");
        if (TextUtils.isEmpty(locale)) {
            return j.optString("en");
        }

        int start = -1;
        int i = 0;

        while (i <= locale.length()) {
            char c;
            if (i == locale.length()) {
                c = 0x20; // space as sentinel to terminate scan.
            } else {
                c = locale.charAt(i);
            }

            if (start != -1) {
                if (!((c >= 0x41 && c <= 0x5a) || (c >= 0x61 && c <= 0x7a)
                        || (c >= 0x30 && c <= 0x39) || c == 0x5f || c == 0x25)) {
                    String keySpec = locale.substring(start + 1, i);
                    int pct = keySpec.indexOf(0x25);

                    String arg = null;
                    String key = keySpec;

                    if (pct != -1) {
                        arg = keySpec.substring(pct + 1);
                        key = keySpec.substring(0, pct);
                    }

                    String val = (String) strings.get(key);
                    if (pct != -1) val = val.replace("%s", arg);

                    locale = locale.substring(0, start)
                             + val
                             + locale.substring(start + 1 + keySpec.length());
                    i += val.length() - keySpec.length() - 1;
                    start = -1;
                }
            } else if (c == 0x23) {
                if (i == locale.length()) return locale;
                start = i;
            }

            i++;
        }

        return locale;
    }

    //-------------------------------------------------------------------------
    // Remember the last comment id for notifications.
    //-------------------------------------------------------------------------

    /**
     * Stores replyId as the last notified comment if it is newer, or always when reset is set.
     */
    private void markLastComment(int replyId, boolean reset) {
        if (reset || replyId > UApp.instance.getIntPref("LAST_COMMENT_NOTIFY", 0)) {
            UApp.instance.putIntPref("LAST_COMMENT_NOTIFY", replyId);

            if (replyId > UApp.instance.getIntPref("LAST_COMMENT_READEN", 0)) {
                UApp.instance.savedBytes = null;
            }

            Log2.log("last comment: " + replyId);
        }
    }

    //-------------------------------------------------------------------------
    // Database migration: move downloaded map files into the SQLite database.
    //-------------------------------------------------------------------------

    /**
     * Migrates downloaded map files from the old directory to the SQLite database.
     * @return false if there is nothing to migrate or the migration failed
     */
    static boolean migrateToDb(Handler handler, final Dialog dialog) {
        File dir = baseDir;
        if (dir == null) return false;

        baseDir = null; // prevent re-entrance
        Log2.log("migrate dwl maps to db");

        long startTime = System.currentTimeMillis();
        int copiedCount = 0;

        if (cachedNames != null) {
            final int total = cachedNames.length;

            for (String filename : cachedNames) {
                // Extract numeric ID from filename (e.g., "12345.blmap" → 12345).
                int groupId = 0;
                if (filename.endsWith(".blmap")) {
                    String idStr = filename.substring(0, filename.length() - 6);
                    try {
                        groupId = Integer.parseInt(idStr);
                    } catch (NumberFormatException ignored) {}
                }

                if (groupId > 0) {
                    File srcFile = new File(dir, filename);

                    if (srcFile.exists()) {
                        byte[] data = null;
                        try {
                            data = Util.readAllBytes(new BufferedInputStream(new FileInputStream(srcFile)));
                        } catch (IOException ignored) {}

                        if (data != null && data.length > 0) {
                            if (!UApp.instance.gameData.dbHelper.saveBody(groupId, data)) {
                                // Database save failed; rollback and disable DB mode.
                                Log2.log("migration failed");
                                UApp.instance.gameData.initialized = false;
                                UApp.instance.gameData.dbHelper.close();
                                DatabaseHelper.getDbFile(UApp.instance).delete();
                                UApp.instance.putBooleanPref("DWLMAPS_USE_DB_FAILED", true);
                                cachedNames = null;
                                UApp.instance.reportError(new Exception("dbDwlMaps migration failed"), false);
                                return false;
                            }

                            copiedCount++;
                            srcFile.delete();
                        }
                    }
                }

                // Periodic UI progress update.
                if (dialog != null && handler != null && copiedCount > 0 && copiedCount % 500 == 0) {
                    final int progress = copiedCount;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = String.valueOf(progress) + " / " + String.valueOf(total);
                            DialogUtil.setDialogMessage(dialog, msg);
                        }
                    });
                }
            }
        }

        long elapsed = System.currentTimeMillis() - startTime;
        Log2.log("migration success, copied: " + copiedCount + ", t: " + elapsed);
        Log2.log("db file sz: " + DatabaseHelper.getDbFile(UApp.instance).length());

        // Clean up old directory.
        Util.deleteRecursive(dir);
        cachedNames = null;

        return true;
    }

    //-------------------------------------------------------------------------
    // Clear the completion state of all groups and their puzzles.
    //-------------------------------------------------------------------------

    private void resetGroups() {
        for (int i = 0; i < groups.size(); i++) {
            PuzzleGroup g = (PuzzleGroup) groups.get(i);
            g.isComplete = false;

            for (int j = 0; j < g.puzzleList.size(); j++) {
                PuzzleEntry pe = (PuzzleEntry) g.puzzleList.get(j);
                pe.reset();
            }
        }
    }

    private int parseBlob(Context ctx, InputStream stream, boolean force, boolean strict, BlobFlags result) {
        if (DownloadedGroup.instance == null) return -1;

        // Reset counters.
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }

        Iterator it = favAuthors.iterator();
        while (it.hasNext()) {
            Author a = (Author) it.next();
            a.depth = 0;
        }

        boolean wasEmpty = !force && DownloadedGroup.instance.puzzleList.isEmpty();
        boolean shouldMerge = !force && !DownloadedGroup.instance.puzzleList.isEmpty();

        try {
            DataInputStream dis = new DataInputStream(stream);
            int magic = dis.readInt();

            if (magic != 444073137) return 1300;

            int format = dis.readInt();
            int ver = format & 0xffff;

            Log2.log("ver: " + ver);
            if (ver > 10) return 1301;
            if (ver < 9) return 1305;

            int rc = parseDwlStream(ctx, dis, force, strict, shouldMerge, format, ver, result);

            // The downloaded list was empty before and has been filled now.
            if (wasEmpty && !DownloadedGroup.instance.puzzleList.isEmpty()) {
                Achievements.resetAll(null);
            }

            return rc;
        } catch (Exception e) {
            catCount = 0;

            UApp.instance.putIntPref("LAST_DWLLIST_ACT_ID", 0);
            UApp.instance.reportError(e, false);
            return 1300;
        }
    }

    //-------------------------------------------------------------------------
    // Copy a user map into a standalone map file.
    //-------------------------------------------------------------------------

    // (importUserFile moved to ShareUtil.importUserFile, under the main version's types.)

    public static volatile int revision = 0;

    /**
     * Reads the download-list packets until a zero marker. Returns 0 on success, 1300 on a
     * malformed stream, or 1401 when {@code emptyOk} is set and no packet was read.
     */
    private int parseDwlStream(Context context, DataInputStream in, boolean initial, boolean emptyOk, boolean trackChanges, int flags, int serverVersion, BlobFlags blobFlags) throws IOException {
        boolean v10 = serverVersion >= 10;
        boolean hasNoSize = (flags & 0x00020000) != 0;
        int totalComments = hasNoSize ? in.readInt() : 0;
        DataInputStream ds = in;
        int packetCount = 0;
        byte[] strBuf = new byte[256];
        HashMap newItems = new HashMap();
        boolean isDirty = false;
        boolean hasNewMaps = false;
        boolean headerPatchApplied = false;
        // once a type 4 packet was seen, the following packets carry no buffer size, ids or trailer
        boolean hasNoBufSize = false;
        while (true) {
            int magic = in.readInt();
            if (magic == 0) {
                Logger.log("end");
                in.close();
                if (initial) {
                    mapCount = UApp.instance.getIntPref("LAST_DWLLIST_TIMESTAMP", 0);
                    catCount = UApp.instance.getIntPref("LAST_DWLLIST_ACT_ID", 0);
                }
                if (headerPatchApplied) {
                    rebuildSortIndex();
                    rebuildRateIndex();
                }
                if (!initial && totalComments > 0) {
                    markLastComment(totalComments, hasNewMaps);
                }
                if (blobFlags != null && !initial) {
                    if (hasNewMaps) {
                        blobFlags.addedNew = true;
                    } else if (isDirty) {
                        blobFlags.forced = true;
                    }
                }
                return emptyOk && packetCount == 0 ? 1401 : 0;
            }
            if (magic != 0x1A7804B1) {
                return 1300;
            }
            int header = in.readInt();
            long time = System.currentTimeMillis();
            int type = (header >>> 24) & 0x0F;
            Logger.log("packet: " + packetCount + " type: " + type);
            if (type > 5) {
                in.close();
                return 1300;
            }
            if (type == 4) {
                hasNoBufSize = true;
            }
            int bufSize = 0;
            if (!hasNoBufSize) {
                bufSize = in.readInt();
                Logger.log("bufSz: " + bufSize);
            }
            if (bufSize < 0) {
                in.close();
                return 1300;
            }
            int compression = (header & 0x00010000) != 0 ? 1 : 0;
            if (compression != 0) {
                byte[] zbytes = readBlock(in, bufSize);
                ByteArrayInputStream zbufs = new ByteArrayInputStream(zbytes);
                ds = new DataInputStream(new BufferedInputStream(new InflaterInputStream(zbufs, new Inflater(true))));
            }
            int lastAid = 0;
            int lastTs = 0;
            boolean forceStore = false;
            switch (type) {
                case (1): {
                    // fall through
                }
                case (4): {
                    if (!initial) {
                        for (PuzzleEntry entry : (ArrayList<PuzzleEntry>) DownloadedGroup.instance.puzzleList) {
                            ((DownloadedPuzzle) entry).flags2 |= 32;
                        }
                    }
                    if (!hasNoBufSize) {
                        lastAid = ds.readInt();
                        lastTs = ds.readInt();
                        forceStore = true;
                    }
                    int total = ds.readInt();
                    Logger.log("puzzles:" + total);
                    int id = 0;
                    int added = 0;
                    int firstByte = 0;
                    for (int i = 0; i < total; i++) {
                        int partPresent = ds.readByte();
                        int offsetType = partPresent & 0x03;
                        if (offsetType == 0) {
                            id++;
                        } else if (offsetType == 1) {
                            id += 2;
                        } else if (offsetType == 2) {
                            id += ds.readByte() & 0xff;
                        } else {
                            int shortId = ds.readShort() & 0xffff;
                            id = shortId;
                            if ((shortId & 0x8000) != 0) {
                                id = ((shortId & 0x7fff) << 8) | (ds.readByte() & 0xff);
                            }
                        }
                        int foh = ds.readInt();
                        int enabled = (foh >>> 30) & 0x01;
                        int lang1 = foh & 0xff;
                        int lang2 = foh >>> 8;
                        int lang = lang2 & 0xff;
                        int l1 = lang & 0x30;
                        int l2 = lang & 0xcf;
                        int width = (foh >>> 16) & 0x7f;
                        int height = (foh >>> 23) & 0x7f;
                        byte av = 0;
                        short qRaw = 0;
                        byte cRaw = 0;
                        if (v10) {
                            int scq = ds.readInt();
                            qRaw = (short) (scq & 0xffff);
                            cRaw = (byte) ((scq >>> 16) & 0xff);
                            av = (byte) ((scq >>> 24) & 0xff);
                        } else {
                            qRaw = (short) ds.readShort();
                            cRaw = (byte) ds.readByte();
                        }
                        if (l1 == 0) {
                            firstByte = ds.readInt();
                        } else if (l1 == 16) {
                            firstByte += (ds.readByte() & 0xff) | ((ds.readByte() & 0xff) << 8) | ((ds.readByte() & 0xff) << 16);
                        } else if (l1 == 32) {
                            firstByte += ds.readShort() & 0xffff;
                        } else {
                            firstByte += ((ds.readByte() & 0xff) | ((ds.readByte() & 0xff) << 8) | ((ds.readByte() & 0xff) << 16)) - 0x00ffffff;
                        }
                        int extraFlagsRaw6 = firstByte & 0xfffffff0;
                        int metaBits12 = ((firstByte & 0x0f)) << 8 | l2;
                        String authorHash;
                        if ((partPresent & 0x04) != 0) {
                            int crossId = ds.readShort() & 0xffff;
                            if ((crossId & 0x8000) != 0) {
                                crossId = ((crossId & 0x7FFF) << 8) | (ds.readByte() & 0xff);
                            }
                            DownloadedPuzzle crossPuzzle = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(crossId);
                            authorHash = crossPuzzle.getAuthor();
                        } else {
                            authorHash = Util.readStringWithBuffer(ds, strBuf);
                        }
                        short owner = 0;
                        if ((partPresent & 0x08) != 0) {
                            int ognb1 = ds.readByte() & 0xff;
                            if (ognb1 < 32) {
                                if (ognb1 >= languageCodes.length) {
                                    return 1300;
                                }
                                String l = languageCodes[ognb1];
                                owner = UApp.packLanguageCode(l);
                            } else {
                                int ownb2 = ds.readByte() & 0xff;
                                owner = (short) ((ognb1 << 8) | ownb2);
                            }
                        }
                        String author = null;
                        if ((partPresent & 0x10) != 0) {
                            if ((partPresent & 0x20) != 0) {
                                int crossId = ds.readShort() & 0xffff;
                                if ((crossId & 0x8000) != 0) {
                                    crossId = ((crossId & 0x7FFF) << 8) | (ds.readByte() & 0xff);
                                }
                                DownloadedPuzzle crossPuzzle = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(crossId);
                                author = crossPuzzle.getTitle();
                            } else {
                                author = Util.readStringWithBuffer(ds, strBuf);
                            }
                        }
                        String key;
                        if ((partPresent & 0x40) != 0) {
                            int crossId = ds.readShort() & 0xffff;
                            if ((crossId & 0x8000) != 0) {
                                crossId = ((crossId & 0x7FFF) << 8) | (ds.readByte() & 0xff);
                            }
                            DownloadedPuzzle crossPuzzle = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(crossId);
                            key = crossPuzzle.getKey();
                        } else {
                            key = Util.readStringWithBuffer(ds, strBuf);
                        }
                        int extraflags = 0, rating = 0;
                        if ((partPresent & 0x80) != 0) {
                            int raw = ds.readByte();
                            extraflags = raw & 0xff;
                            if ((raw & 0x80) != 0) {
                                extraflags = raw & 0x7f;
                                rating = ds.readByte() & 0xff;
                            }
                        }
                        int flags6 = DownloadedPuzzle.packFlags(lang1, extraflags, rating);
                        DownloadedPuzzle dwlItem;
                        boolean isNew;
                        boolean oldEnabled = false, oldLocked = false;
                        if (initial) {
                            isNew = true;
                            dwlItem = DownloadedGroup.instance.getDefaultPuzzle();
                            dwlItem.mapId = id;
                        } else {
                            dwlItem = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(id);
                            if (dwlItem != null) {
                                isNew = false;
                                oldEnabled = dwlItem.isEnabled();
                                oldLocked = dwlItem.isLocked();
                            } else {
                                dwlItem = (DownloadedPuzzle) DownloadedGroup.instance.itemsByName.get(id);
                                if (dwlItem != null) {
                                    dwlItem.flags &= 0xbfffffff;
                                    DownloadedGroup.instance.extraPuzzles.remove(dwlItem);
                                    DownloadedGroup.instance.itemsByName.remove(dwlItem.mapId);
                                } else {
                                    dwlItem = DownloadedGroup.instance.getDefaultPuzzle();
                                    dwlItem.mapId = id;
                                }
                                isNew = true;
                            }
                        }
                        if (isNew) {
                            DownloadedGroup.instance.appendItem(dwlItem);
                            added++;
                        }
                        authorHash = authorHash.intern();
                        key = key.intern();
                        if (author != null) {
                            author = author.intern();
                        }
                        dwlItem.flags2 = flags6;
                        dwlItem.setFlagBit24(enabled == 1);
                        dwlItem.setColorBits(metaBits12);
                        dwlItem.setSize(width, height);
                        dwlItem.qualityRaw = qRaw;
                        dwlItem.clarityRaw = cRaw;
                        dwlItem.speedRaw = av;
                        dwlItem.extraFlags = extraFlagsRaw6;
                        dwlItem.setOwnerId(owner);
                        dwlItem.setAuthor(authorHash);
                        dwlItem.setTitle(author);
                        dwlItem.setKey(key);
                        if (trackChanges && (isNew || oldEnabled != dwlItem.isEnabled()
                                || oldLocked != dwlItem.isLocked())) {
                            int bitmask2 = !dwlItem.isEnabled() ? 7 : dwlItem.isLocked() ? 6 : dwlItem.isOpaque() ? 1 : 0;
                            counts[bitmask2]++;
                            if (isNew) {
                                Author author2 = (Author) authorIndex.get(key);
                                if (author2 != null) {
                                    author2.depth++;
                                    counts[8]++;
                                    bitmask2 |= 0x100;
                                }
                            }
                            if (newItems.size() < 100) {
                                int oldBitmask = isNew ? 0x80 : !oldEnabled ? 7 : oldLocked ? 6 : dwlItem.isOpaque() ? 1 : 0;
                                newItems.put(dwlItem, (oldBitmask << 8) | bitmask2);
                            }
                        }
                    }
                    int act = 0;
                    if (!initial) {
                        for (Iterator iterator = DownloadedGroup.instance.puzzleList.iterator(); iterator.hasNext(); ) {
                            DownloadedPuzzle item2 = (DownloadedPuzzle) iterator.next();
                            if ((item2.flags2 & 0x20) != 0) {
                                DownloadedGroup.instance.itemsById.remove(item2.mapId);
                                iterator.remove();
                                DownloadedGroup.instance.addPuzzle(item2);
                                act++;
                            }
                        }
                    }
                    Logger.log("dwl list updated, add: " + added + " del: " + act);
                    hasNewMaps = true;
                    break;
                }
                case (3): {
                    lastTs = ds.readInt();
                    int total = ds.readInt();
                    boolean delta = (header & 0x01) != 0;
                    int id = 0, changed = 0;
                    for (int i = 0; i < total; i++) {
                        int factor;
                        if (delta) {
                            factor = ds.readByte() & 0xff;
                            if (factor < 0xff) {
                                id += factor;
                            } else {
                                int shortId = ds.readShort() & 0xffff;
                                id = shortId;
                                if ((shortId & 0x8000) != 0) {
                                    id = ((shortId & 0x7fff) << 8) | (ds.readByte() & 0xff);
                                }
                            }
                        } else {
                            int shortId = ds.readShort() & 0xffff;
                            id = shortId;
                            if ((shortId & 0x8000) != 0) {
                                id = ((shortId & 0x7fff) << 8) | (ds.readByte() & 0xff);
                            }
                        }
                        short qRaw;
                        byte cRaw, av;
                        if (v10) {
                            int scq = ds.readInt();
                            qRaw = (short) (scq & 0xffff);
                            cRaw = (byte) ((scq >>> 16) & 0xff);
                            av = (byte) ((scq >>> 24) & 0xff);
                        } else {
                            qRaw = (short) ds.readShort();
                            cRaw = (byte) ds.readByte();
                            av = 0;
                        }
                        DownloadedPuzzle item = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(id);
                        if (item == null) {
                            continue;
                        }
                        if ((item.qualityRaw != qRaw && qRaw != 0)
                                || (item.clarityRaw != cRaw && cRaw != 0)
                                || (item.speedRaw != av && av != 0)) {
                            item.qualityRaw = qRaw;
                            item.clarityRaw = cRaw;
                            item.speedRaw = av;
                            changed++;
                        }
                    }
                    if (changed > 0) {
                        isDirty = true;
                    }
                    Logger.log("ratings patch: " + total + ", changed: " + changed);
                    break;
                }
                case (5): {
                    int id;
                    for (int k = 0; k < 2; k++) {
                        ((HashMap) DownloadedGroup.instance.groupMaps.get(k)).clear();
                    }
                    for (int k2 = 0; k2 < 4; k2++) {
                        int total2 = ds.readByte() & 0xff;
                        if (total2 > 100) {
                            return 1300;
                        }
                        DownloadedGroup.instance.groupCounts[k2] = new int[total2];
                        for (int i2 = 0; i2 < total2; i2++) {
                            int shortId2 = ds.readShort() & 0xffff;
                            id = shortId2;
                            if (id == 0) {
                                return 1300;
                            }
                            if ((shortId2 & 0x8000) != 0) {
                                id = ((shortId2 & 0x7FFF) << 8) | (ds.readByte() & 0xff);
                            }
                            DownloadedGroup.instance.groupCounts[k2][i2] = id;
                            ((HashMap) DownloadedGroup.instance.groupMaps.get(k2 / 2)).put(id, i2 + 1);
                        }
                    }
                    isDirty = true;
                    headerPatchApplied = true;
                    break;
                }
                case (2): {
                    HashMap changedItems = new HashMap();
                    lastAid = ds.readInt();
                    int total2 = ds.readInt();
                    int act2 = 0;
                    int act3 = 0;
                    for (int i3 = 0; i3 < total2; i3++) {
                        int flags3 = ds.readByte();
                        int type2 = flags3 & 0x3F;
                        int action = ds.readShort() & 0xffff;
                        if ((action & 0x8000) != 0) {
                            action = ((action & 0x7FFF) << 8) | (ds.readByte() & 0xff);
                        }
                        short qRaw = 0;
                        byte cRaw = 0;
                        byte av2 = 0;
                        if (type2 == 1 || type2 == 3 || type2 == 4 || type2 == 33) {
                            if (v10) {
                                int scq2 = ds.readInt();
                                av2 = (byte) ((scq2 >>> 24) & 0xff);
                                qRaw = (short) (scq2 & 0xffff);
                                cRaw = (byte) ((scq2 >>> 16) & 0xff);
                            } else {
                                qRaw = (short) ds.readShort();
                                cRaw = (byte) ds.readByte();
                            }
                        }
                        int rating2 = 0;
                        int bits = 0;
                        if ((type2 == 1 || type2 == 3 || type2 == 4 || type2 == 34) && ((flags3 & 0x80) != 0)) {
                            int raw2 = ds.readByte();
                            rating2 = raw2 & 0xff;
                            if ((raw2 & 0x80) != 0) {
                                bits = ds.readByte() & 0xff;
                                rating2 = raw2 & 0x7f;
                            }
                        }
                        DownloadedPuzzle item2 = null;
                        boolean oldEnabled = false;
                        boolean oldLocked = false;
                        boolean isNew3 = false;
                        if ((flags3 & 0x20) != 0) {
                            if (type2 == 34) {
                                DownloadedPuzzle target = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(action);
                                if (target != null) {
                                    target.setGroups(rating2, bits);
                                }
                            } else if (type2 == 35) {
                                DownloadedPuzzle target = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(action);
                                if (target != null) {
                                    if ((flags3 & 0x80) != 0) {
                                        target.flags2 |= 0x80;
                                    } else {
                                        target.flags2 &= ~0x80;
                                    }
                                }
                            } else if (type2 == 33) {
                                int rawFlags = ds.readByte();
                                int efh = ds.readInt() & 0xfffffff0;
                                item2 = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(action);
                                if (item2 != null) {
                                    oldEnabled = item2.isEnabled();
                                    oldLocked = item2.isLocked();
                                    item2.flags2 = (item2.flags2 & 0xFFFFFF00) | (rawFlags & 0xFF);
                                    item2.qualityRaw = qRaw;
                                    item2.clarityRaw = cRaw;
                                    item2.speedRaw = av2;
                                    item2.extraFlags = efh;
                                }
                            } else if (type2 == 32) {
                                DownloadedPuzzle removed = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.remove(action);
                                if (removed != null) {
                                    DownloadedGroup.instance.puzzleList.remove(removed);
                                    DownloadedGroup.instance.addPuzzle(removed);
                                    act2++;
                                    if (trackChanges) {
                                        Integer bitmask3 = null;
                                        if (newItems.size() > 0 && newItems.size() < 100) {
                                            bitmask3 = (Integer) newItems.remove(removed);
                                        }
                                        if (bitmask3 == null) {
                                            bitmask3 = (Integer) changedItems.remove(removed);
                                        }
                                        if (bitmask3 != null) {
                                            if ((bitmask3 & 0x0100) != 0) {
                                                bitmask3 &= 0xff;
                                                Author author3 = (Author) authorIndex.get(removed.getKey());
                                                if (author3 != null) {
                                                    author3.depth--;
                                                    counts[8]--;
                                                }
                                            }
                                            bitmask3 &= 0xf;
                                            counts[bitmask3]--;
                                            Logger.log("map born and die in:" + removed.getDisplayName() + " from: " + bitmask3);
                                        }
                                    }
                                }
                            }
                        } else {
                            byte l1h = ds.readByte();
                            int ef = 0;
                            String key2 = null;
                            short owner2 = 0;
                            String title2 = null;
                            int extraflags2 = 0;
                            int lang1 = 0;
                            int lang2 = 0;
                            int metaBits = 0;
                            int extraFlagsRaw = 0;
                            int width = 0;
                            int height = 0;
                            if (type2 != 2) {
                                lang1 = l1h & 1;
                                byte l2h = ds.readByte();
                                lang2 = l2h & 0xff;
                                width = ds.readByte() & 0xff;
                                height = ds.readByte() & 0xff;
                                ef = ds.readByte() & 0xff;
                                metaBits = ds.readInt();
                                extraflags2 = DownloadedPuzzle.packFlags(ef, rating2, bits);
                                key2 = Util.readStringWithBuffer(ds, strBuf);
                                extraFlagsRaw = metaBits & ~0x0000000F;
                                metaBits = lang2 | ((metaBits & 0x0000000F) << 8);
                            }
                            String authorHash2 = Util.readStringWithBuffer(ds, strBuf);
                            if ((l1h & 0x0040) != 0) {
                                if ((l1h & 0x0080) != 0) {
                                    int h = ds.readByte();
                                    int hbyte1 = h & 0xff;
                                    if (hbyte1 >= languageCodes.length) {
                                        return 1300;
                                    }
                                    String langHash = languageCodes[hbyte1];
                                    owner2 = UApp.packLanguageCode(langHash);
                                } else {
                                    int cat2 = ds.readByte();
                                    int ogb1 = cat2 & 0xff;
                                    int ognb2 = ds.readByte() & 0xff;
                                    owner2 = (short) (ogb1 << 8 | ognb2);
                                }
                            }
                            if ((l1h & 0x0020) != 0) {
                                title2 = Util.readStringWithBuffer(ds, strBuf);
                            }
                            if (type2 != 2) {
                                item2 = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(action);
                                if (item2 == null) {
                                    item2 = (DownloadedPuzzle) DownloadedGroup.instance.itemsByName.get(action);
                                    if (item2 != null) {
                                        item2.flags &= 0xbfffffff;
                                        DownloadedGroup.instance.extraPuzzles.remove(item2);
                                        DownloadedGroup.instance.itemsByName.remove(item2.mapId);
                                    } else {
                                        item2 = DownloadedGroup.instance.getDefaultPuzzle();
                                    }
                                    item2.mapId = action;
                                    DownloadedGroup.instance.appendItem(item2);
                                    isNew3 = true;
                                    act3++;
                                } else if (trackChanges) {
                                    oldEnabled = item2.isEnabled();
                                    oldLocked = item2.isLocked();
                                    Integer bitmask22 = (Integer) changedItems.remove(item2);
                                    if (bitmask22 != null) {
                                        if ((bitmask22 & 0x0100) != 0) {
                                            bitmask22 &= 0xff;
                                        }
                                        counts[bitmask22]--;
                                        Logger.log("map re-moved:" + item2.getDisplayName() + " from: " + bitmask22);
                                    }
                                }
                                item2.flags2 = extraflags2;
                                item2.setFlagBit24(lang1 == 1);
                                item2.setColorBits(metaBits);
                                item2.setSize(width, height);
                                item2.extraFlags = extraFlagsRaw;
                                item2.qualityRaw = qRaw;
                                item2.clarityRaw = cRaw;
                                item2.speedRaw = av2;
                                item2.setOwnerId(owner2);
                                item2.setAuthor(authorHash2);
                                item2.setTitle(title2);
                                item2.setKey(key2);
                            } else {
                                DownloadedPuzzle target = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(action);
                                if (target != null) {
                                    target.setOwnerId(owner2);
                                    target.setAuthor(authorHash2);
                                    target.setTitle(title2);
                                }
                            }
                        }
                        if (trackChanges && item2 != null && (isNew3 || oldEnabled != item2.isEnabled() || oldLocked != item2.isLocked())) {
                            int bitmask2b = !item2.isEnabled() ? 7 : item2.isLocked() ? 6 : item2.isOpaque() ? 1 : 0;
                            if (!isNew3 && newItems.size() > 0 && newItems.size() < 100) {
                                Integer prevBitmask2 = (Integer) newItems.remove(item2);
                                if (prevBitmask2 != null) {
                                    int oldBitmask2b = !oldEnabled ? 7 : oldLocked ? 6 : item2.isOpaque() ? 1 : 0;
                                    if (bitmask2b != ((prevBitmask2.intValue() >>> 8) & 0x0f) || oldBitmask2b != (prevBitmask2 & 0x0f)) {
                                        counts[bitmask2b]++;
                                    } else {
                                        counts[oldBitmask2b]--;
                                    }
                                } else {
                                    counts[bitmask2b]++;
                                }
                            } else {
                                counts[bitmask2b]++;
                            }
                            if (isNew3) {
                                Author author3b = (Author) authorIndex.get(item2.getKey());
                                if (author3b != null) {
                                    author3b.depth++;
                                    counts[8]++;
                                    bitmask2b |= 0x0100;
                                }
                            }
                            changedItems.put(item2, bitmask2b);
                        }
                    }
                    if (total2 > 0) {
                        isDirty = true;
                    }
                    Logger.log("dwl list updated, recs: " + total2 + ", add: " + act3 + ", del: " + act2);
                    break;
                }
            }
            if (compression != 0) {
                ds.close();
            }
            ds = in;
            if (!hasNoBufSize) {
                in.skipBytes(16);
            }
            if (!initial) {
                UApp.instance.beginPrefBatch();
                if (catCount < lastAid || forceStore) {
                    catCount = lastAid;
                    UApp.instance.putIntPref("LAST_DWLLIST_ACT_ID", lastAid);
                    Logger.log("last_aid: " + catCount);
                }
                if (mapCount < lastTs || forceStore) {
                    mapCount = lastTs;
                    UApp.instance.putIntPref("LAST_DWLLIST_TIMESTAMP", lastTs);
                    Logger.log("last_ts: " + lastTs);
                }
                UApp.instance.commitPrefBatch();
            }
            Logger.log("time: " + (System.currentTimeMillis() - time));
            packetCount++;
        }
    }

    private static byte[] readBlock(DataInputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 65536));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    private static final String FILE_FAV = "favs.dat";
    private static final String FILE_DEFERRED = "deferred.dat";
    private static final String FILE_TRASH = "trash.dat";
    private static final String FILE_DWL_LIST = "dwllist.dat";

    public static final char PUZZLE_PATH_SEPARATOR = '/';

    private static final int FILEHEADER_MAGIC = 0x1A81CD45;

    public static class CachedBitmap {
        public Bitmap bitmap;
        public int offsetX;
        public int height;
        public int cellWidth, cellHeight;

        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    public static boolean updateFileHeader(Context context, UserPuzzle puzz) {
        if(TextUtils.isEmpty(puzz.path))
            return false;
        File dataDir = getDataDir(true);
        if (dataDir == null)
            return false;
        String fileName = puzz.path + ".ujc";
        File file = new File(dataDir, fileName);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                int data = raf.readInt();
                if(data != FILEHEADER_MAGIC)
                    return false;
                int foo = raf.readInt() & 0xffff; //version
                if(foo != 1 && foo != 0)
                    return false;
                raf.readInt();
                //write color
                raf.writeInt(puzz.getColor());
            } finally {
                raf.close();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    private void rebuildSortIndex() {
        if(mapCount == 0)
            return;
        HashMap groupMap = (HashMap) DownloadedGroup.instance.groupMaps.get(2);
        groupMap.clear();
        for(int i = 0; i < 2; i++) {
            boolean sortedByAuthor = i == 1;
            ArrayList items = new ArrayList();
            addGroupItems(items, sortedByAuthor);
            for(int j = 0; j < items.size(); j++) {
                groupMap.put(((DownloadedPuzzle) items.get(j)).mapId, j + 1);
            }
        }
    }

    void moveSortItem(String author, int toIndex) {
        for(int i = 0; i < favAuthors.size(); ++i) {
            Author item = (Author) favAuthors.get(i);
            if(Util.equalsOrBothEmpty(author, item.name)) {
                item = (Author)favAuthors.remove(i);
                if(toIndex < 0 || toIndex > favAuthors.size())
                    toIndex = favAuthors.size();
                favAuthors.add(toIndex, item);
                saveFavAuthors();
                break;
            }
        }
    }

    boolean swapSortItems(int oldIndex, int newIndex) {
        if(oldIndex == newIndex || oldIndex < 0 || newIndex < 0 || oldIndex >= favAuthors.size() || newIndex >= favAuthors.size())
            return false;
        Author item = (Author)favAuthors.remove(oldIndex);
        favAuthors.add(newIndex, item);
        saveFavAuthors();
        return true;
    }

    public void clearAllProgress() {
        int cleaned = 0;
        for(int i = 0; i < groups.size(); ++i) {
            for(PuzzleEntry puzz : (ArrayList<PuzzleEntry>)((PuzzleGroup)groups.get(i)).puzzleList) {
                if(puzz.isStandard())
                    continue;
                if(puzz.isDefaultMode())
                    puzz.deleteFiles();
                puzz.setLegendType(0);
                puzz.setModified();
                ++cleaned;
            }
        }
        if(cleaned > 0) {
            Achievements.resetAll(null);
            UApp.instance.gameData.saveProgress(true, -5, false, false);
        }
        UApp.instance.syncManager.update();
    }

    public PuzzleGroup findGroup(String category) {
        return (PuzzleGroup)categoriesByKey.get(category);
    }

    public void resetOtherStarted() {
        String firstPuzzleName = UApp.instance.getStringPref("CONTINUE_PUZZLE", null);
        PuzzleEntry firstPuzzle = Util.isEmptyString(firstPuzzleName) ? null : UApp.instance.gameData.findPuzzle(firstPuzzleName);
        int cleaned = 0;
        for(Object o : groups) {
            PuzzleGroup group = (PuzzleGroup)o;
            if(group.isRemovable())
                continue;
            for(PuzzleEntry puzz : (ArrayList<PuzzleEntry>)group.puzzleList) {
                if(puzz == firstPuzzle || !puzz.isDefaultMode() || !puzz.isCompleted())
                    continue;
                puzz.setLegendType(0);
                puzz.setLegendState(0, false);
                puzz.deleteFiles();
                ++cleaned;
            }
        }
        if(cleaned > 0)
            UApp.instance.gameData.saveProgress(true, -7, false, false);
    }

    public int clearSolvedMarks() {
        int cleaned = 0;
        for(Object o : groups) {
            for(PuzzleEntry puzz : (ArrayList<PuzzleEntry>)((PuzzleGroup)o).puzzleList) {
                if(!puzz.isSaved() || !puzz.isStandard())
                    continue;
                puzz.reinitialize();
                ++cleaned;
            }
        }
        if(cleaned > 0) {
            Achievements.resetAll(null);
            UApp.instance.gameData.saveProgress(true, -6, false, false);
        }
        return cleaned;
    }

    public PuzzleEntry findPuzzle(String path) {
        if(TextUtils.isEmpty(path))
            return null;
        int start = path.indexOf(MapRegistry.PUZZLE_PATH_SEPARATOR);
        if(start == -1)
            return null;
        String category = path.substring(0, start);
        PuzzleGroup group = findGroup(category);
        if(group == null)
            return null;
        return group.findByPath(path.substring(start+1));
    }

    public int getPromptLevel(PuzzleEntry puzz) {
        if(getRecentStatus(puzz) == 0)
            return 0;
        String key = puzz.getDescription();
        for(int i = 0; i < completed.size(); ++i) {
            CompletedRecord record = (CompletedRecord)completed.get(i);
            if(Util.equalsOrBothEmpty(key, record.key)) {
                // among the last 500 records
                if(i > completed.size() - 500)
                    return 0;
                if(record.count != 0) {
                    long age = System.currentTimeMillis()/1000 - (((long)record.count) & 0xFFFFFFFFL);
                    if(age < 1296000L) // 15 days
                        return 0;
                    if(age < 2592000L) // 30 days
                        return 2;
                }
                return 1;
            }
        }
        return 1;
    }

    boolean saveProgress(boolean background, int authorCode, boolean prompted, boolean isFavorite) {
        Log2.log("saveProgress: " + background);
        ProgressSaveTask proc = createSaveTask(authorCode, prompted);
        if(proc == null)
            return false;
        if(isFavorite)
            proc.onDone = GameState.instance.getSaveCallback();
        if(background)
            UApp.instance.getMainSession().post(proc);
        else
            proc.run();
        return true;
    }

    public DownloadedGroup getLocalGroup() {
        return DownloadedGroup.instance;
    }

    public BuiltinGroup getUserGroup() {
        return BuiltinGroup.instance;
    }

    public int importBlob(Context context, byte[] data) {
        int headerStatus = readHeaderStatus(new ByteArrayInputStream(data));
        if(headerStatus != 0)
            return headerStatus;
        BlobFlags flags = new BlobFlags();
        int resultStatus = parseBlob(context, new ByteArrayInputStream(data), false, true, flags);
        if(resultStatus == 1401) {
            UApp.instance.putLongPref("last_dwllist_time", System.currentTimeMillis());
            return resultStatus;
        }
        if(resultStatus == 0) try {
            if(flags.addedNew) {
                OutputStream ostr = UApp.instance.openFileOutput(FILE_DWL_LIST, 0);
                try {
                    ostr.write(data);
                } finally {
                    ostr.close();
                }
                Log2.log("blob saved");
            } else if(flags.forced) {
                removeBlob();
            }
            UApp.instance.putLongPref("last_dwllist_time", System.currentTimeMillis());
        }catch(IOException e) { UApp.instance.reportError(e, false); }
        return resultStatus;
    }

    public boolean saveUserPuzzle(Context context, UserPuzzle puzz, PuzzleUtil.Board board) {
        boolean isNew = TextUtils.isEmpty(puzz.path);
        boolean multiColor;
        int colorCount;
        boolean newColors;
        if(board.colored) {
            multiColor = board.isMultiColor();
            int[] colors = board.colors;
            colorCount = colors.length;
            newColors = multiColor || colors.length > 10 || !PuzzleUtil.isDefaultPalette(colors);
            Log2.log("new colors: " + newColors);
        } else {
            multiColor = false;
            newColors = false;
            colorCount = 0;
        }
        puzz.setFlag(64, multiColor);
        puzz.setFlag(128, newColors);
        // color count is kept in bits 8..11
        puzz.flags = (puzz.flags & ~0xf00) | ((colorCount << 8) & 0xf00);
        if(isNew) {
            String fileName = newPuzzleFileName(puzz);
            if(TextUtils.isEmpty(fileName)) {
                UApp.showToast(context, ResourceIds3.saveFailed, true);
                return false;
            }
            puzz.path = fileName;
        }
        puzz.setSize(board.width, board.height);
        boolean saved = writeUserMapWithBitmap(context, puzz, board);
        if(saved) {
            if(isNew) {
                UserPuzzle item = BuiltinGroup.instance.getDefaultPuzzle();
                item.copyFrom(puzz);
                BuiltinGroup.instance.addItem(item, true);
                saveUserMap();
            } else {
                UserPuzzle item = BuiltinGroup.instance.findByPath(puzz.path);
                if(item != null) {
                    item.copyFrom(puzz);
                    item.invalidate();
                    item.deleteFiles();
                }
            }
            UApp.showToast(context, ResourceIds3.saveDone, false);
            new BackupManager(context).dataChanged();
        } else {
            if(isNew)
                puzz.path = null;
            UApp.showToast(context, ResourceIds3.saveFailed, true);
        }
        return saved;
    }

    int loadUserPuzzles(boolean importing) {
        if(BuiltinGroup.instance == null)
            return 0;
        File file = getDataDir(false);
        if(file == null)
            return 0;
        String[] files = file.list();
        if(files == null || files.length == 0)
            return 0;
        ArrayList fileList = new ArrayList();
        //filter by extension and validate file
        for (String filename : files) {
            if (filename.endsWith(".ujc") && new File(file, filename).isFile()) {
                fileList.add(filename);
            }
        }
        Collections.sort(fileList);
        //manual sort
        ArrayList orderList = listUserFiles(true);
        if(orderList != null && !orderList.isEmpty()) {
            Collections.reverse(orderList);
            //remove absent items
            for(int i = 0; i < orderList.size(); ) {
                String item = (String)orderList.get(i);
                if(fileList.contains(item))
                    ++i;
                else
                    orderList.remove(i);
            }
            //add new items at the end
            for(int i = 0; i < fileList.size(); ++i) {
                String item = (String)fileList.get(i);
                if(!orderList.contains(item))
                    orderList.add(item);
            }
            fileList = orderList;
        }

        int imported = 0;
        String uniqueKey;
        for(int i = 0; i < fileList.size(); ++i) {
            String filename = (String)fileList.get(i);
            int hasExt = filename.lastIndexOf(".");
            uniqueKey = hasExt == -1 ? filename : filename.substring(0, hasExt);

            if(BuiltinGroup.instance.findByPath(uniqueKey) != null)
                continue; // already included
            File puzzFile = new File(file, filename);
            try {
                DataInputStream dp = new DataInputStream(new BufferedInputStream(new FileInputStream(puzzFile)));
                try {
                    if (dp.readInt() != FILEHEADER_MAGIC)
                        continue;
                    int version = dp.readInt() & 0xffff;
                    if (version > 1)
                        continue;
                    dp.readInt();
                    UserPuzzle puz = BuiltinGroup.instance.getDefaultPuzzle();
                    puz.path = uniqueKey;
                    puz.setColorBits(dp.readInt());
                    int flag24 = dp.readInt();
                    int cols = dp.readInt();
                    int rows = dp.readInt();
                    puz.setFlagBit24(flag24 == 1);
                    puz.setSize(cols, rows);

                    if(version > 0) {
                        puz.setTitle(Util.readString(dp));
                        puz.setAuthor(Util.readString(dp));
                        puz.setKey(Util.readString(dp));
                        Util.readString(dp);
                    }else{
                        puz.setTitle(dp.readUTF());
                        puz.setAuthor(dp.readUTF());
                        puz.setKey(dp.readUTF());
                        dp.readUTF();
                    }

                    BuiltinGroup.instance.addItem(puz, true);
                    ++imported;
                } finally {
                    dp.close();
                }
            } catch (Exception e) {
                Log2.log("user map discarded: " + filename);
            }
        }
        if(importing || imported <= 0)
            return imported;
        saveUserMap();
        return imported;
    }

    public void sendRating(Context context, DownloadedPuzzle puzz, int r1, int r2, int r3) {
        if(r1 == 0 && r2 == 0 && r3 == 0)
            return;
        if(r1 < -1 || r1 > 6 || r2 < 0 || r2 > 5 || r3 < 0 || r3 > 5)
            return;
        CellBounds rating = null;
        for(Object o : builtinGroups) {
            CellBounds item = (CellBounds)o;
            if(item.code == puzz.mapId) {
                rating = item;
                break;
            }
        }
        if(rating != null) {
            // only changed values are sent
            if(r1 == rating.r1)
                r1 = 0;
            else if(r1 != 0)
                rating.r1 = r1;
            if(r2 == rating.r2)
                r2 = 0;
            else if(r2 != 0)
                rating.r2 = r2;
            if(r3 == rating.r3)
                r3 = 0;
            else if(r3 != 0)
                rating.r3 = r3;
            if(r1 == 0 && r2 == 0 && r3 == 0)
                return;
            builtinGroups.remove(rating);
            builtinGroups.add(rating);
        } else {
            rating = new CellBounds();
            rating.set(puzz.mapId, r1, r2, r3);
            builtinGroups.add(rating);
            if(builtinGroups.size() > 100)
                builtinGroups.remove(0);
        }
        rating.pending = true;
        refreshVotes();
        if(rating.tag != null)
            return;
        // If other ratings are still waiting unsent, a batch send runs instead of a single request.
        if(hasPendingRating(rating)) {
            sendVotes(context, false);
            return;
        }
        ArrayList params = new ArrayList();
        params.add(new NetRequest.Param("id", puzz.getIdString()));
        params.add(new NetRequest.Param("r1", String.valueOf(r1)));
        params.add(new NetRequest.Param("r2", String.valueOf(r2)));
        params.add(new NetRequest.Param("r3", String.valueOf(r3)));
        params.add(new NetRequest.Param("uid", UApp.getUserId()));
        rating.tag = params;
        final CellBounds sent = rating;
        NetRequest.send(UApp.RATE_URL, params, null, null, false, new NetRequest.Listener() {
            @Override
            public void onResult(NetRequest request, int result, byte[] data, String message) {
                sent.tag = null;
                Log2.log("send rating result: " + result);
                if(result == 0) {
                    sent.pending = false;
                    MapRegistry.this.refreshVotes();
                }
            }
        });
    }

    ProgressSaveTask createSaveTask(int code, boolean silent) {
        if(groups.isEmpty() || UApp.instance.saveBlocker != null)
            return null;
        if(!silent) {
            synchronized ("Prefs_info") {
                revision++;
                UApp.instance.getSharedPreferences("Prefs_info", 0).edit().putInt("ASYNC_SAVE_STARTED", revision).apply();
            }
        }
        byte[] data = serializeLibraries();
        // rotate between 5 progress files
        int slot = (UApp.instance.getIntPref("last_saved_progr", -1) + 1) % 5;
        String fileName = (slot != 0 ? "progress" + String.valueOf(slot + 1) : "progress") + ".dat";
        return new ProgressSaveTask(slot, fileName, data, code, silent);
    }

    void markRecent(PuzzleEntry puz) {
        CompletedRecord record = null;
        String key = puz.getDescription();
        int stamp = (int)(System.currentTimeMillis()/1000);

        for(Object o : completed) {
            record = (CompletedRecord)o;
            if(Util.equalsOrBothEmpty(key, record.key))
                break;
            record = null;
        }
        if(record != null) {
            completed.remove(record);
            completed.add(record);
            record.count = stamp;
        }else{
            completed.add(new CompletedRecord(key, stamp));
            if(completed.size() > 4000)
                completed.remove(0);
        }
        saveRecent();
    }

    boolean isRated(String key) {
        if(key == null)
            return false;
        key = Bookmark.baseKey(key);
        Object res = bookmarkMap.get(key);
        return res != null;
    }

    boolean hasPuzzleId(String key) {
        return authorIndex.get(key) != null;
    }

    boolean isDeletable(PuzzleEntry puzz) {
        return puzz.isLoaded() && (deferred.contains(puzz) || trash.contains(puzz) || hasUserPuzzleName(puzz.getKey()));
    }

    boolean isInFavOrDeferred(PuzzleEntry puzz) {
        return puzz.isLoaded() && (deferred.contains(puzz) || trash.contains(puzz));
    }

    public void loadPuzzleData(byte[] data, int cols, int rows, LoadOptions options, boolean resetCache, boolean checkAll, boolean wantCacheUpdate) {
        if(options.error)
            return;
        options.loaded = false;
        options.badBlob= false;
        options.changed = false;
        if(data != null || rows > 0)
            wantCacheUpdate = false;

        try {
            parseProgress(data, cols, rows, options, resetCache, checkAll, wantCacheUpdate);
            if(options.error)
                return;
            if(options.badBlob) {
                if(resetCache || !options.fromCache) {
                    parseProgress(null, 0, 0, options, resetCache, checkAll, wantCacheUpdate);
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            options.error = true;
            UApp.instance.reportError(e, false);
        }
    }

    boolean isTrashable(PuzzleEntry puzz) {
        return puzz.isLoaded() && (trash.contains(puzz) || hasUserPuzzleName(puzz.getKey()));
    }

    boolean hasUserPuzzleName(String key) {
        return key != null && bookmarkIndex.get(key) != null;
    }

    boolean isListsEmpty() {
        return trash.itemIds.isEmpty() && bookmarkList.isEmpty();
    }

    void updatePuzzleState(String key, boolean silent) {
        if(key == null)
            return;
        if(isRated(key))
            removeBookmark(key, true);
        else
            addBookmark(key, silent);
    }

    public boolean hasPendingRating(CellBounds row) {
        for(Object o: builtinGroups) {
            CellBounds data = (CellBounds)o;
            if(data == row)
                continue;
            if(data.pending && data.tag == null)
                return true;
        }
        return false;
    }

    void trashPuzzle(PuzzleEntry puzz, Context context) {
        favs.remove(puzz, true, true);
        deferred.remove(puzz, true, true);
        if(!trash.contains(puzz)) {
            trash.add(puzz, true);
            if(puzz instanceof DownloadedPuzzle)
                ((DownloadedPuzzle)puzz).deleteCache();
            if(context != null)
                showMessage(context, context.getString(ResourceIds3.movedToTrash));
        }
    }

    public boolean isRatedPuzzle(DownloadedPuzzle puzz) {
        for(Object o: builtinGroups) {
            CellBounds data = (CellBounds) o;
            if(data.code == puzz.mapId) {
                return true;
            }
        }
        return false;
    }

    void loadLocalStatus() {
        if (dirty || DownloadedGroup.instance == null)
            return;

        for (Object item: DownloadedGroup.instance.puzzleList) {
            DownloadedPuzzle puz = (DownloadedPuzzle) item;
            puz.setCachedState(false);
        }

        if (UApp.instance.gameData.initialized) {
            try {
                Cursor cursor = UApp.instance.gameData.dbHelper.queryIds();
                if (cursor.moveToFirst()) {
                    do {
                        int mapId = cursor.getInt(0);
                        DownloadedPuzzle puzz = (DownloadedPuzzle) DownloadedGroup.instance.itemsById.get(mapId);
                        if (puzz != null)
                            puzz.setCachedState(true);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }
        } else {
            File dir = new File(UApp.instance.getFilesDir(), "dwl");
            if (!dir.exists() || !dir.isDirectory())
                return;
            String[] files = dir.list();
            if (files == null)
                return;

            for (String file: files) {
                if (file.endsWith(".blmap")) {
                    String key = file.substring(0, file.length() - 6);
                    DownloadedPuzzle puzz = DownloadedGroup.instance.findByPath(key);
                    if (puzz != null)
                        puzz.setCachedState(true);
                }
            }
        }

        dirty = true;
    }
    private static int[] intScratch;

    public static class CategoryRef {
        int index;

        public CategoryRef(int n) {
            this.index = n;
        }
    }

    public static class BundledPuzzle extends PuzzleEntry {
        String fileName;
        int order;
        private PuzzleGroup category;

        @Override
        public String getDescription() {
            return this.category == null?this.getSaveSuffix():this.category.displayName + '/' + this.getSaveSuffix();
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
            return (this.flags & 32) != 0;
        }

        @Override
        String getSource() {
            if (this.key != null) {
                return this.key;
            }
            PuzzleGroup category = this.category;
            return category == null ? null : category.getLocalName();
        }

        @Override
        InputStream openStream() {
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
        void setUrl(String fileName) {
            this.fileName = fileName;
        }

        @Override
        PuzzleGroup getGroupOwner() {
            return this.category;
        }

        @Override
        public int getRating() {
            return this.order;
        }
    }

    public void loadCategories(Context ctx, boolean isInit) throws Exception {
        long t0 = System.currentTimeMillis();
        if (isInit) {
            MapDefinition[] all = puzzleTypes;
            if (all.length != 83 || ctx.getResources().getStringArray(LayoutIds.attrIdTwo).length != 50) {
                throw new Exception("Categories size invalid");
            }
            int idx = 0, folder = 0;
            for (MapDefinition def : all) {
                def.index = idx;
                if (def.negated) idx++;
                if (def.flag) {
                    def.offset = folder;
                } else {
                    folder = def.group;
                }
            }
            groups.clear();
            categoriesByKey.clear();
            favorites.clear();
        }
        String catJson = UApp.readAssetText("maps/cat.json");
        catJson = catJson.substring(catJson.indexOf("{"), catJson.lastIndexOf("}") + 1);
        JSONObject root = new JSONObject(catJson);
        JSONArray cats = root.getJSONArray("cats");
        String lang = UApp.instance.getLanguageTag();
        HashMap<String, String> strings = new HashMap<>();
        String[] stringIds = {
            "miniatures", "part", "golden_mean", "fantasy_rpg", "puzzles_by", "coloredPuzzles",
            "beginner", "color_puzzles_by", "colored_plural", "tutorial", "tutor_introduction",
            "tutor_solve_together", "tutor_techniques", "category_interface"
        };
        for (String sid : stringIds) {
            int resId = ctx.getResources().getIdentifier(sid, "string", ctx.getPackageName());
            if (resId == 0) throw new Exception("key not found: " + sid);
            strings.put(sid, ctx.getString(resId));
        }
        Util.Point sz = new Util.Point();
        Util.Point mapSz = new Util.Point();
        int total = 0;
        // bundled non-tutorial maps get descending negative order values
        int orderCounter = -1;
        for (int ci = 0; ci < cats.length(); ci++) {
            LocalSource cat = new LocalSource();
            JSONObject catObj = cats.getJSONObject(ci);
            cat.assetDir = catObj.getString("fname");
            cat.displayName = catObj.optString("fkey");
            if (TextUtils.isEmpty(cat.displayName)) cat.displayName = cat.assetDir;
            cat.caption = localize(strings, catObj.getJSONObject("langs"));
            PuzzleGroup st = (PuzzleGroup) categoriesByKey.get(cat.displayName);
            sz.y = 0;
            sz.x = 0;
            if (isInit) {
                if (st != null) throw new Exception("cat duplicated: " + cat.displayName);
                cat.setLocalName(catObj.optString("author"), catObj.optBoolean("author_hidden"));
                cat.sizeSpec = catObj.optString("sz");
                // "extra", "extra2", "extra3", ... link further categories until one is missing
                for (int xi = 0; ; xi++) {
                    String extraKey = "extra";
                    if (xi > 0) extraKey = "extra" + (xi + 1);
                    String desc = catObj.optString(extraKey);
                    if (Util.isEmptyString(desc)) {
                        String childSz = catObj.optString("child_sz");
                        if (!Util.isEmptyString(childSz)) {
                            PuzzleEntry.parseSize(childSz, sz);
                            if (sz.x > 0 && sz.y > 0) cat.hasChildSize = true;
                        }
                        cat.colored = catObj.optBoolean("color");
                        cat.tutorial = catObj.optBoolean("tutor");
                        break;
                    }
                    int ci2 = findCategoryIndex(desc);
                    if (ci2 == -1) throw new Exception("extra cat not found: " + desc);
                    cat.addLink(new CategoryRef(ci2));
                }
            } else if (st != null) {
                st.caption = cat.caption;
            }
            JSONArray puzList = catObj.getJSONArray("list");
            for (int pi = 0; pi < puzList.length(); pi++) {
                JSONObject pObj = puzList.getJSONObject(pi);
                String file = pObj.getString("fname");
                boolean isTutor = pObj.optBoolean("tutor");
                String pTitle = isTutor
                        ? (Integer.toString(pi + 1) + ". " + localize(strings, pObj.getJSONObject("langs")))
                        : localizedName(pObj.getJSONObject("langs"), lang);
                pTitle = pTitle.intern();
                if (isInit) {
                    BundledPuzzle pz = cat.findByPath(file);
                    if (pz != null) throw new Exception("map duplicate: " + pz.getDescription());
                    pz = cat.getDefaultPuzzle();
                    pz.fileName = file;
                    pz.title = pTitle;
                    if (!isTutor) pz.order = orderCounter--;
                    String asn = pObj.optString("author");
                    if (asn != null) asn = asn.intern();
                    pz.setKey(asn);
                    String sStr = pObj.optString("sz");
                    mapSz.y = 0;
                    mapSz.x = 0;
                    if (!Util.isEmptyString(sStr)) {
                        PuzzleEntry.parseSize(sStr, mapSz);
                    } else if (sz.x > 0 && sz.y > 0) {
                        mapSz.copyFrom(sz);
                    }
                    if (mapSz.x > 0 && mapSz.y > 0) {
                        pz.setSize(mapSz.x, mapSz.y);
                    } else {
                        throw new Exception("invalid sizes: " + file);
                    }
                    if (cat.colored || pObj.optBoolean("color")) {
                        pz.setFlagBit24(true);
                        if (pObj.optBoolean("colorBk")) {
                            pz.setFlagBits(64, true);
                        }
                    }
                    if (isTutor) pz.setFlagBits(32, true);
                    int smMode = pObj.optInt("sm");
                    if (smMode != 0) pz.setKind(smMode);
                    cat.appendItem(pz);
                } else if (st != null) {
                    PuzzleEntry pe = st.findByPath(file);
                    if (pe != null) {
                        pe.title = pTitle;
                    }
                }
                total++;
            }
            if (isInit) {
                addGroup(cat);
            }
        }
        Logger.log("maps loaded: " + total);
        Logger.log("t1: " + (System.currentTimeMillis() - t0));
        long t1 = System.currentTimeMillis();
        if (isInit) {
            if (DownloadedGroup.instance == null) {
                DownloadedGroup.instance = new DownloadedGroup();
                File blobFile = UApp.instance.getFileStreamPath("dwllist.dat");
                if (blobFile.exists()) {
                    Logger.log("blob exists");
                    loadDwlList(ctx);
                }
            }
            addGroup(DownloadedGroup.instance);
            Logger.log("t2: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();
            if (BuiltinGroup.instance == null) {
                BuiltinGroup.instance = new BuiltinGroup();
            }
            addGroup(BuiltinGroup.instance);
        }
        if (isInit) {
            loadAll();
            if (favAuthors.isEmpty() && favAuthorNames.isEmpty()) {
                openMap("puzzlemaker01", true, false, false, null);
                if (bookmarks.isEmpty()) addBookmark("swcats", false);
            }
        }
        Logger.log("t3: " + (System.currentTimeMillis() - t1));
        Logger.log("tt: " + (System.currentTimeMillis() - t0));
        if (isInit) {
            refreshCategories(ctx);
        }
    }

    void addBookmark(String bundleName, boolean sendEvent) {
        if (bundleName == null) return;
        if (isRated(bundleName)) return;
        Bookmark pm = new Bookmark(bundleName);
        bookmarks.add(0, pm);
        bookmarkMap.put(pm.name, pm);
        saveBookmarks();
        if (sendEvent) UApp.instance.logEvent("bookmark_" + pm.name);
    }

    void openMap(String key, boolean toTop, boolean fromDeferred, boolean deferrable, Context ctx) {
        if (hasPuzzleId(key)) return;
        removeEntry(key, fromDeferred);
        Author pm = new Author(key);
        if (toTop) favAuthors.add(0, pm);
        else favAuthors.add(pm);
        authorIndex.put(key, pm);
        if (fromDeferred) {
            if (favAuthorNames.contains(key)) {
                favAuthorNames.remove(key);
            } else if (deferrable) {
                sendMapRequest(key, false);
            }
        }
        saveFavAuthors();
    }

    void markDone(String bundleName, boolean toTop, boolean fromDeferred, boolean deferrable, boolean showToasted, Context ctx) {
        if (Util.isEmptyString(bundleName)) return;
        if (hasUserPuzzleName(bundleName)) return;
        removeRecent(bundleName, fromDeferred);
        for (PuzzleEntry pe : (ArrayList<PuzzleEntry>) DownloadedGroup.instance.puzzleList) {
            if (Util.equalsOrBothEmpty(pe.getKey(), bundleName)) {
                favs.remove(pe, false, false);
                deferred.remove(pe, false, false);
                trash.remove(pe, false, false);
                ((DownloadedPuzzle) pe).deleteCache();
            }
        }
        favs.flush();
        deferred.flush();
        trash.flush();
        Author pm = new Author(bundleName);
        if (toTop) bookmarkList.add(0, pm);
        else bookmarkList.add(pm);
        bookmarkIndex.put(bundleName, pm);
        if (fromDeferred) {
            if (deferredList.contains(bundleName)) {
                deferredList.remove(bundleName);
            } else if (deferrable) {
                sendMapRequest(bundleName, true);
            }
        }
        saveDone();
        if (showToasted) {
            UApp.showToast(ctx,
                    ctx.getString(ResourceIds3.msgAuthorBlocked) + " " + ctx.getString(ResourceIds3.msgAuthorBlockedHint),
                    false);
        }
    }

    void loadProgress() {
        boolean fallback = false;
        int slot = UApp.instance.getIntPref("last_saved_progr", -1);
        if (slot == -1) {
            slot = 0;
            fallback = true;
        }
        int savedSlot = slot;
        // try the last saved slot first, then the previous ones, wrapping over five slots
        do {
            resetGroups();
            String tag = slot == 0 ? "progress" : "progress" + (slot + 1);
            String blob = tag + ".dat";
            if (loadFile(blob) == 0) {
                Logger.log("progr loaded: " + blob);
                if (slot != savedSlot) {
                    UApp.instance.statusText = "Warning: Last saved progress is not accessible, loaded from previous slot";
                    Logger.log("Warning: Last saved progress is not accessible, loaded from previous slot");
                }
                return;
            }
            if (slot == 0) slot = 5;
            slot--;
        } while (slot != savedSlot);
        if (!fallback) {
            UApp.instance.statusText = "Warning: Saved progress is not accessible";
            Logger.log("Warning: Saved progress is not accessible");
        }
    }

    void fetchPuzzle(String targetName, boolean openForEdit, boolean recordHistory, Context ctx) {
        if (openForEdit) {
            openMap(targetName, true, true, true, ctx);
        } else if (recordHistory) {
            markDone(targetName, true, true, true, true, ctx);
        } else {
            removeRecent(targetName, true);
            removeEntry(targetName, true);
        }
    }

    public void sendVotes(Context ctx, boolean bulkMode) {
        if (bulkMode && !hasPendingRating(null)) return;
        ArrayList votes = new ArrayList();
        votes.add(new HttpRequestThread.NameValue("uid", UApp.getUuidHex32()));
        int cnt = 0;
        for (CellBounds sc : (ArrayList<CellBounds>) builtinGroups) {
            if (sc.pending && sc.tag == null) {
                sc.tag = votes;
                String prefix = "i" + cnt;
                votes.add(new HttpRequestThread.NameValue(prefix + "id", String.valueOf(sc.code)));
                votes.add(new HttpRequestThread.NameValue(prefix + "r1", String.valueOf(sc.r1)));
                votes.add(new HttpRequestThread.NameValue(prefix + "r2", String.valueOf(sc.r2)));
                votes.add(new HttpRequestThread.NameValue(prefix + "r3", String.valueOf(sc.r3)));
                cnt++;
            }
        }
        if (cnt == 0) return;
        Logger.log("sending votes batch: " + cnt);
        HttpRequestThread.startPostRequest(UApp.apiUrl, votes, null, null, false, new HttpRequestThread.ResultCallback2() {
            @Override
            public void onResult(HttpRequestThread task, int status, byte[] resp, String url) {
                Logger.log("send votes batch result: " + status);
                boolean ok = status == 0;
                for (CellBounds sc : (ArrayList<CellBounds>) builtinGroups) {
                    if (sc.tag == votes) {
                        sc.tag = null;
                        if (ok) sc.pending = false;
                    }
                }
                if (ok) refreshVotes();
            }
        });
    }

    void loadAll() {
        loadUserPuzzles(true);
        loadProgress();
        favs.load();
        deferred.load();
        trash.load();
        loadFavAuthors();
        loadTrashAuthors();
        loadBookmarks();
        loadRates();
        loadCompleted();
    }

    ArrayList listUserFiles(boolean includeExt) {
        File blob = UApp.instance.getFileStreamPath("userorder.dat");
        if (!blob.exists()) return null;
        ArrayList<String> result = new ArrayList<>();
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(blob));
            try {
                DataInputStream dis = new DataInputStream(bis);
                dis.readInt();
                for (; ; ) {
                    int tag = dis.readInt();
                    if (tag == 0) break;
                    String fn = dis.readUTF();
                    result.add(includeExt ? fn + ".ujc" : fn);
                }
            } finally {
                bis.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    boolean removeBlob() {
        long t0 = System.currentTimeMillis();
        try {
            BufferedOutputStream bos = new BufferedOutputStream(UApp.instance.openFileOutput("dwllist.dat", 0));
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                int prev = 0;
                HashMap<String, Integer> seen = new HashMap<>();
                dos.writeInt(0x1a7804b1);
                dos.writeInt(10);
                dos.writeInt(0x1a7804b1);
                dos.writeInt(0x04000000);
                dos.writeInt(DownloadedGroup.instance.puzzleList.size());
                for (PuzzleEntry pe : (ArrayList<PuzzleEntry>) DownloadedGroup.instance.puzzleList) {
                    DownloadedPuzzle dp = (DownloadedPuzzle) pe;
                    // id step from the previous entry: 0 = +1, 1 = +2, 2 = one byte, 3 = full id
                    int gap = dp.mapId - prev;
                    int gapKind;
                    if (gap == 1) gapKind = 0;
                    else if (gap > 1 && gap < 256) {
                        gapKind = gap != 2 ? 2 : 1;
                    } else gapKind = 3;
                    int flagPf = gapKind;
                    if (dp.ownerId != 0) flagPf |= 8;
                    if (!Util.isEmptyString(dp.title)) flagPf |= 16;
                    Integer seenId = seen.get(dp.key);
                    boolean reuse = false;
                    if (seenId != null) {
                        flagPf |= 64;
                        reuse = true;
                    }
                    int cnt = dp.getCount();
                    int extra = dp.getExtra();
                    if (cnt == 0 && extra > 0) {
                        cnt = extra;
                        extra = 0;
                    }
                    if (cnt > 0) flagPf |= 128;
                    dos.writeByte(flagPf);
                    if (gapKind == 2) dos.writeByte(gap);
                    else if (gapKind == 3) {
                        int pid = dp.mapId;
                        if (pid < 32768) dos.writeShort(pid);
                        else {
                            dos.writeShort((pid >>> 8) | 0x8000);
                            dos.writeByte(pid & 0xff);
                        }
                    }
                    int encSz = (dp.flags & 0xcf) << 8 | dp.flags2 & 0xff | (dp.width & 0x7f) << 16 | (dp.height & 0x7f) << 23;
                    boolean grouped = dp.isOpaque();
                    if (grouped) encSz |= 0x40000000;
                    dos.writeInt(encSz);
                    dos.writeInt((dp.qualityRaw & 0xffff) | (dp.clarityRaw & 0xff) << 16 | (dp.speedRaw & 0xff) << 24);
                    int grpVal = dp.extraFlags & ~0x0f;
                    if (grouped) grpVal |= dp.getGroup();
                    dos.writeInt(grpVal);
                    Util.writeString(dos, dp.author);
                    if ((flagPf & 8) != 0) {
                        short dest = dp.ownerId;
                        int dh = ((dest >>> 8) & 0xff);
                        if (dh < 32) dos.writeByte(1);
                        else dos.writeShort(dest);
                    }
                    if ((flagPf & 16) != 0) Util.writeString(dos, dp.title);
                    // a key already written is stored as the id of its first entry
                    if (reuse) {
                        int lref = seenId.intValue();
                        if (lref < 32768) dos.writeShort(lref);
                        else {
                            dos.writeShort((lref >>> 8) | 0x8000);
                            dos.writeByte(lref & 0xff);
                        }
                    } else {
                        seen.put(dp.key, dp.mapId);
                        Util.writeString(dos, dp.key);
                    }
                    if (cnt > 0) {
                        if (extra > 0) {
                            dos.writeByte(cnt | 0x80);
                            dos.writeByte(extra);
                        } else {
                            dos.writeByte(cnt);
                        }
                    }
                    prev = dp.mapId;
                }
                // the group section is written only if at least one group is not empty
                for (int gi = 0; gi < 4; gi++) {
                    if (DownloadedGroup.instance.groupCounts[gi].length <= 0) continue;
                    dos.writeInt(0x1a7804b1);
                    dos.writeInt(0x05000000);
                    for (int gk = 0; gk < 4; gk++) {
                        dos.writeByte((byte) DownloadedGroup.instance.groupCounts[gk].length);
                        for (int gj = 0; gj < DownloadedGroup.instance.groupCounts[gk].length; gj++) {
                            int v = DownloadedGroup.instance.groupCounts[gk][gj];
                            if (v < 32768) dos.writeShort(v);
                            else {
                                dos.writeShort((v >>> 8) | 0x8000);
                                dos.writeByte(v & 0xff);
                            }
                        }
                    }
                    break;
                }
                dos.writeInt(0);
                dos.flush();
            } finally {
                dos.close();
            }
        } catch (Exception err) {
            return false;
        }
        if (Logger.isEnabled()) {
            Logger.log("fsz: " + UApp.instance.getFileStreamPath("dwllist.dat").length());
        }
        Logger.log("create and save full time: " + (System.currentTimeMillis() - t0));
        return true;
    }

    void addDeferred(PuzzleEntry pe, Context ctx) {
        if (pe.isSpecialMode()) return;
        trash.remove(pe, true, true);
        if (!deferred.contains(pe)) {
            deferred.add(pe, true);
            if (ctx != null) showMessage(ctx, ctx.getString(ResourceIds3.msgMovedToDeferred));
        }
    }

    void removeBookmark(String bundleName, boolean flush) {
        if (bundleName == null) return;
        if (!isRated(bundleName)) return;
        String key = Bookmark.baseKey(bundleName);
        bookmarkMap.remove(key);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark pm = (Bookmark) bookmarks.get(i);
            if (Util.equalsOrBothEmpty(key, pm.name)) {
                bookmarks.remove(i);
                break;
            }
        }
        if (flush) saveBookmarks();
    }

    public boolean deleteUserMap(UserPuzzle up) {
        if (TextUtils.isEmpty(up.path)) return false;
        File dir = getDataDir(true);
        if (dir == null) return false;
        File targetFile = new File(dir, up.path + ".ujc");
        BuiltinGroup.instance.puzzleList.remove(up);
        BuiltinGroup.instance.itemsById.remove(up.path);
        boolean ok = targetFile.delete();
        saveUserMap();
        return ok;
    }

    void removeRecent(String bundleName, boolean toTop) {
        if (!hasPuzzleId(bundleName)) return;
        authorIndex.remove(bundleName);
        for (int i = 0; i < favAuthors.size(); i++) {
            Author pm = (Author) favAuthors.get(i);
            if (Util.equalsOrBothEmpty(bundleName, pm.name)) {
                favAuthors.remove(i);
                break;
            }
        }
        if (toTop) {
            favAuthorNames.remove(bundleName);
            favAuthorNames.add(bundleName);
            if (favAuthorNames.size() > 50) favAuthorNames.remove(0);
        }
        saveFavAuthors();
    }

    void addFavourite(PuzzleEntry pe, Context ctx) {
        boolean fromTrash = trash.contains(pe);
        if (fromTrash) trash.remove(pe, true, true);
        favs.add(pe, true);
        if (fromTrash && ctx != null) showMessage(ctx, ctx.getString(ResourceIds3.msgRestoredFromTrash));
        UApp.instance.logEvent("favs_add");
    }
    
    void removeEntry(String key, boolean keepInDeferred) {
        if (Util.isEmptyString(key)) {
            return;
        }
        if (!hasUserPuzzleName(key)) {
            return;
        }
        bookmarkIndex.remove(key);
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
        if (fromIndex < 0 || toIndex < 0
            || fromIndex >= bookmarks.size()
            || toIndex >= bookmarks.size()) {
            return false;
        }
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

        String getSource() {
            return key;
        }

        /**
         * Index 0 maps to "save_<suffix>.dat" and index 1 to "save_<suffix>___2.dat"; a group owner
         * inserts "<assetDir>___" after "save_".
         */
        String getSaveFileName(int index) {
            String prefix = "save_";
            PuzzleGroup g = getGroupOwner();
            if (g != null) {
                prefix = prefix + g.getAssetDir() + "___";
            }
            String base = prefix + getSaveSuffix();
            return indexedFileName(base, index);
        }
        
        static String indexedFileName(String base, int index) {
            return (index != 0 ? base + "___" + (index + 1) : base) + ".dat";
        }
        
        static boolean isValidName(String name) {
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
            return kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 10 || kind == 11 || kind == 9
                    || kind == 12 || kind == 8;
        }

        void readFlags(DataInputStream in) throws IOException {
            state = readState(in);
        }
        
        void readHeader(DataInputStream in) throws IOException {
            in.readInt();
            int mode = in.readInt();
            setLegendType(in.readInt());
            setLegendState(in.readInt(), false);
            setSolvedFlag((mode & 1) != 0 || isSpecialMode());
        }
        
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
            return TextUtils.isEmpty(title)
                ? (TextUtils.isEmpty(author) ? "Unknown" : author) : title;
        }
        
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
            width = (byte) w;
            height = (byte) h;
        }
        String getSizeString() {
            return String.valueOf(width) + "x" + String.valueOf(height);
        }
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
            flags = (flags & ~0xffffff) | (color & 0xffffff);
        }
        String getSavePrefix() {
            String result = "save_";
            PuzzleGroup g = getGroupOwner();
            if (g != null) {
                result = result + g.getAssetDir() + "___";
            }
            return result + getSaveSuffix();
        }
        public abstract String getDescription();
        abstract boolean isSupported();
        public int getKind() {
            return flags & 0xf;
        }
        public abstract String getSaveSuffix();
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
            return !TextUtils.isEmpty(author) ? isValidName(author) : isValidName(title);
        }
        void deleteFiles() {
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
            return getMode() != 0 || isSaved();
        }
        void reinitialize() {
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
                np.setPixels(pixels, 0, w, result.offsetX, result.height, w, result.cellHeight);
                bp.recycle();
                bp = np;
            } else {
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
            opaque = !isOpaque() ? opaque : false;
            boolean inverted = isInverted();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = false;
            opts.inSampleSize = 1;
            boolean needCopy = opaque || inverted;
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
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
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
                throw e;
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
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
            try {
                Cursor c = db.rawQuery("SELECT EXISTS (SELECT 1 FROM dwlmaps WHERE id='1' LIMIT 1)", null);
                boolean empty;
                empty = c.moveToFirst() && c.getInt(0) == 0;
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
            return count > 0 ? true : false;
        }
        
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
                db = null;
                super.close();
            }
        }
    }
    public static volatile int loadState;
    private static int[] slotIndex;

    int primaryValue;
    int secondaryValue;
    private HashMap groupsByName = new HashMap<>();
    ArrayList recentList = new ArrayList<>();

    static class ListStore {
        private boolean dirty;
        ArrayList itemIds = new ArrayList();
        private HashSet idSet = new HashSet();
        private ArrayList recentIds = new ArrayList();

        String fileName;

        ListStore(String filename) {
            this.fileName = filename;
        }

        private void save() {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(0);

                Iterator iterator;
                Object obj;
                int id;
                for(iterator = this.itemIds.iterator(); iterator.hasNext(); out.writeUTF(DownloadedGroup.makeKey(id))) {
                    obj = iterator.next();
                    id = ((Integer)obj).intValue();
                    out.writeInt(1);
                }

                out.writeInt(0);

                for(iterator = this.recentIds.iterator(); iterator.hasNext(); out.writeUTF(DownloadedGroup.makeKey(id))) {
                    obj = iterator.next();
                    id = ((Integer)obj).intValue();
                    out.writeInt(1);
                }

                out.writeInt(0);
                out.flush();
                out.close();
                byte[] data = baos.toByteArray();
                OutputStream file = UApp.instance.openFileOutput(fileName, 0);

                try {
                    file.write(data);
                } finally {
                    file.close();
                }

                this.dirty = false;
            } catch (Exception ex) {
            }

        }

        void add(PuzzleEntry entry, boolean addToRecent) {
            if(!(entry instanceof DownloadedPuzzle)) {
                return;
            }

            if(!this.contains(entry)) {
                int id = ((DownloadedPuzzle)entry).mapId;
                this.idSet.add(id);
                this.itemIds.add(Integer.valueOf(id));
                if(addToRecent) {
                    this.recentIds.remove(Integer.valueOf(id));
                }

                this.save();
            }

        }

        boolean contains(PuzzleEntry entry) {
            if(!(entry instanceof DownloadedPuzzle)) {
                return false;
            } else {
                return this.idSet.contains(((DownloadedPuzzle)entry).mapId);
            }
        }

        int countPresent() {
            int count = 0;

            Iterator iterator = this.itemIds.iterator();
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                int id = ((Integer)obj).intValue();
                if(DownloadedGroup.instance.itemsById.get(id) != null) {
                    count++;
                }
            }

            return count;
        }

        void collect(ArrayList target, boolean removeMissing) {
            Iterator iterator = this.itemIds.iterator();

            while(iterator.hasNext()) {
                Object obj = iterator.next();
                int id = ((Integer)obj).intValue();
                PuzzleEntry entry = (PuzzleEntry)DownloadedGroup.instance.itemsById.get(id);
                if(entry != null) {
                    target.add(entry);
                } else if(removeMissing) {
                    iterator.remove();
                    this.idSet.remove(id);
                }
            }

        }

        void load() {
            this.itemIds.clear();
            this.idSet.clear();
            this.recentIds.clear();
            File file = UApp.instance.getFileStreamPath(this.fileName);
            if(!file.exists()) {
                return;
            }

            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

                try {
                    DataInputStream din = new DataInputStream(stream);
                    din.readInt();

                    while(din.readInt() != 0) {
                        int id = DownloadedGroup.parseKey(din.readUTF());
                        if(id != 0) {
                            this.itemIds.add(Integer.valueOf(id));
                            this.idSet.add(id);
                        }
                    }

                    while(din.readInt() != 0) {
                        int id = DownloadedGroup.parseKey(din.readUTF());
                        if(id != 0) {
                            this.recentIds.add(Integer.valueOf(id));
                        }
                    }
                } finally {
                    stream.close();
                }
            } catch (Exception ex) {
            }

        }

        boolean remove(PuzzleEntry entry, boolean updateRecent, boolean flushNow) {
            if(!(entry instanceof DownloadedPuzzle)) {
                return false;
            }

            if(!this.contains(entry)) {
                return false;
            }

            int id = ((DownloadedPuzzle)entry).mapId;
            this.idSet.remove(id);
            this.itemIds.remove(Integer.valueOf(id));
            if(updateRecent) {
                this.recentIds.remove(Integer.valueOf(id));
                this.recentIds.add(Integer.valueOf(id));

                if(this.recentIds.size() > 50) {
                    this.recentIds.remove(0);
                }
            }

            if(flushNow) {
                this.save();
            } else {
                this.dirty = true;
            }

            return true;
        }

        void flush() {
            if(this.dirty) {
                this.save();
            }

        }

        void pruneMissing(boolean flush) {
            boolean removed = false;
            Iterator it = this.itemIds.iterator();

            while(it.hasNext()) {
                int id = (Integer)it.next();
                PuzzleEntry entry = (PuzzleEntry)DownloadedGroup.instance.itemsById.get(id);
                if(entry != null && entry.isSpecialMode()) {
                    it.remove();
                    this.idSet.remove(id);
                    removed = true;
                }
            }

            if(flush && removed) {
                this.save();
            }

        }
    }

    public static class MapDefinition {
        int itemCount;
        int solvedCount;
        int totalCount;
        int mode;
        int parity;
        boolean enabled;
        String name;
        public int group;
        int sortOrder;
        int extra;
        int labelRes;
        int minValue;
        int maxValue;
        boolean strict;
        boolean special;
        boolean hidden;
        double weight;
        int target;
        boolean userOnly;

        MapDefinition(String name, int group, int sortOrder, boolean userOnly, boolean hidden, int labelRes) {
            mode = 0;
            parity = -1;
            enabled = true;
            this.name = name;
            this.group = group;
            this.sortOrder = sortOrder;
            this.userOnly = userOnly;
            this.hidden = hidden;
            this.labelRes = labelRes;
        }

        MapDefinition(String name, int group, int sortOrder, boolean userOnly, int labelRes) {
            this(name, group, sortOrder, userOnly, false, labelRes);
        }

        MapDefinition(String name, int group, int sortOrder, int labelRes) {
            this(name, group, sortOrder, false, false, labelRes);
        }

        MapDefinition(String name, int group, int sortOrder, int extra, int labelRes) {
            mode = 0;
            parity = -1;
            enabled = true;
            this.name = name;
            this.group = group;
            this.sortOrder = sortOrder;
            this.extra = extra;
            this.labelRes = labelRes;
        }

        MapDefinition(String name, int group, int sortOrder, int minValue, int maxValue, boolean strict, int parity,
                int labelRes, boolean special, double weight, boolean enabled, boolean hidden) {
            mode = 0;
            this.name = name;
            this.group = group;
            this.sortOrder = sortOrder;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.strict = strict;
            this.parity = parity;
            this.labelRes = labelRes;
            this.special = special;
            this.enabled = enabled;
            this.hidden = hidden;
            this.weight = weight;
        }

        MapDefinition(String name, int group, int sortOrder, int minValue, int maxValue, boolean strict, int parity,
                int labelRes, boolean special, boolean enabled, boolean hidden) {
            this(name, group, sortOrder, minValue, maxValue, strict, parity, labelRes, special, 0.0, enabled, hidden);
        }

        MapDefinition(String name, int target, int parity, int mode, int labelRes, boolean special, boolean enabled) {
            sortOrder = -1;
            this.name = name;
            this.target = target;
            this.parity = parity;
            this.mode = mode;
            this.labelRes = labelRes;
            this.special = special;
            this.enabled = enabled;
        }
    }

    public static class DownloadedPuzzle extends PuzzleEntry {
        public int mapId;
        int flags2;
        int extraFlags;
        short ownerId;
        short qualityRaw;
        byte clarityRaw;
        byte speedRaw;

        // Stores two group ids in bits 8-13 and 14-19, ordered by their slot.
        static int packFlags(int flags, int first, int second) {
            int packedSecond = 0;
            if(first > 50) {
                first = 0;
            }

            if(second > 50 || second == first || first == 0) {
                second = 0;
            }

            int slotA = MapRegistry.slotOf(first);
            int slotB = MapRegistry.slotOf(second);
            if(slotA >= 0 && slotB >= 0) {
                if(slotA <= slotB) {
                    packedSecond = second;
                } else {
                    packedSecond = first;
                    first = second;
                }
            } else {
                if(slotA < 0) {
                    first = 0;
                }

                if(slotB < 0) {
                    second = 0;
                }

                if(first != 0 || second == 0) {
                    packedSecond = second;
                } else {
                    first = second;
                }
            }

            return flags & ~0xfff00 | (first << 8 & 0x3f00 | packedSecond << 14 & 0xfc000);
        }

        boolean isOwnedByUser() {
            return this.ownerId != UApp.emptyCodeA && this.ownerId == UApp.instance.getLanguageCode();
        }

        boolean hasFlag(int i) {
            return DownloadedGroup.instance.hasGroupValue(i, this.mapId);
        }

        public int getPrimaryGroup() {
            return (this.flags2 & 0x3f00) >> 8;
        }

        void markAccessed() {
            this.flags2 |= 128;
        }

        public int getSecondaryGroup() {
            return (this.flags2 & 0xfc000) >> 14;
        }

        void setOwnerId(short ownerId) {
            this.ownerId = ownerId;
        }

        @Override
        int getIndex(int groupType) {
            return DownloadedGroup.instance.getGroupValue(groupType, this.mapId);
        }

        void setCachedState(boolean isCached) {
            this.flags2 |= 1048576;
            if(isCached) {
                this.flags2 |= 2097152;
            } else {
                this.flags2 &= -2097153;
            }
        }

        @Override
        public String getDescription() {
            return "dwl:/" + String.valueOf(this.mapId);
        }

        void setGroups(int template, int group2) {
            this.flags2 = packFlags(this.flags2, template, group2);
        }

        @Override
        public boolean isEnabled() {
            return (this.flags2 & 1) != 0;
        }

        void deleteCache() {
            String fileName;
            if(UApp.instance.gameData.initialized) {
                UApp.instance.gameData.dbHelper.deleteEntry(this.mapId);
            } else {
                fileName = "dwl/" + this.getSaveSuffix() + ".blmap";
                File cacheFile = new File(UApp.instance.getFilesDir(), fileName);
                cacheFile.delete();
            }

            this.setCachedState(false);
        }

        boolean isAccessed() {
            return (this.flags2 & 128) != 0;
        }

        @Override
        boolean isAvailable(int groupType) {
            MapDefinition typeDef = MapRegistry.puzzleTypes[groupType];
            int typeGroup = typeDef.group;
            boolean available = true;

            if(typeGroup == 0) {
                if(groupType < 33) {
                    int parity = typeDef.parity;
                    if(parity != -1 && (parity == 0 && this.isOpaque() || typeDef.parity == 1 && !this.isOpaque())) {
                        return false;
                    }
                    if(groupType < 30) {
                        int minSize = typeDef.minValue;
                        int maxSize = typeDef.maxValue;
                        if (minSize != maxSize) {
                            if (typeDef.strict) {
                                return this.width <= maxSize && this.height <= maxSize && (this.width > minSize || this.height > minSize);
                            } else {
                                return this.width <= maxSize && this.height <= maxSize && (this.width > minSize || this.height > minSize) && (this.width != maxSize || this.height != maxSize);
                            }
                        } else {
                            return this.width == minSize && this.height == minSize;
                        }
                    }
                    return this.getKind() != typeDef.target ? false : available;
                }
                return (this.flags2 & 0xfff00) != 0 ? false : available;
            }
            int bits = this.flags2;
            return (bits & 0x3f00) >> 8 != typeGroup && (bits & 0xfc000) >> 14 != typeGroup ? false : available;
        }

        @Override
        boolean isVisible() {
            if ((this.flags2 & 1048576) != 0) {
                return ((this.flags2 & 2097152) != 0);
            } else {
                boolean exists;
                if (UApp.instance.gameData.initialized) {
                    exists = UApp.instance.gameData.dbHelper.hasEntry(this.mapId);
                } else {
                    String path = "dwl/" + getSaveSuffix() + ".blmap";
                    File cacheFile = new File(UApp.instance.getFilesDir(), path);
                    exists = cacheFile.exists();
                }
                setCachedState(exists);
                return exists;
            }
        }

        @Override
        public boolean isLocked() {
            return (this.flags2 & 2) != 0;
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        boolean isSupported() {
            boolean cached = MapRegistry.isMapValid(this.mapId);
            setCachedState(cached);
            return cached;
        }

        @Override
        boolean isCached() {
            return (this.flags2 & 0xfff00) != 0;
        }

        @Override
        int getOrder() {
            return DownloadedGroup.instance.getItemVersion(this.mapId);
        }

        @Override
        InputStream openStream() throws IOException {
            try {
                InputStream stream = MapRegistry.openBlockMap(this.mapId);
                this.setCachedState(stream != null);
                return stream;
            } catch (IOException ex) {
                this.setCachedState(false);
                throw ex;
            }
        }

        @Override
        public String getSaveSuffix() {
            return String.valueOf(this.mapId);
        }

        @Override
        String getDisplayName() {
            return TextUtils.isEmpty(this.author)?(TextUtils.isEmpty(this.title)?"Unknown":this.title):(TextUtils.isEmpty(this.title)?this.author:(this.isOwnedByUser()?this.title:this.author));
        }

        @Override
        void getTitleInto(TitlePair outTitle) {
            if(TextUtils.isEmpty(this.author)) {
                outTitle.name = TextUtils.isEmpty(this.title)?"Unknown":this.title;
                outTitle.author = null;
            } else if(TextUtils.isEmpty(this.title)) {
                outTitle.name = this.author;
                outTitle.author = null;
            } else if(this.isOwnedByUser()) {
                outTitle.name = this.title;
                outTitle.author = this.author;
            } else {
                outTitle.name = this.author;
                outTitle.author = this.title;
            }

        }

        @Override
        PuzzleGroup getGroupOwner() {
            return DownloadedGroup.instance;
        }

        @Override
        public int getRating() {
            return this.mapId;
        }

        @Override
        float getScaleX() {
            return (this.qualityRaw & 0xffff) / 13107.0F;
        }

        @Override
        float getScaleY() {
            return (this.clarityRaw & 0xff) / 51.0F;
        }

        @Override
        void setUrl(String str) {
            try {
                this.mapId = Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                UApp.instance.reportError(new NumberFormatException("ServerMap.setFName: " + str), false);
            }

        }

        @Override
        float getRotation() {
            return (this.speedRaw & 0xff) / 51.0F;
        }
    }

    public static class DownloadedGroup extends PuzzleGroup {
        public static DownloadedGroup instance;
        public HashMap itemsById;
        private HashMap itemsByName;
        ArrayList groupMaps;
        private HashMap cachedVersions;
        private int[][] groupCounts;
        public HashMap metadata;

        DownloadedGroup() {
            itemsById = new HashMap();
            itemsByName = new HashMap();
            this.groupMaps = new ArrayList();
            this.cachedVersions = new HashMap();
            this.groupCounts = new int[][] { new int[0], new int[0], new int[0], new int[0]};
            this.metadata = new HashMap();
            this.assetDir = "dwl:";
            this.displayName = "dwl:";

            for(int i = 0; i < 3; ++i) {
                this.groupMaps.add(new HashMap());
            }
        }

        static String makeKey(int id) {
            return "dwl:/" + String.valueOf(id);
        }

        static int parseKey(String saveKey) {
            if(Util.isEmptyString(saveKey) || !saveKey.startsWith("dwl:")) {
                return 0;
            } else {
                try {
                    // skips the "dwl:/" prefix
                    return Integer.parseInt(saveKey.substring(5));
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        }

        void addItem(DownloadedPuzzle puzzle, boolean prepend) {
            if(prepend) {
                this.puzzleList.add(0, puzzle);

            } else {
                this.puzzleList.add(puzzle);
            }

            this.itemsById.put(puzzle.mapId, puzzle);
        }

        public int getItemVersion(int id) {
            Integer cached = (Integer)this.cachedVersions.get(id);
            return cached == null?-1:(cached.intValue() >>> 16);
        }

        @Override
        DownloadedPuzzle findByName(String s) {
            try {
                int id = Integer.parseInt(s);
                return (DownloadedPuzzle)this.itemsByName.get(id);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        DownloadedPuzzle findByPath(String s) {
            try {
                int id = Integer.parseInt(s);
                return (DownloadedPuzzle)this.itemsById.get(id);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public int getGroupValue(int groupType, int mapId) {
            if(groupType >= 3) {
                return 0;
            } else {
                Integer value = (Integer)((HashMap)this.groupMaps.get(groupType)).get(mapId);
                return value != null?value.intValue():0;
            }
        }

        @Override
        DownloadedPuzzle getDefaultPuzzle() {
            return new DownloadedPuzzle();
        }

        public boolean hasGroupValue(int groupType, int mapId) {
            return groupType >= 3?false:((HashMap)this.groupMaps.get(groupType)).get(Integer.valueOf(mapId)) != null;
        }

        @Override
        void addPuzzle(PuzzleEntry entry) {
            this.extraPuzzles.add(entry);
            this.itemsByName.put(((DownloadedPuzzle)entry).mapId, entry);
        }

        @Override
        int getIconResId() {
            return ResourceIds.downloadedGroupIcon;
        }

        @Override
        String getLabel(Context ctx) {
            return ctx.getString(ResourceIds3.downloadedGroupLabel);
        }

        @Override
        String getAssetDir() {
            return "dwl";
        }

        @Override
        EntryCollection createSaveSlot() {
            return new DwlIdIndex();
        }

        @Override
        boolean allSolved() {
            return false;
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        boolean isVisibleInList() {
            return false;
        }

        @Override
        void refreshComplete() {
        }

        void appendItem(PuzzleEntry puzzle) {
            this.addItem((DownloadedPuzzle)puzzle, false);
        }
    }

    public static class BuiltinGroup extends PuzzleGroup {
        static BuiltinGroup instance;
        HashMap itemsById;
        private HashMap itemsByName;

        BuiltinGroup() {
            this.itemsById = new HashMap();
            this.itemsByName = new HashMap();
            this.assetDir = "usr:";
            this.displayName = "usr:";
        }

        @Override
        void addPuzzle(PuzzleEntry entry) {
            this.extraPuzzles.add(entry);
            this.itemsByName.put(((UserPuzzle)entry).path, entry);
        }

        @Override
        int getIconResId() {
            return ResourceIds.userGroupIcon;
        }

        @Override
        String getLabel(Context ctx) {
            return ctx.getString(ResourceIds3.userGroupLabel);
        }

        @Override
        String getAssetDir() {
            return "usr";
        }

        @Override
        EntryCollection createSaveSlot() {
            return new NameIndex();
        }

        @Override
        boolean allSolved() {
            return false;
        }

        @Override
        boolean isVisibleInList() {
            return false;
        }

        @Override
        public boolean isRemovable() {
            return true;
        }

        @Override
        void refreshComplete() {
        }

        void addItem(UserPuzzle item, boolean prepend) {
            if(prepend) {
                this.puzzleList.add(0, item);
            } else {
                this.puzzleList.add(item);
            }

            this.itemsById.put(item.path, item);
        }

        @Override
        UserPuzzle findByName(String s) {
            return (UserPuzzle) this.itemsByName.get(s);
        }

        @Override
        UserPuzzle findByPath(String s) {
            return (UserPuzzle) this.itemsById.get(s);
        }

        @Override
        UserPuzzle getDefaultPuzzle() {
            return new UserPuzzle();
        }
    }

    public static class LocalSource extends PuzzleGroup {
        private HashMap itemsById = new HashMap();
        private HashMap itemsByKey = new HashMap();

        @Override
        BundledPuzzle getDefaultPuzzle() {
            return new BundledPuzzle();
        }

        @Override
        void addPuzzle(PuzzleEntry entry) {
            BundledPuzzle bundledPuzzle = (BundledPuzzle)entry;
            bundledPuzzle.category = this;
            this.extraPuzzles.add(entry);
            this.itemsByKey.put(bundledPuzzle.fileName, bundledPuzzle);
        }

        @Override
        EntryCollection createSaveSlot() {
            return new NameIndex();
        }

        @Override
        public boolean isExternal() {
            return true;
        }

        void appendItem(PuzzleEntry puzzle) {
            this.addItem((BundledPuzzle)puzzle, false);
        }

        void addItem(BundledPuzzle item, boolean prepend) {
            item.category = this;

            if(prepend) {
                this.puzzleList.add(0, item);
            } else {
                this.puzzleList.add(item);
            }

            this.itemsById.put(item.fileName, item);
        }

        @Override
        BundledPuzzle findByName(String s) {
            return (BundledPuzzle) this.itemsByKey.get(s);
        }

        @Override
        BundledPuzzle findByPath(String s) {
            return (BundledPuzzle) this.itemsById.get(s);
        }
    }
    int totalCount;
    int solvedCount;
    private boolean loaded;
    int[] sizeCounts = new int[9];
    ArrayList userGroups = new ArrayList();
    private ArrayList recentEntries = new ArrayList();
    ArrayList sortedEntries = new ArrayList();
    HashMap entriesByKey = new HashMap();
    private ArrayList pendingEntries = new ArrayList();
    private final ArrayList loadQueue = new ArrayList();
    private final ArrayList removedEntries = new ArrayList();
    ArrayList visibleEntries = new ArrayList();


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

        String getLocalNameOrNull() {
            if (this.nameSet) {
                return null;
            }
            return this.localName;
        }

        String getLocalName() {
            return this.localName;
        }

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

        void setLocalName(String name, boolean locked) {
            this.localName = TextUtils.isEmpty(name) ? null : name;
            this.nameSet = locked;
        }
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
            return (this.flags & ~0x200008) == 979 && this.mode == 5 && this.limit == 80 && this.offsetX == 0 && this.offsetY == 0 && this.timeLimit == 50 && this.hintCount == 0 && Util.isEmptyString(this.source) && this.markerSize == 3 && this.markerCount == 12;
        }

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
            String[] parts = text.split(",", -1);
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

        void copyPathFrom(PuzzleEntry other) {
            this.path = ((UserPuzzle) other).path;
        }

        String getLocale() {
            return (this.flags & 0x800000) != 0 ? "en" : UApp.instance.getLanguageForUi();
        }

        boolean isAppLanguage() {
            String locale = getLocale();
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
            return (this.flags & 0x30) != 0;
        }

        @Override
        boolean isRandom() {
            return (this.flags & 0x20) != 0;
        }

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
            DataInputStream input = MapRegistry.openMapStream(this.path);
            if (input == null) {
                return null;
            }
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

    public static class EmbeddedPuzzle extends DownloadedPuzzle {
        byte[] payload;

        void parsePayload(byte[] data) {
            this.payload = data;
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                int version = input.readInt();
                String author = Util.readString(input);
                String key = Util.readString(input);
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

        public int tieBreak(PuzzleEntry a, PuzzleEntry b, int dir) {
            DownloadedPuzzle ja = (DownloadedPuzzle) a;
            DownloadedPuzzle jb = (DownloadedPuzzle) b;
            int fa = ja.extraFlags;
            int fb = jb.extraFlags;
            if (!(fa == 0 && fb == 0)) {
                // extra flags are compared as unsigned values
                long diff = (fa & 0xffffffffL) - (fb & 0xffffffffL);
                if (diff != 0) {
                    return diff <= 0 ? -dir : dir;
                }
            }
            return (ja.mapId - jb.mapId) * dir;
        }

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
                String tmpName = this.fileName + "." + new Random().nextInt(65536) + ".savetmp";
                File tmpFile = new File(UApp.instance.getFilesDir(), tmpName);
                OutputStream os = new FileOutputStream(tmpFile);
                try {
                    os.write(this.data);
                } finally {
                    os.close();
                }
                UApp.renameFile(tmpFile, new File(UApp.instance.getFilesDir(), this.fileName));
                UApp.instance.putIntPref("last_saved_progr", this.progress);
                if (!this.silent) {
                    Logger.log("curMapState: " + this.mapState);
                    Logger.log("progr saved: " + this.fileName);
                    synchronized ("Prefs_info") {
                        MapRegistry.revision--;
                        UApp.instance.getSharedPreferences("Prefs_info", 0)
                                .edit().putInt("ASYNC_SAVE_STARTED", MapRegistry.revision).apply();
                    }
                }
            } catch (Exception e) {
                UApp.instance.reportError(new IOException(
                        "saveProgressAS: " + this.mapState + " " +
                                e.getMessage() + " : " +
                                UApp.StackTraces.truncatedStackTrace(e, 400)), false);
                if (!this.silent) {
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
            if (this.onDone != null) {
                this.onDone.run();
            }
        }
    }
}
