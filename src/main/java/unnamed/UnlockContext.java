package unnamed;

import android.content.Context;

/**
 * Where achievements are unlocked: those of the groups in source are collected in bits (to be shown later), the
 * others are shown at once as a toast over host.
 */
public class UnlockContext {
    public int source;
    public Object bits = new AchievementBits();
    public Object host;

    public UnlockContext() {
    }

    public UnlockContext(Context host) {
        this.host = host;
    }
}
