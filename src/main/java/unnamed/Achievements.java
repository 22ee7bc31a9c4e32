/*
 * Tracks the game's achievements using a static table indexed by the AIDX constants, a shared
 * unlock bit set, and routines that turn puzzle-library and city-game state into each entry's
 * progress and percent. recalculateAll zeroes every entry and the solve counters, recounts solved
 * puzzles, and calls the per-feature update helpers with their progress flag off. It then runs
 * updateProgress once over every entry that has a target. updateProgress either computes a
 * percentage or calls unlock, which saves the bit set under two preference keys and then either
 * collects the entry in the caller's UnlockContext or shows a toast. loadAchievementText fills
 * titles and descriptions from string resources, and submitToGooglePlay pushes unlocked entries
 * and solve counters to Play Games.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Used only through static members, so every table, counter and routine here is shared
 * process-wide and all callers read and change the same achievement state.
 */
public abstract class Achievements
{
	/**
	 * Each AIDX constant is a position in the achievements array and a bit in the unlock set. The
	 * table entry at that position must line up, since every lookup indexes the array by these
	 * constants.
	 */
	public static final int AIDX_5X5 = 0;
	public static final int AIDX_SMILE_IN_COLOR = 1;
	public static final int AIDX_AMATEUR = 2;
	public static final int AIDX_PROFESSION = 3;
	public static final int AIDX_MASTER = 4;
	public static final int AIDX_FIFTY_SOLVED = 5;
	public static final int AIDX_HUNDRED_SOLVED = 6;
	public static final int AIDX_500_SOLVED = 7;
	public static final int AIDX_100_COLORED = 8;
	public static final int AIDX_STEP_BY_STEP = 9;
	public static final int AIDX_TERMINATOR = 10;
	public static final int AIDX_THE_GAMER = 11;
	public static final int AIDX_KATANA_MASTER = 12;
	public static final int AIDX_KABUKI_ACTOR = 13;
	public static final int AIDX_DREAM_CAME_TRUE = 14;
	public static final int AIDX_VETERAN = 15;
	public static final int AIDX_700_USER = 16;
	public static final int AIDX_2000_USER = 17;

	// category achievements
	public static final int AIDX_ANIME_EXPERT = 18;
	public static final int AIDX_CATLOVER = 19;
	public static final int AIDX_DRAGONS_AND_MONSTERS = 20;
	
	/**
	 * These four and the three above are counted in recalculateAll by matching a puzzle's rank or
	 * credits against the category value given in their table entry.
	 */
	public static final int AIDX_SOLVER_OF_SUNSETS = 21;
	public static final int AIDX_ROCKET_OF_THE_FUTURE = 22;
	public static final int AIDX_TERRACE_OF_HISTORY = 23;
	public static final int AIDX_PIRATE_OF_THE_SEVEN_SEAS = 24;

	// size achievements
	public static final int AIDX_5X5_EXPERT = 25;
	public static final int AIDX_JUMBO_MASTER = 26;
	public static final int AIDX_TRUE_ACHIEVEMENT = 27;

	/**
	 * R1 to R6 all take solvedTotal as progress in recalculateAll, so they unlock in turn as that
	 * one count grows.
	 */
	public static final int AIDX_R1 = 28;
	public static final int AIDX_R2 = 29;
	public static final int AIDX_R3 = 30;
	public static final int AIDX_R4 = 31;
	public static final int AIDX_R5 = 32;
	public static final int AIDX_R6 = 33;

	/**
	 * Completed through updateNonogramProgress on the "tutorial" category rather than through a
	 * progress count, and listed first in achievementOrder.
	 */
	public static final int AIDX_LEARNING_CURVE = 34;

	// city achievements
	public static final int AIDX_G_LVL10 = 35;
	public static final int AIDX_G_LVL30 = 36;
	public static final int AIDX_G_LVL50 = 37;
	public static final int AIDX_G_LVL80 = 38;
	public static final int AIDX_G_KNOWLEDGE = 39;
	public static final int AIDX_G_BUILD1 = 40;
	public static final int AIDX_G_BUILD2 = 41;
	public static final int AIDX_G_BUILD3 = 42;
	public static final int AIDX_G_MOSAIC1 = 43;
	public static final int AIDX_G_MOSAIC2 = 44;
	public static final int AIDX_G_LOOT1 = 45;
	public static final int AIDX_G_LOOT2 = 46;
	public static final int AIDX_G_LOOT3 = 47;
	public static final int AIDX_G_LOOT4 = 48;
	public static final int AIDX_G_MONTH = 49;
	public static final int AIDX_G_WANTED = 50;
	public static final int AIDX_G_FAN = 51;
	public static final int AIDX_G_ARROWS = 52;
	public static final int AIDX_G_CHARCOAL = 53;
	public static final int AIDX_G_BEAM = 54;
	public static final int AIDX_G_STEEL = 55;
	public static final int AIDX_G_GUNPOWDER = 56;
	public static final int AIDX_G_KATANA = 57;
	public static final int AIDX_G_BOMB = 58;
	public static final int AIDX_G_RAM = 59;
	public static final int AIDX_G_EXPED = 60;
	public static final int AIDX_G_COFFEE = 61;
	public static final int AIDX_G_ARTIFACTS = 62;
	public static final int AIDX_G_SHIP = 63;

	/**
	 * Progress for these comes from city game state through the update helpers. Several unlock
	 * directly from unlockSpecialPuzzles or updateWantedProgress instead.
	 */
	public static final int AIDX_D_FARMER = 64;
	public static final int AIDX_D_CHEF = 65;
	public static final int AIDX_D_SPICY = 66;
	public static final int AIDX_D_SILK = 67;
	public static final int AIDX_D_AIRWOLF = 68;
	public static final int AIDX_D_STEAM = 69;
	public static final int AIDX_D_TECH = 70;
	public static final int AIDX_D_DUNGEON = 71;
	public static final int AIDX_D_CHAMPION = 72;
	public static final int AIDX_D_CHAMPIONS = 73;
	public static final int AIDX_D_CRAFTIFACTS = 74;
	public static final int AIDX_D_HEN = 75;
	public static final int AIDX_D_VALIANT = 76;
	public static final int AIDX_D_ARMOR = 77;
	public static final int AIDX_D_FOREST = 78;
	public static final int AIDX_D_INVEST = 79;
	public static final int AIDX_D_PETS = 80;
	public static final int AIDX_D_TRAIN = 81;
	public static final int AIDX_D_CHEESE = 82;
	public static final int AIDX_D_ECLIPE = 83;
	public static final int AIDX_D_MISO = 84;
	public static final int AIDX_D_AMAZAKE = 85;
	public static final int AIDX_D_ACCEL = 86;
	public static final int AIDX_D_PHARAOH = 87;

