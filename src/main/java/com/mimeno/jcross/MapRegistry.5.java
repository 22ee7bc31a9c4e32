package com.mimeno.jcross;
import android.content.Context;

import com.mimeno.util.Util;

import app.gfx.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class MapRegistry {

    public static volatile int revision = 0;

    private static String[] cachedNames;
    private static String[] languageCodes = {null, "en", "ru", "ja", "de", "fr", "es", "nl",
            "ko", "zh", "it", "pl", "cs", "uk", "iw", "sv", "sk", "fi", "pt", "el", "nb"};

    int mapCount;
    int catCount;
    int[] counts = new int[9];
    HashMap authorIndex = new HashMap();
    private final HashMap bookmarkMap = new HashMap();

    static class Author {
        String name;
        int width;
        int height;
        int depth;

        Author(String name) {
            this.name = name;
        }
    }

    static class BlobFlags {
        boolean addedNew, forced;
    }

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
                        for (PuzzleEntry entry : DownloadedGroup.instance.itemList) {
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
                                    DownloadedGroup.instance.removedItems.remove(dwlItem);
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
                        for (Iterator iterator = DownloadedGroup.instance.itemList.iterator(); iterator.hasNext(); ) {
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
                                    DownloadedGroup.instance.itemList.remove(removed);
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
                                        DownloadedGroup.instance.removedItems.remove(item2);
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

}
