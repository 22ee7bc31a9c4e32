/*
 * When an activity is created, getClass() throws a NullPointerException for a null activity, and
 * the activity is then passed to ActivityDecorator.decorate. The saved-state bundle is not used.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityCallbacks extends EmptyActivityCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activity.getClass();
        int mode = DisplaySettings.mode;
        ActivityDecorator.decorate(activity);
    }
}
