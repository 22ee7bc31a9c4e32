package unnamed;

import android.content.DialogInterface;

/**
 * Closes a bestiary or pet list dialog (mode 0: bestiary, 1: pet list): an icon loader the
 * dialog made for itself (own) is let go with it.
 */
public class CacheDismissListener implements DialogInterface.OnDismissListener {
    public final boolean own;
    public BuildingIcons cache;
    public final int mode;

    public CacheDismissListener(boolean own, BuildingIcons cache, int mode) {
        this.own = own;
        this.cache = cache;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (own && cache != null) {
            cache.cache = null;
            cache = null;
        }
    }
}
