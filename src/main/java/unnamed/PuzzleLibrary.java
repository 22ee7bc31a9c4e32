package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PuzzleLibrary {
    /**
     * Incremented for each asynchronous save that buildSaveTask prepares, under a lock on the
     * "Prefs_info" string literal, and written right after to that preference file as
     * ASYNC_SAVE_STARTED.
     */
    public static volatile int asyncSaveCount;
    /**
     * Built lazily by categoryIndexOf: slot code-1 holds the index into categories of the entry
     * carrying that code, or -1 when no entry in the range 33..81 carries it.
     */
    public static int[] categoryIndexByCode;
    /**
     * Folder of loose downloaded map files, set by load when the map database is usable;
     * migrateDwlFiles clears it on entry, so the migration runs at most once per load.
     */
    public static File dwlDir;
    /**
     * Directory listing taken together with dwlDir; it is nulled when migration completes or
     * fails, so it only describes files that have not yet been moved.
     */
    public static String[] dwlFileNames;
    /**
     * Built-in category table, fixed at class load; the static initializer shows how its index
     * ranges are used.
     */
    public static final CategoryInfo[] categories;
    /**
     * Language table indexed by single bytes in the downloaded list (parseDwlStream) and by the
     * single byte that saveDwlList writes, so its order is part of that format; index 0 is null.
     */
    public static final String[] languageCodes;
    /**
     * Timestamp from the last list block applied from the network, persisted as
     * LAST_DWLLIST_TIMESTAMP and restored from prefs after a disk load; the recent-rank table is
     * built relative to it.
     */
    public int lastDwlTimestamp;
    /**
     * Act id of the last applied change block or full list, persisted as LAST_DWLLIST_ACT_ID;
     * syncDwlList zeroes it in memory and in prefs when parsing throws.
     */
    public int lastDwlActId;
    public boolean hasExtraEntries;
    /**
     * Opened in load when the database is enabled; migrateDwlFiles, openMapStream and storeMap use
     * it only while dbEnabled is true.
     */
    public volatile DownloadMapDatabase dwlMapDb;
    /** A puzzle handed to the app to open at start (MainActivity then skips resuming the last puzzle); null if none. */
    public static volatile Object pendingImport;
    /**
     * Per-sync change counters filled by parseDwlStream: index 0 counts available untimed puzzles,
     * 1 timed, 6 hidden, 7 unavailable, and 8 new puzzles by favourite authors; syncDwlList zeroes
     * all nine before each parse.
     */
    public final int[] categoryCounts = new int[9];
    /**
     * Categories in load order: asset categories first, then the download folder, then the user
     * folder; catByName indexes the same objects by key.
     */
    public final ArrayList catList = new ArrayList<>();
    public final HashMap<String, FolderItem2> catByName = new HashMap<>();
    /**
     * Placeholder folders for keys found in a progress file but absent from catList; buildSaveTask
     * writes them too, so their progress is not lost on the next save.
     */
    public final ArrayList extraCatList = new ArrayList<>();
    public final IdListStore favList = new IdListStore("favs.dat");
    public final IdListStore deferredList = new IdListStore("deferred.dat");
    public final IdListStore trashList = new IdListStore("trash.dat");
    /**
     * Favourite authors, newest first; favAuthorMap gives lookup by name and has to hold exactly
     * the same entries.
     */
    public final ArrayList favAuthors = new ArrayList<>();
    public final HashMap favAuthorMap = new HashMap<>();
    /**
     * Authors recently removed from favourites, oldest first and capped at 50; syncWithBlob will
     * not re-add these names from the remote blob.
     */
    public final ArrayList recentAuthors = new ArrayList<>();
    /**
     * Trashed authors, indexed by trashAuthorMap; recentTrashAuthors lists recently restored ones,
     * capped at 50, which sync will not put back in the trash.
     */
    public final ArrayList trashAuthors = new ArrayList<>();
    public final HashMap trashAuthorMap = new HashMap<>();
    public final ArrayList recentTrashAuthors = new ArrayList<>();
    /**
     * Ratings given by the user, oldest first and capped at 1000; an entry is pending until sent,
     * and its params is set while a request for it is in flight.
     */
    public final ArrayList lastRates = new ArrayList<>();
    /**
     * Recently completed puzzles read from reccomplete.dat; recencyBucket scans it by owner name.
     */
    public final ArrayList recentComplete = new ArrayList<>();
    /**
     * Bookmarks, newest first; bookmarkMap keys them by BookmarkEntry.name, and lookups strip any
     * '#' suffix first.
     */
    public final ArrayList bookmarks = new ArrayList<>();
    public final HashMap bookmarkMap = new HashMap<>();
    /**
     * When false, downloaded maps are read from and written to files in the "dwl" folder instead
     * of dwlMapDb.
     */
    public volatile boolean dbEnabled = true;
    /** Which downloaded maps are stored has been read (MA.applyFilter). */
    public boolean downloadStateLoaded;

    static {
        // Order matters: indices 0..29 are size classes in black/white and colour pairs, 30..32
        // three more keyed entries, 33..81 the numbered categories that categoryIndexOf scans, and
        // 82 the last entry; findCategoryIndex and load walk all 83 entries.
        categories = new CategoryInfo[]{
                new CategoryInfo("5x5b", -1, 5, 5, 0, R.drawable.ic_black_white_w, true, 1.0d, true, false),
                new CategoryInfo("5x5c", -1, 5, 5, 1, R.drawable.ic_color, true, 1.0d, true, false),
                new CategoryInfo("6_9b", -1, 5, 10, 0, R.drawable.ic_black_white_w, true, 2.0d, true, false),
                new CategoryInfo("6_9c", -1, 5, 10, 1, R.drawable.ic_color, true, 2.0d, true, false),
                new CategoryInfo("10x10b", -1, 10, 10, 0, R.drawable.ic_black_white_w, true, 2.6d, true, false),
                new CategoryInfo("10x10c", -1, 10, 10, 1, R.drawable.ic_color, true, 2.6d, true, false),
                new CategoryInfo("10_15b", -1, 10, 15, 0, R.drawable.ic_black_white_w, true, 2.68d, true, false),
                new CategoryInfo("10_15c", -1, 10, 15, 1, R.drawable.ic_color, true, 2.68d, true, false),
                new CategoryInfo(-1, 15, 15, 0, R.drawable.ic_black_white_w, "15x15b", true, false),
                new CategoryInfo(-1, 15, 15, 1, R.drawable.ic_color, "15x15c", true, false),
                new CategoryInfo(-1, 15, 20, 0, R.drawable.ic_black_white_w, "15_20b", true, false),
                new CategoryInfo(-1, 15, 20, 1, R.drawable.ic_color, "15_20c", true, false),
                new CategoryInfo(-1, 20, 20, 0, R.drawable.ic_black_white_w, "20x20b", true, false),
                new CategoryInfo(-1, 20, 20, 1, R.drawable.ic_color, "20x20c", true, false),
                new CategoryInfo(-1, 20, 25, 0, R.drawable.ic_black_white_w, "20_25b", true, false),
                new CategoryInfo(-1, 20, 25, 1, R.drawable.ic_color, "20_25c", true, false),
                new CategoryInfo(-1, 25, 25, 0, R.drawable.ic_black_white_w, "25x25b", true, false),
                new CategoryInfo(-1, 25, 25, 1, R.drawable.ic_color, "25x25c", true, false),
                new CategoryInfo(-1, 25, 30, 0, R.drawable.ic_black_white_w, "25_30b", true, false),
                new CategoryInfo(-1, 25, 30, 1, R.drawable.ic_color, "25_30c", true, false),
                new CategoryInfo(-1, 30, 30, 0, R.drawable.ic_black_white_w, "30x30b", true, false),
                new CategoryInfo(-1, 30, 30, 1, R.drawable.ic_color, "30x30c", true, false),
                new CategoryInfo(-1, 30, 50, 0, R.drawable.ic_black_white_w, "30_50b", true, false),
                new CategoryInfo(-1, 30, 50, 1, R.drawable.ic_color, "30_50c", true, false),
                new CategoryInfo(-1, 50, 50, 0, R.drawable.ic_black_white_w, "50x50b", true, false),
                new CategoryInfo(-1, 50, 50, 1, R.drawable.ic_color, "50x50c", true, false),
                new CategoryInfo(-1, 50, 80, 0, R.drawable.ic_black_white_w, "50_80b", true, false),
                new CategoryInfo(-1, 50, 80, 1, R.drawable.ic_color, "50_80c", true, false),
                new CategoryInfo(-1, 80, 80, 0, R.drawable.ic_black_white_w, "80x80b", true, false),
                new CategoryInfo(-1, 80, 80, 1, R.drawable.ic_color, "80x80c", true, true),
                new CategoryInfo("truebw", 8, 0, R.string.solve_true_nonogram, R.drawable.sl_true_big, 0),
                new CategoryInfo("truec", 8, 1, R.string.solve_true_nonogram, R.drawable.sl_true_color_big, 0),
                new CategoryInfo("coloring", 11, -1, R.string.coloring, R.drawable.sl_coloring_lot_big, 0),
                new CategoryInfo("5", 5, 4, R.drawable.c01),
                new CategoryInfo(6, 5, -10, R.drawable.c02, "6"),
                new CategoryInfo(7, 6, -10, R.drawable.c03, "7"),
                new CategoryInfo(8, 7, -10, R.drawable.c04, "8"),
                new CategoryInfo("9", 9, 8, R.drawable.c05),
                new CategoryInfo(11, 9, -11, R.drawable.c06, "11"),
                new CategoryInfo(12, 10, -11, R.drawable.c07, "12"),
                new CategoryInfo("13", 13, 11, R.drawable.c08),
                new CategoryInfo("14", 14, 12, R.drawable.c09),
                new CategoryInfo(15, 13, "15", true, true, R.drawable.c10),
                new CategoryInfo("21", 21, 19, R.drawable.c11),
                new CategoryInfo(23, 21, "23", true, false, R.drawable.c12),
                new CategoryInfo(24, 22, "24", true, false, R.drawable.c13),
                new CategoryInfo(22, 20, "22", true, false, R.drawable.c14),
                new CategoryInfo(25, 23, "25", true, false, R.drawable.c15),
                new CategoryInfo(26, 24, "26", true, false, R.drawable.c16),
                new CategoryInfo("27", 27, 25, R.drawable.c17),
                new CategoryInfo(28, 26, "28", true, true, R.drawable.c18),
                new CategoryInfo("29", 29, 27, R.drawable.c19),
                new CategoryInfo("31", 31, 29, R.drawable.c20),
                new CategoryInfo("30", 30, 28, R.drawable.c21),
                new CategoryInfo("32", 32, 30, R.drawable.c22),
                new CategoryInfo("37", 37, 34, R.drawable.c23),
                new CategoryInfo("36", 36, 35, R.drawable.c24),
                new CategoryInfo("34", 34, 32, R.drawable.c25),
                new CategoryInfo(33, 31, "33", false, true, R.drawable.c26),
                new CategoryInfo("1", 1, 0, R.drawable.c27),
                new CategoryInfo(2, 1, "2", true, false, R.drawable.c28),
                new CategoryInfo(4, 3, "4", true, false, R.drawable.c29),
                new CategoryInfo("16", 16, 14, R.drawable.c30),
                new CategoryInfo("18", 18, 15, R.drawable.c31),
                new CategoryInfo("17", 17, 16, R.drawable.c32),
                new CategoryInfo("41", 41, 39, R.drawable.c33),
                new CategoryInfo("10", 10, 40, R.drawable.c34),
                new CategoryInfo(50, 2, "50", false, true, R.drawable.c35),
                new CategoryInfo("38", 38, 36, R.drawable.c36),
                new CategoryInfo("39", 39, 37, R.drawable.c37),
                new CategoryInfo(43, 41, 41, R.drawable.c38, "43"),
                new CategoryInfo("40", 40, 38, R.drawable.c39),
                new CategoryInfo("19", 19, 17, R.drawable.c40),
                new CategoryInfo("48", 48, 47, R.drawable.c41),
                new CategoryInfo(20, 18, "20", false, true, R.drawable.c42),
                new CategoryInfo("44", 44, 42, R.drawable.c43),
                new CategoryInfo("46", 46, 44, R.drawable.c45),
                new CategoryInfo("45", 45, 43, R.drawable.c44),
                new CategoryInfo("47", 47, 45, R.drawable.c46),
                new CategoryInfo("35", 35, 46, R.drawable.c47),
                new CategoryInfo("3", 3, 33, R.drawable.c48),
                new CategoryInfo(49, 48, "49", false, true, R.drawable.c49),
                new CategoryInfo(49, 0, 0, -1, R.drawable.ic_categories, "unsorted", false, false)};
        // Byte values in the download list index this array, so reordering entries would change
        // the meaning of stored and received data; new codes can only be appended.
        languageCodes = new String[]{null, "en", "ru", "ja", "de", "fr", "es", "nl", "ko", "zh", "it", "pl", "cs", "uk",
                "iw", "sv", "sk", "fi", "pt", "el", "nb"};
    }

    // Replaces "#key" and "#key%arg" tokens in the "xx" text with localized strings.
    public static String expandLocalized(HashMap strings, JSONObject langs) {
        // The "xx" value is a template in which a token starts with '#' and runs over letters,
        // digits, '_' and '%'; a token written as "key%arg" puts arg into the looked-up string's
        // %s.
        String text = langs.optString("xx");
        // Without a template the English text is returned as it is, with no token expansion.
        if (TextUtils.isEmpty(text)) {
            return langs.optString("en");
        }
        // start holds the index of the '#' of the token being scanned, or -1 while outside a
        // token.
        int start = -1;
        for (int pos = 0; pos <= text.length(); pos++) {
            char ch;
            // A virtual space one past the end closes a token that runs to the end of the text.
            if (pos == text.length()) {
                ch = ' ';
            } else {
                ch = text.charAt(pos);
            }
            if (start != -1) {
                // Any other character ends the token. Trace: in "#part%2 of" the space at index 7
                // ends token "part%2", giving key "part" and arg "2"; if the map holds "Part %s"
                // for "part", the text becomes "Part 2 of".
                if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_' && ch != '%') {
                    int keyStart = start + 1;
                    String token = text.substring(keyStart, pos);
                    int percent = token.indexOf('%');
                    String arg;
                    String key;
                    if (percent != -1) {
                        arg = token.substring(percent + 1);
                        key = token.substring(0, percent);
                    } else {
                        arg = null;
                        key = token;
                    }
                    // Keys are looked up in the map that load fills from 14 app string resources.
                    String value = (String) strings.get(key);
                    if (percent != -1) {
                        value = value.replace("%s", arg);
                    }
                    // The token, '#' included, is spliced out and replaced by the value, while the
                    // character that ended it is kept.
                    text = text.substring(0, start) + value + text.substring(token.length() + keyStart);
                    // Rewinds pos so that, after the loop increment, scanning resumes just past
                    // the character that ended the token. With "#part%2 of" and value "Part 2" (6
                    // characters), pos 7 becomes 6 + 7 - 6 - 1 = 6, then 7, the 'o' after the kept
                    // space.
                    pos = value.length() + pos - token.length() - 1;
                    start = -1;
                }
            } else if (ch == '#') {
                if (pos == text.length()) {
                    return text;
                }
                start = pos;
            }
        }
        return text;
    }

    // Moves downloaded map files from the "dwl" folder into the maps database.
    public static void migrateDwlFiles(Handler handler, Dialog dialog) {
        // Does nothing until load has recorded a folder.
        File dir = dwlDir;
        if (dir == null) {
            return;
        }
        // Cleared before any work, so a repeated call returns at once even if this one stops
        // early.
        dwlDir = null;
        String[] names = dwlFileNames;
        if (names != null) {
            int total = names.length;
            int migrated = 0;
            for (String name : names) {
                int mapId;
                // Only names of the form "<positive int>.blmap" are migrated; the 6 removed
                // characters are ".blmap". Any other name is left for the final recursive delete.
                if (name.endsWith(".blmap")) {
                    try {
                        mapId = Integer.parseInt(name.substring(0, name.length() - 6));
                    } catch (NumberFormatException e) {
                        mapId = 0;
                    }
                } else {
                    mapId = 0;
                }
                if (mapId > 0) {
                    File file = new File(dir, name);
                    if (file.exists()) {
                        byte[] data = null;
                        try {
                            // The whole file is read into memory; a read error leaves data null
                            // and the file is skipped.
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            CommonUtils.copyStream(in, out);
                            data = out.toByteArray();
                        } catch (IOException e) {
                        }
                        if (data != null && data.length > 0) {
                            // On the first failed insert the database is abandoned: it is closed
                            // and its file deleted, DWLMAPS_USE_DB_FAILED stops later loads from
                            // reopening it, and the method returns before deleteRecursively, so
                            // the remaining files stay for the file path that dbEnabled = false
                            // selects.
                            if (!UApp.instance.library.dwlMapDb.saveMap(mapId, data)) {
                                UApp.instance.library.dbEnabled = false;
                                UApp.instance.library.dwlMapDb.close();
                                UApp.instance.getDatabasePath("ujc.dwlmaps").delete();
                                UApp.instance.putPrefBoolean("DWLMAPS_USE_DB_FAILED", true);
                                dwlFileNames = null;
                                UApp.logException(new Exception("dbDwlMaps migration failed"), false);
                                return;
                            }
                            // A file is deleted only after its bytes are in the database.
                            migrated++;
                            file.delete();
                        }
                    }
                }
                // Progress is posted every 500 migrated files, and only when both a dialog and a
                // handler were given; load passes nulls.
                if (dialog != null && handler != null && migrated > 0 && migrated % 500 == 0) {
                    handler.post(new MigrationProgress(migrated, total, dialog));
                }
            }
        }
        // Everything left in the folder, including skipped and unreadable files, is removed.
        CommonUtils.deleteRecursively(dir);
        dwlFileNames = null;
    }

    /**
     * Writes one category record in the format loadProgress reads: key, finished flag, a reserved
     * 0, the entry count, then for each finished cell its id (download folder) or base name
     * followed by its packedFlags as a short. The count precedes the entries, so it is taken in a
     * first pass, and both passes have to apply the same tests.
     */
    public static void writeCategory(DataOutputStream out, FolderItem2 folder) throws IOException {
        ArrayList removed = folder.removedCells;
        boolean isDwl = folder instanceof DwlCategory;
        folder.markFinished();
        ArrayList cells = folder.cells;
        int size = cells.size();
        int count = 0;
        int maxId = 0;
        for (int i = 0; i < size; i++) {
            BaseGame game = (BaseGame) cells.get(i);
            // isFinished decides which cells are written; cells without progress take no space.
            if (game.isFinished()) {
                count++;
            }
            // maxId tracks the largest id among live download cells for the removed-cell test
            // below.
            if (isDwl) {
                int id = ((LibraryPuzzle) game).id;
                if (maxId < id) {
                    maxId = id;
                }
            }
        }
        // For asset and download folders, finished cells in removedCells are written as well, so
        // progress on puzzles no longer listed survives; the user folder skips this.
        boolean isUser = folder instanceof FolderItem;
        if (!isUser) {
            int removedSize = removed.size();
            for (int i = 0; i < removedSize; i++) {
                BaseGame game = (BaseGame) removed.get(i);
                // A removed cell is kept when bit 0x40000000 is clear or, for downloads, when its
                // id is above every live id. syncWithBlob sets that bit on placeholders for remote
                // ids missing locally, so such placeholders persist only while their ids exceed
                // the current list.
                if (game.isFinished() && ((game.flags & 0x40000000) == 0 || isDwl && ((LibraryPuzzle) game).id > maxId)) {
                    count++;
                }
            }
        }
        out.writeUTF(folder.key);
        out.writeInt(folder.finished ? 1 : 0);
        // Reserved int, read and ignored by loadProgress.
        out.writeInt(0);
        out.writeInt(count);
        for (int i = 0; i < size; i++) {
            BaseGame game = (BaseGame) cells.get(i);
            if (game.isFinished()) {
                if (isDwl) {
                    out.writeInt(((LibraryPuzzle) game).id);
                } else {
                    out.writeUTF(game.getBaseName());
                }
                out.writeShort(game.packedFlags);
            }
        }
        // Same test as the counting pass; any divergence would make the written count disagree
        // with the entries that follow and break loadProgress.
        if (!isUser) {
            int removedSize = removed.size();
            for (int i = 0; i < removedSize; i++) {
                BaseGame game = (BaseGame) removed.get(i);
                if (game.isFinished() && ((game.flags & 0x40000000) == 0 || isDwl && ((LibraryPuzzle) game).id > maxId)) {
                    if (isDwl) {
                        out.writeInt(((LibraryPuzzle) game).id);
                    } else {
                        out.writeUTF(game.getBaseName());
                    }
                    out.writeShort(game.packedFlags);
                }
            }
        }
    }

    /**
     * Records the user folder order in userorder.dat as a 0 header, then 1 and a UTF base name per
     * cell, then a 0 terminator, the layout loadUserMaps reads. The bytes are built in memory and
     * written in one call; any failure is ignored.
     */
    public static void saveUserOrder() {
        FolderItem user = FolderItem.userFolder;
        if (user != null && !user.cells.isEmpty()) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(0);
                ArrayList cells = FolderItem.userFolder.cells;
                int size = cells.size();
                for (int i = 0; i < size; i++) {
                    BaseGame game = (BaseGame) cells.get(i);
                    dataOutputStream.writeInt(1);
                    dataOutputStream.writeUTF(game.getBaseName());
                }
                dataOutputStream.writeInt(0);
                dataOutputStream.flush();
                dataOutputStream.close();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                OutputStream openFileOutput = UApp.instance.openFileOutput("userorder.dat", 0);
                try {
                    openFileOutput.write(byteArray);
                } finally {
                    openFileOutput.close();
                }
            } catch (Exception e) {
            }
        } else {
            File fileStreamPath = UApp.instance.getFileStreamPath("userorder.dat");
            if (fileStreamPath.exists()) {
                fileStreamPath.delete();
            }
        }
    }

    /**
     * Adds *.ujc files from the puzzles folder to the user folder, skipping base names already
     * present, and returns how many were added. Cells are inserted at index 0, so the candidate
     * list is built in the reverse of the wanted display order.
     */
    public static int loadUserMaps(boolean initial) {
        if (FolderItem.userFolder != null) {
            File puzzlesDir = getPuzzlesDir(false);
            if (puzzlesDir != null) {
                String[] list = puzzlesDir.list();
                if (list != null && list.length != 0) {
                    ArrayList files = new ArrayList<>();
                    for (String str : list) {
                        if (str.endsWith(".ujc") && new File(puzzlesDir, str).isFile()) {
                            files.add(str);
                        }
                    }
                    // Names from generateFileName start with a timestamp, so for them name order
                    // is also creation order.
                    Collections.sort(files);
                    File fileStreamPath = UApp.instance.getFileStreamPath("userorder.dat");
                    ArrayList names;
                    if (!fileStreamPath.exists()) {
                        names = null;
                    } else {
                        names = new ArrayList<>();
                        try {
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(fileStreamPath));
                            try {
                                DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
                                dataInputStream.readInt();
                                // Order file: names follow until a 0 marker; a damaged file keeps
                                // whatever names were read before the error.
                                while (dataInputStream.readInt() != 0) {
                                    names.add(dataInputStream.readUTF() + ".ujc");
                                }
                            } finally {
                                bufferedInputStream.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Trace: saved order [A,B,C] plus new file D gives names [C,B,A,D]; inserting
                    // each at index 0 yields [D,A,B,C], so the saved order returns and new files
                    // come first. Names whose files are gone are dropped before this.
                    if (names != null && !names.isEmpty()) {
                        Collections.reverse(names);
                        int i = 0;
                        while (i < names.size()) {
                            if (!files.contains((String) names.get(i))) {
                                names.remove(i);
                                continue;
                            }
                            i++;
                        }
                        for (int i2 = 0; i2 < files.size(); i2++) {
                            String str2 = (String) files.get(i2);
                            if (!names.contains(str2)) {
                                names.add(str2);
                            }
                        }
                        // Without an order file, sorted names inserted at the front end up in
                        // reverse name order, newest first.
                        files = names;
                    }
                    int loaded = 0;
                    for (int i4 = 0; i4 < files.size(); i4++) {
                        String fileName = (String) files.get(i4);
                        int lastIndexOf = fileName.lastIndexOf('.');
                        String baseName = lastIndexOf == -1 ? fileName : fileName.substring(0, lastIndexOf);
                        // Puzzles already loaded are kept as they are; the base name alone
                        // identifies them.
                        if ((UserResourceEntry) FolderItem.userFolder.cellMap.get(baseName) == null) {
                            File file = new File(puzzlesDir, fileName);
                            try {
                                DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                                try {
                                    // Header layout shared with openUserFile: tag, version of at
                                    // most 1 in the low 16 bits, one skipped int, flags, colour
                                    // mode, width, height, then four strings, the last unused
                                    // here. A file with another tag or version is skipped, as is
                                    // one that fails to parse.
                                    if (dataInputStream.readInt() == 444714309) {
                                        int version = dataInputStream.readInt() & 0xffff;
                                        if (version <= 1) {
                                            dataInputStream.readInt();
                                            UserResourceEntry entry = new UserResourceEntry();
                                            entry.path = baseName;
                                            // Only the low 24 flag bits come from the file; the
                                            // entry's higher bits are preserved.
                                            entry.flags = dataInputStream.readInt() & 0xffffff | entry.flags & ~0xffffff;
                                            int color = dataInputStream.readInt();
                                            int width = dataInputStream.readInt();
                                            int height = dataInputStream.readInt();
                                            // A colour value of 1 marks a colour puzzle.
                                            entry.setPremultiplied(color == 1);
                                            // Width and height are narrowed to a byte, as for
                                            // every puzzle.
                                            entry.width = (byte) width;
                                            entry.height = (byte) height;
                                            // Version 1 stores CommonUtils short strings, version
                                            // 0 plain UTF.
                                            if (version > 0) {
                                                entry.setName(CommonUtils.readShortString(dataInputStream));
                                                entry.setAltName(CommonUtils.readShortString(dataInputStream));
                                                entry.setLabel(CommonUtils.readShortString(dataInputStream));
                                                CommonUtils.readShortString(dataInputStream);
                                            } else {
                                                entry.setName(dataInputStream.readUTF());
                                                entry.setAltName(dataInputStream.readUTF());
                                                entry.setLabel(dataInputStream.readUTF());
                                                dataInputStream.readUTF();
                                            }
                                            FolderItem user = FolderItem.userFolder;
                                            user.cells.add(0, entry);
                                            user.cellMap.put(entry.path, entry);
                                            loaded++;
                                        }
                                    }
                                } finally {
                                    dataInputStream.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Later scans save the order so newly found files keep their place; the
                    // initial scan leaves the file as it was.
                    if (!initial && loaded > 0) {
                        saveUserOrder();
                    }
                    return loaded;
                }
            }
        }
        return 0;
    }

    /**
     * Posts the author name and user id to the author-action endpoint; with test set, an extra "t"
     * event is sent first. Null or empty names are ignored.
     */
    public static void reportAction(String author, boolean test) {
        if (CommonUtils.isNullOrEmpty(author)) {
            return;
        }
        ArrayList formFieldList = new ArrayList<>();
        formFieldList.add(new FormField("a", author));
        formFieldList.add(new FormField("uid", UApp.getUid()));
        if (test) {
            MathUtil2.sendEvent("t", "1", formFieldList);
        }
        NetTask.start2(UApp.authorActionUrl, formFieldList, null, null, null);
    }

    public static void showMovedToast(Context context, String str) {
        UApp.showToast(context, context.getString(R.string.puzzle_was_moved_to) + " " + str, false);
    }

    /**
     * Merges a running total kept in three places: the local value (key), the value at the last
     * sync (syncedKey) and the remote value. When both stored values are valid and any differ, the
     * result is the largest of local, remote, and remote plus the local gain since the last sync.
     * Example: synced 100, local 130, remote 150 gives max(130, 150, 180) = 180. Both stored keys
     * are raised to the result, and merged is set when the remote side must receive it.
     */
    public static int mergeSyncScore(SyncResult syncResult, String key, String syncedKey, int remote, String name, boolean useRemote) {
        UApp.TimedValue local = UApp.instance.readSecureInt(key);
        int localValue = local.value;
        UApp.TimedValue synced = UApp.instance.readSecureInt(syncedKey);
        int syncedValue = synced.value;
        if (local.valid && synced.valid) {
            // useRemote takes the last synced value as the remote value and ignores the one passed
            // in.
            if (useRemote) {
                remote = syncedValue;
            }
            if (localValue != syncedValue || localValue != remote) {
                int max;
                // With no previous sync there is no gain to add, so only the plain maximum is
                // used.
                if (syncedValue == 0) {
                    max = Math.max(localValue, remote);
                } else {
                    max = Math.max(Math.max(localValue, remote), localValue - syncedValue + remote);
                }
                UApp app = UApp.instance;
                // batchEdit is set before the writes, and a single commitPrefs follows them.
                app.batchEdit = true;
                if (localValue != max) {
                    app.putSecureInt(key, true, max);
                    syncResult.statsUpdated = true;
                }
                if (syncedValue != max) {
                    UApp.instance.putSecureInt(syncedKey, true, max);
                }
                UApp.instance.commitPrefs();
                if (remote != max) {
                    syncResult.merged = true;
                    return max;
                }
            }
        }
        // Invalid stored values, or three equal values, return the remote value untouched.
        return remote;
    }

    // Writes ids as deltas: one byte for steps 1..128, else a 3-byte absolute id.
    public static void writeIdList(DataOutputStream dOStream, int tag, IdListStore idListStore) throws IOException {
        // Section layout: tag, a 0, the count, then the ids; an empty list writes nothing at all,
        // which readers treat as an absent section.
        ArrayList maps = (ArrayList) idListStore.entries;
        if (!maps.isEmpty()) {
            dOStream.writeInt(tag);
            int lastId = 0;
            dOStream.writeInt(0);
            dOStream.writeInt(maps.size());
            int size = maps.size();
            for (int i = 0; i < size; i++) {
                Integer id = (Integer) maps.get(i);
                int delta = id.intValue() - lastId;
                // Example for ids [5, 6, 300, 70000]: bytes 4 and 0 for the first two; 300 becomes
                // 0x80 then short 300; 70000 (0x11170) becomes 0x81 then short 0x1170. Absolute
                // ids hold 23 bits, and a decreasing id always takes the absolute form. readIdList
                // decodes a delta byte as value + 1 + previous id.
                if (delta >= 1 && delta <= 128) {
                    dOStream.writeByte(delta - 1);
                } else {
                    dOStream.writeByte(0x80 | id.intValue() >>> 16);
                    dOStream.writeShort(id.intValue() & 0xffff);
                }
                lastId = id;
            }
        }
    }

    /**
     * Maps a numeric category code to its index in categories, building the lookup on first use.
     * Code 0 and codes above 50 give -1.
     */
    public static int categoryIndexOf(int code) {
        if (code != 0 && code <= 50) {
            if (categoryIndexByCode == null) {
                categoryIndexByCode = new int[50];
                for (int i = 0; i < 50; i++) {
                    categoryIndexByCode[i] = -1;
                }
                // Only entries 33..81 are scanned, and their codes have to lie in 1..50.
                for (int i = 0; i < 49; i++) {
                    int index = i + 33;
                    categoryIndexByCode[categories[index].code - 1] = index;
                }
            }
            return categoryIndexByCode[code - 1];
        }
        return -1;
    }

    /**
     * Validates a saved download list without applying it. Returns 0 when valid, 1300 for a bad
     * tag, zero size, short read or other error, 1301 for a version above 10, 1305 for one below
     * 9, and 1009 when a block digest differs. The stream is closed in every case.
     */
    public static int checkDwlIntegrity(InputStream inputStream) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            DataInputStream dataInputStream = new DataInputStream(new DigestInputStream(inputStream, messageDigest));
            try {
                boolean headerRead = false;
                int version = 0;
                while (true) {
                    int tag = dataInputStream.readInt();
                    // After the header a 0 tag ends the list successfully; the very first int must
                    // be the tag.
                    if (headerRead && tag == 0) {
                        return 0;
                    }
                    if (tag != 444073137) {
                        return 1300;
                    }
                    int header = dataInputStream.readInt();
                    if (!headerRead) {
                        // The version lives in the low 16 bits; bit 0x20000 announces the extra
                        // comment-id int that parseDwlStream also reads.
                        version = header & 0xffff;
                        if (version > 10) {
                            return 1301;
                        }
                        if (version >= 9) {
                            if ((0x20000 & header) != 0) {
                                dataInputStream.readInt();
                            }
                            // Resetting here keeps the header out of the first block's digest.
                            messageDigest.reset();
                            headerRead = true;
                            continue;
                        }
                        return 1305;
                    }
                    // A type-4 block (bits 24..27) has no size or digest, so checking stops there
                    // and the file counts as valid.
                    if ((header >>> 24 & 0xf) == 4) {
                        return 0;
                    }
                    // A block declaring size 0 is rejected.
                    int size = dataInputStream.readInt();
                    if (size == 0) {
                        return 1300;
                    }
                    dataInputStream.readFully(new byte[size]);
                    // The digest covers the block's tag, header, size and payload, all read
                    // through the digesting stream since the last reset.
                    byte[] digest = messageDigest.digest();
                    byte[] expected = new byte[16];
                    dataInputStream.readFully(expected);
                    if (!Arrays.equals(digest, expected)) {
                        return 1009;
                    }
                    if (!headerRead && (version < 6 || (header & 0x100000) == 0)) {
                        return 0;
                    }
                    // Drops the 16 stored digest bytes just read through the digesting stream, so
                    // the next block's digest starts clean.
                    messageDigest.reset();
                }
            } finally {
                dataInputStream.close();
            }
        } catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Checks a map blob: its tag, a version of at most 1, one int, a size-prefixed payload and a
     * 16-byte MD5 of everything before it, tag included. Each failure is logged with its own
     * reason and gives false; the stream is closed.
     */
    public static boolean checkBitmapHeader(InputStream inputStream) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            DataInputStream dataInputStream = new DataInputStream(new DigestInputStream(inputStream, messageDigest));
            try {
                if (dataInputStream.readInt() != 444073138) {
                    UApp.logException(new IOException("chkbmpi: tag"), false);
                    return false;
                }
                if ((dataInputStream.readInt() & 0xffff) > 1) {
                    UApp.logException(new IOException("chkbmpi: ver"), false);
                    return false;
                }
                dataInputStream.readInt();
                // The size int is read first and sets the payload length; a negative size throws
                // and lands in the catch.
                dataInputStream.readFully(new byte[dataInputStream.readInt()]);
                byte[] digest = messageDigest.digest();
                byte[] expected = new byte[16];
                dataInputStream.readFully(expected);
                if (!Arrays.equals(digest, expected)) {
                    UApp.logException(new IOException("chkbmpi: md"), false);
                    return false;
                }
            } finally {
                dataInputStream.close();
            }
            return true;
        } catch (Exception e) {
            UApp.logException(e, false);
            UApp.logException(new IOException("chkbmpi: e"), false);
            return false;
        }
    }

    /**
     * Writes the current download list to dwllist.dat in the form parseDwlStream reads from disk.
     * The header block has version 10 and no comment id; the second header, 67108864 (0x04000000),
     * is type 4, so no act id, timestamp, size or digest follow and checkDwlIntegrity stops there.
     * Entries follow in cell order, then an optional type-5 block with the rank tables and a 0
     * tag. Errors are ignored.
     */
    public static void saveDwlList() {
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(UApp.instance.openFileOutput("dwllist.dat", 0)));
            try {
                HashMap authorIds = new HashMap<>();
                dataOutputStream.writeInt(444073137);
                dataOutputStream.writeInt(10);
                dataOutputStream.writeInt(444073137);
                dataOutputStream.writeInt(67108864);
                dataOutputStream.writeInt(DwlCategory.current.cells.size());
                ArrayList cells = DwlCategory.current.cells;
                int size = cells.size();
                int lastId = 0;
                for (int idx = 0; idx < size; idx++) {
                    LibraryPuzzle h = (LibraryPuzzle) cells.get(idx);
                    // Id modes in the low 2 bits: 0 means +1, 1 means +2, 2 a one-byte delta, 3 an
                    // absolute id. Example after id 100: 101 writes nothing, 150 writes byte 50,
                    // 40000 writes short 0x809C then byte 0x40, which the reader rebuilds as 156
                    // << 8 | 64.
                    int delta = h.id - lastId;
                    int idMode;
                    if (delta == 1) {
                        idMode = 0;
                    } else if (delta > 1 && delta < 256) {
                        if (delta == 2) {
                            idMode = 1;
                        } else {
                            idMode = 2;
                        }
                    } else {
                        idMode = 3;
                    }
                    int entryFlags;
                    // Bit 0x08 flags the rating value, 0x10 a name, 0x40 an author given by
                    // reference, 0x80 a type byte; bits 0x04 and 0x20, which the reader takes as
                    // references for altName and name, are never set here.
                    if (h.rating != 0) {
                        entryFlags = idMode | 8;
                    } else {
                        entryFlags = idMode;
                    }
                    if (!CommonUtils.isNullOrEmpty(h.name)) {
                        entryFlags |= 0x10;
                    }
                    // authorIds maps each author label to the id of the first puzzle written with
                    // it; later puzzles by that author store only that id, and the reader copies
                    // the label from the already-read puzzle.
                    Integer authorRef = (Integer) authorIds.get(h.label);
                    if (authorRef != null) {
                        entryFlags |= 0x40;
                    }
                    int typeBits = h.getTypeBits();
                    int rank = h.getRank();
                    int extra;
                    // With no type bits but a rank, the rank goes in the type slot with no extra
                    // byte, and the reader takes it back as type bits with rank 0.
                    if (typeBits == 0 && rank > 0) {
                        extra = 0;
                        typeBits = rank;
                    } else {
                        extra = rank;
                    }
                    if (typeBits > 0) {
                        entryFlags |= 0x80;
                    }
                    dataOutputStream.writeByte(entryFlags);
                    if (idMode == 2) {
                        dataOutputStream.writeByte(delta);
                    } else if (idMode == 3) {
                        int id = h.id;
                        // Ids below 32768 fit in a short; larger ones set 0x8000 and spread 23
                        // bits over a short and a byte.
                        if (id < 32768) {
                            dataOutputStream.writeShort(id);
                        } else {
                            dataOutputStream.writeShort(id >>> 8 | 0x8000);
                            dataOutputStream.writeByte(h.id & 0xff);
                        }
                    }
                    // Packed int: status in bits 0..7, flags in 8..15, width in 16..22, height in
                    // 23..29, and bit 30 from isTimed(), which parseDwlStream reads back as the
                    // colour bit for setPremultiplied. Flags are masked with 0xcf so bits 0x30,
                    // which the reader takes as the time encoding, are 0 and select a full 4-byte
                    // time.
                    int packed = (h.flags & 0xcf) << 8 | h.status & 0xff | (h.width & 0x7f) << 16 | (h.height & 0x7f) << 23;
                    boolean timed = h.isTimed();
                    if (timed) {
                        packed |= 0x40000000;
                    }
                    dataOutputStream.writeInt(packed);
                    dataOutputStream.writeInt(h.statA & 0xffff | (h.statB & 0xff) << 16 | (h.statC & 0xff) << 24);
                    // The low 4 bits of the time carry flag bits 8..11, as parseDwlStream expects;
                    // they are filled only for timed puzzles.
                    int time = h.timestamp & ~0xf;
                    if (timed) {
                        time |= (h.flags & 0xf00) >>> 8;
                    }
                    dataOutputStream.writeInt(time);
                    CommonUtils.writeShortString(dataOutputStream, h.altName);
                    if ((entryFlags & 8) != 0) {
                        short rating = h.rating;
                        // rating holds the language value the reader assigns. Values whose high
                        // byte is below 32 are written as the single index byte 1, which the
                        // reader maps through languageCodes[1]; others go out as two bytes.
                        if ((rating >>> 8 & 0xff) < 32) {
                            dataOutputStream.writeByte(1);
                        } else {
                            dataOutputStream.writeShort(rating);
                        }
                    }
                    if ((entryFlags & 0x10) != 0) {
                        CommonUtils.writeShortString(dataOutputStream, h.name);
                    }
                    if ((entryFlags & 0x40) != 0) {
                        int intValue = authorRef;
                        if (intValue < 32768) {
                            dataOutputStream.writeShort(intValue);
                        } else {
                            dataOutputStream.writeShort(0x8000 | intValue >>> 8);
                            dataOutputStream.writeByte(intValue & 0xff);
                        }
                    } else {
                        authorIds.put(h.label, h.id);
                        CommonUtils.writeShortString(dataOutputStream, h.label);
                    }
                    if (typeBits > 0) {
                        // A type byte with 0x80 set is followed by the extra rank byte; the reader
                        // strips that bit again.
                        if (extra > 0) {
                            dataOutputStream.writeByte(typeBits | 0x80);
                            dataOutputStream.writeByte(extra);
                        } else {
                            dataOutputStream.writeByte(typeBits);
                        }
                    }
                    lastId = h.id;
                }
                // The rank block is written once, with all four tables, as soon as any table is
                // non-empty; 83886080 (0x05000000) is block type 5. Each table is a length byte
                // followed by ids in the short or short-plus-byte form.
                for (int i8 = 0; i8 < 4; i8++) {
                    if (DwlCategory.current.tables[i8].length <= 0) {
                        continue;
                    }
                    dataOutputStream.writeInt(444073137);
                    dataOutputStream.writeInt(83886080);
                    for (int i10 = 0; i10 < 4; i10++) {
                        dataOutputStream.writeByte((byte) DwlCategory.current.tables[i10].length);
                        int i11 = 0;
                        while (true) {
                            int[] table = DwlCategory.current.tables[i10];
                            if (i11 >= table.length) {
                                break;
                            }
                            int id = table[i11];
                            if (id < 32768) {
                                dataOutputStream.writeShort(id);
                            } else {
                                dataOutputStream.writeShort(id >>> 8 | 0x8000);
                                dataOutputStream.writeByte(id & 0xff);
                            }
                            i11++;
                        }
                    }
                    break;
                }
                // Terminating 0 tag that parseDwlStream and checkDwlIntegrity look for.
                dataOutputStream.writeInt(0);
                dataOutputStream.flush();
            } finally {
                dataOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a unique base name, without ".ujc", for a new user puzzle: a GMT "yyMMdd_HHmmss"
     * stamp, '_', three random capital letters, then '_' and up to 16 slug characters. The slug
     * comes from altName, else from the formatted name. Returns null when the puzzles folder
     * cannot be created.
     */
    public static String generateFileName(BaseGame h) {
        File puzzlesDir = getPuzzlesDir(true);
        String source = null;
        if (puzzlesDir == null) {
            return null;
        }
        long time = new Date().getTime();
        DateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String str = simpleDateFormat.format(new Date(time)) + "_";
        for (int i = 0; i < 3; i++) {
            // 65 is 'A', so each added character is one of 'A'..'Z'.
            str = str + (char) (UApp.instance.random.nextInt(26) + 65);
        }
        if (h != null) {
            if (!TextUtils.isEmpty(h.altName)) {
                source = h.altName;
            } else if (!TextUtils.isEmpty(h.name)) {
                source = TextFormatter.format(UApp.instance.assetReader, h.name);
            }
        }
        if (!TextUtils.isEmpty(source)) {
            StringBuilder sb = new StringBuilder();
            // Slug rule: capitals are lowercased, lowercase letters and digits kept, a space
            // becomes '_' unless at the start or after another '_', and everything else is
            // dropped. Example: altName "My Cat!" gives "my_cat", so with letters QWE the name
            // ends in "_QWE_my_cat".
            for (int i3 = 0; i3 < source.length(); i3++) {
                char charAt = source.charAt(i3);
                if (charAt >= 'A' && charAt <= 'Z') {
                    sb.append(Character.toLowerCase(charAt));
                } else if (charAt >= 'a' && charAt <= 'z' || charAt >= '0' && charAt <= '9') {
                    sb.append(charAt);
                } else if (charAt == ' ' && sb.length() != 0 && sb.charAt(sb.length() - 1) != '_') {
                    sb.append('_');
                }
            }
            // A slug made only of dropped characters adds nothing to the name.
            String substring = sb.length() > 16 ? sb.substring(0, 16) : sb.toString();
            if (!TextUtils.isEmpty(substring)) {
                str = str + '_' + substring;
            }
        }
        if (!new File(puzzlesDir, str + ".ujc").exists()) {
            return str;
        }
        // On a clash "_1" is appended repeatedly, giving "..._1", "..._1_1" and so on, until no
        // file of that name exists.
        do {
            str = str + "_1";
        } while (new File(puzzlesDir, str + ".ujc").exists());
        return str;
    }

    /**
     * Linear search of all 83 entries by key through CommonUtils.equalsOrBothEmpty; -1 when none
     * matches. load uses it to resolve "extra" keys.
     */
    public static int findCategoryIndex(String str) {
        for (int i = 0; i < 83; i++) {
            if (CommonUtils.equalsOrBothEmpty(categories[i].key, str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens a downloaded map from the database or, when dbEnabled is false, from "dwl/<id>.blmap".
     * After the tag and a version of at most 1 it skips two ints, the second being the payload
     * size in checkBitmapHeader's layout, so the stream is left at the payload. Returns null after
     * reporting when the map is not in the database or the header is bad; a missing file throws.
     * The caller closes the stream.
     */
    public static DataInputStream openMapStream(int id) throws IOException {
        InputStream inputStream;
        if (UApp.instance.library.dbEnabled) {
            byte[] loadMap = UApp.instance.library.dwlMapDb.loadMap(id);
            if (loadMap == null) {
                ErrorReport.report("not in db");
                return null;
            }
            inputStream = new ByteArrayInputStream(loadMap);
        } else {
            File file = new File(UApp.instance.getFilesDir(), "dwl");
            File file2 = new File(file, String.valueOf(id) + ".blmap");
            inputStream = new BufferedInputStream(new FileInputStream(file2));
        }
        DataInputStream intStream = new DataInputStream(inputStream);
        if (intStream.readInt() == 444073138) {
            if ((intStream.readInt() & 0xffff) <= 1) {
                intStream.readInt();
                intStream.readInt();
                return intStream;
            }
            ErrorReport.report("invalid ver");
            return null;
        }
        ErrorReport.report("invalid hdr");
        return null;
    }

    /**
     * Reads the length-prefixed data block of a user puzzle file. Returns null for an empty name,
     * no storage, or any IO error; the stream is closed once read.
     */
    public static byte[] readUserFile(String str) {
        if (CommonUtils.isNullOrEmpty(str)) {
            return null;
        }
        try {
            DataInputStream openUserFile = openUserFile(str);
            if (openUserFile == null) {
                return null;
            }
            byte[] bArr;
            try {
                bArr = new byte[openUserFile.readInt()];
                openUserFile.readFully(bArr);
            } finally {
                openUserFile.close();
            }
            return bArr;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens a user puzzle file and skips its header, the same fields loadUserMaps parses, plus one
     * more int, leaving the stream at the data block's length. A missing ".ujc" suffix is added. A
     * bad tag or version throws after closing; missing external storage gives null and a report.
     */
    public static DataInputStream openUserFile(String name) throws IOException {
        if (CommonUtils.isNullOrEmpty(name)) {
            return null;
        }
        File puzzlesDir = getPuzzlesDir(false);
        if (puzzlesDir != null) {
            File file = new File(puzzlesDir, StringUtil.ensureSuffix(name, ".ujc"));
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (dataInputStream.readInt() != 444714309) {
                    throw new IOException("invalid hdr");
                }
                int ver = dataInputStream.readInt() & 0xffff;
                if (ver > 1) {
                    throw new IOException("invalid ver");
                }
                // Five ints: the skipped int, flags, colour mode, width and height.
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                if (ver > 0) {
                    CommonUtils.readShortString(dataInputStream);
                    CommonUtils.readShortString(dataInputStream);
                    CommonUtils.readShortString(dataInputStream);
                    CommonUtils.readShortString(dataInputStream);
                } else {
                    dataInputStream.readUTF();
                    dataInputStream.readUTF();
                    dataInputStream.readUTF();
                    dataInputStream.readUTF();
                }
                // Extra int before the data block; loadUserMaps stops before reaching it.
                dataInputStream.readInt();
                return dataInputStream;
            } catch (IOException e) {
                dataInputStream.close();
                throw e;
            }
        }
        ErrorReport.report("no external storage");
        return null;
    }

    /**
     * Returns the "puzzles" folder in app-specific external storage, or null. Creating needs the
     * state to be exactly "mounted"; reading also accepts states that start with it, such as the
     * read-only "mounted_ro". mkdir is tried only when creating.
     */
    public static File getPuzzlesDir(boolean create) {
        if (create ? Environment.getExternalStorageState().equals("mounted") : Environment.getExternalStorageState().startsWith("mounted")) {
            File file = null;
            try {
                file = UApp.instance.getExternalFilesDir(null);
            } catch (Exception e) {
            }
            if (file != null) {
                File file2 = new File(file, "puzzles");
                if (create) {
                    file2.mkdir();
                }
                if (file2.exists() && file2.isDirectory()) {
                    return file2;
                }
            }
        }
        return null;
    }

    /**
     * Stores a downloaded map after checkBitmapHeader accepts it. Returns 0 on success and marks
     * the puzzle stored, 1302 for invalid data, 1304 when the database or file write fails; a
     * failed file write removes the partial file.
     */
    public static int storeMap(LibraryPuzzle puzzle, byte[] bArr) {
        if (!checkBitmapHeader(new ByteArrayInputStream(bArr))) {
            return 1302;
        }
        if (UApp.instance.library.dbEnabled) {
            if (!UApp.instance.library.dwlMapDb.saveMap(puzzle.id, bArr)) {
                return 1304;
            }
        } else {
            File file = new File(UApp.instance.getFilesDir(), "dwl");
            file.mkdir();
            File file2 = new File(file, String.valueOf(puzzle.id) + ".blmap");
            try {
                OutputStream fileOutputStream = new FileOutputStream(file2);
                try {
                    fileOutputStream.write(bArr);
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                UApp.logException(e, false);
                file2.delete();
                return 1304;
            }
        }
        puzzle.setStored(true);
        return 0;
    }

    // Loads progress from the newest readable slot, then the author, bookmark, rate and completion lists.
    public final void loadAll() {
        // User puzzles are scanned first so progress entries for them find existing cells.
        loadUserMaps(true);
        // last_saved_progr is the slot last written; -1 means nothing was ever saved, so slot 0 is
        // tried and no warning is given.
        int lastSlot = UApp.instance.getPrefInt(-1, "last_saved_progr");
        boolean firstRun;
        if (lastSlot == -1) {
            firstRun = true;
            lastSlot = 0;
        } else {
            firstRun = false;
        }
        int slot = lastSlot;
        // Slots are tried newest first, counting down and wrapping from 0 to 4, until the start
        // slot comes round again. Example from slot 2: 2, 1, 0, 4, 3.
        while (true) {
            ArrayList cats = this.catList;
            int size = cats.size();
            // Progress is cleared before each attempt, so a slot that fails halfway leaves no
            // partial state for the next one.
            for (int i = 0; i < size; i++) {
                FolderItem2 folder = (FolderItem2) cats.get(i);
                folder.finished = false;
                ArrayList cells = folder.cells;
                int cellCount = cells.size();
                for (int j = 0; j < cellCount; j++) {
                    ((BaseGame) cells.get(j)).packedFlags = 0;
                }
            }
            // Slot 0 is "progress.dat" and slot k is "progress{k+1}.dat", the same naming
            // buildSaveTask uses.
            String base = "progress";
            if (slot != 0) {
                base = "progress" + String.valueOf(slot + 1);
            }
            String fileName = base.concat(".dat");
            File file = UApp.instance.getFileStreamPath(fileName);
            if (file.exists()) {
                boolean loaded;
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                    try {
                        loadProgress(bufferedInputStream);
                    } finally {
                        bufferedInputStream.close();
                    }
                    loaded = true;
                } catch (Exception e) {
                    UApp.logException(e, false);
                    loaded = false;
                }
                if (loaded) {
                    // A load from an older slot is reported at startup.
                    if (slot != lastSlot) {
                        UApp.instance.startupWarning = "Warning: Last saved progress is not accessible, loaded from previous slot";
                    }
                    break;
                }
            }
            // After slot 0 comes slot 4, since the decrement follows.
            if (slot == 0) {
                slot = 5;
            }
            if (--slot != lastSlot) {
                continue;
            }
            // No readable slot: progress stays cleared, and a warning is set unless this is the
            // first run.
            if (!firstRun) {
                UApp.instance.startupWarning = "Warning: Saved progress is not accessible";
            }
            break;
        }

        favList.reset();
        deferredList.reset();
        trashList.reset();

        ArrayList favAuthors = this.favAuthors;
        favAuthors.clear();
        HashMap favAuthorMap = this.favAuthorMap;
        favAuthorMap.clear();
        ArrayList recentAuthors = this.recentAuthors;
        recentAuthors.clear();
        // Layout written by saveFavAuthors: a header int, favourites as (nonzero int, UTF) pairs
        // up to a 0, then recent authors the same way. A read error keeps whatever was read before
        // it.
        File fileStreamPath2 = UApp.instance.getFileStreamPath("favauthors.dat");
        if (fileStreamPath2.exists()) {
            try {
                BufferedInputStream bufferedInputStream2 = new BufferedInputStream(new FileInputStream(fileStreamPath2));
                try {
                    DataInputStream dataInputStream = new DataInputStream(bufferedInputStream2);
                    dataInputStream.readInt();
                    while (dataInputStream.readInt() != 0) {
                        String readUTF = dataInputStream.readUTF();
                        AuthorEntry entry = new AuthorEntry(readUTF);
                        favAuthors.add(entry);
                        favAuthorMap.put(readUTF, entry);
                    }
                    while (dataInputStream.readInt() != 0) {
                        recentAuthors.add(dataInputStream.readUTF());
                    }
                } finally {
                    bufferedInputStream2.close();
                }
            } catch (Exception e) {
            }
        }
        ArrayList trashAuthors = this.trashAuthors;
        trashAuthors.clear();
        HashMap trashAuthorMap = this.trashAuthorMap;
        trashAuthorMap.clear();
        ArrayList recentTrashAuthors = this.recentTrashAuthors;
        recentTrashAuthors.clear();
        // Same layout as favauthors.dat, written by saveTrashAuthors; empty names are skipped.
        File fileStreamPath3 = UApp.instance.getFileStreamPath("trashauthors.dat");
        if (fileStreamPath3.exists()) {
            try {
                BufferedInputStream bufferedInputStream3 = new BufferedInputStream(new FileInputStream(fileStreamPath3));
                try {
                    DataInputStream dataInputStream2 = new DataInputStream(bufferedInputStream3);
                    dataInputStream2.readInt();
                    while (dataInputStream2.readInt() != 0) {
                        String readUTF2 = dataInputStream2.readUTF();
                        if (!CommonUtils.isNullOrEmpty(readUTF2)) {
                            AuthorEntry entry = new AuthorEntry(readUTF2);
                            trashAuthors.add(entry);
                            trashAuthorMap.put(readUTF2, entry);
                        }
                    }
                    while (dataInputStream2.readInt() != 0) {
                        recentTrashAuthors.add(dataInputStream2.readUTF());
                    }
                } finally {
                    bufferedInputStream3.close();
                }
            } catch (Exception e) {
            }
        }

        ArrayList bookmarks = this.bookmarks;
        bookmarks.clear();
        HashMap bookmarkMap = this.bookmarkMap;
        bookmarkMap.clear();
        // Written by saveBookmarks: a header int, then (nonzero int, UTF) pairs up to a 0; each
        // entry is keyed by its parsed name.
        File fileStreamPath4 = UApp.instance.getFileStreamPath("cbookmarks.dat");
        if (fileStreamPath4.exists()) {
            try {
                BufferedInputStream bufferedInputStream4 = new BufferedInputStream(new FileInputStream(fileStreamPath4));
                try {
                    DataInputStream dataInputStream3 = new DataInputStream(bufferedInputStream4);
                    dataInputStream3.readInt();
                    while (dataInputStream3.readInt() != 0) {
                        String readUTF3 = dataInputStream3.readUTF();
                        BookmarkEntry entry = new BookmarkEntry(readUTF3);
                        bookmarks.add(entry);
                        bookmarkMap.put(entry.name, entry);
                    }
                } finally {
                    bufferedInputStream4.close();
                }
            } catch (Exception e) {
            }
        }

        ArrayList lastRates = this.lastRates;
        lastRates.clear();
        // Written by saveLastRates: header bit 0 says whether each entry has rate3; entries run
        // until a puzzle id of 0 or less, and the top bit of rate2 is the pending flag.
        File fileStreamPath5 = UApp.instance.getFileStreamPath("lastrates.dat");
        if (fileStreamPath5.exists()) {
            try {
                BufferedInputStream bufferedInputStream5 = new BufferedInputStream(new FileInputStream(fileStreamPath5));
                try {
                    DataInputStream dataInputStream4 = new DataInputStream(bufferedInputStream5);
                    boolean hasRate3 = (dataInputStream4.readInt() & 1) != 0;
                    while (true) {
                        int puzzleId = dataInputStream4.readInt();
                        if (puzzleId <= 0) {
                            break;
                        }
                        int rate1 = dataInputStream4.readInt();
                        int rate2 = dataInputStream4.readInt();
                        PendingRate rate = new PendingRate();
                        rate.pending = (rate2 & 0x80000000) != 0;
                        int rate2Value = rate2 & 0x7fffffff;
                        int rate3 = hasRate3 ? dataInputStream4.readInt() : 0;
                        rate.puzzleId = puzzleId;
                        rate.rate1 = rate1;
                        rate.rate2 = rate2Value;
                        rate.rate3 = rate3;
                        lastRates.add(rate);
                    }
                } finally {
                    bufferedInputStream5.close();
                }
            } catch (Exception e) {
            }
        }

        ArrayList recentComplete = this.recentComplete;
        recentComplete.clear();
        // Header: bit 31 says each entry has a time after its name, and the low 24 bits give the
        // count.
        File fileStreamPath6 = UApp.instance.getFileStreamPath("reccomplete.dat");
        if (fileStreamPath6.exists()) {
            try {
                BufferedInputStream bufferedInputStream6 = new BufferedInputStream(new FileInputStream(fileStreamPath6));
                try {
                    DataInputStream dataInputStream5 = new DataInputStream(bufferedInputStream6);
                    int header = dataInputStream5.readInt();
                    boolean hasTime = (0x80000000 & header) != 0;
                    int count = header & 0xffffff;
                    for (int i = 0; i < count; i++) {
                        String readUTF4 = dataInputStream5.readUTF();
                        int time = hasTime ? dataInputStream5.readInt() : 0;
                        recentComplete.add(new RecentComplete(readUTF4, time));
                    }
                } finally {
                    bufferedInputStream6.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies a download-list stream to DwlCategory.current and returns 0 or an error code: -1
     * with no category, 1300 for bad data or any exception, 1301 for a newer and 1305 for an older
     * format, 1401 from parseDwlStream. fromDisk loads the saved copy; otherwise the stream is a
     * network update whose changes are counted into categoryCounts and author counts, both reset
     * here first. Only versions 9 and 10 are parsed.
     */
    public final int syncDwlList(FontCallback reader, boolean fromDisk, boolean expectUpdate, SyncFlags syncFlags) {
        if (DwlCategory.current == null) {
            return -1;
        }
        int[] counts = this.categoryCounts;
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        ArrayList favAuthors = this.favAuthors;
        int size = favAuthors.size();
        for (int i = 0; i < size; i++) {
            ((AuthorEntry) favAuthors.get(i)).count = 0;
        }
        // Counting applies only to network updates of a non-empty list; the first fill of an empty
        // list is followed by a full achievements recalculation instead.
        boolean wasEmpty = !fromDisk && DwlCategory.current.cells.isEmpty();
        boolean countChanges = !fromDisk && !DwlCategory.current.cells.isEmpty();
        try {
            if (reader.readInt() != 444073137) {
                return 1300;
            }
            int header = reader.readInt();
            int version = header & 0xffff;
            if (version > 10) {
                return 1301;
            }
            if (version >= 9) {
                int result = parseDwlStream(reader, fromDisk, expectUpdate, countChanges, header, version, syncFlags);
                if (wasEmpty && !DwlCategory.current.cells.isEmpty()) {
                    Achievements.recalculateAll(null);
                    return result;
                }
                return result;
            }
            return 1305;
        } catch (Exception e) {
            // On any exception the stored act id is reset to 0 both in memory and in prefs.
            this.lastDwlActId = 0;
            UApp.instance.putPrefInt(0, "LAST_DWLLIST_ACT_ID");
            UApp.logException(e, false);
            return 1300;
        }
    }

    // Reads the blocks of the downloaded list: 1/4 full list, 2 changes, 3 stats, 5 rank tables.
    public final int parseDwlStream(FontCallback reader, boolean fromDisk, boolean expectUpdate, boolean countChanges, int header, int version, SyncFlags syncFlags) throws IOException {
        FontCallback blockReader = reader;
        // The raw stream behind reader: compressed blocks read past the reader's buffer from it,
        // and it is closed when the stream ends.
        InputStream source = (InputStream) reader.stream;
        // Version 10 packs each stat triple in one int (statA 16 bits, statB and statC 8 each);
        // version 9 uses a short and a byte, with statC 0.
        boolean wideStats = version >= 10;
        int commentId;
        // Header bit 0x20000 adds a comment id, the same bit checkDwlIntegrity skips.
        if ((header & 0x20000) != 0) {
            commentId = reader.readInt();
        } else {
            commentId = 0;
        }
        // Puzzles touched by a full-list block in this call, up to 100, mapped to (old bucket, or
        // 128 when new) << 8 | new bucket; a later change block in the same stream uses it to
        // correct counts.
        HashMap added = new HashMap<>();
        int blocks = 0;
        boolean ranksLoaded = false;
        boolean noChecksum = false;
        boolean fullList = false;
        boolean updated = false;
        // Each pass reads one block; a 0 tag finishes the stream and returns.
        while (true) {
            int tag = reader.readInt();
            if (tag == 0) {
                if (source != null) {
                    source.close();
                }
                // The disk format carries no act id or timestamp, so both come back from prefs.
                if (fromDisk) {
                    this.lastDwlTimestamp = UApp.instance.getPrefInt(0, "LAST_DWLLIST_TIMESTAMP");
                    this.lastDwlActId = UApp.instance.getPrefInt(0, "LAST_DWLLIST_ACT_ID");
                }
                // When ranks were loaded, rankMaps[2] is rebuilt from puzzles whose timestamp is
                // at least lastDwlTimestamp - 1814400, one pass for untimed and one for timed
                // puzzles, keeping those available and with getScaleX() at least 3. Each pass is
                // sorted with RankComparatorFactory(6), direction 1, cut to 100, and position + 1
                // becomes the rank, both passes writing into the same map.
                if (ranksLoaded) {
                    if (this.lastDwlTimestamp != 0) {
                        HashMap recentRanks = (HashMap) DwlCategory.current.rankMaps.get(2);
                        recentRanks.clear();
                        for (int pass = 0; pass < 2; pass++) {
                            boolean timed = pass == 1;
                            ArrayList list = new ArrayList<>();
                            int stamp = this.lastDwlTimestamp;
                            if (stamp != 0) {
                                // Timestamps are compared as unsigned 32-bit values.
                                long since = (stamp & 0xffffffffL) - 1814400L;
                                ArrayList cells = DwlCategory.current.cells;
                                int size = cells.size();
                                for (int idx = 0; idx < size; idx++) {
                                    BaseGame game = (BaseGame) cells.get(idx);
                                    if (game.isAvailable() && game.isTimed() == timed && ((((LibraryPuzzle) game).timestamp & 0xffffffffL) >= since && !(game.getScaleX() < 3.0F))) {
                                        list.add(game);
                                    }
                                }
                                // The comparator's direction is set before sorting.
                                ComparatorNode comparator = new RankComparatorFactory(6);
                                comparator.direction = 1;
                                Collections.sort(list, comparator);
                                // Only the first 100 of each pass receive a rank.
                                if (list.size() > 100) {
                                    list.subList(100, list.size()).clear();
                                }
                            }
                            int size = list.size();
                            for (int idx = 0; idx < size; idx++) {
                                int id = ((LibraryPuzzle) list.get(idx)).id;
                                recentRanks.put(id, idx + 1);
                            }
                        }
                    }
                    // byRank keeps, for each id, its best (smallest) rank over the three maps,
                    // packed as map index << 16 | rank; ties keep the earlier map. Example: id 7
                    // with rank 3 in map 0 and rank 1 in map 2 stores 2 << 16 | 1 = 131073.
                    DwlCategory.current.byRank.clear();
                    for (int r = 0; r < 3; r++) {
                        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) DwlCategory.current.rankMaps.get(r)).entrySet()) {
                            Integer key = (Integer) entry.getKey();
                            int rank = (Integer) entry.getValue();
                            int packed = r << 16 | rank;
                            Integer existing = (Integer) DwlCategory.current.byRank.get(key);
                            if (existing != null) {
                                if (rank < (existing.intValue() & 0xffff)) {
                                    DwlCategory.current.byRank.put(key, packed);
                                }
                                continue;
                            }
                            DwlCategory.current.byRank.put(key, packed);
                        }
                    }
                }
                // A network stream with a comment id records it as notified when it is a full list
                // or newer than the last notified id; an id newer than the last read one also
                // clears commentNotice.
                if (!fromDisk && commentId > 0 && (fullList || commentId > UApp.instance.getPrefInt(0, "LAST_COMMENT_NOTIFY"))) {
                    UApp.instance.putPrefInt(commentId, "LAST_COMMENT_NOTIFY");
                    if (commentId > UApp.instance.getPrefInt(0, "LAST_COMMENT_READEN")) {
                        UApp.instance.commentNotice = null;
                    }
                }
                // A full list asks the caller to reload everything; otherwise any applied change
                // marks a plain update.
                if (syncFlags != null && !fromDisk) {
                    if (fullList) {
                        syncFlags.fullReload = true;
                    } else if (updated) {
                        syncFlags.updated = true;
                    }
                }
                // An update was expected but the stream held no block, only the header and end
                // tag.
                if (expectUpdate && blocks == 0) {
                    return 1401;
                }
                return 0;
            }
            if (tag != 444073137) {
                return 1300;
            }
            int blockHeader = reader.readInt();
            // The block type is in bits 24..27 of the block header; a type above 5 ends the loop
            // and returns 1300.
            int type = blockHeader >>> 24 & 0xf;
            if (type > 5) {
                break;
            }
            // Once a type-4 block is seen, it and every later block are read without a size or
            // trailing digest.
            if (type == 4) {
                noChecksum = true;
            }
            int blockSize;
            if (!noChecksum) {
                blockSize = reader.readInt();
            } else {
                blockSize = 0;
            }
            // Bit 0x10000 marks a raw-deflate payload of blockSize bytes: bytes already buffered
            // in reader are taken first, the rest come from the source, and the block is then
            // parsed from an inflating reader. A short source throws EOFException.
            boolean compressed = (blockHeader & 0x10000) != 0;
            if (compressed) {
                byte[] data = new byte[blockSize];
                int read = Math.min(reader.limit - reader.pos, blockSize);
                System.arraycopy((byte[]) reader.buffer, reader.pos, data, 0, read);
                reader.pos += read;
                while (read < blockSize) {
                    if (source == null) {
                        throw new EOFException();
                    }
                    int n = source.read(data, read, blockSize - read);
                    if (n < 0) {
                        throw new EOFException();
                    }
                    read += n;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                blockReader = new FontCallback(new InflaterInputStream(stream, new Inflater(true), 65536));
            }
            String[] langs = languageCodes;
            HashMap authors = this.favAuthorMap;
            int[] counts = this.categoryCounts;
            int actId;
            int timestamp;
            boolean fullUpdate;
            if (type != 1 && type != 4) {
                if (type == 2) {
                    HashMap changed = new HashMap<>();
                    // Change block: act id, count, then operations. Each operation byte has the
                    // kind in its low 6 bits, 0x20 for the short forms and 0x80 as an extra flag;
                    // ids use the short or the 0x8000 short-plus-byte form.
                    actId = blockReader.readInt();
                    int count = blockReader.readInt();
                    for (int n = 0; n < count; n++) {
                        byte op = blockReader.readByte();
                        int kind = op & 0x3f;
                        short rawId = blockReader.readShort();
                        int id = rawId & 0xffff;
                        if ((rawId & 0x8000) != 0) {
                            id = (rawId & 0x7fff) << 8 | blockReader.readByte() & 0xff;
                        }
                        short statA;
                        byte statB;
                        byte statC;
                        // Stats follow only for kinds 33, 1, 3 and 4.
                        if (kind != 33 && kind != 1 && kind != 3 && kind != 4) {
                            statA = 0;
                            statB = 0;
                            statC = 0;
                        } else if (wideStats) {
                            int stats = blockReader.readInt();
                            statC = (byte) (stats >>> 24 & 0xff);
                            statA = (short) (stats & 0xffff);
                            statB = (byte) (stats >>> 16 & 0xff);
                        } else {
                            statA = blockReader.readShort();
                            statB = blockReader.readByte();
                            statC = 0;
                        }
                        int typeBits;
                        int rank;
                        // A type byte follows only for kinds 34, 1, 3 and 4 with operation bit
                        // 0x80 set; its own 0x80 bit adds a rank byte.
                        if (kind != 34 && kind != 1 && kind != 3 && kind != 4 || (op & 0x80) == 0) {
                            typeBits = 0;
                            rank = 0;
                        } else {
                            byte typeByte = blockReader.readByte();
                            typeBits = typeByte & 0xff;
                            if ((typeByte & 0x80) != 0) {
                                rank = blockReader.readByte() & 0xff;
                                typeBits = typeByte & 0x7f;
                            } else {
                                rank = 0;
                            }
                        }
                        boolean wasHidden;
                        LibraryPuzzle puzzle;
                        boolean wasAvailable;
                        boolean isNew;
                        // Breaking out of this block means a puzzle's fields were replaced and its
                        // bucket may have changed; falling through to the end clears puzzle so
                        // nothing is counted. Unknown ids are skipped with continue.
                        update: {
                            if ((op & 0x20) != 0) {
                                // Kind 33 updates status, stats and time of a known puzzle; status
                                // bits above the low byte are kept.
                                if (kind == 33) {
                                    byte status = blockReader.readByte();
                                    // The low 4 bits of the time are cleared, as they never hold
                                    // time.
                                    int time = blockReader.readInt() & ~0xf;
                                    puzzle = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                    if (puzzle != null) {
                                        wasAvailable = puzzle.isAvailable();
                                        wasHidden = puzzle.isHidden();
                                        puzzle.status = status & 0xff | puzzle.status & ~0xff;
                                        puzzle.statA = statA;
                                        puzzle.statB = statB;
                                        puzzle.statC = statC;
                                        puzzle.timestamp = time;
                                        isNew = false;
                                        break update;
                                    }
                                    continue;
                                }
                                // Kind 34 repacks type bits and rank into the status.
                                if (kind == 34) {
                                    LibraryPuzzle target = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                    if (target == null) {
                                        continue;
                                    }
                                    target.status = LibraryPuzzle.packStatus(target.status, typeBits, rank);
                                } else if (kind == 32) {
                                    LibraryPuzzle target = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                    if (target == null) {
                                        continue;
                                    }
                                    DwlCategory.current.cellMap.remove(Integer.valueOf(id));
                                    DwlCategory.current.cells.remove(target);
                                    DwlCategory.current.unregister(target);
                                    if (countChanges) {
                                        Integer bucket;
                                        if (added.size() > 0 && added.size() < 100) {
                                            bucket = (Integer) added.remove(target);
                                        } else {
                                            bucket = null;
                                        }
                                        if (bucket == null) {
                                            bucket = (Integer) changed.remove(target);
                                        }
                                        if (bucket != null) {
                                            if ((bucket.intValue() & 0x100) != 0) {
                                                bucket = bucket.intValue() & 0xff;
                                                AuthorEntry author = (AuthorEntry) authors.get(target.label);
                                                if (author != null) {
                                                    author.count--;
                                                    counts[8]--;
                                                }
                                            }
                                            counts[bucket.intValue() & 0xf]--;
                                            target.getDisplayName();
                                        }
                                    }
                                } else if (kind == 35) {
                                    LibraryPuzzle target = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                    if (target == null) {
                                        continue;
                                    }
                                    int status = target.status;
                                    if ((op & 0x80) != 0) {
                                        target.status = status | 0x80;
                                    } else {
                                        target.status = status & ~0x80;
                                    }
                                }
                            } else {
                                // Long forms: kind 2 only updates altName, language and name of a
                                // known puzzle; every other kind carries a full entry (low flags,
                                // width, height, status, a packed time and an author) and adds the
                                // puzzle when unknown.
                                byte entryFlags = blockReader.readByte();
                                int flags;
                                int color;
                                int status;
                                int time;
                                int height;
                                int width;
                                String author;
                                if (kind != 2) {
                                    int low = blockReader.readByte() & 0xff;
                                    width = blockReader.readByte() & 0xff;
                                    height = blockReader.readByte() & 0xff;
                                    int baseStatus = blockReader.readByte() & 0xff;
                                    int packed = blockReader.readInt();
                                    status = LibraryPuzzle.packStatus(baseStatus, typeBits, rank);
                                    author = blockReader.readString();
                                    // The packed int's low 4 bits become flag bits 8..11 and the
                                    // rest is the time. Example: 0x12345673 gives flags low |
                                    // 0x300 and time 0x12345670.
                                    flags = low | (packed & 0xf) << 8;
                                    // Bit 0 of the entry flags is the colour bit.
                                    color = entryFlags & 1;
                                    time = packed & ~0xf;
                                } else {
                                    author = null;
                                    color = 0;
                                    time = 0;
                                    status = 0;
                                    height = 0;
                                    width = 0;
                                    flags = 0;
                                }
                                String altName = blockReader.readString();
                                short lang;
                                // Bit 0x40 adds a language: with 0x80 as one index byte into
                                // languageCodes, else as two raw bytes, high byte first.
                                if ((entryFlags & 0x40) != 0) {
                                    if ((entryFlags & 0x80) != 0) {
                                        lang = UApp.langCode(langs[blockReader.readByte() & 0xff]);
                                    } else {
                                        lang = (short) ((blockReader.readByte() & 0xff) << 8 | blockReader.readByte() & 0xff);
                                    }
                                } else {
                                    lang = 0;
                                }
                                String name;
                                if ((entryFlags & 0x20) != 0) {
                                    name = blockReader.readString();
                                } else {
                                    name = null;
                                }
                                if (kind != 2) {
                                    puzzle = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                    // An unknown id first revives a removed cell, clearing its
                                    // placeholder bit 0x40000000 and taking it out of the removed
                                    // collections, so its earlier progress stays attached;
                                    // otherwise a new puzzle is made.
                                    if (puzzle == null) {
                                        puzzle = (LibraryPuzzle) DwlCategory.current.removedById.get(id);
                                        if (puzzle != null) {
                                            puzzle.flags &= 0xbfffffff;
                                            DwlCategory.current.removedCells.remove(puzzle);
                                            DwlCategory.current.removedById.remove(Integer.valueOf(puzzle.id));
                                        } else {
                                            puzzle = new LibraryPuzzle();
                                        }
                                        puzzle.id = id;
                                        DwlCategory cat = DwlCategory.current;
                                        cat.cells.add(puzzle);
                                        cat.cellMap.put(puzzle.id, puzzle);
                                        wasAvailable = false;
                                        wasHidden = false;
                                        isNew = true;
                                    } else {
                                        // A puzzle already counted earlier in this block has that
                                        // count withdrawn before its new bucket is counted.
                                        if (countChanges) {
                                            wasAvailable = puzzle.isAvailable();
                                            wasHidden = puzzle.isHidden();
                                            Integer bucket = (Integer) changed.remove(puzzle);
                                            if (bucket != null) {
                                                if ((bucket.intValue() & 0x100) != 0) {
                                                    bucket = bucket.intValue() & 0xff;
                                                }
                                                counts[bucket.intValue()]--;
                                                puzzle.getDisplayName();
                                            }
                                        } else {
                                            wasAvailable = false;
                                            wasHidden = false;
                                        }
                                        isNew = false;
                                    }
                                    puzzle.status = status;
                                    puzzle.setPremultiplied(color == 1);
                                    // Only the low 24 flag bits come from the stream; the top 8
                                    // bits are kept.
                                    puzzle.flags = puzzle.flags & ~0xffffff | flags & 0xffffff;
                                    puzzle.width = (byte) width;
                                    puzzle.height = (byte) height;
                                    puzzle.timestamp = time;
                                    puzzle.statA = statA;
                                    puzzle.statB = statB;
                                    puzzle.statC = statC;
                                    // rating stores the language value.
                                    puzzle.rating = lang;
                                    puzzle.setAltName(altName);
                                    puzzle.setName(name);
                                    puzzle.setLabel(author);
                                    break update;
                                }
                                LibraryPuzzle target = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                if (target == null) {
                                    continue;
                                }
                                target.rating = lang;
                                target.setAltName(altName);
                                target.setName(name);
                            }
                            puzzle = null;
                            isNew = false;
                            wasAvailable = false;
                            wasHidden = false;
                        }
                        // Buckets: 7 unavailable, 6 hidden, 1 timed, 0 otherwise; a puzzle is
                        // counted when new or when its availability or hidden state changed.
                        if (countChanges && puzzle != null && (isNew || wasAvailable != puzzle.isAvailable() || wasHidden != puzzle.isHidden())) {
                            int bucket;
                            if (!puzzle.isAvailable()) {
                                bucket = 7;
                            } else if (puzzle.isHidden()) {
                                bucket = 6;
                            } else if (puzzle.isTimed()) {
                                bucket = 1;
                            } else {
                                bucket = 0;
                            }
                            // When an earlier full-list block in this call counted this puzzle and
                            // this change exactly reverses it, the earlier count is withdrawn
                            // instead of a new one being added. Example: the full list moved it
                            // from bucket 0 to 6 (counts[6] = 1, added = 0 << 8 | 6); a change
                            // back to 0 finds old 6 and new 0 matching and decrements counts[6] to
                            // 0.
                            if (!isNew && added.size() > 0 && added.size() < 100) {
                                Integer previous = (Integer) added.remove(puzzle);
                                if (previous != null) {
                                    int oldBucket;
                                    if (!wasAvailable) {
                                        oldBucket = 7;
                                    } else if (wasHidden) {
                                        oldBucket = 6;
                                    } else if (puzzle.isTimed()) {
                                        oldBucket = 1;
                                    } else {
                                        oldBucket = 0;
                                    }
                                    if (bucket == (previous.intValue() >>> 8 & 0xf) && oldBucket == (previous.intValue() & 0xf)) {
                                        counts[oldBucket]--;
                                    } else {
                                        counts[bucket]++;
                                    }
                                } else {
                                    counts[bucket]++;
                                }
                            } else {
                                counts[bucket]++;
                            }
                            // New puzzles by favourite authors also raise the author's count and
                            // counts[8]; bit 0x100 remembers that for a later removal.
                            if (isNew) {
                                AuthorEntry author = (AuthorEntry) authors.get(puzzle.label);
                                if (author != null) {
                                    author.count++;
                                    counts[8]++;
                                    bucket |= 0x100;
                                }
                            }
                            // Kept per block so a later operation on the same puzzle can undo this
                            // count.
                            changed.put(puzzle, bucket);
                        }
                    }
                    if (count > 0) {
                        updated = true;
                    }
                    timestamp = 0;
                } else if (type == 3) {
                    timestamp = blockReader.readInt();
                    int count = blockReader.readInt();
                    boolean deltaIds = (blockHeader & 1) != 0;
                    int changedCount = 0;
                    int id = 0;
                    for (int n = 0; n < count; n++) {
                        if (deltaIds) {
                            int step = blockReader.readByte() & 0xff;
                            if (step < 255) {
                                id += step;
                            } else {
                                short rawId = blockReader.readShort();
                                id = rawId & 0xffff;
                                if ((rawId & 0x8000) != 0) {
                                    id = (rawId & 0x7fff) << 8 | blockReader.readByte() & 0xff;
                                }
                            }
                        } else {
                            short rawId = blockReader.readShort();
                            id = rawId & 0xffff;
                            if ((rawId & 0x8000) != 0) {
                                id = (rawId & 0x7fff) << 8 | blockReader.readByte() & 0xff;
                            }
                        }
                        short statA;
                        byte statB;
                        byte statC;
                        if (wideStats) {
                            int stats = blockReader.readInt();
                            statA = (short) (stats & 0xffff);
                            statB = (byte) (stats >>> 16 & 0xff);
                            statC = (byte) (stats >>> 24 & 0xff);
                        } else {
                            statA = blockReader.readShort();
                            statB = blockReader.readByte();
                            statC = 0;
                        }
                        LibraryPuzzle puzzle = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                        // Stats are replaced only when some incoming value is nonzero and differs;
                        // once any qualifies, all three are copied, zeros included. Example: local
                        // (10, 2, 1) and incoming (12, 0, 0) become (12, 0, 0).
                        if (puzzle != null && (puzzle.statA != statA && statA != 0 || puzzle.statB != statB && statB != 0 || puzzle.statC != statC && statC != 0)) {
                            puzzle.statA = statA;
                            puzzle.statB = statB;
                            puzzle.statC = statC;
                            changedCount++;
                        }
                    }
                    if (changedCount > 0) {
                        updated = true;
                    }
                    // Stats blocks carry a timestamp but no act id.
                    actId = 0;
                } else if (type == 5) {
                    // Rank block: maps 0 and 1 are cleared here, and map 2 is rebuilt at the end
                    // of the stream. Four tables follow, each a length byte (at most 100) and
                    // nonzero ids; tables 0 and 1 feed map 0, tables 2 and 3 map 1, with rank =
                    // position + 1 and a later table overwriting an id already ranked.
                    for (int r = 0; r < 2; r++) {
                        ((HashMap) DwlCategory.current.rankMaps.get(r)).clear();
                    }
                    for (int t = 0; t < 4; t++) {
                        int len = blockReader.readByte() & 0xff;
                        if (len > 100) {
                            return 1300;
                        }
                        DwlCategory.current.tables[t] = new int[len];
                        int idx = 0;
                        while (idx < len) {
                            short rawId = blockReader.readShort();
                            int id = rawId & 0xffff;
                            if (id == 0) {
                                return 1300;
                            }
                            if ((rawId & 0x8000) != 0) {
                                id = blockReader.readByte() & 0xff | (rawId & 0x7fff) << 8;
                            }
                            DwlCategory cat = DwlCategory.current;
                            cat.tables[t][idx] = id;
                            idx++;
                            ((HashMap) cat.rankMaps.get(t / 2)).put(id, idx);
                        }
                    }
                    // Rank blocks carry neither act id nor timestamp, but count as an update and
                    // trigger the rebuild at the end.
                    timestamp = 0;
                    actId = 0;
                    ranksLoaded = true;
                    updated = true;
                } else {
                    timestamp = 0;
                    actId = 0;
                }
                fullUpdate = false;
            } else {
                // Full list from the network: every current puzzle is marked with status bit 0x20;
                // each listed entry replaces its whole status and so loses the mark, and the
                // marked ones left afterwards are removed.
                if (!fromDisk) {
                    ArrayList cells = DwlCategory.current.cells;
                    int size = cells.size();
                    for (int idx = 0; idx < size; idx++) {
                        ((LibraryPuzzle) cells.get(idx)).status |= 0x20;
                    }
                }
                // Type 1 carries an act id and timestamp and forces both to be stored even if
                // lower; type 4 carries neither.
                if (!noChecksum) {
                    actId = blockReader.readInt();
                    timestamp = blockReader.readInt();
                    fullUpdate = true;
                } else {
                    timestamp = 0;
                    fullUpdate = false;
                    actId = 0;
                }
                int count = blockReader.readInt();
                // The disk load in load() runs on the empty category created there, so the
                // containers can be sized up front without losing entries.
                if (fromDisk && count > 20) {
                    DwlCategory.current.cells.ensureCapacity(count);
                    DwlCategory.current.cellMap = new HashMap<>(count * 4 / 3 + 1);
                }
                int id = 0;
                int time = 0;
                for (int n = 0; n < count; n++) {
                    byte entryFlags = blockReader.readByte();
                    // Id modes match saveDwlList: +1, +2, a one-byte delta, or an absolute id.
                    int idMode = entryFlags & 3;
                    if (idMode == 0) {
                        id++;
                    } else if (idMode == 1) {
                        id += 2;
                    } else if (idMode == 2) {
                        id += blockReader.readByte() & 0xff;
                    } else {
                        short rawId = blockReader.readShort();
                        id = rawId & 0xffff;
                        if ((rawId & 0x8000) != 0) {
                            id = (rawId & 0x7fff) << 8 | blockReader.readByte() & 0xff;
                        }
                    }
                    int packed = blockReader.readInt();
                    // Packed int: status bits 0..7, flags 8..15, width 16..22, height 23..29,
                    // colour bit 30.
                    int color = packed >>> 30 & 1;
                    int status = packed & 0xff;
                    int flagsHigh = packed >>> 8;
                    // Flag bits 0x30 choose the time encoding and are dropped from the flags: 0 a
                    // full int, 16 a 3-byte little-endian forward step, 32 a 2-byte forward step,
                    // 48 a 3-byte value minus 16777215, a backward or zero step. Example for 48:
                    // bytes FE FF FF give 16777214 - 16777215 = -1.
                    int timeMode = flagsHigh & 0x30;
                    int flags = flagsHigh & 0xcf;
                    int width = packed >>> 16 & 0x7f;
                    int height = packed >>> 23 & 0x7f;
                    byte statC;
                    short statA;
                    byte statB;
                    if (wideStats) {
                        int stats = blockReader.readInt();
                        statC = (byte) (stats >>> 24 & 0xff);
                        statA = (short) (stats & 0xffff);
                        statB = (byte) (stats >>> 16 & 0xff);
                    } else {
                        statA = blockReader.readShort();
                        statB = blockReader.readByte();
                        statC = 0;
                    }
                    if (timeMode == 0) {
                        time = blockReader.readInt();
                    } else if (timeMode == 16) {
                        int byte0 = blockReader.readByte() & 0xff;
                        int step = (blockReader.readByte() & 0xff) << 8 | byte0 | (blockReader.readByte() & 0xff) << 16;
                        time += step;
                    } else if (timeMode != 32) {
                        int byte0 = blockReader.readByte() & 0xff;
                        int byte1 = blockReader.readByte() & 0xff;
                        time = ((blockReader.readByte() & 0xff) << 16 | (byte0 | byte1 << 8)) - 16777215 + time;
                    } else {
                        int step = blockReader.readShort() & 0xffff;
                        time += step;
                    }
                    // The low 4 bits of the running time are flag bits 8..11, not time.
                    int timeValue = time & ~0xf;
                    int allFlags = (time & 0xf) << 8 | flags;
                    String altName;
                    // With bit 0x04 the altName is copied from an earlier puzzle given by id,
                    // which must already be in cellMap. Inline strings are interned, since many
                    // puzzles share them.
                    if ((entryFlags & 4) != 0) {
                        short rawRef = blockReader.readShort();
                        int ref = rawRef & 0xffff;
                        if ((rawRef & 0x8000) != 0) {
                            ref = blockReader.readByte() & 0xff | (rawRef & 0x7fff) << 8;
                        }
                        altName = ((LibraryPuzzle) DwlCategory.current.cellMap.get(ref)).altName;
                    } else {
                        altName = blockReader.readString().intern();
                    }
                    short lang;
                    if ((entryFlags & 8) != 0) {
                        int code = blockReader.readByte() & 0xff;
                        // Codes below 32 index languageCodes; larger codes are the high byte of a
                        // two-byte value.
                        if (code < 32) {
                            lang = UApp.langCode(langs[code]);
                        } else {
                            lang = (short) (code << 8 | blockReader.readByte() & 0xff);
                        }
                    } else {
                        lang = 0;
                    }
                    String name;
                    if ((entryFlags & 0x10) != 0) {
                        // Bit 0x10 adds a name, given inline or, with 0x20, copied from an earlier
                        // puzzle.
                        if ((entryFlags & 0x20) != 0) {
                            short rawRef = blockReader.readShort();
                            int ref = rawRef & 0xffff;
                            if ((rawRef & 0x8000) != 0) {
                                ref = blockReader.readByte() & 0xff | (rawRef & 0x7fff) << 8;
                            }
                            name = ((LibraryPuzzle) DwlCategory.current.cellMap.get(ref)).name;
                        } else {
                            name = blockReader.readString().intern();
                        }
                    } else {
                        name = null;
                    }
                    String author;
                    // Bit 0x40 copies the author from an earlier puzzle, as saveDwlList writes it.
                    if ((entryFlags & 0x40) != 0) {
                        short rawRef = blockReader.readShort();
                        int ref = rawRef & 0xffff;
                        if ((rawRef & 0x8000) != 0) {
                            ref = blockReader.readByte() & 0xff | (rawRef & 0x7fff) << 8;
                        }
                        author = ((LibraryPuzzle) DwlCategory.current.cellMap.get(ref)).label;
                    } else {
                        author = blockReader.readString().intern();
                    }
                    int typeBits;
                    int rank;
                    if ((entryFlags & 0x80) != 0) {
                        byte typeByte = blockReader.readByte();
                        typeBits = typeByte & 0xff;
                        if ((typeByte & 0x80) != 0) {
                            typeBits = typeByte & 0x7f;
                            rank = blockReader.readByte() & 0xff;
                        } else {
                            rank = 0;
                        }
                    } else {
                        typeBits = 0;
                        rank = 0;
                    }
                    int packedStatus = LibraryPuzzle.packStatus(status, typeBits, rank);
                    LibraryPuzzle puzzle;
                    boolean wasAvailable;
                    boolean wasHidden;
                    boolean isNew;
                    // Disk loads always create new puzzles and skip the removal pass below.
                    if (fromDisk) {
                        puzzle = new LibraryPuzzle();
                        puzzle.id = id;
                        isNew = true;
                        wasAvailable = false;
                        wasHidden = false;
                    } else {
                        puzzle = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                        if (puzzle != null) {
                            wasAvailable = puzzle.isAvailable();
                            wasHidden = puzzle.isHidden();
                            isNew = false;
                        } else {
                            puzzle = (LibraryPuzzle) DwlCategory.current.removedById.get(id);
                            if (puzzle != null) {
                                puzzle.flags &= 0xbfffffff;
                                DwlCategory.current.removedCells.remove(puzzle);
                                DwlCategory.current.removedById.remove(Integer.valueOf(puzzle.id));
                            } else {
                                puzzle = new LibraryPuzzle();
                                puzzle.id = id;
                            }
                            isNew = true;
                            wasAvailable = false;
                            wasHidden = false;
                        }
                    }
                    if (isNew) {
                        DwlCategory cat = DwlCategory.current;
                        cat.cells.add(puzzle);
                        cat.cellMap.put(puzzle.id, puzzle);
                    }
                    puzzle.status = packedStatus;
                    puzzle.setPremultiplied(color == 1);
                    puzzle.flags = puzzle.flags & ~0xffffff | allFlags & 0xffffff;
                    puzzle.width = (byte) width;
                    puzzle.height = (byte) height;
                    puzzle.statA = statA;
                    puzzle.statB = statB;
                    puzzle.statC = statC;
                    puzzle.timestamp = timeValue;
                    puzzle.rating = lang;
                    puzzle.setAltName(altName);
                    puzzle.setName(name);
                    puzzle.setLabel(author);
                    // Counted as in change blocks; up to 100 such puzzles are also remembered in
                    // added with their previous bucket, or 128 when new.
                    if (countChanges && (isNew || wasAvailable != puzzle.isAvailable() || wasHidden != puzzle.isHidden())) {
                        int bucket;
                        if (!puzzle.isAvailable()) {
                            bucket = 7;
                        } else if (puzzle.isHidden()) {
                            bucket = 6;
                        } else if (puzzle.isTimed()) {
                            bucket = 1;
                        } else {
                            bucket = 0;
                        }
                        counts[bucket]++;
                        if (isNew) {
                            AuthorEntry authorEntry = (AuthorEntry) authors.get(author);
                            if (authorEntry != null) {
                                authorEntry.count++;
                                counts[8]++;
                                bucket |= 0x100;
                            }
                        }
                        if (added.size() < 100) {
                            added.put(puzzle, (isNew ? 128 : !wasAvailable ? 7 : wasHidden ? 6 : puzzle.isTimed() ? 1 : 0) << 8 | bucket);
                        }
                    }
                }
                // Puzzles still marked 0x20 were absent from the full list and are removed.
                if (!fromDisk) {
                    Iterator iterator = DwlCategory.current.cells.iterator();
                    while (iterator.hasNext()) {
                        LibraryPuzzle puzzle = (LibraryPuzzle) iterator.next();
                        if ((puzzle.status & 0x20) != 0) {
                            DwlCategory.current.cellMap.remove(Integer.valueOf(puzzle.id));
                            iterator.remove();
                            DwlCategory.current.unregister(puzzle);
                        }
                    }
                }
                fullList = true;
            }
            if (compressed) {
                InputStream blockStream = (InputStream) blockReader.stream;
                if (blockStream != null) {
                    blockStream.close();
                }
            }
            blockReader = reader;
            // The 16-byte digest after each checksummed block is skipped here; checkDwlIntegrity
            // is where digests are compared. skip() may return 0 before the end, so a single
            // read() takes its place, and a read of -1 stops.
            if (!noChecksum) {
                // skip the 16-byte block digest
                int skipped = Math.min(reader.limit - reader.pos, 16);
                reader.pos += skipped;
                long step;
                for (; skipped < 16 && source != null; skipped += (int) step) {
                    step = source.skip(16 - skipped);
                    if (step <= 0L) {
                        if (source.read() < 0) {
                            break;
                        }
                        step = 1L;
                    }
                }
            }
            // Network blocks store act id and timestamp only when they grow, or always after a
            // type-1 list; a block without a value carries 0 and so changes nothing. Prefs are
            // committed once per block.
            if (!fromDisk) {
                UApp app = UApp.instance;
                app.batchEdit = true;
                if (this.lastDwlActId < actId || fullUpdate) {
                    this.lastDwlActId = actId;
                    app.putPrefInt(actId, "LAST_DWLLIST_ACT_ID");
                }
                if (this.lastDwlTimestamp < timestamp || fullUpdate) {
                    this.lastDwlTimestamp = timestamp;
                    UApp.instance.putPrefInt(timestamp, "LAST_DWLLIST_TIMESTAMP");
                }
                UApp.instance.commitPrefs();
            }
            blocks++;
        }
        // Reached only for block types above 5.
        if (source != null) {
            source.close();
            return 1300;
        }
        return 1300;
    }

    /**
     * Removes a bookmark, matching on the part before any '#', from both the map and the first
     * equal list entry, then saves.
     */
    public final void removeBookmark(String name) {
        if (name != null && isBookmarked(name)) {
            int indexOf = name.indexOf('#');
            int i = 0;
            if (indexOf != -1) {
                name = name.substring(0, indexOf);
            }
            this.bookmarkMap.remove(name);
            while (true) {
                ArrayList bookmarks = this.bookmarks;
                if (i >= bookmarks.size()) {
                    break;
                }
                if (CommonUtils.equalsOrBothEmpty(name, ((BookmarkEntry) bookmarks.get(i)).name)) {
                    bookmarks.remove(i);
                    break;
                }
                i++;
            }
            saveBookmarks();
        }
    }

    /**
     * Removes an author from favourites and records the name as the newest of at most 50 recent
     * authors, the oldest dropping off; sync will not then re-add it. Names that are not
     * favourites are ignored.
     */
    public final void touchRecentAuthor(String name) {
        if (!isFavAuthor(name)) {
            return;
        }
        this.favAuthorMap.remove(name);
        int i = 0;
        while (true) {
            ArrayList favAuthors = this.favAuthors;
            if (i >= favAuthors.size()) {
                break;
            }
            if (CommonUtils.equalsOrBothEmpty(name, ((AuthorEntry) favAuthors.get(i)).name)) {
                favAuthors.remove(i);
                break;
            }
            i++;
        }
        ArrayList recentAuthors = this.recentAuthors;
        recentAuthors.remove(name);
        recentAuthors.add(name);
        if (recentAuthors.size() > 50) {
            recentAuthors.remove(0);
        }
        saveFavAuthors();
    }

    /**
     * Takes an author out of the trash. With remember, the name becomes the newest of at most 50
     * recently restored authors, which sync will not put back in the trash. Null, empty or
     * untrashed names do nothing.
     */
    public final void restoreAuthor(String name, boolean remember) {
        if (CommonUtils.isNullOrEmpty(name) || !isTrashAuthor(name)) {
            return;
        }
        this.trashAuthorMap.remove(name);
        int i = 0;
        while (true) {
            ArrayList trashAuthors = this.trashAuthors;
            if (i >= trashAuthors.size()) {
                break;
            }
            if (CommonUtils.equalsOrBothEmpty(name, ((AuthorEntry) trashAuthors.get(i)).name)) {
                trashAuthors.remove(i);
                break;
            }
            i++;
        }
        if (remember) {
            ArrayList recentTrashAuthors = this.recentTrashAuthors;
            recentTrashAuthors.remove(name);
            recentTrashAuthors.add(name);
            if (recentTrashAuthors.size() > 50) {
                recentTrashAuthors.remove(0);
            }
        }
        saveTrashAuthors();
    }

    /**
     * Moves the named favourite to index, counted after its removal; a negative index or one past
     * the end moves it to the end. Unknown names change nothing and nothing is saved.
     */
    public final void moveFavAuthor(int index, String name) {
        int i = 0;
        while (true) {
            ArrayList favAuthors = this.favAuthors;
            if (i >= favAuthors.size()) {
                return;
            }
            if (CommonUtils.equalsOrBothEmpty(name, ((AuthorEntry) favAuthors.get(i)).name)) {
                AuthorEntry entry = (AuthorEntry) favAuthors.remove(i);
                favAuthors.add(index < 0 || index > favAuthors.size() ? favAuthors.size() : index, entry);
                saveFavAuthors();
                return;
            }
            i++;
        }
    }

    /**
     * cbookmarks.dat: a 0 header, then 1 and encodedName per bookmark, then 0, as loadAll reads
     * it. Built in memory and written in one call; failures are ignored.
     */
    public final void saveBookmarks() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dOStream = new DataOutputStream(byteArrayOutputStream);
            dOStream.writeInt(0);
            ArrayList bookmarks = this.bookmarks;
            int size = bookmarks.size();
            for (int i = 0; i < size; i++) {
                BookmarkEntry entry = (BookmarkEntry) bookmarks.get(i);
                dOStream.writeInt(1);
                dOStream.writeUTF(entry.encodedName());
            }
            dOStream.writeInt(0);
            dOStream.flush();
            dOStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            OutputStream fileOutputStream = UApp.instance.openFileOutput("cbookmarks.dat", 0);
            try {
                fileOutputStream.write(byteArray);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * favauthors.dat: a 0 header, favourites as (1, UTF) pairs, a 0, recent authors the same way,
     * and a final 0.
     */
    public final void saveFavAuthors() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dOStream = new DataOutputStream(byteArrayOutputStream);
            dOStream.writeInt(0);
            ArrayList favAuthors = this.favAuthors;
            int size = favAuthors.size();
            for (int i = 0; i < size; i++) {
                AuthorEntry entry = (AuthorEntry) favAuthors.get(i);
                dOStream.writeInt(1);
                dOStream.writeUTF(entry.name);
            }
            dOStream.writeInt(0);
            ArrayList recentAuthors = this.recentAuthors;
            int size1 = recentAuthors.size();
            for (int i = 0; i < size1; i++) {
                String str = (String) recentAuthors.get(i);
                dOStream.writeInt(1);
                dOStream.writeUTF(str);
            }
            dOStream.writeInt(0);
            dOStream.flush();
            dOStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            OutputStream fileOutputStream = UApp.instance.openFileOutput("favauthors.dat", 0);
            try {
                fileOutputStream.write(byteArray);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * lastrates.dat: header 1, which tells loadAll that rate3 follows, then per rating the id,
     * rate1, rate2 with the pending flag in bit 31 and rate3, ended by a 0 id; puzzle ids
     * therefore have to be positive.
     */
    public final void saveLastRates() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dOStream = new DataOutputStream(byteArrayOutputStream);
            dOStream.writeInt(1);
            ArrayList lastRates = this.lastRates;
            int size = lastRates.size();
            for (int i = 0; i < size; i++) {
                PendingRate rate = (PendingRate) lastRates.get(i);
                dOStream.writeInt(rate.puzzleId);
                dOStream.writeInt(rate.rate1);
                int rate2 = rate.rate2;
                if (rate.pending) {
                    rate2 |= 0x80000000;
                }
                dOStream.writeInt(rate2);
                dOStream.writeInt(rate.rate3);
            }
            dOStream.writeInt(0);
            dOStream.flush();
            dOStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            OutputStream fileOutputStream = UApp.instance.openFileOutput("lastrates.dat", 0);
            try {
                fileOutputStream.write(byteArray);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a progress snapshot and runs it now or on a single-thread pool. With withBoard, the
     * current board is attached only when it has unsaved changes. Nothing happens when
     * buildSaveTask returns null.
     */
    public final void runSaveTask(boolean useThreadPool, boolean synchronous, boolean withBoard, int source) {
        SaveTask saveTask = buildSaveTask(source, synchronous);
        if (saveTask == null) {
            return;
        }
        if (withBoard) {
            BoardState state = BoardState.instance;
            saveTask.boardState = state.unsaved ? state.buildSaveData() : null;
        }
        // The pool is made once and kept in app.saveExecutor; its one thread runs queued saves in
        // submission order, and a rejected task runs on the caller thread under CallerRunsPolicy.
        if (useThreadPool) {
            UApp app = UApp.instance;
            MultiRoleAdapter executor = app.saveExecutor;
            if (executor == null) {
                executor = new MultiRoleAdapter(5);
                executor.object = null;
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0L, timeUnit, queue);
                executor.object = pool;
                pool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
                app.saveExecutor = executor;
            }
            executor.runTask(saveTask);
        } else {
            saveTask.run();
        }
    }

    /**
     * trashauthors.dat, same layout as favauthors.dat, holding trashed and recently restored
     * authors.
     */
    public final void saveTrashAuthors() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dOStream = new DataOutputStream(byteArrayOutputStream);
            dOStream.writeInt(0);
            ArrayList trashAuthors = this.trashAuthors;
            int size = trashAuthors.size();
            for (int i = 0; i < size; i++) {
                AuthorEntry entry = (AuthorEntry) trashAuthors.get(i);
                dOStream.writeInt(1);
                dOStream.writeUTF(entry.name);
            }
            dOStream.writeInt(0);
            ArrayList recentTrashAuthors = this.recentTrashAuthors;
            int size1 = recentTrashAuthors.size();
            for (int i = 0; i < size1; i++) {
                String str = (String) recentTrashAuthors.get(i);
                dOStream.writeInt(1);
                dOStream.writeUTF(str);
            }
            dOStream.writeInt(0);
            dOStream.flush();
            dOStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            OutputStream fileOutputStream = UApp.instance.openFileOutput("trashauthors.dat", 0);
            try {
                fileOutputStream.write(byteArray);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records a rating and sends what changed. Accepted ranges: rate1 -1..6, rate2 and rate3 0..5,
     * not all zero; anything else is ignored.
     */
    public final void setRate(LibraryPuzzle h, int rate1, int rate2, int rate3) {
        if ((rate1 != 0 || rate2 != 0 || rate3 != 0) && rate1 >= -1 && rate1 <= 6 && rate2 >= 0 && rate2 <= 5 && rate3 >= 0 && rate3 <= 5) {
            ArrayList lastRates = this.lastRates;
            int size = lastRates.size();
            PendingRate rate = null;
            for (int i = 0; i < size; i++) {
                PendingRate entry = (PendingRate) lastRates.get(i);
                if (entry.puzzleId != h.id) {
                    continue;
                }
                // For a puzzle rated before, a value equal to the stored one becomes 0 and is not
                // sent, while a different nonzero value replaces it; if nothing remains the call
                // ends. Example: stored (4, 3, 0) and new (4, 5, 0) store (4, 5, 0) and send (0,
                // 5, 0).
                if (rate1 == entry.rate1) {
                    rate1 = 0;
                } else if (rate1 != 0) {
                    entry.rate1 = rate1;
                }
                if (rate2 == entry.rate2) {
                    rate2 = 0;
                } else if (rate2 != 0) {
                    entry.rate2 = rate2;
                }
                if (rate3 == entry.rate3) {
                    rate3 = 0;
                } else if (rate3 != 0) {
                    entry.rate3 = rate3;
                }
                if (rate1 == 0 && rate2 == 0 && rate3 == 0) {
                    return;
                }
                // The updated entry moves to the end, the newest position.
                lastRates.remove(entry);
                lastRates.add(entry);
                rate = entry;
                break;
            }
            if (rate == null) {
                rate = new PendingRate();
                rate.puzzleId = h.id;
                rate.rate1 = rate1;
                rate.rate2 = rate2;
                rate.rate3 = rate3;
                lastRates.add(rate);
                // Beyond 100 entries, the entry that MathUtil2.fromEnd(101, ...) returns stops
                // being pending; beyond 1000 the oldest is dropped.
                if (lastRates.size() > 100) {
                    ((PendingRate) MathUtil2.fromEnd(101, lastRates)).pending = false;
                }
                if (lastRates.size() > 1000) {
                    lastRates.remove(0);
                }
            }
            rate.pending = true;
            saveLastRates();
            // A request already in flight for this entry is not repeated.
            if (rate.params != null) {
                return;
            }
            // If other unsent ratings are pending, all go together in one batch.
            if (hasPendingRate(rate)) {
                sendPendingRates(false);
                return;
            }
            ArrayList formFieldList = new ArrayList<>();
            formFieldList.add(new FormField("id", String.valueOf(h.id)));
            formFieldList.add(new FormField("r1", String.valueOf(rate1)));
            formFieldList.add(new FormField("r2", String.valueOf(rate2)));
            formFieldList.add(new FormField("r3", String.valueOf(rate3)));
            formFieldList.add(new FormField("uid", UApp.getUid()));
            rate.params = formFieldList;
            // ResponseCallback with code 3 receives the response for this single rating.
            NetTask.start2(UApp.rateUrl, formFieldList, null, null, new ResponseCallback(this, 3, rate));
        }
    }

    /**
     * Reads one id-list section, its tag already consumed, and merges remote ids into store g. An
     * id is added unless it is already in g, in g.orderList, in the exclusion stores g2 or g3, or
     * belongs to a known puzzle by a trashed author. merged is set when g holds an id the remote
     * list lacks.
     */
    public final void readIdList(SyncResult p, DataInputStream dataInputStream, boolean packedIds, IdListStore g, IdListStore g2, IdListStore g3) throws IOException {
        ArrayList maps = (ArrayList) g.entries;
        HashSet idSet = (HashSet) g.entrySet;
        dataInputStream.readInt();
        int n = dataInputStream.readInt();
        HashSet remoteIds = new HashSet<>();
        HashSet removedIds;
        if (n > 0) {
            removedIds = new HashSet<>();
            ArrayList order = (ArrayList) g.orderList;
            int size = order.size();
            for (int i = 0; i < size; i++) {
                removedIds.add((Integer) order.get(i));
            }
        } else {
            removedIds = null;
        }
        boolean added = false;
        int lastId = 0;
        for (int i = 0; i < n; i++) {
            int mapId;
            // Packed ids use writeIdList's form: a byte without 0x80 is a delta minus 1, so after
            // id 10 a byte 4 gives 15; with 0x80, its low 7 bits and a short form an absolute id.
            // Older blobs hold a byte and a name converted by DwlCategory.idFromName.
            if (packedIds) {
                byte readByte = dataInputStream.readByte();
                int low = readByte & 0xff;
                if ((readByte & 0x80) == 0) {
                    mapId = low + 1 + lastId;
                } else {
                    mapId = dataInputStream.readShort() & 0xffff | (readByte & 0x7f) << 16;
                }
                lastId = mapId;
            } else {
                dataInputStream.readByte();
                mapId = DwlCategory.idFromName(dataInputStream.readUTF());
            }
            remoteIds.add(mapId);
            if (!removedIds.contains(mapId) && !idSet.contains(mapId)
                    && (!((HashSet) g2.entrySet).contains(mapId) && (g3 == null || !((HashSet) g3.entrySet).contains(mapId)))) {
                BaseGame h = (BaseGame) DwlCategory.current.cellMap.get(mapId);
                if (h == null || !isTrashAuthor(h.label)) {
                    idSet.add(mapId);
                    maps.add(Integer.valueOf(mapId));
                    added = true;
                }
            }
        }
        // The store is saved only when something was added.
        if (added) {
            g.save();
        }
        int size = maps.size();
        for (int i = 0; i < size; i++) {
            if (!remoteIds.contains((Integer) maps.get(i))) {
                p.merged = true;
                return;
            }
        }
    }

    // Merges the cloud sync blob with local progress and builds a new blob when local data is newer.
    public final void syncWithBlob(byte[] blob, int offset, int len, SyncResult p, boolean useRemote) throws IOException {
        ArrayList cats = this.catList;
        // A library that failed to load, or has no categories, is not synced; the call ends with
        // conflict set.
        if (!cats.isEmpty() && UApp.instance.loadError == null) {
            ArrayList snapshots = new ArrayList<>();
            HashMap snapshotMap = new HashMap<>();
            int nCats = cats.size();
            // Snapshots start as each category's local finished cells (packedFlags bit 0) and end
            // as the merged set that is written back.
            for (int nCat = 0; nCat < nCats; nCat++) {
                FolderItem2 cat = (FolderItem2) cats.get(nCat);
                SyncItem node = cat.createSnapshot();
                node.key = cat.key;
                node.finished = cat.finished;
                ArrayList cells = cat.cells;
                int nCells = cells.size();
                for (int iCell = 0; iCell < nCells; iCell++) {
                    BaseGame cell = (BaseGame) cells.get(iCell);
                    if ((cell.packedFlags & 1) != 0) {
                        node.addGame(cell);
                    }
                }
                snapshots.add(node);
                snapshotMap.put(cat.key, node);
            }
            IdListStore deferredList = this.deferredList;
            IdListStore favList = this.favList;
            IdListStore trashList = this.trashList;
            ArrayList trashAuthors = this.trashAuthors;
            ArrayList favAuthors = this.favAuthors;
            boolean flagged = false;
            // Blob: tag, header with the version in the low 16 bits and a flag in bit 0x10000,
            // then from version 2 on a gzip stream. Version 3 packs download ids as deltas and
            // lists only finished entries.
            if (blob != null && len > 0) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(blob, offset, len));
                int header;
                try {
                    if (dataInputStream.readInt() != 438093835) {
                        p.failed = true;
                        return;
                    }
                    header = dataInputStream.readInt();
                } catch (IOException e) {
                    p.failed = true;
                    return;
                }
                int version = header & 0xffff;
                // A newer format cannot be merged, so the caller is told an update is needed.
                if (version > 3) {
                    p.needsUpdate = true;
                    p.conflict = true;
                    return;
                }
                flagged = (0x10000 & header) != 0;
                boolean hasExtendedFeatures = version >= 2;
                boolean useMarkFormat = version >= 3;
                if (hasExtendedFeatures) {
                    dataInputStream = new DataInputStream(new BufferedInputStream(new GZIPInputStream(dataInputStream)));
                }
                int nMapsReaden = 0;
                int nMapsKnown = 0;
                int nCatsReaden = 0;
                int nCatsTotal = 0;
                IOException error = null;
                try {
                    nCatsTotal = dataInputStream.readInt();
                    for (int c = 0; c < nCatsTotal; c++) {
                        String categoryName = dataInputStream.readUTF();
                        int categoryFlags = dataInputStream.readInt();
                        // Categories known only remotely get a snapshot too, so they are written
                        // back; "dwl:" uses ids, all others names.
                        SyncItem snapshot = (SyncItem) snapshotMap.get(categoryName);
                        if (snapshot == null) {
                            if ("dwl:".equals(categoryName)) {
                                snapshot = new SyncItemIds();
                            } else {
                                snapshot = new SyncItemNames();
                            }
                            snapshot.key = categoryName;
                            snapshots.add(snapshot);
                            snapshotMap.put(categoryName, snapshot);
                        }
                        // Finished flags merge as an OR: a remote true is applied locally
                        // (changed), and a local true missing remotely sets merged so the blob is
                        // rewritten.
                        snapshot.finished = (categoryFlags & 1) != 0;
                        FolderItem2 folder = (FolderItem2) this.catByName.get(categoryName);
                        if (folder != null) {
                            boolean localFinished = folder.finished;
                            boolean remoteFinished = snapshot.finished;
                            if (localFinished != remoteFinished) {
                                if (remoteFinished) {
                                    folder.finished = true;
                                    p.changed = true;
                                } else {
                                    snapshot.finished = true;
                                    p.merged = true;
                                }
                            }
                        }
                        boolean isDwlCategory = folder != null && folder instanceof DwlCategory;
                        // Starts at the local finished count; each remote entry found in the
                        // snapshot lowers it, and any remainder means local finished entries the
                        // remote lacks.
                        int mismatchCount = snapshot.count();
                        dataInputStream.readInt();
                        int nLocalGames = dataInputStream.readInt();
                        nMapsKnown += nLocalGames;
                        int lastId = 0;
                        for (int n = 0; n < nLocalGames; n++) {
                            int mapId;
                            String mapName;
                            // Id forms: version 3 delta bytes as in writeIdList, version 2 an int,
                            // version 1 a decimal string.
                            if (isDwlCategory) {
                                if (useMarkFormat) {
                                    byte markPack = dataInputStream.readByte();
                                    mapId = (markPack & 0x80) == 0 ? (markPack & 0xff) + 1 + lastId
                                            : (markPack & 0x7f) << 16 | dataInputStream.readShort() & 0xffff;
                                    lastId = mapId;
                                } else {
                                    mapId = hasExtendedFeatures ? dataInputStream.readInt() : Integer.parseInt(dataInputStream.readUTF());
                                }
                                mapName = null;
                            } else {
                                mapName = dataInputStream.readUTF();
                                mapId = 0;
                            }
                            // Each remote entry is taken out of the snapshot and put back only
                            // when finished.
                            if (snapshot.removeEntry(mapId, mapName)) {
                                mismatchCount--;
                            }
                            boolean finishedFlag;
                            // Before version 3 each entry carries a status: version 2 keeps its
                            // low 4 bits, version 1 moves bits 16..23 down to 8..15; bit 0 means
                            // finished.
                            if (!useMarkFormat) {
                                short statusFlags;
                                if (hasExtendedFeatures) {
                                    statusFlags = (short) (dataInputStream.readByte() & 0xf);
                                } else {
                                    int mapStatus = dataInputStream.readInt();
                                    statusFlags = (short) ((mapStatus & 0xff0000) >>> 8 | mapStatus & 0xff);
                                }
                                finishedFlag = (statusFlags & 1) != 0;
                            } else {
                                finishedFlag = true;
                            }
                            if (finishedFlag) {
                                snapshot.addEntry(mapId, mapName);
                            }
                            BaseGame localGame;
                            if (folder == null) {
                                localGame = null;
                            } else if (isDwlCategory) {
                                localGame = (BaseGame) ((DwlCategory) folder).cellMap.get(mapId);
                            } else {
                                localGame = folder.findCell(mapName);
                            }
                            if (localGame != null) {
                                boolean localFinished = (localGame.packedFlags & 1) != 0;
                                // A remote finish is applied locally; a local finish unknown
                                // remotely makes the blob be rewritten.
                                if (localFinished != finishedFlag) {
                                    if (finishedFlag) {
                                        localGame.setFlagBit(true);
                                        p.changed = true;
                                    } else {
                                        p.merged = true;
                                    }
                                }
                                // For a remotely finished game whose isMulti() is false, with
                                // packedFlags bit 0x20 clear and either not finished locally or
                                // not isStandard(), saves of a standard game are deleted and the
                                // type bits are set to 2.
                                if (localGame.isMulti() != finishedFlag && finishedFlag && (localGame.packedFlags & 0x20) == 0
                                        && (!localFinished || !localGame.isStandard())) {
                                    if (localGame.isStandard()) {
                                        localGame.deleteSaves();
                                    }
                                    localGame.setTypeBits(2);
                                    p.changed = true;
                                }
                            } else if (isDwlCategory) {
                                BaseGame removedGame = (BaseGame) ((DwlCategory) folder).removedById.get(mapId);
                                if (removedGame == null) {
                                    removedGame = folder.createCell();
                                    ((LibraryPuzzle) removedGame).id = mapId;
                                    removedGame.flags |= 0x40000000;
                                    folder.addCell(removedGame);
                                }
                                if (finishedFlag) {
                                    removedGame.setFlagBit(true);
                                    removedGame.setTypeBits(2);
                                }
                            }
                            nMapsReaden++;
                        }
                        nCatsReaden++;
                        if (mismatchCount > 0) {
                            p.merged = true;
                        }
                    }
                } catch (IOException e) {
                    error = e;
                }
                // Any read error inside the categories aborts the merge with failed, after logging
                // how far reading got.
                if (error != null) {
                    UApp.logException(new IOException("sync_io: nCatsReaden: " + nCatsReaden + ", nCatsTotal: " + nCatsTotal
                            + ", nMapsReaden: " + nMapsReaden + ", nMapsKnown: " + nMapsKnown + ", blob_sz: " + len + " / " + blob.length
                            + " : " + error.getMessage()), false);
                    p.failed = true;
                    return;
                }
                // Optional sections follow in a fixed order, each announced by its tag: score,
                // favourites, favourite authors, trashed authors, deferred, trash, then time and
                // achievements. A missing section while local data exists sets merged so the new
                // blob carries it.
                int tag = dataInputStream.readInt();
                if (tag == 438180608) {
                    dataInputStream.readInt();
                    int score = dataInputStream.readInt();
                    // Scores merge by maximum; mergeSyncScore then reconciles the result with the
                    // stored totals.
                    p.score = Math.max(p.score, score);
                    tag = dataInputStream.readInt();
                }
                // favorites
                if (tag == 449709122) {
                    // Favourites skip ids in the trash; deferred below also excludes the trash,
                    // and trash excludes favourites and deferred.
                    readIdList(p, dataInputStream, useMarkFormat, favList, trashList, null);
                    tag = dataInputStream.readInt();
                } else if (!((ArrayList) favList.entries).isEmpty()) {
                    p.merged = true;
                }
                // favorite authors
                if (tag == 476904501) {
                    dataInputStream.readInt();
                    int count = dataInputStream.readInt();
                    HashSet authorNames = new HashSet<>();
                    HashSet recentNameSet;
                    // recentNameSet is needed, and built, only when there are names to check.
                    if (count > 0) {
                        recentNameSet = new HashSet<>();
                        ArrayList recentAuthors = this.recentAuthors;
                        int size = recentAuthors.size();
                        for (int i = 0; i < size; i++) {
                            recentNameSet.add((String) recentAuthors.get(i));
                        }
                    } else {
                        recentNameSet = null;
                    }
                    boolean added = false;
                    for (int i = 0; i < count; i++) {
                        dataInputStream.readByte();
                        String name = dataInputStream.readUTF();
                        authorNames.add(name);
                        // A remote name is added at the front unless it is already a favourite,
                        // trashed, or recently unfavourited here.
                        if (!isFavAuthor(name) && !isTrashAuthor(name) && !recentNameSet.contains(name)) {
                            AuthorEntry authorEntry = new AuthorEntry(name);
                            favAuthors.add(0, authorEntry);
                            this.favAuthorMap.put(name, authorEntry);
                            added = true;
                        }
                    }
                    if (added) {
                        saveFavAuthors();
                    }
                    int size = favAuthors.size();
                    for (int i = 0; i < size; i++) {
                        if (!authorNames.contains(((AuthorEntry) favAuthors.get(i)).name)) {
                            p.merged = true;
                            break;
                        }
                    }
                    tag = dataInputStream.readInt();
                } else if (!favAuthors.isEmpty()) {
                    p.merged = true;
                }
                // trashed authors
                if (tag == 481506402) {
                    dataInputStream.readInt();
                    int count = dataInputStream.readInt();
                    HashSet authorNames = new HashSet<>();
                    HashSet recentNameSet;
                    if (count > 0) {
                        recentNameSet = new HashSet<>();
                        ArrayList recentTrashAuthors = this.recentTrashAuthors;
                        int size = recentTrashAuthors.size();
                        for (int i = 0; i < size; i++) {
                            recentNameSet.add((String) recentTrashAuthors.get(i));
                        }
                    } else {
                        recentNameSet = null;
                    }
                    boolean added = false;
                    for (int i = 0; i < count; i++) {
                        dataInputStream.readByte();
                        String name = dataInputStream.readUTF();
                        if (!CommonUtils.isNullOrEmpty(name)) {
                            authorNames.add(name);
                            if (!isTrashAuthor(name) && !isFavAuthor(name) && !recentNameSet.contains(name)) {
                                AuthorEntry authorEntry = new AuthorEntry(name);
                                trashAuthors.add(0, authorEntry);
                                this.trashAuthorMap.put(name, authorEntry);
                                added = true;
                            }
                        }
                    }
                    if (added) {
                        saveTrashAuthors();
                    }
                    int size = trashAuthors.size();
                    for (int i = 0; i < size; i++) {
                        if (!authorNames.contains(((AuthorEntry) trashAuthors.get(i)).name)) {
                            p.merged = true;
                            break;
                        }
                    }
                    tag = dataInputStream.readInt();
                } else if (!trashAuthors.isEmpty()) {
                    p.merged = true;
                }
                // deferred
                if (tag == 480730707) {
                    readIdList(p, dataInputStream, useMarkFormat, deferredList, trashList, null);
                    tag = dataInputStream.readInt();
                } else if (!((ArrayList) deferredList.entries).isEmpty()) {
                    p.merged = true;
                }
                // trash
                if (tag == 480730708) {
                    readIdList(p, dataInputStream, useMarkFormat, trashList, favList, deferredList);
                    tag = dataInputStream.readInt();
                } else if (!((ArrayList) trashList.entries).isEmpty()) {
                    p.merged = true;
                }
                // play time and achievements
                if (tag == 498018767) {
                    int time = dataInputStream.readInt();
                    p.time = Math.max(p.time, time);
                    long badge1 = dataInputStream.readLong();
                    long badge2 = dataInputStream.readInt() == 565491544 ? dataInputStream.readLong() : 0L;
                    AchievementBits cfg = Achievements.bits;
                    long lowBits = cfg.lowBits;
                    long updatedBadge1 = lowBits | badge1;
                    long highBits = cfg.highBits;
                    long updatedBadge2 = highBits | badge2;
                    if (lowBits != updatedBadge1 || highBits != updatedBadge2) {
                        cfg.lowBits = updatedBadge1;
                        cfg.highBits = updatedBadge2;
                        UApp.instance.putPrefLong("ACHIEVEMENTS_BITS", updatedBadge1);
                        UApp.instance.putPrefLong("ACHIEVEMENTS_BITS2", cfg.highBits);
                        p.statsUpdated = true;
                    }
                    if (badge1 != updatedBadge1 || badge2 != updatedBadge2) {
                        p.merged = true;
                    }
                }
            }
            // Runs even without a blob, so totals are reconciled on every sync.
            p.score = mergeSyncScore(p, "total_score2", "LAST_SYNC_SCORE_UC", p.score, "score", useRemote);
            p.time = mergeSyncScore(p, "STATS_TOTAL_TIME2", "LAST_SYNC_TIME_UC", p.time, "time", useRemote);
            // The remote already has everything local, so no new blob is built.
            if (!p.merged) {
                return;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(438093835);
            // Version 3, with bit 0x10000 (65539 = 0x10003) kept when the remote had it or
            // syncFlagEnabled is set.
            dataOutputStream.writeInt(!flagged && !UApp.instance.syncFlagEnabled ? 3 : 65539);
            DataOutputStream zos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(dataOutputStream)));
            zos.writeInt(snapshots.size());
            int size = snapshots.size();
            for (int i = 0; i < size; i++) {
                SyncItem snapshot = (SyncItem) snapshots.get(i);
                int count = snapshot.count();
                zos.writeUTF(snapshot.key);
                zos.writeInt(snapshot.finished ? 1 : 0);
                zos.writeInt(0);
                zos.writeInt(count);
                // Id sets come from a sorted TreeSet, so deltas are positive and mostly fit in one
                // byte.
                if (snapshot.isIdBased()) {
                    int lastId = 0;
                    for (Integer id : (TreeSet<Integer>) ((SyncItemIds) snapshot).idSet) {
                        int delta = id.intValue() - lastId;
                        if (delta >= 1 && delta <= 128) {
                            zos.writeByte(delta - 1);
                        } else {
                            zos.writeByte(0x80 | id.intValue() >>> 16);
                            zos.writeShort(id.intValue() & 0xffff);
                        }
                        lastId = id;
                    }
                    continue;
                }
                for (String name : (TreeSet<String>) ((SyncItemNames) snapshot).nameSet) {
                    zos.writeUTF(name);
                }
            }
            zos.writeInt(438180608);
            zos.writeInt(0);
            zos.writeInt(p.score);
            // Sections are written in the order the reader expects them; empty id lists write no
            // section.
            writeIdList(zos, 449709122, favList);
            if (!favAuthors.isEmpty()) {
                zos.writeInt(476904501);
                zos.writeInt(0);
                zos.writeInt(favAuthors.size());
                // Authors go out newest last, so the reader's insert at index 0 restores the
                // order: [A,B,C] is written C, B, A and read back as [A,B,C].
                for (int i2 = favAuthors.size() - 1; i2 >= 0; i2--) {
                    zos.writeByte(0);
                    zos.writeUTF(((AuthorEntry) favAuthors.get(i2)).name);
                }
            }
            if (!trashAuthors.isEmpty()) {
                zos.writeInt(481506402);
                zos.writeInt(0);
                zos.writeInt(trashAuthors.size());
                for (int i2 = trashAuthors.size() - 1; i2 >= 0; i2--) {
                    zos.writeByte(0);
                    zos.writeUTF(((AuthorEntry) trashAuthors.get(i2)).name);
                }
            }
            writeIdList(zos, 480730707, deferredList);
            writeIdList(zos, 480730708, trashList);
            zos.writeInt(498018767);
            zos.writeInt(p.time);
            AchievementBits cfg = Achievements.bits;
            zos.writeLong(cfg.lowBits);
            // The second achievement word is written only when nonzero, behind its marker.
            if (cfg.highBits != 0L) {
                zos.writeInt(565491544);
                zos.writeLong(cfg.highBits);
            }
            zos.writeInt(0);
            zos.flush();
            zos.close();
            // The gzip stream was closed first, so the returned bytes are complete.
            p.data = byteArrayOutputStream.toByteArray();
            return;
        }
        p.conflict = true;
    }

    /**
     * Moves a puzzle to the trash: it leaves favourites and deferred, and is added to the trash
     * only once; the puzzle's own trash handling and the toast happen only on that first add.
     */
    public final void moveToTrash(BaseGame h, Context context) {
        favList.remove(h, true, true);
        this.deferredList.remove(h, true, true);
        IdListStore trashList = this.trashList;
        if (!trashList.contains(h)) {
            trashList.add(h);
            if (h instanceof LibraryPuzzle) {
                ((LibraryPuzzle) h).onMovedToTrash();
            }
            if (context != null) {
                showMovedToast(context, context.getString(R.string.trashCan));
            }
        }
    }

    /**
     * Adds a bookmark at the front unless one with the same name before '#' exists, saves, and
     * with track logs an event named after it.
     */
    public final void addBookmark(String str, boolean track) {
        if (!isBookmarked(str)) {
            BookmarkEntry bookmarkEntry = new BookmarkEntry(str);
            bookmarks.add(0, bookmarkEntry);
            String name = bookmarkEntry.name;
            this.bookmarkMap.put(name, bookmarkEntry);
            saveBookmarks();
            if (track) {
                UApp.instance.logEvent("bookmark_" + name);
            }
        }
    }

    /**
     * Makes an author a favourite at the front of the list, first taking it out of the trash. A
     * user-driven add removes the name from recent authors or, when it was not there and report is
     * set, reports the action.
     */
    public final void addFavAuthor(String str, boolean fromUser, boolean report) {
        if (isFavAuthor(str)) {
            return;
        }
        restoreAuthor(str, fromUser);
        AuthorEntry authorEntry = new AuthorEntry(str);
        favAuthors.add(0, authorEntry);
        this.favAuthorMap.put(str, authorEntry);
        if (fromUser) {
            ArrayList recentAuthors = this.recentAuthors;
            if (recentAuthors.contains(str)) {
                recentAuthors.remove(str);
            } else if (report) {
                reportAction(str, false);
            }
        }
        saveFavAuthors();
    }

    /**
     * Sends unsent pending ratings, at most 100, in one request whose fields carry per-rating
     * prefixes from IndexUtil.indexPrefix. Each included rating gets the shared field list as
     * params, marking it in flight. With onlyIfPending the pending check runs first; with nothing
     * to send no request is made.
     */
    public final void sendPendingRates(boolean onlyIfPending) {
        if (!onlyIfPending || hasPendingRate(null)) {
            ArrayList formFieldList = new ArrayList<>();
            formFieldList.add(new FormField("uid", UApp.getUid()));
            ArrayList lastRates = this.lastRates;
            int size = lastRates.size();
            int iRates = 0;
            for (int i = 0; i < size; i++) {
                PendingRate rate = (PendingRate) lastRates.get(i);
                if (!rate.pending || rate.params != null) {
                    continue;
                }
                rate.params = formFieldList;
                String prefix = IndexUtil.indexPrefix(iRates, "i");
                formFieldList.add(new FormField(prefix.concat("id"), String.valueOf(rate.puzzleId)));
                formFieldList.add(new FormField(prefix.concat("r1"), String.valueOf(rate.rate1)));
                formFieldList.add(new FormField(prefix.concat("r2"), String.valueOf(rate.rate2)));
                formFieldList.add(new FormField(prefix.concat("r3"), String.valueOf(rate.rate3)));
                if (++iRates >= 100) {
                    break;
                }
            }
            if (iRates == 0) {
                return;
            }
            NetTask.start2(UApp.rateUrl, formFieldList, null, null, new ResponseCallback(this, 2, formFieldList));
        }
    }

    /**
     * Adds a puzzle to favourites, taking it out of the trash first; the toast is shown only in
     * that case.
     */
    public final void addToFavs(BaseGame h, Context context) {
        IdListStore trashList = this.trashList;
        boolean wasTrashed = trashList.contains(h);
        if (wasTrashed) {
            trashList.remove(h, true, true);
        }
        this.favList.add(h);
        if (wasTrashed && context != null) {
            showMovedToast(context, context.getString(R.string.favorites));
        }
        UApp.instance.logEvent("favs_add");
    }

    /**
     * Resolves "categoryKey/puzzleName", split at the first '/'; the rest, slashes included, goes
     * to findCell. Null for an empty name, no slash or an unknown category.
     */
    public final BaseGame findPuzzle(String name) {
        if (!TextUtils.isEmpty(name)) {
            int indexOf = name.indexOf('/');
            if (indexOf != -1) {
                String catName = name.substring(0, indexOf);
                FolderItem2 h = (FolderItem2) this.catByName.get(catName);
                if (h != null) {
                    return h.findCell(name.substring(indexOf + 1));
                }
            }
        }
        return null;
    }

    public final int recencyBucket(BaseGame cell) {
        // A rated puzzle whose id is in indexList (rewarded before) always gives 0.
        if (cell.isRated()) {
            int id = ((LibraryPuzzle) cell).id;
            if (BoardState.instance.indexList.contains(id)) {
                return 0;
            }
        }
        // Other puzzles are looked up in recentComplete by owner name; a name not found gives 1.
        String name = cell.getOwnerName();
        int i = 0;
        ArrayList recent;
        RecentComplete entry;
        while (true) {
            recent = this.recentComplete;
            if (i >= recent.size()) {
                return 1;
            }
            entry = (RecentComplete) recent.get(i);
            if (CommonUtils.equalsOrBothEmpty(name, entry.name)) {
                break;
            }
            i++;
        }
        // Entries among the last 500 give 0; older ones are judged by age in seconds: no time
        // gives 1, under 1296000 (15 days) 0, under 2592000 (30 days) 2, otherwise 1. Example:
        // with 600 entries, a match at index 50 is not among the last 500 (50 <= 100), so its age
        // decides.
        if (i <= recent.size() - 500) {
            if (entry.timestamp == 0) {
                return 1;
            }
            long age = System.currentTimeMillis() / 1000L - (entry.timestamp & 0xffffffffL);
            if (age >= 1296000L) {
                if (age < 2592000L) {
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Serializes all categories, extra placeholders included, into a progress snapshot for the
     * next of five slots, (last_saved_progr + 1) % 5, so a fresh install's -1 leads to slot 0.
     * Returns null when no categories exist or loading failed, so such a state never overwrites a
     * slot. Asynchronous saves are counted first.
     */
    public final SaveTask buildSaveTask(int source, boolean synchronous) {
        boolean empty = this.catList.isEmpty();
        byte[] data = null;
        if (!empty && UApp.instance.loadError == null) {
            if (!synchronous) {
                synchronized ("Prefs_info") {
                    asyncSaveCount++;
                    UApp.instance.getSharedPreferences("Prefs_info", 0).edit().putInt("ASYNC_SAVE_STARTED", asyncSaveCount).apply();
                }
            }
            ArrayList extraCats = this.extraCatList;
            ArrayList cats = this.catList;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // Progress tag and flags 3, which loadProgress reads as short packedFlags and
                // numeric download ids, matching writeCategory.
                dataOutputStream.writeInt(-903957634);
                dataOutputStream.writeInt(3);
                dataOutputStream.writeInt(cats.size() + extraCats.size());
                int size = cats.size();
                for (int i = 0; i < size; i++) {
                    writeCategory(dataOutputStream, (FolderItem2) cats.get(i));
                }
                int size1 = extraCats.size();
                for (int i = 0; i < size1; i++) {
                    writeCategory(dataOutputStream, (FolderItem2) extraCats.get(i));
                }
                dataOutputStream.writeInt(0);
                dataOutputStream.flush();
                dataOutputStream.close();
                data = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
            }
            // The task only records the slot and file name; last_saved_progr is not changed here.
            int slot = (UApp.instance.getPrefInt(-1, "last_saved_progr") + 1) % 5;
            String fileName = (slot != 0 ? "progress" + String.valueOf(slot + 1) : "progress").concat(".dat");
            SaveTask task = new SaveTask();
            task.slot = slot;
            task.fileName = fileName;
            task.data = data;
            task.source = source;
            task.synchronous = synchronous;
            return task;
        }
        return null;
    }

    public final boolean isBookmarked(String name) {
        if (name != null) {
            int indexOf = name.indexOf('#');
            String key = indexOf != -1 ? name.substring(0, indexOf) : name;
            if (this.bookmarkMap.get(key) != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean isFavAuthor(String name) {
        return this.favAuthorMap.get(name) != null;
    }

    /**
     * True only for rated games that are deferred, trashed, or by a trashed author.
     */
    public final boolean isSaved(BaseGame game) {
        return game.isRated() && (this.deferredList.contains(game) || this.trashList.contains(game) || isTrashAuthor(game.label));
    }

    /**
     * True only for rated games that are trashed or by a trashed author.
     */
    public final boolean isFavorite(BaseGame game) {
        return game.isRated() && (this.trashList.contains(game) || isTrashAuthor(game.label));
    }

    /**
     * Returns false for null, otherwise checks trashAuthorMap.
     */
    public final boolean isTrashAuthor(String str) {
        return str != null && this.trashAuthorMap.get(str) != null;
    }

    /**
     * True when some rating other than selected is pending and not yet in a request; null checks
     * them all.
     */
    public final boolean hasPendingRate(PendingRate selected) {
        ArrayList lastRates = this.lastRates;
        int size = lastRates.size();
        for (int i = 0; i < size; i++) {
            PendingRate rate = (PendingRate) lastRates.get(i);
            if (rate != selected && rate.pending && rate.params == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds or refreshes the library. A full load resets the lists, builds asset categories from
     * maps/cat.json, loads the download list from disk, appends the download and user folders,
     * restores progress and lists through loadAll, adds defaults on a first run, then prepares the
     * map database. A partial load only renames existing categories and puzzles for the current
     * language. Invalid assets throw.
     */
    public final void load(UApp app, boolean full) throws Exception {
        if (full) {
            CategoryInfo[] infos = categories;
            // The resource array must hold 50 entries, one per numbered category code.
            if (app.getResources().getStringArray(R.array.categories_list).length != 50) {
                throw new Exception("Categories size invalid");
            }
            int parentCode = 0;
            // Nested entries take the code of the nearest earlier non-nested entry as parentCode.
            for (int i = 0; i < 83; i++) {
                CategoryInfo info = infos[i];
                if (info.nested) {
                    info.parentCode = parentCode;
                } else {
                    parentCode = info.code;
                }
            }
            this.catList.clear();
            this.catByName.clear();
            this.extraCatList.clear();
        }
        byte[] bytes;
        try {
            bytes = UApp.instance.assetReader.readBytes("maps/cat.json");
        } catch (IOException e) {
            UApp.reportAssetError(e);
            throw e;
        }
        String s = new String(bytes);
        // Only the text from the first '{' to the last '}' is parsed, so anything around the JSON
        // object is ignored.
        JSONArray jSONArray = new JSONObject(s.substring(s.indexOf('{'), s.lastIndexOf('}') + 1)).getJSONArray("cats");
        String lang = UApp.instance.lang;
        HashMap hashMap = new HashMap<>();
        // Strings the "xx" templates may refer to; each must exist as a string resource or loading
        // stops.
        String[] strArr = {"miniatures", "part", "golden_mean", "fantasy_rpg", "puzzles_by",
                "coloredPuzzles", "beginner", "color_puzzles_by", "colored_plural", "tutorial",
                "tutor_introduction", "tutor_solve_together", "tutor_techniques",
                "category_interface"};
        for (int i3 = 0; i3 < 14; i3++) {
            String strKey = strArr[i3];
            int identifier = app.getResources().getIdentifier(strKey, "string", app.getPackageName());
            if (identifier == 0) {
                throw new Exception(StringUtil.concatStrings("key not found: ", strKey));
            }
            hashMap.put(strKey, app.getString(identifier));
        }
        Util.Point mapSizeHint = new Util.Point();
        Util.Point mapSize = new Util.Point();
        // One counter shared by all categories: non-tutorial maps get -1, -2, and so on in file
        // order.
        int order = -1;
        for (int i5 = 0; i5 < jSONArray.length(); i5++) {
            CategoryEntry categoryEntry = new CategoryEntry();
            JSONObject jSONObject = jSONArray.getJSONObject(i5);
            categoryEntry.fileName = jSONObject.getString("fname");
            String optString = jSONObject.optString("fkey");
            // fkey overrides fname as the category key.
            categoryEntry.key = TextUtils.isEmpty(optString) ? categoryEntry.fileName : optString;
            categoryEntry.title = expandLocalized(hashMap, jSONObject.getJSONObject("langs"));
            FolderItem2 folderItem2 = (FolderItem2) this.catByName.get(categoryEntry.key);
            mapSizeHint.y = 0;
            mapSizeHint.x = 0;
            if (full) {
                if (folderItem2 != null) {
                    throw new Exception("cat duplicated: " + categoryEntry.key);
                }
                String author = jSONObject.optString("author");
                boolean authorHidden = jSONObject.optBoolean("author_hidden");
                categoryEntry.author = TextUtils.isEmpty(author) ? null : author;
                categoryEntry.authorHidden = authorHidden;
                categoryEntry.sizeText = jSONObject.optString("sz");
                int extraIndex = 0;
                // Extra keys are read as "extra", "extra2", "extra3" and so on until one is
                // missing; each must name an entry of categories.
                while (true) {
                    String extraKey = "extra";
                    if (extraIndex > 0) {
                        extraKey = "extra" + (extraIndex + 1);
                    }
                    String extra = jSONObject.optString(extraKey);
                    if (CommonUtils.isNullOrEmpty(extra)) {
                        // child_sz gives the default size for maps without their own "sz".
                        String childSize = jSONObject.optString("child_sz");
                        if (!CommonUtils.isNullOrEmpty(childSize)) {
                            BaseGame.parseSize(childSize, mapSizeHint);
                            if (mapSizeHint.x > 0 && mapSizeHint.y > 0) {
                                categoryEntry.hasChildSizes = true;
                            }
                        }
                        categoryEntry.colored = jSONObject.optBoolean("color");
                        categoryEntry.tutorial = jSONObject.optBoolean("tutor");
                        break;
                    }
                    int categoryIndex = findCategoryIndex(extra);
                    if (categoryIndex == -1) {
                        throw new Exception(StringUtil.concatStrings("extra cat not found: ", extra));
                    }
                    ExtraCategory extraCategory = new ExtraCategory();
                    extraCategory.categoryIndex = categoryIndex;
                    ArrayList extras = categoryEntry.extras;
                    if (extras == null) {
                        extras = new ArrayList<>();
                        categoryEntry.extras = extras;
                    }
                    extras.add(extraCategory);
                    extraIndex++;
                }
            } else if (folderItem2 != null) {
                folderItem2.title = categoryEntry.title;
            }
            JSONArray jSONArray2 = jSONObject.getJSONArray("list");
            for (int i8 = 0; i8 < jSONArray2.length(); i8++) {
                JSONObject jSONObject2 = jSONArray2.getJSONObject(i8);
                String fileName = jSONObject2.getString("fname");
                boolean tutor = jSONObject2.optBoolean("tutor");
                String title;
                // Tutorial maps are numbered from 1 in list order; others use the current
                // language, then English.
                if (tutor) {
                    title = Integer.toString(i8 + 1) + ". " + expandLocalized(hashMap, jSONObject2.getJSONObject("langs"));
                } else {
                    JSONObject jSONObject3 = jSONObject2.getJSONObject("langs");
                    title = jSONObject3.optString(lang);
                    if (TextUtils.isEmpty(title) && !"en".equals(lang)) {
                        title = jSONObject3.optString("en");
                    }
                }
                String strIntern = title.intern();
                // Full load: a duplicate file name throws, and every map needs a size from "sz" or
                // child_sz.
                if (full) {
                    MapEntry2 duplicate = (MapEntry2) categoryEntry.cellMap.get(fileName);
                    if (duplicate != null) {
                        throw new Exception("map duplicate: " + duplicate.getOwnerName());
                    }
                    MapEntry2 mapEntry2 = new MapEntry2();
                    mapEntry2.fileName = fileName;
                    mapEntry2.name = strIntern;
                    if (!tutor) {
                        mapEntry2.orderIndex = order;
                        order--;
                    }
                    String author = jSONObject2.optString("author");
                    if (author != null) {
                        author = author.intern();
                    }
                    mapEntry2.setLabel(author);
                    String sz = jSONObject2.optString("sz");
                    mapSize.y = 0;
                    mapSize.x = 0;
                    if (!CommonUtils.isNullOrEmpty(sz)) {
                        BaseGame.parseSize(sz, mapSize);
                    } else if (mapSizeHint.x > 0 && mapSizeHint.y > 0) {
                        mapSize.x = mapSizeHint.x;
                        mapSize.y = mapSizeHint.y;
                    }
                    if (mapSize.x > 0 && mapSize.y > 0) {
                        mapEntry2.width = (byte) mapSize.x;
                        mapEntry2.height = (byte) mapSize.y;
                        if (categoryEntry.colored || jSONObject2.optBoolean("color")) {
                            mapEntry2.setPremultiplied(true);
                            // Flag 64 comes from "colorBk" on colour maps, 32 marks tutorials, and
                            // "sm" replaces the low 4 flag bits.
                            if (jSONObject2.optBoolean("colorBk")) {
                                mapEntry2.setFlags(64, true);
                            }
                        }
                        if (tutor) {
                            mapEntry2.setFlags(32, true);
                        }
                        int sm = jSONObject2.optInt("sm");
                        if (sm != 0) {
                            mapEntry2.flags = sm & 0xf | mapEntry2.flags & ~0xf;
                        }
                        mapEntry2.category = categoryEntry;
                        categoryEntry.cells.add(mapEntry2);
                        categoryEntry.cellMap.put(mapEntry2.fileName, mapEntry2);
                        continue;
                    }
                    throw new Exception(StringUtil.concatStrings("invalid sizes: ", fileName));
                }
                // Partial load: renames the matching cell.
                if (folderItem2 != null) {
                    BaseGame h = folderItem2.findCell(fileName);
                    if (h != null) {
                        h.name = strIntern;
                    }
                }
            }
            if (full) {
                this.catList.add(categoryEntry);
                this.catByName.put(categoryEntry.key, categoryEntry);
            }
        }
        if (full) {
            // The saved list is loaded only when no download category exists yet, and only after
            // checkDwlIntegrity passes; a failed check, a nonzero result or an exception sets
            // last_dwllist_time to 0.
            loadDwl: {
                if (DwlCategory.current == null) {
                    DwlCategory.current = new DwlCategory();
                    if (UApp.instance.getFileStreamPath("dwllist.dat").exists()) {
                        File fileStreamPath = UApp.instance.getFileStreamPath("dwllist.dat");
                        if (fileStreamPath.exists()) {
                            BufferedInputStream bufferedInputStream = null;
                            boolean valid;
                            try {
                                bufferedInputStream = new BufferedInputStream(new FileInputStream(fileStreamPath));
                                // The first pass only validates and is closed; the list is then
                                // parsed from a second stream.
                                valid = checkDwlIntegrity(bufferedInputStream) == 0;
                            } catch (Exception e) {
                                valid = false;
                            } finally {
                                if (bufferedInputStream != null) {
                                    try {
                                        bufferedInputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            if (!valid) {
                                UApp.logException(new IOException("load dwl list from disk: check integrity failed"), false);
                            } else {
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(fileStreamPath);
                                    int result;
                                    try {
                                        result = syncDwlList(new FontCallback(fileInputStream), true, false, null);
                                    } finally {
                                        fileInputStream.close();
                                    }
                                    if (result == 0) {
                                        break loadDwl;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UApp.logException(e, false);
                                }
                            }
                        }
                        UApp.instance.putPrefLong("last_dwllist_time", 0L);
                    }
                }
            }
            // The download and user folders always follow the asset categories in catList.
            FolderItem2 dwl = DwlCategory.current;
            this.catList.add(dwl);
            this.catByName.put(dwl.key, dwl);
            FolderItem user = FolderItem.userFolder;
            if (user == null) {
                user = new FolderItem();
                FolderItem.userFolder = user;
            }
            this.catList.add(user);
            this.catByName.put(user.key, user);
        }
        if (full) {
            // With neither favourite nor recent authors, a default favourite author and, when
            // there are no bookmarks, a default bookmark are added.
            loadAll();
            if (this.favAuthors.isEmpty() && this.recentAuthors.isEmpty()) {
                addFavAuthor("sample_author", false, false);
                if (bookmarks.isEmpty()) {
                    addBookmark("swcats", false);
                }
            }
        }
        if (full && dbEnabled) {
            // A past failure keeps the database off on every later load.
            if (UApp.instance.getPrefBoolean("DWLMAPS_USE_DB_FAILED", false)) {
                dbEnabled = false;
            } else {
                boolean exists = app.getDatabasePath("ujc.dwlmaps").exists();
                this.dwlMapDb = new DownloadMapDatabase(app, "ujc.dwlmaps", null, 1);
                // A database file that did not exist before is tested at once; SELECT EXISTS
                // yields one row whenever the query runs, so the test fails only when no database
                // is returned or the query throws. Failure disables the database, records that,
                // and ends load.
                if (!exists) {
                    SQLiteDatabase db = UApp.instance.library.dwlMapDb.getDatabase();
                    boolean hasData;
                    if (db == null) {
                        hasData = false;
                    } else {
                        hasData = false;
                        try {
                            Cursor rawQuery = db.rawQuery("SELECT EXISTS (SELECT 1 FROM dwlmaps WHERE id='1' LIMIT 1)", null);
                            hasData = rawQuery.moveToFirst();
                            rawQuery.close();
                        } catch (SQLException e) {
                            UApp.logException(e, false);
                        }
                    }
                    if (!hasData) {
                        dbEnabled = false;
                        UApp.instance.putPrefBoolean("DWLMAPS_USE_DB_FAILED", true);
                        UApp.logException(new Exception("dbDwlMaps test failed"), false);
                        return;
                    }
                }
                // Loose map files from file mode are migrated now when fewer than 500; larger
                // folders stay in dwlDir and dwlFileNames for a later migrateDwlFiles call, which
                // can report progress.
                File dir = new File(UApp.instance.getFilesDir(), "dwl");
                if (dir.exists() && dir.isDirectory()) {
                    dwlDir = dir;
                    String[] names = dir.list();
                    dwlFileNames = names;
                    if (names != null && names.length < 500) {
                        migrateDwlFiles(null, null);
                    }
                }
            }
        }
    }

    /**
     * Reads a progress file into the categories. The current format starts with a tag, flags (bit
     * 1 short packedFlags, bit 0 numeric download ids) and a count; an older format starts
     * directly with the count, which must be below 65536.
     */
    public final void loadProgress(BufferedInputStream bufferedInputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
        int count = dataInputStream.readInt();
        boolean numericIds;
        boolean shortFlags;
        boolean packedFlags;
        if (count == -903957634) {
            int flags = dataInputStream.readInt();
            shortFlags = (flags & 2) != 0;
            numericIds = (flags & 1) != 0;
            count = dataInputStream.readInt();
            packedFlags = true;
        } else {
            if (count >= 65536) {
                ErrorReport.report("load progr: invalid format");
                return;
            }
            numericIds = false;
            shortFlags = false;
            packedFlags = false;
        }
        for (int i3 = 0; i3 < count; i3++) {
            String key = dataInputStream.readUTF();
            FolderItem2 h = (FolderItem2) this.catByName.get(key);
            // Unknown keys get a placeholder folder in extraCatList, so their progress is kept and
            // saved again.
            if (h == null) {
                if ("dwl:".equals(key)) {
                    h = new DwlCategory();
                } else if ("usr:".equals(key)) {
                    h = new FolderItem();
                } else {
                    h = new CategoryEntry();
                }
                h.key = key;
                this.extraCatList.add(h);
            }
            boolean isDwl = h instanceof DwlCategory;
            // The following int is the reserved value writeCategory writes.
            h.finished = (dataInputStream.readInt() & 1) != 0;
            dataInputStream.readInt();
            int cellCount = dataInputStream.readInt();
            for (int i5 = 0; i5 < cellCount; i5++) {
                String name = isDwl && numericIds
                        ? String.valueOf(dataInputStream.readInt())
                        : dataInputStream.readUTF();
                // Cells are matched by name, then by key; an unmatched name gets a new cell with
                // that title, added after its flags are set.
                BaseGame game = h.findCell(name);
                boolean newCell;
                if (game == null && (game = h.findCellByKey(name)) == null) {
                    game = h.createCell();
                    game.setTitle(name);
                    newCell = true;
                } else {
                    newCell = false;
                }
                if (shortFlags) {
                    game.packedFlags = dataInputStream.readShort();
                } else if (packedFlags) {
                    // Int flags keep bits 0..7 and move bits 16..23 to 8..15: 0x00050003 becomes
                    // 0x0503.
                    int fl = dataInputStream.readInt();
                    game.packedFlags = (short) (fl & 0xff | (fl & 0xff0000) >>> 8);
                } else {
                    dataInputStream.readInt();
                    int state = dataInputStream.readInt();
                    game.setTypeBits(dataInputStream.readInt());
                    game.setSizeBits(dataInputStream.readInt(), false);
                    game.setFlagBit((state & 1) != 0 || game.isMulti());
                }
                if (newCell) {
                    h.addCell(game);
                }
            }
        }
    }
}
