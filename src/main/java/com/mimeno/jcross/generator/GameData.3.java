package com.mimeno.jcross.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;
import java.util.HashMap;

public abstract class GameData {
	public static final int[] timeLimits = {30, 60, 90};
	public static final int[] sizes = new int[]{12, 15, 18, 21};
	
	static final int[] BONUS_STEPS = {5, 9, 12, 15};
	public static final int[] PENALTY_TIMES = {20, 24, 28, 36};
	
	public static final int[] tintColors = {-1, -9256449, -602787, -5335553};
	
	public static final int[] highlightColors = {-9256449, -19900, -8798389};
	
	/**
	 * Every entry is a single bit, so entries can be combined with OR without overlapping.
	 */
	static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 128, 256};
	
	static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(100, 2, 100, 4,
			100, 8, 60, 16, 60, 32);

	public static final HashMap cache = new HashMap();
	
	static class Threshold {
		int limit;
		boolean enabled;
		int count;
		int mask;
		public Threshold(int limit, boolean enabled, int count, int mask) {
			super();
			this.limit = limit;
			this.enabled = enabled;
			this.count = count;
			this.mask = mask;
		}
		
	}
	
	public static class LevelBand {

		public final int level;
		public final int points;
		public final GameState.CellItem[] items;
		/**
		 * items keeps the array the caller passes. A call that hands over an existing array shares
		 * it rather than copying it.
		 */
		public LevelBand(int level, int points, GameState.CellItem... items) {
			this.level = level;
			this.points = points;
			this.items = items;
		}
	}
	
	static class Reward {
		final int code;
		final int row;
		public Reward(int code, int row) {
			this.code = code;
			this.row = row;
		}
	}
	
	public static final int[][] pageIds = new int[][]{
		new int[]{201, 202, 200, 206, 207, 276, 210, 203, 204, 205, 208, 209, 211,
				277, 212, 213, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220,
				217, 222},
		new int[]{230, 229, 228, 233, 232, 231, 278, 234, 235, 279, 236, 237, 201, 
				202, 200, 203, 204, 275, 214, 223, 216, 215, 224, 221, 218, 219,
				220, 217, 222},
		new int[]{258, 260, 259, 262, 263, 261, 265, 280, 264, 281, 266, 267, 203, 
				204, 225, 226, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220,
				217, 222},
		new int[]{238, 241, 240, 243, 242, 239, 282, 244, 245, 283, 246, 247, 225, 
				226, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220, 217, 222},
		new int[]{248, 249, 250, 251, 253, 252, 254, 270, 271, 255, 272, 256, 257, 
				225, 226, 275, 214, 223, 224, 221, 218, 219, 220, 217, 222},
		new int[]{287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 
				275, 214, 286, 336, 342, 340, 348, 337},
		new int[]{300, 303, 304, 306, 305, 307, 308, 301, 302, 309, 310, 311, 341, 
				287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 348, 337},
		new int[]{343, 321, 322, 313, 316, 318, 344, 319, 317, 315, 314, 320, 323, 
				312, 345, 349, 287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 
				348, 337},
		new int[]{327, 329, 330, 328, 331, 324, 325, 326, 332, 333, 334, 335, 341,
				312, 345, 349, 287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 
				348, 337}};
	
	public static final int[][] reducedPageIds = new int[][] {
		new int[]{201, 202, 200, 206, 207, 276, 203, 204, 205, 208, 209, 211, 277,
				 213, 223, 216, 215, 224, 221, 219, 220, 217, 222},
		new int[]{230, 229, 228, 233, 232, 231, 278, 235, 279, 237},
		new int[]{258, 260, 259, 262, 263, 261, 265, 264, 281, 267, 225, 226}, 
		new int[]{238, 241, 240, 243, 242, 239, 282, 245, 283, 247}, 
		new int[]{248, 249, 250, 251, 253, 252, 254, 270, 272, 257},
		new int[]{287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 
				336, 342, 340, 348, 337},
		new int[]{300, 303, 304, 306, 305, 307, 308, 301, 302, 309, 310, 311, 341},
		new int[]{343, 321, 322, 313, 316, 318, 344, 319, 317, 315, 314, 320, 323, 
				312, 345},
		new int[]{327, 329, 330, 328, 331, 324, 326, 332, 333, 334, 335, 426, 444}
	};
	
	/**
	 * An entry's position in this array is its default keyIndex and the source of its default
	 * valueIndex, both filled in by the static block below.
	 */
	public static final DungeonInfo[] levels = new DungeonInfo[] {
		new DungeonInfo(0, 1, 2, 60, 1, 276, 5).enableAuto().setRect(3, 4, 3, 4).setSlots(5, 3, 5),
		new DungeonInfo(0, 2, 2, 70, 2, 277, 6).setRect(4, 5, 4, 5).setSlots(6, 4, 7).setDelay(1),
		new DungeonInfo(0, 3, 3, 90, 4, 213, 7).setRect(5, 6, 5, 6).setSlots(7, 5, 8).setDelay(1).setLock(1, 95, 0, 5, 1),
		new DungeonInfo(0, 1, 2, 60, 4, 278, 6).setRect(4, 5, 4, 5).setSlots(6, 4, 7).setDelay(1),
		new DungeonInfo(1, 2, 3, 70, 8, 279, 7).setRect(4, 5, 4, 5).setSlots(7, 5, 8).setDelay(1),
		new DungeonInfo(1, 3, 3, 90, 16, 237, 8).setRect(5, 6, 5, 6).setSlots(8, 6, 9).setDelay(2).setWalls(new Reward(163, 100)).setLock(1, 80, 0, 20, 1),
		new DungeonInfo(0, 2, 2, 60, 16, 265, 7).setRect(4, 5, 4, 5).setSlots(8, 4, 7).setDelay(2),
		new DungeonInfo(1, 3, 3, 70, 32, 281, 8).setRect(5, 6, 5, 6).setSlots(9, 5, 8).setDelay(2).setPreserve(true),
		new DungeonInfo(1, 4, 3, 90, 64, 267, 9).setRect(6, 7, 6, 7).setSlots(10, 6, 9).setDelay(3).setPreserve(true).setWalls(new Reward(164, 100)).setLock(1, 60, 0, 35, 1, 5, 2),
		new DungeonInfo(0, 2, 2, 60, 64, 282, 8).setRect(5, 6, 5, 6).setSlots(10, 5, 8).setDelay(2).setPreserve(true).setColor(14),
		new DungeonInfo(1, 3, 3, 70, 128, 283, 9).setRect(5, 6, 5, 6).setSlots(11, 6, 9).setDelay(3).setPreserve(true).setColor(14).setLock(1, 40, -1, 50, 1, 10, 2),
		new DungeonInfo(2, 4, 4, 100, 256, 247, 10).setRect(6, 7, 6, 7).setSlots(12, 7, 10).setDelay(4).setPreserve(true).setWalls(new Reward(165, 100)).setColor(14).setLock(1, 70, 1, 25, 2, 5, 3),
		
		new DungeonInfo(1, 3, 2, 60, 256, 270, 10).setRect(5, 6, 5, 6).setSlots(12, 5, 8).setDelay(3).setPreserve(false).setColor(15).enableTimed(),
		new DungeonInfo(2, 4, 3, 70, 512, 272, 11).setRect(7, 8, 7, 8).setSlots(16, 6, 9).setDelay(4).setPreserve(false).setColor(15).enableTimed().setLock(1, 40, -1, 50, 2, 10, 3),
		new DungeonInfo(3, 5, 4, 100, 1024, 257, 12).setRect(8, 9, 8, 9).setSlots(20, 7, 10).setDelay(5).setPreserve(false).setWalls(new Reward(175, 100)).setColor(15).enableTimed().setLock(1, 70, 2, 30, 3),
		
		new DungeonInfo(4, 2, 2, 60, 12, 299, 7).setRect(3, 4, 4, 5).setSlots(7, 5, 8).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 4)).enableLocked().setOpenCost(298),
		new DungeonInfo(5, 3, 2, 70, 48, 311, 8).setRect(3, 4, 3, 4).setTile(2, 3).setSlots(9, 6, 9).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 5)).enableLocked().setOpenCost(310)
				.setLock(1, 40, -1, 35, 0, 25, 1),

		new DungeonInfo(6, 4, 3, 70, 192, 323, 9).setRect(3, 4, 4, 5).setTile(3, 4).setSlots(11, 7, 10).setPreserve(true).setClosed().setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 6), new GameState.CellItem(219, 1))
				.enableLocked().setOpenCost(320).setLock(1, 70, 1, 25, 2, 5, 3),
		new DungeonInfo(7, 4, 3, 70, 768, 335, 10).setRect(4, 5, 5, 6).setTile(4, 5).setSlots(15, 9, 12).setPreserve(false).setClosed().setWalls(new Reward(119, 100)).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 7), new GameState.CellItem(219, 1))
				.enableLocked().setOpenCost(334).setLock(2, 70, 2, 30, 3)
	};
	
	static final byte[][] shapeMasks = new byte[][] {
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 3, 2, 4, 2, 3, 0, 0, 3, 0, 
			-1, -1, -1, 0, 0, 0, 5, -1, -1, -1, -1, -1, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 5, -1, -1, -1, 
			-1, -1, 0, 1, 1, 0, -1, 0, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 3, 3, 4, 0, 1, 1, 0, 
			-1, 0, -1, 0, 0, 0, 5, -1, -1, -1, -1, -1, 0, 0, 5, -1, -1, -1, -1, -1, 1, 1, 1, -1, 0, -1, 
			0, -1, 0, 1, 1, -1, 0, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 2, 2, 0, 0, 0, 1, 1, 1, 1, 1, 0, 2, 2, -1, 
			-1, 0, -1, -1, 0, 2, 2, -1, -1, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -1, 0, 0, 0, -1, 
			0, 0, 3, 0, -1, -1, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0, 1, 2, 3, 3, 1, 0, 0, 1, 0, 
			0, 0, 0, -1, 0, 1, 2, 0, -1, 0, -1, -1, 0, 0, 3, 0, 0, -1, -1, -1, 0, 0, 3, 0, -1, -1, -1, 0, 
			0, 3, 1, -1, -1, -1, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 4, 1, 3, 4, 1, 0, 0, 4, -1, 
			-1, -1, -1, 0, 0, 2, 1, -1, -1, 0, -1, 0, 0, 1, 3, -1, 0, -1, -1, -1, 0, 0, 4, -1, -1, -1, 
			-1, 0, 0, 0, 1, 0, 0, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 1, 1, 1, 4, 1, 0, 0, 1, 0, 
			0, 0, -1, 0, 0, 0, 4, 0, -1, -1, -1, -1, 0, 1, 2, -1, 0, -1, -1, 0, 0, 1, 1, 0, -1, 0, -1, 
			0, 0, 1, 1, -1, 0, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 3, 1, 2, 1, 3, 0, 1, 1, 0, 
			-1, 0, -1, 0, 0, 1, 1, -1, 0, 0, 0, -1, 1, 1, 1, -1, 0, -1, 0, -1, 1, 1, 1, -1, 0, -1, 0, -1, 
			0, 1, 1, 0, -1, 0, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 4, 2, 5, 2, 4, 0, 0, 3, 0, 
			-1, -1, -1, 0, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 5, -1, -1, -1, -1, -1, 0, 0, 5, -1, -1, -1, 
			-1, -1, 1, 1, 1, -1, 0, -1, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 4, 2, 2, 3, 0, 0, 2, 0, 
			0, 0, -1, -1, 0, 2, 1, -1, -1, 0, 0, -1, 0, 0, 4, 0, -1, -1, -1, -1, 0, 0, 3, 0, -1, -1, 
			-1, 0, 0, 0, 2, -1, -1, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 3, 0, 0, 0, 0, 4, 1, 3, 1, 3, 0, 0, 4, -1, 
			-1, -1, -1, 0, 0, 1, 1, -1, 0, 0, -1, 0, 0, 1, 3, -1, 0, -1, -1, -1, 0, 3, 1, -1, -1, -1, 0, 
			-1, 0, 0, 3, 0, 0, -1, -1, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 1, 0, 0, 0, 1, 1, 4, 1, 2, 0, 1, 1, 0, 
			0, -1, 0, -1, 0, 0, 4, -1, -1, -1, -1, 0, 0, 1, 1, -1, 0, -1, 0, 0, 0, 0, 3, 0, 0, -1, -1, 
			-1, 0, 2, 1, -1, -1, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 1, 1, 0, 0, 0, 0, 1, 2, 2, 1, 2, 0, 0, 2, 0, 
			0, 0, -1, -1, 1, 1, 1, -1, 0, -1, 0, -1, 0, 2, 1, -1, -1, 0, -1, 0, 0, 0, 2, 0, -1, -1, 0, 
			0, 0, 1, 2, -1, 0, -1, -1, 0}
		
	};

	static final byte[][] offsetMasks = new byte[][] {
		new byte[]{0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 10, -1, 10, -1, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, -1, 10, -1, 10, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, 
			-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, -1, 0, 0, 0, -1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 8, 0, -1, 0, 
			8, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, -1, 0, 0, -1, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, 22, -1, 
			0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{-1, -1, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -1, -1},
		new byte[]{-1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 8, 0, 22, 0, 
			8, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 8, -1, 8, 0, 0, 0, -1, -1, 22, -1, 
			-1, 0, 0, 0, 8, -1, 8, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 8, 0, 0, 0, 8, -1, -1, 8, 0, 0, 0, 
			8, -1, -1, 8, 0, 0, 0, 8, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 22, 0, -1, 0, 0, 0, -1, 0, -1, 0, 0, 0, 22, 0, -1, 
			0, 22, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 0, 22, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	
	static final HashMap cacheByKey = new HashMap(); 
	private static final HashMap cacheByName = new HashMap();
	static final HashMap allDescs = new HashMap();
	/**
	 * This is declared before the static block, so the array exists when that block fills it. It
	 * is sized from tintColors, so adding a tint adds a slot.
	 */
	public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[GameData.tintColors.length];

	/**
	 * Returning 117 needs all three conditions: a locked dungeon, release set and tileY above 0.
	 * Anything else gets 125.
	 */
	static int colorIndex(DungeonInfo ld, boolean release) {
		if (ld.flagLocked && release && ld.tileY > 0)
			return 117;
		return 125;
	}

	/**
	 * This reads quest progress from GameState.instance at call time, so the same id can map to
	 * different values as quests advance. Every other id yields 0.
	 */
	static int resourceFor(int id) {
		if (Util.isOneOf5(id, 267, 413, 257, 335, 432)) {
			if (GameState.instance.findQuest(23).isDone())
				return 177;
		} else if (id == 314) {
			if (GameState.instance.findQuest(36).isActive())
				return 214;
		}
		return 0;
	}

	/**
	 * Below 15, indexes form groups of three: 0-2 is group 0, up to 12-14 as group 4. From 15 on,
	 * each index is its own group, continuing from 5, so 15 gives 5 and 16 gives 6.
	 */
	public static int groupOf(int index) {
		if (index >= 15)
			return index - 10;

		return index / 3;
	}

	/**
	 * Only critters are indexed here, so an object kind returns null even though allDescs holds
	 * it.
	 */
	static Encounter critterDesc(int id) {
		return (Encounter) cacheByName.get(id);
	}

	/**
	 * Below 15 the label is the group number plus a column letter, so 7 gives "3B". From 15 on it
	 * is "F" plus index - 14, so 15 gives "F1".
	 */
	public static String cellLabel(int index) {
		if (index >= 15)
			return "F" + (index - 14);

		int gi = index / 3;
		int i = index % 3;
		return String.valueOf(gi + 1) + (char) ('A' + i);
	}

	/**
	 * Below 15 only the group number is shown, so 7 gives "3". From 15 on the result matches
	 * cellLabel.
	 */
	public static String shortLabel(int index) {
		if (index >= 15)
			return cellLabel(index);

		return String.valueOf(index / 3 + 1);
	}

	/**
	 * Below 15 the column is 0 to 2 within the group. From 15 on it counts from 0, so 15 gives 0
	 * and 16 gives 1.
	 */
	public static int columnOf(int index) {
		if (index >= 15)
			return index - 15;

		return index % 3;
	}

	/**
	 * Below 15 the row is the group, 0 to 4. From 15 on it counts from 1, so 15 gives 1 and 16
	 * gives 2.
	 */
	public static int rowOf(int index) {
		if (index >= 15)
			return index - 14;

		return index / 3;

	}

	/**
	 * The first Threshold whose limit matches wins. A limit that matches none yields mask 1.
	 */
	static int maskFor(int limit) {
		for (Threshold t : ruleSpecs) {
			if (t.limit == limit)
				return t.mask;
		}
		return 1;
	}

	// True only for the unordered pair {1, 2}.
	public static boolean isOneAndTwo(int first, int second) {
		if (first == second)
			return false;
		if (first > second) {
			int tmp = second;
			second = first;
			first = tmp;
		}
		return first == 1 && second == 2;
	}

	// Builds the colour filters and id lookups, and checks that ids are unique and skills are consistent.
	static {

		// There is one MULTIPLY filter per tint, at the same index as its colour in tintColors.
		for (int i = 0; i < tintColors.length; i++)
			colorFilters[i] = new PorterDuffColorFilter(tintColors[i], PorterDuff.Mode.MULTIPLY);
		
		// Objects and critters share allDescs, so a kind may appear only once across both arrays.
		// A duplicate throws during class initialization, which Java reports as
		// ExceptionInInitializerError, and the class is then unusable.
		for (EntityType obj : objectDescs) {
			if (allDescs.containsKey(obj.kind))
				throw new IllegalStateException("obj desc duplicate id: " + obj.kind);
			allDescs.put(obj.kind, obj);
			cacheByKey.put(obj.kind, obj);
		}
		
		for (int i = 0; i < critterDescs.length; i++) {
			EntityType crit = critterDescs[i];
			if (allDescs.containsKey(crit.kind))
				throw new IllegalStateException("critter desc duplicate id: " + crit.kind);
			allDescs.put(crit.kind, crit);
			cacheByName.put(crit.kind, crit);
		}
		
		// This runs after the levels initializer above, so every entry exists. An entry left at -1
		// takes its position as keyIndex and rowOf(position) as valueIndex. Reordering levels
		// therefore changes the keys of entries that set none; levels[16], for example, gets
		// keyIndex 16 and valueIndex 2.
		for (int i = 0; i < levels.length; i++) {
			DungeonInfo lvl = levels[i];
			if (lvl.keyIndex == -1)
				lvl.keyIndex = i;
			if (lvl.valueIndex == -1)
				lvl.valueIndex = rowOf(i);
		}
		
		// This runs before the levelDefs checks, so a stageIndex outside levelDefs fails here with
		// ArrayIndexOutOfBoundsException. A stageIndex of -1 links nothing. When records share an
		// effectId, cache keeps only the last one.
		for (HintRecord h : menuItems) {
			cache.put(h.effectId, h);
			if (h.stageIndex != -1)
				levelDefs[h.stageIndex].effect = h;
		}
		
		// Each levelDefs entry must sit at the index equal to its kind. Its parts must carry
		// levels 1, 2, 3 and so on with no gaps, so a lookup by index, or by level minus one,
		// lands on the right entry.
		for (int i = 0; i < levelDefs.length; i++) {
			Item sp = levelDefs[i];
			if (sp.kind != i) {
				throw new IllegalStateException("bad skill ind: " + sp.kind);
			}
			for (int j = 0; j < sp.parts.length; j++) {
				if(sp.parts[j].level != j + 1)
					throw new IllegalStateException("bad skill lvl: " + j);
			}
		}
	}

}
