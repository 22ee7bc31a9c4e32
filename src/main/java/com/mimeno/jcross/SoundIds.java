/*
 * Exposes the app's raw sound resource ids as constants of one abstract holder, so game code names
 * a sound effect through SoundIds instead of R.raw; each value is copied from R.raw when the class
 * is initialised.
 */
package com.mimeno.jcross;

/**
 * Sound (raw) resource ids read through this holder.
 */
public abstract class SoundIds {
    /**
     * COLLECT and collect both copy R.raw.collect, so they are equal ids and play the same file;
     * changing that resource affects both names.
     */
    public static final int COLLECT = R.raw.collect;
    public static final int LOOT = R.raw.loot;
    public static final int airship = R.raw.airship;
    public static final int build = R.raw.build;
    public static final int caravan = R.raw.caravan;
    public static final int cauldron = R.raw.cauldron;
    public static final int collect = R.raw.collect;
    /**
     * Several names differ from their file names (craftSound is craft_sound, levelUp is level_up),
     * so search for the resource name on the right side.
     */
    public static final int craftSound = R.raw.craft_sound;
    public static final int deposit = R.raw.deposit;
    public static final int donate = R.raw.donate;
    public static final int fanfare = R.raw.fanfare;
    public static final int learn = R.raw.learn;
    public static final int levelUp = R.raw.level_up;
    public static final int newLevel = R.raw.new_level;
    public static final int produce = R.raw.produce;
    public static final int research = R.raw.research;
    public static final int ship = R.raw.ship;
    public static final int sound_artifact = R.raw.sound_artifact;
    public static final int sound_expedition_start = R.raw.sound_expedition_start;
    public static final int trade = R.raw.trade;
    public static final int unlock = R.raw.unlock;
    public static final int upgrade = R.raw.upgrade;
    public static final int use_item = R.raw.use_item;
    public static final int workSound = R.raw.work_sound;
}
