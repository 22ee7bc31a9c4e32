package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapRegistry {

    int catCount;
    int mapCount;
    private boolean dirty;
    int[] counts = new int[9];
    public ArrayList groups = new ArrayList();
    private HashMap categoriesByKey = new HashMap();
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
    ArrayList bookmarks = new ArrayList();
    private final HashMap bookmarkMap = new HashMap();
    private volatile DatabaseHelper dbHelper;
    private volatile boolean initialized = true;
    private static int[] intScratch;
    static File baseDir;

    static class Bookmark {
        int index;
        PuzzleGroup category;
        int index2;
        String title;

        /**
         * The name is split at the first '#', so "a#b#c" gives name "a" and anchor "b#c".
         */
        Bookmark(String name) {
            int hash = name.indexOf('#');
            if (hash != -1) {
                this.name = name.substring(0, hash);
                this.anchor = name.substring(hash + 1);
            } else {
                this.name = name;
            }
        }

        String name;
        String anchor;
        String author;
        String author2;
        boolean solved;

        static String baseKey(String bundleName) {
            int hash = bundleName.indexOf('#');
            return hash != -1 ? bundleName.substring(0, hash) : bundleName;
        }

        void reset() {
            index = 0;
            category = null;
            index2 = 0;
            title = null;
            author2 = null;
            solved = false;
        }

        /**
         * toKey reverses the split made by the constructor. An empty anchor gives back the bare
         * name.
         */
        String toKey() {
            return Util.isEmptyString(anchor) ? name : name + "#" + anchor;
        }
    }

    public static class CategoryRef {
        int index;

        public CategoryRef(int idx) {
            index = idx;
        }
    }

    public static class BundledPuzzle extends PuzzleEntry {
        String fileName;
        int order;
        private PuzzleGroup category;

        @Override
        public String getDescription() {
            return category == null ? getSaveSuffix() : category.displayName + "/" + getSaveSuffix();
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
            return key != null ? key : (category == null ? null : category.getLocalName());
        }

        @Override
        InputStream openStream() {
            String assetPath = category != null ? "maps/" + category.assetDir + "/" : "maps/";
            assetPath += getSaveSuffix() + ".png";
            return UApp.openAsset(assetPath);
        }

        @Override
        public String getSaveSuffix() {
            return fileName;
        }

        @Override
        void setUrl(String url) {
            this.fileName = url;
        }

        @Override
        PuzzleGroup getGroupOwner() {
            return category;
        }

        @Override
        public int getRating() {
            return order;
        }
    }

    private static class CellBounds {
        boolean pending;
        int code;
        int r1, r2, r3;
        Object tag;

        void set(int code, int r1, int r2, int r3) {
            this.code = code;
            this.r1 = r1;
            this.r2 = r2;
            this.r3 = r3;
        }
    }

    public void loadCategories(Context ctx, boolean isInit) throws Exception {
        long t0 = System.currentTimeMillis();
        if (isInit) {
            MapDefinition[] all = puzzleTypes;
            // Initialisation needs exactly 83 definitions and 50 strings. Any other count aborts
            // before any state is cleared.
            if (all.length != 83 || ctx.getResources().getStringArray(LayoutIds.attrIdTwo).length != 50) {
                throw new Exception("Categories size invalid");
            }
            int idx = 0, folder = 0;
            // Each definition's index is the number of negated definitions before it. Flag
            // definitions take their offset from the group of the last non-flag definition seen,
            // or 0 before any.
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
        // Text outside the outermost braces is dropped before parsing.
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
            // Only the first pass builds categories and puzzles. Later passes only update the
            // captions and titles of entries that already exist.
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
                    // Bundled non-tutorial maps get orders -1, -2, ... in file order. Tutorials
                    // keep their default order.
                    if (!isTutor) pz.order = orderCounter--;
                    String asn = pObj.optString("author");
                    if (asn != null) asn = asn.intern();
                    pz.setKey(asn);
                    String sStr = pObj.optString("sz");
                    mapSz.y = 0;
                    mapSz.x = 0;
                    // A per-map "sz" overrides the category's child_sz. A map with neither aborts
                    // the whole load.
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
                        // colorBk only counts for colored puzzles.
                        if (pObj.optBoolean("colorBk")) {
                            pz.setFlagBits(64, true);
                        }
                    }
                    // Flag 32 is what isDownloadable reports for bundled puzzles.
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
        // Downloaded and built-in groups are added after all bundled categories, in that order.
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
            // The default map and bookmark are added only when both author lists are still empty
            // after loading.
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
        // New bookmarks go to the front. The map is keyed by the name without its anchor.
        bookmarks.add(0, pm);
        bookmarkMap.put(pm.name, pm);
        saveBookmarks();
        if (sendEvent) UApp.instance.logEvent("bookmark_" + pm.name);
    }

    void openMap(String key, boolean toTop, boolean fromDeferred, boolean deferrable, Context ctx) {
        // Adding an author that is already present does nothing.
        if (hasPuzzleId(key)) return;
        removeEntry(key, fromDeferred);
        Author pm = new Author(key);
        if (toTop) favAuthors.add(0, pm);
        else favAuthors.add(pm);
        authorIndex.put(key, pm);
        // A name found in the recent history is taken out of it instead of sending a request.
        // Otherwise a request is sent only when deferrable.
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
        // Every downloaded puzzle with this key is removed from all three lists without flushing,
        // and its cache is deleted. Each list is then flushed once below.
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
            // Groups are reset before every attempt so that a failed partial load leaves nothing
            // behind.
            resetGroups();
            String tag = slot == 0 ? "progress" : "progress" + (slot + 1);
            String blob = tag + ".dat";
            // loadFile returns 0 only on success.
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
        // When no slot was ever recorded, nothing was expected, so no warning is shown.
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
        // In bulk mode nothing is sent unless a rating is pending.
        if (bulkMode && !hasPendingRating(null)) return;
        ArrayList votes = new ArrayList();
        votes.add(new HttpRequestThread.NameValue("uid", UApp.getUuidHex32()));
        int cnt = 0;
        for (CellBounds sc : (ArrayList<CellBounds>) builtinGroups) {
            // Entries already tagged belong to a batch still in flight and are skipped, so no vote
            // is sent twice. Parameters are numbered i0, i1, ... per entry.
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
                    // Only entries from this batch are released. pending is cleared only on status
                    // 0, so failed votes go out again on the next call.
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

    /**
     * Returns null when the file is absent. A read error keeps the names read so far.
     */
    ArrayList listUserFiles(boolean includeExt) {
        File blob = UApp.instance.getFileStreamPath("userorder.dat");
        if (!blob.exists()) return null;
        ArrayList<String> result = new ArrayList<>();
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(blob));
            try {
                DataInputStream dis = new DataInputStream(bis);
                // The leading int is skipped. Records follow until a zero tag.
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
                    // The gap is measured from the previous entry, and the first entry is measured
                    // from 0. With a previous id of 10, id 11 gives kind 0 and writes nothing, id
                    // 12 gives kind 1, and id 15 gives kind 2 with one byte of 5. Id 300, or any
                    // id not above the previous one, gives kind 3 and writes the full id.
                    if (gap == 1) gapKind = 0;
                    else if (gap > 1 && gap < 256) {
                        gapKind = gap != 2 ? 2 : 1;
                    } else gapKind = 3;
                    // The flag byte holds the gap kind in bits 0-1. Bit 8 means an owner field
                    // follows, 16 a title, 64 a reused key and 128 a count byte. For example, a
                    // gap of 5 with a title gives 2|16 = 18.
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
                    // When the count is zero but extra is positive, extra moves into the count
                    // slot, so one byte is enough.
                    if (cnt == 0 && extra > 0) {
                        cnt = extra;
                        extra = 0;
                    }
                    if (cnt > 0) flagPf |= 128;
                    dos.writeByte(flagPf);
                    if (gapKind == 2) dos.writeByte(gap);
                    else if (gapKind == 3) {
                        int pid = dp.mapId;
                        // Ids below 32768 take two bytes. Larger ids write their high bits as a
                        // short with the top bit set, then the low byte, so the top bit marks the
                        // three-byte form. For example, 40000 (0x9C40) becomes short 0x809C
                        // followed by byte 0x40.
                        if (pid < 32768) dos.writeShort(pid);
                        else {
                            dos.writeShort((pid >>> 8) | 0x8000);
                            dos.writeByte(pid & 0xff);
                        }
                    }
                    // Packs the entry into one int: flags with bits 4 and 5 cleared go to bits
                    // 8-15, the low byte of flags2 to bits 0-7, 7 bits of width to bits 16-22 and
                    // 7 bits of height to bits 23-29. Bit 30 marks a grouped entry. For example, a
                    // 20x15 map puts 20 at bit 16 and 15 at bit 23.
                    int encSz = (dp.flags & 0xcf) << 8 | dp.flags2 & 0xff | (dp.width & 0x7f) << 16 | (dp.height & 0x7f) << 23;
                    boolean grouped = dp.isOpaque();
                    if (grouped) encSz |= 0x40000000;
                    dos.writeInt(encSz);
                    // Quality keeps its low 16 bits, clarity 8 bits at bit 16 and speed 8 bits at
                    // bit 24.
                    dos.writeInt((dp.qualityRaw & 0xffff) | (dp.clarityRaw & 0xff) << 16 | (dp.speedRaw & 0xff) << 24);
                    // The low four bits of extraFlags are dropped. For grouped entries they are
                    // replaced by getGroup(), so the group must fit in 4 bits.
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
                            // The top bit of the count byte says a second byte with extra follows,
                            // so the count has to stay below 128.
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
                // The zero int ends the file, after the group section if there is one.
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
        // Special-mode entries are never deferred.
        if (pe.isSpecialMode()) return;
        trash.remove(pe, true, true);
        if (!deferred.contains(pe)) {
            // The message appears only when the entry was not deferred already.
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
        // The map leaves the group even if deleting the file fails, and the list is saved either
        // way.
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
        // Removed names go to the end of the history, with any earlier copy dropped first. Only
        // the latest 50 are kept, and the oldest is dropped first.
        if (toTop) {
            favAuthorNames.remove(bundleName);
            favAuthorNames.add(bundleName);
            if (favAuthorNames.size() > 50) favAuthorNames.remove(0);
        }
        saveFavAuthors();
    }

    void addFavourite(PuzzleEntry pe, Context ctx) {
        // Adding a favourite takes the entry out of the trash, and the restore message is shown
        // only in that case.
        boolean fromTrash = trash.contains(pe);
        if (fromTrash) trash.remove(pe, true, true);
        favs.add(pe, true);
        if (fromTrash && ctx != null) showMessage(ctx, ctx.getString(ResourceIds3.msgRestoredFromTrash));
        UApp.instance.logEvent("favs_add");
    }

    static class Author {
        String name;
        int depth;
        int width;
        int height;

        Author(String name) {
            this.name = name;
        }
    }

    public static class CachedBitmap {
        public Bitmap bitmap;
        public int offsetX;
        public int cellWidth;
        public int cellHeight;
        public int height;

        /**
         * The field is cleared, so calling this again is harmless.
         */
        public void recycle() {
            if (bitmap != null) bitmap.recycle();
            bitmap = null;
        }
    }
}
