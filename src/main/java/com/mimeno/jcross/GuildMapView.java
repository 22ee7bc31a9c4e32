/*
 * Renders a pannable, zoomable map of 1920x1080 map units as an Android View, with buildings from
 * GameBoard drawn from sprite-sheet frames, particle effects, floating reward icons and action
 * badges, and turns taps into game actions. onDraw first calls tick, which updates the scroll
 * bounds, board state, animation timers and particles, and schedules the next redraw; drawing then
 * works in map units through a translated and scaled canvas. Touch handling changes
 * scrollX/scrollY and targetZoom (pan, fling through the Scroller, pinch zoom), and clampScroll
 * turns those into viewOffsetX/Y and the visible map rectangle used for culling. GameController
 * listener callbacks call focusBuilding, whose "active" state drives fade-in effects and the
 * rising icon in drawTimer. The placement helpers write into the shared scratch objects tmpRect,
 * tmpRectB and tmpPointB, so each result must be used before the next placement call overwrites
 * it.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class GuildMapView extends View {

    /**
     * Map width in map units; zoom is the number of screen pixels per map unit, so the map spans
     * zoom * MAPW pixels.
     */
    private final static float MAPW = 1920;
    /**
     * Map height in map units; clampZoom and updateBounds derive both the zoom limits and the
     * scroll range from MAPW and MAPH.
     */
    private final static float MAPH = 1080;
    /**
     * End y of the sea gradient, 540 units below the map's bottom edge; below it the CLAMP mode
     * repeats the end colour.
     */
    private final static float SEA = 1620;

    // segments of the sliding building per level: x - segment index, y - vertical offset
    private static final Util.Point[][] segmentOffsets = new Util.Point[][] {
            new Util.Point[] { new Util.Point(0, 0) },
            new Util.Point[] { new Util.Point(0, 0), new Util.Point(1, 6) },
            new Util.Point[] { new Util.Point(1, -6), new Util.Point(0, 0), new Util.Point(2, 6) },
            new Util.Point[] { new Util.Point(1, -6), new Util.Point(0, 0), new Util.Point(3, -2), new Util.Point(2, 6) }
    };

    /**
     * When set, ACTION_DOWN picks a building to drag instead of tapping it, and onDraw shows each
     * building's coordinates in place of its label.
     */
    private boolean debugMode = false;
    /**
     * When set, map spots can be dragged and their coordinates are drawn under them.
     */
    private boolean debugCoords = false;

    private final static int nightSky_Night = 0xff417680;
    private final static int nightSky_Day = 0xffc6994a;
    private final static int daySky_Night = 0xff5e8e97;
    private final static int daySky_Day = 0xff5e8e97;
    private final static int sea_Day = 0xff425e30;
    /**
     * Vertical sky shader running from half a map height above the map down to its top edge;
     * onDraw picks it or dayGradient from nightMode for the strip shown when the view extends
     * above the map.
     */
    private final LinearGradient nightGradient = new LinearGradient(
            0, -MAPH / 2, 0, 0,
            nightSky_Night, daySky_Night,
            Shader.TileMode.CLAMP);
    private final LinearGradient dayGradient = new LinearGradient(
            0, -MAPH / 2, 0, 0,
            nightSky_Day, daySky_Day,
            Shader.TileMode.CLAMP);
    /**
     * Sea shader running from the map's bottom edge down to SEA, drawn under the map when the view
     * extends past it vertically.
     */
    private final LinearGradient seaGradient = new LinearGradient(
            0, MAPH, 0, SEA,
            sea_Day, 0xff324725,
            Shader.TileMode.CLAMP);

    /**
     * Shared paints: drawing code changes their alpha, colour, shader and alignment on the fly and
     * sets them back to opaque or null afterwards, so a change that is not undone carries over
     * into later draws.
     */
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint spritePaint = new Paint();

    /**
     * Scratch objects reused on every frame so drawing and hit testing do not allocate;
     * placeBuilding and placeSpot overwrite tmpPointB, and many callers pass tmpRect or tmpRectB
     * as output.
     */
    private Util.Point tmpPoint = new Util.Point();
    private PointF tmpPointA = new PointF();
    private PointF tmpPointB = new PointF();
    private RectF tmpRect = new RectF();
    private RectF tmpRectB = new RectF();
    private Matrix matrix = new Matrix();

    /**
     * Level value of a building that is not yet built; built levels start at 1, and b.levels is
     * indexed by level - 1.
     */
    private static final int LEVEL_NONE = 0;

    // Map

    private Context context;
    private GameBoard map;
    /**
     * Applied scale in pixels per map unit; updateScale sets it to clampZoom(targetZoom).
     */
    private float zoom = 1;
    /**
     * Requested scale before clamping; pinch gestures multiply it and fitting resets it.
     */
    private float targetZoom = 1;
    private float density;
    private boolean largeScreen;
    private SpriteSheet buildingSprites;
    private SpriteSheet decorSprites;

    // UI controls

    private float textSize = 26, textScale = 1;

    // Particles

    private static class Particle {
        /**
         * Position in map units; velocities are in map units per unit of progress, where progress
         * is real seconds times the type's speed.
         */
        float x;
        float y;
        float velocityX;
        float velocityY;
        float size; // radius
        /**
         * Rotation in degrees; spin adds degrees per unit of progress.
         */
        float angle;
        float spin;
        /**
         * Remaining life in progress units, counted down from the type's lifetime; the particle is
         * removed once it reaches zero.
         */
        float life;
    }
    /**
     * One live-particle list per entry of particleTypes, with the same index used as the emitter
     * type; filled by initialize.
     */
    private ArrayList<Particle>[] particleLists = new ArrayList[particleTypes.length];
    private static class ParticleType {
        int layer; // 0 - under buildings, 1 - over buildings
        int iconRes;
        /**
         * Emission rate in particles per unit of progress for continuous emitters, and the
         * particle count for the one-shot spawns in spawnAmbient and spawnBurst.
         */
        float capacity;
        /**
         * Life of each particle in progress units; real life in seconds is lifetime / speed.
         */
        float lifetime;
        float invLifetime;
        /**
         * Multiplies elapsed seconds into progress; it scales life loss, motion, spin and emission
         * alike.
         */
        float speed;
        /**
         * Half-width of the random horizontal start spread and height of the vertical start shift,
         * both before the 0.75 scale.
         */
        float  spreadX;
        float  spreadY;
        float minSize;
        float sizeRange;
        /**
         * Peak alpha reached at mid-life before the clamp below.
         */
        int maxAlpha;
        /**
         * Used by drawParticles as the upper clamp on alpha, so the effective maximum is the
         * smaller of maxAlpha and this value.
         */
        int alphaSteps;
        boolean flipX;
        /**
         * Acceleration per unit of progress; with flipX the horizontal part takes the sign of the
         * current horizontal velocity.
         */
        float accelX;
        float accelY;
        /**
         * Velocity factor per unit of progress; 0 switches damping off, and updateParticles raises
         * it to the frame's progress so damping does not depend on frame rate.
         */
        float drag;
        int blendMode; // 0 - uniform with rotation, 1 - stretched horizontally, 2 - stretched vertically
        float blendScale;
        /**
         * Chainable setters so the table below can add the optional drag and stretch settings
         * inline.
         */
        ParticleType withDrag(float drag) { this.drag = drag; return this; }
        ParticleType withBlend(int mode, float scale) { blendMode = mode; blendScale = scale; return this; }
        private ParticleType(int layer, int iconRes, float capacity, float lifetime, float speed, float spreadX, float spreadY, float minSize, float sizeRange, int maxAlpha, int alphaSteps, boolean flipX, float accelX, float accelY) {
            // invLifetime is kept so drawParticles can compute age with one multiply per particle.
            this.layer = layer; this.iconRes = iconRes; this.capacity = capacity; this.lifetime = lifetime; this.invLifetime = 1/lifetime; this.speed = speed; this.spreadX = spreadX; this.spreadY = spreadY; this.minSize = minSize; this.sizeRange = sizeRange; this.maxAlpha = maxAlpha; this.alphaSteps = alphaSteps; this.flipX = flipX; this.accelX = accelX; this.accelY = accelY;
        }
    }

    /**
     * Index is the emitter type: emitParticles gives types 0 to 17 their own start velocities in
     * its switch, and any other index it emits starts with zero velocity, angle and spin; type 20
     * is the building dust burst and 21 to 23 are the ambient fireworks.
     */
    private static final ParticleType[] particleTypes = new ParticleType[] {
            new ParticleType(0, R.drawable.part_glare, 50, 0.8f, 0.7f, 90, -70, 4, 1.5f, 150, 100, true, 4, 4),
            new ParticleType(0, R.drawable.part_glare, 50, 0.8f, 0.7f, 20, -75, 4, 1.5f, 400, 200, true, 4, 4),
            new ParticleType(1, R.drawable.part_water, 35, 0.7f, 0.8f, 2, 5, 2, 2, 150, 80, true, -10, 200).withBlend(2, 3),
            new ParticleType(1, R.drawable.part_water, 35, 0.24f, 0.6f, 3, 2, 3, 2, 150, 120, true, -10, 200).withBlend(2, 3),
            new ParticleType(1, R.drawable.part_foam_white, 40, 0.8f, 0.3f, 8, 3, 12, 8, 150, 50, true, 60, 40),
            new ParticleType(1, R.drawable.part_steam, 20, 1, 0.18f, 55, 3, 14, 6, 80, 175, true, 10, 0),
            new ParticleType(1, R.drawable.part_steam, 20, 1, 0.18f, 55, 3, 14, 6, 80, 20, true, 10, 0),
            new ParticleType(1, R.drawable.part_foam_white, 40, 1, 0.5f, 125, 1, 4, 2, 150, 80, true, 5, 1).withBlend(1, 3),
            new ParticleType(1, R.drawable.part_sakura, 1.4f, 5, 0.8f, 160, -30, 3, 2, 1200, 200, true, 5, 5),
            new ParticleType(1, R.drawable.part_sakura, 0.5f, 4, 0.8f, 40, -8, 3, 2, 1200, 200, true, 5, 5),
            new ParticleType(1, R.drawable.part_smoke, 30, 1.4f, 0.2f, 2, 0, 6, 8, 150, 80, false, 100, 70),
            new ParticleType(1, R.drawable.part_flame_green, 20, 0.9f, 0.2f, 2, 0, 6, 8, 150, 60, false, 100, 70),
            new ParticleType(1, R.drawable.part_sulfur, 16, 1, 0.15f, 12, 0, 8, 8, 80, 50, false, 60, 50),
            new ParticleType(1, R.drawable.part_flame, 25, 0.8f, 0.8f, 6, 2, 2, 4, 150, 120, true, -5, -10),
            new ParticleType(1, R.drawable.part_flame, 10, 0.7f, 0.8f, 0.5f, 1, 3, 5, 150, 255, true, -5, -10),
            new ParticleType(1, R.drawable.part_flame, 35, 0.7f, 0.8f, 35, 0.5f, 6, 5, 300, 160, true, -5, -10),
            new ParticleType(1, R.drawable.part_flame_green, 10, 0.4f, 0.6f, 0.5f, 2, 3, 3, 150, 120, true, -5, -10),
            new ParticleType(1, R.drawable.part_flame, 5, 0.3f, 0.3f, 0.25f, 0.5f, 2.5f, 1, 150, 120, true, -5, -10),
            new ParticleType(1, R.drawable.part_light, 5, 0.5f, 0.7f, 1, 1, 10, 8, 150, 80, false, 0, 0),
            new ParticleType(1, R.drawable.part_light_red, 5, 0.5f, 0.6f, 1, 1, 20, 10, 150, 80, false, 0, 0),
            new ParticleType(1, R.drawable.part_dust_build, 160, 0.81f, 1, 0, 0, 18, 28, 70, 120, true, 100, 200),
            new ParticleType(1, R.drawable.part_firework_r, 50, 0.8f, 0.5f, 0, 0, 7, 7, 210, 255, false, 0, 600).withDrag(0.5f),
            new ParticleType(1, R.drawable.part_firework_g, 50, 0.8f, 0.5f, 0, 0, 5, 7, 210, 255, false, 0, 600).withDrag(0.5f),
            new ParticleType(1, R.drawable.part_firework_b, 50, 0.8f, 0.5f, 0, 0, 7, 7, 210, 255, false, 0, 600).withDrag(0.5f),
    };

    /**
     * Bitmaps by resource id, filled lazily and kept for the life of the view.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * Returns the cached bitmap or decodes it through the resources; a drawable that is not a
     * BitmapDrawable gives null and is not cached, so it is looked up again on every call.
     */
    private Bitmap loadBitmap(int resId) {
        Bitmap result = bitmapCache.get(resId);
        if (result == null) {
            Drawable d = context.getResources().getDrawable(resId);
            if (d instanceof BitmapDrawable) {
                result = ((BitmapDrawable)d).getBitmap();
                bitmapCache.put(resId, result);
            }
        }
        return result;
    }

    /**
     * Builds the view from XML attributes and runs the shared setup.
     */
    public GuildMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Rect();
        new RectF();

        initialize(context);
    }

    /**
     * Reads screen density, tablet flag and fling limit, configures the three paints, loads both
     * sprite atlases and creates the per-type particle lists.
     */
    private void initialize(Context context) {
        this.context = context;
        map = GameBoard.instance;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        largeScreen = UApp.instance.isTablet();
        ViewConfiguration vc = ViewConfiguration.get(context);
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // init paints
        spritePaint.setFilterBitmap(true);
        spritePaint.setAntiAlias(false);
        fillPaint.setFilterBitmap(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setSubpixelText(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setSubpixelText(true);
        fillPaint.setTypeface(Typeface.SERIF);
        strokePaint.setTypeface(Typeface.SERIF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xff000000);
        // scroller
        scroller = new Scroller(context);

        buildingSprites = new SpriteSheet();
        buildingSprites.load("atlas/buildings.png");
        decorSprites = new SpriteSheet();
        decorSprites.load("atlas/decor.png");

        // Sets the time base so the first tick measures from construction; tick caps that first
        // delta at 100 ms.
        lastFrameTime = System.currentTimeMillis();

        for (int i = 0; i < particleLists.length; ++i)
            particleLists[i] = new ArrayList<Particle>();

        // Asks the first updateBounds with a real size to zoom the map to cover the view.
        markDirty();
    }

    /**
     * True for kind 1 buildings, and only while decor is enabled on the board.
     */
    private boolean isBuildable(GameBoard.Building b) {
        return b.kind == 1 && GameBoard.instance.isDecorEnabled();
    }

    /**
     * Turns a level into a 0-based index for iconForLevel, with an unbuilt building treated like
     * level 1: level 3 gives 2, and both 0 and 1 give 0.
     */
    private int getFrameIndex(GameBoard.Building b) {
        int level = b.level;
        if (level == LEVEL_NONE) level = 0;
        else --level;
        return b.iconForLevel(level);
    }

    private GameBoard.Building activeBuilding; // shows the floating icon while != null
    private int activeDuration; // ms
    private int activeCountdown; // ms
    private int activeIcon;
    private int activeCount;
    private boolean activeVisible;
    private boolean activeOnTop;
    private boolean activeHasOffset;
    private boolean activeShowsBelow;

    /**
     * Dips the rect's top edge down and lets it spring back as the fade phase a goes from 0 to 1,
     * giving a squash effect; the dip is half the height or 40 units, whichever is smaller.
     */
    private void adjustTop(RectF rect, float a) {
        float w = wave(a);
        float bottom = rect.top;
        // With top 100 and bottom 300, the midpoint is 200 and top + 40 is 140, so the lowest
        // point of the top edge is 140.
        float top40 = Math.min((rect.bottom + bottom) * 0.5f, bottom + 40f);
        rect.top = Util.lerp(top40, rect.top, w);
    }

    /**
     * Equals 1 at a = 0 and a = 1 and falls to 0 where a^0.4 = 0.5, about a = 0.18, so the dip
     * comes early and the recovery is slow.
     */
    private float wave(float a) {
        return 0.5f + (float)(0.5 * Math.cos(2 * Math.PI * Math.pow(a, 0.4f)));
    }

    /**
     * Moves rect by the building's decor position minus the frame's sprite offset and resizes it
     * to the frame's size, all in map units after the 0.75 sprite scale.
     */
    private void placeDecor(GameBoard.Building b, int frame, RectF rect) {
        buildingSprites.getOffset(frame, tmpPoint);
        float offsetX = (b.decorX - tmpPoint.x) * 0.75f;
        float offsetY = (b.decorY - tmpPoint.y) * 0.75f;
        buildingSprites.getSize(frame, tmpPoint);
        float w = tmpPoint.x * 0.75f, h = tmpPoint.y * 0.75f;
        rect.left += offsetX;
        rect.top += offsetY;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
    }

    /**
     * Moves p toward progressOffset by sparkProgress: 0 leaves it at the building, 1 puts it at
     * the target.
     */
    private void applyProgressX(GameBoard.Building b, PointF p) {
        GameBoard.Offset target = b.progressOffset;
        p.x += (target.x - b.x) * sparkProgress;
        p.y += (target.y - b.y) * sparkProgress;
    }

    /**
     * While pulseActive, pulseTime counts down from 7500 ms, so k runs from 1 to 0 and the
     * building returns from pulseTarget to its place; y uses k^5, so the vertical move happens
     * mostly at the start.
     */
    private void applyPulse(GameBoard.Building b, PointF p) {
        if (pulseActive) {
            GameBoard.Offset target = b.pulseTarget;
            // At pulseTime 3750, t is 0.5 and k is 0.5, so x is halfway back while y keeps only
            // 0.5^5, about 3 percent, of its offset.
            double t = pulseTime / 7500.0f;
            float k = 0.5f - (float) (Math.cos(t * Math.PI) * 0.5);
            p.x += (target.x - b.x) * k;
            p.y += (target.y - b.y) * (float) Math.pow(k, 5.0);
        } else {
            // Otherwise pulseTime is the time from the 14-second edge of the work phase set by
            // tick; at 7000 ms k is 0.5^1.6, about 0.33 of the way to progressOffset.
            float k = (float) Math.pow(pulseTime / 14000.0f, 1.6);
            GameBoard.Offset target = b.progressOffset;
            p.x += (target.x - b.x) * k;
            p.y += (target.y - b.y) * k;
        }
    }

    /**
     * Computes a building's emitter anchor in map units: its position, moved by the pulse or
     * progress animation when it is the animated building, plus the emitter's own offset scaled by
     * 0.75.
     */
    private void computeAnchor(GameBoard.Building b, boolean pulse, PointF result, GameBoard.Offset pulseOffset, boolean particle) {
        PointF center = result;
        center.x = b.x;
        center.y = b.y;
        if (particle) // particle offset
            if (b == fastBuilding) {
                applyPulse(b, center);
            }
            else if (b == sparkBuilding) {
                applyProgressX(b, center);
            }
        if (pulseOffset != null) {
            center.x += pulseOffset.x * 0.75f;
            center.y += pulseOffset.y * 0.75f;
        }
    }

    /**
     * Computes a building sprite's rect, centred horizontally on the building with its bottom on
     * b.y. body adds level offsets, previousLevel uses the level below, frame -1 takes
     * b.getIcon(), particle follows the pulse or progress motion, and apply converts to screen
     * pixels for hit tests; without apply the rect stays in map units for the already scaled
     * canvas. mode 3 enlarges unbuilt hit areas, mode 4 adds mirror offsets, and modes 1 to 3
     * shift or widen secondary buildings.
     */
    private void placeBuilding(GameBoard.Building b, boolean body, boolean previousLevel, int frame, RectF rect, boolean apply, GameBoard.Offset pulseOffset, boolean particle, int mode) {
        PointF center = tmpPointB;
        center.x = b.x;
        center.y = b.y;

        if (particle) // particle offset
            if (b == fastBuilding) {
                applyPulse(b, center);
            } else if (b == sparkBuilding) {
                applyProgressX(b, center);
            }

        // 0-based level index; -1 means unbuilt and uses the building's own offset, and with
        // previousLevel it can reach -2, which matches no branch and adds no offset.
        int level = b.level - 1;
        if (previousLevel) --level;
        if (body) {
            // adjust level-specific offsets
            if (level == -1) {
                center.x += b.offsetX * 0.75f;
                center.y += b.offsetY * 0.75f;
            } else if (level >= 0 && level < b.levels.length) {
                center.x += b.levels[level].offsetX * 0.75f;
                center.y += b.levels[level].offsetY * 0.75f;
                if (mode == 4) {
                    center.x += b.levels[level].mirrorX * 0.75f;
                    center.y += b.levels[level].mirrorY * 0.75f;
                }
            }
        }
        if (pulseOffset != null) {
            center.x += pulseOffset.x * 0.75f;
            center.y += pulseOffset.y * 0.75f;
        }
        // With no frame from either the caller or the building, the result is an empty rect, which
        // contains no point and draws nothing.
        if (frame == -1) {
            frame = b.getIcon();
            if (frame == -1) {
                rect.set(0, 0, 0, 0);
                return;
            }
        }
        buildingSprites.getSize(frame, tmpPoint);
        float w = tmpPoint.x * 0.75f, h = tmpPoint.y * 0.75f;
        // For hit testing unbuilt buildings the area grows by extraSize * 0.75 on every side:
        // width and height gain twice that and the bottom moves down by it.
        if (mode == 3 && b.level == LEVEL_NONE)
            if (b.extraSize > 0) {
                w += b.extraSize * 0.75f * 2; h += b.extraSize * 0.75f * 2;
                center.y += b.extraSize * 0.75f;
            }

        // From here center.x is the left edge.
        center.x -= w * 0.5f;
        // Secondary buildings spread by 40 units per level: at level 2, offs is 80, the left edge
        // moves 40 left and modes 2 and 3 also widen by 80.
        if (b.isSecondary())
            if ((mode == 1 || mode == 2 || mode == 3) && level > 0) {
                float offs = 40f * level;
                center.x -= offs * 0.5f;
                if (mode == 2 || mode == 3) w += offs;
            }

        // Map to screen: pixel = map * zoom - viewOffset, the same transform onDraw puts on the
        // canvas.
        if (apply) {
            center.x = center.x * zoom - viewOffsetX;
            center.y = center.y * zoom - viewOffsetY;
            w *= zoom;
            h *= zoom;
        }
        // output
        rect.left = center.x;
        rect.bottom = center.y;
        rect.right = rect.left + w;
        rect.top = rect.bottom - h;
    }

    /**
     * Places a spot's sprite centred on s.x with its bottom on s.y, in map units or, with scale,
     * in screen pixels.
     */
    private void placeSpot(GameBoard.MapSpot s, RectF result, boolean scale) {
        PointF center = tmpPointB;
        center.x = s.x;
        center.y = s.y;
        buildingSprites.getSize(s.iconRes, tmpPoint);
        float w = tmpPoint.x * 0.75f, h = tmpPoint.y * 0.75f;
        if (scale) {
            center.x = center.x * zoom - viewOffsetX;
            center.y = center.y * zoom - viewOffsetY;
            w *= zoom;
            h *= zoom;
        }
        result.left = center.x - w * 0.5f;
        result.bottom = center.y;
        result.right = result.left + w;
        result.top = center.y - h;
    }

    /**
     * Gap between a building's top edge and the icon above it; negative moves the icon up.
     */
    private final static float off = -6;
    /**
     * Builds a tileSize square centred above parent's top, raised by off + offY; zoomLayer scales
     * both by zoom for screen-space parents. With parent top 500, offY 0 and tileSize 60, the icon
     * spans y 434 to 494.
     */
    private void layoutRect(RectF rect, RectF parent, float offY, boolean zoomLayer) {
        float y = off + offY, z = tileSize;
        if (zoomLayer) {
            y *= zoom;
            z *= zoom;
        }
        rect.left = parent.centerX() - z * 0.5f;
        rect.bottom = parent.top + y;
        rect.right = rect.left + z;
        rect.top = rect.bottom - z;
    }

    /**
     * Feeds each emitter's accumulator with speed * seconds and emits one particle per 1/capacity
     * of progress, at most 100 per call, keeping the remainder on the emitter for later frames. A
     * null building means board-wide emitters at fixed positions. With capacity 50, speed 0.7 and
     * a 16 ms frame, p is 0.0112 against an interval of 0.02, so about one particle every second
     * frame.
     */
    private void emitParticles(GameBoard.Emitter[] emitters, GameBoard.Building b, float seconds) {
        Random r = UApp.instance.random;
        for (int i = 0; i < emitters.length; ++i) {
            GameBoard.Emitter em = emitters[i];
            // Building emitters are active only within their minLevel..maxLevel range.
            if (b != null && (b.level < em.minLevel || b.level > em.maxLevel)) continue;

            boolean wide = b != null && b.isWide();

            // A working wide building emits only while it is the animated fastBuilding.
            if (wide && b.isWorking() && b != fastBuilding) continue;

            ParticleType pt = particleTypes[em.type];
            ArrayList<Particle> ppool = particleLists[em.type];
            float p = pt.speed * seconds;
            float capacity = pt.capacity;
            // Type 7 on the animated wide building emits half again as often.
            if (wide && b == fastBuilding && em.type == 7) capacity *= 1.5f;
            final float interval = 1 / capacity;
            // Emitters below one interval skip the anchor computation entirely.
            if ((em.accumulator += p) < interval) continue;

            // tmpPointA holds the anchor, since placeBuilding and spawn helpers use tmpPointB.
            PointF center = tmpPointA;
            if (b != null) {
                computeAnchor(b, true, center, em, true);
                if (wide && mirrorFast && em.type == 7) center.x += -20;
            } else {
                center.x = em.x; center.y = em.y;
            }

            // Each particle spends one interval of the accumulator; the cap of 100 bounds work
            // after long frames.
            for (int n = 0; (em.accumulator >= interval) && n < 100; ++n) {
                Particle pp = new Particle();
                pp.x = center.x;
                pp.y = center.y;
                pp.size = (pt.minSize + r.nextFloat() * pt.sizeRange) * 0.75f;
                // The same random f widens the horizontal spread and scales the vertical shift, so
                // types 0 and 1 trail out in a cone; type 0 starts at half width and type 1 at a
                // fifth.
                if (em.type == 0 || em.type == 1) {
                    float f = r.nextFloat();
                    float fx = pt.spreadX * 0.75f * ((em.type == 0 ? 0.5f : 0.2f) + f);
                    pp.x += r.nextFloat() * fx * 2 - fx;
                    pp.y -= f * pt.spreadY * 0.75f;
                } else {
                    if (pt.spreadX != 0) {
                        float fx = pt.spreadX * 0.75f;
                        pp.x += r.nextFloat() * fx * 2 - fx;
                    }
                    if (pt.spreadY != 0) pp.y -= r.nextFloat() * pt.spreadY * 0.75f;
                }
                // Records which side of the anchor the particle started on; some types use it to
                // choose drift or spin direction.
                boolean left = pp.x < center.x;

                // Start velocity, angle and spin per type, in map units per unit of progress;
                // types without a case keep zero values.
                int sign;
                switch (em.type) {
                    case 0:
                    case 1:
                        pp.velocityX = (0.6f + 0.4f * r.nextFloat()) * 4 * 0.75f;
                        pp.velocityY = -(0.1f + r.nextFloat() * 0.9f) * 2 * 0.75f;
                        pp.angle = -10;
                        pp.spin = 20;
                        break;
                    case 2:
                        pp.velocityX = -(0.6f + 0.4f * r.nextFloat()) * 18 * 0.75f;
                        pp.velocityY = (0.7f + 0.1f * r.nextFloat()) * 40 * 0.75f;
                        break;
                    case 3:
                        pp.velocityX = (-0.2f + 0.4f * r.nextFloat()) * 18 * 0.75f;
                        pp.velocityY = (0.7f + 0.1f * r.nextFloat()) * 40 * 0.75f;
                        break;
                    case 4:
                        // Type 4: particles left of the anchor drift left at unit speed, those on
                        // the right drift right five times faster.
                        pp.velocityX = (left ? -1 : 5) * (0.8f + 0.2f * r.nextFloat()) * 8 * 0.75f;
                        pp.velocityY = -(0.1f + r.nextFloat() * 0.9f) * 30 * 0.75f;
                        pp.angle = r.nextInt(360);
                        pp.spin = (80 + r.nextInt(75)) * (left ? -1 : 1);
                        break;
                    case 5:
                    case 6:
                        pp.velocityX = (r.nextInt(2) > 0 ? -1 : 1) * (0.6f + 0.4f * r.nextFloat()) * 3 * 0.75f;
                        pp.velocityY = -(0.1f + r.nextFloat() * 0.9f) * 30 * 0.75f;
                        pp.angle = r.nextInt(360);
                        pp.spin = (50 + r.nextInt(75)) * (left ? -1 : 1);
                        break;
                    case 7:
                        pp.velocityX = (3 - r.nextFloat() * 6) * 0.75f;
                        pp.velocityY = (1 - r.nextFloat() * 6) * 0.75f;
                        break;
                    case 8:
                    case 9:
                        pp.velocityX = (r.nextInt(2) > 0 ? -1 : 1) * (0.6f + 0.4f * r.nextFloat()) * 0.5f * 0.75f;
                        pp.velocityY = (0.7f + 0.1f * r.nextFloat()) * 3 * 0.75f;
                        pp.angle = r.nextInt(360);
                        pp.spin = (100 + r.nextInt(150)) * (left ? -1 : 1);
                        break;
                    case 10:
                    case 11:
                        pp.velocityX = (-0.3f + 0.6f * r.nextFloat()) * 18 * 0.75f;
                        pp.velocityY = -(0.7f + 0.1f * r.nextFloat()) * 110 * 0.75f;
                        pp.angle = r.nextInt(360);
                        sign = r.nextInt(2) > 0 ? -1 : 1;
                        pp.spin = (100 + r.nextInt(150)) * sign;
                        break;
                    case 12:
                        pp.velocityX = (-0.3f + 0.6f * r.nextFloat()) * 18 * 0.75f;
                        pp.velocityY = -(0.7f + 0.1f * r.nextFloat()) * 110 * 0.75f;
                        pp.angle = r.nextInt(360);
                        sign = r.nextInt(2) > 0 ? -1 : 1;
                        pp.spin = (250 + r.nextInt(100)) * sign;
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // A non-zero strength pushes flames to one side in proportion to it;
                        // without it they spread both ways.
                        if (em.strength != 0) pp.velocityX = (r.nextFloat() + 0.2f) * 16 * 0.75f * em.strength;
                        else pp.velocityX = (-0.3f + 0.6f * r.nextFloat()) * 18 * 0.75f;
                        pp.velocityY = -(0.7f + 0.1f * r.nextFloat()) * 25 * 0.75f;
                        pp.angle = r.nextInt(360);
                        sign = r.nextInt(2) > 0 ? -1 : 1;
                        pp.spin = (100 + r.nextInt(150)) * sign;
                        break;
                }
                // Every new particle starts its countdown from the full lifetime.
                pp.life = pt.lifetime;
                ppool.add(pp);
                em.accumulator -= interval;
            }
        }
    }

    /**
     * Launches one firework burst of pt.capacity particles from a random point in the visible
     * area, no lower than 0.8 of the map height, with a random colour among types 21 to 23.
     */
    private void spawnAmbient() {
        if (previewMode) return;

        Random r = UApp.instance.random;
        // nextInt(3) gives 0 to 2, so the type is 21, 22 or 23.
        int type = 21 + r.nextInt(3);
        ParticleType pt = particleTypes[type];
        ArrayList<Particle> ppool = particleLists[type];
        PointF center = tmpPointB;
        center.x = viewLeft + r.nextFloat() * (viewRight - viewLeft);
        center.y = viewTop + r.nextFloat() * (Math.min(viewBottom, MAPH * 0.8f) - viewTop);
        for (int n = 0; n < pt.capacity; ++n) {
            Particle pp = new Particle();
            float angle = pp.angle = r.nextInt(360);
            float rad = (float)(angle * (Math.PI / 180));
            float cx = (float)Math.cos(rad), cy = (float)Math.sin(rad);
            pp.x = center.x; pp.y = center.y;
            // Speeds range from 63 to 126 units, sent in a random direction.
            float s = (60 + r.nextFloat() * 60) * 1.4f * 0.75f;
            pp.velocityX = s * cx;
            // Subtracting 225 gives every spark an upward start, which the type's positive accelY
            // later reverses.
            pp.velocityY = s * cy - 225;
            pp.size = (pt.minSize + r.nextFloat() * pt.sizeRange) * 0.75f;
            pp.life = pt.lifetime;
            ppool.add(pp);
        }
    }

    /**
     * Throws a dust cloud over the union of the building's previous-level and current-level rects,
     * starting in the lower 40 percent of that area; used when a building reaches a new level.
     */
    private void spawnBurst(GameBoard.Building b, int frame) {
        if (previewMode) return;

        Random r = UApp.instance.random;
        ParticleType pt = particleTypes[20];
        ArrayList<Particle> ppool = particleLists[20];
        // Both rects are in map units, mode 2, so secondary buildings include their level
        // widening.
        placeBuilding(b, true, true, frame, tmpRect, false, null, false, 2);
        placeBuilding(b, true, false, -1, tmpRectB, false, null, true, 2);
        tmpRect.union(tmpRectB);
        // With a union 200 wide and 150 tall, particles start anywhere across the 200 units and up
        // to 60 units above the bottom.
        float w = tmpRect.width(), h = tmpRect.height() * 0.4f;
        float left = tmpRect.left, bottom = tmpRect.bottom, center = tmpRect.centerX();
        for (int n = 0; n < pt.capacity; ++n) {
            Particle pp = new Particle();
            pp.x = left + r.nextFloat() * w;
            pp.y = bottom - r.nextFloat() * h;
            boolean fromLeft = pp.x < center;
            pp.velocityX = (r.nextInt(2) > 0 ? -1 : 1) *
                    (0.6f + 0.4f * r.nextFloat()) * 80f * 0.75f;
            pp.velocityY = -(0.1f + r.nextFloat() * 0.9f) * 90f * 0.75f;
            pp.size = (pt.minSize + r.nextFloat() * pt.sizeRange) * 0.75f;
            pp.angle = r.nextInt(360);
            pp.spin = (fromLeft ? -1 : 1) * (100 + r.nextInt(150));
            pp.life = pt.lifetime;
            ppool.add(pp);
        }
    }

    /**
     * Emits from board-wide and visible building emitters, then ages and moves every live particle
     * by progress = speed * seconds; returns true while any particle remains, which makes tick
     * request another frame. In preview mode nothing moves and false is returned.
     */
    private boolean updateParticles(int ms) {
        if (previewMode) return false;

        float seconds = ms * 0.001f;
        GameBoard.Emitter[] emitters = GameBoard.emitters;
        if (emitters != null) emitParticles(emitters, null, seconds);
        for (GameBoard.Building b : map.buildings) {
            if (b.isHidden()) continue;
            emitters = b.emitters;
            if (emitters != null) emitParticles(emitters, b, seconds);
        }

        int result = 0;

        for (int i = 0; i < particleLists.length; ++i) {
            ParticleType pt = particleTypes[i];
            float p = pt.speed * seconds;
            ArrayList<Particle> ppool = particleLists[i];
            Particle p1;
            // For fireworks with drag 0.5 and speed 0.5, a 16 ms frame gives p = 0.008 and a
            // factor 0.5^0.008, about 0.9945.
            float drag = pt.drag == 0 ? 1 : (float)Math.pow(pt.drag, p);
            for (int j = 0; j < ppool.size(); ++j) {
                p1 = ppool.get(j);
                p1.life -= p;
                // Removing at j and then decrementing j keeps the loop from skipping the next
                // particle.
                if (p1.life <= 0) { // release
                    ppool.remove(j--);
                } else {
                    float ax, ay;
                    // Velocity is updated before position, so each step moves with the new
                    // velocity.
                    ax = pt.accelX * p;
                    if (pt.flipX) ax *= Math.signum(p1.velocityX);
                    ay = pt.accelY * p;
                    p1.velocityX = p1.velocityX + ax;
                    p1.velocityY = p1.velocityY + ay;
                    p1.x = p1.x + p1.velocityX * p;
                    p1.y = p1.y + p1.velocityY * p;
                    if (drag != 1) {
                        p1.velocityX *= drag;
                        p1.velocityY *= drag;
                    }
                    p1.angle += p1.spin * p;
                }
            }
            // Counts survivors over all types for the return value.
            result += ppool.size();
        }

        return result > 0;
    }

    /**
     * Clamps a zoom between the fit-all scale and an orientation-dependent maximum; NaN gives the
     * fit-all scale.
     */
    float clampZoom(float v) {
        float defaultZoom, minZoom, maxZoom, w = getWidth(), h = getHeight();
        // An unknown size (zero width or height) counts as portrait.
        boolean portrait = !(w > 0 && h > 0 && h <= w);
        // Fit-all scale: the whole map is visible. For a 1080x1920 view, 1080/1920 = 0.5625 and
        // 1920/1080 is about 1.78, so it is 0.5625.
        defaultZoom = w > 0 && h > 0 ? Math.min(w / MAPW, h / MAPH) : 1;
        maxZoom = portrait ? (largeScreen ? 2.8f : 3.5f) : (largeScreen ? 2.1f : 2.6f);
        if (w > 0 && h > 0) {
            // Cover scale, where the map fills the view; the maximum is kept between 1.2 and 2.5
            // times it. In the 1080x1920 example, 1.78 gives a range of 2.13 to 4.44, so a phone's
            // 3.5 stays.
            minZoom = Math.max(w / MAPW, h / MAPH);
            maxZoom = Math.min(Math.max(maxZoom, 1.2f * minZoom), minZoom * 2.5f);
        }
        // Guarantees the range is not empty, so Util.clamp gets a lower bound that does not exceed
        // the upper.
        if (maxZoom < defaultZoom) maxZoom = defaultZoom;

        if (Float.isNaN(v)) return defaultZoom;
        return Util.clamp(v, defaultZoom, maxZoom);
    }

    /**
     * View size in pixels, copied from getWidth/getHeight by updateBounds; zero before layout,
     * which blocks touch and drawing.
     */
    private int viewWidth; // view sizes in px
    private int viewHeight;
    /**
     * Screen pixel offset of the view's top-left corner in the zoomed map; negative when the map
     * is smaller than the view on that axis.
     */
    private int viewOffsetX;
    private int viewOffsetY;
    /**
     * Scroll limits for scrollX/scrollY, which mark the view centre in zoomed map pixels;
     * centerX/centerY are the minimums.
     */
    private int centerX, maxX, centerY, maxY;
    /**
     * Set while updateBounds runs its fit so the nested call from fitToView does not fit again.
     */
    private boolean fitting; // blocks recursive fitting
    private boolean needsFit; // fit action needed
    // visible area in map (1920x1080) units
    private float viewLeft, viewRight, viewTop, viewBottom;
    /**
     * View centre in zoomed map pixels; changed by panning, fling and zoom, and always passed
     * through clampScroll.
     */
    private float scrollX, scrollY;
    private boolean hasSavedScroll;
    /**
     * A map point, in map units, to centre on after the next fit; set on size change or by a touch
     * while not interactive.
     */
    private float savedScrollX, savedScrollY;
    // fling
    private Scroller scroller;
    /**
     * Largest fling velocity in pixels per second, passed to the velocity tracker.
     */
    float maxFlingVelocity;

    /**
     * Milliseconds driving applyPulse; its meaning depends on pulseActive.
     */
    private int pulseTime;
    private GameBoard.Building fastBuilding;
    private boolean pulseActive;
    /**
     * Whether the wide animated building and its type 7 emitter are drawn flipped; tick sets it
     * while the building comes back.
     */
    private boolean mirrorFast;
    private GameBoard.Building sparkBuilding;
    private boolean sparkMirrored;
    private int sparkRemaining;
    /**
     * Eased 0..1 fraction used by applyProgressX and the segmented drawing; 0 when no spark
     * building is animating.
     */
    private float sparkProgress;

    // events
    private boolean warningPlayed;
    private boolean introSoundPlayed;
    private long nextSparkTime;
    private long lastFrameTime; // ms; last frame processing time
    /**
     * Side of the action icons in map units; updateScale keeps it between 18 and 120 screen
     * pixels.
     */
    private float tileSize = 60;

    private boolean nightMode;
    /**
     * Enables the periodic firework bursts in tick; setPreview clears it.
     */
    boolean sparksEnabled;

    /**
     * Building whose upgrade was started by a tap; tick plays the ready effects once its level
     * rises above lastLevel.
     */
    private GameBoard.Building pendingBuilding;
    private int lastLevel;

    /**
     * On a build result with a known item, clears the mirror flag of a wide or secondary building
     * and shows the item's icon rising over it for 900 ms, without the fade-in effects.
     */
    private GameController.BuildListener buildListener = new GameController.BuildListener() {
        @Override
        public void onBuilt(GameBoard.Building building, int result, int progress, GameBoard.Target found) {
            GameBoard.ItemDef res = GameBoard.items.get(result);
            if (res != null) {
                if (building != null)
                    if (building.isWide()) mirrorFast = false;
                    else if (building.isSecondary()) sparkMirrored = false;
                focusBuilding(building, res.iconRes, progress, false, false, false, false);
            }
            invalidate();
        }
    };
    /**
     * Shows an XP icon with the count over the building for 2000 ms, starting lower when the
     * building is blocked, and refreshes the session.
     */
    private GameController.RewardListener rewardListener = new GameController.RewardListener() {
        @Override
        public void onReward(GameBoard.Building building, int count, boolean xp) {
            focusBuilding(building, R.drawable.itm_xp, count, false, true, building.isBlocked(), xp);
            invalidate();
            if (session != null) GameController.refresh(session, null);
        }
    };
    /**
     * Ignores upgrades that give no XP; otherwise shows the XP icon over the building if there is
     * one, then redraws and refreshes the session.
     */
    private GameController.UpgradeListener upgradeListener = new GameController.UpgradeListener() {
        @Override
        public void onUpgrade(boolean result, GameBoard.Building building, GameBoard.Reward xp) {
            int count = xp.amount;
            // A zero or negative amount returns before the redraw and the session refresh.
            if (count <= 0) return;
            if (building != null) focusBuilding(building, R.drawable.itm_xp, count, false, true, building.isBlocked(), false);
            invalidate();
            if (session != null) GameController.refresh(session, null);
        }
    };

    private float downX, downY;
    private boolean panning;
    private boolean pressPending;
    private boolean tapHandled;

    /**
     * Runs the game action for a tapped building, picked by its state: collect a finished upgrade,
     * spend a reward on a buildable one, collect from a producing one, or start a build task.
     * Nothing happens unless the view is interactive and has a session and a controller whose
     * ensureOpen call agrees.
     */
    private void onBuildingTapped(GameBoard.Building b) {
        if (!interactive) return;
        if (b == null) return;

        // Any earlier pending build is forgotten, so tick stops watching it for a level-up.
        pendingBuilding = null;

        if (session == null || game == null) return;
        // Stops here if ensureOpen returns false.
        if (!game.ensureOpen(this, false)) return;

        // Finished: completes the build, plays the level-up effects and shows the building's info.
        if (b.isFinished()) {
            map.finishBuild(b);
            onBuildingReady(b);

            game.showInfo(false, true, GameBoard.buildInfo(b));

            invalidate();
        } else if (isBuildable(b)) {
            // checkReward returns -1 when a build should be requested; 1 closes the dialog and
            // shows the reward's first item with the current count; any other value only redraws.
            GameBoard.Reward br = new GameBoard.Reward();
            int r = GameBoard.instance.checkReward(false, br);
            if (r == -1) {
                GameController.requestBuild(session, game, b, br, upgradeListener, false);
            } else {
                if (r == 1) {
                    game.closeDialog();
                    int item_icon = GameBoard.items.get(
                            GameBoard.instance.rewards[2].itemIds[0]).iconRes;
                    int count = GameBoard.instance.currentCount();
                    focusBuilding(b, item_icon, count, false, false, false, false);
                }
                invalidate();
            }
        } else if (b.isProducing() && !b.isBlocked()) {
            if (game.startReward(b, session, buildListener, rewardListener, false)) game.attach(this);
            invalidate();
        } else {
            // Remembers the building and its level so tick can play the ready effects when
            // BuildTask raises the level.
            pendingBuilding = b; lastLevel = b.level;
            new BuildTask().start(session, game, b, false, invalidateOnBuild, buildListener, rewardListener, invalidateOnDone, null);
            game.attach(this);
        }
    }
    private Runnable invalidateOnBuild = new Runnable() { @Override public void run() { invalidate(); } };
    private Runnable invalidateOnDone = new Runnable() { @Override public void run() { invalidate(); } };

    /**
     * Tests a screen point against a building's main spot, base icon and body in that order, using
     * screen-space rects (apply = true). Built buildings with hit boxes accept only points inside
     * those boxes, and a built building that misses everything passes the test on to its parent.
     */
    private boolean hitTestBuilding(GameBoard.Building b, float x, float y) {
        if (b.isHidden()) return false;
        // The main spot is only hit-tested once the building is built.
        if (b.mainSpot != null && b.level > LEVEL_NONE) {
            placeBuilding(b, false, false, b.mainSpot.iconRes, tmpRect, true, b.mainSpot, false, 0);
            if (tmpRect.contains(x, y)) return true;

            // A working secondary building responds only through its main spot.
            if (b.isSecondary() && b.isWorking()) return false;
        }

        // The base icon is tested only when one is set and the building is built.
        if (b.baseIcon != 0 && b.level > LEVEL_NONE) {
            placeBuilding(b, false, false, b.baseIcon, tmpRect, true, null, false, 0);
            if (tmpRect.contains(x, y)) return true;
        }

        // Mode 3 so unbuilt buildings use the enlarged extraSize area.
        placeBuilding(b, true, false, -1, tmpRect, true, null, false, 3);
        if (tmpRect.contains(x, y)) {
            // && binds tighter than ||: unbuilt buildings, or buildings with neither box list,
            // accept the whole rect.
            if (b.level == LEVEL_NONE || b.boxes == null && b.altBoxes == null) return true;

            // check interactive locations
            RectF[] boxes = b.isWorking() && b.altBoxes != null ? b.altBoxes : b.boxes;
            // Working buildings use altBoxes when present; a null list here accepts the whole
            // rect.
            if (boxes == null) return true;

            RectF box;
            for (int i = 0, n = boxes.length; i < n; ++i) {
                box = boxes[i];
                // Boxes are fractions of the body rect: with a body from x 100 to 300, a box from
                // 0.25 to 0.75 covers 150 to 250.
                tmpRectB.left = Util.lerp(tmpRect.left, tmpRect.right, box.left);
                tmpRectB.right = Util.lerp(tmpRect.left, tmpRect.right, box.right);
                tmpRectB.top = Util.lerp(tmpRect.top, tmpRect.bottom, box.top);
                tmpRectB.bottom = Util.lerp(tmpRect.top, tmpRect.bottom, box.bottom);
                if (tmpRectB.contains(x, y)) return true;
            }
        }

        // check the parent building
        if (b.parent != null && b.level > LEVEL_NONE) return hitTestBuilding(b.parent, x, y);

        return false;
    }

    /**
     * Finds the building under a screen point, looking first at the action icons and then at the
     * sprites, in reverse draw order so the topmost wins in each pass.
     */
    private GameBoard.Building findBuildingAt(float x, float y) {
        // action icons first
        for (int i = map.buildings.length - 1; i >= 0; --i) {
            // Only buildings that show an icon in onDraw's action loop take part in this first
            // pass.
            GameBoard.Building b = map.buildings[i];
            if (b.isHidden()) continue;
            if (!(b.isFinished() || isBuildable(b) || (b.isProducing() && !b.isBlocked()) || b.needsAttention())) continue;
            placeBuilding(b, true, false, -1, tmpRect, true, null, false, 4);
            float offY = 0;
            // Lowers the exclamation icon of wide buildings by 45 percent of their height;
            // dividing by zoom gives map units because layoutRect multiplies by zoom again.
            if (b.isWide() && b.needsAttention()) {
                offY = tmpRect.height() / zoom * 0.45f;
            }
            layoutRect(tmpRectB, tmpRect, offY, true);
            if (tmpRectB.contains(x, y)) {
                // Marks the tap as an icon tap, which keeps drawBuilding from drawing the pressed
                // sink.
                tapHandled = true;
                return b;
            }
        }
        // Second pass: building sprites.
        for (int i = map.buildings.length - 1; i >= 0; --i) {
            GameBoard.Building b = map.buildings[i];
            if (hitTestBuilding(b, x, y)) return b;
        }
        return null;
    }

    /**
     * Finds the topmost map spot under a screen point, using screen-space rects.
     */
    private GameBoard.MapSpot findSpotAt(float x, float y) {
        for (int i = GameBoard.spots.length - 1; i >= 0; --i) {
            GameBoard.MapSpot s = GameBoard.spots[i];
            placeSpot(s, tmpRect, true);
            if (tmpRect.contains(x, y)) return s;
        }
        return null;
    }

    /**
     * Turns pinch gestures into zoom around the gesture focus.
     */
    private class PinchZoomListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
            // Ignores scale events until a second pointer has gone down.
            if (!twoFingerActive) return true;
            float newFocusX = detector.getFocusX();
            float newFocusY = detector.getFocusY();
            zoomAt(focusX, focusY, newFocusX, newFocusY, detector.getScaleFactor());
            focusX = newFocusX; focusY = newFocusY;
            // Clearing the tracker keeps the scale motion from turning into a fling when the
            // fingers lift.
            if (velocityTracker != null) velocityTracker.clear();
            return true;
		}

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting focus for the first onScale, which zooms from the old focus to the new one.
            scaling = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
	}
	
    /**
     * Created lazily for multi-touch and dropped after each gesture ends.
     */
    private ScaleGestureDetector scaleDetector;
    private boolean scaling, twoFingerActive;
    private float focusX, focusY;
    /**
     * Pointer followed after a finger lifts; -1 makes the next single-pointer event rebase the
     * touch position.
     */
    private int activePointerId;
    private float touchX, touchY;
    private VelocityTracker velocityTracker;
    private float lastTouchX, lastTouchY;
	
    /**
     * Handles taps, panning with touch slop, flings, pinch zoom and two-finger panning, plus debug
     * dragging; returns true to take the whole gesture once the view has a size and is
     * interactive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (viewWidth <= 0 || viewHeight <= 0) return super.onTouchEvent(e);

        int action = e.getAction();
        touchX = e.getX();
        touchY = e.getY();

        // When not interactive, only records the map point under the finger, which the next fit
        // centres, and leaves the event to the default handling.
        if (!interactive) {
            if (action == MotionEvent.ACTION_DOWN && zoom > 0.01f) {
                savedScrollX = (touchX + viewOffsetX) / zoom;
                savedScrollY = (touchY + viewOffsetY) / zoom;
                hasSavedScroll = true;
            }
            return super.onTouchEvent(e);
        }

        boolean moved = false;
        int ma = e.getActionMasked();
        // A second finger switches to two-finger mode for the rest of the gesture.
        if (ma == MotionEvent.ACTION_POINTER_DOWN) {
            if (!twoFingerActive) {
                lastTouchX = touchX;
                lastTouchY = touchY;
            }
            twoFingerActive = true;
            activePointerId = -1;
        }
        int nPointers = e.getPointerCount();
        // The scale detector gets every event except single-pointer moves; exceptions from it are
        // ignored.
        if (nPointers >= 2 || action != MotionEvent.ACTION_MOVE) {
            if (scaleDetector == null)
                scaleDetector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
            try {
                scaleDetector.onTouchEvent(e);
            } catch (Exception ex) { /* ignored */ }

            // Lifting one of two fingers ends scaling, and the pointer id is cleared so the
            // remaining finger is rebased.
            if (twoFingerActive && nPointers == 2) {
                if (ma == MotionEvent.ACTION_POINTER_UP) {
                    scaling = false;
                    activePointerId = -1;
                }
                if (nPointers == 2 && ma == MotionEvent.ACTION_POINTER_DOWN) {
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                }
            }
            // Two fingers moving without a scale change pan the map.
            if (twoFingerActive && !scaling && nPointers >= 2 && ma == MotionEvent.ACTION_MOVE)
                moved = true;
        }
        // After going back to one finger, the first event of a new pointer only rebases lastTouch
        // so the map does not jump; later events pan.
        if (!moved && twoFingerActive && nPointers == 1 && (action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP)) {
            int newPointerId = e.getPointerId(0);
            if (activePointerId != newPointerId) {
                activePointerId = newPointerId;
                lastTouchX = touchX;
                lastTouchY = touchY;
            }
            else moved = true;
        }

        // handle event
        switch(action) {
            case MotionEvent.ACTION_CANCEL:
            // Up or cancel: a fling after panning, a tap only on a real up without panning, then
            // all gesture state is reset.
            case MotionEvent.ACTION_UP: {
                if (twoFingerActive) {
                    if (moved) releaseFling(e);
                }
                else if (panning) {
                    releaseFling(e);
                } else {
                    // tap
                    if (pressedBuilding != null && action == MotionEvent.ACTION_UP) onBuildingTapped(pressedBuilding);
                }
                // Clearing pressedBuilding also ends the pressed sink drawn by drawBuilding.
                dragBuilding = null; dragSpot = null; pressedBuilding = null; panning = false; scaling = false;
                twoFingerActive = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Dropping the detector gives the next gesture a fresh one.
                scaleDetector = null;

                invalidate();
            }
            break;
            // Move: pans in two-finger mode, waits out the touch slop, then drags a debug object
            // or pans.
            case MotionEvent.ACTION_MOVE:
                if (twoFingerActive) {
                    if (moved) {
                        if (velocityTracker != null) velocityTracker.addMovement(e);
                        float dx = touchX - lastTouchX, dy = touchY - lastTouchY;
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        scrollX -= dx;
                        scrollY -= dy;
                        clampScroll();
                        invalidate();
                    }
                    break;
                }
                if (velocityTracker != null) velocityTracker.addMovement(e);
                // Until the finger leaves an 8 dp box around the down point, moves count as part
                // of a tap.
                if (pressPending) {
                    int slop = (int)(density * 8);
                    if (touchX < downX - slop || touchX > downX + slop ||
                            touchY < downY - slop || touchY > downY + slop) {
                        pressPending = false;
                        // Rebasing the start here makes the first pan step begin at zero rather
                        // than jumping by the slop.
                        downX = touchX;
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        downY = touchY;
                        if (dragBuilding == null && dragSpot == null) panning = true;
                    }
                    break;
                }
                // Step since the last event in screen pixels.
                float dx = touchX - lastTouchX, dy = touchY - lastTouchY;
                lastTouchX = touchX;
                lastTouchY = touchY;
                if (dragBuilding != null || dragSpot != null) {
                    if (dragBuilding != null) {
                        // Dividing by zoom turns the screen step into map units for the dragged
                        // object.
                        dragBuilding.x += dx / zoom;
                        dragBuilding.y += dy / zoom;
                    } else {
                        dragSpot.x += dx / zoom;
                        dragSpot.y += dy / zoom;
                    }
                    invalidate();
                } else if (panning) {
                    scrollX -= dx;
                    scrollY -= dy;
                    clampScroll();
                    invalidate();
                }
                break;
            // Down: stops any fling and records the start; if a fling was running, the touch pans
            // immediately instead of picking a building.
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                downX = touchX;
                lastTouchY = touchY;
                downY = touchY;
                boolean scrolling = !scroller.isFinished();
                scroller.forceFinished(true);
                velocityTracker = VelocityTracker.obtain();
                scaling = false; twoFingerActive = false; activePointerId = -1;
                pressedBuilding = null; dragBuilding = null; dragSpot = null; panning = false;
                pressPending = true;
                tapHandled = false;
                // In debug modes the touched building or spot becomes draggable instead of
                // pressable.
                if (scrolling) panning = true;
                else if (debugMode || debugCoords) {
                    if (debugMode) dragBuilding = findBuildingAt(touchX, touchY);
                    if (debugCoords && dragBuilding == null) dragSpot = findSpotAt(touchX, touchY);
                }
                else pressedBuilding = findBuildingAt(touchX, touchY);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a Scroller fling from the current scroll using the tracked velocity, at 75 percent
     * speed and within the scroll limits, when either axis is faster than 200 pixels per second;
     * tick reads the scroller each frame.
     */
    void releaseFling(MotionEvent e) {
        if (velocityTracker == null) return;
        velocityTracker.addMovement(e);
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float x = scrollX, y = scrollY;
        // Negated because scroll moves opposite to the finger.
        float vx = -velocityTracker.getXVelocity();
        float vy = -velocityTracker.getYVelocity();
        float minX = centerX, maxX = this.maxX;
        float minY = centerY, maxY = this.maxY;
        float maxV = Math.max(Math.abs(vx), Math.abs(vy));
        if (maxV > 200) {
            scroller.fling((int)x, (int)y, (int)(vx * 0.75f), (int)(vy * 0.75f), (int)minX, (int)maxX, (int)minY, (int)maxY);
            invalidate();
        }
    }

    /**
     * Multiplies targetZoom by factor, clamps it, and adjusts scroll for the zoom and for the
     * focus movement between two scale events.
     */
    void zoomAt(float fx, float fy, float ptrx, float ptry, float factor) {
        float z1 = zoom;
        targetZoom = clampZoom(targetZoom *= factor);
        updateScale();
        float sx = fx - viewWidth / 2, sy = fy - viewHeight / 2;
        float px = ptrx - viewWidth / 2, py = ptry - viewHeight / 2;
        // (scrollX + px) * zoom / z1 - px keeps the point under the new pointer in place while
        // scaling; adding sx - px pans by how far the focus moved.
        scrollX = (scrollX + px) * zoom / z1 - px + sx - px;
        scrollY = (scrollY + py) * zoom / z1 - py + sy - py;
        updateBounds();
        invalidate();
    }

    /**
     * Reapplies the clamped targetZoom; with scroll, keeps the same map point at the view centre.
     */
    void fitToView(boolean scroll) {
        float z1 = zoom;
        targetZoom = clampZoom(targetZoom);
        updateScale();
        if (scroll) {
            // Scroll values are in zoomed pixels, so scaling them by the zoom ratio keeps the map
            // centre: going from 1.0 to 2.0, scroll 960 becomes 1920.
            scrollX = scrollX * zoom / z1;
            scrollY = scrollY * zoom / z1;
        }
        updateBounds();
        invalidate();
    }

    /**
     * Applies the clamped zoom and derives icon and text sizes from it.
     */
    void updateScale() {
        zoom = clampZoom(targetZoom);

        // Keeps icons between 18 and 120 screen pixels: at zoom 3 the range is 6 to 40, so
        // tileSize is 40 units, or 120 pixels.
        tileSize = Util.clamp(60f, 18f / zoom, 120f / zoom);
        textScale = tileSize / 60;
        textSize = debugMode || debugCoords ? 22f: 26f;
        // Caps text at 60 screen pixels.
        if (textSize * zoom > 60f) textSize = 60f / zoom;
    }

    /**
     * Refreshes the view size and scroll limits, runs a pending fit, and clamps scroll; does
     * nothing before the view has a size.
     */
    private void updateBounds() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;

        int offset = 0;
        float z = zoom;
        centerX = offset + viewWidth / 2;
        centerY = offset + viewHeight / 2;

        // Scroll limits keep the view inside the map: for a 1080x1920 view at zoom 1.78, maxX is
        // 3413 - 540 = 2873 and centerX is 540.
        maxX = offset + (int)(z * MAPW) - viewWidth / 2;
        maxY = offset + (int)(z * MAPH) - viewHeight / 2;

        // A pending fit zooms the map to cover the view and restores the saved centre point if
        // there is one.
        if (!fitting && needsFit) {
            needsFit = false;
            fitting = true;
            // Cover scale, the larger ratio, so no edge of the map shows; clampZoom still caps it
            // at its maximum.
            targetZoom = Math.max(viewWidth / MAPW, viewHeight / MAPH);
            fitToView(false);

            if (hasSavedScroll) {
                scrollX = savedScrollX * zoom; scrollY = savedScrollY * zoom;
                hasSavedScroll = false;
            }

            fitting = false;
        }

        clampScroll();
    }

    /**
     * Clamps scroll into its limits and derives the pixel offset and the visible area in map units
     * from it.
     */
    private void clampScroll() {
        // When the map is narrower than the view at this zoom, (maxX + centerX) / 2 equals zoom *
        // MAPW / 2, which centres the map.
        scrollX = maxX - centerX <= 0 ? (maxX + centerX) * 0.5f : Util.clamp(scrollX, centerX, maxX);
        scrollY = maxY - centerY <= 0 ? (maxY + centerY) * 0.5f : Util.clamp(scrollY, centerY, maxY);
        // View top-left = centre minus half the view size.
        viewOffsetX = (int)(scrollX - viewWidth / 2);
        viewOffsetY = (int)(scrollY - viewHeight / 2);
        float scale = 1 / zoom;
        // Visible map rect used for culling sprites and particles.
        viewLeft = viewOffsetX * scale; viewTop = viewOffsetY * scale; viewRight = viewLeft + viewWidth * scale; viewBottom = viewTop + viewHeight * scale;
    }

    /**
     * Bobbing offset for action icons with a 2-second period, ranging from -1 at 500 ms to 3 at
     * 1500 ms.
     */
    float pulse(long ms) {
        float v = (float)(ms % 2000);
        v /= 2000;
        return 1 - 2 * (float)Math.sin(v * 2 * Math.PI);
    }

    /**
     * Sprite frame drawn fading out at the previous level's position during a level-up; -1 when
     * none.
     */
    private int highlightIndex = -1;
    /**
     * Starts true, so the map is static until start() is called.
     */
    private boolean previewMode = true;
    private GameBoard.Building dragBuilding;
    private GameBoard.MapSpot dragSpot;
    private GameBoard.Building pressedBuilding;

    private String introText;

    /**
     * Draws an icon in a tileSize square above center (map units) with its count to the right; the
     * count shows only outside preview and when above 1.
     */
    private void drawIcon(Canvas canvas, int icon, int count, RectF center, float offsY, boolean story) {
        layoutRect(tmpRectB, center, offsY, false);

        if (icon != 0) canvas.drawBitmap(loadBitmap(icon), null, tmpRectB, fillPaint);

        // The label's vertical position is offset by 20 * textScale so the text follows the icon
        // size.
        if (!previewMode && count > 1)
            drawLabel(canvas, String.valueOf(count),
                    tmpRectB.right + 8 * textScale,
                    tmpRectB.bottom - 20 * textScale, Paint.Align.LEFT);
    }

    private void drawItemIcon(Canvas canvas, int item, int count, RectF center, float offsY) {
        GameBoard.ItemDef def = GameBoard.items.get(item);
        if (def == null) return;
        drawIcon(canvas, def.iconRes, count, center, offsY, false);
    }

    /**
     * Draws the particles of one layer, skipping those outside the view plus their largest size,
     * fading them in and out over their life and scaling, rotating or stretching their bitmaps.
     */
    private void drawParticles(Canvas canvas, int layer) {
        for (int i = 0; i < particleLists.length; ++i) {
            ParticleType pt = particleTypes[i];
            if (pt.layer != layer) continue;
            ArrayList<Particle> ppool = particleLists[i];
            if (ppool.isEmpty()) continue;
            Bitmap bitmap = loadBitmap(pt.iconRes);
            boolean smoke = i == 10;
            float expand, expand2;
            // Scale that maps the bitmap width to two units, so p.size works as a radius.
            float ss = 2f / bitmap.getWidth();
            float maxSize = pt.minSize + pt.sizeRange;
            // The margin lets large particles near the edge still be drawn.
            float left = viewLeft - maxSize, top = viewTop - maxSize, right = viewRight + maxSize, bottom = viewBottom + maxSize;
            for (Particle p : ppool) {
                if (p.x < left || p.x > right || p.y < top || p.y > bottom) continue;
                // Age runs from 0 at birth to 1 at death.
                float age = 1 - p.life * pt.invLifetime;
                if (age >= 1) continue;
                // Triangle fade peaking at mid-life.
                float a = age < 0.5f ? age * 2 : (1 - age) * 2;
                int alpha = (int) (pt.maxAlpha * a);
                // For type 2 at mid-life: 150 * 1 is clamped to 80; at age 0.25 it is 75.
                alpha = Util.clampInt(alpha, 0, pt.alphaSteps);
                if (alpha == 0) continue;

                // Smoke (type 10) grows to full size over the first 30 percent of its life, holds,
                // then shrinks to 0.2 at death; others grow by up to 20 percent.
                if (smoke) {
                    if (age < 0.3f) expand = 3.33333f * age;
                    else if (age > 0.6f) expand = 1 - (age - 0.6f) * 2.5f * 0.8f;
                    else expand = 1;
                } else expand = 1 + age * 0.2f;
                expand2 = p.size * expand;
                expand = expand2 * ss;

                // Stretched types scale one axis by blendScale and are not rotated.
                if (pt.blendMode != 0) {
                    if (pt.blendMode == 1) matrix.setScale(expand * pt.blendScale, expand);
                    else matrix.setScale(expand, expand * pt.blendScale);
                } else {
                    matrix.setScale(expand, expand);
                    // Rotates about the point that becomes the particle's centre after the
                    // translation.
                    if (p.angle != 0) matrix.postRotate(p.angle, expand2, expand2);
                }
                // Moves the scaled bitmap so its centre lands on the particle position.
                matrix.postTranslate(p.x - expand2, p.y - expand2);

                fillPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, matrix, fillPaint);
            }
        }
        // Restores full opacity for the rest of onDraw.
        fillPaint.setAlpha(255);
    }

    /**
     * Culls against the visible map rect; the canvas is already in map units.
     */
    private void drawSprite(Canvas canvas, int frame, RectF rect) {
        if (rect.right < viewLeft || rect.left > viewRight || rect.bottom < viewTop || rect.top > viewBottom) return;
        buildingSprites.draw(canvas, frame, rect, spritePaint);
    }

    /**
     * For rects in mirrored coordinates (canvas scaled by -1 around x = 0), so the real horizontal
     * span is -right to -left.
     */
    private void drawSpriteMirrored(Canvas canvas, int frame, RectF rect) {
        if (-rect.left < viewLeft || -rect.right > viewRight || rect.bottom < viewTop || rect.top > viewBottom) return;
        buildingSprites.draw(canvas, frame, rect, spritePaint);
    }

    /**
     * The outline is drawn first so the fill stays on top.
     */
    private void drawLabel(Canvas canvas, String s, float x, float y, Paint.Align align) {
        fillPaint.setTextAlign(align);
        strokePaint.setTextAlign(align);
        canvas.drawText(s, x, y, strokePaint);
        canvas.drawText(s, x, y, fillPaint);
    }

    /**
     * Draws one building: spots and main spot, the fading previous level, the body with press, bob
     * or fade effects, a segmented or mirrored variant when needed, the unbuilt badge, decor spots
     * and the spinner. With advanced set, only the base icon of a built linked building is drawn.
     */
    private void drawBuilding(Canvas canvas, GameBoard.Building b, long ms, boolean advanced) {
        if (b.isHidden()) return;
        // Linked overlays of unbuilt buildings are not drawn.
        if (advanced && b.level == LEVEL_NONE) return;
        int icon;
        // Spots are drawn for the main building, not for linked overlays.
        if (!advanced && b.spots != null) {
            for (GameBoard.MapSpot s : b.spots) {
                placeBuilding(b, false, false, s.iconRes, tmpRect, false, s, false, 0);
                drawSprite(canvas, s.iconRes, tmpRect);
            }
        }
        // The main spot fades in with a level-1 building and sinks while pressed.
        if (!advanced && b.mainSpot != null && b.level > LEVEL_NONE) {
            placeBuilding(b, false, false, b.mainSpot.iconRes, tmpRect, false, b.mainSpot, false, 0);
            int alpha = 255;
            if (b == activeBuilding && activeVisible) {
                if (b.level == 1) {
                    float phase = getFadeAlpha();
                    adjustTop(tmpRect, phase);
                    // Reaches full opacity once phase is 2/3.
                    alpha = Util.clampInt((int) (phase * 1.5f * 255), 0, 255);
                    spritePaint.setAlpha(alpha);
                }
            } else if (b == pressedBuilding && !(panning || twoFingerActive || tapHandled)) {
                // Sinks 2 dp in map units; working secondary buildings only half as much.
                float offY = density * 2 / zoom;
                if (b.isSecondary() && !b.isWorking()) offY *= 0.5f;
                tmpRect.top += offY; tmpRect.bottom += offY;
            }
            drawSprite(canvas, b.mainSpot.iconRes, tmpRect);
            if (alpha != 255) spritePaint.setAlpha(255);
        }

        boolean wide = b.isWide(), special = b.isSecondary();
        // A working wide or secondary building is drawn only while it is the animated building
        // outside preview.
        if (!advanced && ((wide && b.isWorking() && (previewMode || b != fastBuilding))
            || (special && b.isWorking() && (previewMode || b != sparkBuilding)))) return;
        // previous level fades out while the new one appears
        if (!advanced && b == activeBuilding && activeVisible && highlightIndex != -1) {
            // Previous level placed one level down, mode 1, so it squashes and fades out as the
            // new level appears.
            placeBuilding(b, true, true, highlightIndex, tmpRect, false, null, false, 1);
            float phase = getFadeAlpha();
            adjustTop(tmpRect, phase);
            // Fades out as phase rises and is gone by 2/3.
            int disappear = Util.clampInt((int) ((1 - phase) * 1.5f * 255), 0, 255);
            if (disappear > 0) {
                spritePaint.setAlpha(disappear);
                drawSprite(canvas, highlightIndex, tmpRect);
            }
        }

        // Linked overlays use the base icon; main buildings use their current icon, and -1 draws
        // nothing more.
        if (advanced)
            icon = b.baseIcon;
        else
            icon = b.getIcon();
        if (icon == -1) return;

        // body is off for overlays, so level offsets apply only to main buildings; particle on
        // lets the body follow its pulse or progress motion.
        placeBuilding(b, !advanced, false, icon, tmpRect, false, null, true, 1);
        float offY = 0;
        // The pressed sink is not used while the building is fading in or animating.
        if (b == pressedBuilding && !(panning || twoFingerActive || tapHandled) &&
                !(b == activeBuilding && activeVisible) && b != fastBuilding && b != sparkBuilding) {
            offY = density * 2 / zoom;
            tmpRect.top += offY; tmpRect.bottom += offY;
        } else if (wide && !previewMode && b.level > LEVEL_NONE) {
            // Built wide buildings bob 1.5 units with a 4-second period.
            float phase = (float) ((ms % 4000) / 4000.0 * 2 * Math.PI);
            float offset = 1.5f * (float)Math.sin(phase);
            tmpRect.top += offset; tmpRect.bottom += offset;
        }
        int alpha;
        // Fade-in alpha stays on spritePaint until it is reset after the badge.
        if ((b == activeBuilding) && activeVisible && (!advanced || b.level == 1)) {
            float phase = getFadeAlpha();
            adjustTop(tmpRect, phase);
            alpha = Util.clampInt((int) (phase * 1.5f * 255), 0, 255);
            spritePaint.setAlpha(alpha);
        }
        // Overlays stop after their sprite.
        if (advanced) {
            drawSprite(canvas, icon, tmpRect);
            return;
        } else if (special && b.level > LEVEL_NONE) {
            // segmented building, shifted by the work progress
            if (sparkMirrored) {
                canvas.save();
                canvas.scale(-1, 1, 0, 0);
            }
            // Distance the building has travelled toward progressOffset, positive when the target
            // lies to the left.
            float mov = -(b.progressOffset.x - b.x) * sparkProgress;
            for (int i = 0, n = b.level; i < n; ++i) {
                // Row b.level - 1 holds one entry per level, so levels must be 1 to 4.
                Util.Point pt = segmentOffsets[b.level - 1][i];
                int sect = pt.x;
                float base = sect * 40f;
                // Each segment follows up to sect * 37 units and then stops, so the segments
                // spread apart: mov 50 and sect 2 give loc = 50 + 80 = 130.
                float loc = Math.min(mov, sect * 37f) + base;
                float v = pt.y;
                // The vertical offset of each later segment fades out over 40 units once mov
                // passes (sect - 0.75) * 77.
                if (sect > 0) v *= 1 - Util.clamp((mov - (sect - 0.75f) * 77f) / 40f, 0, 1);
                int frame;
                if (b == sparkBuilding) {
                    // The distance by which mov is past this segment's limit advances one frame
                    // per about 5.6 units, cycling through 8.
                    int step = ((int) ((mov - loc + base + 0.5f) * 0.18f) + 800) % 8;
                    // At step 0 both directions give icon + 2, the same frame used when not
                    // animating.
                    if (sparkMirrored) frame = (10 - step) % 8 + icon;
                    else frame = (step + 2) % 8 + icon;
                } else {
                    frame = icon + 2;
                }
                buildingSprites.getOffset(frame, tmpPoint);
                float offsX = tmpPoint.x * 0.75f;
                float offsY2 = tmpPoint.y * 0.75f;
                buildingSprites.getSize(frame, tmpPoint);
                float w = tmpPoint.x * 0.75f, h = tmpPoint.y * 0.75f;
                tmpRectB.top = tmpRect.top - offsY2 + v;
                tmpRectB.bottom = tmpRectB.top + h;
                // In mirrored coordinates the segment starts at the body's negated right edge, so
                // after the flip it moves rightward from there.
                if (sparkMirrored) {
                    tmpRectB.left = -tmpRect.right - loc + offsX;
                    tmpRectB.right = tmpRectB.left + w;
                    drawSpriteMirrored(canvas, frame, tmpRectB);
                } else {
                    tmpRectB.left = tmpRect.left + loc - offsX;
                    tmpRectB.right = tmpRectB.left + w;
                    drawSprite(canvas, frame, tmpRectB);
                }
            }
            if (sparkMirrored) canvas.restore();
        } else if (!wide) {
            drawSprite(canvas, icon, tmpRect);
        } else { // wide
            // Wide buildings flip around their own centre.
            if (mirrorFast) {
                canvas.save();
                canvas.scale(-1, 1, tmpRect.centerX(), 0);
            }
            drawSprite(canvas, icon, tmpRect);
            if (mirrorFast) canvas.restore();
        }

        // Unbuilt buildings show a badge; badge number n uses sprite frame n + 51.
        if (b.level == LEVEL_NONE) {
            int icon_def = b.getBadgeIcon();
            if (icon_def > 0) {
                icon_def += 52; icon_def--;
                placeDecor(b, icon_def, tmpRect);
                drawSprite(canvas, icon_def, tmpRect);
            }
        }

        // Clears any fade alpha for the decor spots and spinner.
        spritePaint.setAlpha(255);
        if (b.decorSpots != null) {
            for (GameBoard.MapSpot s : b.decorSpots) {
                placeBuilding(b, false, false, s.iconRes, tmpRect, false, s, true, 0);
                drawSprite(canvas, s.iconRes, tmpRect);
            }
        }

        // The spinner follows the pressed sink and turns spinSpeed revolutions per second.
        if (b.spinner != null && b.level > LEVEL_NONE) {
            placeBuilding(b, false, false, b.spinner.iconRes, tmpRectB, false, b.spinner, true, 0);
            tmpRectB.top += offY; tmpRectB.bottom += offY;
            if (!previewMode) {
                canvas.save();
                if (b == activeBuilding && activeVisible) {
                    float phase = getFadeAlpha();
                    // While fading in, the spinner squashes toward its bottom to half height and
                    // back.
                    float sc = 0.5f + 0.5f * wave(phase);
                    canvas.scale(1, sc, 0, tmpRectB.bottom);
                    if (b.level == 1) {
                        alpha = Util.clampInt((int) (phase * 1.5f * 255), 0, 255);
                        spritePaint.setAlpha(alpha);
                    }
                }
                // With spinSpeed 0.5 and ms 3000, the angle is 540 % 360 = 180 degrees.
                float rot = b.spinner.spinSpeed == 0 ? 0 :
                    (float) ((double) ms * 0.001f * 360 * b.spinner.spinSpeed % 360);
                canvas.rotate(rot, tmpRectB.centerX(), tmpRectB.centerY());
            }
            drawSprite(canvas, b.spinner.iconRes, tmpRectB);
            if (!previewMode) canvas.restore();
            spritePaint.setAlpha(255);
        }
    }

    /**
     * Draws the rising, fading icon of the active building: it starts at a height set by the focus
     * flags and ends 180 units above the icon position whatever the start.
     */
    private void drawTimer(Canvas canvas, RectF center) {
        if (previewMode) return;
        int icon, count = activeCount;

        float delta = 0;
        // XP with showPulse starts three quarters of the body height lower; icons marked below
        // start one tile lower.
        if (activeHasOffset) delta = -center.height() * 0.75f;
        else if (activeShowsBelow) delta = tileSize;

        float p = (float) (1 - activeCountdown / (float) activeDuration);
        // Eases countdown progress with a half cosine: 0 stays 0, 1 stays 1, and the middle moves
        // fastest.
        p = 0.5f + (float) (Math.cos((p + 1) * Math.PI) * 0.5);
        icon = activeIcon;

        float revolution = 180 - delta;
        // With delta 60, revolution is 120; at p = 0.5 the offset is -120, and at p = 1 it is
        // -180.
        float deg = -revolution * p - delta;

        // Fully opaque for the first 60 percent of the eased progress.
        if (p <= 0.6f) drawIcon(canvas, icon, count, center, deg, activeOnTop);
        else {
            // Over the last 40 percent, alpha falls linearly to 0.
            p = (p - 0.6f) / 0.4f;
            p = 1 - p;

            int alpha = (int)(255 * p);
            alpha = Util.clampInt(alpha, 0, 255);
            fillPaint.setAlpha(alpha);
            strokePaint.setAlpha(alpha);
            drawIcon(canvas, icon, count, center, deg, activeOnTop);

            fillPaint.setAlpha(255);
            strokePaint.setAlpha(255);
        }

    }

    /**
     * Replaces any current focus and restarts its countdown: 2000 ms when above, otherwise 900 ms.
     * promote turns on the fade-in effects in drawBuilding, and showPulse takes precedence over
     * below.
     */
    private void focusBuilding(GameBoard.Building b, int icon, int count, boolean promote, boolean above, boolean below, boolean showPulse) {
        activeBuilding = b;
        activeDuration = above ? 2000 : 900;
        activeCountdown = activeDuration;
        activeIcon = icon;
        activeCount = count;
        activeVisible = promote;
        activeOnTop = above;
        activeHasOffset = showPulse;
        activeShowsBelow = !showPulse && below;
    }

    /**
     * Plays the level-up effects: an up arrow with fade-in, a 7500 ms return pulse for a wide
     * building reaching level 1, the fading previous frame, a dust burst and a sound.
     */
    private void onBuildingReady(GameBoard.Building b) {
        focusBuilding(b, R.drawable.itm_arrow_up, 0, true, false, false, false);
        if (b.isWide()) {
            mirrorFast = false;
            if (b.level == 1) {
                pulseActive = true; pulseTime = 7500;
                fastBuilding = b;
            }
        } else if (b.isSecondary()) {
            sparkMirrored = false;
        }

        // spawnBurst reads this frame for the previous-level rect.
        highlightIndex = getFrameIndex(b);
        spawnBurst(b, highlightIndex);
        if (game != null) game.playSound(R.raw.last_touch);
    }

    /**
     * The next updateBounds zooms to cover the view and restores any saved centre.
     */
    public void markDirty() {
        needsFit = true;
    }

    /**
     * Leaves preview and enables animation; mode decides whether taps and gestures act on the map.
     */
    public void start(boolean mode, SessionHost session, GameController game) {
        interactive = mode;
        this.session = session;
        this.game = game;
        previewMode = false;
        introText = null;
        invalidate();
    }

    /**
     * Entering preview stops both animated buildings and ambient sparks and removes all particles;
     * either way interaction is off until start().
     */
    public void setPreview(boolean s) {
        if (previewMode == s) return;
        previewMode = s;
        if (s) {
            fastBuilding = null; pulseActive = false;
            sparkBuilding = null; sparksEnabled = false;
            for (int i = 0; i < particleLists.length; ++i)
                particleLists[i].clear();
        }
        interactive = false;
        invalidate();
    }

    public void setStrIntro(String s) {
        introText = s;
        invalidate();
    }

    private boolean interactive;
    private SessionHost session;
    private GameController game;

    // game logic

    void tick() {
        // Advances everything by the real time since the last frame and picks how soon to redraw:
        // 0x01 next frame, 0x08 in 24 ms, 0x10 in 490 ms; the fastest flag set wins.
        long now = System.currentTimeMillis();
        int deltams = (int) (now - lastFrameTime);
        lastFrameTime = now;
        // Capped at 100 ms so a pause does not make particles and timers jump.
        deltams = Math.min(deltams, 100);

        // Bounds are refreshed every frame, so size changes and pending fits take effect before
        // drawing.
        updateBounds();
        map.refreshAll();
        
        int updateFlags = 0;

        for (GameBoard.Building b : map.buildings) {
            if (b.isHidden()) continue;

            // The intro sound and the warning play once each per view, and only when interactive
            // with a controller.
            if (interactive && game != null) {
                if (!introSoundPlayed && b.isFinished()) {
                    game.playAmbient(R.raw.last_touch);
                    introSoundPlayed = true;
                }
                if (!warningPlayed && (isBuildable(b) || b.isProducing())) {
                    game.playWarning();
                    warningPlayed = true;
                }
            }

            // Buildings with something going on get the 24 ms cadence; idle working ones get 490
            // ms.
            if (b.isBlocked() || b.isFinished() || isBuildable(b) || b.isProducing() || (b.isWorking() && !b.isIdle())) {
                updateFlags |= 0x08;
            } else if (b.isWorking() && b.isIdle()) {
                updateFlags |= 0x10;
            }
            if (!previewMode && b.spinner != null && b.level > LEVEL_NONE) {
                updateFlags |= 0x08;
            }
            // A level rise on the pending building plays the ready effects once and moves
            // lastLevel up.
            if (b == pendingBuilding && b.level > lastLevel) {
                lastLevel = b.level;
                onBuildingReady(b);
            }
        }
        // A running fling moves the scroll and asks for the next frame.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            clampScroll();
            updateFlags |= 0x01;
        }
        // The focus ends when its countdown runs out, and the fading previous frame goes with it.
        if (activeBuilding != null) {
            activeCountdown -= deltams;
            if (activeCountdown <= 0) {
                activeBuilding = null;
                highlightIndex = -1;
            }
            else updateFlags |= 0x01;
        }

        // Recomputed every frame: while building 15 works, it animates during the first and last
        // 14 seconds, moving out during the first and returning mirrored during the last; the
        // pulse after a level-up is counted down here too.
        fastBuilding = null;
        GameBoard.Building d = GameBoard.instance.getBuilding(15);
        if (d.isWorking()) {
            pulseActive = false;
            int left = d.getRemaining(false);
            // pulseTime is the time left, so applyPulse's k shrinks from 1 toward 0 as the end
            // nears.
            if (left < 14000) {
                fastBuilding = d; mirrorFast = true;
                pulseTime = left;
            } else {
                // Time since the start, assuming getDuration is in seconds; k grows from 0 toward
                // 1 over the first 14 seconds.
                int right = d.getDuration() * 1000 - left;
                if (right < 14000) {
                    fastBuilding = d; mirrorFast = false;
                    pulseTime = right;
                }
            }
        } else {
            if (!d.isProducing()) mirrorFast = false;
            // After an upgrade, the 7500 ms pulse counts down here while the building is not
            // working.
            if (pulseActive) {
                if ((pulseTime -= deltams) <= 0) {
                    pulseTime = 0;
                    pulseActive = false;
                } else fastBuilding = d;
            }
        }
        if (fastBuilding != null && !previewMode) updateFlags |= 0x01;
        // Same scheme for building 18 with 17-second windows; its progress is eased by a power of
        // 1.3.
        sparkBuilding = null;
        d = GameBoard.instance.getBuilding(18);
        if (d.isWorking()) {
            int left = d.getRemaining(false);
            if (left < 17000) {
                sparkBuilding = d; sparkMirrored = true; sparkRemaining = left;
            } else {
                int right = d.getDuration() * 1000 - left;
                if (right < 17000) {
                    sparkBuilding = d; sparkMirrored = false; sparkRemaining = right;
                }
            }
        } else if (!d.isProducing()) {
            sparkMirrored = false;
        }
        // 8500 ms into a window gives 0.5^1.3, about 0.41.
        if (sparkBuilding != null) {
            float progress = sparkRemaining / 17000f;
            sparkProgress = (float)Math.pow(progress, 1.3);
        } else {
            sparkProgress = 0;
        }
        if (sparkBuilding != null && !previewMode) updateFlags |= 0x01;

        // A new firework burst every 500 ms while sparks are on.
        if (sparksEnabled && !previewMode) {
            if (nextSparkTime < now) {
                spawnAmbient();
                nextSparkTime = now + 500;
            }
            updateFlags |= 0x08;
        }

        // Live particles keep frames coming.
        if (updateParticles(deltams)) updateFlags |= 0x01;

        // night during every fourth half-hour
        nightMode = (now / 1000 + UApp.getTimeOffset(true)) / 1800 % 4 == 3;

        // Preview mode replaces any flags with the slow 490 ms redraw.
        if (updateFlags != 0) {
            if (previewMode) updateFlags = 0x10;

            // The frame scheduler is used for the next frame; delayed redraws remove the earlier
            // post first so only one is pending.
            if ((updateFlags & 0x1) != 0) {
                Compat.FrameScheduler.request(this);
            } else if ((updateFlags & 0x8) != 0) {
                removeCallbacks(frameTick);
                postDelayed(frameTick, 24);
            } else if ((updateFlags & 0x10) != 0) {
                removeCallbacks(frameTick);
                postDelayed(frameTick, 490);
            }
        }
    }

    /**
     * Triggers onDraw, which runs tick again.
     */
    private Runnable frameTick = new Runnable() { @Override public void run() { invalidate(); } };

    public SpriteSheet getSprite() {
        return buildingSprites;
    }

    /**
     * Saves the map point at the view centre, unless a touch already saved one, and asks for a
     * refit at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!hasSavedScroll) {
            savedScrollX = scrollX / zoom; savedScrollY = scrollY / zoom;
            hasSavedScroll = true;
        }
        markDirty();
    }

    /**
     * Draws the frame: background, sky and sea strips, landscape, sun and decor, particles under
     * and over the buildings, side fills, labels and action icons in map units, then the intro
     * text in screen pixels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // tick runs first so bounds, timers and particles are current for this frame.
        tick();
        if (viewWidth <= 0 || viewHeight <= 0) return;

        // In preview the time is 0, which freezes every time-based animation.
        long ms = previewMode ? 0 : System.currentTimeMillis();

        // Screen-space sea fill behind everything, since the map may not cover the view.
        tmpRectB.set(0, 0, viewWidth, viewHeight);
        fillPaint.setColor(sea_Day);
        canvas.drawRect(tmpRectB, fillPaint);

        // From here all coordinates are map units.
        canvas.save();
        canvas.translate(-viewOffsetX, -viewOffsetY);
        float z = zoom;
        canvas.scale(z, z);

        // One screen pixel in map units, used to overlap the strips with the map edges.
        float lineHeight = 1 / zoom;
        spritePaint.setAlpha(255);

        // A negative offset means the map is shorter than the view: a sky strip is drawn above it
        // and a sea strip below it.
        if (viewOffsetY < 0) {
            tmpRectB.set(0, viewOffsetY / zoom - lineHeight, MAPW, lineHeight);
            fillPaint.setShader(nightMode ? dayGradient : nightGradient);
            canvas.drawRect(tmpRectB, fillPaint);
            // The sea strip ends at viewHeight / zoom, which lies past the visible bottom since
            // the offset is negative.
            tmpRectB.set(0, MAPH - lineHeight, MAPW, lineHeight + viewHeight * lineHeight);
            fillPaint.setShader(seaGradient);
            canvas.drawRect(tmpRectB, fillPaint);
            fillPaint.setShader(null);
        }

        // The landscape fills the map rect; the sun is an 88-unit square centred at the top, 23
        // units down.
        tmpRectB.set(0, 0, MAPW, MAPH);
        Bitmap bitmap = loadBitmap(R.drawable.guild_map_landscape);
        if (bitmap != null) canvas.drawBitmap(bitmap, null, tmpRectB, fillPaint);
        bitmap = loadBitmap(R.drawable.guild_sun);
        if (bitmap != null) {
            float cx = tmpRectB.centerX();
            tmpRect.set(cx - 44, 23, cx + 44, 23 + 88);
            canvas.drawBitmap(bitmap, null, tmpRect, fillPaint);
        }

        // Decor frame 0 is stretched over the whole map.
        decorSprites.draw(canvas, 0, tmpRectB, spritePaint);

        if (!previewMode) drawParticles(canvas, 0);
        // Spots are drawn under the buildings.
        for (GameBoard.MapSpot s : GameBoard.spots) {
            placeSpot(s, tmpRect, false);
            drawSprite(canvas, s.iconRes, tmpRect);
            if (!previewMode && debugCoords)
                drawLabel(canvas, String.format(Locale.US, "(%.1f - %.1f)", s.x, s.y), tmpRect.centerX(), tmpRect.bottom + 35, Paint.Align.CENTER);
        }
        
        // draw buildings with their linked overlays
        for (GameBoard.Building b : map.buildings) {
            // Each building is followed by its linked overlay.
            drawBuilding(canvas, b, ms, false);
            GameBoard.Building b1 = b.linked;
            if (b1 != null) {
                drawBuilding(canvas, b1, ms, true);
            }
        }
        if (!previewMode) drawParticles(canvas, 1);

        // A negative horizontal offset means the map is narrower than the view, so both sides are
        // filled with the sea colour.
        if (viewOffsetX < 0) { // fill edges
            fillPaint.setColor(sea_Day);
            tmpRectB.set(viewOffsetX / zoom, 0, 0, MAPH);
            canvas.drawRect(tmpRectB, fillPaint);
            tmpRectB.set(MAPW, 0, viewWidth * lineHeight, MAPH);
            canvas.drawRect(tmpRectB, fillPaint);
        }

        // The text sizes come from updateScale; the stroke width is 4 map units.
        if (!previewMode) {
            fillPaint.setTextSize(textSize);
            strokePaint.setTextSize(textSize);
            strokePaint.setStrokeWidth(4);
        }
        if (!previewMode) {
            int playerLevel = GameBoard.instance.getPlayerLevel();
            for (GameBoard.Building b : map.buildings) {
                // Hidden buildings and those above their maximum level get no label outside debug
                // mode.
                if ((b.isHidden() || b.level > b.maxLevel) && !debugMode) continue;
                placeBuilding(b, false, false, -1, tmpRect, false, null, false, 0);
                if (debugMode) {
                    fillPaint.setColor(0xffffffff);
                    drawLabel(canvas, String.format(Locale.US, "(%.1f - %.1f)", b.x, b.y), tmpRect.centerX(), tmpRect.bottom + 35, Paint.Align.CENTER);
                } else {
                    String label = b.describe(context, true);
                    GameBoard.Level bl = b.getLevel();
                    // Labels whose level requirement exceeds the player level are tinted, with a
                    // separate tint when the first level requires 20 or more.
                    boolean outdated = bl != null && playerLevel < bl.requiredLevel;
                    boolean brocken = outdated && b.levels != null && b.levels[0].requiredLevel >= 20;
                    fillPaint.setColor(!outdated ? 0xffffffff : (brocken ? 0xffb0a8ff : 0xffffa8a8));

                    drawLabel(canvas, label, tmpRect.centerX() + b.labelX * 0.75f, tmpRect.bottom + b.labelY * 0.75f + 25, Paint.Align.CENTER);
                }
            }
            fillPaint.setColor(0xffffffff);
        }

        // One action icon per visible building, chosen in this order: finished arrow, buildable
        // reward item, blocked saw, attention mark, working gears, active timer, producing target.
        // An active timer shown on top is drawn in addition.
        for (GameBoard.Building b : map.buildings) {
            if (b.isHidden()) continue;
            // Wide buildings not needing attention follow their pulse motion, so the icon moves
            // with them.
            placeBuilding(b, true, false, -1, tmpRect, false, null, b.isWide() && !b.needsAttention(), 4);
            fillPaint.setAlpha(255);
            if (b.isFinished()) {
                float offY = pulse(ms);
                drawIcon(canvas, R.drawable.itm_arrow_up, 0, tmpRect, offY, false);
            } else if (isBuildable(b)) {
                int itemId = GameBoard.instance.rewards[2].itemIds[0];
                int count = GameBoard.instance.currentCount();
                float offY = pulse(ms);
                drawItemIcon(canvas, itemId, count, tmpRect, offY);
            } else if (b.isBlocked()) {
                Bitmap img000 = loadBitmap(R.drawable.itm_saw);
                tmpRectB.bottom = tmpRect.top + off;
                tmpRectB.left = tmpRect.centerX() - tileSize * 0.5f;
                // The saw shakes sideways up to 2.5 units either way with an 800 ms period.
                long q = ms % 800;
                float toggle = (float)Math.sin(q / 800.0 * Math.PI * 2);
                tmpRectB.left += 2.5f - toggle * 5;
                tmpRectB.right = tmpRectB.left + tileSize;
                tmpRectB.top = tmpRectB.bottom - tileSize;
                canvas.drawBitmap(img000, null, tmpRectB, fillPaint);
            } else if (b.needsAttention()) {
                float offY = pulse(ms);
                if (b.isWide()) offY += tmpRect.height() * 0.45f;
                drawIcon(canvas, R.drawable.itm_exclamation, 0, tmpRect, offY, false);
            } else if (b.isWorking() && !b.isIdle() && !b.hasCrew()) {
                // Two gears above busy buildings without a crew: the large one turns once in 3.6
                // s, and the small one turns the other way with a 2.7 s period, offset by 15
                // degrees and placed up and to the right.
                float side = tileSize * 0.93f;
                float cx = tmpRect.centerX(), half = side * 0.5f;
                float cy1 = tmpRect.top + off - tileSize * 0.067f, cy2 = cy1 - side * 0.8f;
                Bitmap gear0 = loadBitmap(R.drawable.itm_gear);
                float stage1 = side / gear0.getWidth();
                float rot = ms % 3600;
                matrix.setScale(stage1, stage1);
                matrix.postRotate(rot / 3600.0f * 360, half, half);
                matrix.postTranslate(cx - half, cy2);
                canvas.drawBitmap(gear0, matrix, fillPaint);
                gear0 = loadBitmap(R.drawable.itm_gear2);
                int period = (int) (3600 * 0.75f);
                stage1 = (float) (ms % period) / period * 360 + 15;
                float stage2 = (side * 0.8f) / gear0.getWidth();
                matrix.setScale(stage2, stage2);
                matrix.postRotate(-stage1, side * 0.8f * 0.5f, side * 0.8f * 0.5f);
                matrix.postTranslate(cx - half + side * 0.45f, cy2 - side * 0.45f);
                canvas.drawBitmap(gear0, matrix, fillPaint);
            } else if (b == activeBuilding && activeOnTop == false) {
                drawTimer(canvas, tmpRect);
            } else if (b.isProducing()) {
                float offY = pulse(ms);
                drawItemIcon(canvas, b.target.iconRes, !b.hasCrew() ? b.getProgressIcon() : 0, tmpRect, offY);
            }

            // The on-top timer is drawn after whatever action icon the building has.
            if (b == activeBuilding && activeOnTop == true)
                drawTimer(canvas, tmpRect);
        }

        // Intro text is drawn in screen pixels, 16 dp high, centred 10 dp above the bottom.
        canvas.restore();

        if (introText != null) {
            fillPaint.setColor(0xffffffff);
            float size = 16 * density;
            fillPaint.setTextSize(size);
            strokePaint.setTextSize(size);
            strokePaint.setStrokeWidth(3 * density);
            drawLabel(canvas, introText, viewWidth * 0.5f, viewHeight - 10f * density, Paint.Align.CENTER);
        }
    }

    /**
     * Fade phase for the active building: twice the countdown progress, capped at 1, so it peaks
     * halfway through; with 900 ms and 675 ms left it is 0.5.
     */
    private float getFadeAlpha() {
        float alpha = 1 - activeCountdown / (float) activeDuration;
        alpha = Math.min(alpha * 2, 1f);
        return alpha;
    }
}