	/**
	 * Must stay one past the highest AIDX constant. loadAchievementText checks its text resources
	 * against COUNT*2 lines, and submitToGooglePlay loops up to it.
	 */
	public static final int COUNT = AIDX_D_PHARAOH + 1;

	/**
	 * Entries use two constructor forms: one ends with a string resource id or 0, the other
	 * carries the category value matched in recalculateAll and the side length (5 or 80) counted
	 * there. Each entry's position must equal its AIDX constant.
	 */
	public static final Achievement[] achievements =
	{
		new Achievement(1, 0, "a_5x5", false, true, 0, R.string.achievement_5x5_expert),
		new Achievement(1, 1, "a_smile", false, true, 0, R.string.achievement_smile_in_color),
		new Achievement(1, 2, "a_amateur", false, true, 10000, R.string.achievement_amateur),
		new Achievement(1, 3, "a_pro", false, true, 50000, R.string.achievement_professional),
		new Achievement(1, 4, "a_master", false, true, 100000, R.string.achievement_master),
		new Achievement(1, 5, "a_50", false, true, 50, R.string.achievement_50_nonograms),
		new Achievement(1, 6, "a_100", false, true, 100, R.string.achievement_100_nonograms),
		new Achievement(1, 7, "a_500", false, true, 500, R.string.achievement_500_nonograms),
		new Achievement(1, 8, "a_100color", false, true, 100, R.string.achievement_100_colors),
		new Achievement(1, 9, "a_steps", false, true, 5, R.string.achievement_step_by_step),

		new Achievement(1, 10, "a_terminator", false, true, 10, R.string.achievement_terminator),
		new Achievement(1, 11, "a_gamer", false, true, 30, R.string.achievement_the_gamer),
		new Achievement(1, 12, "a_katana", true, false, 0, R.string.achievement_katana_master),
		new Achievement(1, 13, "a_kabuki", true, false, 0, R.string.achievement_kabuki_actor),
		new Achievement(1, 14, "a_dream", true, false, 0, R.string.achievement_dream_came_true),
		new Achievement(1, 15, "a_veteran", false, true, 1000, R.string.achievement_veteran_of_1000_nonograms),
		new Achievement(1, 16, "a_700user", false, true, 700, R.string.achievement_700_user_nonograms),
		new Achievement(1, 17, "a_2000user", false, true, 2000, R.string.achievement_2000_user_nonograms),

		new Achievement(18, 500, 6, 0, "a_anime"),
		new Achievement(19, 500, 23, 0, "a_cats"),
		new Achievement(20, 150, 15, 0, "a_dragons"),
		new Achievement(21, 150, 37, 0, "a_sunset"),
		new Achievement(22, 150, 36, 0, "a_space"),
		new Achievement(23, 150, 4, 0, "a_japan"),
		new Achievement(24, 100, 18, 0, "a_pirate"),

		new Achievement(25, 500, 0, 5, "a_mini"),
		new Achievement(26, 500, 0, 80, "a_maxi"),

		new Achievement(1, 27, "a_true", false, true, 1500, 0),

		new Achievement(1, 28, "a_r1", false, true, 5000, 0),
		new Achievement(1, 29, "a_r2", false, true, 10000, 0),
		new Achievement(1, 30, "a_r3", false, true, 15000, 0),
		new Achievement(1, 31, "a_r4", false, true, 20000, 0),
		new Achievement(1, 32, "a_r5", false, true, 25000, 0),
		new Achievement(1, 33, "a_r6", false, true, 30000, 0),
		new Achievement(1, 34, "a_tutor", false, true, 0, 0),

		// city achievements
		new Achievement(2, 35, "a_lvl10", false, true, 10, 0),
		new Achievement(2, 36, "a_lvl30", false, true, 30, 0),
		new Achievement(2, 37, "a_lvl50", false, true, 50, 0),
		new Achievement(2, 38, "a_lvl80", false, true, 80, 0),
		new Achievement(2, 39, "a_g_knowledge", false, true, 7, 0),
		new Achievement(2, 40, "a_g_build1", false, false, 0, 0),
		new Achievement(2, 41, "a_g_build2", false, true, 0, 0),
		new Achievement(2, 42, "a_g_build3", false, true, 0, 0),
		new Achievement(2, 43, "a_g_mosaic1", false, false, 1, 0),
		new Achievement(2, 44, "a_g_mosaic2", false, true, 10, 0),
		new Achievement(2, 45, "a_g_loot1", false, true, 1000, 0),
		new Achievement(2, 46, "a_g_loot2", false, true, 30, 0),

		new Achievement(2, 47, "a_g_loot3", false, true, 50, 0),
		new Achievement(2, 48, "a_g_loot4", false, true, 50, 0),
		new Achievement(2, 49, "a_g_month", false, true, 30, 0),
		new Achievement(2, 50, "a_g_wanted", false, true, 40, 0),

		new Achievement(2, 51, "a_g_fan", false, false, 0, 0),
		new Achievement(2, 52, "a_g_arrows", false, false, 0, 0),
		new Achievement(2, 53, "a_g_charcoal", false, false, 0, 0),
		new Achievement(2, 54, "a_g_beam", false, false, 0, 0),
		new Achievement(2, 55, "a_g_steel", false, false, 0, 0),
		new Achievement(2, 56, "a_g_gunpowder", false, false, 0, 0),
		new Achievement(2, 57, "a_g_katana", false, false, 0, 0),
		new Achievement(2, 58, "a_g_bomb", false, false, 0, 0),
		new Achievement(2, 59, "a_g_ram", false, false, 0, 0),

		new Achievement(2, 60, "a_g_exped", false, true, 20, 0),
		new Achievement(2, 61, "a_g_coffee", false, true, 500, 0),

		new Achievement(2, 62, "a_g_artifacts", false, true, 20, 0),
		new Achievement(2, 63, "a_g_ship", false, true, 10, 0),

		new Achievement(2, 64, "a_d_farmer", false, true, 5, 0),
		new Achievement(2, 65, "a_d_chef", false, true, 0, 0),

		new Achievement(2, 66, "a_d_spicy", false, false, 0, 0),
		new Achievement(2, 67, "a_d_silk", false, false, 0, 0),
		new Achievement(2, 68, "a_d_airwolf", true, true, 20, 0),
		new Achievement(2, 69, "a_d_steam", false, false, 0, 0),
		new Achievement(2, 70, "a_d_tech", false, true, 20, 0),
		new Achievement(2, 71, "a_d_dungeon", false, false, 0, 0),
		new Achievement(2, 72, "a_d_champion", false, false, 0, 0),
		new Achievement(2, 73, "a_d_champions", false, true, 3, 0),

		new Achievement(2, 74, "a_d_craftifacts", false, true, 20, 0),
		new Achievement(2, 75, "a_d_hen", false, true, 500, 0),
		new Achievement(2, 76, "a_d_valiant", false, true, 10000, 0),
		new Achievement(2, 77, "a_d_armor", true, false, 0, 0),
		new Achievement(2, 78, "a_d_forest", true, false, 0, 0),
		new Achievement(2, 79, "a_d_invest", true, true, 10, 0),
		new Achievement(2, 80, "a_d_pets", false, false, 0, 0),
		new Achievement(2, 81, "a_d_train", true, true, 10, 0),
		new Achievement(2, 82, "a_d_cheese", true, false, 0, 0),

		new Achievement(2, 83, "a_d_eclipse", true, false, 0, 0),
		new Achievement(2, 84, "a_d_miso", true, false, 0, 0),
		new Achievement(2, 85, "a_d_amazake", true, false, 0, 0),

		new Achievement(2, 86, "a_d_accel", true, false, 0, 0),
		new Achievement(2, 87, "a_d_pharaoh", true, false, 0, 0),
	};

