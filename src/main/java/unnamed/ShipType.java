package unnamed;

/**
 * A kind of voyage the shipyard can send its ship on: its sprite (value), how long it sails
 * (fixedTime, seconds; 0 lets the player choose) and the building level it needs.
 */
public final class ShipType {
    public final int value;
    public final int nameRes;
    public final int fixedTime;
    public final int minLevel;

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
