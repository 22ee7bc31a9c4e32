package unnamed;

/**
 * A kind of particle on the guild map (smoke, water, sparks, petals): the layer it is drawn in,
 * its picture, how many are made per second (or per burst), how long they live, how they move and
 * fade.
 */
public final class ParticleType {
    public final int layer;
    public final int drawable;
    public final float amount;
    public final float life;
    public final float timeScale;
    public final float accelX;
    public final float accelY;
    public final float sizeMin;
    public final float sizeRange;
    public final int alpha;
    public final int maxAlpha;
    public final boolean mirrorAccel;
    public final float spreadX;
    public final float spreadY;
    /** 1 / life, for fading. */
    public final float invLife;
    public float lifeRange;
    public float damping;
    public boolean orbit;
    public boolean pivoted;
    public float pivotX;
    public float pivotY;
    /** Stretches the picture along an axis (0 none, 1 x, 2 y) by stretch times its speed. */
    public int stretchAxis;
    public float stretch;

    public ParticleType(int layer, int drawable, float amount, float life, float timeScale, float accelX, float accelY,
                        float sizeMin, float sizeRange, int alpha, int maxAlpha, boolean mirrorAccel, float spreadX,
                        float spreadY) {
        this.layer = layer;
        this.drawable = drawable;
        this.amount = amount;
        this.life = life;
        this.invLife = life == 0.0F ? 0.0F : 1.0F / life;
        this.timeScale = timeScale;
        this.accelX = accelX;
        this.accelY = accelY;
        this.sizeMin = sizeMin;
        this.sizeRange = sizeRange;
        this.alpha = alpha;
        this.maxAlpha = maxAlpha;
        this.mirrorAccel = mirrorAccel;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
    }
}
