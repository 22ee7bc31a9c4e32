/*
 * Waits until a view is attached to a window, then restores the activity's saved session once. It
 * clears the session's detached mark, refreshes the session's type and size from ActivityUtil and
 * passes them to the handler's restore. The manager argument is not kept.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public final class HsdpAttachListener implements View.OnAttachStateChangeListener {

    public final Activity activity;
    public final HsdpSession hsdpState;
    public final HsdpSessionHandler lifecycleHelper;

    public HsdpAttachListener(HsdpLifecycleManager manager, Activity activity0, HsdpSession hsdpState0, HsdpSessionHandler lifecycleHelper0) {
        activity = activity0;
        hsdpState = hsdpState0;
        lifecycleHelper = lifecycleHelper0;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The listener is removed first so that a later re-attach of the same view does not
        // restore the session again.
        view.removeOnAttachStateChangeListener(this);
        if (Log.isLoggable("HsdpLifecycleManager", Log.INFO)) {
            Log.i("HsdpLifecycleManager", "Restoring HSDP session for activity: " + activity.getClass().getName());
        }
        hsdpState.detached = false;
        final int type = ActivityUtil.getType(activity);
        final int size = ActivityUtil.getSize(activity);

        hsdpState.type = type;
        hsdpState.size = size;

        lifecycleHelper.restore(hsdpState, type, size);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {}
}
