package com.mimeno.jcross;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import logging.Log2;

import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// Puzzle library: groups, favorite authors, bookmarks, saved progress, ratings and user map files.
public class MapRegistry {
    private static final String FILE_FAV = "favs.dat";
    private static final String FILE_DEFERRED = "deferred.dat";
    private static final String FILE_TRASH = "trash.dat";
    private static final String FILE_DWL_LIST = "dwllist.dat";

    public static final char PUZZLE_PATH_SEPARATOR = '/';

    private static final int FILEHEADER_MAGIC = 0x1A81CD45;

    private static String[] cachedNames;
    public static volatile int revision;

    int[] counts = new int[9];
    public ArrayList groups = new ArrayList();
    private HashMap categoriesByKey = new HashMap();
    int mapCount;

    ArrayList favorites = new ArrayList();
    ListStore favs = new ListStore(FILE_FAV);
    ListStore deferred = new ListStore(FILE_DEFERRED);
    ListStore trash = new ListStore(FILE_TRASH);

    // favorite author
    static class Author {
        String name;
        int depth;
        int width, height;
        Author(String name) {
            this.name = name;
        }
    }
    ArrayList favAuthors = new ArrayList();
    HashMap authorIndex = new HashMap();
    int catCount;

    static class Bookmark {
        String name, anchor;
        PuzzleGroup category;
        int index, index2;
        String title, author;
        String author2;
        boolean solved;

        Bookmark(String key) {
            // Keys are "name#anchor", split at the first '#'. With no '#', the whole key is the
            // name.
            int pathSep = key.indexOf('#');
            if(pathSep != -1) {
                name = key.substring(0, pathSep);
                anchor = key.substring(pathSep + 1);
            } else
                name = key;
        }

        static String baseKey(String key) {
            int pathSep = key.indexOf('#');
            if(pathSep != -1)
                return key.substring(0, pathSep);
            return key;
        }

        String toKey() {
            // An empty anchor leaves no trailing '#', so the key round-trips through the
            // constructor.
            return Util.isEmptyString(anchor) ? name : name + "#" + anchor;
        }

        /**
         * name, anchor and author are kept. Only the resolved state is cleared.
         */
        void reset() {
            category = null;
            index = index2 = 0;
            title = null;
            author2 = null;
            solved = false;
        }
    }
    ArrayList bookmarkList = new ArrayList();
    HashMap bookmarkIndex = new HashMap();
    static class BlobFlags {
        boolean addedNew, forced;
    }
    private final ArrayList builtinGroups = new ArrayList();
    private final ArrayList completed = new ArrayList();
    public static class LoadOptions {
        byte[] data;
        boolean changed;
        boolean fromCache;
        boolean loaded;
        boolean badBlob;
        boolean error;
        boolean futureFormat;
        int lastSync;
        int cols;
    }
    private static class CellBounds {// a puzzle rating and its send state
        int code, r1, r2, r3;
        boolean pending;
        Object tag;
        void set(int code, int r1, int r2, int r3) {
            this.code = code;
            this.r1 = r1;
            this.r2 = r2;
            this.r3 = r3;
        }
    }
    private static class CompletedRecord {
        String key;
        int count;
        CompletedRecord(String key, int time) {
            this.key = key;
            this.count = time;
        }
    }

    private final HashMap bookmarkMap = new HashMap();

    private volatile DatabaseHelper dbHelper;
    private volatile boolean initialized = true;
    private boolean dirty;

    private static String[] languageCodes = new String[] {
            null,
            "en", //english
            "ru", //russian
            "ja", //japanese
            "de", //german
            "fr", //french
            "es", //spanish
            "nl", //dutch
            "ko", //korean
            "zh", //chinese
            "it",
            "pl",
            "cs",
            "uk",
            "iw",
            "sv",
            "sk",
            "fi",
            "pt",
            "el",
            "nb"
    };

    public static class CachedBitmap {
        public Bitmap bitmap;
        public int offsetX;
        public int height;
        public int cellWidth, cellHeight;

