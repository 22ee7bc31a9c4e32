/*
 * Saves and restores app data through Android's key-value backup. onBackup writes one entity of
 * encoded preferences, one entity per known data file, and one entity per user puzzle file ending
 * in .ujc under a usr_ key. onRestore reads entities in the order received and writes each one
 * back to its local file, skipping unknown keys. Both sides share one pref encoding: a leading
 * int, then records of type byte, UTF key and value, ended by a zero byte. After a restore it sets
 * UApp.restorePending and the BACKUP_RESTORED pref, which MainActivity.onStart checks before
 * reloading data.
 */
package com.mimeno.jcross;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import unnamed.PuzzleLibrary;

public class MyBackupAgent extends BackupAgent {

  @Override
  public void onBackup(ParcelFileDescriptor parcelFileDescriptor, BackupDataOutput backupDataOutput,
                       ParcelFileDescriptor parcelFileDescriptor1)
      throws IOException {
    // backup prefs
    HashSet<String> ignoreSet = new HashSet<>();
    // Keys listed in UApp.backupExcludedKeys are left out of the prefs entity.
    for(String name : UApp.backupExcludedKeys) {
      ignoreSet.add(name);
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // onRestore reads this int and discards it.
    dos.writeInt(0); // version
    for(Map.Entry<String, ?> entry : UApp.instance.getPrefs().getAll().entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      // skip excluded keys
      if(ignoreSet.contains(key)) continue;


      // Tags 1 to 5 stand for String, Integer, Boolean, Float and Long, and must match onRestore.
      // Values of any other type, such as string sets, are dropped without a record.
      if(value instanceof String) {
        dos.writeByte(1);
        dos.writeUTF(key);
        dos.writeUTF((String)value);
      } else if(value instanceof Integer) {
        dos.writeByte(2);
        dos.writeUTF(key);
        dos.writeInt((Integer)value);
      } else if(value instanceof Boolean) {
        dos.writeByte(3);
        dos.writeUTF(key);
        dos.writeBoolean((Boolean)value);
      } else if(value instanceof Float) {
        dos.writeByte(4);
        dos.writeUTF(key);
        dos.writeFloat((Float)value);
      } else if(value instanceof Long) {
        dos.writeByte(5);
        dos.writeUTF(key);
        dos.writeLong((Long)value);
      }
    }
    // A zero byte ends the record stream.
    dos.writeByte(0);
    byte[] buf = bos.toByteArray();
    // The whole blob goes out as one entity of exactly buf.length bytes.
    backupDataOutput.writeEntityHeader("prefs", buf.length);
    backupDataOutput.writeEntityData(buf, buf.length);


    // backup main progress
    int saveSlot = UApp.instance.getPrefInt(0, "last_saved_progr");
    String progressFilename = "progress";
    if(saveSlot != 0) progressFilename += String.valueOf(saveSlot+1);
    progressFilename += ".dat";
    backupFile(backupDataOutput, "progr", UApp.instance.getFileStreamPath(progressFilename));


    // backup guild
    int guildSlot = UApp.instance.getPrefInt(0, "LAST_GUILD_SLOT");
    String guildFilename = "guild";
    if(guildSlot != 0) guildFilename += String.valueOf(guildSlot+1);
    guildFilename += ".dat";
    backupFile(backupDataOutput, "guild", UApp.instance.getFileStreamPath(guildFilename));


    // backup favs
    backupFile(backupDataOutput, "favs", UApp.instance.getFileStreamPath("favs.dat"));

    // backup deferred
    backupFile(backupDataOutput, "deferred", UApp.instance.getFileStreamPath("deferred.dat"));

    // backup trash
    backupFile(backupDataOutput, "trash", UApp.instance.getFileStreamPath("trash.dat"));

    // backup favauthors
    backupFile(backupDataOutput, "favauthors", UApp.instance.getFileStreamPath("favauthors.dat"));

    // backup trash authors
    backupFile(backupDataOutput, "trashauthors", UApp.instance.getFileStreamPath("trashauthors.dat"));

    // backup bookmarks (combo)
    backupFile(backupDataOutput, "cbookmarks", UApp.instance.getFileStreamPath("cbookmarks.dat"));


    // backup all user maps
    File folder = PuzzleLibrary.getPuzzlesDir(false);
    // Without a puzzles folder only user maps are left out; every entity above is already written.
    if(folder == null) return;

    ArrayList<File> files = new ArrayList<>();
    String[] tempList = folder.list();
    if(tempList != null) {
      for(String fileName : tempList) {
        // Only regular files ending in .ujc are kept; directories with that suffix are skipped.
        if(fileName.endsWith(".ujc")) {
          File current = new File(folder, fileName);
          if(current.isFile()) {
            files.add(current);
          }

        }

      }
    }

    if(!files.isEmpty()) {
      for(File file : files) {
        // The key is usr_ plus the file name; onRestore strips the four-character prefix to
        // rebuild the name.
        backupFile(backupDataOutput, "usr_" + file.getName(), file);
      }
    }
  }

  @Override
  public void onRestore(BackupDataInput backupDataInput, int i, ParcelFileDescriptor parcelFileDescriptor)
      throws IOException {
    Thread thread = Thread.currentThread();
    thread.getName();

    byte[] buf;
    // Each branch must either read or skip the current entity's data before the next header is
    // read.
    while(backupDataInput.readNextHeader()) {
      String key = backupDataInput.getKey();
      int size = backupDataInput.getDataSize();

      if("prefs".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);

        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bis);
        // Editor on the Prefs file: restored keys overwrite matching ones, and other existing keys
        // stay because nothing is cleared.
        SharedPreferences.Editor ed = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();

        dis.readInt(); // version

        while(true) {
          byte valType = dis.readByte();
          // A zero tag ends the stream. An unknown tag also stops reading, and entries read before
          // it are still committed.
          if(valType == 0) {
            break;//eof marker
          }

          String name = dis.readUTF();
          if(valType == 1) {
            String strVal = dis.readUTF();
            ed.putString(name, strVal);
          } else if(valType == 2) {
            int val = dis.readInt();
            ed.putInt(name, val);
          } else if(valType == 3) {
            boolean val = dis.readBoolean();
            ed.putBoolean(name, val);
          } else if(valType == 4) {
            float val = dis.readFloat();
            ed.putFloat(name, val);
          } else if(valType == 5) {
            long val = dis.readLong();
            ed.putLong(name, val);
          } else {
            break;//unknown tag
          }
        }

        // commit writes synchronously, so the prefs reach disk before the next entity is handled.
        ed.commit();

      } else if("progr".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        // This always writes progress.dat, whatever slot the backup came from; guild below
        // likewise always writes guild.dat.
        String filename = "progress.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("guild".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "guild.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("favs".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "favs.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("deferred".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);

        String filename = "deferred.dat";
        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("trash".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "trash.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("favauthors".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "favauthors.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("trashauthors".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "trashauthors.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if("cbookmarks".equals(key)) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        String filename = "cbookmarks.dat";

        File output = getFileStreamPath(filename);
        MyBackupAgent.writeFileBytes(output, buf);

      } else if(key.startsWith("usr_")) {

        buf = new byte[size];
        backupDataInput.readEntityData(buf, 0, size);
        // substring(4) removes the usr_ prefix.
        String filename = key.substring(4);//usr_

        File output = PuzzleLibrary.getPuzzlesDir(true);
        if(output != null) {
          // Writes only go inside the puzzles folder. A name such as ../x resolves outside baseDir
          // after canonicalization, so that entity is dropped.
          String baseDir = output.getCanonicalPath() + File.separator;
          output = new File(output, filename);
          if(output.getCanonicalPath().startsWith(baseDir)) {
            MyBackupAgent.writeFileBytes(output, buf);
          }
        }

      } else {
        // Unknown keys are skipped so the reader can move on to the next header.
        backupDataInput.skipEntityData();
      }
    }

    // full restore done - setup flags
    UApp.instance.restorePending = true; // need to recalculate after restore

    // notify main activity that a backup has been restored
    SharedPreferences.Editor ed = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    // Written after the loop, so the restored prefs committed earlier cannot overwrite this flag.
    ed.putBoolean("BACKUP_RESTORED", true);
    ed.commit();
  }

  /**
   * Replaces the file's contents with buf. An IOException is swallowed, so a failed write leaves
   * the file partly written or unchanged with no signal to the caller.
   */
  public static void writeFileBytes(File output, byte[] buf) {
    try {
      FileOutputStream fos = new FileOutputStream(output);
      try{
        fos.write(buf);
      } finally{
        fos.close();
      }
    } catch(IOException e){
      // ignore
    }
  }

  public static void backupFile(BackupDataOutput data, String key, File file) {
    // Missing, non-regular and empty files produce no entity, so a restore leaves the local copy
    // of that file as it was.
    if(!file.exists() ||
       !file.isFile() ||
       file.length() == 0) {
      return;
    }

    try {
      // simplistic stream copy
      int size = (int)file.length();
      byte[] buf = new byte[size];

      InputStream is = new FileInputStream(file);
      try{
        int offset = 0;
        // read may return fewer bytes than asked, so offset advances and size shrinks until size
        // reaches 0. An early end of file throws, and the catch below swallows it.
        while (size > 0) {
          int bytes = is.read(buf, offset, size);
          if (bytes == -1) {
            throw new IOException("eof");
          }
          offset += bytes;
          size -= bytes;
        }
      } finally{
        is.close();
      }

      // The header and data are written only after a complete read, so a failed read emits no
      // partial entity.
      data.writeEntityHeader(key, buf.length);
      data.writeEntityData(buf, buf.length);

    } catch(IOException e) {
      // ignore
    }
  }

}
