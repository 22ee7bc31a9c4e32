/*
 * Supplies a repair icon, a locomotive-broken title and up to four bar segments decoded from a
 * packed int state. getSegment and countSegments walk the slots from lowest to highest and skip
 * empty ones. getScaledValue walks them from highest to lowest and scales a value by the fraction
 * tied to the chosen slot's number.
 */
package unnamed;

import com.mimeno.jcross.R;

// Bits 16..23 of the state hold four 2-bit segment types, one per slot.
public final class LocomotiveRepairPart extends Pack {
    public static final AnimationSegment[] SEGMENT_TYPES;
    public static final double[] SEGMENT_FRACTIONS;
    static {
        // Slot type 0 means empty and is never looked up, so entry 0 stays null.
        SEGMENT_TYPES = new AnimationSegment[4];
        SEGMENT_TYPES[1] = BoardState.bronzeRank;
        SEGMENT_TYPES[2] = BoardState.emptyMarker;
        SEGMENT_TYPES[3] = BoardState.goldRank;
        // One fraction per slot number, rising from slot 0 to slot 3.
        SEGMENT_FRACTIONS = new double[4];
        SEGMENT_FRACTIONS[0] = 0.375;
        SEGMENT_FRACTIONS[1] = 0.625;
        SEGMENT_FRACTIONS[2] = 0.75;
        SEGMENT_FRACTIONS[3] = 0.875;
    }

    @Override
    public final float[] getBarFractions() {
        // Returns a new float copy on each call, so callers can change it without touching the
        // shared double array.
        float[] f = new float[SEGMENT_FRACTIONS.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (float) SEGMENT_FRACTIONS[i];
        }
        return f;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.itm_repair;
    }

    @Override
    public final int getTitleRes(final Building b) {
        return R.string.locomotive_broken;
    }

    @Override
    public final AnimationSegment getSegment(final int state, final int index) {
        // index is 0-based over non-empty slots only. Example: slot 1 holds type 2 and slot 2
        // holds type 3, so state = (2 << 18) | (3 << 20); index 0 returns SEGMENT_TYPES[2], index
        // 1 returns SEGMENT_TYPES[3], and index 2 or more falls through to null.
        int si = 0;
        int mask = 3 << 16;
        for (int sti = 0; sti < 4; sti++, mask <<= 2) {
            final int t;
            if ((t = ((state & mask) >>> (16 + sti * 2))) != 0) {
                if (si == index) {
                    return SEGMENT_TYPES[t];
                }
                si++;
            }
        }
        return null;
    }

    @Override
    public final int countSegments(final int state) {
        // The result runs from 0 to 4 and matches the number of indices getSegment answers.
        int count = 0;
        int mask = 3 << 16;
        for (int sti = 0; sti < 4; sti++, mask <<= 2) {
            if (((state & mask) >>> (16 + sti * 2)) != 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final int getScaledValue(final int state, final int value, final int index) {
        // Here index is 1-based and counted from slot 3 downwards, because si is raised before the
        // comparison. With slots 1 and 2 filled and value 100, index 1 picks slot 2 and returns
        // 75, and index 2 picks slot 1 and returns 62 after truncation.
        int si = 0;
        int shift = 16 + 3 * 2;
        int mask = 3 << shift;
        for (int sti = 3; sti >= 0; sti--, mask >>>= 2, shift -= 2) {
            final int t;
            if ((t = ((state & mask) >>> shift)) != 0) {
                si++;
                if (si == index) {
                    return (int) (value * SEGMENT_FRACTIONS[sti]);
                }
            }
        }
        // Index 0, or an index past the filled slots, returns value unscaled.
        return value;
    }
}
