package unnamed;

import android.os.Handler;
import android.os.Looper;

// Stand-in for a renamed Firebase measurement internal: the measurement worker's queue (HttpTask types 6/7 post
// their results to it). Work posted runs on the main looper.
public class EventQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The caller's check that the queue is ready before network work; nothing to prepare here. */
    public void prepare() {
    }

    public void post(Runnable task) {
        handler.post(task);
    }
}
