/*
 * Builds five scripted tutorials as ordered arrays of GameState steps and returns the one asked
 * for by key. getTutorial fills a TreeMap with the keys "tutorial/tut1" through "tutorial/tut5".
 * Each key maps to a HintStrategy made from an int and its step array, and the method then does a
 * single lookup. Most steps are GameState objects with a numeric first argument, an optional
 * string resource, two ints and optional CellBounds regions, with CellMark entries mixed in. Array
 * order is script order, and nothing is cached or shared between calls.
 */
package com.mimeno.jcross;

import java.util.Map;
import java.util.TreeMap;
import unnamed.BaseActivity;
import unnamed.CellBounds;
import unnamed.CellMark;
import unnamed.GameState;
import unnamed.HintStrategy;
import unnamed.TipOption;

/**
 * Activity subclass that holds an instance flag next to a static tutorial factory; getTutorial can
 * be called without any GA instance.
 */
public class GA extends BaseActivity {

	/**
	 * Public and never initialized here, so it reads false until some code assigns it; the static
	 * getTutorial method never touches it.
	 */
	public boolean boardReady;

	// Builds the step scripts of all tutorials and returns the one stored under the given key.
	public static HintStrategy getTutorial(String tutor) {
		// Every call creates a new map and new step arrays, so each caller gets its own
		// HintStrategy and GameState objects. All five tutorials are built even though only one is
		// returned. TreeMap keeps keys in natural string order and compares them instead of
		// hashing them, which decides how the final get treats a null key.
		final Map<String,HintStrategy> tutorials = new TreeMap<String,HintStrategy>();

		final GameState[] tut1GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x64),
				/* 01 */ new GameState(0, R.string.tutor_0001),
				/* 02 */ new GameState(0, R.string.tutor_0002),
				/* 03 */ new GameState(0, R.string.tutor_0003),
				/* 04 */ new CellMark( -1, 6),
				/* 05 */ new GameState(2, R.string.tutor_0004, 1025, 1, new CellBounds[] { new CellBounds( 0,6,5,1) }),
				/* 06 */ new GameState(45, 0, 0, 0x82),
				/* 07 */ new CellMark( -1,7),
				/* 08 */ new GameState(2, R.string.tutor_0005, 1, 1, new CellBounds[] { new CellBounds( 0,7,5,1) }),
				/* 09 */ new CellMark( -1,1),
				/* 10 */ new GameState(0, R.string.tutor_0006),
				/* 11 */ new GameState(2, R.string.tutor_0007, 1024, 1, new CellBounds[] { new CellBounds(0,1,2,1), new CellBounds(3,1,2,1) }),
				/* 12 */ new CellMark( -1,3),
				/* 13 */ new GameState(2, R.string.tutor_0008, 0, 1, new CellBounds[] { new CellBounds(0,3,2,1), new CellBounds(3,3,2,1) }),
				/* 14 */ new CellMark( -1,2),
				/* 15 */ new GameState(2, R.string.tutor_0009, 1024, 1, new CellBounds[] { new CellBounds(0,2,1,1), new CellBounds(2,2,1,1), new CellBounds(4,2,1,1) }),
				/* 16 */ new CellMark( 0, -1),
				/* 17 */ new GameState(45, 0, 0, 0xa0),
				/* 18 */ new GameState(0, R.string.tutor_0010),
				/* 19 */ new GameState(0, R.string.tutor_0011, 0, 0, new CellBounds[] { new CellBounds( 0,1,1,3), new CellBounds( 0,6,1,2) }),
				/* 20 */ new CellMark( 1, -1),
				/* 21 */ new GameState(2, R.string.tutor_0012, 1024, 1, new CellBounds[] { new CellBounds( 1,0,1,2), new CellBounds( 1,3,1,2), new CellBounds( 1,6,1,3) }),
				/* 22 */ new CellMark( 3, -1),
				/* 23 */ new GameState(2, R.string.tutor_0013, 0, 1, new CellBounds[] { new CellBounds( 3,0,1,2), new CellBounds( 3,3,1,2), new CellBounds( 3,6,1,3) }),
				/* 24 */ new CellMark( 2, -1),
				/* 25 */ new GameState(2, R.string.tutor_0014, 1024, 1, new CellBounds[] { new CellBounds( 2,0,1,1), new CellBounds( 2,2,1,1), new CellBounds( 2,4,1,5) }),
				/* 26 */ new GameState(45, 0, 0, 0xc7),
				/* 27 */ new GameState(1, R.string.tutor_0015)
		};
		// Registers the script under its exact lookup key. The first constructor argument is 0x1d
		// here and again for tut4, so it is not a unique id. Map.put overwrites, so a repeated key
		// would replace the earlier tutorial without any error.
		tutorials.put("tutorial/tut1", new HintStrategy(0x1d, tut1GameStates));

		// Second tutorial, 65 entries (00–64), the longest script. Several first-argument-41 steps
		// come in mirrored CellBounds pairs: (2,0,0,7) at 05 is followed by (2,7,0,-7) at 07,
		// which starts where the first ends and flips the sign of the last value. CellMark(-1,-1),
		// with both values -1, appears at 11 and 62. The string resource tutor_0038 is used at
		// both 38 and 41. Its 45 entries run from 0xc8 (200) to 0x12b (299), picking up right
		// after tut1's 199.
		final GameState[] tut2GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0xc8),
				/* 01 */ new GameState(0, R.string.tutor_0016),
				/* 02 */ new GameState(0, R.string.tutor_0017, 1024, 0),
				/* 03 */ new CellMark( 2, -1),
				/* 04 */ new GameState(0, R.string.tutor_0018),
				/* 05 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 2,0,0,7) }),
				/* 06 */ new GameState(0, R.string.tutor_0019),
				/* 07 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 2,7,0,-7) }),
				/* 08 */ new GameState(0, R.string.tutor_0020),
				/* 09 */ new GameState(2, R.string.tutor_0021, 1025, 1, new CellBounds[] { new CellBounds( 2,1,1,6) }),
				/* 10 */ new GameState(41, 0, 0, 0),
				/* 11 */ new CellMark( -1, -1),
				/* 12 */ new GameState(0, R.string.tutor_0022, 2048, 0),
				/* 13 */ new GameState(0, R.string.tutor_0023),
				/* 14 */ new GameState(0, R.string.tutor_0024),
				/* 15 */ new CellMark( -1, 3),
				/* 16 */ new GameState(0, R.string.tutor_0025),
				/* 17 */ new GameState(2, R.string.tutor_0026, 1024, 0, new CellBounds[] { new CellBounds( 1,3,1,1), new CellBounds( 3,3,1,1) }),
				/* 18 */ new CellMark( -1, 4),
				/* 19 */ new GameState(2, R.string.tutor_0027, 0, 0, new CellBounds[] { new CellBounds( 1,4,1,1), new CellBounds( 3,4,1,1) }),
				/* 20 */ new CellMark( -1, 6),
				/* 21 */ new GameState(2, R.string.tutor_0028, 1024, 0, new CellBounds[] { new CellBounds( 1,6,1,1), new CellBounds( 3,6,1,1) }),
				/* 22 */ new GameState(45, 0, 0, 0xe6),
				/* 23 */ new CellMark( 3, -1),
				/* 24 */ new GameState(0, R.string.tutor_0029),
				/* 25 */ new GameState(2, R.string.tutor_0030, 1024, 0, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,5,1,1), new CellBounds( 3,7,1,1) }),
				/* 26 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 3,0,0,2), new CellBounds( 3,2,0,-2) }),
				/* 27 */ new GameState(2, R.string.tutor_0031, 1024, 1, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,1,1,1) }),
				/* 28 */ new GameState(41, 0, 0, 0),
				/* 29 */ new CellMark( -1, 1),
				/* 30 */ new GameState(0, R.string.tutor_0032, 0, 0, new CellBounds[] { new CellBounds(-1,1,0,0) }),
				/* 31 */ new GameState(0, R.string.tutor_0033, 0, 0, new CellBounds[] { new CellBounds(-1,1,0,0) }),
				/* 32 */ new GameState(2, R.string.tutor_0034, 1024, 0, new CellBounds[] { new CellBounds( 0,1,2,1), new CellBounds( 4,1,1,1) }),
				/* 33 */ new CellMark( -1, 5),
				/* 34 */ new GameState(2, R.string.tutor_0035, 1024, 1, new CellBounds[] { new CellBounds(-1,5,0,0), new CellBounds( 0,5,3,1) }),
				/* 35 */ new GameState(2, R.string.tutor_0036, 0, 0, new CellBounds[] { new CellBounds( 4,5,1,1) }),
				/* 36 */ new CellMark( 4, -1),
				/* 37 */ new GameState(2, R.string.tutor_0037, 1024, 1, new CellBounds[] { new CellBounds( 4,-1,0,0), new CellBounds( 4,2,1,3) }),
				/* 38 */ new GameState(2, R.string.tutor_0038, 0, 0, new CellBounds[] { new CellBounds( 4,0,1,1), new CellBounds( 4,6,1,2) }),
				/* 39 */ new CellMark( -1, 2),
				/* 40 */ new GameState(2, R.string.tutor_0039, 1024, 1, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 2,2,3,1) }),
				/* 41 */ new GameState(2, R.string.tutor_0038, 0, 0, new CellBounds[] { new CellBounds( 0,2,2,1) }),
				/* 42 */ new GameState(45, 0, 0, 0x104),
				/* 43 */ new GameState(0, R.string.tutor_0040),
				/* 44 */ new CellMark( -1, 6),
				/* 45 */ new GameState(2, R.string.tutor_0041, 1024, 1, new CellBounds[] { new CellBounds(-2,6,0,0), new CellBounds( 0,6,1,1) }),
				/* 46 */ new CellMark( -1, 7),
				/* 47 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,7,2,0), new CellBounds( 2,7,-2,0) }),
				/* 48 */ new GameState(2, R.string.tutor_0042, 1024, 1, new CellBounds[] { new CellBounds(-1,7,0,0), new CellBounds( 1,7,1,1) }),
				/* 49 */ new GameState(41, 0, 0, 0),
				/* 50 */ new CellMark( 1, -1),
				/* 51 */ new GameState(2, R.string.tutor_0043, 0, 0, new CellBounds[] { new CellBounds( 1,0,1,1) }),
				/* 52 */ new CellMark( 3, -1),
				/* 53 */ new GameState(2, R.string.tutor_0044, 0, 0, new CellBounds[] { new CellBounds( 3,0,1,1) }),
				/* 54 */ new CellMark( 0, -1),
				/* 55 */ new GameState(2, R.string.tutor_0045, 0, 0, new CellBounds[] { new CellBounds( 0,0,1,1) }),
				/* 56 */ new CellMark( -1, 0),
				/* 57 */ new GameState(2, R.string.tutor_0046, 1024, 1, new CellBounds[] { new CellBounds(-1,0,0,0), new CellBounds( 2,0,1,1) }),
				/* 58 */ new CellMark( 2, -1),
				/* 59 */ new GameState(2, R.string.tutor_0047, 0, 0, new CellBounds[] { new CellBounds( 2,7,1,1) }),
				/* 60 */ new CellMark( -1, 7),
				/* 61 */ new GameState(2, R.string.tutor_0048, 1024, 1, new CellBounds[] { new CellBounds(-1,7,0,0), new CellBounds( 0,7,2,1) }),
				/* 62 */ new CellMark( -1, -1),
				/* 63 */ new GameState(45, 0, 0, 0x12b),
				/* 64 */ new GameState(1, R.string.tutor_0049),
		};
		// Stored under "tutorial/tut2" with 0x13 as the first HintStrategy argument.
		tutorials.put("tutorial/tut2", new HintStrategy(0x13, tut2GameStates));

		// Third tutorial, 44 entries (00–43). Unlike the others, it begins with four
		// first-argument-42 steps before any text, each listing one-cell CellBounds. Their first
		// values reach 9, as in (9,2,1,1) at 01, beyond the 0 to 4 range used in tut1 and tut2.
		// First-argument-41 steps here also use negative third values, for example (9,0,-3,0) and
		// (5,0,-4,0) at 11 after positive ones at 09. Its 45 entries run from 0x12c (300) to 0x18f
		// (399).
		final GameState[] tut3GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x12c),
				/* 01 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 2,2,1,1), new CellBounds( 9,2,1,1) }),
				/* 02 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 1,4,1,1), new CellBounds( 6,4,1,1) }),
				/* 03 */ new GameState(42, 0, 0, 0, new CellBounds[] { new CellBounds( 4,6,1,1), new CellBounds( 6,6,1,1) }),
				/* 04 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 1,8,1,1), new CellBounds( 3,8,1,1), new CellBounds( 6,8,1,1), new CellBounds( 8,8,1,1) }),
				/* 05 */ new GameState(0, R.string.tutor_0050),
				/* 06 */ new CellMark( -1, 0),
				/* 07 */ new GameState(0, R.string.tutor_0051),
				/* 08 */ new GameState(0, R.string.tutor_0052),
				/* 09 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,0,4,0), new CellBounds( 5,0,3,0) }),
				/* 10 */ new GameState(0, R.string.tutor_0053),
				/* 11 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 9,0,-3,0), new CellBounds( 5,0,-4,0) }),
				/* 12 */ new GameState(0, R.string.tutor_0054),
				/* 13 */ new GameState(0, R.string.tutor_0055),
				/* 14 */ new GameState(2, R.string.tutor_0056, 1024, 1, new CellBounds[] { new CellBounds(-2,0,0,0), new CellBounds(-1,0,0,0), new CellBounds( 2,0,2,1), new CellBounds( 7,0,1,1) }),
				/* 15 */ new GameState(0, R.string.tutor_0057, 0, 0, new CellBounds[] { new CellBounds( 5,0,1,1) }),
				/* 16 */ new CellMark( -1, 2),
				/* 17 */ new GameState(45, 0, 0, 0x14a),
				/* 18 */ new GameState(0, R.string.tutor_0058),
				/* 19 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 8,2,-1,0) }),
				/* 20 */ new GameState(2, R.string.tutor_0059, 1024, 1, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 8,2,2,1) }),
				/* 21 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 3,2,4,0), new CellBounds( 4,2,-2,0), new CellBounds( 1,2,-2,0) }),
				/* 22 */ new GameState(2, R.string.tutor_0060, 1024, 1, new CellBounds[] { new CellBounds(-2,2,0,0), new CellBounds( 2,2,3,1) }),
				/* 23 */ new CellMark( -1, 4),
				/* 24 */ new GameState(0, R.string.tutor_0061),
				/* 25 */ new GameState(2, R.string.tutor_0062, 1024, 0, new CellBounds[] { new CellBounds(-2,4,0,0), new CellBounds( 0,4,1,1), new CellBounds( 2,4,1,1) }),
				/* 26 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 7,4,2,0), new CellBounds( 5,4,-2,0) }),
				/* 27 */ new GameState(0, R.string.tutor_0063, 0, 0, new CellBounds[] { new CellBounds(-1,4,0,0), new CellBounds( 6,4,1,1) }),
				/* 28 */ new GameState(2, R.string.tutor_0064, 1024, 0, new CellBounds[] { new CellBounds( 3,4,1,1), new CellBounds( 9,4,1,1) }),
				/* 29 */ new CellMark( -1, 6),
				/* 30 */ new GameState(45, 0, 0, 0x168),
				/* 31 */ new GameState(0, R.string.tutor_0065),
				/* 32 */ new GameState(2, R.string.tutor_0066, 1024, 0, new CellBounds[] { new CellBounds( 5,6,1,1) }),
				/* 33 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,6,3,0), new CellBounds( 3,6,-3,0) }),
				/* 34 */ new GameState(2, R.string.tutor_0067, 1024, 1, new CellBounds[] { new CellBounds(-2,6,0,0), new CellBounds( 1,6,2,1) }),
				/* 35 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 7,6,2,0), new CellBounds( 9,6,-2,0) }),
				/* 36 */ new GameState(2, R.string.tutor_0068, 0, 1, new CellBounds[] { new CellBounds(-1,6,0,0), new CellBounds( 8,6,1,1) }),
				/* 37 */ new CellMark( -1, 8),
				/* 38 */ new GameState(0, R.string.tutor_0069),
				/* 39 */ new GameState(0, R.string.tutor_0070, 0, 0, new CellBounds[] { new CellBounds( 1,8,3,1) }),
				/* 40 */ new GameState(2, R.string.tutor_0071, 1024, 1, new CellBounds[] { new CellBounds(-3,8,0,0), new CellBounds( 2,8,1,1) }),
				/* 41 */ new GameState(2, R.string.tutor_0072, 1024, 0, new CellBounds[] { new CellBounds(-2,8,0,0), new CellBounds(-1,8,0,0), new CellBounds( 7,8,1,1) }),
				/* 42 */ new GameState(45, 0, 0, 0x18f),
				/* 43 */ new GameState(1, R.string.tutor_0073),
		};
		// Stored under "tutorial/tut3" with 0x7d as the first HintStrategy argument.
		tutorials.put("tutorial/tut3", new HintStrategy(0x7d, tut3GameStates));

		// Fourth tutorial, 55 entries (00–54). It is the only script with CellMark entries where
		// both values are non-negative, such as (4,2) at 09 and (0,8), (1,8), (5,8) at 20–24, next
		// to the -1 forms used elsewhere. The fourth GameState argument of its first-argument-2
		// steps also takes the values 2 and 3, not only 0 and 1 as in the earlier scripts. The
		// resource tutor_0092 is reused at 31 and 37. Its 45 entries run from 0x190 (400) to 0x1f3
		// (499).
		final GameState[] tut4GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x190),
				/* 01 */ new GameState(0, R.string.tutor_0074),
				/* 02 */ new GameState(0, R.string.tutor_0075),
				/* 03 */ new GameState(0, R.string.tutor_0076),
				/* 04 */ new CellMark( 3, -1),
				/* 05 */ new GameState(2, R.string.tutor_0077, 1025, 3, new CellBounds[] { new CellBounds( 3,0,1,7), new CellBounds( 3,-2,0,0) }),
				/* 06 */ new GameState(2, R.string.tutor_0078, 0, 2, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,7,1,2) }),
				/* 07 */ new CellMark( -1, -1),
				/* 08 */ new GameState(0, R.string.tutor_0079),
				/* 09 */ new CellMark( 4, 2),
				/* 10 */ new GameState(0, R.string.tutor_0080, 0, 0, new CellBounds[] { new CellBounds(-3,2,0,0), new CellBounds( 4,-3,0,0) }),
				/* 11 */ new GameState(2, R.string.tutor_0081, 1024, 1, new CellBounds[] { new CellBounds(-3,2,0,0), new CellBounds( 4,-3,0,0), new CellBounds( 4,2,1,1) }),
				/* 12 */ new CellMark( -1, 2),
				/* 13 */ new GameState(0, R.string.tutor_0082, 0, 0, new CellBounds[] { new CellBounds(-4,2,0,0), new CellBounds(-3,2,0,0), new CellBounds( 3,2,2,1) }),
				/* 14 */ new GameState(2, R.string.tutor_0083, 1024, 0, new CellBounds[] { new CellBounds( 0,2,3,1) }),
				/* 15 */ new GameState(2, R.string.tutor_0084, 1024, 3, new CellBounds[] { new CellBounds(-2,2,0,0), new CellBounds( 5,2,1,1) }),
				/* 16 */ new GameState(2, R.string.tutor_0085, 0, 2, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 6,2,1,1) }),
				/* 17 */ new GameState(45, 0, 0, 0x1ae),
				/* 18 */ new CellMark( -1, 8),
				/* 19 */ new GameState(0, R.string.tutor_0086),
				/* 20 */ new CellMark( 0, 8),
				/* 21 */ new GameState(2, R.string.tutor_0087, 1024, 0, new CellBounds[] { new CellBounds( 0,8,1,1) }),
				/* 22 */ new CellMark( 1, 8),
				/* 23 */ new GameState(2, R.string.tutor_0088, 0, 0, new CellBounds[] { new CellBounds( 1,8,1,1) }),
				/* 24 */ new CellMark( 5, 8),
				/* 25 */ new GameState(2, R.string.tutor_0089, 0, 0, new CellBounds[] { new CellBounds( 5,8,1,1) }),
				/* 26 */ new CellMark( -1, 8),
				/* 27 */ new GameState(2, R.string.tutor_0090, 1024, 2, new CellBounds[] { new CellBounds(-1,8,0,0), new CellBounds( 2,8,3,1) }),
				/* 28 */ new CellMark( 6, -1),
				/* 29 */ new GameState(2, R.string.tutor_0091, 1024, 0, new CellBounds[] { new CellBounds( 6,0,1,2), new CellBounds( 6,3,1,6) }),
				/* 30 */ new CellMark( -1, 7),
				/* 31 */ new GameState(2, R.string.tutor_0092, 0, 0, new CellBounds[] { new CellBounds( 0,7,3,1), new CellBounds( 4,7,2,1) }),
				/* 32 */ new CellMark( -1, -1),
				/* 33 */ new GameState(2, R.string.tutor_0093, 1024, 3, new CellBounds[] { new CellBounds( 0,4,6,2) }),
				/* 34 */ new CellMark( 4, -1),
				/* 35 */ new GameState(2, R.string.tutor_0094, 1024, 3, new CellBounds[] { new CellBounds( 4,-4,0,0), new CellBounds( 4,-2,0,0), new CellBounds( 4,0,1,2), new CellBounds( 4,3,1,4) }),
				/* 36 */ new CellMark( -1, 0),
				/* 37 */ new GameState(2, R.string.tutor_0092, 0, 0, new CellBounds[] { new CellBounds( 0,0,3,1), new CellBounds( 5,0,1,1) }),
				/* 38 */ new GameState(45, 0, 0, 0x1cc),
				/* 39 */ new CellMark( 0, -1),
				/* 40 */ new GameState(2, R.string.tutor_0095, 0, 0, new CellBounds[] { new CellBounds( 0,1,1,1), new CellBounds( 0,3,1,1), new CellBounds( 0,6,1,1) }),
				/* 41 */ new CellMark( 2, -1),
				/* 42 */ new GameState(2, R.string.tutor_0096, 1024, 3, new CellBounds[] { new CellBounds( 2,-3,0,0), new CellBounds( 2,-2,0,0), new CellBounds( 2,1,1,1), new CellBounds( 2,3,1,4) }),
				/* 43 */ new CellMark( 1, -1),
				/* 44 */ new GameState(2, R.string.tutor_0097, 1024, 0, new CellBounds[] { new CellBounds( 1,1,1,1) }),
				/* 45 */ new CellMark( -1, 1),
				/* 46 */ new GameState(2, R.string.tutor_0098, 0, 3, new CellBounds[] { new CellBounds( 2,1,4,1) }),
				/* 47 */ new CellMark( 5, -1),
				/* 48 */ new GameState(2, R.string.tutor_0099, 0, 3, new CellBounds[] { new CellBounds( 5,1,1,5) }),
				/* 49 */ new GameState(2, R.string.tutor_0100, 0, 0, new CellBounds[] { new CellBounds( 5,6,1,1) }),
				/* 50 */ new GameState(0, R.string.tutor_0101, 130, 3),
				/* 51 */ new CellMark( -1, 6),
				/* 52 */ new GameState(2, R.string.tutor_0102, 1024, 3, new CellBounds[] { new CellBounds( 1,6,4,1) }),
				/* 53 */ new GameState(45, 0, 0, 0x1f3),
				/* 54 */ new GameState(1, R.string.tutor_0103),
		};
		// Stored under "tutorial/tut4", sharing 0x1d as the first argument with tut1.
		tutorials.put("tutorial/tut4", new HintStrategy(0x1d, tut4GameStates));

		// Fifth tutorial, 37 entries (00–36), with no CellMark steps at all. It uses first
		// arguments not seen in the other scripts (3 through 9, 43 and 44) and CellBounds with
		// much larger values, such as (38,35,5,1). It passes a drawable resource as the fourth
		// argument at 29 and uses a five-argument constructor taking a TipOption at 14, 16, 19 and
		// 23. Entries 21 and 22 pass -1 as the fourth argument. Its 45 entries run from 0x1f4
		// (500) to 0x257 (599), so across all five scripts these values climb by a hundred per
		// tutorial.
		final GameState[] tut5GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x1f4),
				/* 01 */ new GameState(0, R.string.tutor_0104),
				/* 02 */ new GameState(7, R.string.tutor_0105, 1024, 0),
				/* 03 */ new GameState(5, R.string.tutor_0106, 1024, 0),
				/* 04 */ new GameState(4, R.string.tutor_0107, 1025, 0, new CellBounds[] { new CellBounds(38,35,5,1) }),
				/* 05 */ new GameState(6, R.string.tutor_0108, 1024, 0),
				/* 06 */ new GameState(0, R.string.tutor_0109),
				/* 07 */ new GameState(9, R.string.tutor_0110),
				/* 08 */ new GameState(43, 0, 0, 0),
				/* 09 */ new GameState(45, 0, 0, 0x212),
				/* 10 */ new GameState(3, R.string.tutor_0111, 0, 0x82),
				/* 11 */ new GameState(3, R.string.tutor_0112, 0, 0x276),
				/* 12 */ new GameState(44, 0, 0, 0),
				/* 13 */ new GameState(42, 0, 0, 2, new CellBounds[] { new CellBounds( 37,33,7,1) }),
				/* 14 */ new GameState(0, R.string.tip_ruler, new TipOption(2), 0, 0),
				/* 15 */ new GameState(3, R.string.tutor_0113, 0, 0x131),
				/* 16 */ new GameState(0, R.string.tip_set_auto, new TipOption(2), 0, 0),
				/* 17 */ new GameState(3, R.string.tutor_0114, 64, 0x73),
				/* 18 */ new GameState(3, R.string.tutor_0115, 64, 0x1b8),
				/* 19 */ new GameState(3, R.string.tip_try_cursor, new TipOption(2), 0, 0xcd),
				/* 20 */ new GameState(44, 0, 0, 0),
				/* 21 */ new GameState(42, 0, 0, -1, new CellBounds[] { new CellBounds( 38,35,5,1) }),
				/* 22 */ new GameState(2, R.string.tutor_0116, 1024, -1, new CellBounds[] { new CellBounds( 38,35,5,1) }),
				/* 23 */ new GameState(8, R.string.double_tap_cursor_to_flip, new TipOption(2), 1024, 0),
				/* 24 */ new GameState(3, R.string.tutor_0117, 0, 0xcd),
				/* 25 */ new GameState(45, 0, 0, 0x230),
				/* 26 */ new GameState(3, R.string.tutor_0118, 1056, 0xe6),
				/* 27 */ new GameState(0, R.string.tutor_0119),
				/* 28 */ new GameState(0, R.string.tutor_0120),
				/* 29 */ new GameState(9, R.string.tutor_0121, 16, R.drawable.sl_medi_hard_legend),
				/* 30 */ new GameState(0, R.string.tutor_0122, 2048, 0),
				/* 31 */ new GameState(0, R.string.tutor_0123, 130, 1),
				/* 32 */ new GameState(3, R.string.tutor_0124, 136, 0x78),
				/* 33 */ new GameState(3, R.string.tutor_0125, 264, 0xeb),
				/* 34 */ new GameState(3, R.string.tutor_0126, 520, 0xf5),
				/* 35 */ new GameState(45, 0, 0, 0x257),
				/* 36 */ new GameState(1, R.string.tutor_0127),
		};
		// Stored under "tutorial/tut5" with 0x40; this is the last put, so the map holds exactly
		// five keys when the lookup runs.
		tutorials.put("tutorial/tut5", new HintStrategy(0x40, tut5GameStates));

		// Exact-match lookup. A key not among the five, such as "tutorial/tut6" or "tut1" without
		// its prefix, returns null, so callers get no strategy in that case. A null key makes
		// TreeMap throw NullPointerException under natural ordering, because it compares keys
		// rather than hashing them.
		return tutorials.get(tutor);
	}
}