	/**
	 * Static initialisers run in textual order, so the table already exists here. This block sets
	 * a locked key on two entries and marks two others hidden, addressing each by its AIDX
	 * constant.
	 */
	static
	{
		achievements[AIDX_G_ARTIFACTS].lockedKey = "a_g_artifacts_locked";
		achievements[AIDX_D_SPICY].hidden = true;
		achievements[AIDX_D_SILK].hidden = true;
		achievements[AIDX_D_CRAFTIFACTS].lockedKey = "a_d_craftifacts_locked";
	}

	// display order of the achievements
	public static final int[] achievementOrder =
	{
			AIDX_LEARNING_CURVE, AIDX_5X5, AIDX_SMILE_IN_COLOR, AIDX_AMATEUR, AIDX_PROFESSION, AIDX_MASTER,
			AIDX_FIFTY_SOLVED, AIDX_HUNDRED_SOLVED, AIDX_500_SOLVED, AIDX_100_COLORED, AIDX_STEP_BY_STEP,
			AIDX_TERMINATOR, AIDX_THE_GAMER, AIDX_KATANA_MASTER, AIDX_KABUKI_ACTOR, AIDX_DREAM_CAME_TRUE,
			AIDX_VETERAN, AIDX_700_USER, AIDX_2000_USER, AIDX_ANIME_EXPERT, AIDX_CATLOVER,
			AIDX_DRAGONS_AND_MONSTERS, AIDX_SOLVER_OF_SUNSETS, AIDX_ROCKET_OF_THE_FUTURE,
			AIDX_TERRACE_OF_HISTORY, AIDX_PIRATE_OF_THE_SEVEN_SEAS,

			AIDX_5X5_EXPERT, AIDX_JUMBO_MASTER, AIDX_TRUE_ACHIEVEMENT,

			AIDX_R1, AIDX_R2, AIDX_R3, AIDX_R4, AIDX_R5, AIDX_R6,

			AIDX_G_LVL10, AIDX_G_LVL30, AIDX_G_LVL50, AIDX_G_LVL80,
			AIDX_G_KNOWLEDGE, AIDX_G_BUILD1, AIDX_G_BUILD2, AIDX_G_BUILD3,
			AIDX_G_MOSAIC1, AIDX_G_MOSAIC2, AIDX_G_LOOT1, AIDX_G_LOOT2, AIDX_G_LOOT3,
			AIDX_G_LOOT4, AIDX_G_MONTH, AIDX_G_WANTED, AIDX_G_FAN, AIDX_G_ARROWS,
			AIDX_G_CHARCOAL, AIDX_G_BEAM, AIDX_G_STEEL, AIDX_G_GUNPOWDER, AIDX_G_KATANA,
			AIDX_G_BOMB, AIDX_G_RAM, AIDX_G_EXPED, AIDX_G_COFFEE, AIDX_G_SHIP, AIDX_G_ARTIFACTS,

			AIDX_D_FARMER, AIDX_D_HEN, AIDX_D_CHEF, AIDX_D_SPICY, AIDX_D_SILK, AIDX_D_AIRWOLF,
			AIDX_D_STEAM, AIDX_D_TECH, AIDX_D_DUNGEON, AIDX_D_CHAMPION, AIDX_D_VALIANT,
			AIDX_D_CHAMPIONS, AIDX_D_PETS, AIDX_D_ARMOR, AIDX_D_MISO, AIDX_D_AMAZAKE,
			AIDX_D_CHEESE, AIDX_D_FOREST, AIDX_D_CRAFTIFACTS, AIDX_D_INVEST, AIDX_D_TRAIN,
			AIDX_D_PHARAOH, AIDX_D_ECLIPE, AIDX_D_ACCEL,
	};

	/**
	 * Shared unlock state. unlock sets bits here and saves both halves, and loadAchievementText
	 * with forceReload reads them back from the same preference keys.
	 */
	public static final AchievementBits bits = new AchievementBits();

	/**
	 * An entry with a zero target is left untouched, so any percent it needs must be set by its
	 * caller. At or past the target it unlocks. Below the target, integer division applies:
	 * progress 7 of target 30 gives 700/30 = 23, and progress 0 gives 0.
	 */
	public static void updateProgress(Achievement e, UnlockContext ctx)
	{
		int max = e.target;
		if (max == 0) return;
		int v = e.progress;
		if (v >= max)
		{
			unlock(e.index, ctx);
			return;
		}
		e.percent = v == 0 ? 0 : 100 * v / max;
	}

