package unnamed;

import com.mimeno.util.Util;

/**
 * How an emitter's particles look and move: the drawable, how many, their scale, speed, spread,
 * life and fade, whether they add light, and an optional jitter and drift of the whole emitter.
 */
public class EffectSet {
    public final int drawable;
    public final int count;
    public final int frames;
    public final float scaleMin;
    public final float scaleMax;
    public final float speedMin;
    public final float speedMax;
    public final float spreadX;
    public final float spreadY;
    public final float gravity;
    public final int life;
    public final int alpha;
    public final float angle;
    public final float fade;
    public final boolean additive;
    public final float velocityX;
    public final float velocityY;
    public int originX;
    public int originY;
    public int radius;
    public boolean jitter;
    public float jitterMinX;
    public float jitterRangeX;
    public float jitterMinY;
    public float jitterRangeY;
    public boolean drift;
    public float driftX;
    public float driftY;
    /** Where the emitter of an ambient set stands on the screen. */
    public final Util.Point anchor = new Util.Point();

    public EffectSet(int drawable, int count, int frames, float scaleMin, float scaleMax, float speedMin, float speedMax,
                     float spreadX, float spreadY, float gravity, int life, int alpha, float angle, float fade,
                     boolean additive, float velocityX, float velocityY) {
        this.drawable = drawable;
        this.count = count;
        this.frames = frames;
        this.scaleMin = scaleMin;
        this.scaleMax = scaleMax;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.gravity = gravity;
        this.life = life;
        this.alpha = alpha;
        this.angle = angle;
        this.fade = fade;
        this.additive = additive;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }
}
