/*
 * Keeps the fixed achievement table and one 128-bit unlock set, recomputes each achievement's
 * progress from game and puzzle state, and builds localized titles and descriptions. loadText
 * restores the unlock bits from preferences and fills in the text. resetAll zeroes and recomputes
 * all progress and the cached stats, while the update methods refresh single entries during play.
 * A new unlock goes through unlock, which saves both bit words at once and then either shows a
 * toast or defers it into an AchievementContext for showUnlockedToasts. syncGooglePlay pushes
 * unlocks and the stats cached by resetAll to the Play Games helper.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.heroes.HeroData;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;

import java.io.IOException;

/**
 * Declared abstract so it cannot be instantiated directly. All of its state and behaviour are
 * static and shared across the process.
 */
public abstract class Achievements {

    /**
     * A fixed 128-bit set held in two words: bits 0-63 live in low and bits 64-127 in high. For
     * example, bit 70 is stored as bit 6 of high. Indices must stay below 128, which holds for the
     * 82 entries in ACHIEVEMENTS.
     */
    static class AchievementBits {
        long low, high;

        void reset() {
            high = low = 0;
        }

        boolean isEmpty() {
            return low == 0 && high == 0;
        }

        boolean isSet(int bit) {
            // Picks the word by range, then tests one bit. isSet(3) checks mask 8 in low, and
            // isSet(67) checks mask 8 in high.
            return bit < 64 ? (1L << bit & low) != 0 : (1L << (bit - 64) & high) != 0;
        }

        void set(int bit) {
            if (bit < 64) low |= 1L << bit;
            else          high |= 1L << (bit - 64);
        }
    }

    /**
     * Global unlock state. Achievement.isUnlocked reads it, unlock sets bits in it, and loadText
     * overwrites both words from preferences.
     */
    static AchievementBits unlockBits = new AchievementBits();

    static class Achievement {
        private int index;  // position in ACHIEVEMENTS and unlock bit
        int group, target, googlePlayId; // group is matched against AchievementContext.flags

        boolean secret;  // shows the hidden icon until unlocked

        int patternType, patternSize; // theme / size named in the description

        String title, description;
        String hiddenIcon;  // icon shown while not unlocked
        String key;  // icon file name: achi/%s.png

        boolean showProgress,
                locked;

        int progress, // accumulated value, goal stored in target
                percentDone; // progress in percent while below target

        /**
         * Used for entries without a theme or size. patternType and patternSize stay 0, so
         * loadText does not require a %s in their template.
         */
        Achievement(int group, int index, int target, String key, int googlePlayId, boolean secret, boolean showProgress) {
            this.group = group;
            this.index = index;
            this.target = target;
            this.key = key;
            this.googlePlayId = googlePlayId;
            this.secret = secret;
            this.showProgress = showProgress;
        }

        /**
         * Used for the theme and size entries. A non-zero patternType or patternSize makes
         * loadText fill %s with a theme name or an NxN size.
         */
        Achievement(int group, int index, int target, String key, int googlePlayId, boolean secret, boolean showProgress, int patternType, int patternSize) {
            this.group = group;
            this.index = index;
            this.target = target;
            this.key = key;
            this.googlePlayId = googlePlayId;
            this.secret = secret;
            this.showProgress = showProgress;
            this.patternType = patternType;
            this.patternSize = patternSize;
        }

        /**
         * Returns the asset path of the icon. Unless ignoreLocked is set, a secret entry or one
         * with a hiddenIcon gets the placeholder until it is unlocked. For example, a locked entry
         * 62 yields achi/a_g_artifacts_locked.png, and a locked secret entry without its own
         * placeholder yields achi/a_hidden.png.
         */
        String iconPath(boolean ignoreLocked) {
            String subfolder = "achi/";
            if (!ignoreLocked && (secret || hiddenIcon != null) && !isUnlocked()) {
                return subfolder + (hiddenIcon != null ? hiddenIcon : "a_hidden") + ".png";
            } else return subfolder + key + ".png";
        }

        /**
         * Sets locked and returns this, so the flag can be chained inside the ACHIEVEMENTS
         * initializer, as entries 66 and 67 do.
         */
        Achievement markLocked() {
            locked = true;
            return this;
        }

        /**
         * The parameter holds an icon file name without folder or extension. Returns this for
         * chaining in the table initializer.
         */
        Achievement setHiddenIcon(String locked) {
            hiddenIcon = locked;
            return this;
        }

        /**
         * Reads the shared set at this entry's index. This only matches unlock, which sets the bit
         * by array position, because every entry's index equals its position.
         */
        boolean isUnlocked() {
            return unlockBits.isSet(index);
        }

        /**
         * Returns null when the asset cannot be read. showToast passes that result straight to
         * setImageBitmap.
         */
        Bitmap loadIcon(boolean ignoreLocked) {
            try {
                return UApp.decodeAssetBitmap(iconPath(ignoreLocked), false, false, false, 1);
            } catch (IOException e) {
                // swallow
                return null;
            }
        }
    }