	/**
	 * Scans every building to derive the BUILD measures and the owned-upgrade total, then counts
	 * the train value from one ally. The BUILD entries unlock or get their percent here whatever
	 * the flag; the flag only decides whether TECH and TRAIN are checked now.
	 */
	public static void updateGameStats(UnlockContext ctx, boolean updateProgressFlag)
	{
		Game2 g = Game2.instance;
		Building[] cells = g.cells;
		int emptyLevels = 0;
		int emptyStages = 0;
		int firstLevels = 0;
		int firstStages = 0;

		int upgrades = 0;
		for (Building building : cells)
		{
			BuildingLevel[] levels = building.levels;
			int count = building.count;

			// Only buildings with level data beyond their current count take part in the build
			// measures; a building whose levels are all used adds nothing to them.
			if (levels != null && levels.length > count)
			{
				// A building with no prerequisites feeds BUILD3: its remaining levels add to
				// firstLevels, and any stage beyond count adds to firstStages.
				if (building.prereqA == 0 && building.prereqB == 0)
				{
					firstLevels += levels.length - count;
					if (building.stage > count) firstStages += building.stage - count;
				}
				// A building with none built yet adds one to emptyLevels, and adds one stage only
				// once its stage has moved past zero.
				if (count == 0)
				{
					emptyLevels++;
					if (building.stage > count) emptyStages++;
				}
			}
			upgrades += building.countOwnedUpgrades(false);
		}

		Achievement[] achievements = Achievements.achievements;

		if (emptyLevels > 0)
		{
			if (emptyStages > 0) unlock(AIDX_G_BUILD1, ctx);
			// BUILD2's percent is written directly on a fixed scale of ten, so 4 such stages give
			// 100*4/10 = 40.
			if (emptyStages >= 10) unlock(AIDX_G_BUILD2, ctx);
			else achievements[AIDX_G_BUILD2].percent = 100 * emptyStages / 10;
		}

		if (firstLevels > 0)
		{
			// For example, 3 stages reached over 12 remaining levels gives percent 25; equal or
			// more stages unlocks BUILD3.
			if (firstStages >= firstLevels) unlock(AIDX_G_BUILD3, ctx);
			else achievements[AIDX_G_BUILD3].percent = 100 * firstStages / firstLevels;
		}

		achievements[AIDX_D_TECH].progress = upgrades;

		// Starts from the ally's stage and adds one per owned product slot, scanning up to and
		// including the slot whose themeColor is 8. A null products array counts no slots.
		Building npc = g.allies[28];
		int owned = npc.stage;
		ItemDescriptor[] slots = npc.products;
		for (ItemDescriptor slot : slots != null ? slots : new ItemDescriptor[0])
		{
			if (npc.isOwned(slot.themeColor)) owned++;
			if (slot.themeColor == 8) break;
		}
		achievements[AIDX_D_TRAIN].progress = owned;

		if (updateProgressFlag)
		{
			updateProgress(achievements[AIDX_D_TECH], ctx);
			updateProgress(achievements[AIDX_D_TRAIN], ctx);
		}
	}

	/**
	 * FARMER takes the farming level derived from farming experience, and HEN takes a tertiary
	 * window count. CHEF is handled directly as a level ratio, and a zero maximum cooking level
	 * leaves it untouched.
	 */
	public static void updateSolveProgress(UnlockContext ctx, boolean updateProgressFlag)
	{
		Achievement[] achievements = Achievements.achievements;
		Achievement e;
		Game2 g;

		e = achievements[AIDX_D_FARMER];
		g = Game2.instance;
		int coffee = g.getFarmingExp();
		e.progress = Game2.farmingLevel(coffee);

		e = achievements[AIDX_D_HEN];
		e.progress = g.stats.tertiaryWindow.getCount(178);

		e = achievements[AIDX_D_CHEF];
		int level = g.getCookingLevel();
		int total = g.getMaxCookingLevel();
		if (total != 0)
		{
			// For example, cooking level 2 of 5 gives percent 40, and reaching 5 unlocks CHEF at
			// once even when updateProgressFlag is false.
			if (level >= total) unlock(e.index, ctx);
			else e.percent = level == 0 ? 0 : 100 * level / total;
		}

		if (updateProgressFlag)
		{
			updateProgress(achievements[AIDX_D_FARMER], ctx);
			updateProgress(achievements[AIDX_D_HEN], ctx);
		}
	}

	/**
	 * All four level entries share g.bonus as progress, so with the flag set one call can unlock
	 * several of them together.
	 */
	public static void updateLevelProgress(UnlockContext ctx, boolean updateProgressFlag)
	{
		Game2 g = Game2.instance;
		int level = g.bonus;
		Achievement[] achievements = Achievements.achievements;
		achievements[AIDX_G_LVL10].progress = level;
		achievements[AIDX_G_LVL30].progress = level;
		achievements[AIDX_G_LVL50].progress = level;
		achievements[AIDX_G_LVL80].progress = level;
		if (updateProgressFlag)
		{
			updateProgress(achievements[AIDX_G_LVL10], ctx);
			updateProgress(achievements[AIDX_G_LVL30], ctx);
			updateProgress(achievements[AIDX_G_LVL50], ctx);
			updateProgress(achievements[AIDX_G_LVL80], ctx);
		}
	}

	/**
	 * Takes the highest exp among ship types only when ally 15 has a stage above zero. Otherwise,
	 * or when there are no ship types, -1 is passed to ShipType.levelFor.
	 */
	public static void updateHighestLevel(UnlockContext ctx, boolean updateProgressFlag)
	{
		Game2 g = Game2.instance;
		int maxTier = g.allies[15].stage;
		int levels = -1;
		if (maxTier > 0)
		{
			// the shipyard's voyage types: the most experienced one
			ShipType[] materials = g.shipTypes;
			for (ShipType mat : materials)
			{
				int level = mat.exp;
				if (levels < level) levels = level;
			}
		}
		Achievement[] achievements = Achievements.achievements;
		achievements[AIDX_G_SHIP].progress = ShipType.levelFor(levels);
		if (updateProgressFlag)
		{
			updateProgress(achievements[AIDX_G_SHIP], ctx);
		}
	}

	/**
	 * Progress is the sum of every booster's level, not the highest one; an empty booster array
	 * gives 0.
	 */
	public static void updateKnowledgeProgress(UnlockContext ctx, boolean updateProgressFlag)
	{
		int level = 0;
		Booster[] boosters = Game2.instance.boosters;
		for (Booster booster : boosters)
		{
			level += booster.level;
		}
		Achievement e = achievements[AIDX_G_KNOWLEDGE];
		e.progress = level;
		if (updateProgressFlag)
		{
			updateProgress(e, ctx);
		}
	}

