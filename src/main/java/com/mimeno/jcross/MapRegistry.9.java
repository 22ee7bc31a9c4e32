package com.mimeno.jcross;

import android.content.Context;
import android.text.TextUtils;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class MapRegistry {
    public static volatile int loadState;
    private static int[] slotIndex;
    private static String[] cachedNames;
    private static String[] languageCodes = new String[] {
            null, "en", "ru", "ja", "de", "fr", "es", "nl", "ko", "zh", "it", "pl", "cs", "uk",
            "iw", "sv", "sk", "fi", "pt", "el", "nb" };

    int primaryValue;
    int secondaryValue;
    private boolean dirty;
    private volatile DatabaseHelper dbHelper;

    public ArrayList groups = new ArrayList<>();
    private HashMap groupsByName = new HashMap<>();
    ArrayList favAuthors = new ArrayList<>();
    MapRegistry.ListStore favs = new ListStore("favs.dat");
    MapRegistry.ListStore deferred = new ListStore("deferred.dat");
    MapRegistry.ListStore trash = new ListStore("trash.dat");
    ArrayList favAuthorNames = new ArrayList<>();
    HashMap authorIndex = new HashMap<>();
    private ArrayList bookmarkList = new ArrayList<>();
    ArrayList deferredList = new ArrayList<>();
    private ArrayList bookmarks = new ArrayList<>();
    private final ArrayList builtinGroups = new ArrayList<>();
    private final ArrayList completed = new ArrayList<>();
    ArrayList recentList = new ArrayList<>();
    private final HashMap bookmarkMap = new HashMap<>();
    private volatile boolean initialized = true;

    public static class BundledPuzzle extends PuzzleEntry {
        String fileName;
        int order;
        private PuzzleGroup category;

        @Override
        public String getDescription() {
            // Gives "<displayName>/<fileName>", or just the file name when there is no category.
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
            // Bit 0x20 of flags marks the puzzle as downloadable.
            return (this.flags & 32) != 0;
        }

        @Override
        String getSource() {
            // An explicit key wins over the category's local name. The result is null when neither
            // exists.
            return this.key == null?(this.category == null?null:this.category.getLocalName()):this.key;
        }

        @Override
        InputStream openStream() {
            // Builds "maps/<assetDir>/<fileName>.png", or "maps/<fileName>.png" when there is no
            // category.
            String subdirectory = this.category != null?"maps/" + this.category.assetDir + "/":"maps/";
            return UApp.openAsset(subdirectory + this.getSaveSuffix() + ".png");
        }

        @Override
        public String getSaveSuffix() {
            return this.fileName;
        }

        @Override
        PuzzleGroup getGroupOwner() {
            return this.category;
        }

        @Override
        public int getRating() {
            return this.order;
        }

        @Override
        void setUrl(String fileName) {
            this.fileName = fileName;
        }
    }

    public abstract static class EntryCollection {
        String name;
        boolean modified;

        abstract void addEntry(PuzzleEntry entry);

        abstract void addKey(String saveKey, int id);

        abstract boolean containsKey(String saveKey, int id);

        abstract boolean isIdBased();

        abstract int size();
    }

    public static class TitlePair {
        String name;
        String author;
    }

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
                // File layout: an int header 0, then for each id an int 1 followed by its
                // "dwl:/<id>" key, and an int 0 closing the list. The recent list follows in the
                // same form, then a trailing 0. load reads exactly this shape.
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
                // The whole buffer is built before the file is opened, so a serialization failure
                // leaves the old file untouched. Mode 0 is MODE_PRIVATE, which replaces the file.
                OutputStream file = UApp.instance.openFileOutput(fileName, 0);

                try {
                    file.write(data);
                } finally {
                    file.close();
                }

                // This is reached only after a successful write. On any exception, dirty keeps its
                // previous value.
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
                // idSet answers contains() while itemIds keeps insertion order, so the two must
                // always change together.
                this.idSet.add(id);
                this.itemIds.add(Integer.valueOf(id));
                if(addToRecent) {
                    // An item that is added back is no longer recently removed, so it leaves the
                    // recent list.
                    this.recentIds.remove(Integer.valueOf(id));
                }

                // add always saves at once. Only remove can defer the write.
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
                // Only ids still present in the downloaded group are counted. The list itself is
                // not changed.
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
                    // Missing ids are dropped from both itemIds and idSet, but nothing is saved or
                    // marked dirty here.
                    iterator.remove();
                    this.idSet.remove(id);
                }
            }

        }

        void load() {
            // The lists are cleared first, so a missing file yields empty lists.
            this.itemIds.clear();
            this.idSet.clear();
            this.recentIds.clear();
            File file = UApp.instance.getFileStreamPath(this.fileName);
            if(!file.exists()) {
                return;
            }

            // Any read error is swallowed. Ids read before the failure stay in the lists.
            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

                try {
                    DataInputStream din = new DataInputStream(stream);
                    din.readInt();

                    // Each entry is preceded by a non-zero marker, and a 0 ends the list. Keys
                    // that parse to 0 are skipped.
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
            // The id is boxed so List.remove removes it by value. remove(int) would remove by
            // position.
            this.itemIds.remove(Integer.valueOf(id));
            if(updateRecent) {
                // This moves the id to the end of the recent list, which holds at most 50 ids. The
                // oldest, at index 0, is dropped.
                this.recentIds.remove(Integer.valueOf(id));
                this.recentIds.add(Integer.valueOf(id));

                if(this.recentIds.size() > 50) {
                    this.recentIds.remove(0);
                }
            }

            if(flushNow) {
                this.save();
            } else {
                // The write waits for flush().
                this.dirty = true;
            }

            return true;
        }

        void flush() {
            if(this.dirty) {
                this.save();
            }

        }

        /**
         * Removes ids whose entry exists and is in special mode, while ids with no entry stay. The
         * file is written only when flush is set and something was removed.
         */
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
            // A parity of -1 means isAvailable applies no parity filter.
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
            // group stays 0, so isAvailable treats this type as ungrouped and compares kind
            // against target.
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
            // Each id goes into a 6-bit field, which holds at most 63. Ids above 50 are treated as
            // no group.
            if(first > 50) {
                first = 0;
            }

            // The second id is dropped when it equals the first or when there is no first id, so
            // one group is never stored twice.
            if(second > 50 || second == first || first == 0) {
                second = 0;
            }

            int slotA = MapRegistry.slotOf(first);
            int slotB = MapRegistry.slotOf(second);
            // When both slots are known, the id with the lower slot goes into the primary field. A
            // tie keeps the order given.
            if(slotA >= 0 && slotB >= 0) {
                if(slotA <= slotB) {
                    packedSecond = second;
                } else {
                    packedSecond = first;
                    first = second;
                }
            } else {
                // An id whose slot is negative is cleared. If only the first was cleared, the
                // second moves up into the primary field, so the secondary field is never set
                // while the primary is empty.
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

            // Only bits 8-19 are replaced, so the enabled, locked, accessed and cache bits pass
            // through unchanged. For example, first 3 and second 5 give 0x300 | 0x14000 = 0x14300
            // in those bits.
            return flags & ~0xfff00 | (first << 8 & 0x3f00 | packedSecond << 14 & 0xfc000);
        }

        boolean isOwnedByUser() {
            // Both conditions are required. An ownerId equal to UApp.emptyCodeA never counts, even
            // when it matches the language code.
            return this.ownerId != UApp.emptyCodeA && this.ownerId == UApp.instance.getLanguageCode();
        }

        boolean hasFlag(int i) {
            return DownloadedGroup.instance.hasGroupValue(i, this.mapId);
        }

        @Override
        public int getPrimaryGroup() {
            // Reads the primary field written by packFlags.
            return (this.flags2 & 0x3f00) >> 8;
        }

        void markAccessed() {
            this.flags2 |= 128;
        }

        @Override
        public int getSecondaryGroup() {
            // Reads the secondary field written by packFlags.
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
            // Bit 20 is always set, so later isVisible calls reuse the stored answer instead of
            // checking storage again.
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
            // This uses the same storage branch as isVisible: the database while gameData is
            // initialized, otherwise the file dwl/<id>.blmap under the files directory.
            if(UApp.instance.gameData.initialized) {
                UApp.instance.gameData.dbHelper.deleteEntry(this.mapId);
            } else {
                fileName = "dwl/" + this.getSaveSuffix() + ".blmap";
                File cacheFile = new File(UApp.instance.getFilesDir(), fileName);
                cacheFile.delete();
            }

            this.setCachedState(false);
        }

        @Override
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
                    // A parity of -1 means no filter. Parity 0 rejects opaque puzzles, and parity
                    // 1 rejects non-opaque ones.
                    if(parity != -1 && (parity == 0 && this.isOpaque() || typeDef.parity == 1 && !this.isOpaque())) {
                        return false;
                    }
                    if(groupType < 30) {
                        int minSize = typeDef.minValue;
                        int maxSize = typeDef.maxValue;
                        // With min 10 and max 15, a 12x8 puzzle passes and 10x10 fails because
                        // neither side is above min. 15x15 fails unless strict is set. Equal
                        // bounds require exactly min by min.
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
                    // Types 30 to 32 match on kind against the type's target instead of on size.
                    return this.getKind() != typeDef.target ? false : available;
                }
                // Ungrouped types from 33 up match only puzzles that carry no group in either
                // field.
                return (this.flags2 & 0xfff00) != 0 ? false : available;
            }
            int bits = this.flags2;
            // A grouped type matches when either packed group field equals its group.
            return (bits & 0x3f00) >> 8 != typeGroup && (bits & 0xfc000) >> 14 != typeGroup ? false : available;
        }

        @Override
        boolean isVisible() {
            // Bit 20 records that the cache state is known and bit 21 holds that state. The
            // database or file lookup therefore runs only until a result has been recorded.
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
            // Validity is checked on every call, and the result overwrites the stored cache state.
            boolean cached = MapRegistry.isMapValid(this.mapId);
            setCachedState(cached);
            return cached;
        }

        @Override
        boolean isCached() {
            // True when either packed group field is non-zero, whatever the cache bits hold.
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
                // A null stream is recorded as not cached. An IOException is recorded the same way
                // and then rethrown.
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
            // Picks the same name as getTitleInto.
            return TextUtils.isEmpty(this.author)?(TextUtils.isEmpty(this.title)?"Unknown":this.title):(TextUtils.isEmpty(this.title)?this.author:(this.isOwnedByUser()?this.title:this.author));
        }

        @Override
        void getTitleInto(TitlePair outTitle) {
            // With no author, the name is the title or "Unknown", and with no title it is the
            // author. When both exist, the user's own puzzles show the title as name and the
            // author second. Other puzzles show the author as name and the title second.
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
            // Maps the unsigned 16-bit value to 0..5, since 65535 / 13107 = 5.0.
            return (this.qualityRaw & 0xffff) / 13107.0F;
        }

        @Override
        float getScaleY() {
            // Maps the unsigned byte to 0..5, since 255 / 51 = 5.0.
            return (this.clarityRaw & 0xff) / 51.0F;
        }

        @Override
        void setUrl(String str) {
            try {
                this.mapId = Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                // A non-numeric name is reported, and mapId keeps its old value.
                UApp.instance.reportError(new NumberFormatException("ServerMap.setFName: " + str), false);
            }

        }

        @Override
        float getRotation() {
            // Uses the same 0..5 mapping as getScaleY.
            return (this.speedRaw & 0xff) / 51.0F;
        }
    }

    static class Author {
        int depth;
        int width;
        int height;
        String name;

        Author(String authorName) {
            this.name = authorName;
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

            // One map is created for each group type 0..2, matching the bound checked in
            // getGroupValue.
            for(int i = 0; i < 3; ++i) {
                this.groupMaps.add(new HashMap());
            }
        }

        static String makeKey(int id) {
            return "dwl:/" + String.valueOf(id);
        }

        static int parseKey(String saveKey) {
            // A result of 0 means no id: null, empty, foreign-prefixed and non-numeric keys all
            // give 0. makeKey(42) gives "dwl:/42", which parses back to 42.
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
            // The stored value keeps the version in its upper 16 bits, so 0x00030005 gives 3.
            // Unknown ids give -1.
            return cached == null?-1:(cached.intValue() >>> 16);
        }

        @Override
        DownloadedPuzzle findByName(String s) {
            try {
                int id = Integer.parseInt(s);
                // itemsByName holds entries added by addPuzzle, and itemsById holds those added by
                // addItem. Both are keyed by mapId, so a non-numeric string finds nothing.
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
            // Only three group maps exist. Any higher type reads as 0 here and as false in
            // hasGroupValue.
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
            // 35 is '#', so "abc#2" splits into name "abc" and anchor "2". toKey joins them back
            // and omits "#" when the anchor is empty.
            int anchorIdx = key.indexOf(35);
            if(anchorIdx != -1) {
                this.name = key.substring(0, anchorIdx);
                this.anchor = key.substring(anchorIdx + 1);
            } else {
                this.name = key;
            }

        }

        static String baseKey(String key) {
            int anchorIdx = key.indexOf(35);
            return anchorIdx != -1?key.substring(0, anchorIdx):key;
        }

        /**
         * name, anchor and author are kept.
         */
        void reset() {
            this.index = 0;
            this.category = null;
            this.index2 = 0;
            this.title = null;
            this.author2 = null;
            this.solved = false;
        }

        String toKey() {
            return Util.isEmptyString(this.anchor)?this.name:this.name + "#" + this.anchor;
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
            // The category is set so getDescription, getSource and openStream use this source's
            // folder. addPuzzle indexes into itemsByKey, which findByName reads, while addItem
            // indexes into itemsById, which findByPath reads.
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

    public static class DwlIdIndex extends EntryCollection {
        TreeSet ids = new TreeSet<>();

        @Override
        void addEntry(PuzzleEntry entry) {
            // Entries other than downloaded puzzles are not recorded.
            if (entry instanceof DownloadedPuzzle) {
                this.ids.add(((DownloadedPuzzle)entry).mapId);
            }
        }

        @Override
        void addKey(String saveKey, int id) {
            // Keyed by id only; saveKey is ignored.
            this.ids.add(id);
        }

        @Override
        boolean containsKey(String saveKey, int id) {
            return this.ids.contains(id);
        }

        @Override
        boolean isIdBased() {
            return true;
        }

        @Override
        int size() {
            return this.ids.size();
        }
    }

    public static class NameIndex extends EntryCollection {
        TreeSet names = new TreeSet<>();

        @Override
        void addEntry(PuzzleEntry entry) {
            this.names.add(entry.getSaveSuffix());
        }

        @Override
        void addKey(String saveKey, int id) {
            // Keyed by saveKey only; id is ignored.
            this.names.add(saveKey);
        }

        @Override
        boolean containsKey(String saveKey, int id) {
            return this.names.contains(saveKey);
        }

        @Override
        boolean isIdBased() {
            return false;
        }

        @Override
        int size() {
            return this.names.size();
        }
    }
}