    /**
     * The second constructor argument must equal the array position, because unlock addresses
     * entries by position while isUnlocked reads the index field. Only entries 0-17 carry a Play
     * Games id, and syncGooglePlay only sends entries whose id is non-zero. A target of 0 means
     * the entry is unlocked directly by a check and never through checkProgress.
     */
    public static Achievement[] ACHIEVEMENTS = {
            new Achievement(1, 0, 0, "a_5x5", R.string.achi1_1, false, true),
            new Achievement(1, 1, 0, "a_smile", R.string.achi1_2, false, true),
            new Achievement(1, 2, 10000, "a_amateur", R.string.achi1_3_1, false, true),
            new Achievement(1, 3, 50000, "a_pro", R.string.achi1_3_2, false, true),
            new Achievement(1, 4, 100000, "a_master", R.string.achi1_3_3, false, true),
            new Achievement(1, 5, 50, "a_50", R.string.achi1_4_1, false, true),
            new Achievement(1, 6, 100, "a_100", R.string.achi1_4_2, false, true),
            new Achievement(1, 7, 500, "a_500", R.string.achi1_4_3, false, true),
            new Achievement(1, 8, 100, "a_100color", R.string.achi1_4_4, false, true),
            new Achievement(1, 9, 5, "a_steps", R.string.achi1_5_1, false, true),
            new Achievement(1, 10, 10, "a_terminator", R.string.achi1_5_2, false, true),
            new Achievement(1, 11, 30, "a_gamer", R.string.achi1_5_3, false, true),
            new Achievement(1, 12, 0, "a_katana", R.string.achi1_6_1, true, false),
            new Achievement(1, 13, 0, "a_kabuki", R.string.achi1_6_2, true, false),
            new Achievement(1, 14, 0, "a_dream", R.string.achi1_6_3, true, false),
            new Achievement(1, 15, 1000, "a_veteran", R.string.achi1_7_1, false, true),
            new Achievement(1, 16, 700, "a_700user", R.string.achi1_7_2, false, true),
            new Achievement(1, 17, 2000, "a_2000user", R.string.achi1_7_3, false, true),
            new Achievement(1, 18, 500, "a_anime", 0, false, true, 6, 0),
            new Achievement(1, 19, 500, "a_cats", 0, false, true, 23, 0),
            new Achievement(1, 20, 150, "a_dragons", 0, false, true, 15, 0),
            new Achievement(1, 21, 150, "a_sunset", 0, false, true, 37, 0),
            new Achievement(1, 22, 150, "a_space", 0, false, true, 36, 0),
            new Achievement(1, 23, 150, "a_japan", 0, false, true, 4, 0),
            new Achievement(1, 24, 100, "a_pirate", 0, false, true, 18, 0),
            new Achievement(1, 25, 500, "a_mini", 0, false, true, 0, 5),
            new Achievement(1, 26, 500, "a_maxi", 0, false, true, 0, 80),
            new Achievement(1, 27, 1500, "a_true", 0, false, true),
            new Achievement(1, 28, 5000, "a_r1", 0, false, true),
            new Achievement(1, 29, 10000, "a_r2", 0, false, true),
            new Achievement(1, 30, 15000, "a_r3", 0, false, true),
            new Achievement(1, 31, 20000, "a_r4", 0, false, true),
            new Achievement(1, 32, 25000, "a_r5", 0, false, true),
            new Achievement(1, 33, 30000, "a_r6", 0, false, true),
            new Achievement(1, 34, 0, "a_tutor", 0, false, true),

            new Achievement(2, 35, 10, "a_lvl10", 0, false, true),
            new Achievement(2, 36, 30, "a_lvl30", 0, false, true),
            new Achievement(2, 37, 50, "a_lvl50", 0, false, true),
            new Achievement(2, 38, 80, "a_lvl80", 0, false, true),
            new Achievement(2, 39, 7, "a_g_knowledge", 0, false, true),
            new Achievement(2, 40, 0, "a_g_build1", 0, false, false),
            new Achievement(2, 41, 0, "a_g_build2", 0, false, true),
            new Achievement(2, 42, 0, "a_g_build3", 0, false, true),
            new Achievement(2, 43, 1, "a_g_mosaic1", 0, false, false),
            new Achievement(2, 44, 10, "a_g_mosaic2", 0, false, true),
            new Achievement(2, 45, 1000, "a_g_loot1", 0, false, true),
            new Achievement(2, 46, 30, "a_g_loot2", 0, false, true),
            new Achievement(2, 47, 50, "a_g_loot3", 0, false, true),
            new Achievement(2, 48, 50, "a_g_loot4", 0, false, true),
            new Achievement(2, 49, 30, "a_g_month", 0, false, true),
            new Achievement(2, 50, 40, "a_g_wanted", 0, false, true),
            new Achievement(2, 51, 0, "a_g_fan", 0, false, false),
            new Achievement(2, 52, 0, "a_g_arrows", 0, false, false),
            new Achievement(2, 53, 0, "a_g_charcoal", 0, false, false),
            new Achievement(2, 54, 0, "a_g_beam", 0, false, false),
            new Achievement(2, 55, 0, "a_g_steel", 0, false, false),
            new Achievement(2, 56, 0, "a_g_gunpowder", 0, false, false),
            new Achievement(2, 57, 0, "a_g_katana", 0, false, false),
            new Achievement(2, 58, 0, "a_g_bomb", 0, false, false),
            new Achievement(2, 59, 0, "a_g_ram", 0, false, false),
            new Achievement(2, 60, 20, "a_g_exped", 0, false, true),
            new Achievement(2, 61, 500, "a_g_coffee", 0, false, true),
            new Achievement(2, 62, 20, "a_g_artifacts", 0, false, true).setHiddenIcon("a_g_artifacts_locked"),
            new Achievement(2, 63, 10, "a_g_ship", 0, false, true),

            new Achievement(2, 64, 5, "a_d_farmer", 0, false, true),
            new Achievement(2, 65, GameState.DISHES.length + 1, "a_d_chef", 0, false, true),
            new Achievement(2, 66, 0, "a_d_spicy", 0, false, false).markLocked(),
            new Achievement(2, 67, 0, "a_d_silk", 0, false, false).markLocked(),

            new Achievement(2, 68, 20, "a_d_airwolf", 0, true, true),
            new Achievement(2, 69, 0, "a_d_steam", 0, false, false),
            new Achievement(2, 70, 20, "a_d_tech", 0, false, true),
            new Achievement(2, 71, 0, "a_d_dungeon", 0, false, false),

            new Achievement(2, 72, 0, "a_d_champion", 0, false, false),
            new Achievement(2, 73, 0, "a_d_champions", 0, false, false),
            new Achievement(2, 74, 20, "a_d_craftifacts", 0, false, true).setHiddenIcon("a_d_craftifacts_locked"),
            new Achievement(2, 75, 500, "a_d_hen", 0, false, true),

            new Achievement(2, 76, 10000, "a_d_valiant", 0, false, true),
            new Achievement(2, 77, 0, "a_d_armor", 0, true, false),
            new Achievement(2, 78, 0, "a_d_forest", 0, true, false),
            new Achievement(2, 79, 10, "a_d_invest", 0, true, true),
            new Achievement(2, 80, 0, "a_d_pets", 0, false, false),
            new Achievement(2, 81, 10, "a_d_train", 0, true, true),
    };

