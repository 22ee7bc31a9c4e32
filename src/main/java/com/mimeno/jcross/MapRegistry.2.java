package com.mimeno.jcross;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mimeno.util.Util;
import com.mimeno.util.ViewStorageUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class MapRegistry {
	private final ArrayList completed = new ArrayList();

	ArrayList bookmarks = new ArrayList();

	/* trash authors */
	ArrayList bookmarkList = new ArrayList();
	private ArrayList deferredList = new ArrayList();
	
	private volatile DatabaseHelper dbHelper;
	private volatile boolean initialized = true;

	static class Author {
		int width, height, depth;
		String name;
		Author(String name) {
			this.name = name;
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

	private void saveRecent() {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
			DataOutputStream os = new DataOutputStream(s);
			// The high bit marks this format and the count keeps only its low 24 bits, so 5
			// records are written as 0x80000005. A count above 16777215 would wrap.
			os.writeInt(completed.size() & 0xffffff | 0x80000000);
			for (Iterator it = completed.iterator(); it.hasNext();) {
				CompletedRecord item = (CompletedRecord)it.next();
				os.writeUTF(item.key);
				os.writeInt(item.count);
			}
			// A trailing zero int ends the record list.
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
	 * Returns null for an empty key. Otherwise it returns an open stream positioned at the map
	 * length prefix, and the caller must close it. On a header error the stream is closed and the
	 * exception is rethrown.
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
			// Only the low 16 bits hold the version. Versions 0 and 1 are accepted and anything
			// above is rejected.
			int version = (int)is.readInt() & 0xffff;
			if (version > 1)
				throw new IOException("invalid ver");
			// These five ints skip the reserved word, color, opaque flag, width and height, in the
			// order writeMapFile writes them.
			is.readInt();
			is.readInt();
			is.readInt();
			is.readInt();
			is.readInt();
			// Version 1 strings use Util.readString, while version 0 strings were written with
			// writeUTF.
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
			// This skips the reserved int written after the four strings.
			is.readInt();
			return is;
		} catch (IOException e) {
			is.close();
			throw e;
		}
	}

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
		// The temporary name gets a random suffix from 0 to 65535. On failure the temporary file
		// is deleted and the target is left alone.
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
				// The map bytes are length-prefixed and followed by a zero int, matching what
				// openMapStream leaves to be read.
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

	private void saveDone() {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
			DataOutputStream os = new DataOutputStream(s);

			// Each list entry is preceded by a 1 marker and each list ends with a 0. The two lists
			// are written back to back.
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
			// The whole buffer is built before the file is opened, so a serialization error leaves
			// the existing file untouched. All errors are swallowed.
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

	static File baseDir;

	/**
	 * Returns null when storage is not in the needed state or there is no external files dir. Only
	 * a write request creates the "puzzles" folder.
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

	private void saveUserMap() {
		PuzzleGroup builtins = BuiltinGroup.instance;
		// With no builtin puzzles the order file is deleted rather than written empty.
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
		if (!isValidMapStream(new ByteArrayInputStream(fileBody)))
			return 1302;
		// When the database is in use, a failed save returns 1304 without falling back to the
		// "dwl" folder.
		if (UApp.instance.gameData.initialized) {
			if (!UApp.instance.gameData.dbHelper.saveBody(puzzle.mapId, fileBody)) {
				return 1304;
			}
		} else {
			File baseDir = new File(UApp.instance.getFilesDir(), "dwl");
			baseDir.mkdir();
			File file = new File(baseDir, puzzle.getSaveSuffix() + ".blmap");

			try {
				OutputStream os = new FileOutputStream(file);
				os.write(fileBody);
				os.close();
			} catch (IOException e) {
				UApp.instance.reportError(e, false);
				file.delete();
				return 1304;
			}
		}

		// The puzzle is marked cached only after a successful store.
		puzzle.setCachedState(true);
		Debug.Logger.log("map downloaded and saved");
		return 0;
	}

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
				// The size comes from the board, not from the puzzle.
				os.writeInt(board.width);
				os.writeInt(board.height);
				Util.writeString(os, puzzle.title);
				Util.writeString(os, puzzle.author);
				Util.writeString(os, puzzle.key);
				Util.writeString(os, "");
				os.writeInt(0x00000000);
				// the board is stored as PNG data
				ByteArrayOutputStream asw = new ByteArrayOutputStream(1024);
				Bitmap bitmap = board.toBitmap(false);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, asw);
				// The bitmap is recycled right after compressing, since only the PNG bytes are
				// kept.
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

	private void initStorage(Context ctx) {
		if (!initialized)
			return;
		// Once the failure pref is set, the database is never tried again and maps stay in the
		// "dwl" folder.
		if (UApp.instance.getBooleanPref("DWLMAPS_USE_DB_FAILED", false)) {
			initialized = false;
			return;
		}
		boolean exist = DatabaseHelper.getDbFile(ctx).exists();

		// test DB
		dbHelper = new DatabaseHelper(ctx);

		// A database file that did not exist before must open empty. Otherwise the test counts as
		// failed and the failure is persisted.
		if (!exist && !UApp.instance.gameData.dbHelper.isEmpty()) {
			initialized = false;
			UApp.instance.putBooleanPref("DWLMAPS_USE_DB_FAILED", true);
			UApp.instance.reportError(new Exception("dbDwlMaps test failed"), false);
			return;
		}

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

	private static PuzzleGroup newPuzzleList(String key) {
		return "dwl:".equals(key) ? new DownloadedGroup() : "usr:".equals(key) ? new BuiltinGroup() : new LocalSource();
	}

	private static String[] cachedNames;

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

	private static EntryCollection newKeyIndex(String key) {
		return "dwl:".equals(key) ? new DwlIdIndex() : new NameIndex();
	}

	private void showMessage(Context ctx, String msg) {
		UApp.showToast(ctx, ctx.getString(StringIds.messagePrefix) + " " + msg, false);
	}

	public static abstract class EntryCollection {
		String key;
		boolean checked;

		abstract void addEntry(PuzzleEntry puzzle);
		abstract void addKey(String key, int mapId);
		abstract boolean containsEntry(String key, int mapId);
		abstract boolean isIdBased();
		abstract int size();
	}

	public static class DwlIdIndex extends EntryCollection {
		TreeSet ids = new TreeSet();

		@Override
		void addEntry(PuzzleEntry puzzle) {
			if (puzzle instanceof DownloadedPuzzle)
				ids.add(((DownloadedPuzzle)puzzle).mapId);
		}

		@Override
		void addKey(String name, int mapId) {
			ids.add(mapId);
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
			return ids.size();
		}

	}

	public static class NameIndex extends EntryCollection {
		TreeSet names = new TreeSet();

		@Override
		void addEntry(PuzzleEntry puzzle) {
			names.add(puzzle.getSaveSuffix());
		}

		@Override
		void addKey(String name, int mapId) {
			names.add(name);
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
			return names.size();
		}

	}

	private void readSyncEntries(LoadOptions syncOpts, DataInputStream is, boolean fixed, ListStore listStore, ListStore listStore1, ListStore listStore2) throws IOException {
		// The first int is skipped and the second is the item count.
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
				if ((key & 0x80) == 0) {
					mapId += (key + 1);
				} else {
					mapId = ((key & 127) << 16) | (is.readShort() & 0xffff);
				}
			} else {
				is.readByte();
				String key = is.readUTF();
				mapId = DownloadedGroup.parseKey(key);
			}
			ids.add(mapId);
			// Ids in the recent list are still recorded in ids, so the check below does not treat
			// them as missing.
			if (recentSet != null && recentSet.contains(mapId))
				continue;
			boolean exists = listStore.idSet.contains(mapId);
			if (listStore1 != null)
				exists = exists || listStore1.idSet.contains(mapId);
			if (listStore2 != null)
				exists = exists || listStore2.idSet.contains(mapId);
			if (!exists) {
				PuzzleEntry puzzle = (PuzzleEntry)DownloadedGroup.instance.itemsById.get(mapId);
				// An id is added only when none of the given stores holds it and hasUserPuzzleName
				// does not claim its key.
				if (puzzle == null || !hasUserPuzzleName(puzzle.getKey())) {
					listStore.idSet.add(mapId);
					listStore.itemIds.add(mapId);
					reread = true;
				}
			}
		}
		// The store is saved once after the loop, and only if something was added.
		if (reread) {
			listStore.save();
		}
		// If any local id is missing from the received set, fromCache is set.
		for (Iterator it = listStore.itemIds.iterator(); it.hasNext();) {
			int id = (Integer)it.next();
			if (ids.contains(id))
				continue;
			syncOpts.fromCache = true;
			break;
		}		
	}

	/**
	 * The merged value is max(tv1, stored, tv1 - tv2 + stored). For 12, 10 and 15 this gives
	 * max(12, 15, 17) = 17. A zero tv2 gives max(tv1, stored). If either timed value is invalid,
	 * the stored value is returned unchanged.
	 */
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
		// Both pref writes go into one batch.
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
		// fromCache is set when the merged value differs from the stored one.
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
	}

}
