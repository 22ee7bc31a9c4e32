package unnamed;

import android.os.Handler;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Writes a game's progress (GA.serializeState) to its save file (BaseGame.getSaveFileName(0)); the
 * previous file is kept as slot 1, which GA.loadGame tries when slot 0 cannot be read. Async saves
 * run in order on one thread; the pending bytes stay readable through UApp.loadSaveBytes meanwhile.
 */
public final class SaveGameTask implements Runnable {
    /** One thread, unbounded queue: saves run in the order submitted; rejected ones run on the caller. */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

    public final BaseGame game;
    public final byte[] data;
    public final boolean silent;
    public final Handler handler;

    public SaveGameTask(BaseGame game, byte[] data, boolean silent, Handler handler) {
        this.game = game;
        this.data = data;
        this.silent = silent;
        this.handler = handler;
    }

    @Override
    public void run() {
        UApp app = UApp.instance;
        boolean ok = false;
        try {
            File first = app.getFileStreamPath(game.getSaveFileName(0));
            File second = app.getFileStreamPath(game.getSaveFileName(1));
            File tmp = new File(first.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (first.exists()) {
                second.delete();
                first.renameTo(second);
            }
            ok = tmp.renameTo(first);
        } catch (Exception e) {
            UApp.logError(e, false);
        }
        synchronized (app) {
            if (app.pendingSaveData == data) {
                app.pendingSaveKey = null;
                app.pendingSaveData = null;
            }
        }
        if (!ok && !silent && handler != null) {
            handler.post(() -> UApp.showToast(app, app.getString(R.string.save_error), true));
        }
    }
}