    // display order of the achievements
    static int[] ORDER = {
            34,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33,
            35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
            54, 55, 56, 57, 58, 59, 60, 61, 63, 62,
            64, 75, 65, 66, 67, 68, 69, 70, 71, 72, 76, 73, 80, 77, 78, 74, 79,
            81,
    };

    // stats cached for google sign-in
    static int solved, pending, perfect, fullyDone, userCount, openLevels;
    static int stepCount; // open groups with every puzzle solved
    static int smallShapes, mediumShapes, largeShapes, otherShapes; // total counts by sizes
    static int kind3Count, kind12Count, kind6Count, kind8Count; // cached kind counts to check achievements

    // true when unlocked now, false when unlocked before
    private static boolean unlock(int ix, AchievementContext ctx) {
        // res is true only on the first unlock. Repeated calls leave the prefs, toasts and events
        // untouched.
        boolean res = !ACHIEVEMENTS[ix].isUnlocked();
        if (res) {
            unlockBits.set(ix);
            // Both words are written on every new unlock, so nothing is lost if the process dies
            // before loadText runs again.
            UApp.instance.putLongPref("ACHIEVEMENTS_BITS", unlockBits.low); // save every time
            UApp.instance.putLongPref("ACHIEVEMENTS_BITS2", unlockBits.high); // save every time
            if (ctx != null) {
                // If the entry's group is in ctx.flags, the toast is deferred into ctx.unlockBits
                // for showUnlockedToasts. Otherwise it shows right away when a Context is
                // available, and a null ctx gives no toast at all.
                if ((ACHIEVEMENTS[ix].group & ctx.flags) != 0) {
                    ctx.unlockBits.set(ACHIEVEMENTS[ix].index);
                } else if (ctx.context != null) {
                    showToast(ACHIEVEMENTS[ix], ctx.context);
                }
            }
            // The analytics event is sent once per unlock, keyed by the icon name.
            UApp.instance.logEventWithParam("unlock_achievement", null, ACHIEVEMENTS[ix].key);
        }
        return res;
    }

    /**
     * Recomputes the secret flag of four entries from game state. Since iconPath reads secret,
     * these entries show the hidden icon while their condition holds and they are not yet
     * unlocked.
     */
    public static void updateLockedFlags() {
        ACHIEVEMENTS[68].secret = GameState.scoring.getPuzzle(23).total==0;
        ACHIEVEMENTS[78].secret = !GameState.scoring.getTask(28).isStarted();
        ACHIEVEMENTS[79].secret = !GameState.scoring.isInvestOpen();
        ACHIEVEMENTS[81].secret = !GameState.scoring.getTask(44).isStarted();
    }

    /**
     * Entries with target 0 are skipped. Reaching the target unlocks the entry; otherwise
     * percentDone is set by integer division. For example, progress 7 with target 20 gives 35.
     * Once the target is reached, percentDone is left as it was.
     */
    private static void checkProgress(Achievement a, AchievementContext toastCtx) {
        if (a.target==0) return;
        if (a.progress >= a.target) unlock(a.index, toastCtx);
        else a.percentDone = a.progress==0 ? 0 : a.progress*100/a.target;
    }

    /**
     * Only code 14 is handled. It unlocks entry 71 directly, and any other code does nothing.
     */
    public static void onSpecialEvent(int code, AchievementContext toastCtx) {
        switch (code) {
        case 14:
            unlock(71, toastCtx);
            break;
        }
    }

    /**
     * Progress is always refreshed, but the unlock check runs only with showToast. resetAll calls
     * this with false and checks every entry afterwards.
     */
    public static void updateBonusCount(AchievementContext toastCtx, boolean showToast) {
        ACHIEVEMENTS[68].progress = GameState.scoring.counters.getBonusCount();
        if (showToast) checkProgress(ACHIEVEMENTS[68], toastCtx);
    }

    /**
     * One pass over all puzzles. Among puzzles with unfilled cells, it sums the remaining cells,
     * the stock still to place (total minus filled), and how many of them are empty, and how many
     * of the empty ones have stock. Entry 40 unlocks when one empty puzzle has stock, and entry 41
     * when ten do. Entry 42 unlocks when the stock covers all remaining cells. For example, 30 of
     * 60 gives 50 percent.
     */
    public static void updateCountAchievements(AchievementContext toastCtx, boolean showToast) {
        int qty = 0, qtyEmpty=0, qtyEmpty2 = 0, qtyNotFill=0;
        int sumRemain=0;
        for (GameState.Puzzle p : GameState.scoring.puzzles) {
            if (p.cells.length>p.filled) {
                sumRemain+=p.cells.length-p.filled;
                if (p.total>p.filled) qtyNotFill+=p.total-p.filled;
                if (p.filled == 0) {
                    qtyEmpty++;
                    if (p.total > p.filled) qtyEmpty2++;
                }
            }
            qty += p.countCompleted(false);
        }
        // Entry 41 is scaled against a fixed 10. For example, 4 qualifying puzzles give 40
        // percent.
        if (qtyEmpty>0) {
            if (qtyEmpty2 > 0) unlock(40, toastCtx); // at least 1 started
            if (qtyEmpty2>=10) {
                unlock(41, toastCtx); // build puzzle
            } else ACHIEVEMENTS[41].percentDone = qtyEmpty2*100/10;
        }
        // Guards the division. When every puzzle is full, entry 42 keeps its previous percentDone.
        if (sumRemain>0) {
            if (qtyNotFill >= sumRemain) {
                unlock(42, toastCtx); // fill slots
            } else ACHIEVEMENTS[42].percentDone = qtyNotFill*100/sumRemain;
        }
        // qty here is the sum of countCompleted(false) over every puzzle, not just the unfinished
        // ones counted above.
        ACHIEVEMENTS[70].progress = qty; // a_d_tech
        // qty is reused for entry 81: the total of puzzle 28 plus its owned items.
        var p = GameState.scoring.getPuzzle(28);
        qty = p.total;
        for (GameState.Item item : p.items) if (p.hasItem(item.id)) qty++; // owned items add to the total
        ACHIEVEMENTS[81].progress = qty;

        if (showToast) {
            checkProgress(ACHIEVEMENTS[70], toastCtx);
            checkProgress(ACHIEVEMENTS[81], toastCtx);
        }
    }

