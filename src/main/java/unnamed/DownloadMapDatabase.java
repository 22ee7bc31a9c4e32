/*
 * Stores downloaded map bodies as blobs keyed by an integer id in the SQLite table dwlmaps.
 * getDatabase opens a writable handle lazily and caches it. loadMap and saveMap read and write
 * through that handle and report a failure as null or false instead of throwing. close drops the
 * cached handle so the next access reopens the file.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.mimeno.jcross.UApp;

public final class DownloadMapDatabase extends SQLiteOpenHelper {
    /**
     * Null until the first successful open, and null again after close; it is volatile so other
     * threads see the cleared or set handle.
     */
    public volatile SQLiteDatabase database;
    public static final int DB_VERSION = 0;

    public DownloadMapDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Synchronized so that concurrent first calls open the database only once. A failed open is
     * logged and returns null, and later calls try again.
     */
    public final SQLiteDatabase getDatabase() {
        synchronized(this) {
            if(this.database == null) {
                try {
                    this.database = this.getWritableDatabase();
                }
                catch(Exception e) {
                    UApp.logException(e, false);
                }
            }
            return this.database;
        }
    }

    public final byte[] loadMap(int id) {
        SQLiteDatabase database = this.getDatabase();
        if(database == null) {
            return null;
        }
        byte[] blob = null;
        try {
            // id is an int, so only digits and possibly a minus sign are concatenated into the
            // query text.
            Cursor cursor = database.rawQuery("SELECT body FROM dwlmaps WHERE id=\'" + id + "\' LIMIT 1", null);
            // When no row has this id, blob stays null, the same result as when the database
            // cannot be opened.
            if(cursor.moveToFirst()) {
                blob = cursor.getBlob(0);
            }
            cursor.close();
        }
        catch(SQLException sQLException0) {
            UApp.logException(sQLException0, false);
        }
        return blob;
    }

    public final void onCreate(SQLiteDatabase db) {
        try {
            // Runs when the database file is first created; the failure is logged and then
            // rethrown, so creation does not complete silently.
            db.execSQL("create table dwlmaps (id integer primary key,body blob not null)");
        }
        catch(Exception e) {
            UApp.logException(e, false);
            throw e;
        }
    }

    /**
     * Left empty, so a version change keeps the existing table and rows as they are.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final boolean saveMap(int id, byte[] data) {
        boolean result = false;
        // A null body returns false before the database is even opened.
        if(data == null) {
            return result;
        }
        SQLiteDatabase database = this.getDatabase();
        if(database == null) {
            return result;
        }
        try {
            // "insert or replace" overwrites the body of an existing id, so saving the same id
            // twice keeps only the latest data.
            SQLiteStatement statement = database.compileStatement("insert or replace into dwlmaps (id, body) values (?, ?)");
            statement.bindLong(1, ((long)id));
            statement.bindBlob(2, data);
            statement.execute();
            statement.close();
            // true is set only after execute returns without an SQLException.
            result = true;
        }
        catch(SQLException e) {
            UApp.logException(e, false);
        }
        return result;
    }

    /**
     * Synchronized with getDatabase. The reference is cleared before the helper closes, so the
     * next getDatabase reopens the file. If the database was never opened, nothing is closed.
     */
    public final synchronized void close() {
        if(this.database != null) {
            this.database = null;
            super.close();
        }
    }
}
