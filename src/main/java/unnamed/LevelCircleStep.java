package unnamed;

import com.mimeno.jcross.ProgrBarCircle;

/** The loot dialog's level circle after a level-up: shows the new level and fills to its percent. */
public final class LevelCircleStep implements Runnable {
    public final GuildLootDialog dialog;
    public final ProgrBarCircle bar;
    public final int level;
    public final int maxLevel;
    public final int percent;

    public LevelCircleStep(GuildLootDialog dialog, ProgrBarCircle bar, int level, int maxLevel, int percent) {
        this.dialog = dialog;
        this.bar = bar;
        this.level = level;
        this.maxLevel = maxLevel;
        this.percent = percent;
    }

    @Override
    public void run() {
        bar.setLvl(level);
        bar.setProgressInstant(0, true, level >= maxLevel);
        bar.animateTo(percent, 1000);
    }
}