    /**
     * Maps an item code to the entry it unlocks. For example, item 18 unlocks entry 59 and item
     * 216 unlocks entry 77.
     */
    public static void onSpecialPuzzle(int item, AchievementContext toastCtx, boolean showToast) {
        int ix = -1;
        switch (item) {
        case 18: ix = 59; break; // a_g_ram
        case 10: ix = 57; break; // a_g_katana
        case 15: ix = 52; break; // a_g_arrows
        case 33: ix = 53; break; // a_g_charcoal
        case 39: ix = 54; break; // a_g_beam
        case 32: ix = 55; break; // a_g_steel
        case 34: ix = 56; break; // a_g_gunpowder
        case 14: ix = 58; break; // a_g_bomb
        case 12: ix = 51; break; // a_g_fan

        case 216: ix = 77; break; // a_d_armor
        case 131: ix = 69; break; // a_d_steam
        }
        // Codes that map to no entry skip the unlock, but the collection counts are still
        // refreshed on every call.
        if (ix!=-1) unlock(ix, toastCtx);
        updateCollectionCounts(toastCtx, showToast);
    }

    /**
     * Copies the farm, dish and item-178 counts into entries 64, 65 and 75. Entry 65's target is
     * one more than the number of dishes in GameState.DISHES.
     */
    public static void updateCollectionCounts(AchievementContext toastCtx, boolean showToast) {
        ACHIEVEMENTS[64].progress = GameState.scoring.getFarmCount();
        ACHIEVEMENTS[65].progress = GameState.scoring.getDishCount();
        ACHIEVEMENTS[75].progress = GameState.scoring.counters.itemCounts.get(178);
        if (showToast) {
            checkProgress(ACHIEVEMENTS[64], toastCtx);
            checkProgress(ACHIEVEMENTS[65], toastCtx);
            checkProgress(ACHIEVEMENTS[75], toastCtx);
        }
    }

    /**
     * The same research level feeds four entries with targets 10, 30, 50 and 80. For example,
     * level 35 unlocks the first two and leaves 37 at 70 percent and 38 at 43 percent.
     */
    public static void updateResearch(AchievementContext toastCtx, boolean showToast) {
        int qty = GameState.scoring.getResearchLevel();
        ACHIEVEMENTS[35].progress = qty;
        ACHIEVEMENTS[36].progress = qty;
        ACHIEVEMENTS[37].progress = qty;
        ACHIEVEMENTS[38].progress = qty;
        if (showToast) {
            checkProgress(ACHIEVEMENTS[35], toastCtx);
            checkProgress(ACHIEVEMENTS[36], toastCtx);
            checkProgress(ACHIEVEMENTS[37], toastCtx);
            checkProgress(ACHIEVEMENTS[38], toastCtx);
        }
    }

    /**
     * max stays -1 when puzzle 15 has no total or there are no ships. progressOf turns the highest
     * ship level into entry 63's progress.
     */
    public static void updateLootAchievements(AchievementContext toastCtx, boolean showToast) {
        int max = -1, lit = GameState.scoring.getPuzzle(15).total;
        if (lit>0) for (var b : GameState.scoring.ships) {
            int n = b.getLevel();
            if (max<n) max = n;
        }
        ACHIEVEMENTS[63].progress = GameState.Ship.progressOf(max);
        if (showToast) checkProgress(ACHIEVEMENTS[63], toastCtx);
    }

    /**
     * Entry 39's progress is the sum of all science levels, checked against a target of 7.
     */
    public static void updateKnowledgeTotal(AchievementContext toastCtx, boolean showToast) {
        int sum = 0;
        for (var s : GameState.scoring.sciences) sum+=s.level;
        ACHIEVEMENTS[39].progress = sum;
        if (showToast) checkProgress(ACHIEVEMENTS[39], toastCtx);
    }

    /**
     * qty counts heroes at level 21 or above. qtyHalf is the largest number of rank-3-or-higher
     * abilities on a single hero, not a sum. For example, two heroes with two such abilities each
     * give 2, so entry 80 stays locked.
     */
    public static void checkLevelCompletion(AchievementContext toastCtx) {
        int qty = 0, qtyHalf = 0;
        for (var h : GameState.scoring.heroes) {
            if (h.getLevel(false)>=21) qty++;
            if (!h.abilities.isEmpty()) {
                int abil = 0;
                for (var a : h.abilities) if (a.rank>=3) abil++;
                if (qtyHalf<abil) qtyHalf=abil;
            }
        }
        if (qty >= 1) unlock(72, toastCtx); // a_d_champion
        if (qty >= 3) unlock(73, toastCtx); // a_d_champions
        if (qtyHalf>=3) unlock(80, toastCtx); // a_d_pets
    }