	/**
	 * Walks each familiar group once. level3 counts groups at level 21 or more, and unique keeps
	 * the largest number of companions at level 3 or higher found in any single group. Unlike the
	 * other helpers, it always runs updateProgress on CHAMPIONS.
	 */
	public static void updateWantedProgress(UnlockContext ctx)
	{
		int level3 = 0;
		int unique = 0;
		FamiliarGroup[] groups = Game2.instance.cellCounts;
		for (FamiliarGroup group : groups)
		{
			int maxLevel = group.level;
			ArrayList<BuildingRef> units = group.companions;
			// This check comes before the empty test, so a group with no companions still counts
			// toward level3.
			if (maxLevel >= 21) level3++;
			if (units.isEmpty()) continue;

			int subTotal = 0;
			for (BuildingRef unit : units)
			{
				if (unit.level >= 3) subTotal++;
			}
			if (unique < subTotal) unique = subTotal;
		}

		if (level3 >= 1) unlock(AIDX_D_CHAMPION, ctx);
		Achievement e = achievements[AIDX_D_CHAMPIONS];
		e.progress = level3;
		updateProgress(e, ctx);
		// The three companions must sit in the same group; three spread across different groups do
		// not unlock PETS.
		if (unique >= 3) unlock(AIDX_D_PETS, ctx);

	}

	/**
	 * Rebuilds progress from scratch but never clears unlock bits, so entries already unlocked
	 * stay unlocked. The reset must come first because later steps increment progress with ++ and
	 * assume it starts at zero.
	 */
	public static void recalculateAll(UnlockContext ctx)
	{
		for (Achievement e : achievements)
		{
			e.percent = 0;
			e.progress = 0;
		}

		PuzzleLibrary lib = UApp.instance.library;

		// The static counters are zeroed here because the loop below only increments them;
		// submitToGooglePlay later reads several of them.
		solvedTotal = solvedBlackAndWhite = solvedColored = solvedSpecial = solvedStandard = startedCount = completedSets = 0;
		solvedSmall = solvedMedium = solvedBig = solvedHuge = 0;
		solvedHinted = solvedRandom = solvedTimed = solvedEndless = 0;

		ArrayList<FolderItem2> categories = lib.catList;
		for (FolderItem2 cat : categories)
		{
			boolean isFolder = cat instanceof FolderItem;
			boolean completed;
			// Only a category that is not a folder, not a DwlCategory and not expanded counts as
			// started and can become a completed set. A DwlCategory that is not expanded still has
			// its puzzles counted below but never adds to completedSets.
			if (!isFolder && !(cat instanceof DwlCategory) && !cat.expanded)
			{
				startedCount++;
				completed = true;
			}
			else
			{
				completed = false;
			}

			if (!isFolder && !cat.expanded)
			{
				ArrayList<BaseGame> problems = cat.cells;
				for (BaseGame problem : problems)
				{
					// a set counts as completed only when every puzzle in it is solved
					if (!problem.isMulti())
					{
						completed = false;
						continue;
					}

					// From here the puzzle counts as solved: it adds to solvedTotal and to exactly
					// one of the colored or black-and-white counts.
					solvedTotal++;
					if (problem.isPremultiplied()) solvedColored++;
					else solvedBlackAndWhite++;
					// MapEntry2 puzzles count as special and skip the rated branch, so they never
					// add to solvedStandard or to a category achievement.
					if (problem instanceof MapEntry2) solvedSpecial++;
					else if (problem.isRated())
					{
						solvedStandard++;
						int r1 = problem.getRank();
						int r2 = problem.getCredits();
						// These values match the category values in the entries at positions 18 to
						// 24, so change both together. A puzzle matching in rank, credits or both
						// adds one.
						if (CommonUtils.equalsAny(6, r1, r2)) achievements[AIDX_ANIME_EXPERT].progress++;
						if (CommonUtils.equalsAny(23, r1, r2)) achievements[AIDX_CATLOVER].progress++;
						if (CommonUtils.equalsAny(15, r1, r2)) achievements[AIDX_DRAGONS_AND_MONSTERS].progress++;
						if (CommonUtils.equalsAny(37, r1, r2)) achievements[AIDX_SOLVER_OF_SUNSETS].progress++;
						if (CommonUtils.equalsAny(36, r1, r2)) achievements[AIDX_ROCKET_OF_THE_FUTURE].progress++;
						if (CommonUtils.equalsAny(4, r1, r2)) achievements[AIDX_TERRACE_OF_HISTORY].progress++;
						if (CommonUtils.equalsAny(18, r1, r2)) achievements[AIDX_PIRATE_OF_THE_SEVEN_SEAS].progress++;
					}

					int w = problem.width;
					int h = problem.height;
					if (w > 0 && h > 0)
					{
						Util.Point[] ranges = PuzzleColors.ranges;
						// The buckets are exclusive and both sides must fit a bound, so the larger
						// side decides the bucket. A puzzle beyond ranges[3].y on either side
						// counts as huge.
						if (w <= ranges[1].y && h <= ranges[1].y) solvedSmall++;
						else if (w <= ranges[2].y && h <= ranges[2].y) solvedMedium++;
						else if (w <= ranges[3].y && h <= ranges[3].y) solvedBig++;
						else solvedHuge++;

						// Only exact squares count, 5x5 and 80x80, the same sizes given in the two
						// size entries of the table.
						if (w == 5 && h == 5) achievements[AIDX_5X5_EXPERT].progress++;
						else if (w == 80 && h == 80) achievements[AIDX_JUMBO_MASTER].progress++;
					}

					int baseType = problem.getBaseType();
					// The base type picks at most one of the endless, hinted, random and timed
					// counters; any other type counts in none.
					if (baseType == 8) solvedEndless++;
					else if (baseType == 3 || baseType == 11) solvedHinted++;
					else if (baseType == 12) solvedRandom++;
					else if (baseType == 6 || baseType == 7) solvedTimed++;
				}
			}
			if (completed) completedSets++;
		}

		// Each solved counter feeds several entries at once, and the final loop checks each entry
		// against its own target.
		achievements[AIDX_FIFTY_SOLVED].progress = solvedTotal;
		achievements[AIDX_HUNDRED_SOLVED].progress = solvedTotal;
		achievements[AIDX_500_SOLVED].progress = solvedTotal;
		achievements[AIDX_VETERAN].progress = solvedTotal;
		achievements[AIDX_700_USER].progress = solvedStandard;
		achievements[AIDX_2000_USER].progress = solvedStandard;
		achievements[AIDX_100_COLORED].progress = solvedColored;

		achievements[AIDX_TRUE_ACHIEVEMENT].progress = solvedEndless;
		achievements[AIDX_R1].progress = solvedTotal;
		achievements[AIDX_R2].progress = solvedTotal;
		achievements[AIDX_R3].progress = solvedTotal;
		achievements[AIDX_R4].progress = solvedTotal;
		achievements[AIDX_R5].progress = solvedTotal;
		achievements[AIDX_R6].progress = solvedTotal;

		achievements[AIDX_STEP_BY_STEP].progress = completedSets;
		achievements[AIDX_TERMINATOR].progress = completedSets;

		// One stored total score feeds amateur, professional and master alike.
		int score = UApp.instance.getCounter("total_score2").getValue();
		achievements[AIDX_AMATEUR].progress =
				achievements[AIDX_PROFESSION].progress =
						achievements[AIDX_MASTER].progress = score;

		// These three unlock or set their percent directly from how much of a named category is
		// solved, not through a target.
		updateNonogramProgress(AIDX_5X5, "5x5", ctx);
		updateNonogramProgress(AIDX_SMILE_IN_COLOR, "color_intro", ctx);
		updateNonogramProgress(AIDX_LEARNING_CURVE, "tutorial", ctx);

		FolderItem2 oitem_fantasy = lib.catByName.get("fantasy_rpg");
		// If the fantasy_rpg category is missing, THE_GAMER keeps the progress of 0 set by the
		// reset.
		if (oitem_fantasy != null) achievements[AIDX_THE_GAMER].progress = oitem_fantasy.countSolved();

		// Unlocks only when the named puzzle exists and counts as solved; a puzzle that is not
		// found is ignored.
		unlockIfSolved(AIDX_KATANA_MASTER, "30_50/katana", ctx);

		unlockIfSolved(AIDX_KABUKI_ACTOR, "30_50/kabuki", ctx);

		unlockIfSolved(AIDX_DREAM_CAME_TRUE, "belko61_color_p2/068", ctx);

		Game2 g = Game2.instance;
		{
			Achievement e43 = achievements[AIDX_G_MOSAIC1];

			// Both mosaic entries share the count of finished mosaics.
			int hiddenColumns = g.mosaicsDone;
			CounterState stats = g.stats;
			e43.progress = hiddenColumns;
			achievements[AIDX_G_MOSAIC2].progress = hiddenColumns;

			Inventory settings = stats.secondaryWindow;
			achievements[AIDX_G_LOOT1].progress = settings.getCount(1);
			achievements[AIDX_G_LOOT2].progress = settings.getCount(2);
			achievements[AIDX_G_LOOT3].progress = settings.getCount(38);
			achievements[AIDX_G_LOOT4].progress = settings.getCount(37);
			achievements[AIDX_G_COFFEE].progress = settings.getCount(40);

			achievements[AIDX_G_MONTH].progress = stats.pageTotal;
			achievements[AIDX_G_WANTED].progress = stats.pageCursor;

			achievements[AIDX_G_EXPED].progress = stats.stateWord;

			int artifacts = 0;
			// Artifacts are bits 0 to 19 of the game's bit set, and updateCraftifactsProgress
			// counts bits 20 to 39, so the two ranges stay apart.
			for (int i = 0; i < 20; i++)
			{
				if (Game2.instance.isBitSet(i)) artifacts++;
			}
			achievements[AIDX_G_ARTIFACTS].progress = artifacts;
		}

		// With the flag false, these helpers only write progress for their flagged entries and
		// leave the target checks to the loop at the end. Unlocks they make directly still happen.
		updateLevelProgress(ctx, false);
		updateKnowledgeProgress(ctx, false);
		updateGameStats(ctx, false);
		updateHighestLevel(ctx, false);

		achievements[AIDX_D_AIRWOLF].progress = g.stats.sumOutputs();

		updateSolveProgress(ctx, false);
		unlockSpecialPuzzles(ctx);
		// Runs updateProgress on CHAMPIONS itself and may unlock CHAMPION and PETS directly.
		updateWantedProgress(ctx);
		updateCraftifactsProgress(ctx, false);
		achievements[AIDX_D_VALIANT].progress = g.stats.goldGained;
		updateSizeProgress(ctx, false);

		// An entry with a zero target is skipped here, just as updateProgress would skip it
		// anyway.
		for (Achievement e : achievements)
		{
			if (e.target == 0) continue;
			updateProgress(e, ctx);
		}
	}

