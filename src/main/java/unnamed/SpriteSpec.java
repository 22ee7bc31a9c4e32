package unnamed;

/**
 * One kind of particle the board can emit (GA.PARTICLE_TYPES): its drawable and how many are
 * emitted, their size, spread, speed, spin and lifetime. next is the position of a kind emitted
 * along with this one, or -1.
 */
public final class SpriteSpec {
    public final int kind;
    public final int drawable;
    public final float count;
    public final float scale;
    public final float timeScale;
    public final boolean visibleOnly;
    public final float radiusX;
    public final float radiusY;
    public final float speed;
    public final float speedVariance;
    public final float spinSpeed;
    public final int lifetime;
    public final int alpha;
    public final boolean screenSpace;
    public final float gravity;
    public final float damping;
    /** Seconds of life left when the particle starts to move. */
    public final float delayLife;
    public int next = -1;
    public boolean radial;
    public boolean fading;
    public boolean horizontal;
    public boolean growing;
    /** Drawn adding its light to the board (the renderer's blend); no kind sets it. */
    public boolean additive;
    public boolean rightAngles;
    public boolean rotating;
    public boolean relativeStart;

    public SpriteSpec(int kind, int drawable, float count, float scale, float timeScale, boolean visibleOnly,
                      float radiusX, float radiusY, float speed, float speedVariance, float spinSpeed, int lifetime,
                      int alpha, boolean screenSpace, float gravity, float damping, float delayLife) {
        this.kind = kind;
        this.drawable = drawable;
        this.count = count;
        this.scale = scale;
        this.timeScale = timeScale;
        this.visibleOnly = visibleOnly;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.speed = speed;
        this.speedVariance = speedVariance;
        this.spinSpeed = spinSpeed;
        this.lifetime = lifetime;
        this.alpha = alpha;
        this.screenSpace = screenSpace;
        this.gravity = gravity;
        this.damping = damping;
        this.delayLife = delayLife / 1000.0f;
    }
}