    /**
     * Full recomputation. It zeroes all progress and the cached stats, walks every puzzle group
     * once, copies the totals into the entries, runs each update method without toasts, and
     * finally checks every entry that has a target. Unlocks found here still go through toastCtx.
     */
    static void resetAll(AchievementContext toastCtx) {
        for (int ix = 0; ix<ACHIEVEMENTS.length; ix++) {
            // The reset is required because the theme and size entries are raised with ++ below.
            // Without it, each call would add onto the previous totals.
            ACHIEVEMENTS[ix].progress = 0;
            ACHIEVEMENTS[ix].percentDone = 0;
        }

        MapRegistry gameData = UApp.instance.gameData;

        solved = 0;
        pending = 0;
        perfect = 0;
        fullyDone = 0;
        userCount = 0;
        openLevels = 0;
        stepCount = 0;
        smallShapes = 0; mediumShapes = 0; largeShapes = 0; otherShapes = 0;
        kind3Count = 0; kind12Count = 0; kind6Count = 0; kind8Count = 0;

        for (MapRegistry.PuzzleGroup group : gameData.groups) {
            boolean openGroup = false;
            // openLevels counts groups that are visible, unlocked and enabled. Only these can add
            // to stepCount.
            if (!group.isHidden() && !group.isLocked() && !group.disabled) {
                openGroup = true;
                openLevels++;
            }
            // Hidden or disabled groups are skipped entirely. Locked groups still add to the
            // solved and shape counts.
            if (!group.isHidden() && !group.disabled) {
                for (MapRegistry.MapLoader t : group.puzzles) {
                    // Solved puzzles split into perfect and pending, so solved always equals
                    // perfect plus pending.
                    if (t.isSolved()) {
                        ++solved;
                        if (t.isPerfect()) ++perfect;
                        else pending++;

                        // Special puzzles count toward fullyDone only. Theme counts come only from
                        // user puzzles, and a puzzle tagged with the same theme in both slots is
                        // still counted once.
                        if (t.isSpecial()) {
                            ++fullyDone;
                        } else if (t.isUserPuzzle()) {
                            ++userCount;

                            int a = t.getTheme1();
                            int b = t.getTheme2();

                            if (Util.isOneOf2(6, a, b)) {
                                ++ACHIEVEMENTS[18].progress; // anime
                            }
                            if (Util.isOneOf2(23, a, b)) {
                                ++ACHIEVEMENTS[19].progress; // cats
                            }
                            if (Util.isOneOf2(15, a, b)) {
                                ++ACHIEVEMENTS[20].progress; // dragons
                            }
                            if (Util.isOneOf2(37, a, b)) {
                                ++ACHIEVEMENTS[21].progress; // sunset
                            }
                            if (Util.isOneOf2(36, a, b)) {
                                ++ACHIEVEMENTS[22].progress; // space
                            }
                            if (Util.isOneOf2(4, a, b)) {
                                ++ACHIEVEMENTS[23].progress; // japan
                            }
                            if (Util.isOneOf2(18, a, b)) {
                                ++ACHIEVEMENTS[24].progress; // pirate
                            }
                        }
                        // Puzzles without dimensions go into no size bucket. Otherwise each puzzle
                        // lands in the first of limits 1 to 3 it fits, or in otherShapes.
                        if (t.width>0 && t.height>0) {
                            if (fitsIn(t, PuzzleSizes.SIZE_LIMITS[1])) smallShapes++;
                            else if (fitsIn(t, PuzzleSizes.SIZE_LIMITS[2])) mediumShapes++;
                            else if (fitsIn(t, PuzzleSizes.SIZE_LIMITS[3])) largeShapes++;
                            else otherShapes++;
                            // Only exact 5x5 and 80x80 puzzles feed entries 25 and 26.
                            if (t.width == 5 && t.height == 5) {
                                ++ACHIEVEMENTS[25].progress; // mini
                            } else if (t.width == 80 && t.height == 80) {
                                ++ACHIEVEMENTS[26].progress; // maxi
                            }
                        }
                        // Kinds 3 and 11 share one counter, as do kinds 6 and 7. Only kind8Count
                        // feeds an entry (27); the others are cached.
                        int kind = t.getKind();
                        if (kind == 8) { kind8Count++; continue; }
                        if (kind == 3 || kind == 11) { kind3Count++; continue; }
                        if (kind == 12) { kind12Count++; continue; }
                        if (kind == 6 || kind == 7) { kind6Count++; continue; }
                    } else {
                        // A single unsolved puzzle disqualifies the group from stepCount. An open
                        // group with no puzzles still counts.
                        openGroup = false;
                    }
                }
            }
            if (openGroup) stepCount++;
        }

        ACHIEVEMENTS[5].progress = solved; // 50
        ACHIEVEMENTS[6].progress = solved; // 100
        ACHIEVEMENTS[7].progress = solved; // 500
        ACHIEVEMENTS[15].progress = solved; // veteran
        // Entries 16 and 17 share userCount and differ only by target: 700 and 2000.
        ACHIEVEMENTS[16].progress = ACHIEVEMENTS[17].progress = userCount; // 700/2000 users
        ACHIEVEMENTS[8].progress = perfect; // 100 color
        ACHIEVEMENTS[27].progress = kind8Count; // a_true
        ACHIEVEMENTS[28].progress = solved; // r1
        ACHIEVEMENTS[29].progress = solved; // r2
        ACHIEVEMENTS[30].progress = solved; // r3
        ACHIEVEMENTS[31].progress = solved; // r4
        ACHIEVEMENTS[32].progress = solved; // r5
        ACHIEVEMENTS[33].progress = solved; // r6
        ACHIEVEMENTS[9].progress = stepCount; // steps
        ACHIEVEMENTS[10].progress = stepCount; // terminator
        // The same timed value is sent as a score by syncGooglePlay.
        int sum = UApp.instance.getTimedValue("total_score2").getValue();
        ACHIEVEMENTS[2].progress = sum; // amateur
        ACHIEVEMENTS[3].progress = sum; // pro
        ACHIEVEMENTS[4].progress = sum; // master

        // These level entries unlock directly when their whole group is solved, instead of through
        // progress and target.
        checkLevelAchievement(0, "5x5", toastCtx);
        checkLevelAchievement(1, "color_intro", toastCtx);
        checkLevelAchievement(34, "tutorial", toastCtx);

        MapRegistry.PuzzleGroup g = gameData.findGroup("fantasy_rpg");
        // If the group is missing, entry 11 keeps the 0 set at the top.
        if (g!=null) ACHIEVEMENTS[11].progress = g.solvedCount();

        checkDesignAchievement(12, "30_50/katana", toastCtx);
        checkDesignAchievement(13, "30_50/kabuki", toastCtx);
        checkDesignAchievement(14,"puzzler01_color_p2/068", toastCtx);

        GameState gs = GameState.scoring;
        // Both entries take the mosaic count, with targets 1 and 10.
        ACHIEVEMENTS[43].progress = ACHIEVEMENTS[44].progress = gs.mosaicCount; // mosaic
        ACHIEVEMENTS[45].progress = gs.counters.lootCounts.get(1); // a_g_loot1
        ACHIEVEMENTS[46].progress = gs.counters.lootCounts.get(2); // a_g_loot2
        ACHIEVEMENTS[47].progress = gs.counters.lootCounts.get(38); // a_g_loot3
        ACHIEVEMENTS[48].progress = gs.counters.lootCounts.get(37); // a_g_loot4
        ACHIEVEMENTS[61].progress = gs.counters.lootCounts.get(40); // a_g_coffee
        ACHIEVEMENTS[49].progress = gs.counters.patronCount; // a_g_month
        ACHIEVEMENTS[50].progress = gs.counters.wantedCount; // a_g_wanted
        ACHIEVEMENTS[60].progress = gs.counters.expeditionCount;

        sum = 0;
        // Only artifacts 0-19 count for entry 62. updateCraftCount counts 20-39.
        for (int ix = 0; ix<20; ix++) if (GameState.scoring.hasArtifact(ix)) sum++;
        ACHIEVEMENTS[62].progress = sum; // Artifacts

        // These are called with showToast false so they only set progress. The loop at the end
        // performs all the checks.
        updateResearch(toastCtx, false);
        updateKnowledgeTotal(toastCtx, false);
        updateCountAchievements(toastCtx, false);
        updateLootAchievements(toastCtx, false);
        updateBonusCount(toastCtx, false);
        updateCollectionCounts(toastCtx, false);
        // The chef and level-completion checks have no showToast flag and unlock through toastCtx
        // directly.
        checkChefAchievements(toastCtx);

        checkLevelCompletion(toastCtx);
        updateCraftCount(toastCtx, false);
        updateValiant(toastCtx, false);
        updateStreakMax(toastCtx, false); // no toast
        // Every entry with a target is checked once here. Entries whose target was reached earlier
        // are already unlocked and produce no second toast.
        for (int ix = 0; ix<ACHIEVEMENTS.length; ix++) {
            if (ACHIEVEMENTS[ix].target==0) continue;
            checkProgress(ACHIEVEMENTS[ix], toastCtx);
        }
    }