	/**
	 * A missing category returns with nothing changed, and an empty one leaves percent as it is.
	 * For example, 3 of 8 solved gives 100*3/8 = 37, and 8 of 8 unlocks.
	 */
	public static void updateNonogramProgress(int aidx, String key, UnlockContext ctx)
	{
		FolderItem2 oitem = UApp.instance.library.catByName.get(key);
		if (oitem == null) return;
		int solved = oitem.countSolved();
		int total = oitem.cells.size();

		Achievement e = achievements[aidx];
		if (total != 0)
		{
			if (solved >= total) unlock(e.index, ctx);
			else e.percent = solved == 0 ? 0 : 100 * solved / total;
		}
	}

	/**
	 * Counts the set bits from 20 to 39 in the game's bit set, keeping clear of the artifact bits
	 * 0 to 19 counted in recalculateAll.
	 */
	public static void updateCraftifactsProgress(UnlockContext ctx, boolean updateProgressFlag)
	{
		int artifacts = 0;
		for (int i = 0; i < 20; i++)
		{
			if (Game2.instance.isBitSet(20 + i)) artifacts++;
		}
		Achievement e = achievements[AIDX_D_CRAFTIFACTS];
		e.progress = artifacts;
		if (updateProgressFlag)
		{
			updateProgress(e, ctx);
		}
	}

	/**
	 * Suits achievements tied to one puzzle key. Because unlock ignores repeats, calling this
	 * again after the unlock changes nothing.
	 */
	public static void unlockIfSolved(int aidx, String key, UnlockContext ctx)
	{
		PuzzleLibrary lib = UApp.instance.library;
		BaseGame problem = lib.findPuzzle(key);
		if (problem != null && problem.isMulti())
		{
			unlock(aidx, ctx);
		}
	}

	/**
	 * Stores the highest level among the active skills as INVEST progress; an empty skill array
	 * gives 0.
	 */
	public static void updateSizeProgress(UnlockContext ctx, boolean updateProgressFlag)
	{
		int level = 0;
		Booster[] skills = Game2.instance.activeSkills;
		for (Booster cursor : skills)
		{
			int t = cursor.level;
			if (level < t) level = t;
		}
		Achievement e = achievements[AIDX_D_INVEST];
		e.progress = level;
		if (updateProgressFlag)
		{
			updateProgress(e, ctx);
		}
	}

