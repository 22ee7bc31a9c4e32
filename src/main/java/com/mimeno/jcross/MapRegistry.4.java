package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import debug.Log2;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Registry of puzzle groups: loading of stored progress and lists, validation of
 * map files and migration of downloaded maps.
 */
public class MapRegistry {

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
    }

    // Entry read from lastrates.dat.
    private static class RateEntry {
        int code;
        int rate;
        int value;
        int extra;
        boolean pending;
        Object result;

        /**
         * Leaves pending and result untouched.
         */
        void set(int a, int b, int e, int f) {
            code = a;
            rate = b;
            value = e;
            extra = f;
        }
    }

    // Record read from reccomplete.dat: key and count.
    private static class CompletedRecord {
        String key;
        int count;

        CompletedRecord(String key, int count) {
            this.key = key;
            this.count = count;
        }
    }

    static File baseDir;

    private static String[] cachedNames;
    private static int[] sortKeys;

    /**
     * Nine counters, zeroed at the start of each parseBlob.
     */
    int[] counts = new int[9];
    public ArrayList groups = new ArrayList<>();
    int catCount;
    private boolean dirty;

    private HashMap categoriesByKey = new HashMap<>();

    ArrayList favorites = new ArrayList<>();
    ArrayList favAuthors = new ArrayList<>();       // AuthorEntry elements
    private ArrayList favAuthorNames = new ArrayList<>();
    ArrayList bookmarkList = new ArrayList<>();     // authors loaded from trashauthors.dat
    HashMap bookmarkIndex = new HashMap<>();        // author name -> AuthorEntry
    private ArrayList deferredList = new ArrayList<>();
    private final ArrayList builtinGroups = new ArrayList<>();     // RateEntry elements
    private final ArrayList completed = new ArrayList<>();         // CompletedRecord elements
    ArrayList bookmarks = new ArrayList<>();
    private final HashMap bookmarkMap = new HashMap<>();

    private volatile boolean initialized = true;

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
                // Bit 0 of the header says each entry carries a fourth int. Without it, extra is
                // 0.
                boolean hasExtra = (hdr & 1) != 0;

                for (;;) {
                    int code = dis.readInt();
                    // A code of zero or less ends the list. A file that ends without one stops at
                    // EOF and keeps the entries already read.
                    if (code <= 0) break;

                    int rate = dis.readInt();
                    int value = dis.readInt();
                    RateEntry entry = new RateEntry();
                    // The top bit of value marks the entry pending and is cleared from the stored
                    // value. For example, 0x80000005 gives pending with value 5.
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
        // Returns 1 when the file is missing, 2 after a reported read error and 0 on success.
        // Groups parsed before an error stay applied.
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
        // An id of 0 or above 50 gives -1 at once.
        if (typeId != 0 && typeId <= 50) {
            // Build lazy index if needed.
            if (sortKeys == null) {
                // The table is built once and kept for the life of the process.
                sortKeys = new int[50];
                for (int i = 0; i < 50; i++) sortKeys[i] = -1;

                // Fills from puzzleTypes[33] through puzzleTypes[81], indexed by group minus one.
                // For example, group 7 at puzzleTypes[40] makes slotOf(7) return 40. Ids with no
                // entry keep -1, and a repeated group keeps the later index.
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

        // The tagged format starts with this fixed word. Any other first word at or above 0x10000
        // is rejected.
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
                // An unknown key still gets a list, so its saved progress is kept. The list goes
                // into favorites, not into categoriesByKey.
                g = newPuzzleList(key);
                g.displayName = key;
                favorites.add(g);
            }

            boolean locked = g.isReadOnly();
            // Only bit 0 of this word is used. The field order here (flags, skipped word, puzzle
            // count) must match the writer.
            g.isComplete = (dis.readInt() & 1) != 0;
            dis.readInt(); // skipped
            int pc = dis.readInt();

            for (int j = 0; j < pc; j++) {
                String path;
                // In compact form, read-only groups store each puzzle path as an int. It is turned
                // back into its decimal string for lookup.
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

                // The state layout follows the format: a short state, a flags record, or the old
                // header for files without the tag.
                if (useShortState) {
                    pe.state = dis.readShort();
                } else if (useFlags) {
                    pe.readFlags(dis);
                } else {
                    pe.readHeader(dis);
                }

                // A new entry joins the group only after its state was read, so a read failure
                // adds no half-built entry.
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

                    // A zero tag ends the stream only after the header. A zero in place of the
                    // header tag gives 1300.
                    if (started && tag == 0) return 0;
                    if (tag != 444073137) return 1300;

                    int v = d.readInt();

                    if (!started) {
                        format = v & 0xffff;
                        if (format > 10) return 1301;
                        // Only formats 9 and 10 are accepted: above 10 gives 1301 and below 9
                        // gives 1305. parseBlob applies the same window with the same codes.
                        if (format >= 9) {
                            if ((v & 0x00020000) != 0) d.readInt();
                            // The header bytes, including the optional extra word, are kept out of
                            // the first block's checksum.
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

                    // The digest covers every byte read since the last reset: this block's tag,
                    // type word, size and data. It is taken before the 16 stored bytes are read,
                    // so they are not part of it, and the reset below drops them.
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
            // Any read failure, including a truncated stream or a negative block size, maps to
            // 1300. Closing d also closes the stream passed in.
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

                // For example, a header of 0x80000003 reads three key-and-count pairs, while
                // 0x00000003 reads three keys with count 0. A truncated file keeps the records
                // read before the failure.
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
            // Only status 0 counts as valid, and the error code itself is dropped.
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
        // All three lists are cleared first, so a missing file leaves them empty and an unreadable
        // one leaves them partly filled.
        bookmarkList.clear();
        bookmarkIndex.clear();
        deferredList.clear();

        File f = UApp.instance.getFileStreamPath("trashauthors.dat");
        if (!f.exists()) return;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            try {
                DataInputStream dis = new DataInputStream(bis);
                // The leading word is read and ignored.
                dis.readInt();

                // Read first section: authors.
                while (dis.readInt() != 0) {
                    String author = dis.readUTF();
                    // Empty names are dropped. A repeated name is listed twice, while
                    // bookmarkIndex keeps the later entry.
                    if (!Util.isEmptyString(author)) {
                        AuthorEntry entry = new AuthorEntry(author);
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

        // The source follows the database flag. When the database is in use, the stored body is
        // read; otherwise the file is dwl/<id>.blmap under the files directory, e.g.
        // dwl/12345.blmap for id 12345.
        if (UApp.instance.gameData.initialized) {
            // Load from database.
            byte[] data = UApp.instance.gameData.dbHelper.loadBody(groupId);
            // A missing body returns false without reporting an error.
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
                // A negative size throws here and is reported through the catch below.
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

        // The loop runs one step past the end, so a key at the very end is closed by the space
        // sentinel and still replaced.
        while (i <= locale.length()) {
            char c;
            if (i == locale.length()) {
                c = 0x20; // space as sentinel to terminate scan.
            } else {
                c = locale.charAt(i);
            }

            if (start != -1) {
                // Key characters are ASCII letters, digits, '_' and '%'. The first other character
                // ends the key.
                if (!((c >= 0x41 && c <= 0x5a) || (c >= 0x61 && c <= 0x7a)
                        || (c >= 0x30 && c <= 0x39) || c == 0x5f || c == 0x25)) {
                    String keySpec = locale.substring(start + 1, i);
                    int pct = keySpec.indexOf(0x25);

                    String arg = null;
                    String key = keySpec;

                    // Only the first '%' splits key from argument. For example, strings {"lvl":
                    // "Level %s"} turns "Go #lvl%3 now" into "Go Level 3 now".
                    if (pct != -1) {
                        arg = keySpec.substring(pct + 1);
                        key = keySpec.substring(0, pct);
                    }

                    String val = (String) strings.get(key);
                    // String.replace swaps every "%s" in the value, not just the first.
                    if (pct != -1) val = val.replace("%s", arg);

                    locale = locale.substring(0, start)
                             + val
                             + locale.substring(start + 1 + keySpec.length());
                    // Moves i so the scan resumes after the character that ended the key. The
                    // inserted text is never rescanned for '#'.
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
        // The stored id only grows, unless reset is set, which may also lower it.
        if (reset || replyId > UApp.instance.getIntPref("LAST_COMMENT_NOTIFY", 0)) {
            UApp.instance.putIntPref("LAST_COMMENT_NOTIFY", replyId);

            // An id past the last one read clears savedBytes.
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
        // A non-null baseDir means a migration is pending. It is cleared before any work, so a
        // second call returns false even if this one fails.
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
                // Names without the ".blmap" suffix, non-numeric names and ids of zero or less are
                // skipped. They are removed when the directory is deleted at the end.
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

                        // Empty or unreadable files are neither saved nor counted.
                        if (data != null && data.length > 0) {
                            if (!UApp.instance.gameData.dbHelper.saveBody(groupId, data)) {
                                // Database save failed; rollback and disable DB mode.
                                Log2.log("migration failed");
                                // On a failed save, database mode is switched off, the database
                                // file is removed and the failure is kept in a preference. The old
                                // directory is left in place.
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
        // Returns -1 when there is no downloaded group. The other codes match readHeaderStatus.
        if (DownloadedGroup.instance == null) return -1;

        // Reset counters.
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }

        Iterator it = favAuthors.iterator();
        while (it.hasNext()) {
            AuthorEntry a = (AuthorEntry) it.next();
            a.listCount = 0;
        }

        // Both flags are taken before parsing fills the list, and force clears both.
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
                // Achievements are reset only when the downloaded list goes from empty to filled.
                Achievements.resetAll(null);
            }

            return rc;
        } catch (Exception e) {
            // On any failure, catCount and the stored LAST_DWLLIST_ACT_ID drop to 0.
            catCount = 0;

            UApp.instance.putIntPref("LAST_DWLLIST_ACT_ID", 0);
            UApp.instance.reportError(e, false);
            return 1300;
        }
    }

    //-------------------------------------------------------------------------
    // Copy a user map into a standalone map file.
    //-------------------------------------------------------------------------

    /**
     * Writes a user puzzle and its data into a map file.
     * @param ctx Android context
     * @param outFile destination file; deleted on failure
     * @param userPuzzle the user puzzle to copy
     * @param groupId string written instead of the puzzle key for non-random puzzles
     * @return true if successful, false on error
     */
    public static boolean importUserFile(Context ctx, File outFile, UserPuzzle userPuzzle, String groupId) {
        // Fails before outFile is touched when the puzzle has no path or its bytes cannot be read.
        if (TextUtils.isEmpty(userPuzzle.path)) return false;

        byte[] data = readFileBytes(userPuzzle.path);
        if (data == null) return false;

        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            DataOutputStream dos = new DataOutputStream(fos);

            try {
                // Header: magic number, version, reserved.
                dos.writeInt(444714309);  // signature
                dos.writeInt(1);  // version
                dos.writeInt(0);

                // Puzzle metadata.
                dos.writeInt(0x00000030 | userPuzzle.getColor());
                dos.writeInt(userPuzzle.isOpaque() ? 1 : 0);
                dos.writeInt(userPuzzle.width);
                dos.writeInt(userPuzzle.height);

                // Strings: title, author, key or given id, empty string.
                Util.writeString(dos, userPuzzle.title);
                Util.writeString(dos, userPuzzle.author);
                // Random puzzles keep their own key, and all others get groupId.
                Util.writeString(dos, userPuzzle.isRandom() ? userPuzzle.key : groupId);
                Util.writeString(dos, "");

                // Data section.
                dos.writeInt(0);
                dos.writeInt(data.length);
                dos.write(data);
                dos.writeInt(0);

                dos.flush();
            } finally {
                // Closing dos also closes fos.
                dos.close();
            }

            Log2.log("user map copied: " + outFile.getPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            UApp.instance.reportError(e, false);

            // Clean up partial file on failure.
            outFile.delete();
            return false;
        }
    }
}
