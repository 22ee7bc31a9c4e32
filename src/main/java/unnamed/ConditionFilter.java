/*
 * Ties one kind of work constraint to a tracked state value, chosen by mode: matches says whether
 * a WorkEntry declares that constraint, and test returns true when the tracked value fails it.
 * Mode 0 is charging, 1 battery-not-low, 2 and 3 are network type codes, and any other mode is
 * storage-not-low.
 */
package unnamed;

import android.os.Build;

public final class ConditionFilter extends TrackedFilter {
    public final int mode;

    public ConditionFilter(StateTracker tracker, int i) {
        super(tracker);
        this.mode = i;
    }

    @Override
    public final boolean matches(WorkEntry entry) {
        switch (this.mode) {
            case 0:
                return entry.constraints.requiresCharging;
            case 1:
                return entry.constraints.requiresBatteryNotLow;
            case 2:
                return entry.constraints.networkType == 2;
            case 3:
                // Type 6 counts here only from API 30.
                return entry.constraints.networkType == 3 || (Build.VERSION.SDK_INT >= 30 && entry.constraints.networkType == 6);
            default:
                return entry.constraints.requiresStorageNotLow;
        }
    }

    @Override
    public final boolean test(Object value) {
        if (this.mode == 2) {
            NetworkStatus status = (NetworkStatus) value;
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 an unvalidated connection also counts as failing.
                return !status.connected || !status.validated;
            }
            return !status.connected;
        }
        if (this.mode != 3) {
            return !((Boolean) value).booleanValue();
        }
        NetworkStatus status = (NetworkStatus) value;
        return !status.connected || status.metered;
    }
}
