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
    /** The slot a class dialog shows it in, and its class. */
    public int slot;
    public int classIndex;
    /** Buildings (type ids) a project needs built, and the skills that must be learned first. */
    public int[] prereqs;
    public int[] prereqIndices;
    public int ref;
    public int remaining;
    /** The item a level costs, and how many. */
    public int costItemId = BoardState.ITEM_COIN;
    public int costAmount = 50;

    /** The classes dialog's model (ComponentHolder.bindClassSkills): the cost table of each class level, and whether
     * the skill is left out of the list. No such table survives (the guild's skills dialog is SkillsDialog). */
    public WeightedTable[] requirements;
    public boolean hidden;

    public final boolean isHidden() {
        return hidden;
    }

    /** Every class level is learned. */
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
        if (detailed && level < maxLevel) {
            if (ssb.length() > 0) {
                ssb.append("\n");
            }
            ssb.append(context.getString(R.string.price)).append(UApp.separator(true));
            BoardState.appendAmount(context, ssb, costFor(level + 1));
        }
        return ssb;
    }

    /** What the next level costs: the price grows with the level. */
    public final int costFor(int lvl) {
        return costAmount * lvl;
    }

    public final String formatTime(int extra, boolean compact) {
        return GuildScreen.formatTime(remaining + extra);
    }

    /** Learns the next level when the guild can pay it; returns whether it did. */
    public final boolean learn() {
        BoardState state = BoardState.instance;
        if (level >= maxLevel || !state.inventory.tryConsume(costItemId, costFor(level + 1))) {
            return false;
        }
        level++;
        state.markChanged(true);
        return true;
    }
}
