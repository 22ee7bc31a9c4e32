package com.mimeno.jcross;

import android.content.Context;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MapRegistry {
    public ArrayList<PuzzleGroup> groups = new ArrayList<>();
    private HashMap<String, PuzzleGroup> categoriesByKey = new HashMap<>();
    ListStore favs = new ListStore("favs.dat");
    ListStore deferred = new ListStore("deferred.dat");
    ListStore trash = new ListStore("trash.dat");
    ArrayList<Author> favAuthors = new ArrayList<>();
    HashMap<String, Author> authorIndex = new HashMap<>();
    private ArrayList<String> favAuthorNames = new ArrayList<>();
    ArrayList<Author> bookmarkList = new ArrayList<>();
    HashMap<String, Author> bookmarkIndex = new HashMap<>();
    private ArrayList<String> deferredList = new ArrayList<>();
    ArrayList<Bookmark> bookmarks = new ArrayList<>();
    private final HashMap<String, Bookmark> bookmarkMap = new HashMap<>();

    /**
     * Merges a remote progress blob into the local state and, when asked, builds a reply blob in
     * opts.data. On opts, loaded means local progress took something from remote, changed means
     * prefs were written, and fromCache means local holds something remote lacks, so a reply is
     * worth sending. A null or empty blob skips the merge and goes straight to the counters and
     * the output step.
     */
    private void parseProgress(byte[] data, int offset, int length, LoadOptions opts, boolean needOutput, boolean allowCreate, boolean dryRun) throws IOException {
        // Without groups there is nothing to match remote entries against, so the call stops with
        // error set.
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
        // The slots start from the local solved set and remote entries are added into them, so the
        // blob written at the end is the union of both sides.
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
            // A revision above 3 is rejected before any merge.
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
                    // A category unknown locally still gets a slot, so its remote entries are
                    // carried into the reply instead of being dropped.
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
                        // Solved wins on either side: a remote solved flag is adopted, and a local
                        // one is kept in the reply and forces it to be sent.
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
                    // Starts at the local solved count and loses one for each remote map already
                    // held locally. A positive remainder means the local side has solved maps the
                    // remote lacks, so a reply is needed. Example: 5 local, 3 of them listed
                    // remotely, 2 left.
                    int solvedCntLocal = saver2.size();
                    // Field written as 0 below and ignored here.
                    di.readInt();
                    int nMaps = di.readInt();
                    mapRemoteCount += nMaps;
                    int lastId = 0;
                    for (int is = 0; is < nMaps; is++) {
                        String saveName = null;
                        int id = 0;
                        if (idKey) {
                            if (newer3) {
                                // A byte with bit 7 clear is a step of byte+1 (1..128) from the
                                // previous id; with bit 7 set, its low 7 bits and the next
                                // unsigned short form an absolute id. Example: previous 100 and
                                // byte 4 give 105; byte 0x85 then short 0x0010 give (5 << 16) | 16
                                // = 327696.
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
                        // Revision 3 lists only solved maps, so each one counts as solved and no
                        // state is read. Older revisions carry a state whose bit 0 is the solved
                        // flag.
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
                        // Same rule per map as for categories: remote solved is adopted, and
                        // local-only solved forces a reply.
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
                            // Switches to legend type 2 only when remote says solved, the map is
                            // not already in special mode, has no local edits, and either was not
                            // solved locally or is not in default mode. Default-mode files are
                            // deleted first.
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
            // The sections after the maps are optional and each starts with its tag. They must be
            // read in the same order they are written below, and each handled section reads the
            // next tag. A missing section while the matching local list is non-empty forces a
            // reply.
            int tag = di.readInt();
            if (tag == 438180608) {
                di.readInt();
                int sc = di.readInt();
                Logger.log("max remote score: " + opts.lastSync + " / " + sc);
                // The remote score only raises the local one, never lowers it.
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
                // The ignore set is only built when the loop will run, so it is never read while
                // null.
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
                    // A remote name is added only if it is not already known and not in the stored
                    // name list. New names go to the front.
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
                // Any local author missing from the remote list forces a reply.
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
                    // Empty names are skipped and do not count as present remotely.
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
                // The high achievement word is optional; without its tag it counts as 0.
                if (di.readInt() == 565491544) {
                    achsRemoteHigh = di.readLong();
                }
                // Achievements merge as a bitwise OR, so unlocks are only ever added. Prefs are
                // written only when a bit actually changed.
                long newBitsLow = Achievements.unlockBits.low | achsRemoteLow;
                long newBitsHigh = Achievements.unlockBits.high | achsRemoteHigh;
                if (Achievements.unlockBits.low != newBitsLow || Achievements.unlockBits.high != newBitsHigh) {
                    Achievements.unlockBits.low = newBitsLow;
                    Achievements.unlockBits.high = newBitsHigh;
                    UApp.instance.putLongPref("ACHIEVEMENTS_BITS", Achievements.unlockBits.low);
                    UApp.instance.putLongPref("ACHIEVEMENTS_BITS2", Achievements.unlockBits.high);
                    opts.changed = true;
                }
                // If the remote lacks any local bit, a reply is forced.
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
        // Local merging is finished here; the remaining steps only build the reply.
        if (!needOutput) {
            Logger.log("sync: output not required");
            return;
        }
        // Nothing is written when remote already holds everything local, so opts.data keeps its
        // prior value.
        if (!opts.fromCache) {
            Logger.log("sync: no need to send state");
            return;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
        DataOutputStream dol = new DataOutputStream(bo);
        dol.writeInt(438093835);
        // 65539 is revision 3 with bit 16 set (65536 + 3). The bit is kept when the incoming blob
        // had it, or for premium; the output is always revision 3.
        dol.writeInt((zip || UApp.instance.isPremium()) ? 65539 : 3);
        // Only the body after the 8-byte header is gzipped, matching the reader.
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(dol)));
        dos.writeInt(saveEntries.size());
        for (EntryCollection entry2 : saveEntries) {
            int nMaps2 = entry2.size();
            dos.writeUTF(entry2.key);
            dos.writeInt(entry2.checked ? 1 : 0);
            // Placeholder int skipped by the reader.
            dos.writeInt(0);
            dos.writeInt(nMaps2);
            if (entry2.isIdBased()) {
                // ids as deltas in one byte, or an absolute 23-bit value in three bytes
                int prevId = 0;
                for (Integer id2 : ((DwlIdIndex) entry2).ids) {
                    // Relies on the TreeSet giving ascending ids, so steps are positive; the first
                    // step is taken from 0. Any step outside 1..128 falls back to the absolute
                    // form, which only round-trips for ids below 2^23 = 8388608.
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
        // Follows a zero int that the reader skips.
        dos.writeInt(opts.lastSync);
        writeBookmarkList(dos, true, 449709122, this.favs);
        if (!this.favAuthors.isEmpty()) {
            dos.writeInt(476904501);
            dos.writeInt(0);
            dos.writeInt(this.favAuthors.size());
            // Written last to first; the reader inserts new names at the front, so the stored
            // order comes back.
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
        // A zero tag ends the section list.
        dos.writeInt(0);
        dos.flush();
        // Closing finishes the gzip trailer; it must come before toByteArray or the blob is cut
        // short.
        dos.close();
        Logger.log("sync: new blob created, size: " + bo.size());
        opts.data = bo.toByteArray();
    }

    /**
     * Holds merge inputs and results. lastSync is merged as the score counter and cols as the time
     * counter.
     */
    public static class LoadOptions {
        byte[] data;
        boolean loaded;
        int lastSync;
        boolean changed;
        boolean fromCache;
        int cols;
        boolean error;
        boolean badBlob;
        boolean futureFormat;
    }

    public abstract static class EntryCollection {
        abstract void addEntry(String s, int entry);

        abstract void addEntry(PuzzleEntry entry);

        abstract boolean containsEntry(String s, int entry);

        abstract int size();

        abstract boolean isIdBased();

        String key;
        boolean checked;
    }

    /**
     * Id-keyed slot. The TreeSet keeps ids sorted and unique, which the delta coding on write
     * depends on.
     */
    public static class DwlIdIndex extends EntryCollection {
        @Override
        void addEntry(String s, int id) {
            ids.add(id);
        }

        @Override
        void addEntry(PuzzleEntry entry) {
            // Other entry kinds carry no id and are skipped.
            if (entry instanceof DownloadedPuzzle) {
                ids.add(((DownloadedPuzzle) entry).mapId);
            }
        }

        @Override
        boolean containsEntry(String s, int id) {
            return ids.contains(id);
        }

        @Override
        int size() {
            return ids.size();
        }

        @Override
        boolean isIdBased() {
            return true;
        }

        TreeSet<Integer> ids = new TreeSet<>();
    }

    /**
     * Name-keyed slot using each entry's save suffix; the int argument is ignored.
     */
    public static class NameIndex extends EntryCollection {
        @Override
        void addEntry(String s, int entry) {
            names.add(s);
        }

        @Override
        void addEntry(PuzzleEntry entry) {
            names.add(entry.getSaveSuffix());
        }

        @Override
        boolean containsEntry(String s, int entry) {
            return names.contains(s);
        }

        @Override
        int size() {
            return names.size();
        }

        @Override
        boolean isIdBased() {
            return false;
        }

        TreeSet<String> names = new TreeSet<>();
    }

    static class Bookmark {
        String name;
        String anchor;

        /**
         * Splits at the first '#': "a#b#c" gives name "a" and anchor "b#c". Without '#', anchor
         * stays null.
         */
        Bookmark(String nm) {
            int offs = nm.indexOf('#');
            if (offs != -1) {
                this.name = nm.substring(0, offs);
                this.anchor = nm.substring(offs + 1);
            } else {
                this.name = nm;
            }
        }

        String toKey() {
            // An empty or absent anchor gives the bare name, so "a#" comes back as "a".
            return Util.isEmptyString(this.anchor) ? this.name : this.name + "#" + this.anchor;
        }

        int index;
        PuzzleGroup category;
        int index2;
        String author2;
        boolean solved;
        String author;
        String title;

        /**
         * name, anchor and author are not cleared here.
         */
        void reset() {
            this.index = 0;
            this.category = null;
            this.index2 = 0;
            this.title = null;
            this.author2 = null;
            this.solved = false;
        }

        static String baseKey(String fullName) {
            int offs = fullName.indexOf('#');
            return offs == -1 ? fullName : fullName.substring(0, offs);
        }
    }

    /**
     * An empty list writes nothing, not even the tag, which the reader treats as an absent
     * section. The binary form uses the same one- or three-byte id coding as the map ids; a step
     * outside 1..128, including an out-of-order or repeated id, falls back to the absolute form.
     */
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
                // The text form writes each id as a zero byte followed by its key string.
                dos.writeByte(0);
                dos.writeUTF(DownloadedGroup.makeKey(id2));
            }
        }
    }

    /**
     * File layout: one ignored int, then records each led by a nonzero int and a string, ended by
     * a zero int. The map is keyed by name without the anchor, so a later record with the same
     * name replaces the earlier one there while the list keeps both.
     */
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

    /**
     * Any failure, including a missing file, zeroes the stored list time.
     */
    private boolean loadDwlList(Context context) {
        boolean loaded = loadDwlFile(context, "dwllist.dat");
        if (!loaded) {
            UApp.instance.putLongPref("last_dwllist_time", 0L);
        }
        return loaded;
    }

    /**
     * List and map are kept in step. A repeated display name leaves both groups in the list but
     * only the later one in the map.
     */
    private void addGroup(PuzzleGroup pg) {
        this.groups.add(pg);
        this.categoriesByKey.put(pg.displayName, pg);
    }

    private boolean loadDwlFile(Context context, String file) {
        File ff = UApp.instance.getFileStreamPath(file);
        if (!ff.exists()) {
            return false;
        }
        // Integrity is checked before parsing, so a damaged file is reported and never parsed.
        if (!isValidFile(ff)) {
            UApp.instance.reportError(new IOException("load dwl list from disk: check integrity failed"), false);
            return false;
        }
        try {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(ff), 65536);
            int err;
            try {
                // parseBlob returns 0 on success; the stream is closed on every path.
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

    /**
     * After an ignored int come two zero-terminated lists in the same record layout: the favourite
     * authors, then the names that sync uses to skip remote authors.
     */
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

    static class Author {
        int width;
        int height;
        int depth;
        String name;

        Author(String s) {
            this.name = s;
        }
    }
}
