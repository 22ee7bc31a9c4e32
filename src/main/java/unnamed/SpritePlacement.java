package unnamed;

/**
 * A particle emitter on the guild map: where it sits, the particle type it makes and in which
 * direction, and the building stages, upgrade (requiredFlag) and quest (requiredUnit) it needs.
 */
public final class SpritePlacement {
    public final int type;
    public final float x;
    public final float y;
    public float direction;
    public int minStage;
    public int maxStage = 99;
    public int requiredFlag;
    public int requiredUnit;
    /** Scaled time gathered towards the next particle. */
    public float accumulator;

    public SpritePlacement(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
