package unnamed;
import android.graphics.PorterDuffColorFilter;

import com.mimeno.jcross.R;
import com.mimeno.util.Util;

import java.util.HashMap;

/**
 * Level indices form bands: 0..14 in groups of three, 15..18 the forest band, 19..22 the cave
 * band, 23..26 the Egypt band. 100 is a separate special level, and most methods treat 27 and up
 * as out of range.
 */
public abstract class Constants {
    public static final int[] kinds = {0, 0, 1};
    public static final int[] rotationAngles = {30, 60, 90};
    public static final int[] cardPoints = {12, 15, 18, 21};
    public static final int[] hintCosts = {5, 9, 12, 15};
    public static final int[] levelRanges = {20, 24, 28, 36};
    public static final int[] palette = {-1, -9256449, -602787, -5335553};
    public static final int[] highlightColors = {-602787, -9256449, -8798389, -5335553, -36238};
    public static final int[] palette3 = {-9256449, -19900, -8798389};
    public static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 128, 256, 2048, 512};
    public static final PairTable bonusTable = new PairTable(new int[]{100, 2, 100, 4, 100, 8, 60, 16, 60, 32});
    public static final PairTable bonusRanges;
    public static final StageInfo[] stages;
    public static final Cell[] abilityItemsA;
    public static final Cell[] abilityItemsB;
    public static final Animator[] actionSkills;
    public static final HashMap skillsById;
    public static final Rule[] perks;
    public static final int[] perkOrder;
    public static final Level2[] battleSetups;
    public static final HashMap actorTypesById;
    public static final PorterDuffColorFilter[] filters;
    public static final PorterDuffColorFilter filterBase;
    public static final PorterDuffColorFilter crimsonTint;
    public static final PorterDuffColorFilter filterWarm;
    public static final PorterDuffColorFilter filterMid;
    public static final PorterDuffColorFilter filterRed;
    public static final PorterDuffColorFilter filterDeep;
    public static final PorterDuffColorFilter darkTint;
    public static final PorterDuffColorFilter brownTint;
    public static final PorterDuffColorFilter filterSilver;
    public static final PorterDuffColorFilter filterSilverDeep;
    public static final PorterDuffColorFilter filterBronze;
    public static final PorterDuffColorFilter filterBronzeMid;
    public static final PorterDuffColorFilter amberTint;
    public static final PorterDuffColorFilter filterBlueDeep;
    
    /**
     * Returns 0 when no override applies. The n2 == 621 check runs first, so none of the later
     * rules apply to that id.
     */
    public static int getOverrideId(final int n, final int n2) {
        if (n2 == 621) {
            // An n of -1, or an item 23..25 whose unit is already completed, gets 306. Any other n
            // gets 0.
            if (n != -1) {
                if (!IntUtils.isAnyOf3(n, 23, 24, 25)) {
                    return 0;
                }
                if (isLockedItem(n)) {
                    final Game2 game = Game2.instance;
                    // A locked item gives 305 while fewer than two 305 items are held. For item 25
                    // that stops once step 0 of unit 75 is done. Otherwise it gives 288.
                    if (game.getItemCount(305) < 2 && (n != 25 || !game.getUnitById(75).isStepDone(0))) {
                        return 305;
                    }
                    return 288;
                }
            }
            return 306;
        }
        if (IntUtils.isAnyOf6(n2, 267, 413, 257, 335, 381, 432) && Game2.instance.getUnitById(23).isActive()) {
            return 177;
        }
        if (IntUtils.isAnyOf2(n2, 314, 387) && Game2.instance.getUnitById(36).isCompleted()) {
            return 214;
        }
        if (n2 == 625 && Game2.instance.getUnitById(71).isActive()) {
            return 315;
        }
        if (n2 == 394) {
            return 260;
        }
        if (n2 == 626) {
            return 314;
        }
        return 0;
    }
    
    /**
     * Groups 0..4 cover three levels each. Levels 15..18 each get their own group, 5..8. For
     * example, 16 gives 6, 20 gives 9 and 24 gives 10.
     */
    public static int getGroup(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return 10;
        }
        if (n >= 19) {
            return 9;
        }
        if (n >= 15) {
            return n - 10;
        }
        return n / 3;
    }
    
    /**
     * The int is boxed to an Integer key, so the map must be keyed by Integer. An absent id gives
     * null. A mapped value that is not a Valuable throws ClassCastException.
     */
    public static Valuable getHintDrop(final int n) {
        return (Valuable)Constants.actorTypesById.get(n);
    }
    
    /**
     * An n2 of 3 always forces the band's second color. Level 100 and out-of-range levels get -1,
     * which is opaque white.
     */
    public static int getColor(final int n, final int n2) {
        if (n == 100) {
            return -1;
        }
        if (n >= 27) {
            return -1;
        }
        if (n >= 23) {
            if (n2 == 3) {
                return -670602;
            }
            final int n3 = n - 23;
            if (n3 == 0) {
                return -10112;
            }
            if (n3 == 1) {
                return -670602;
            }
            if (n3 == 2) {
                return -1396628;
            }
            return -1401236;
        }
        else if (n >= 19) {
            if (n2 == 3) {
                return -826030;
            }
            final int n4 = n - 19;
            if (n4 == 0) {
                return -291457;
            }
            if (n4 == 1) {
                return -826030;
            }
            if (n4 == 2) {
                return -2408920;
            }
            return -8243487;
        }
        else if (n >= 15) {
            if (n2 == 3) {
                return -3543451;
            }
            final int n5 = n - 15;
            if (n5 == 0) {
                return -4980881;
            }
            if (n5 == 1) {
                return -3543451;
            }
            if (n5 == 2) {
                return -928667;
            }
            return -1401236;
        }
        else {
            // Negative n also lands here. Java's remainder is then negative, so -1 gets the third
            // color, -10112.
            if (n2 == 3) {
                return -3092225;
            }
            final int n6 = n % 3;
            if (n6 == 0) {
                return -1;
            }
            if (n6 == 1) {
                return -3092225;
            }
            return -10112;
        }
    }
    
    /**
     * A null result means no tint. In the cave and Egypt bands, n2 values 1 and 3 both force the
     * second filter. Lower bands only do so for 3.
     */
    public static PorterDuffColorFilter getFilter(final int n, final int n2) {
        if (n == 100) {
            return null;
        }
        if (n >= 27) {
            return null;
        }
        if (n >= 23) {
            final PorterDuffColorFilter filterBronzeMid = Constants.filterBronzeMid;
            if (n2 == 1 || n2 == 3) {
                return filterBronzeMid;
            }
            final int n3 = n - 23;
            if (n3 == 0) {
                return Constants.filterBronze;
            }
            if (n3 == 1) {
                return filterBronzeMid;
            }
            if (n3 == 2) {
                return Constants.amberTint;
            }
            return Constants.filterBlueDeep;
        }
        else if (n >= 19) {
            final PorterDuffColorFilter brownTint = Constants.brownTint;
            if (n2 == 1 || n2 == 3) {
                return brownTint;
            }
            final int n4 = n - 19;
            if (n4 == 0) {
                return Constants.darkTint;
            }
            if (n4 == 1) {
                return brownTint;
            }
            if (n4 == 2) {
                return Constants.filterSilver;
            }
            return Constants.filterSilverDeep;
        }
        else {
            if (n >= 15) {
                final PorterDuffColorFilter filterMid = Constants.filterMid;
                if (n2 == 3) {
                    return filterMid;
                }
                final int n5 = n - 15;
                if (n5 == 0) {
                    return Constants.filterWarm;
                }
                if (n5 == 1) {
                    return filterMid;
                }
                if (n5 == 2) {
                    return Constants.filterRed;
                }
                return Constants.filterDeep;
            }
            else {
                final PorterDuffColorFilter filterBase = Constants.filterBase;
                if (n2 == 3) {
                    return filterBase;
                }
                final int n6 = n % 3;
                if (n6 == 0) {
                    return null;
                }
                if (n6 == 1) {
                    return filterBase;
                }
                return Constants.crimsonTint;
            }
        }
    }
    
    /**
     * Returns a drawable resource id. Buried takes priority over locked, and levels 27 and up
     * ignore the locked flag.
     */
    public static int getTileColor(final int n, final boolean b, final boolean b2) {
        if (b2) {
            return R.drawable.itm_dungeon_buried;
        }
        if (n >= 27) {
            return R.drawable.itm_dungeon;
        }
        if (n >= 23) {
            if (b) {
                return R.drawable.itm_egypt_locked;
            }
            return R.drawable.itm_egypt;
        }
        else if (n >= 19) {
            if (b) {
                return R.drawable.itm_cave_locked;
            }
            if (n == 22) {
                return R.drawable.itm_cave_rail;
            }
            return R.drawable.itm_cave;
        }
        else if (isMidGroupA(n)) {
            if (b) {
                return R.drawable.itm_forest_locked;
            }
            return R.drawable.itm_forest;
        }
        else {
            if (b) {
                return R.drawable.itm_dungeon_locked;
            }
            return R.drawable.itm_dungeon;
        }
    }
    
    // Short level label: a group number, optionally followed by a letter for the index within the group
    public static String getCode(final int n, final int n2) {
        if (n == 100) {
            return "CL";
        }
        if (n >= 23) {
            if (n2 == 0) {
                return "E" + (char)(n + 42);
            }
            return "E";
        }
        else {
            int n3;
            int n4;
            if (n >= 19) {
                n4 = n - 19;
                n3 = 5;
            }
            else if (n >= 15) {
                if (n2 == 3) {
                    return "F";
                }
                return "F" + (n - 14);
            }
            else {
                n3 = n / 3;
                n4 = n % 3;
            }
            final String value = String.valueOf(n3 + 1);
            if (n2 == 0) {
                return StringHelper.newBuilder(value).append((char)(n4 + 65)).toString();
            }
            return value;
        }
    }
    
    public static int getIndexInGroup(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return n - 23;
        }
        if (n >= 19) {
            return n - 19;
        }
        if (n >= 15) {
            return n - 15;
        }
        return n % 3;
    }
    
    /**
     * Forest levels report a size of 4, even though getGroup puts each of them in its own group.
     */
    public static int getGroupSize(final int n) {
        if (n < 0 || n >= 27) {
            return 1;
        }
        if (n >= 23) {
            return 4;
        }
        if (n >= 19) {
            return 4;
        }
        if (n >= 15) {
            return 4;
        }
        return 3;
    }
    
    /**
     * Example values: 15..18 give 1..4, every cave level gives 5 and every Egypt level gives 4.
     */
    public static int getIndexInPool(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return 4;
        }
        if (n >= 19) {
            return 5;
        }
        if (n >= 15) {
            return n - 14;
        }
        return n / 3;
    }
    
    /**
     * Returns the seq of the first stage with a matching id, or 1 when no stage matches.
     */
    public static int getStageSeq(final int n) {
        for (final StageInfo stageInfo : Constants.stages) {
            if (stageInfo.id == n) {
                return stageInfo.seq;
            }
        }
        return 1;
    }
    
    /**
     * An out-of-range n throws. A setup with no requirement counts as not met.
     */
    public static boolean isRequirementMet(final int n) {
        final Requirement requirement = Constants.battleSetups[n].requirement;
        return requirement != null && Game2.instance.inventory.getCount(requirement.itemId) > 0;
    }
    
    public static boolean hasReachedTarget(final int n, final GroupedItem groupedItem) {
        if (groupedItem != null) {
            final Requirement requirement = Constants.battleSetups[n].requirement;
            // Stat slot 16 is the progress compared against the requirement amount. A null group
            // or a null requirement gives false.
            if (requirement != null && groupedItem.stats[16] >= requirement.amount) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Items 23, 24 and 25 stay locked until units 73, 74 and 75 are completed. All other items are
     * never locked.
     */
    public static boolean isLockedItem(final int n) {
        return (n == 23 && !Game2.instance.getUnitById(73).isCompleted()) || (n == 24 && !Game2.instance.getUnitById(74).isCompleted()) || (n == 25 && !Game2.instance.getUnitById(75).isCompleted());
    }
    
    /**
     * True only for the unordered pair {1, 2}, so (2, 1) also matches.
     */
    public static boolean isOneAndTwo(final int n, final int n2) {
        if (n == n2) {
            return false;
        }
        int n3;
        int n4;
        if (n > n2) {
            n3 = n2;
            n4 = n;
        }
        else {
            n3 = n;
            n4 = n2;
        }
        return n3 == 1 && n4 == 2;
    }
    
    // Both points lie within a square of the given radius; a positive cut trims its corners
    public static boolean isWithinRadius(final int n, final int n2, final Util.Point point, final Util.Point point2) {
        final int abs = Math.abs(point.a - point2.a);
        final int abs2 = Math.abs(point.b - point2.b);
        boolean b = false;
        if (abs <= n) {
            b = false;
            if (abs2 <= n) {
                // For example, with n = 2 and n2 = 1 the limit is 4. The offset (2, 1) passes with
                // a sum of 3, but the corner (2, 2) is cut with a sum of 4.
                final int n3 = 1 + n * 2 - n2;
                b = true;
                if (n2 > 0) {
                    b = (abs + abs2 < n3);
                }
            }
        }
        return b;
    }
    
    /**
     * The band checks here match the thresholds used by the lookups above.
     */
    public static boolean isCaveLevel(final int n) {
        return n >= 19 && n < 23;
    }
    
    public static boolean isEgyptLevel(final int n) {
        return n >= 23 && n < 27;
    }
    
    public static boolean isMidGroupA(final int n) {
        return n >= 15 && n < 19;
    }
}
