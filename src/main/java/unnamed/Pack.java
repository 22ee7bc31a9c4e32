package unnamed;

/**
 * A production modifier (Building.currentModifier(): Game.colorTables[bits 8-15 of modifierFlags]). Bits 16-23
 * of the flags hold up to four 2-bit segment types, bits 0-2 how many segments are done; each done segment
 * scales the production time (getScaledValue). LocomotiveRepairPart is the one kind the code has.
 */
public class Pack {
    public int getIconRes() {
        return 0;
    }

    /** Title of the modified production (string resource). */
    public int getTitleRes(Building b) {
        return 0;
    }

    /** The index-th present segment of the state, or null. */
    public AnimationSegment getSegment(int state, int index) {
        return null;
    }

    public int countSegments(int state) {
        return 0;
    }

    /** The value (a production time) after the index-th segment is done. */
    public int getScaledValue(int state, int value, int index) {
        return value;
    }

    /** Fractions where the progress bar shows the segments' stops, or null. */
    public float[] getBarFractions() {
        return null;
    }
}
