/*
 * Runs a runnable on the next display frame using Choreographer.
 */
package unnamed;

import android.view.Choreographer;

public abstract class FrameCallbacks {
    public static void postOnFrame(Runnable r) {
        Choreographer.getInstance().postFrameCallback(new FrameCallbackRunner(r));
    }
}
