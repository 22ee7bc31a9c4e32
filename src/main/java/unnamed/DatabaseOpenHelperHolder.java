/*
 * Lazily creates a single OpenHelperImpl for a named database under a lock and hands out its
 * support database. getDatabase builds the helper on first use and applies the stored
 * write-ahead-logging flag. setWriteAheadLoggingEnabled records the flag and also forwards it to a
 * helper that already exists, so the setting holds whichever method runs first.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class DatabaseOpenHelperHolder implements SupportOpenHelper {
    public final Context context;
    public final String name;
    public OpenHelperImpl database;
    public final Object lock;
    public final ItemSheet callback;
    public final boolean noBackupDir;
    /**
     * Kept so a helper created later picks up a flag that was set before it existed; read and
     * written only under lock.
     */
    public boolean walEnabled;

    public DatabaseOpenHelperHolder(Context context, String name, ItemSheet callback, boolean noBackupDir) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.noBackupDir = noBackupDir;
        this.lock = new Object();
    }

    public final OpenHelperImpl getDatabase() {
        OpenHelperImpl db;
        synchronized (this.lock) {
            if (this.database == null) {
                DatabaseConnection[] connections = new DatabaseConnection[]{null};
                OpenHelperImpl helper;
                // Only a non-null name with noBackupDir set becomes an absolute path under
                // getNoBackupFilesDir; in every other case the name is passed on unchanged, null
                // included.
                if (this.name != null && this.noBackupDir) {
                    File file = new File(this.context.getNoBackupFilesDir(), this.name);
                    this.database = helper = new OpenHelperImpl(this.context, file.getAbsolutePath(), connections, this.callback);
                } else {
                    this.database = helper = new OpenHelperImpl(this.context, this.name, connections, this.callback);
                }

                helper.setWriteAheadLoggingEnabled(this.walEnabled);
            }

            db = this.database;
        }

        return db;
    }

    @Override
    public final void close() {
        // Calling close before any other method first creates the helper and then closes it.
        this.getDatabase().close();
    }

    @Override
    public final SupportDatabase getWritableDatabase() {
        return this.getDatabase().getSupportDatabase();
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean enabled) {
        synchronized(this.lock) {
            SQLiteOpenHelper helper = this.database;
            if (helper != null) {
                helper.setWriteAheadLoggingEnabled(enabled);
            }

            this.walEnabled = enabled;
        }
    }
}
