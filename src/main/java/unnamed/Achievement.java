package unnamed;

import android.graphics.Bitmap;

import com.mimeno.jcross.UApp;

import java.io.IOException;

/**
 * One achievement: its group (1 puzzles, 2 city), its bit index, the count that unlocks it (0: unlocked directly) and
 * the progress towards it, its texts, icon (achi/<analyticsId>.png) and Play Games id.
 */
public final class Achievement {
    public final int contextMask;
    public final int index;
    public final String analyticsId;
    public final boolean secret;
    public final boolean showProgress;
    public final int target;
    public final int playResId;
    public final int categoryIndex;
    public final int size;
    public int progress;
    public int percent;
    public String title;
    public String description;
    /** Icon shown while it is locked, instead of the generic hidden one. */
    public String lockedKey;
    /** Kept out of the lists until unlocked. */
    public boolean hidden;
    /** Still reachable in the current game (the stats dialog clears it for guild goals already passed); drawn greyed out when false. */
    public boolean enabled = true;

    public Achievement(int contextMask, int index, String analyticsId, boolean secret, boolean showProgress, int target, int playResId) {
        this(contextMask, index, analyticsId, secret, showProgress, target, playResId, 0, 0);
    }

    /** A puzzle achievement for solving target puzzles of a category or of a size. */
    public Achievement(int index, int target, int categoryIndex, int size, String analyticsId) {
        this(1, index, analyticsId, false, true, target, 0, categoryIndex, size);
    }

    private Achievement(int contextMask, int index, String analyticsId, boolean secret, boolean showProgress, int target,
                        int playResId, int categoryIndex, int size) {
        this.contextMask = contextMask;
        this.index = index;
        this.analyticsId = analyticsId;
        this.secret = secret;
        this.showProgress = showProgress;
        this.target = target;
        this.playResId = playResId;
        this.categoryIndex = categoryIndex;
        this.size = size;
    }

    public boolean isUnlocked() {
        return Achievements.bits.isSet(index);
    }

    /** The icon, or the locked one while a secret or locked-icon achievement is locked; null when it cannot be read. */
    public Bitmap loadIcon(boolean ignoreLocked) {
        String name = analyticsId;
        if (!ignoreLocked && (secret || lockedKey != null) && !isUnlocked()) name = lockedKey != null ? lockedKey : "a_hidden";
        try {
            return UApp.decodeAssetBitmap("achi/" + name + ".png", false, false, false, 1);
        } catch (IOException e) {
            return null;
        }
    }
}
