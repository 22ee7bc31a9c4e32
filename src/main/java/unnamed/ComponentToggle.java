/*
 * Turns an app component on or off through PackageManager by class name, logging the outcome at
 * debug level. Failures are caught and logged, so callers never see an exception from the toggle.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class ComponentToggle {

    public static final String TAG = Logger2.makeTag("PackageManagerHelper");

    public static void setComponentEnabled(Context context, Class componentClass, boolean enabled) {
        String enableState = "disabled";
        try {
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, componentClass.getName());
            // DONT_KILL_APP applies the new state without stopping the app's process. Any
            // exception, such as an unknown component, goes to the catch below, which logs the
            // class name and the attempted state together with the exception.
            int componentState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            packageManager.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
            Logger2.getInstance().logDebug(TAG, componentClass.getName() + " " + (enabled ? "enabled" : enableState));
        } catch (Exception exception) {
            Logger2.getInstance()
                    .logDebug(TAG, IndexUtil.concat(componentClass.getName(), " could not be ", enabled ? "enabled" : enableState), exception);
        }
    }
}
