package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * A skill, a class or a project of the guild, learned in levels up to maxLevel. A project (the
 * activeSkills) also runs on a timer: remaining is the time left in ms.
 */
public final class Booster {
    public final int id;
    public final int nameRes;
    public final int descRes;
    public final int maxLevel;
    public int level;
    /** The slot a class dialog shows it in. */
    public int slot;
    /** The learned level as the classes dialog counts it (learn keeps level equal to it). */
    public int classIndex;
    /** Buildings (type ids) a project needs built, and the skills that must be learned first. */
    public int[] prereqs;
    public int[] prereqIndices;
    public int ref;
    public int remaining;
    /** The classes dialog's model (ComponentHolder.bindClassSkills): the requirement of each level (entries: what
     * it costs, maxValue: the guild bonus level it needs), and whether the skill is left out of the list. */
    public WeightedTable[] requirements;
    public boolean hidden;

    public final boolean isHidden() {
        return hidden;
    }

    /** Every level is learned (classIndex is the learned level as the classes dialog counts it; level follows it). */
    public final boolean isMaxed() {
        return classIndex >= maxLevel;
    }

    public Booster(int id, int nameRes, int descRes, int maxLevel) {
        this.id = id;
        this.nameRes = nameRes;
        this.descRes = descRes;
        this.maxLevel = maxLevel;
    }

    public final boolean isOwned() {
        return level > 0;
    }

    /** Has reached level rank. */
    public final boolean hasRank(int rank) {
        return level >= rank;
    }

    public final boolean isActive() {
        return level > 0 && remaining <= 0;
    }

    /** A project done to its last level. */
    public final boolean isUsed() {
        return isComplete();
    }

    /** A project whose first building (prereqs) is not built yet. */
    public final boolean isBlocked() {
        return prereqs != null && BoardState.instance.allies[prereqs[0]].stage == 0;
    }

    public final boolean isUnlocked() {
        return level >= maxLevel;
    }

    public final boolean isComplete() {
        return level >= maxLevel;
    }

    public final boolean isCompleted() {
        return isComplete();
    }

    public final boolean isUpgraded() {
        return level > 1;
    }

    /** The name; with a level above 0, the level follows it. */
    public final String describe(int lvl, boolean detailed) {
        Context context = UApp.instance;
        String name = context.getString(nameRes);
        return lvl > 0 ? name + " " + lvl : name;
    }

    public final String describe(Context context) {
        return context.getString(nameRes) + (level > 0 ? " " + level : "");
    }

    public final String getLabel(int lvl, boolean detailed) {
        return describe(lvl, detailed);
    }

    public final SpannableStringBuilder buildDescription(Context context, boolean detailed) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (descRes != 0) {
            ssb.append(context.getString(descRes));
        }
        return ssb;
    }

    public final String formatTime(int extra, boolean compact) {
        return GuildScreen.formatTime(remaining + extra);
    }

    /** Learns the next level when its requirement can be paid (the classes dialog's learn); returns whether it did. */
    public final boolean learn() {
        BoardState state = BoardState.instance;
        if (isMaxed() || !state.applyIfValid((TextSpan[]) requirements[classIndex].entries, 1)) {
            return false;
        }
        level = ++classIndex;
        state.markChanged(true);
        return true;
    }
}
