/*
 * Contract that gives callers the Android context and the shared scheduler, storage, network and
 * prefs helpers.
 */
package unnamed;

import android.content.Context;

public interface AppDependencies {
    Context getContext();
    TaskScheduler getScheduler();
    StorageHelper getStorage();
    NetworkHelper getNetwork();
    PrefsHelper getPrefs();
}
