/*
 * SQLite corruption callback that finds the wrapper for the reporting database, logs its path and
 * deletes the damaged files. A database that is already closed loses only its main file. An open
 * one is closed first, and then each attached database file is deleted, or the main file if the
 * attached list could not be read.
 */
package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class DatabaseCorruptionHandler implements DatabaseErrorHandler {
    public final ItemSheet openHelper;
    public final DatabaseConnection[] connections;

    public DatabaseCorruptionHandler(ItemSheet openHelper,
                                     DatabaseConnection[] connections) {
        this.openHelper = openHelper;
        this.connections = connections;
    }

    public final void onCorruption(SQLiteDatabase dbObj) {
        DatabaseConnection dbRef = OpenHelperSupport.getWrappedDb(this.connections, dbObj);
        // getClass() only forces a NullPointerException if openHelper is null.
        this.openHelper.getClass();
        Log.e("SupportSQLite", "Corruption reported by sqlite on database: " + dbRef.delegate.getPath());
        SQLiteDatabase db = dbRef.delegate;
        if (!db.isOpen()) {
            ItemSheet.deleteDatabaseFile(db.getPath());
            return;
        }

        List<Pair<String, String>> attachedDbs = null;
        // The attached list is read before closing, because it can only be queried on an open
        // connection. Failures in either step are swallowed, so the deletion in finally still
        // happens.
        try {
            try {
                attachedDbs = db.getAttachedDbs();
            } catch (SQLiteException e) {
            }

            try {
                dbRef.close();
            } catch (IOException e) {
            }
        } finally {
            // Android's attached-database list includes the main database, so this branch deletes
            // the main file as well.
            if (attachedDbs != null) {
                Iterator<Pair<String, String>> iterator = attachedDbs.iterator();

                while (iterator.hasNext()) {
                    Pair<String, String> p = iterator.next();
                    ItemSheet.deleteDatabaseFile(p.second);
                }
            } else {
                ItemSheet.deleteDatabaseFile(db.getPath());
            }
        }

    }
}