	/**
	 * Each code is looked up in the game, and its achievement unlocks when GridCell.isDone accepts
	 * the result. unlock ignores repeats, so calling this often is harmless.
	 */
	public static void unlockSpecialPuzzles(UnlockContext ctx)
	{
		Game2 g = Game2.instance;

		int culx;

		culx = 13;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_SPICY, ctx);
		culx = 14;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_SILK, ctx);

		culx = 41;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_FOREST, ctx);

		culx = 70;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_PHARAOH, ctx);

		culx = 51;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_ECLIPE, ctx);

		culx = 59;
		if (GridCell.isDone(g.findByCode(culx))) unlock(AIDX_D_ACCEL, ctx);

	}

	/**
	 * Builds a text from a format of string resource names; "*" starts a name whose text replaces
	 * the "%s" of the text built so far, "**" does so with literal text, and ":" after a name marks a label.
	 */
	public static String formatAchievementText(UApp ctx,
			Resources r,
			String appPackage,
			Achievement e,
			String format
	) throws Exception
	{
		// For example, "k_a*k_b" takes the text of k_a, then the '*' arms replacement and the text
		// of k_b replaces the %s in it. "k_a**word" puts the literal word in place of %s instead.
		String text = "";
		int offset = 0, start = 0;
		boolean appended = false;
		boolean nocase = false;
		boolean localized = false;
		do
		{
			// Scans a name made of letters, digits and underscores. Because the scan starts at
			// start+1, the first character always belongs to the segment.
			for (offset = start + 1; offset < format.length(); offset++)
			{
				char ch = format.charAt(offset);
				if (ch < 'A' || ch > 'Z')
				{
					if (ch < 'a' || ch > 'z')
					{
						if (ch != '_' && (ch < '0' || ch > '9')) break;
					}
				}
			}
			String text_segment;
			text_segment = format.substring(start, offset);
			// With nocase set, the segment is literal text. Otherwise it names a string resource,
			// and a missing one aborts the whole format with an exception.
			if (!nocase)
			{
				int resId = SpanTextUtils.resolveResourceId(r, text_segment, appPackage, "string");
				if (resId == 0) throw new Exception("achi strId not found: " + text_segment);
				text_segment = ctx.getString(resId);
				// A ':' right after a name formats that text as a label and marks the result for
				// the full-width colon swap at the end.
				if (offset < format.length() && format.charAt(offset) == ':')
				{
					text_segment = UApp.formatLabel(text_segment);
					localized = true;
				}
			}

			// String.replace swaps every %s, not just the first one. The flags then reset so the
			// next name is appended again.
			if (appended)
			{
				if (!text.contains("%s")) throw new Exception("achi invalid replacer: " + format);
				text = text.replace("%s", text_segment);
				nocase = appended = false;
			}
			else text = StringUtil.appendText(text, text_segment);

			if (offset >= format.length()) break;

			char ch = format.charAt(offset);
			// A '*' works only directly after a name; anywhere else it is copied as part of a
			// separator below.
			if (ch == '*')
			{
				start = offset + 1;
				if (format.charAt(start) == '*')
				{
					nocase = true;
					start++;
				}
				appended = true;
				continue;
			}
			// Copies separator characters up to the next letter or underscore. A letter right
			// after '%' stays in the separator, so placeholders such as %s and %d pass through as
			// text.
			for (start = offset + 1; start < format.length(); start++)
			{
				ch = format.charAt(start);
				if ((ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch == '_') && format.charAt(start - 1) != '%') break;
			}
			text = MathUtil2.newBuilder(text).append(format.substring(offset, start)).toString();
		} while (start < format.length());

		// Any %d becomes the entry's target, and a zero target is treated as a broken format.
		if (text.contains("%d"))
		{
			int total = e.target;
			if (total == 0) throw new Exception("achi zero total: " + format);
			text = text.replace("%d", String.valueOf(total));
		}
		if (localized)
		{
			final String lang = UApp.instance.language;
			// For Japanese and Chinese, ": " becomes a full-width colon, but only when a label was
			// formatted.
			if (CommonUtils.equalsOrBothEmpty(lang, "ja") || CommonUtils.equalsOrBothEmpty(lang, "zh"))
			{
				text = text.replace(": ", "\uff1a");
			}
		}
		return text;
	}

	/**
	 * Fills entries in three consecutive blocks: legacy pairs from index 0, then names with
	 * resource-named descriptions, then formatted pairs through to the end. Any mismatch throws,
	 * leaving the entries filled before that point as they are.
	 */
	public static void loadAchievementText(UApp ctx, boolean forceReload) throws Exception
	{
		AchievementBits oldstate;
		// With forceReload, the unlock bits are read back from the same keys that unlock writes.
		if (forceReload)
		{
			oldstate = Achievements.bits;
			oldstate.lowBits = oldstate.highBits = 0;
			oldstate.lowBits = UApp.instance.getLong("ACHIEVEMENTS_BITS");
			oldstate.highBits = UApp.instance.getLong("ACHIEVEMENTS_BITS2");
		}
		Resources r = ctx.getResources();

		final String appPackage = ctx.getPackageName();

		final String[] legacy_details = ctx.getString(R.string.achievements_to_translate).split("\n");
		final String[] names = ctx.getString(R.string.achievements_list2_names).split("\n");
		final String[] details = ctx.getString(R.string.achievements_list2_descs).split("\n");
		final String[] xx = ctx.getString(R.string.achievements_list3).split("\n");
		// verify achievements translation: a title and a description line per achievement
		int count = names.length * 2 + legacy_details.length + xx.length;
		// Together the sources must give two lines per entry: names and details each give one line
		// per entry, while the legacy list and list3 give two. With COUNT at 88 that is 176 lines.
		if (count != COUNT * 2 || names.length != details.length)
		{
			throw new Exception("achi invalid size");
		}

		int legacy_i = legacy_details.length / 2;
		for (int i = 0; i < legacy_i; i++)
		{
			Achievement e = achievements[i];
			int i2 = i * 2;
			e.title = legacy_details[i2].trim();
			String description = legacy_details[i2 + 1];
			// Each legacy entry is a title line followed by a description line that must start
			// with "- ", which is stripped off.
			if (!description.startsWith("- ")) throw new Exception("achi invalid localization: " + i);
			e.description = description.substring(2).trim();
		}

		String[] cats = ctx.getResources().getStringArray(R.array.categories_list);

		for (int i = 0; i < names.length; i++)
		{
			Achievement e = achievements[legacy_i + i];
			e.title = names[i].trim();
			int cat = e.categoryIndex;
			int max = e.target;
			int size = e.size;
			int id = SpanTextUtils.resolveResourceId(r, details[i].trim(), appPackage, "string");
			if (id == 0) throw new Exception("achi invalid localization: " + (legacy_i + i));

			String desc = ctx.getString(id);
			// A description must contain %d when the entry has a target and %s when it has a
			// category or size, so each later replace has something to fill.
			if (max != 0 && !desc.contains("%d") || (cat != 0 || size != 0) && !desc.contains("%s")) throw new Exception("achi invalid format: " + (legacy_i + i));

			// A category entry gets the category name from categories_list through PuzzleLibrary.
			// A size entry gets its side length twice, so size 5 becomes "5x5".
			if (cat != 0 || size != 0)
			{
				if (cat != 0)
				{
					int idx = PuzzleLibrary.categoryIndexOf(cat);
					String cat_name = cats[PuzzleLibrary.categories[idx].nameIndex];
					desc = desc.replace("%s", cat_name);
				}
				else desc = desc.replace("%s", String.valueOf(size) + "x" + size);
			}
			if (max != 0) desc = desc.replace("%d", String.valueOf(max));
			e.description = desc;
		}

		final int ccount = xx.length / 2;
		for (int i = 0; i < ccount; i++)
		{
			// These entries come after the legacy and names blocks. Titles are title-cased after
			// formatting, descriptions are not.
			int i2 = legacy_i + names.length + i;
			Achievement e = achievements[i2];
			e.title = formatAchievementText(ctx, r, appPackage, e, xx[2 * i].trim());
			e.title = Game2.toTitleCase(e.title);
			e.description = formatAchievementText(ctx, r, appPackage, e, xx[2 * i + 1]);
		}
	}

	/**
	 * Only positions below 64 are considered, since the sent flags live in one long with one bit
	 * per index. An entry is sent once, and only if it is unlocked, has a Play resource and its
	 * bit is still clear.
	 */
	public static void submitToGooglePlay(BaseActivity ctx, PlayGamesHelper helper)
	{
		boolean mailed = false;
		long flags = UApp.instance.getLong("ACHIEVEMENTS_SENT_GOOGLEPLAY");
		for (int i = 0; i < COUNT && i < 64; i++)
		{
			Achievement e = achievements[i];
			if (e.playResId == 0 || !e.isUnlocked()) continue;
			long mask = 1L << e.index;
			if ((flags & mask) != 0) continue;
			int playResId = e.playResId;
			// The initialised state is checked before each submission, and a new client is built
			// for every achievement sent.
			SdkChecks.checkInitialized("PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.",
					PlayGamesState.initializedState);
			Application application = PlayGamesState.getApplication();
			GamesClient client = new GamesClient(2, PlayGamesClients.forApplication(application));
			String achievementId = ctx.getString(playResId);
			client.execute(new ClientCall(achievementId, 9));
			mailed = true;
			flags |= mask;
		}
		// Flags are saved only when something was sent, so a run with nothing new writes nothing.
		if (mailed) UApp.instance.putLong("ACHIEVEMENTS_SENT_GOOGLEPLAY", flags);

		int score;

		// Each counter from the last recalculateAll is posted with its leaderboard resource only
		// when positive. The score is read fresh from the stored counter.
		if ((score = solvedBlackAndWhite) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_blackandwhite_nonograms, score);
		if ((score = solvedColored) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_colored_nonograms, score);
		if ((score = solvedTotal) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_all_nonograms, score);
		if ((score = UApp.instance.getCounter("total_score2").getValue()) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_score, score);
		if ((score = solvedSmall) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_small, score);
		if ((score = solvedMedium) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_medium, score);
		if ((score = solvedBig) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_big, score);
		if ((score = solvedHuge) > 0) PlayGamesHelper.showMessage(ctx, R.string.leaderboard_huge, score);

	}

	/**
	 * A null context shows nothing. The offset is 10 dp converted to pixels, so at density 2.0 the
	 * toast sits 20 px from the top-left corner.
	 */
	public static void showUnlockToast(Achievement e, Context ctx)
	{
		if (ctx == null) return;
		LayoutInflater ins = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = ins.inflate(R.layout.toast_achievement, null);

		TextView v = (TextView) view.findViewById(R.id.textName);
		v.setText(e.title);

		Bitmap bmp = e.loadIcon(true);

		ImageView t = (ImageView) view.findViewById(R.id.imgIcon);
		t.setImageBitmap(bmp);
		Toast toast = new Toast(ctx);
		toast.setView(view);
		float density = ctx.getResources().getDisplayMetrics().density;
		int offset = (int) (density * 10.f);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, offset, offset);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Does nothing for an entry already unlocked, so repeated calls are harmless. Both halves of
	 * the bit set are saved on every new unlock. With a null context the unlock is saved and
	 * logged, but nothing is shown or collected.
	 */
	public static void unlock(int achId, UnlockContext ctx)
	{
		Achievement e = achievements[achId];
		if (e.isUnlocked()) return;

		AchievementBits bits = Achievements.bits;
		bits.setBit(achId);
		UApp.instance.putLong("ACHIEVEMENTS_BITS", bits.lowBits);
		UApp.instance.putLong("ACHIEVEMENTS_BITS2", bits.highBits);


		if (ctx != null)
		{
			// achievements of the context's groups are collected instead of shown as a toast
			if ((e.contextMask & ctx.source) != 0)
			{
				((AchievementBits) ctx.bits).setBit(e.index);
			}
			else
			{
				Context host = (Context) ctx.host;
				if (host != null) showUnlockToast(e, host);
			}
		}

		// Logged once per new unlock, using the entry's analytics key.
		UApp.instance.logEvent("unlock_achievement", null, e.analyticsId);
	}

	/**
	 * Solve counters that recalculateAll zeroes and rebuilds; submitToGooglePlay reads several of
	 * them as leaderboard scores.
	 */
	public static int solvedTotal;
	public static int solvedBlackAndWhite;
	public static int solvedColored;
	public static int solvedSpecial;
	public static int solvedStandard;
	public static int startedCount;
	public static int completedSets;
	public static int solvedSmall;
	public static int solvedMedium;
	public static int solvedBig;
	public static int solvedHuge;
	public static int solvedHinted;
	public static int solvedRandom;
	public static int solvedTimed;
	public static int solvedEndless;

}