    /**
     * Unlocks when every puzzle in the group is solved; otherwise it records a percentage. For
     * example, 3 of 4 gives 75. A group with no puzzles unlocks at once, since 0 >= 0, which also
     * prevents a division by zero.
     */
    private static void checkLevelAchievement(int index, String levelName, AchievementContext toastCtx) {
        MapRegistry gameData = UApp.instance.gameData;
        MapRegistry.PuzzleGroup g = gameData.findGroup(levelName);
        if (g!=null) {
            int c = g.solvedCount();
            int total = g.puzzles.size();
            if (c>=total) unlock(index, toastCtx);
            else ACHIEVEMENTS[index].percentDone = c*100/total;
        }
    }

    /**
     * Counts artifacts 20-39, a range separate from the one entry 62 uses.
     */
    public static void updateCraftCount(AchievementContext toastCtx, boolean showToast) {
        int qty = 0;
        GameState gs = GameState.scoring;
        for (int ix = 0; ix<20; ix++) if (gs.hasArtifact(ix+20)) qty++;
        ACHIEVEMENTS[74].progress = qty;
        if (showToast) checkProgress(ACHIEVEMENTS[74], toastCtx);
    }

    /**
     * A missing puzzle file is ignored silently; it does not throw.
     */
    private static void checkDesignAchievement(int index, String filename, AchievementContext toastCtx) {
        MapRegistry gameData = UApp.instance.gameData;
        MapRegistry.MapLoader t = gameData.findPuzzle(filename);
        if (t == null) return;
        if (t.isSolved()) unlock(index, toastCtx);
    }

    /**
     * Entry 79's progress is the highest investment level, or 0 when there are none.
     */
    public static void updateStreakMax(AchievementContext toastCtx, boolean showToast) {
        int max = 0;
        for (var s : GameState.scoring.investments) if (max < s.level) max = s.level;
        ACHIEVEMENTS[79].progress = max;
        if (showToast) checkProgress(ACHIEVEMENTS[79], toastCtx);
    }

    /**
     * Tasks 13, 14 and 41, once finished, unlock entries 66, 67 and 78.
     */
    public static void checkChefAchievements(AchievementContext toastCtx) {
        if (GameState.scoring.getTask(13).isFinished()) {
            unlock(66, toastCtx);
        }
        if (GameState.scoring.getTask(14).isFinished()) {
            unlock(67, toastCtx);
        }
        if (GameState.scoring.getTask(41).isFinished()) {
            unlock(78, toastCtx);
        }
    }

    /**
     * Entry 76 tracks the current valor value against a target of 10000.
     */
    public static void updateValiant(AchievementContext toastCtx, boolean showToast) {
        int v = GameState.scoring.getValor();
        ACHIEVEMENTS[76].progress = v;
        if (showToast) checkProgress(ACHIEVEMENTS[76], toastCtx);
    }

    /**
     * Counts unlocked entries by checking each array position against the shared bit set.
     */
    static int countUnlocked() {
        int ret = 0;
        for (int ix = 0; ix<ACHIEVEMENTS.length; ix++) {
            if (ACHIEVEMENTS[ix].isUnlocked()) ret++;
        }
        return ret;
    }

    /**
     * Returns the index of the first character after ix that is not an ASCII letter, digit or
     * underscore, or the text length. The character at ix itself is always consumed. For example,
     * "ab_1:x" from 0 returns 4.
     */
    private static int scanIdentifier(String text, int ix) {
        char ch;
        while(++ix<text.length()) {
            ch = text.charAt(ix);
            if ((ch>='A' && ch<='Z') || (ch>='a' && ch<='z') || (ch=='_') || (ch>='0' && ch<='9')) {
                continue;
            }
            return ix;
        }
        return ix;
    }