        /**
         * Repeated calls do nothing after the first.
         */
        public void recycle() {
            if(bitmap != null)
                bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Rewrites the color field in place in a user map file. Header layout: magic int, version int
     * (low 16 bits must be 0 or 1), one int left as is, then the color int. A file shorter than
     * this ends in an IOException and returns false.
     */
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
                // Only the low 16 bits hold the version; the high bits are ignored.
                int foo = raf.readInt() & 0xffff; //version
                if(foo != 1 && foo != 0)
                    return false;
                // Skipping this int puts the file pointer on the color field, so the write below
                // overwrites it rather than appending.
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
        // Positions are stored 1-based by mapId. The author-sorted pass runs second, so its
        // position is the one kept for each mapId.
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

    /**
     * The target index counts after the item is removed. An index out of range puts the item at
     * the end. Null and empty names match each other.
     */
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

    /**
     * Moves the author at oldIndex to newIndex. Both must lie within the list, and equal indices
     * do nothing.
     */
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
                // Standard puzzles are left alone here. clearSolvedMarks handles them.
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
        // Sync is updated even when nothing was cleared.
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
            // Removable groups are not touched.
            if(group.isRemovable())
                continue;
            for(PuzzleEntry puzz : (ArrayList<PuzzleEntry>)group.puzzleList) {
                // The puzzle to be continued is kept, along with any still in progress or in
                // another mode.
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
        // Paths look like "category/rest" and are split at the first separator. For example,
        // "abc/x/y" looks up "x/y" in group "abc".
        int start = path.indexOf(MapRegistry.PUZZLE_PATH_SEPARATOR);
        if(start == -1)
            return null;
        String category = path.substring(0, start);
        PuzzleGroup group = findGroup(category);
        if(group == null)
            return null;
        return group.findByPath(path.substring(start+1));
    }

    /**
     * Returns 0 if the puzzle was completed recently, 2 if 15 to 30 days ago, and 1 if older or
     * not recorded.
     */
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
                    // Stamps are seconds stored in an int, so they are masked back to an unsigned
                    // value before subtracting.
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
        // Background saves are posted to the main session. Otherwise the task runs on the calling
        // thread.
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
        // Status 1401 only records the time; nothing is written.
        if(resultStatus == 1401) {
            UApp.instance.putLongPref("last_dwllist_time", System.currentTimeMillis());
            return resultStatus;
        }
        if(resultStatus == 0) try {
            // The raw blob is written to the download list file only when parsing added new items.
            // A forced parse with nothing new removes the stored blob instead.
            if(flags.addedNew) {
                OutputStream ostr = UApp.instance.openFileOutput(FILE_DWL_LIST, 0);
                ostr.write(data);
                ostr.close();
                Log2.log("blob saved");
            } else if(flags.forced) {
                removeBlob();
            }
            UApp.instance.putLongPref("last_dwllist_time", System.currentTimeMillis());
        }catch(IOException e) {}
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
            // Clearing the path keeps the puzzle new, so the next save picks a fresh file name
            // again.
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
        // Name order is the default. A stored manual order replaces it below.
        Collections.sort(fileList);
        //manual sort
        ArrayList orderList = listUserFiles(true);
        if(orderList != null && !orderList.isEmpty()) {
            // The stored order is kept newest first, so it is reversed. Entries whose file is gone
            // are dropped, and files not in the list are appended in name order.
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
            // The key is the file name without its extension, e.g. "abc.ujc" becomes "abc".
            uniqueKey = hasExt == -1 ? filename : filename.substring(0, hasExt);

            if(BuiltinGroup.instance.findByPath(uniqueKey) != null)
                continue; // already included
            File puzzFile = new File(file, filename);
            try {
                DataInputStream dp = new DataInputStream(new BufferedInputStream(new FileInputStream(puzzFile)));
                try {
                    // The finally block still closes the stream when a file is skipped with
                    // continue.
                    if (dp.readInt() != FILEHEADER_MAGIC)
                        continue;
                    int version = dp.readInt() & 0xffff;
                    // Version 0 strings use readUTF and version 1 uses Util.readString. Higher
                    // versions are skipped.
                    if (version > 1)
                        continue;
                    dp.readInt();
                    UserPuzzle puz = BuiltinGroup.instance.getDefaultPuzzle();
                    puz.path = uniqueKey;
                    puz.setColorBits(dp.readInt());
                    int flag24 = dp.readInt();
                    int cols = dp.readInt();
                    int rows = dp.readInt();
                    // Only the value 1 sets the flag. Any other value clears it.
                    puz.setFlagBit24(flag24 == 1);
                    puz.setSize(cols, rows);

                    if(version > 0) {
                        puz.setTitle(Util.readString(dp));
                        puz.setAuthor(Util.readString(dp));
                        puz.setKey(Util.readString(dp));
                        // The fourth string is read only to advance the stream.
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
        // The order list is saved only outside an import and only when at least one file was
        // added.
        if(importing || imported <= 0)
            return imported;
        saveUserMap();
        return imported;
    }

    public void sendRating(Context context, DownloadedPuzzle puzz, int r1, int r2, int r3) {
        // All-zero ratings are ignored. The valid ranges are r1 -1..6, and r2 and r3 0..5.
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
            // Moving the rating to the end keeps the list ordered least recent first.
            builtinGroups.remove(rating);
            builtinGroups.add(rating);
        } else {
            rating = new CellBounds();
            rating.set(puzz.mapId, r1, r2, r3);
            builtinGroups.add(rating);
            // Holds at most 100 ratings. The oldest is dropped.
            if(builtinGroups.size() > 100)
                builtinGroups.remove(0);
        }
        rating.pending = true;
        refreshVotes();
        // A non-null tag means a request for this rating is already in flight.
        if(rating.tag != null)
            return;
        // If other ratings are still waiting unsent, a full load runs instead of a single request.
        if(hasPendingRating(rating)) {
            loadAll(context, false);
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
                // The tag is cleared on any result so the rating can be sent again. Pending is
                // cleared only on success (0).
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
            // The interned literal is the lock, so any code synchronizing on the same literal is
            // serialized with this bump of revision.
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
        // Seconds since the epoch, truncated to int. getPromptLevel masks them back to unsigned.
        int stamp = (int)(System.currentTimeMillis()/1000);

        for(Object o : completed) {
            record = (CompletedRecord)o;
            if(Util.equalsOrBothEmpty(key, record.key))
                break;
            record = null;
        }
        // A repeat completion moves the record to the end with a new stamp, so the list stays
        // ordered oldest first.
        if(record != null) {
            completed.remove(record);
            completed.add(record);
            record.count = stamp;
        }else{
            completed.add(new CompletedRecord(key, stamp));
            // Holds at most 4000 records. The oldest is dropped.
            if(completed.size() > 4000)
                completed.remove(0);
        }
        saveRecent();
    }

    boolean isRated(String key) {
        if(key == null)
            return false;
        // Lookup ignores the anchor part of the key.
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
        // Explicit data or a row count turns off the cache update request.
        if(data != null || rows > 0)
            wantCacheUpdate = false;

        try {
            parseProgress(data, cols, rows, options, resetCache, checkAll, wantCacheUpdate);
            if(options.error)
                return;
            // A bad blob is parsed again with no data, unless it came from the cache and
            // resetCache is false.
            if(options.badBlob) {
                if(resetCache || !options.fromCache) {
                    parseProgress(null, 0, 0, options, resetCache, checkAll, wantCacheUpdate);
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            // Once error is set, later calls return at once until the caller clears it.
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

    /**
     * Toggles the state: a rated key is removed, anything else is added.
     */
    void updatePuzzleState(String key, boolean silent) {
        if(key == null)
            return;
        if(isRated(key))
            removeBookmark(key, true);
        else
            addBookmark(key, silent);
    }

    /**
     * True if any rating other than row is pending and not in flight.
     */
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
        // Removing from the other lists first leaves the puzzle only in trash. The message is
        // shown only when the puzzle is newly trashed.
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
        // Runs once. dirty is set at the end, so later calls do nothing.
        if (dirty || DownloadedGroup.instance == null)
            return;

        // Every cached flag is cleared first, so only puzzles found below are marked.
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
                    // Drops the 6 characters of ".blmap", e.g. "abc.blmap" becomes "abc".
                    String key = file.substring(0, file.length() - 6);
                    DownloadedPuzzle puzz = DownloadedGroup.instance.findByPath(key);
                    if (puzz != null)
                        puzz.setCachedState(true);
                }
            }
        }

        dirty = true;
    }
}
