package unnamed;

import com.mimeno.jcross.R;

/**
 * A kind of voyage the shipyard can send its ship on: its sprite (value), how long it sails
 * (fixedTime, seconds; 0 lets the player choose) and the building level it needs.
 */
public final class ShipType {
    public final int value;
    public final int nameRes;
    public final int fixedTime;
    public final int minLevel;
    public int iconRes = R.drawable.itm_sail;
    public int descRes;
    /** Experience with this voyage; ten levels of 100 make it mastered. */
    public int exp;
    public boolean mastered;

    public static int levelFor(int exp) {
        return Math.min(exp / 100, 10);
    }

    /** The share of the way to the next level (0..100). */
    public final int getProgress(int extra) {
        return (exp + extra) % 100;
    }

    public final boolean isLocked() {
        return BoardState.instance.allies[15].stage < minLevel;
    }

    public ShipType(int value, int nameRes, int fixedTime, int minLevel) {
        this.value = value;
        this.nameRes = nameRes;
        this.fixedTime = fixedTime;
        this.minLevel = minLevel;
    }

    public final boolean isHidden(Building building) {
        return building.stage < minLevel;
    }
}