    /**
     * Expands a small template. Identifiers are looked up as string resources, and the text
     * between them is copied as it is. A colon right after an identifier drops exclamation marks
     * from its string. "idA*idB" puts idB's string into %s of idA's string, and "idA**word" puts
     * the raw word there. Finally %d becomes the target.
     */
    private static String buildText(Context ctx, Resources res, String pk, Achievement achi, String text) throws Exception {
        String ret = "";
        boolean embedded = false; // next identifier is inserted as raw text
        boolean replace = false; // next piece goes into %s
        boolean hasColon = false;
        char ch;
        int ix = 0;
        var curId = "";
        do {
            int ixStart = ix;
            // ixStart holds the identifier's first character. scanIdentifier consumes it, so after
            // a '*' the loop can restart at the identifier without skipping it.
            ix = scanIdentifier(text, ix);
            curId = text.substring(ixStart, ix);
            if (!embedded) {
                // resolve identifier to its string resource
                int nativeId = Spanut.getResourceId(res, curId, pk, "string");
                // A missing resource aborts the whole loadText call, so every identifier must
                // exist as a string resource.
                if (nativeId == 0) throw new Exception("achi strId not found: " + curId);
                curId = ctx.getString(nativeId);
                // The colon is only noted here. skipWord then copies it into the output as literal
                // text.
                if ((ix < text.length() && text.charAt(ix)==':')) {
                    hasColon = true;
                    curId = UApp.stripExclamation(curId);
                }
            }
            if (!replace) ret += curId;
            else {
                // A '*' that has no %s to fill is rejected. replace swaps every %s in the text so
                // far, not just the first.
                if (!ret.contains("%s")) throw new Exception("achi invalid replacer: " + text);
                ret = ret.replace("%s", curId);
                // Both flags clear after one substitution, so each '*' or '**' applies to exactly
                // one following identifier.
                embedded = replace = false;
            }
            if (ix>=text.length()) break;
            ch = text.charAt(ix);
            if (ch=='*') {
                if (text.charAt(++ix)=='*') { embedded = true; ix++; } // '*' substitutes the next id into %s, '**' the next raw word
                replace = true;
                continue;
            }
            ixStart = ix;
            // Copies the literal run up to the next letter or underscore that starts an
            // identifier. This includes spaces, punctuation, digits and %s or %d specifiers.
            ix = skipWord(text, ix);
            curId = text.substring(ixStart, ix);    // copy text up to the next identifier
            ret += curId;
        } while(ix<text.length());
        // A template with %d on an entry without a target is rejected, since 0 would be
        // meaningless there.
        if (ret.contains("%d")) {
            if (achi.target==0) throw new Exception("achi zero total: " + text);
            ret = ret.replace("%d", String.valueOf(achi.target));
        }
        if (hasColon) {
            var locTag = UApp.instance.getLanguageTag();
            // For Japanese and Chinese tags, ": " becomes a full-width colon, but only in texts
            // whose template had a colon after an identifier.
            if (Util.equalsOrBothEmpty(locTag, "ja") || Util.equalsOrBothEmpty(locTag, "zh")) {
                ret = ret.replace(": ", "\uFF1A"); // full-width colon
            }
        }
        return ret;
    }

    /**
     * Both dimensions are compared against size.y; the x component is not read.
     */
    private static boolean fitsIn(MapRegistry.MapLoader t, Util.Point size) {
        return t.width <= size.y && t.height <= size.y;
    }

    // reads the unlock bits when load is set, then builds localized titles and descriptions
    static void loadText(Context ctx, boolean load) throws Exception {
        // With load false, only the text is rebuilt and the in-memory unlock bits are kept.
        if (load) {
            unlockBits.reset();
            unlockBits.low = UApp.instance.getLongPref("ACHIEVEMENTS_BITS", 0);
            unlockBits.high = UApp.instance.getLongPref("ACHIEVEMENTS_BITS2", 0);
        }
        // Each resource is a newline-separated list. The stat list alternates title and "-
        // description" lines. The grouped list holds one title per entry, and the template list
        // names a string resource on the matching line. The pattern list alternates title and
        // description templates.
        String[] i = ctx.getString(R.string.achi1_1b).split("\n");
        String[] k = ctx.getString(R.string.achi1_grouped).split("\n");
        String[] ik = ctx.getString(R.string.achi1_group_template).split("\n");
        String[] p = ctx.getString(R.string.achi_patterns).split("\n");
        // Lines must add up to two per entry. For 82 entries, stat lines plus twice the grouped
        // lines plus pattern lines must equal 164, and the grouped and template lists must be
        // equally long.
        if (i.length + k.length*2 + p.length != ACHIEVEMENTS.length*2 || k.length != ik.length) throw new Exception("achi invalid size");
        // g runs on across the three loops, so the stat, grouped and pattern entries occupy
        // consecutive positions from 0 upward.
        int g = 0, statCount = i.length /2, groupCount = k.length, patternCount = p.length/2;
        for (; g<statCount; g++) {
            ACHIEVEMENTS[g].title = i[g*2].trim();
            String d = i[g*2+1];
            // Description lines must start with "- ". The prefix is removed before trimming.
            if (!d.startsWith("- ")) throw new Exception("achi invalid localization: " + g);
            ACHIEVEMENTS[g].description = d.substring(2).trim();
        }

        Resources res = ctx.getResources();
        String pk = ctx.getPackageName();
        int id;
        String[] sd = ctx.getResources().getStringArray(R.array.puzzle_sd);
        for (int j = 0; j<groupCount; j++, g++) {
            ACHIEVEMENTS[g].title = k[j].trim();

            String ikAch = ik[j].trim();
            id = Spanut.getResourceId(res, ikAch, pk, "string");
            if (id==0) throw new Exception("achi invalid localization: " + g);
            String s = ctx.getString(id);
            // Validates the template before substitution. A target needs a %d, and a theme or size
            // needs a %s.
            if ((ACHIEVEMENTS[g].target!=0 && !s.contains("%d")) || (ACHIEVEMENTS[g].patternType!=0 || ACHIEVEMENTS[g].patternSize!=0) && !s.contains("%s")) {
                throw new Exception("achi invalid format: " + g);
            }
            if (ACHIEVEMENTS[g].patternType!=0 || ACHIEVEMENTS[g].patternSize!=0) {
                if (ACHIEVEMENTS[g].patternType != 0) {
                    int type = ACHIEVEMENTS[g].patternType;
                    // The theme name comes from puzzle_sd through the type's slot in
                    // MapRegistry.puzzleTypes. Without a theme, the size is formatted as NxN, so
                    // entry 26 gets "80x80".
                    int pix = MapRegistry.slotOf(type);
                    s = s.replace("%s", sd[MapRegistry.puzzleTypes[pix].nameIndex]);
                } else s = s.replace("%s", ACHIEVEMENTS[g].patternSize + "x" + ACHIEVEMENTS[g].patternSize);
            }
            if (ACHIEVEMENTS[g].target!=0) s = s.replace("%d", String.valueOf(ACHIEVEMENTS[g].target));
            ACHIEVEMENTS[g].description = s;
        }
        // Titles and descriptions here go through buildText. The title is then passed to
        // GameState.formatTitle, while the description line is used untrimmed.
        for (int j = 0; j<patternCount; j++, g++) {
            Achievement pa = ACHIEVEMENTS[g];
            pa.title = buildText(ctx, res, pk, pa, p[j*2].trim());
            var ddt = p[j*2+1];
            pa.title = GameState.formatTitle(pa.title);
            pa.description = buildText(ctx, res, pk, pa, ddt);
        }
    }

