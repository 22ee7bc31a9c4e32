package unnamed;

import com.mimeno.jcross.d.DungameView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws particle emitters and the highlight marks of a frame. Marks added with add() are drawn
 * once by draw(view, x, y) and then dropped; ambient particles live in an Effect and are advanced
 * by time.
 */
public class EffectRenderer {
    /** Mark colours by kind: 0 target, 2 and 9 areas, 5 and 8 ranges. */
    private static final int[] MARK_COLORS = {0x60FF4040, 0x60FFFF40, 0x6040FF40, 0x604080FF, 0x60FF8040,
            0x6040FFFF, 0x60FFFFFF, 0x60FF40FF, 0x6040C0FF, 0x60C0FF40};
    public Object types;
    public ArrayList[] buckets;
    public float intensity = 1.0F;
    public Random random = new Random();
    private final ArrayList marks = new ArrayList();

    /** A particle of an Effect: position, velocity and age in ms. */
    public static final class Particle {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public int age;
        public int life;
        public float scale;
    }

    public final void add(int kind, float x, float y, float w, float h) {
        marks.add(new float[]{kind, x, y, w, h});
    }

    public final void addEffect(int kind, int delay, float x, float y, float size) {
        add(kind, x - size / 2, y - size / 2, size, size);
    }

    /** A burst of kind at (x, y). */
    public final void spawn(int kind, float x, float y, float vx, float vy) {
        add(kind, x - 16, y - 16, 32, 32);
    }

    /** Adds particles of set to effect at the set's rate over dt ms, from its anchor. */
    public final void spawn(EffectSet set, int dt, Effect effect, Object anchor, float x, float y, float vx, float vy) {
        int n = Math.max(1, set.count * dt / Math.max(set.life, 1));
        for (int i = 0; i < n && effect.regions.size() < set.count * 4; i++) {
            Particle p = new Particle();
            p.x = x + set.originX + (random.nextFloat() - 0.5F) * set.spreadX;
            p.y = y + set.originY + (random.nextFloat() - 0.5F) * set.spreadY;
            float speed = set.speedMin + random.nextFloat() * (set.speedMax - set.speedMin);
            p.vx = set.velocityX / 1000.0F + vx + (random.nextFloat() - 0.5F) * speed / 1000.0F;
            p.vy = set.velocityY / 1000.0F + vy - speed / 1000.0F;
            p.life = set.life;
            p.scale = set.scaleMin + random.nextFloat() * (set.scaleMax - set.scaleMin);
            effect.regions.add(p);
        }
    }

    /** Moves effect's particles on by dt ms and drops the ones whose life is over. */
    public static void advance(EffectSet set, Effect effect, Object unused, int dt) {
        ArrayList list = effect.regions;
        for (int i = list.size() - 1; i >= 0; i--) {
            Particle p = (Particle) list.get(i);
            p.age += dt;
            if (p.age >= p.life) {
                list.remove(i);
                continue;
            }
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            if (set.drift) {
                p.x += set.driftX * dt / 1000.0F;
                p.y += set.driftY * dt / 1000.0F;
            }
        }
    }

    /**
     * Draws an emitter at (x, y): count particles of the set's drawable (or override), rising and
     * fading with phase (ms), each on its own phase offset.
     */
    public final void render(DungameView view, EffectSet set, ArrayList particles, float x, float y, float phase, int override) {
        int drawable = override != 0 ? override : set.drawable;
        float ox = x + set.originX * 0.1F;
        float oy = y;
        if (set.jitter) {
            ox += set.jitterMinX + set.jitterRangeX * 0.5F;
            oy += set.jitterMinY + set.jitterRangeY * 0.5F;
        }
        for (int i = 0; i < set.count; i++) {
            float t = ((phase + i * set.life / (float) set.count) % set.life) / set.life;
            float px = ox + (float) Math.sin(i * 2.4F + t * 3.0F) * set.spreadX;
            float py = oy - t * set.speedMax;
            float s = set.scaleMin + (set.scaleMax - set.scaleMin) * t;
            view.setAlpha((int) (set.alpha * (1.0F - t)));
            view.drawSpriteScaled(px, py, s * 0.3F, drawable, false);
        }
        view.setAlpha(255);
    }

    public final void draw(DungameView view, EffectSet set, ArrayList particles, float x, float y, float phase, int override) {
        render(view, set, particles, x, y, phase, override);
    }

    /** Draws the marks added this frame shifted by (x, y) and forgets them. */
    public final void draw(DungameView view, float x, float y) {
        for (int i = 0; i < marks.size(); i++) {
            float[] m = (float[]) marks.get(i);
            int kind = (int) m[0];
            view.fillRect(MARK_COLORS[Math.abs(kind) % MARK_COLORS.length], m[1] + x, m[2] + y, m[3], m[4]);
        }
        marks.clear();
    }
}