    /**
     * Does nothing unless the helper is both connected and signed in.
     */
    static void syncGooglePlay(BaseAdActivity a, PlayGamesHelper gc) {
        if (!gc.isConnected()) return;  // checking the sign-in status
        if (!gc.isSignedIn()) return;

        boolean dirty = false;
        // One preference long records which entries were already sent, bit by index. That is why
        // only the first 64 entries are looked at.
        long sent = UApp.instance.getLongPref("ACHIEVEMENTS_SENT_GOOGLEPLAY", 0);
        for (int ix = 0; ix<ACHIEVEMENTS.length; ix++) {
            if (ix>=64) break; // sent flags fit in one long
            if (ACHIEVEMENTS[ix].googlePlayId==0 || !ACHIEVEMENTS[ix].isUnlocked()) continue;
            if (((1L << ACHIEVEMENTS[ix].index)&sent)!=0) continue;

            // The sent bit is set only when the helper reports success, so a failed unlock is
            // tried again on the next sync.
            if (gc.unlockAchievement(a, ACHIEVEMENTS[ix].googlePlayId)) {
                sent |= 1L << ACHIEVEMENTS[ix].index;
                dirty = true;
            }
        }
        // The preference is written once after the loop, and only when some bit changed.
        if (dirty) UApp.instance.putLongPref("ACHIEVEMENTS_SENT_GOOGLEPLAY", sent);

        // send cached stats
        if (pending>0) gc.submitScore(a, R.string.achievement_solved_not_perfect, pending);
        if (perfect>0) gc.submitScore(a, R.string.achievement_solved_perfect, perfect);
        if (solved>0) gc.submitScore(a, R.string.achievement_puzzles_solved, solved);
        int total = UApp.instance.getTimedValue("total_score2").getValue();
        if (total>0) gc.submitScore(a, R.string.achievement_total_score, total);

        if (smallShapes >0) gc.submitScore(a, R.string.achievement_small_square_shape, smallShapes);
        if (mediumShapes >0) gc.submitScore(a, R.string.achievement_medium_square_shape, mediumShapes);
        if (largeShapes >0) gc.submitScore(a, R.string.achievement_large_square_shape, largeShapes);
        if (otherShapes >0) gc.submitScore(a, R.string.achievement_other_shape, otherShapes);
    }

    /**
     * Shows one toast for each entry deferred into ctx.unlockBits. It returns early for a null
     * context or when nothing is pending.
     */
    static void showUnlockedToasts(AchievementContext ctx) {
        if (ctx==null || ctx.unlockBits.isEmpty()) return;
        for (int j = 0; j< ACHIEVEMENTS.length; j++) {
            Achievement a = ACHIEVEMENTS[j];
            if (ctx.unlockBits.isSet(a.index)) {
                showToast(a, ctx.context);
            }
        }
    }

    /**
     * Lets a caller defer toasts. unlock records unlocks whose group is in flags into unlockBits,
     * and shows toasts for the other groups only while context is non-null.
     */
    public static class AchievementContext {
        int flags; // groups collected for later instead of toasted
        /**
         * Filled by unlock and read by showUnlockedToasts. It is cleared only by replacing the
         * context object, since reset is never called on it here.
         */
        AchievementBits unlockBits = new AchievementBits();
        Context context;

        public AchievementContext(Context context) {
            this.context = context;
        }
    }

    /**
     * Builds a custom long toast from R.layout.toast with the title and icon, pinned to the
     * top-left corner.
     */
    private static void showToast(Achievement a, Context anyContext) {
        if (anyContext==null) return;
        LayoutInflater inflater = (LayoutInflater) anyContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast, null);

        TextView textView = layout.findViewById(R.id.text);
        textView.setText(a.title);

        // The real icon is loaded even for secret entries, because the toast only appears once the
        // entry is unlocked.
        Bitmap bmIcon = a.loadIcon(true);
        ((ImageView) layout.findViewById(R.id.image_bg)).setImageBitmap(bmIcon);

        Toast toast = new Toast(anyContext);
        toast.setView(layout);

        // The margin is 10 density-independent pixels. For example, density 2.0 gives 20 pixels
        // from the top and left edges.
        int margin = (int)(anyContext.getResources().getDisplayMetrics().density * 10);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, margin, margin);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns the index of the next ASCII letter or underscore after ix, or the text length.
     * Digits and punctuation are passed over. A letter right after '%' does not stop the scan, so
     * ": %d idB" from the colon stops at the 'i' of idB.
     */
    private static int skipWord(String text, int ix) {
        char ch;
        while(++ix<text.length()) {
            ch = text.charAt(ix);
            if ((ch>='A' && ch<='Z') || (ch>='a' && ch<='z') || (ch=='_')) {
                if (text.charAt(ix-1) == '%') { // keep format specifiers like %s / %d
                    continue;
                }
                return ix;
            }
        }
        return ix;
    }
}
