/*
 * Renders the guild map into a fixed 1920 by 1080 map-unit world, which is scrolled by
 * scrollX/scrollY and scaled by zoom. Background, spots, buildings, three particle layers, labels
 * and status icons are drawn in a fixed layered order. Each onDraw first runs tick, which advances
 * the economy, travelling buildings, fling scrolling, the pop timer and particles, then schedules
 * the next redraw at a rate chosen by what is still animating. Touches become pans, pinch zooms,
 * flings, debug drags or taps; pickBuilding resolves a tap and handleTap collects, confirms a
 * build or opens a GuildDlg dialog. The dialog listeners call startPop back so that results appear
 * as icons rising above the building. Preview mode turns off particles, labels and time-based
 * motion, and setInput leaves it.
 */
package com.mimeno.jcross.guild;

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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.SpriteSheet;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Draws the guild map: buildings, spots, icons and particles on a Canvas
 * using the sprite atlases. Supports panning, pinch zooming and
 * building interaction through GuildDlg.
 */
public class GuildMapView extends View {

    /**
     * Distance in dp that a finger may move from the down point before a press becomes a pan.
     * onTouchEvent multiplies it by density and truncates to whole pixels, so at density 2.75 the
     * box reaches 22 px in each direction.
     */
    public static final float DRAG_TRESHOLD_DP = 8.0F;

    // ===== Constants =====

    private static final float   GUILD_SCALE           = 0.75f;
    /**
     * Pop animation lengths in ms, counted down by tick. startPop picks the long one for build and
     * upgrade rewards and the short one for item and collect pops.
     */
    private static final int     ANIM_DURATION_MS      = 900;
    private static final int     ANIM_DURATION_LONG_MS = 2000;
    /**
     * Icon size in map units at zoom 1. updateZoomMetrics clamps it so the on-screen size stays
     * between 18 and 120 pixels. At zoom 3 the bound 120 / 3 = 40 wins, giving 40 units, or 120
     * pixels.
     */
    private static final float   ICON_SIZE_DP          = 60;
    private static final float   ICON_MIN_DP           = 18;
    private static final float   ICON_MAX_DP           = 120;
    /**
     * Label size in map units. The smaller size is used while a debug drag mode is on, and
     * updateZoomMetrics caps either size so a label never exceeds 60 screen pixels.
     */
    private static final float   TEXT_SIZE_DP          = 26;
    private static final float   TEXT_SIZE_L_DP        = 22;

    // horizontal spacing of the parts of multi-part buildings
    private static final float   BUILDING_BG_OFFSET_X   = 40.0f;
    /**
     * XS caps how far each part of a moving multi-part building lags behind, per slot. XL sets
     * where a trailing part's vertical offset starts to flatten. Both are used only in the
     * multi-part loop of drawBuilding.
     */
    private static final float   BUILDING_BG_OFFSET_XS  = 37.0f;
    private static final float   BUILDING_BG_OFFSET_XL  = 77.0f;

    // part offsets of multi-part buildings per level
    private static final Util.Point[][] levelOffsets = {
            // lvl 1
            { new Util.Point(0 ,  0) },
            // lvl 2
            { new Util.Point(0 ,  0),
              new Util.Point(1 ,  6) },
            // lvl 3
            { new Util.Point(1, -6),
              new Util.Point(0 ,  0),
              new Util.Point(2 ,  6) },
            // lvl 4
            { new Util.Point(1 , -6),
              new Util.Point(0 ,  0),
              new Util.Point(3 , -2),
              new Util.Point(2 ,  6) }
    };

    /**
     * Tuning for one particle group. The spec's position in emitterSpecs is the group number: it
     * selects the matching list in particles and the velocity case in emitParticles. The non-final
     * fields are filled by the chained setters while the static table is built.
     */
    private static class EmitterSpec {
        /** draw layer: 0 = under spots, 1 = under buildings, 2 = over buildings */
        final int layer;
        /** drawable resource ID */
        final int drawId;
        /** particles per second (or per burst) */
        final float rate;
        /** base life */
        final float life;
        /** life variation range */
        float lifeVar;
        /** inverse base life */
        final float invLife;
        /** time scale */
        final float timeScale;
        /** spread X */
        final float spreadX;
        /** spread Y */
        final float spreadY;
        /** min size */
        final float minSize;
        /** size variation range */
        final float sizeVar;
        /** alpha scale */
        final int alphaScale;
        /** alpha max */
        final int alphaMax;
        /** particles circle around the emitter */
        boolean orbit;
        /** acceleration X follows the direction of the speed X */
        final boolean accelBySide;
        /** acceleration X */
        final float accelX;
        /** acceleration Y */
        final float accelY;
        /**
         * Mode 0 draws the bitmap at its own aspect and lets it rotate. Modes 1 and 2 multiply the
         * X or Y scale by stretch, and drawParticles then skips rotation.
         */
        int stretchMode;  // 1 - stretch X, 2 - stretch Y
        float stretch;    // stretch factor
        /**
         * Per-unit speed factor. updateParticles multiplies velocity by damping raised to the step
         * length, so 0.5 halves the speed over one scaled time unit.
         */
        float damping;    // speed damping per time unit, 0 = none
        /**
         * With a pivot, drawParticles rotates the particle around (pivotX, pivotY) scaled by
         * GUILD_SCALE instead of around the bitmap center, and stretch is not applied.
         */
        boolean hasPivot; // rotate around pivot
        float pivotX;
        float pivotY;

        EmitterSpec setOrbit() {
            orbit = true;
            return this;
        }

        EmitterSpec setFade( float fade ) {
            damping = fade;
            return this;
        }

        EmitterSpec setStretch( int stretch, float factor ) {
            stretchMode = stretch;
            this.stretch = factor;
            return this;
        }

        EmitterSpec setPivot( float x, float y ) {
            hasPivot = true;
            pivotX = x;
            pivotY = y;
            return this;
        }

        /**
         * Adds a random extra of 0 to v to each particle's life. emitParticles then computes
         * invLife per particle instead of reusing the shared value.
         */
        EmitterSpec setLifeJitter( final float v ) {
            lifeVar = v;
            return this;
        }

        /**
         * invLife is computed once here so that each update avoids a division. lifeVar stays 0
         * unless setLifeJitter sets it, and then continuous emitters give every particle exactly
         * baseLife.
         */
        private EmitterSpec(int layer, int drawId, float rate, float baseLife, float timeScale,
                           float spreadX, float spreadY, float minSize, float sizeVar,
                           int alphaScale, int alphaMax,
                           boolean accelBySide, float accelX, float accelY ) {
            this.layer = layer;
            this.drawId = drawId;
            this.rate = rate;
            this.life = baseLife;
            this.invLife = 1.0f / baseLife;
            this.timeScale = timeScale;
            this.spreadX = spreadX;
            this.spreadY = spreadY;
            this.minSize = minSize;
            this.sizeVar = sizeVar;
            this.alphaScale = alphaScale;
            this.alphaMax = alphaMax;
            this.accelBySide = accelBySide;
            this.accelX = accelX;
            this.accelY = accelY;
        }
    }

    /**
     * Table indexed by group number. layer picks the drawParticles pass. For continuous emitters,
     * rate is particles per unit of scaled time (seconds times timeScale). For spawnBurst and
     * spawnBuildEffect it is a per-call count, so entry 24 yields 160 dust particles per build and
     * entries 25 to 27 yield 50 particles per burst.
     */
    private final static EmitterSpec[] emitterSpecs = {
        new EmitterSpec( 0, R.drawable.particle_steam, 50, 0.8f, 0.7f, 90, -70, 4, 1.5f, 150, 100, true, 4, 4 ),
        new EmitterSpec( 0, R.drawable.particle_steam, 50, 0.8f, 0.7f, 20, -75, 4, 1.5f, 400, 200, true, 4, 4 ),
        new EmitterSpec( 2, R.drawable.particle_drop, 35, 0.7f, 0.8f, 2, 5, 2, 2, 150, 80, true, -10, 200 ).setStretch(2, 3.0f),
        new EmitterSpec( 2, R.drawable.particle_drop, 35, 0.24f, 0.6f, 3, 2, 3, 2, 150, 120, true, -10, 200 ).setStretch(2, 3.0f),
        new EmitterSpec( 2, R.drawable.particle_puff, 40, 0.8f, 0.3f, 8, 3, 12, 8, 150, 50, true, 60, 40 ),
        new EmitterSpec( 2, R.drawable.particle_chip, 20, 1.0f, 0.18f, 55, 3, 14, 6, 80, 175, true, 10, 0 ),
        new EmitterSpec( 2, R.drawable.particle_chip, 20, 1.0f, 0.18f, 55, 3, 14, 6, 80, 20, true, 10, 0 ),
        new EmitterSpec( 2, R.drawable.particle_puff, 40, 1.0f, 0.5f, 125, 1, 4, 2, 150, 80, true, 5, 1 ).setStretch(1, 3.0f),
        new EmitterSpec( 2, R.drawable.particle_cloud, 1.4f, 4.5f, 0.8f, 160, -30, 3, 2, 1200, 200, true, 5, 5 ).setLifeJitter(1.0f),
        new EmitterSpec( 2, R.drawable.particle_cloud, 0.5f, 3.5f, 0.8f, 40, -8, 3, 2, 1200, 200, true, 5, 5 ).setLifeJitter(1.0f),
        new EmitterSpec( 2, R.drawable.particle_leaf, 30, 1.4f, 0.2f, 2, 0, 6, 8, 150, 80, false, 100, 70 ),
        new EmitterSpec( 2, R.drawable.particle_flake, 20, 0.9f, 0.2f, 2, 0, 6, 8, 150, 60, false, 100, 70 ),
        new EmitterSpec( 2, R.drawable.particle_petal, 16, 1.0f, 0.15f, 12, 0, 8, 8, 80, 50, false, 60, 50 ),
        new EmitterSpec( 2, R.drawable.particle_spark, 25, 0.8f, 0.8f, 6, 2, 2, 4, 150, 120, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_spark, 10, 0.7f, 0.8f, 0.5f, 1, 3, 5, 150, 255, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_spark, 35, 0.7f, 0.8f, 35, 0.5f, 6, 5, 300, 160, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_flake, 10, 0.4f, 0.6f, 0.5f, 2, 3, 3, 150, 120, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_flake, 10, 0.55f, 0.6f, 0.5f, 2, 3.5f, 3.5f, 150, 120, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_spark, 5, 0.3f, 0.3f, 0.25f, 0.5f, 2.5f, 1, 150, 120, true, -5, -10 ),
        new EmitterSpec( 2, R.drawable.particle_bubble, 5, 0.5f, 0.7f, 1, 1, 10, 8, 150, 80, false, 0, 0 ),
        new EmitterSpec( 2, R.drawable.particle_bubble_big, 5, 0.5f, 0.6f, 1, 1, 20, 10, 150, 80, false, 0, 0 ),
        new EmitterSpec( 0, R.drawable.particle_bird, 1.17f, 2.5f, 0.7f, 35, -35, 15, 8, 300, 220, false, 0, 0 ).setLifeJitter(0.4f).setOrbit(),
        new EmitterSpec( 0, R.drawable.particle_bird_alt, 0.93f, 4.7f, 0.7f, 35, -35, 15, 8, 300, 220, false, 0, 0 ).setLifeJitter(0.4f).setOrbit(),
        new EmitterSpec( 1, R.drawable.particle_star, 5, 3, 0.45f, 17.5f, 25, 2.1f, 2.1f, 300, 255, true, 5, 0 ).setFade(0.9f).setPivot(-5, -1.5f),
        // construction dust
        new EmitterSpec( 2, R.drawable.particle_dust, 160, 0.7f, 1.0f, 0, 0, 18, 28, 70, 255, true, 100, 150 ).setLifeJitter(0.2f),
        // bursts
        new EmitterSpec( 2, R.drawable.particle_star_big, 50, 0.8f, 0.5f, 0, 0, 7, 7, 210, 255, false, 0, 600 ).setLifeJitter(0.5f).setFade(0.5f),
        new EmitterSpec( 2, R.drawable.particle_star, 50, 0.8f, 0.5f, 0, 0, 5, 7, 210, 255, false, 0, 600 ).setLifeJitter(0.5f).setFade(0.5f),
        new EmitterSpec( 2, R.drawable.particle_star_small, 50, 0.8f, 0.5f, 0, 0, 7, 7, 210, 255, false, 0, 600 ).setLifeJitter(0.5f).setFade(0.5f),
    };

    /**
     * One live particle, in map units. life counts down in scaled time, and invLife lets
     * drawParticles turn the remaining life into a 0..1 age without dividing.
     */
    private static class Particle {
        float x, y;
        float velX, velY;
        float size;
        float angle;    // current angle in degrees
        float spin;     // degrees per time unit
        float life;
        float invLife;
    }

    /**
     * setInput sets host and dialog. handleTap acts only when both exist and this view owns the
     * dialog's top entry. inputEnabled gates all touch handling except saving a restore point.
     */
    private BaseActivity host;
    private GuildDlg     dialog;
    private boolean      inputEnabled;

    // ===== World/viewport =====

    private float   zoom    = 1.0f;   // current zoom level
    /**
     * zoomAt multiplies this value by the pinch factor, and the deferred fit in updateViewport
     * resets it to the cover zoom. zoom itself is always clampZoom of this value.
     */
    private float   minZoom = 1.0f;   // requested zoom, clamped into zoom
    /**
     * clampCamera keeps the center between scrollMin and scrollMax. For example, with the world at
     * zoom 1.5 and a 1080 px wide view, camX ranges over 540..2340.
     */
    private float   camX, camY;       // view center in zoomed world pixels

    /**
     * Cached by updateViewport. onDraw and onTouchEvent do nothing until both are positive.
     */
    private int     width, height;
    /**
     * Camera center limits, half a view in from each edge of the zoomed world. If the zoomed world
     * is smaller than the view, min exceeds max and clampCamera centers the world instead.
     */
    private int     scrollMinX, scrollMinY;
    private int     scrollMaxX, scrollMaxY;

    /**
     * Top-left corner of the view in zoomed pixels, truncated to int. It is negative when the
     * world is smaller than the view, and onDraw then paints sky, ground or side fill.
     */
    private int     scrollX, scrollY; // pixels, camX - width / 2
    /**
     * Visible rectangle in unzoomed map units. It is used to cull sprites and particles and to
     * place random bursts.
     */
    private float   viewLeft, viewTop;  // visible world rect
    private float   viewRight, viewBottom;

    /**
     * fitToScreen only sets needsFit. The fit runs inside the next updateViewport, once the size
     * is known. fitting stops the updateViewport call made inside refit from starting a second
     * fit.
     */
    private boolean needsFit;
    private boolean fitting;        // true while fitting is computed

    /** Saved camera position in world coords. */
    private float savedX, savedY;
    /**
     * The saved point is kept in unzoomed map units so that it survives a zoom change.
     * onSizeChanged, or a touch while input is off, stores it. The next fit moves the camera
     * center onto it and clears the flag.
     */
    private boolean hasSavedView;

    // icon/text sizes (updated by updateZoomMetrics)
    private float   iconSize = ICON_SIZE_DP;
    /**
     * Ratio of the clamped icon size to its default. It scales the offsets of the count text drawn
     * next to icons.
     */
    private float   iconScale = 1.0f;
    private float   textSize = TEXT_SIZE_DP;
    /**
     * Platform maximum fling velocity in pixels per second. It is passed to VelocityTracker as the
     * cap.
     */
    private float   maxFling;

    private float density;
    /**
     * Selects the lower upper-zoom limits in clampZoom.
     */
    private boolean largeLayout;

    // ===== Colors =====

    private final LinearGradient skyGradientA = new LinearGradient(
            0.0F, -540.0F, 0.0F, 0.0F, 0xFF417680, 0xFF5E8E97, Shader.TileMode.CLAMP);
    /**
     * Both sky gradients span map y -540..0 above the world, and B is used while isNight is set.
     * The ground gradient spans y 1080..1620 below it. CLAMP extends the end colors beyond these
     * ranges.
     */
    private final LinearGradient skyGradientB = new LinearGradient(
            0.0F, -540.0F, 0.0F, 0.0F, 0xFFC6994A, 0xFF5E8E97, Shader.TileMode.CLAMP);
    private final LinearGradient groundGradient = new LinearGradient(
            0.0F, 1080.0F, 0.0F, 1620.0F, 0xFF425E30, 0xFF324725, Shader.TileMode.CLAMP);
    /**
     * Recomputed by tick every frame from the wall clock and the app time offset.
     */
    private boolean isNight;

    // ===== Paints =====

    private Paint   textColor = new Paint();
    /**
     * Black stroke that drawText draws under textColor to outline labels. textColor is also reused
     * as the fill and bitmap paint, so its alpha, shader, color and size are restored after each
     * special use.
     */
    private Paint   textOutlineColor = new Paint();
    /**
     * Its alpha carries the fade-in and fade-out of building sprites, because drawSprite always
     * draws with this paint. Each fade sets it back to 255 afterward.
     */
    private Paint   spriteFillPaint = new Paint();    // reused for sprite drawing

    private Context context;
    /**
     * Taken from Guild.inst in init. Other code in this view also reads Guild.inst directly.
     */
    private Guild guild;

    // ===== Touch state =====

    private VelocityTracker velocityTracker;
    /**
     * Position of the current event, in view pixels.
     */
    private float   touchX, touchY;
    /**
     * Where the press started, or the point where the drag threshold was last crossed.
     */
    private float   downX, downY;
    /**
     * Last point applied to the camera. Each move pans by the difference, so it is reset whenever
     * the panning pointer changes.
     */
    private float   prevX, prevY;
    // pinch focus point
    private float   focusX, focusY;
    // pointer that pans during multi-touch, -1 = none
    private int     activePointer;
    /**
     * Set when the threshold is crossed or when a touch stops a running fling. A dragging gesture
     * flings on release instead of tapping.
     */
    private boolean dragging;
    /**
     * True from the down event until the finger leaves the threshold box. Moves inside the box are
     * ignored, so a tap does not jitter the map.
     */
    private boolean pressPending;
    /**
     * Set by pickBuilding when the touch landed on an icon. It stops the building sprite from
     * sinking as if pressed.
     */
    private boolean tapHit;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set by onScaleBegin and cleared on pointer up and on release. While it is false, a
     * two-finger move pans instead of zooming.
     */
    private boolean scaleBegun;
    /**
     * Set when a second pointer goes down and kept until release. While it is set, single-finger
     * panning and taps give way to multi-touch handling.
     */
    private boolean scaling;

    // ===== Scroller for fling =====

    private Scroller scroller;

    // ===== Buildings tap =====

    private Guild.Building pressedBuilding;
    /**
     * Debug drag targets. Each move shifts their position by the finger delta divided by zoom.
     */
    private Guild.Building draggedBuilding;
    private Guild.AirshipSpec draggedSpot;

    // ===== Debug =====

    private boolean       dragBuildings = false;  // debug: drag buildings
    /**
     * When either flag is set, a press picks a building or spot to move instead of tapping it,
     * labels show coordinates, and the smaller text size is used.
     */
    private boolean       dragSpots = false;      // debug: drag spots

    // ===== Animation =====

    private Guild.Building focusBuilding;  // building being animated, null when idle
    private boolean       popActive;      // true = build/upgrade animation
    private boolean       popRemoving;    // true = upgrade without a new level
    private boolean       popHigh;        // icon starts above the building
    private boolean       popBottom;      // icon starts one icon size lower
    private int           popIcon;        // icon drawable ID
    private int           popCount;       // item count to show
    /**
     * tick subtracts frame time from this. At 0 or below, focusBuilding is cleared and the pop
     * ends.
     */
    private int           animRemaining;  // ms left
    private int           animDuration;   // ms total
    /**
     * -1 turns off the fade-out of the old sprite. playUpgradeEffect sets a sprite here only for
     * new levels, not for improvements.
     */
    private int           popAnimIndex = -1; // sprite of the previous level, fading out
    private boolean       hintShown;      // true = build sound preloaded
    private boolean       soundPreloaded; // true = collect sound preloaded

    // building whose dialog is open, to animate its upgrades
    private Guild.Building pendingBuilding;
    /**
     * Level and improve count captured when the building dialog opens. Each frame, tick compares
     * the building against them, plays the upgrade effect once when either grows, and captures the
     * new values.
     */
    private int           pendingLvl;
    private int           pendingCount;

    /**
     * tick caps the delta at 100 ms, so a long pause does not jump animations forward.
     */
    private long          lastFrameTime;  // for tick delta

    // ===== Sprite atlases =====

    private SpriteSheet   buildingAtlas;
    /**
     * Only sprite 0 of this atlas is drawn, stretched over the whole map after the first particle
     * layer.
     */
    private SpriteSheet   decorAtlas;

    // ===== Preview / intro =====

    private boolean previewMode = true;
    /**
     * Drawn in screen pixels at the bottom center, after the world transform is undone. setInput
     * clears it.
     */
    private String introText;

    // ===== Particle system =====

    boolean spawnActive;
    /**
     * When set outside preview, tick fires one random star burst every 500 ms.
     */
    private long nextSpawnTime;
    /**
     * Steps through the eight 45-degree sectors by 3 each time (0, 3, 6, 1, 4, 7, 2, 5), so
     * successive orbiting particles start spread around the circle.
     */
    private int orbitSlot;

    /**
     * One list per emitterSpecs entry, at the same index. init creates every list and nothing here
     * sets one to null; setPreview only empties them.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Particle>[] particles = new ArrayList[emitterSpecs.length];

    /**
     * Maps a resource id to its decoded bitmap. loadBitmap fills it lazily and release clears it.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Two separate redraw callbacks handed to the building dialog. Each one only invalidates this
     * view.
     */
    private final Runnable invalidateTask = new Runnable() {
        @Override public void run() { invalidate(); }
    };
    private final Runnable invalidateTask2 = new Runnable() {
        @Override public void run() { invalidate(); }
    };

    /**
     * Called after an item is used on a building. It shows the item's icon rising with the count
     * and, if a started quest targets that building, asks the dialog to schedule a chapter page.
     * An unknown item id skips both but still redraws.
     */
    private final GuildDlg.ItemUseListener itemUseListener = new GuildDlg.ItemUseListener() {
        @Override
        public void onItemUsed(Guild.Building building, int itemId, int count, Guild.Loot loot) {
            Guild.ITM_DESC desc = Guild.itmDescMap.get(itemId);
            if (desc != null) {
                // Travelers are set to face right, which drawBuilding reads to decide whether to
                // mirror.
                if (building != null && building.isTraveler()) {
                    building.faceLeft = false;
                }
                startPop(building, desc.icoId, count, false, false, false, false);
                // A quest with buildingId 0 is not tied to a building and never matches here.
                boolean questActive = false;
                for (Guild.Quest quest : Guild.inst.quests) {
                    int buildingId = quest.buildingId;
                    if (buildingId != 0 && building != null && buildingId == building.id && quest.isStarted()) {
                        questActive = true;
                        break;
                    }
                }
                if (questActive) {
                    dialog.scheduleChapterPage(true, true, false);
                }
            }
            invalidate();
        }
    };

    /**
     * After a build, shows the reward icon using the long animation. The start position comes from
     * the under-construction state or the high flag (high wins over bottom). GuildDlg then checks
     * for a level-up.
     */
    private final GuildDlg.BuildListener buildListener = new GuildDlg.BuildListener() {
        @Override
        public void onBuilt(Guild.Building building, int amount, boolean high) {
            startPop(building, R.drawable.ico_reward, amount, false, true, building.isUnderConstruction(), high);
            invalidate();
            if (host != null) {
                GuildDlg.checkShowLvlUp(host, null);
            }
        }
    };

    private final GuildDlg.UpgradeListener upgradeListener = new GuildDlg.UpgradeListener() {
        @Override
        public void onUpgrade(boolean ok, Guild.Building building, Guild.Tally tally) {
            // A tally without a positive reward shows nothing and skips both the redraw and the
            // level-up check.
            int reward = tally.reward;
            if (reward <= 0) {
                return;
            }
            if (building != null) {
                startPop(building, R.drawable.ico_reward, reward, false, true, building.isUnderConstruction(), false);
            }
            invalidate();
            if (host != null) {
                GuildDlg.checkShowLvlUp(host, null);
            }
        }
    };

    /**
     * Posted with a delay by tick for the medium and slow redraw rates. It is removed before each
     * repost, so only one is queued at a time.
     */
    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    // ===== Temp objects (avoid allocations in onDraw) =====

    private Util.Point tmpPoint = new Util.Point();
    /**
     * emitPos holds emitter positions and drawPos is the working point inside computeBounds. Like
     * bounds and scratchRect, they are overwritten by every compute call, so a result must be used
     * before the next call.
     */
    private final PointF emitPos = new PointF();
    private final PointF drawPos = new PointF();
    private final RectF bounds = new RectF();
    private final RectF scratchRect = new RectF();
    private final Matrix matrix = new Matrix();
    private Rect tmpRect = new Rect();
    private RectF tmpRectF = new RectF();

    // ===== Construction =====

    public GuildMapView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public GuildMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuildMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All constructors lead here. It loads both atlases from assets and requests a fit, which
     * waits until the first updateViewport sees a real size.
     */
    private void init(Context ctx) {
        context = ctx;
        guild = Guild.inst;
        // Converts the drag threshold, the press offset and the intro text size into pixels.
        density = ctx.getResources().getDisplayMetrics().density;
        largeLayout = UApp.inst.isLargeScreen();
        maxFling = ViewConfiguration.get(ctx).getScaledMaximumFlingVelocity();

        // Sprites are drawn with bitmap filtering but without edge antialiasing.
        spriteFillPaint.setFilterBitmap(true);
        spriteFillPaint.setAntiAlias(false);

        textColor.setFilterBitmap(true);
        textColor.setAntiAlias(true);
        textColor.setSubpixelText(true);
        textOutlineColor.setFilterBitmap(true);
        textOutlineColor.setAntiAlias(true);
        textOutlineColor.setSubpixelText(true);
        Typeface typeface = Typeface.SERIF;
        textColor.setTypeface(typeface);
        textOutlineColor.setTypeface(typeface);
        textOutlineColor.setStyle(Paint.Style.STROKE);
        textOutlineColor.setColor(0xFF000000);

        scroller = new Scroller(ctx);

        buildingAtlas = new SpriteSheet();
        buildingAtlas.load("atlas/buildings.png", false);
        decorAtlas = new SpriteSheet();
        decorAtlas.load("atlas/decor.png", false);

        lastFrameTime = System.currentTimeMillis();

        for (int i = 0; i < particles.length; i++) {
            particles[i] = new ArrayList<>();
        }

        fitToScreen();
    }

    // ======== hit testing ========

    private boolean hasIcon(Guild.Building b) { return getSlotIndexFor(b) != -1; }

    /** Pop animation progress: grows from 0 to 1 during the first half of the animation. */
    private float animProgress() {
        // Example: with a 900 ms duration and 675 ms left, t = 0.25 and the result is 0.5. From
        // 450 ms left onward it stays at 1, so the bounce and fade-in finish halfway while the
        // info panel keeps moving.
        float t = 1f - (float) animRemaining / animDuration;
        return Math.min(t * 2f, 1f);
    }

    /** Moves outRect by the sprite offset and sets its size to the sprite size. */
    private void positionSprite(Guild.Building building, int sprId, RectF outRect) {
        // Atlas offsets and sizes are in source pixels and are scaled by GUILD_SCALE into map
        // units. outRect must already hold a position: its left and top are shifted, not replaced.
        buildingAtlas.getOffset(sprId, tmpPoint);
        final float dx = (building.x - tmpPoint.x) * GUILD_SCALE;
        final float dy = (building.y - tmpPoint.y) * GUILD_SCALE;
        buildingAtlas.getSize(sprId, tmpPoint);
        final float sprW = tmpPoint.x * GUILD_SCALE;
        final float sprH = tmpPoint.y * GUILD_SCALE;
        outRect.left += dx;
        outRect.top += dy;
        outRect.right = outRect.left + sprW;
        outRect.bottom = outRect.top + sprH;
    }

    /**
     * Acts only when input is on, this view owns the dialog's top entry and checkFastClick accepts
     * the tap. A finished build is confirmed with the upgrade effect. Otherwise the worker
     * building collects from a free slot, a building with product collects it, and any other
     * building opens its dialog, with its level captured so tick can animate upgrades made there.
     */
    private void handleTap(Guild.Building building) {
        if (!inputEnabled || building == null) return;
        // Cleared first, so a rejected or differently handled tap stops tick from watching a
        // previously opened building.
        pendingBuilding = null;
        if (this.host == null || this.dialog == null || !dialog.topHasView() || dialog.topEntry().owner != this) {
            return;
        }
        if (!dialog.checkFastClick(this, false)) {
            return;
        }
        if (building.isBuildFinished()) {
            // A nonzero slotChoice marks an improvement rather than a new level. It chooses
            // between the star burst and the dust with the fading old sprite.
            boolean isUpgrade = building.slotChoice != 0;
            guild.touchBuilding(building);
            playUpgradeEffect(building, isUpgrade);
            dialog.scheduleChapterPage(false, true, Guild.inst.isHeaderOwnerTrue(building));
            invalidate();
        } else {
            final int workerIndex = getSlotIndexFor(building);
            if (workerIndex != -1) {
                final Guild.Tally tt = new Guild.Tally();
                // -1 opens the loot dialog with the tally. 1 plays the collect sound and pops the
                // item, reading the item id from tt.minCount and the amount from tt.maxCount. Any
                // other value only redraws.
                int f = Guild.inst.collectItem(workerIndex, false, tt);
                if (f == -1) {
                    GuildDlg.showLootDlg(workerIndex, this.host, this.dialog, building, tt, this.upgradeListener, false);
                } else {
                    if (f == 1) {
                        dialog.playCollectSound();
                        startPop(building, Guild.itmDescMap.get(tt.minCount).icoId, tt.maxCount, false, false, false, false);
                    }
                    invalidate();
                }
            } else if (building.hasProduct() && !building.isUnderConstruction()) {
                if (dialog.collectBuilding(building, host, itemUseListener, buildListener, false)) {
                    dialog.checkFastClick(this);
                }
                invalidate();
            } else {
                pendingBuilding = building;
                pendingLvl = building.builtLvl;
                pendingCount = building.improveCount;
                new GuildDlgBuilding().show(this.host, this.dialog, building, false, this.invalidateTask, this.itemUseListener, this.buildListener, this.invalidateTask2, null);
                dialog.checkFastClick(this);
            }
        }
    }

    /**
     * Tests the base sprite, then the overlay, then the main sprite. A hit on the main bounds is
     * refined by fractional hit boxes: touchAreas while working, otherwise hitBoxes. A working
     * traveler that misses its base cannot be hit at all. A miss recurses into the linked
     * building.
     */
    private boolean hitBuilding(Guild.Building building, float x, float y) {
        if (building.isHidden()) return false;
        Guild.AirshipSpec base = building.baseSprite;
        if (base != null && building.builtLvl > 0) {
            computeBounds(building, false, false, base.sprId, bounds, true, base, false, 0);
            if (bounds.contains(x, y)) {
                return true;
            }
            if (building.isTraveler() && building.isWorking()) {
                return false;
            }
        }
        int overlay = building.overlaySprite;
        if (overlay != 0 && building.builtLvl > 0) {
            computeBounds(building, false, false, overlay, bounds, true, null, false, 0);
            if (bounds.contains(x, y)) {
                return true;
            }
        }
        // Mode 3 enlarges a construction site by its waitTime and widens a multi-part building to
        // span all of its parts.
        computeBounds(building, true, false, -1, bounds, true, null, false, 3);
        if (bounds.contains(x, y)) {
            // resolve more detailed hit boxes for built buildings
            if (building.builtLvl == 0 ||
                    (building.hitBoxes == null && building.touchAreas == null)) {
                return true;
            }
            RectF[] hitBoxes;
            if (!building.isWorking() || (hitBoxes = building.touchAreas) == null) {
                hitBoxes = building.hitBoxes;
            }
            if (hitBoxes == null) {
                return true;
            }
            for (RectF r : hitBoxes) {
                // Hit boxes are fractions of the sprite rect. For example, r.left 0.25 and r.right
                // 0.75 on a rect from 100 to 300 give 150..250.
                scratchRect.left = Util.lerp(bounds.left, bounds.right, r.left);
                scratchRect.right = Util.lerp(bounds.left, bounds.right, r.right);
                scratchRect.top = Util.lerp(bounds.top, bounds.bottom, r.top);
                scratchRect.bottom = Util.lerp(bounds.top, bounds.bottom, r.bottom);
                if (scratchRect.contains(x, y)) {
                    return true;
                }
            }
        }
        Guild.Building linked = building.linkedBuilding;
        if (linked != null && building.builtLvl > 0) {
            return hitBuilding(linked, x, y);
        }
        return false;
    }

    /**
     * Makes two passes from the last building to the first, the reverse of the draw order: first
     * the status icons of buildings that show one, then the sprites. Bounds are in screen pixels,
     * like the touch point.
     */
    private Guild.Building pickBuilding(float x, float y) {
        // icons above the buildings take priority, topmost first
        for (int k = guild.buildings.length - 1; k >= 0; k--) {
            final Guild.Building b = guild.buildings[k];
            if (!b.isHidden() && (b.isBuildFinished() || hasIcon(b) ||
                    b.hasProduct() && !b.isUnderConstruction() || b.needsAttention())) {
                computeBounds(b, true, false, -1, bounds, true, null, false, 4);
                // onDraw lowers the attention icon of a hovering building by 0.45 of its height.
                // The same shift, in map units, keeps this hit rect aligned with it.
                final float yOffset = b.isHovering() && b.needsAttention() ?
                        bounds.height() / zoom * 0.45f : 0.0f;
                computeIconRect(scratchRect, bounds, yOffset, true);
                if (scratchRect.contains(x, y)) {
                    // the tap is on the icon, not on the building sprite
                    this.tapHit = true;
                    return b;
                }
            }
        }
        for (int k = guild.buildings.length - 1; k >= 0; k--) {
            final Guild.Building b = guild.buildings[k];
            if (hitBuilding(b, x, y)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the topmost spot whose screen-pixel rect contains the point, or null.
     */
    private Guild.AirshipSpec pickSpot(float x, float y) {
        // iterate in reverse of draw order (topmost = last drawn = first checked)
        for (int i = Guild.spots.length - 1; i >= 0; i--) {
            final Guild.AirshipSpec s = Guild.spots[i];
            computeSpotBounds(s, bounds, true);
            if (bounds.contains(x, y)) {
                return s;
            }
        }
        return null;
    }

    // ======== animation helpers ========

    private void applyBounce(RectF outRect, float progress, boolean removing) {
        // Moves the top edge toward a point 40 map units lower (30 when removing), but never past
        // the vertical middle, weighted by ease. Because ease is 1 at both ends, the sprite starts
        // and ends at full height and is squashed in between.
        float e = ease(progress);
        float top = outRect.top;
        outRect.top = Util.lerp(Math.min((outRect.bottom + top) * 0.5f, top + (removing ? 30 : 40)), outRect.top, e);
    }

    /** Bounce easing: 1 at both ends, 0 in between. */
    private float ease( float t) {
        // Example: t = 0.177 gives t^0.4 = 0.5, half a cosine period, so the result is 0. t = 0.5
        // gives about 0.53.
        return (float)(Math.cos(Math.pow(t, 0.4f) * 2.0 * Math.PI) * 0.5) + 0.5f;
    }

    // ======== position computation ========

    private void computeBuildingPos(Guild.Building building, boolean up, PointF outV, Guild.FloatPair pilot, boolean applyGrowth) {
        // Emitter position: the building anchor, shifted along its travel path when boosted, plus
        // the emitter's own offset scaled by GUILD_SCALE. Unlike computeBounds, it adds no level
        // offset.
        outV.x = building.effectiveRatio;
        outV.y = building.efficiency;
        if (applyGrowth && building.boostActive) {
            applyGrowthOffset(building, outV);
        }
        if (pilot != null) {
            outV.x += pilot.x * GUILD_SCALE;
            outV.y += pilot.y * GUILD_SCALE;
        }
    }

    /**
     * Computes the sprite rect of a building. mode: 0 = plain, 1 = body,
     * 2 = body with all parts, 3 = hit area, 4 = icon anchor.
     */
    private void computeBounds(Guild.Building building, boolean useLevelOffset, boolean prevLevel, int sprId, RectF outRect,
            boolean absPos, Guild.FloatPair specOffset, boolean applyGrowth, int mode) {
        // Starts from the building anchor in map units. It adds the travel offset, the level
        // offset (or the construction-site offset when lvl is -1) and the spec offset, then treats
        // the point as the sprite's bottom center. absPos converts to screen pixels for hit tests;
        // drawing passes false because the canvas is already transformed.
        drawPos.x = building.effectiveRatio;
        drawPos.y = building.efficiency;
        if (applyGrowth && building.boostActive) {
            applyGrowthOffset(building, drawPos);
        }

        // lvl is the zero-based level index, -1 for an unbuilt building. prevLevel steps back one
        // more, so the old sprite is placed with the previous level's offset.
        int lvl = building.builtLvl - 1;
        if (prevLevel) {
            lvl--;
        }
        if (useLevelOffset) {
            if (lvl == -1) {
                drawPos.x += building.rate2 * GUILD_SCALE;
                drawPos.y += building.progress * GUILD_SCALE;
            } else if (lvl >= 0 && lvl < building.levels.length) {
                Guild.BuildLvl level = building.levels[lvl];
                drawPos.x += level.offsetX * GUILD_SCALE;
                drawPos.y += level.offsetY * GUILD_SCALE;
                if (mode == 4) {
                    drawPos.x += level.iconOffsetX * GUILD_SCALE;
                    drawPos.y += level.iconOffsetY * GUILD_SCALE;
                }
            }
        }
        if (specOffset != null) {
            drawPos.x += specOffset.x * GUILD_SCALE;
            drawPos.y += specOffset.y * GUILD_SCALE;
        }

        // With -1, the current sprite comes from the building. If it has none, outRect becomes
        // empty, so contains() fails and drawing is culled.
        if (sprId == -1) {
             sprId = building.getSpriteId(true);
             if (sprId == -1) {
                 outRect.set(0, 0, 0, 0);
                 return;
             }
        }

        buildingAtlas.getSize(sprId, tmpPoint);
        float drawWidth = tmpPoint.x * GUILD_SCALE;
        float drawHeight = tmpPoint.y * GUILD_SCALE;
        // enlarge the hit area of a construction site
        if (mode == 3 && building.builtLvl == 0) {
            // Example: waitTime 10 gives scale 7.5 and grows width and height by 15. After
            // centering and lowering the bottom, the box extends 7.5 units on every side.
            int wait = building.waitTime;
            if (wait > 0) {
                float scale = wait * GUILD_SCALE;
                float grow = 2.0f * scale;
                drawWidth += grow;
                drawHeight += grow;
                drawPos.y += scale;
            }
        }

        drawPos.x -= drawWidth * 0.5f;

        // Example at level 3 (lvl 2): dx = 80, so the left edge moves 40 units left. Modes 2 and 3
        // also widen the rect by 80 to span every part. Mode 1 keeps one part's width, which
        // drawBuilding uses as the base for its part loop.
        if (building.isMultiPart() && (mode == 1 || mode == 2 || mode == 3) && lvl > 0) {
            // multi-part buildings widen with each level
            final float dx = lvl * BUILDING_BG_OFFSET_X;
            drawPos.x -= 0.5f * dx;
            if (mode == 2 || mode == 3) {
                drawWidth += dx;
            }
        }

        if (absPos) {
            drawPos.x = drawPos.x * zoom - scrollX;
            drawPos.y = drawPos.y * zoom - scrollY;
            drawWidth *= zoom;
            drawHeight *= zoom;
        }

        outRect.left = drawPos.x;
        outRect.bottom = drawPos.y;
        outRect.right = outRect.left + drawWidth;
        outRect.top = outRect.bottom - drawHeight;
    }

    /**
     * Spots are anchored at their bottom center. A scale of 0 means unscaled, not invisible.
     */
    private void computeSpotBounds(Guild.AirshipSpec spot, RectF outRect, boolean absPos) {
        float xPos = spot.x;
        float yPos = spot.y;

        buildingAtlas.getSize(spot.sprId, tmpPoint);

        float drawWidth = tmpPoint.x * GUILD_SCALE;
        float drawHeight = tmpPoint.y * GUILD_SCALE;
        float scale = spot.scale;
        if (scale != 0) {
            drawWidth *= scale;
            drawHeight *= scale;
        }

        if (absPos) {
            xPos = xPos * zoom - scrollX;
            yPos = yPos * zoom - scrollY;
            drawWidth *= zoom;
            drawHeight *= zoom;
        }

        outRect.left = xPos - 0.5f * drawWidth;
        outRect.bottom = yPos;
        outRect.right = outRect.left + drawWidth;
        outRect.top = yPos - drawHeight;
    }

    /**
     * Places a square icon centered above bounds, with its bottom 6 map units above the top edge.
     * A positive yOffset moves it down. With absPos, the offset and size are zoomed to match
     * screen-space bounds.
     */
    private void computeIconRect(RectF view, RectF bounds, float yOffset, boolean absPos) {
        float offsetY = yOffset + -6.0f;
        float iconSize = this.iconSize;
        if (absPos) {
            offsetY *= zoom;
            iconSize *= zoom;
        }
        view.left = bounds.centerX() - 0.5f * iconSize;
        view.bottom = bounds.top + offsetY;
        view.right = view.left + iconSize;
        view.top = view.bottom - iconSize;
    }

    /**
     * Vertical icon offset 1 - 2·sin over a 2 s cycle, ranging from -1 to 3 units. For example, it
     * is -1 at 500 ms into the cycle and 3 at 1500 ms.
     */
    float pulseScale(long now) {
        return 1.0f - (float) Math.sin((now % 2000L) / 2000.0 * Math.PI * 2.0) * 2.0f;
    }

    // ======== particle system ========

    /** Emits particles for the given emitters, attached to a building or to the map. */
    private void emitParticles(Guild.Bonus2[] bonuses, Guild.Building building, float dt) {
        // Each Bonus2 is one emitter. id..capacity is its level range, count a required tech,
        // cooldown a required quest, group its spec index, x/y its offset or map position, radius
        // a horizontal bias, and bonus its time accumulator. One particle is emitted per 1/rate of
        // accumulated time, and the remainder carries into later frames.
        final Random rnd = UApp.inst.rnd;
        for (int bi = 0; bi < bonuses.length; bi++) {
            Guild.Bonus2 bonus = bonuses[bi];
            if (building != null) {
                int lvl = building.builtLvl;
                // Building emitters are skipped outside their level range or without their tech.
                // Map emitters (building null) skip both checks.
                if (lvl < bonus.id || lvl > bonus.capacity) {
                    continue;
                }
                int tech = bonus.count;
                if (tech != 0 && !building.isTechUnlocked(tech)) {
                    continue;
                }
            }
            int quest = bonus.cooldown;
            if (quest != 0 && !guild.getQuest(quest).isComplete()) {
                continue;
            }
            boolean hovering = building != null && building.isHovering();
            // no particles while a hovering building is away
            if (hovering && building.isWorking() && !building.boostActive) {
                // The accumulator does not advance while skipped, so no backlog of particles
                // appears when the building comes back.
                continue;
            }
            int group = bonus.group;
            EmitterSpec spec = emitterSpecs[group];
            ArrayList<Particle> em = particles[group];
            // Example: rate 50 gives an interval of 0.02. With timeScale 0.7 and a 33 ms frame the
            // accumulator gains 0.0231, so one particle is emitted and 0.0031 carries over.
            bonus.bonus += spec.timeScale * dt;

            float rate = spec.rate;
            // Group 7 emits 1.5 times faster while a hovering building is moving.
            if (hovering && building.boostActive && group == 7) {
                rate *= 1.5f;
            }
            float interval = 1.0f / rate;

            if (bonus.bonus < interval) {
                continue;
            }
            if (building != null) {
                computeBuildingPos(building, true, emitPos, bonus, true);
                if (hovering && building.faceLeft && bonus.group == 7) {
                    emitPos.x += -20.0f;
                }
            } else {
                emitPos.x = bonus.x;
                emitPos.y = bonus.y;
            }

            // The limit of 100 bounds one call's output when the accumulator is large.
            for (int it = 0; bonus.bonus >= interval && it < 100; it++) {
                Particle p = new Particle();
                p.x = emitPos.x;
                p.y = emitPos.y;
                p.size = (spec.minSize + rnd.nextFloat() * spec.sizeVar) * GUILD_SCALE;

                int type = bonus.group;
                int sign = -1;
                // Groups 0 and 1 get a spread that widens with height and a fixed slow drift.
                // Other groups either start on an orbit or scatter within the spread box, and the
                // switch below sets their velocity.
                if (type != 0 && type != 1) {
                    if (spec.orbit) {
                        // The start angle falls in the slot's 45-degree sector plus up to 29
                        // degrees. The position lies on a flattened ellipse, spreadX·2 wide by
                        // spreadY tall. Group 21 spins the opposite way.
                        p.angle = orbitSlot * 45 + rnd.nextInt(30);
                        orbitSlot = (orbitSlot + 3) % 8;
                        p.spin = (bonus.group == 21 ? -1 : 1) * (rnd.nextInt(5) + 15);
                        double angRad = p.angle * 0.01745329f;
                        float cosA = (float) Math.cos(angRad);
                        float sinA = (float) Math.sin(angRad);
                        p.x += (rnd.nextFloat() * 0.7f + 0.3f) * sinA * spec.spreadX * 2.0f * GUILD_SCALE;
                        p.y += (rnd.nextFloat() * 0.7f + 0.3f) * cosA * spec.spreadY * GUILD_SCALE;
                        float speed = (rnd.nextFloat() * 0.3f + 0.7f) * 12.0f * GUILD_SCALE;
                        p.velX = cosA * speed;
                        p.velY = sinA * speed * 0.5f; // flattened orbit
                    } else {
                        float spreadX = spec.spreadX;
                        if (spreadX != 0) {
                            float span = spreadX * GUILD_SCALE;
                            p.x += rnd.nextFloat() * span * 2.0f - span;
                        }
                        if (spec.spreadY != 0) {
                            p.y -= rnd.nextFloat() * spec.spreadY * GUILD_SCALE;
                        }
                    }
                } else {
                    float r = rnd.nextFloat();
                    // The same r sets both width and height, so particles that start higher also
                    // spread wider.
                    float span = spec.spreadX * GUILD_SCALE * ((bonus.group == 0 ? 0.5f : 0.2f) + r);
                    p.x += rnd.nextFloat() * span * 2.0f - span;
                    p.y -= r * spec.spreadY * GUILD_SCALE;
                    p.velX = (rnd.nextFloat() * 0.4f + 0.6f) * 4.0f * GUILD_SCALE;
                    p.velY = -(rnd.nextFloat() * 0.9f + 0.1f) * 2.0f * GUILD_SCALE;
                    p.angle = -10.0f;
                    p.spin = 20.0f;
                }

                // leftSide decides spin or drift direction for several groups. sign starts at -1
                // and becomes 1 on the right side or on a coin toss.
                boolean leftSide = p.x < emitPos.x;
                switch (bonus.group) {
                    case 2:
                        p.velX = -(rnd.nextFloat() * 0.4f + 0.6f) * 18.0f * GUILD_SCALE;
                        p.velY = (rnd.nextFloat() * 0.1f + 0.7f) * 40.0f * GUILD_SCALE;
                        break;
                    case 3:
                        p.velX = (rnd.nextFloat() * 0.4f - 0.2f) * 18.0f * GUILD_SCALE;
                        p.velY = (rnd.nextFloat() * 0.1f + 0.7f) * 40.0f * GUILD_SCALE;
                        break;
                    case 4:
                        p.velX = (leftSide ? -1.0f : 5.0f) * (rnd.nextFloat() * 0.2f + 0.8f) * 8.0f * GUILD_SCALE;
                        p.velY = -(rnd.nextFloat() * 0.9f + 0.1f) * 30.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (!leftSide) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(75) + 80) * sign;
                        break;
                    case 5:
                    case 6:
                        p.velX = (rnd.nextInt(2) > 0 ? -1 : 1) * (rnd.nextFloat() * 0.4f + 0.6f) * 3.0f * GUILD_SCALE;
                        p.velY = -(rnd.nextFloat() * 0.9f + 0.1f) * 30.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (!leftSide) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(75) + 50) * sign;
                        break;
                    case 7:
                        p.velX = (3.0f - rnd.nextFloat() * 6.0f) * GUILD_SCALE;
                        p.velY = (1.0f - rnd.nextFloat() * 6.0f) * GUILD_SCALE;
                        break;
                    case 8:
                    case 9:
                        p.velX = (rnd.nextInt(2) > 0 ? -1 : 1) * (rnd.nextFloat() * 0.4f + 0.6f) * 0.5f * GUILD_SCALE;
                        p.velY = (rnd.nextFloat() * 0.1f + 0.7f) * 3.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (!leftSide) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(150) + 100) * sign;
                        break;
                    case 10:
                    case 11:
                        p.velX = (rnd.nextFloat() * 0.6f - 0.3f) * 18.0f * GUILD_SCALE;
                        p.velY = -(rnd.nextFloat() * 0.1f + 0.7f) * 110.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (rnd.nextInt(2) <= 0) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(150) + 100) * sign;
                        break;
                    case 12:
                        p.velX = (rnd.nextFloat() * 0.6f - 0.3f) * 18.0f * GUILD_SCALE;
                        p.velY = -(rnd.nextFloat() * 0.1f + 0.7f) * 110.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (rnd.nextInt(2) <= 0) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(100) + 250) * sign;
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // A nonzero radius replaces the symmetric drift with a one-sided push
                        // scaled by radius.
                        if (bonus.radius != 0) {
                            p.velX = (rnd.nextFloat() + 0.2f) * 16.0f * GUILD_SCALE * bonus.radius;
                        } else {
                            p.velX = (rnd.nextFloat() * 0.6f - 0.3f) * 18.0f * GUILD_SCALE;
                        }
                        p.velY = -(rnd.nextFloat() * 0.1f + 0.7f) * 25.0f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (rnd.nextInt(2) <= 0) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(150) + 100) * sign;
                        break;
                    case 23:
                        p.velX = (rnd.nextFloat() * 6.0f + -3.0f) * 0.25f * GUILD_SCALE;
                        p.velY = (rnd.nextFloat() * -8.0f + -3.0f) * 0.5f * GUILD_SCALE;
                        p.angle = rnd.nextInt(360);
                        if (!leftSide) {
                            sign = 1;
                        }
                        p.spin = (rnd.nextInt(30) + 80) * sign;
                        break;
                    default:
                        break;
                }
                // With jitter, each particle gets its own inverse life. Otherwise the spec's
                // shared value is reused.
                if (spec.lifeVar != 0) {
                    p.life = spec.life + rnd.nextFloat() * spec.lifeVar;
                    p.invLife = 1.0f / p.life;
                } else {
                    p.life = spec.life;
                    p.invLife = spec.invLife;
                }
                em.add(p);
                bonus.bonus -= interval;
            }
        }
    }

    /**
     * Picks one of the burst specs 25..27 and a random visible point, with y limited to at most
     * 864 when the view reaches further down.
     */
    private void spawnRandomParticles() {
        if (previewMode) return;
        Random rnd = UApp.inst.rnd;
        spawnBurst(rnd.nextInt(3) + 25,
                viewLeft + rnd.nextFloat() * (viewRight - viewLeft),
                viewTop + rnd.nextFloat() * (Math.min(viewBottom, 864.0f) - viewTop));
    }

    /**
     * Emits rate particles at once, in random directions at 63..126 units of speed. 225 is
     * subtracted from the vertical speed so the burst starts upward, and the spec's accelY of 600
     * then pulls the particles down.
     */
    private void spawnBurst(int specIdx, float x, float y) {
        if (previewMode) return;
        Random rnd = UApp.inst.rnd;
        final EmitterSpec spec = emitterSpecs[specIdx];
        ArrayList<Particle> em = particles[specIdx];
        for (int i = 0; i < spec.rate; i++) {
            Particle p = new Particle();
            p.x = x;
            p.y = y;
            p.angle = rnd.nextInt(360);
            double angRad = p.angle * 0.01745329f;
            float cos = (float) Math.cos(angRad);
            float sin = (float) Math.sin(angRad);
            float velMag = (rnd.nextFloat() * 60.0f + 60.0f) * 1.4f * GUILD_SCALE;
            p.velX = cos * velMag;
            p.velY = sin * velMag - 225.0f;
            p.size = (spec.minSize + rnd.nextFloat() * spec.sizeVar) * GUILD_SCALE;
            p.life = spec.life + rnd.nextFloat() * spec.lifeVar;
            p.invLife = 1.0f / p.life;
            em.add(p);
        }
    }

    /**
     * An improvement gets a star burst 30 units above the building's center. A new level gets
     * construction dust over the lower 40 percent of the full multi-part body, widened to the old
     * level's sprite rect so the dust covers both.
     */
    private void spawnBuildEffect(Guild.Building building, boolean isUpgrade, int spriteIdx) {
        if (previewMode) return;
        computeBounds(building, true, false, -1, bounds, false, null, true, 2);

        if (isUpgrade) {
            spawnBurst(26, bounds.centerX(), bounds.centerY() - 30.0f);
            return;
        }
        if (spriteIdx != -1) {
            // include the previous level sprite
            computeBounds(building, true, true, spriteIdx, scratchRect, false, null, false, 2);
            bounds.union(scratchRect);
        }
        Random rnd = UApp.inst.rnd;
        final EmitterSpec spec = emitterSpecs[24];
        ArrayList<Particle> em = particles[24];
        final float span = bounds.width();
        final float depth = bounds.height() * 0.4f;
        final float centerX = bounds.centerX();
        for (int i = 0; i < spec.rate; i++) {
            Particle p = new Particle();
            p.x = bounds.left + rnd.nextFloat() * span;
            p.y = bounds.bottom - rnd.nextFloat() * depth;
            boolean leftSide = p.x < centerX;
            p.velX = (rnd.nextInt(2) > 0 ? -1 : 1) * (rnd.nextFloat() * 0.4f + 0.6f) * 80.0f * GUILD_SCALE;
            p.velY = (rnd.nextFloat() * 0.9f + 0.1f) * -1.0f * 90.0f * GUILD_SCALE;
            p.size = (spec.minSize + rnd.nextFloat() * spec.sizeVar) * GUILD_SCALE;
            p.angle = rnd.nextInt(360);
            p.spin = (leftSide ? -1 : 1) * (rnd.nextInt(150) + 100);
            p.life = spec.life + rnd.nextFloat() * spec.lifeVar;
            p.invLife = 1.0f / p.life;
            em.add(p);
        }
    }

    /**
     * Turns countdown into rateBase, the 0..1 progress read by applyGrowthOffset. A rush uses a
     * cosine ease: 1 at countdown = rushTime, 0.5 at half, 0 at the end. Normal travel uses
     * (countdown / moveTime)^exponent.
     */
    private void updateGrowth(Guild.Building b) {
        if (!b.boostActive) {
            b.rateBase = 0.0f;
        } else if (b.rushing) {
            b.rateBase = 0.5f - (float) (Math.cos((float) b.countdown / b.rushTime * Math.PI) * 0.5);
        } else {
            b.rateBase = (float) Math.pow((float) b.countdown / b.moveTime, b.exponent);
        }
    }

    /**
     * Per-tick particle simulation: emits new particles, moves the live ones
     * and removes the dead ones.
     * @return true if any particle is alive
     */
    private boolean updateParticles(int dt) {
        // Preview never simulates. Particle time is the frame time in seconds scaled by each
        // spec's timeScale, so life, acceleration and spin all use those units. Removing by index
        // is correct because j advances only past surviving particles.
        if (previewMode) return false;
        final float dtSec = dt * 0.001f;
        Guild.Bonus2[] mapEmitters = Guild.emitters;
        if (mapEmitters != null) {
            emitParticles(mapEmitters, null, dtSec);
        }
        for (Guild.Building b : guild.buildings) {
            if (!b.isHidden() && b.emitters != null) {
                emitParticles(b.emitters, b, dtSec);
            }
        }
        int activeCount = 0;
        for (int ei = 0; ei < particles.length; ei++) {
            final EmitterSpec spec = emitterSpecs[ei];
            final float dt2 = spec.timeScale * dtSec;
            final ArrayList<Particle> em = particles[ei];
            final float damping = spec.damping;
            // damping^dt2 applies the per-unit decay to a partial step. For example, damping 0.5
            // with dt2 0.25 gives about 0.84.
            float speedDecay = damping == 0 ? 1.0f : (float) Math.pow(damping, dt2);
            int j = 0;
            while (j < em.size()) {
                Particle p = em.get(j);
                p.life -= dt2;
                if (p.life <= 0) {
                    em.remove(j);
                    continue;
                }
                // Orbiting particles keep their speed, measured on the flattened ellipse with the
                // vertical part counted double, but turn to the current angle. Spin advancing the
                // angle therefore makes them circle.
                if (spec.orbit) {
                    // keep the speed, turn it to the current angle
                    final double angRad = p.angle * 0.01745329f;
                    final float c = (float) Math.cos(angRad);
                    final float s = (float) Math.sin(angRad);
                    float speed = (float) Math.sqrt(p.velX * p.velX + p.velY * p.velY * 4.0f);
                    p.velX = c * speed;
                    p.velY = s * speed * 0.5f;
                } else {
                    // With accelBySide, horizontal acceleration pushes the way the particle
                    // already moves, so particles on either side drift apart. Zero velocity gets
                    // no push.
                    float ax = spec.accelX * dt2;
                    if (spec.accelBySide) {
                        ax *= Math.signum(p.velX);
                    }
                    float ay = spec.accelY * dt2;
                    p.velX += ax;
                    p.velY += ay;
                }
                float vx = p.velX;
                float vy = p.velY;
                // Position uses the velocity from before damping. Damping takes effect on the next
                // step.
                p.x += vx * dt2;
                p.y += vy * dt2;

                if (speedDecay != 1.0f) {
                    p.velX = vx * speedDecay;
                    p.velY = vy * speedDecay;
                }
                p.angle += p.spin * dt2;
                j++;
            }
            activeCount += em.size();
        }
        return activeCount > 0;
    }

    // ======== view logic ========

    private void updateViewport() {
        // Runs on every tick and after zoom changes. The deferred fit sets the requested zoom to
        // the smallest value at which the 1920 by 1080 world covers the view, refits, and centers
        // the camera on a saved point if one exists.
        width = getWidth();
        height = getHeight();
        if (width > 0 && height > 0) {
            float z = zoom;
            scrollMinX = width / 2;
            scrollMinY = height / 2;
            scrollMaxX = (int) (z * 1920.0f) - width / 2;
            scrollMaxY = (int) (z * 1080.0f) - height / 2;
            if (!fitting && needsFit) {
                needsFit = false;
                fitting = true;
                // Example: a 2160 by 1080 view gives max(1.125, 1.0) = 1.125. A 1080 by 2160 view
                // gives max(0.5625, 2.0) = 2.0.
                minZoom = Math.max(width / 1920.0f, height / 1080.0f);
                refit(false);
                if (hasSavedView) {
                    camX = savedX * zoom;
                    camY = savedY * zoom;
                    hasSavedView = false;
                }
                fitting = false;
            }
            clampCamera();
        }
    }

    /**
     * Also derives scrollX/scrollY and the visible map rect from the camera. It must run after any
     * camX/camY change, before drawing or hit testing.
     */
    private void clampCamera() {
        if (scrollMaxX - scrollMinX <= 0) {
            camX = (scrollMaxX + scrollMinX) * 0.5f;
        } else {
            camX = Util.clamp(camX, scrollMinX, scrollMaxX);
        }
        if (scrollMaxY - scrollMinY <= 0) {
            camY = (scrollMaxY + scrollMinY) * 0.5f;
        } else {
            camY = Util.clamp(camY, scrollMinY, scrollMaxY);
        }
        // Example: camX 1200 on a 1080 px wide view gives scrollX 660. At zoom 2 that makes
        // viewLeft 330 and viewRight 870.
        scrollX = (int) (camX - width / 2);
        scrollY = (int) (camY - height / 2);
        float invZoom = 1.0f / zoom;
        viewLeft = scrollX * invZoom;
        viewTop = scrollY * invZoom;
        viewRight = viewLeft + width * invZoom;
        viewBottom = viewTop + height * invZoom;
    }

    /** Moves a building along its travel path. */
    private void applyGrowthOffset(Guild.Building building, PointF pos) {
        // A rush moves between the anchor and landingPos: x follows progress, y follows
        // progress^5, so the vertical drop comes mostly near the landing. Normal travel moves
        // toward producer, and floating buildings ease in horizontally by progress squared.
        // Example: progress 0.5 covers half the x distance but about 3 percent of the y distance.
        if (building.rushing) {
            Guild.FloatPair target = building.landingPos;
            float progress = building.rateBase;
            pos.x += (target.x - building.effectiveRatio) * progress;
            pos.y += (target.y - building.efficiency) * (float) Math.pow(progress, 5.0);
        } else {
            if (building.isFloating()) {
                pos.x += (building.producer.x - building.effectiveRatio) * (float) Math.pow(building.rateBase, 2.0);
            } else {
                pos.x += (building.producer.x - building.effectiveRatio) * building.rateBase;
            }
            pos.y += (building.producer.y - building.efficiency) * building.rateBase;
        }
    }

    /**
     * Restarts the pop on a building, replacing any running one. popActive marks a build or
     * upgrade, which bounces and fades the building; otherwise only the icon panel rises.
     * popRemoving and popAnimIndex are left unchanged.
     */
    private void startPop(Guild.Building building, int icon, int count, boolean active, boolean longAnim,
            boolean bottom, boolean high) {
        focusBuilding = building;
        int duration = longAnim ? ANIM_DURATION_LONG_MS : ANIM_DURATION_MS;
        animDuration = duration;
        animRemaining = duration;
        popIcon = icon;
        popCount = count;
        popActive = active;
        popHigh = high;
        popBottom = !high && bottom;
    }

    /**
     * Sets popRemoving and popAnimIndex after startPop. A hovering traveler reaching its first
     * level starts a rush over rushTime, and tick counts it down afterward.
     */
    private void playUpgradeEffect(Guild.Building building, boolean isUpgrade) {
        startPop(building, R.drawable.ico_build_done, 0, true, false, false, false);
        popAnimIndex = isUpgrade ? -1 : getPrevLevelSprite(building);
        popRemoving = isUpgrade;
        if (building.isTraveler()) {
            building.faceLeft = false;
            if (!isUpgrade && building.isHovering() && building.builtLvl == 1) {
                building.rushing = true;
                building.boostActive = true;
                building.countdown = building.rushTime;
                updateGrowth(building);
            }
        }
        spawnBuildEffect(building, isUpgrade, popAnimIndex);
        if (dialog != null) {
            dialog.playShortSound(SoundIds.build);
        }
    }

    /**
     * Only marks the fit. It runs on the next updateViewport, normally from tick at the start of
     * onDraw.
     */
    public void fitToScreen() {
        needsFit = true;
    }

    public SpriteSheet getSprite() {
        return buildingAtlas;
    }

    /** Clamps a zoom value to the limits of the current view size. */
    float clampZoom(float factor) {
        // The lower bound is the zoom at which the whole world fits inside the view. The upper
        // bound depends on orientation and layout, is clamped to 1.2..2.5 times the cover zoom,
        // and never drops below the fit zoom. NaN returns the fit zoom. Example: 1080 by 2160, not
        // large: fit 0.5625, cover 2.0, limit 3.5 stays inside 2.4..5.0.
        final int w = getWidth();
        final int h = getHeight();
        boolean portrait = w <= 0 || h <= 0 || h > w;
        float fitZoom;
        if (w > 0 && h > 0) {
            fitZoom = Math.min(w / 1920.0f, h / 1080.0f);
        } else {
            fitZoom = 1.0f;
        }
        float lim;
        if (portrait) {
            lim = largeLayout ? 2.8f : 3.5f;
        } else {
            lim = largeLayout ? 2.1f : 2.6f;
        }
        if (w > 0 && h > 0) {
            float dz = Math.max(w / 1920.0f, h / 1080.0f);
            lim = Util.clamp(lim, 1.2f * dz, dz * 2.5f);
        }
        if (lim < fitZoom) {
            lim = fitZoom;
        }
        if (Float.isNaN(factor)) return fitZoom;
        return Util.clamp(factor, fitZoom, lim);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // tick runs first so animation and the viewport are current. Drawing is skipped until the
        // view has a size. now is 0 in preview, which freezes every time-based bob, pulse and
        // rotation.
        tick();
        if (width <= 0 || height <= 0) return;

        final long now = previewMode ? 0L : System.currentTimeMillis();

        // clear background
        scratchRect.set(0, 0, width, height);
        // Fills the whole view with the ground color first, covering any area the world does not
        // reach.
        textColor.setColor(0xFF425E30);
        canvas.drawRect(scratchRect, textColor);

        // world-space drawing: scroll then zoom
        canvas.save();
        // Translates, then scales, so everything until restore is drawn in unzoomed map units.
        canvas.translate(-scrollX, -scrollY);
        canvas.scale(zoom, zoom);

        float invZoom = 1.0f / zoom;
        // A negative scrollY means the view reaches above the world. The sky rect spans from the
        // view top to y 0, and the ground rect from y 1080 down past the view bottom, each padded
        // by one screen pixel expressed in map units.
        if (scrollY < 0) {
            // sky above and ground below the map
            scratchRect.set(0, scrollY / zoom - invZoom, 1920, invZoom);
            textColor.setShader(isNight ? skyGradientB : skyGradientA);
            canvas.drawRect(scratchRect, textColor);

            scratchRect.set(0, 1080 - invZoom, 1920, height * invZoom + invZoom);
            textColor.setShader(groundGradient);
            canvas.drawRect(scratchRect, textColor);

            textColor.setShader(null);
        }

        // main view
        scratchRect.set(0, 0, 1920, 1080);
        Bitmap map = loadBitmap(R.drawable.guild_map_bg);
        if (map != null) {
            canvas.drawBitmap(map, null, scratchRect, textColor);
        }
        Bitmap top = loadBitmap(R.drawable.guild_map_top);
        if (top != null) {
            float midX = scratchRect.centerX();
            bounds.set(midX - 44, 23, midX + 44, 111);
            canvas.drawBitmap(top, null, bounds, textColor);
        }

        // Layer order: background and top ornament, layer-0 particles, decor, spots, layer-1
        // particles, buildings, layer-2 particles, side fill, labels, icons.
        if (!previewMode) drawParticles(canvas, 0);
        decorAtlas.draw(canvas, 0, scratchRect, spriteFillPaint);

        // draw spots (before buildings)
        for (Guild.AirshipSpec spot : Guild.spots) {
            final int questIndex = spot.quest;
            // A spot tied to a quest appears only after that quest completes. Quest 0 means always
            // shown.
            if (questIndex == 0 || guild.getQuest(questIndex).isComplete()) {
                computeSpotBounds(spot, bounds, false);
                drawSprite(canvas, spot.sprId, bounds);
                if (!previewMode && dragSpots && velocityTracker != null) {
                    String text = String.format(Locale.US, "(%.1f - %.1f)", spot.x, spot.y);
                    drawText(canvas, text, bounds.centerX(), bounds.bottom + 35, Paint.Align.CENTER);
                }
            }
        }

        if (!previewMode) drawParticles(canvas, 1);

        // A building with a parent draws it again right after itself with drawMother set, which
        // draws only the parent's overlay sprite on top.
        for (Guild.Building b : guild.buildings) {
            drawBuilding(canvas, b, now, false);
            final Guild.Building parent = b.parent;
            if (parent != null) {
                drawBuilding(canvas, parent, now, true);
            }
        }

        if (!previewMode) drawParticles(canvas, 2);

        // When the zoomed world is narrower than the view, both sides outside 0..1920 are filled
        // with the ground color.
        if (scrollX < 0) {
            textColor.setColor(0xFF425E30);
            scratchRect.set(scrollX / zoom, 0, 0, 1080);
            canvas.drawRect(scratchRect, textColor);
            scratchRect.set(1920, 0, width * invZoom, 1080);
            canvas.drawRect(scratchRect, textColor);
        }

        if (!previewMode) {
            textColor.setTextSize(textSize);
            textOutlineColor.setTextSize(textSize);
            textOutlineColor.setStrokeWidth(4.0f);
        }

        // building names
        if (!previewMode) {
            final int guildLvl = Guild.inst.getLvl();
            for (Guild.Building b : guild.buildings) {
                // Labels show for visible buildings at or below their initial level. In debug drag
                // mode with a touch active, every building gets one.
                if (b.builtLvl <= b.initLvl && !b.isHidden() || dragBuildings && velocityTracker != null) {
                    computeBounds(b, false, false, -1, bounds, false, null, false, 0);
                    if (dragBuildings) {
                        textColor.setColor(0xFFFFFFFF);
                        String text = String.format(Locale.US, "(%.1f - %.1f)", b.effectiveRatio, b.efficiency);
                        drawText(canvas, text, bounds.centerX(), bounds.bottom + 35, Paint.Align.CENTER);
                    } else {
                        String text = b.getLevelName(context, true);

                        Guild.BuildUpgradeBase baseUpg = b.getUpgradeBase();
                        // The label turns light red while the guild level is below the upgrade
                        // base's requirement, and light violet when, in addition, the first level
                        // needs 20 or more.
                        boolean lockWork = baseUpg != null && guildLvl < baseUpg.requiredLevel;
                        boolean notStarted = lockWork
                                && b.levels != null && b.levels[0].minLevel >= 20;
                        textColor.setColor(lockWork ? (notStarted ? 0xFFB0A8FF : 0xFFFFA8A8) : 0xFFFFFFFF);

                        // Labels longer than 10 characters on autoRestart buildings are drawn at
                        // 70 percent size, and the size is restored afterward.
                        boolean longText = b.autoRestart & text.length() > 10;
                        if (longText) {
                            textColor.setTextSize(textSize * 0.7f);
                            textOutlineColor.setTextSize(textSize * 0.7f);
                        }
                        drawText(canvas, text, bounds.centerX() + b.labelOffsetX * GUILD_SCALE,
                                bounds.bottom + b.labelOffsetY * GUILD_SCALE + 25.0f, Paint.Align.CENTER);
                        if (longText) {
                            textColor.setTextSize(textSize);
                            textOutlineColor.setTextSize(textSize);
                        }
                    }
                }
            }
            textColor.setColor(0xFFFFFFFF);
        }

        // icons & panels
        for (Guild.Building b : guild.buildings) {
            if (b.isHidden()) continue;

            // Mode 4 adds the level's icon offset. The travel offset applies only while rushing.
            computeBounds(b, true, false, -1, bounds, false, null, b.rushing, 4);
            textColor.setAlpha(255);
            // One status icon per building, in priority order: finished build, worker slot,
            // construction, attention, working gears, product.
            if (b.isBuildFinished()) {
                drawIcon(canvas, R.drawable.ico_build_done, 0, bounds, pulseScale(now));
            } else {
                final int slotIdx = getSlotIndexFor(b);
                if (slotIdx != -1) {
                    int icon = Guild.inst.getIconForSlot(slotIdx);
                    int count = Guild.inst.getProductionRate(slotIdx);
                    float yFloat = pulseScale(now);
                    drawItemIcon(canvas, icon, count, bounds, yFloat);
                } else if (b.isUnderConstruction()) {
                    // Construction icons sway on an 800 ms sine. The upgrade icon rotates up to 15
                    // degrees around its center, and the build icon shifts horizontally between
                    // -2.5 and 7.5 units.
                    float yFloat = (float) Math.sin(now % 800L / 800.0f * Math.PI * 2.0);
                    if (b.slotChoice != 0) {
                        final Bitmap bitmap = loadBitmap(R.drawable.ico_upgrade);
                        final float x = bounds.centerX();
                        final float size = iconSize;
                        final float y = bounds.top + -6.0f - size;
                        final float k = size / bitmap.getWidth();
                        matrix.setScale(k, k);
                        matrix.postRotate(yFloat * 15.0f, iconSize * 0.5f, iconSize * 0.5f);
                        matrix.postTranslate(x - size * 0.5f, y);
                        canvas.drawBitmap(bitmap, matrix, textColor);
                    } else {
                        final Bitmap bitmap = loadBitmap(R.drawable.ico_build);
                        final RectF outBounds = scratchRect;
                        outBounds.bottom = bounds.top + -6.0f;
                        outBounds.left = bounds.centerX() - 0.5f * iconSize;
                        outBounds.left += 2.5f - yFloat * 5.0f;
                        outBounds.right = outBounds.left + iconSize;
                        outBounds.top = outBounds.bottom - iconSize;
                        canvas.drawBitmap(bitmap, null, outBounds, textColor);
                    }
                } else if (b.needsAttention()) {
                    float yFloat = pulseScale(now);
                    if (b.isHovering()) {
                        // Matches the lowered icon rect that pickBuilding tests.
                        yFloat += bounds.height() * 0.45f;
                    }
                    drawIcon(canvas, R.drawable.ico_attention, 0, bounds, yFloat);
                } else if (b.isWorking() && !b.isWaiting() && !b.isTraveler() && b.id != 24) {
                    // rotating gears while working
                    float size = iconSize * 0.93f;
                    // Building id 24, travelers and waiting buildings get no gears. The large gear
                    // turns once every 3.6 s. The small one, 0.8 of its size, turns the other way
                    // once every 2.7 s with a 15-degree lead and sits up and to the right.
                    final float half = size * 0.5f;
                    final float x = bounds.centerX() - half;
                    float depth = 0.8f * size;
                    final float y = bounds.top + -6.0f - iconSize * 0.067f - depth;

                    final Bitmap gear = loadBitmap(R.drawable.ico_gear);
                    float k = size / gear.getWidth();
                    float angle = now % 3600;
                    float spl = 3600;
                    matrix.setScale(k, k);
                    matrix.postRotate(angle / spl * 360.0f, half, half);
                    matrix.postTranslate(x, y);
                    canvas.drawBitmap(gear, matrix, textColor);

                    final Bitmap smallGear = loadBitmap(R.drawable.ico_gear_small);
                    int period = (int) (spl * 0.75f);
                    float angle2 = (float) (now % period) / period * 360.0f + 15.0f;
                    float k2 = depth / smallGear.getWidth();
                    matrix.setScale(k2, k2);
                    matrix.postRotate(-angle2, depth * 0.5f, depth * 0.5f);
                    float shift = size * 0.45f;
                    matrix.postTranslate(x + shift, y - shift);
                    canvas.drawBitmap(smallGear, matrix, textColor);
                } else if (b.hasProduct()) {
                    float yFloat = pulseScale(now);
                    int iconId = b.product.itemId;
                    int count = b.isTraveler() ? 0 : b.getProductCount();
                    drawItemIcon(canvas, iconId, count, bounds, yFloat);
                }
            }

            // The focus building's pop panel is drawn after its own icon, so it sits on top.
            if (b == focusBuilding) { // animated panel
                drawInfoPanel(canvas, bounds);
            }
        }

        canvas.restore();

        if (introText != null) {
            textColor.setColor(0xFFFFFFFF);
            float introSize = density * 16.0f;
            textColor.setTextSize(introSize);
            textOutlineColor.setTextSize(introSize);
            textOutlineColor.setStrokeWidth(density * 3.0f);
            drawText(canvas, introText, width * 0.5f, height - density * 10.0f, Paint.Align.CENTER);
        }
    }

    /**
     * Draws one building in map units: back sprites, base, the fading old level, the main sprite
     * or its multi-part pieces, the construction stage, front sprites, then the rotor. With
     * drawMother it draws only the overlay sprite, and only once the building is built.
     */
    private void drawBuilding(Canvas canvas, Guild.Building b, long now, boolean drawMother) {
        if (b.isHidden()) {
            return;
        }
        if (drawMother) {
            if (b.builtLvl == 0)
                return;
        } else {
            Guild.AirshipSpec[] backSprites = b.backSprites;
            if (backSprites != null) {
                for (Guild.AirshipSpec sprEntry : backSprites) {
                    computeBounds(b, false, false, sprEntry.sprId, bounds, false, sprEntry, false, 0);
                    drawSprite(canvas, sprEntry.sprId, bounds);
                }
            }

            Guild.AirshipSpec base = b.baseSprite;
            if (base != null && b.builtLvl > 0) {
                computeBounds(b, false, false, base.sprId, bounds, false, base, false, 0);
                int alpha;
                // During a pop, a first-level building's base bounces and fades in. At higher
                // levels the base stays still.
                if (b == focusBuilding && popActive) {
                    if (b.builtLvl == 1) {
                        final float progress = animProgress();
                        applyBounce(bounds, progress, popRemoving);
                        alpha = Util.clampInt((int) (progress * 1.5f * 255.0f), 0, 255);
                        spriteFillPaint.setAlpha(alpha);
                    } else {
                        alpha = 255;
                    }
                } else {
                    // A pressed building that is not being dragged sinks by 2 dp while working or
                    // when pressBase is set, and by half that when not working. Dividing by zoom
                    // keeps the shift constant on screen.
                    if (b == pressedBuilding && !dragging && !scaling && !tapHit && (b.pressBase || b.isWorking())) {
                        float pressAnimOffset = density * 2.0f / zoom;
                        if (!b.isWorking()) {
                            pressAnimOffset *= 0.5f;
                        }
                        bounds.top += pressAnimOffset;
                        bounds.bottom += pressAnimOffset;
                    }
                    alpha = 255;
                }
                drawSprite(canvas, b.baseSprite.sprId, bounds);
                if (alpha != 255) spriteFillPaint.setAlpha(255);
            }
        }
        final boolean hovering = b.isHovering();
        final boolean floating = b.isFloating();
        if (!drawMother) {
            // A working traveler that is not moving is away, so only its base is drawn. In preview
            // it is never drawn while working.
            if (b.isTraveler() && b.isWorking() && (previewMode || !b.boostActive)) {
                return;
            }

            // previous level sprite fades out while the new level appears
            if (b == focusBuilding && popActive && !popRemoving) {
                // The old level's sprite fades out at 1.5 times the rate the new one fades in, so
                // the two overlap only briefly.
                int prevSprite = popAnimIndex;
                if (prevSprite != -1) {
                    computeBounds(b, true, true, prevSprite, bounds, false, null, false, 1);
                    float progress = animProgress();
                    applyBounce(bounds, progress, false);
                    final int alpha = Util.clampInt((int) ((1.0f - progress) * 1.5f * 255.0f), 0, 255);
                    if (alpha > 0) {
                        spriteFillPaint.setAlpha(alpha);
                        drawSprite(canvas, popAnimIndex, bounds);
                    }
                }
            }
        }

        int sprId;
        if (drawMother) {
            sprId = b.overlaySprite;
        } else {
            sprId = b.getSpriteId(true);
        }
        if (sprId == -1) {
            return;
        }

        computeBounds(b, !drawMother, false, sprId, bounds, false, null, true, 1);

        float idleVertDelta;
        // The main sprite sinks while pressed unless it is popping or moving. Otherwise hovering
        // and floating buildings bob 1.5 units on a 4 s sine, with floating ones half a cycle
        // later.
        if (b == pressedBuilding && !dragging && !scaling && !tapHit &&
                (b != focusBuilding || !popActive) && !b.boostActive) {
            idleVertDelta = density * 2.0f / zoom;
            bounds.top += idleVertDelta;
            bounds.bottom += idleVertDelta;
        } else if (!hovering && !floating || previewMode || b.builtLvl <= 0) {
            idleVertDelta = 0.0f;
        } else {
            idleVertDelta = (float) Math.sin((floating ? 2000L + now : now) % 4000L / 4000.0 * Math.PI * 2.0) * 1.5f;
            bounds.top += idleVertDelta;
            bounds.bottom += idleVertDelta;
        }

        // Multi-part buildings skip the whole-rect bounce because each part bounces in the loop
        // below. Improvements do not fade in.
        if (b == focusBuilding && popActive && (!drawMother || b.builtLvl == 1)) {
            float progress = animProgress();
            if (!b.isMultiPart() || b.builtLvl <= 0) {
                applyBounce(bounds, progress, popRemoving);
            }
            if (!popRemoving) {
                final int alpha = Util.clampInt((int) (progress * 1.5f * 255.0f), 0, 255);
                spriteFillPaint.setAlpha(alpha);
            }
        }

        if (drawMother) {
            drawSprite(canvas, sprId, bounds);
            spriteFillPaint.setAlpha(255);
            return;
        }

        boolean leftMirrored;
        // Each level adds a part, and levelOffsets gives each part's slot and vertical offset.
        // sprOff is how far the building has travelled; each part follows it but lags by at most
        // 37 units per slot. Facing left mirrors the canvas around x = 0 and places the parts at
        // negated x.
        if (b.isMultiPart() && b.builtLvl > 0) {
            if (b.faceLeft) {
                canvas.save();
                canvas.scale(-1.0f, 1.0f);
            }

            final float sprOff = -(b.producer.x - b.effectiveRatio) * b.rateBase;
            final int partCount = b.builtLvl;
            for (int i = 0; i < partCount; i++) {
                final Util.Point pnt = levelOffsets[b.builtLvl - 1][i];
                int partX = pnt.x;
                float oY = pnt.y;
                float fx = partX;
                float baseX = fx * BUILDING_BG_OFFSET_X;
                // Example: slot 2 with sprOff 50 gives baseX 80 and oX 80 + min(50, 74) = 130.
                float oX = baseX + Math.min(sprOff, fx * BUILDING_BG_OFFSET_XS);

                if (partX > 0) {
                    // Trailing parts flatten their vertical offset as travel passes their slot.
                    // For slot 1 the offset is full up to sprOff 19.25 and reaches 0 at 59.25.
                    oY *= 1.0f - Util.clamp((sprOff - (fx - 0.75f) * BUILDING_BG_OFFSET_XL) / BUILDING_BG_OFFSET_X, 0.0f, 1.0f);
                }

                int sprIdx;
                if (b.boostActive) {
                    // animation frame from the travelled distance
                    int frame = ((int) ((sprOff - oX + baseX + 0.5f) * 0.18f) + 800) % 8;
                    int acc;
                    if (b.faceLeft) {
                        acc = (10 - frame) % 8;
                    } else {
                        acc = (frame + 2) % 8;
                    }
                    sprIdx = acc + sprId;
                } else {
                    sprIdx = sprId + 2;
                }

                buildingAtlas.getOffset(sprIdx, tmpPoint);
                float offX = tmpPoint.x * GUILD_SCALE;
                float offY = tmpPoint.y * GUILD_SCALE;
                buildingAtlas.getSize(sprIdx, tmpPoint);
                float sprW = tmpPoint.x * GUILD_SCALE;
                float sprH = tmpPoint.y * GUILD_SCALE;

                scratchRect.top = bounds.top - offY + oY;
                scratchRect.bottom = scratchRect.top + sprH;

                if (b == focusBuilding && popActive) {
                    float progress = animProgress();
                    applyBounce(scratchRect, progress, popRemoving);
                }

                if (b.faceLeft) {
                    // On the mirrored canvas, x is negated: placing the left edge at -bounds.right
                    // lines the flipped part up with the unflipped layout. drawSpriteFlipped culls
                    // with negated x to match.
                    scratchRect.left = -bounds.right - oX + offX;
                    scratchRect.right = scratchRect.left + sprW;
                    drawSpriteFlipped(canvas, sprIdx, scratchRect);
                } else {
                    scratchRect.left = bounds.left + oX - offX;
                    scratchRect.right = scratchRect.left + sprW;
                    drawSprite(canvas, sprIdx, scratchRect);
                }
            }
            if (b.faceLeft) {
                canvas.restore();
            }
            leftMirrored = false;
        } else {
            if (b.faceLeft) {
                canvas.save();
                // Single sprites mirror around their center shifted by storage.
                canvas.scale(-1.0f, 1.0f, bounds.centerX() + b.storage, 0.0f);
                leftMirrored = true;
            } else {
                leftMirrored = false;
            }
            drawSprite(canvas, sprId, bounds);
        }

        // construction stage sprite
        if (b.builtLvl == 0) {
            int stage = b.getConstructionStage();
            if (stage > 0) {
                // Construction stage n uses atlas id n + 51, shifted from the main sprite's bounds
                // by the stage sprite's atlas offset.
                int id = stage + 52 - 1;
                positionSprite(b, id, bounds);
                drawSprite(canvas, id, bounds);
            }
        }

        spriteFillPaint.setAlpha(255);

        Guild.AirshipSpec[] frontSprites = b.frontSprites;
        if (frontSprites != null) {
            for (Guild.AirshipSpec frontSprite : frontSprites) {
                computeBounds(b, false, false, frontSprite.sprId, bounds, false, frontSprite, true, 0);
                drawSprite(canvas, frontSprite.sprId, bounds);
            }
        }

        // rotor2 replaces the rotor from level 2 on. The rotor turns speed revolutions per second
        // when not flipped, or while boosted. Flipped rotors fake spin by scaling vertically by
        // sin and drawing twice, the second copy a quarter turn later. During a pop the rotor is
        // squashed from its bottom.
        Guild.AirshipSpec rotor = b.rotor;
        if (rotor != null && b.builtLvl > 0) {
            Guild.AirshipSpec spr = b.rotor2;
            if (spr == null || b.builtLvl < 2) {
                spr = rotor;
            }
            computeBounds(b, false, false, spr.sprId, scratchRect, false, spr, true, 0);
            // The rotor follows the main sprite's idle bob.
            scratchRect.top += idleVertDelta;
            scratchRect.bottom += idleVertDelta;
            boolean revolving = !previewMode && (!b.flipped || b.boostActive);
            boolean rotating = revolving || spr.angle != 0;
            if (rotating) {
                canvas.save();
                if (!previewMode && b == focusBuilding && popActive) {
                    float progress = animProgress();
                    canvas.scale(1.0f, ease(progress) * 0.5f + 0.5f, 0.0f, scratchRect.bottom);
                    if (b.builtLvl == 1) {
                        int alphaVal = Util.clampInt((int) (progress * 1.5f * 255.0f), 0, 255);
                        spriteFillPaint.setAlpha(alphaVal);
                    }
                }
                float rot = spr.angle;
                if (revolving) {
                    rot = (float) ((rot + now * (double) 0.001f * 360.0 * spr.speed) % 360.0);
                }
                if (b.flipped) {
                    // rotation shown as vertical scaling
                    float sY = (float) Math.sin(rot * Math.PI / 180.0);
                    canvas.save();
                    canvas.scale(1.0f, sY, 0.0f, scratchRect.centerY());
                    drawSprite(canvas, spr.sprId, scratchRect);
                    canvas.restore();
                    canvas.scale(1.0f, (float) Math.sin((rot + 90.0f) * Math.PI / 180.0), 0.0f, scratchRect.centerY());
                } else {
                    canvas.rotate(rot, scratchRect.centerX(), scratchRect.centerY());
                }
            }

            drawSprite(canvas, spr.sprId, scratchRect);

            if (rotating) {
                canvas.restore();
            }
            spriteFillPaint.setAlpha(255);
        }

        if (leftMirrored) {
            canvas.restore();
        }
    }

    private void drawInfoPanel(Canvas canvas, RectF bounds) {
        if (previewMode) {
            return;
        }
        float offset;
        if (popHigh) {
            offset = -bounds.height() * 0.75f;
        } else if (popBottom) {
            offset = iconSize;
        } else {
            offset = 0.0f;
        }

        // flip eases from 0 to 1 over the whole pop along the cosine from π to 2π. The icon starts
        // at a shift of -offset and always ends 180 units above the normal icon spot. Example:
        // halfway, flip is 0.5, so with offset 0 the icon is 90 units up.
        float flip = (float) (Math.cos((1.0f - (float) animRemaining / animDuration + 1.0f) * Math.PI) * 0.5) + 0.5f;
        float shift = -flip * (180.0f - offset) - offset;

        // fade out in the end
        if (flip > 0.6f) {
            // Beyond flip 0.6 the alpha falls linearly, reaching 127 at 0.8 and 0 at 1.
            int alpha = Util.clampInt((int) ((1.0f - (flip - 0.6f) / 0.4f) * 255.0f), 0, 255);
            textColor.setAlpha(alpha);
            textOutlineColor.setAlpha(alpha);
        }

        drawIcon(canvas, popIcon, popCount, bounds, shift);

        textColor.setAlpha(255);
        textOutlineColor.setAlpha(255);
    }

    /**
     * drawId 0 draws only the count. Counts of 1 or less are not written. The number sits to the
     * right of the icon near its bottom, with offsets scaled by iconScale.
     */
    private void drawIcon(Canvas canvas, int drawId, int count, RectF bounds, float yOffset) {
        computeIconRect(scratchRect, bounds, yOffset, false);

        if (drawId != 0) {
            canvas.drawBitmap(loadBitmap(drawId), null, scratchRect, textColor);
        }

        if (!previewMode && count > 1) {
            String text = String.valueOf(count);
            drawText(canvas, text,
                    scratchRect.right + 5.0f * iconScale,
                    scratchRect.bottom - iconScale * 20.0f, Paint.Align.LEFT);
        }
    }

    /**
     * Unknown item ids draw nothing.
     */
    private void drawItemIcon(Canvas canvas, int itemId, int count, RectF bounds, float yOffset) {
        Guild.ITM_DESC itm = Guild.itmDescMap.get(itemId);
        if (itm == null) return;
        drawIcon(canvas, itm.icoId, count, bounds, yOffset);
    }

    /**
     * Draws one layer. Particles outside the visible rect widened by the largest possible size are
     * skipped. Alpha rises and then falls with age and is capped at alphaMax. Example for spec 0:
     * alphaScale 150 at age 0.25 gives 75, and from age 0.33 to 0.67 the value is held at the cap
     * of 100.
     */
    private void drawParticles(Canvas canvas, int layer) {
        for (int zn = 0; zn < particles.length; zn++) {
            EmitterSpec spec = emitterSpecs[zn];
            if (spec.layer != layer) {
                continue;
            }
            ArrayList<Particle> particleList = particles[zn];
            if (particleList.isEmpty()) {
                continue;
            }

            Bitmap map = loadBitmap(spec.drawId);
            // Scales the bitmap so its width becomes 2·size, making size a radius. Translating by
            // -size then centers it on the particle.
            final float dimensionMod = 2.0f / map.getWidth();
            final float margin = spec.minSize + spec.sizeVar;

            final float leftMost = this.viewLeft - margin;
            final float topMost = this.viewTop - margin;
            final float rightMost = this.viewRight + margin;
            final float bottomMost = this.viewBottom + margin;
            final float pivX = spec.hasPivot ? spec.pivotX * GUILD_SCALE : 0.0f;
            final float pivY = spec.hasPivot ? spec.pivotY * GUILD_SCALE : 0.0f;
            for (Particle particle : particleList) {
                if (particle.x < leftMost || particle.x > rightMost ||
                        particle.y < topMost || particle.y > bottomMost) {
                    continue;
                }
                float lifeFactor = 1.0f - particle.life * particle.invLife; // 0 to 1
                if (lifeFactor >= 1.0f) {
                    continue;
                }

                float fade = lifeFactor < 0.5f ? lifeFactor * 2.0f : (1.0f - lifeFactor) * 2.0f;
                int alpha = Util.clampInt((int) (spec.alphaScale * fade), 0, spec.alphaMax);
                if (alpha == 0) {
                    continue;
                }
                // Size over age: group 10 grows over the first 30 percent and shrinks to 0.2 after
                // 60 percent. Orbiting groups start at 0.75, reach 1 and shrink to 0.8. All others
                // grow from 1 to 1.2.
                float size = particle.size * (zn == 10
                        ? lifeFactor < 0.3f ? lifeFactor * 3.33333f : lifeFactor > 0.6f ? 1.0f - (lifeFactor - 0.6f) * 2.0f : 1.0f
                        : spec.orbit ? lifeFactor < 0.2f ? lifeFactor * 1.25f + 0.75f : lifeFactor > 0.8f ? 1.8f - lifeFactor : 1.0f
                        : lifeFactor * 0.2f + 1.0f);
                float dimensionFac = size * dimensionMod;

                // With a pivot, rotation is about the pivot point, and the pivot, not the bitmap
                // center, lands on the particle position.
                if (spec.hasPivot) {
                    matrix.setScale(dimensionFac, dimensionFac);
                    matrix.postRotate(particle.angle, pivX, pivY);
                    matrix.postTranslate(particle.x - pivX, particle.y - pivY);
                } else {
                    if (spec.stretchMode != 0) {
                        if (spec.stretchMode == 1) {
                            matrix.setScale(spec.stretch * dimensionFac, dimensionFac);
                        } else {
                            matrix.setScale(dimensionFac, spec.stretch * dimensionFac);
                        }
                    } else {
                        matrix.setScale(dimensionFac, dimensionFac);
                        if (particle.angle != 0) {
                            // For a square bitmap, (size, size) is the scaled bitmap's center.
                            matrix.postRotate(particle.angle, size, size);
                        }
                    }
                    matrix.postTranslate(particle.x - size, particle.y - size);
                }
                textColor.setAlpha(alpha);
                canvas.drawBitmap(map, matrix, textColor);
            }
        }
        textColor.setAlpha(255);
    }

    /**
     * Skips sprites entirely outside the visible map rect. bounds must be in map units.
     */
    private void drawSprite(Canvas canvas, int sprId, RectF bounds) {
        if (bounds.right < viewLeft || bounds.left > viewRight || bounds.bottom < viewTop || bounds.top > viewBottom) return;
        buildingAtlas.draw(canvas, sprId, bounds, spriteFillPaint);
    }

    /**
     * Used under a canvas mirrored around x = 0, so the horizontal test negates the rect. For
     * example, a rect from -500 to -400 covers map x 400..500.
     */
    private void drawSpriteFlipped(Canvas canvas, int sprId, RectF bounds) {
        if (-bounds.left < viewLeft || -bounds.right > viewRight || bounds.bottom < viewTop || bounds.top > viewBottom) return;
        buildingAtlas.draw(canvas, sprId, bounds, spriteFillPaint);
    }

    /**
     * Draws the outline first and the fill on top. Both paints must carry the same size and
     * alignment.
     */
    private void drawText(Canvas canvas, String text, float x, float y, Paint.Align align) {
        textColor.setTextAlign(align);
        textOutlineColor.setTextAlign(align);
        canvas.drawText(text, x, y, textOutlineColor);
        canvas.drawText(text, x, y, textColor);
    }

    // ======== helpers ========

    private int getPrevLevelSprite(Guild.Building build) {
        // Asks timeFor for the index below the current level, clamped at 0. playUpgradeEffect
        // stores the result in popAnimIndex, where -1 means no old sprite.
        int lvl = build.builtLvl == 0 ? 0 : build.builtLvl - 1;
        return build.timeFor(lvl);
    }

    /**
     * Keeps every decoded resource until release. Each id must refer to a bitmap drawable, as the
     * cast requires.
     */
    private Bitmap loadBitmap(int imageId) {
        Bitmap bitmap = bitmapCache.get(imageId);
        if (bitmap != null) return bitmap;
        BitmapDrawable spr = (BitmapDrawable) context.getResources().getDrawable(imageId);
        bitmap = spr.getBitmap();
        bitmapCache.put(imageId, bitmap);
        return bitmap;
    }

    /** Free worker slot for the building that has workers, -1 otherwise. */
    private int getSlotIndexFor(Guild.Building building) {
        // Only the building with id 1 has worker slots. The index chooses its icon and count,
        // gives it icon-hit priority and drives its collect action.
        return building.id == 1 ? Guild.inst.findFreeWorker() : -1;
    }

    /** Recompute dependent zoom metrics from the requested zoom value. */
    void updateZoomMetrics() {
        // zoom is assigned only here, always through clampZoom. Text is capped at 60 screen
        // pixels: 26 units at zoom 3 would be 78 px, so it becomes 20 units.
        float z = clampZoom(minZoom);
        zoom = z;
        iconSize = Util.clamp(ICON_SIZE_DP, ICON_MIN_DP / z, ICON_MAX_DP / z);
        iconScale = iconSize / ICON_SIZE_DP;

        textSize = !dragBuildings && !dragSpots ? TEXT_SIZE_DP : TEXT_SIZE_L_DP;
        if (textSize * zoom > ICON_SIZE_DP) {
            textSize = ICON_SIZE_DP / zoom;
        }
    }

    /** Start fling scrolling from touch velocity. */
    void flingCamera(MotionEvent ev) {
        // Flings only above 200 px/s on the faster axis. Velocities are negated because moving a
        // finger right moves the camera left, then scaled by 0.75. The scroller works on the
        // camera center with the bounds clampCamera uses, and tick reads it each frame.
        if (velocityTracker == null) return;

        velocityTracker.addMovement(ev);
        velocityTracker.computeCurrentVelocity(1000, maxFling);
        final float camX = this.camX;
        final float camY = this.camY;
        float dvx = -velocityTracker.getXVelocity();
        float dvy = -velocityTracker.getYVelocity();

        if (Math.max(Math.abs(dvx), Math.abs(dvy)) > 200.0f) {
            scroller.fling((int) camX, (int) camY,
                (int) (dvx * 0.75f), (int) (dvy * 0.75f),
                scrollMinX, scrollMaxX, scrollMinY, scrollMaxY);
            invalidate();
        }
    }

    /**
     * Zooms around the pinch focus. Camera plus focus offset is scaled by the zoom ratio, so the
     * point under the focus stays in place. The camera then moves by how far the focus travelled
     * since the last event. Offsets are measured from the view center because camX is the center.
     */
    void zoomAt(float anchorDX, float anchorDY, float curDX, float curDY, float factor) {
        final float prevZoom = zoom;

        minZoom = clampZoom(minZoom * factor);
        updateZoomMetrics();

        float anchX = anchorDX - width / 2;
        float anchY = anchorDY - height / 2;
        float curX = curDX - width / 2;
        float curY = curDY - height / 2;

        camX = (camX + curX) * zoom / prevZoom - curX + anchX - curX;
        camY = (camY + curY) * zoom / prevZoom - curY + anchY - curY;
        updateViewport();

        invalidate();
    }

    /**
     * Re-clamps the requested zoom for the current size. With preserveCenter the camera scales
     * with the zoom, so the same map point stays centered. The fit path passes false and then uses
     * the saved point.
     */
    void refit(boolean preserveCenter) {
        float oldZoom = zoom;

        minZoom = clampZoom(minZoom);
        updateZoomMetrics();

        if (preserveCenter) {
            camX = camX * zoom / oldZoom;
            camY = camY * zoom / oldZoom;
        }

        updateViewport();
        invalidate();
    }

    /**
     * Advances everything time-based and schedules the next frame at one of three rates. Every
     * animation frame is used while something moves, 24 ms for icons and working buildings, 490 ms
     * for waiting buildings. Preview always uses the slow rate. Nothing is scheduled when no
     * building or effect asks for it.
     */
    void tick() {
        // frameNow also drives the burst timer and the night phase. Night is set during one
        // 1800-second period in every four of the offset clock: 30 minutes in every two hours.
        final long frameNow = System.currentTimeMillis();
        int actualDt = (int) (frameNow - lastFrameTime);
        lastFrameTime = frameNow;
        actualDt = Math.min(actualDt, 100);

        boolean needRedraw = false;      // redraw on the next frame
        boolean needPartRedraw = false;  // redraw soon
        boolean needLimitRedraw = false; // redraw slowly
        updateViewport();

        guild.tickEconomy();
        for (Guild.Building b : guild.buildings) {
            if (b.isHidden()) continue;
            if (inputEnabled && dialog != null) {
                // Each sound is preloaded once, the first time a finished build or a collectible
                // shows while input is on.
                if (!hintShown && b.isBuildFinished()) {
                    dialog.preloadShortSound(SoundIds.build);
                    hintShown = true;
                }
                if (!soundPreloaded && (hasIcon(b) || b.hasProduct())) {
                    dialog.preloadCollectSound();
                    soundPreloaded = true;
                }
            }

            if (b.isUnderConstruction() || b.isBuildFinished() || hasIcon(b) || b.hasProduct() ||
                    (b.isWorking() && !b.isWaiting())) {
                needPartRedraw = true;
            } else if (b.isWorking() && b.isWaiting()) {
                needLimitRedraw = true;
            }
            if (!previewMode && b.rotor != null && b.builtLvl > 0) {
                needPartRedraw = true;
            }
            // An improvement counts as upgraded and gets the star burst. A level rise gets the
            // dust and old-sprite fade.
            if (b == pendingBuilding && (b.builtLvl > pendingLvl || b.improveCount > pendingCount)) {
                boolean upgraded = b.improveCount > pendingCount;
                playUpgradeEffect(b, upgraded);
                pendingLvl = b.builtLvl;
                pendingCount = b.improveCount;
            }
        }

        // A running fling overrides the camera and keeps redrawing every frame until the scroller
        // finishes.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            camX = scroller.getCurrX();
            camY = scroller.getCurrY();
            clampCamera();
            needRedraw = true;
        }
        // update pop animation
        if (focusBuilding != null) {
            animRemaining -= actualDt;
            if (animRemaining <= 0) {
                focusBuilding = null;
                popAnimIndex = -1;
            } else {
                needRedraw = true;
            }
        }

        // travelling buildings
        for (Guild.Building b : guild.buildings) {
            // A working traveler leaves during the first moveTime ms of its job, facing left, and
            // returns during the last moveTime ms, facing right. Example: a 60 s job with moveTime
            // 5000 at 57000 ms elapsed is returning, with countdown 3000. When it is not working,
            // only a rush keeps it moving, counted down by frame time.
            if (!b.isTraveler())
                continue;
            b.boostActive = false;
            if (b.isWorking()) {
                b.rushing = false;
                int elapsed = b.getElapsed(false);
                if (elapsed < b.moveTime) {
                    b.boostActive = true;
                    b.faceLeft = true;
                    b.countdown = elapsed;
                } else {
                    int remain = b.getDuration() * 1000 - elapsed;
                    if (remain < b.moveTime) {
                        b.boostActive = true;
                        b.faceLeft = false;
                        b.countdown = remain;
                    }
                }
            } else {
                if (!b.hasProduct()) b.faceLeft = false;
                if (b.rushing) {
                    b.countdown -= actualDt;
                    if (b.countdown > 0) {
                        b.boostActive = true;
                    } else {
                        b.countdown = 0;
                        b.rushing = false;
                    }
                }
            }
            updateGrowth(b);
            if (b.boostActive && !previewMode) {
                needRedraw = true;
            }
        }

        // Random bursts are timed by wall clock, one every 500 ms, independent of frame rate.
        if (spawnActive && !previewMode) {
            if (nextSpawnTime < frameNow) {
                spawnRandomParticles();
                nextSpawnTime = 500L + frameNow;
            }
            needPartRedraw = true;
        }

        if (updateParticles(actualDt)) {
            needRedraw = true;
        }

        // night phase
        isNight = (frameNow / 1000L + UApp.getTimeOffset(true)) / 1800L % 4L == 3L;

        // Preview turns any request into the slow 490 ms rate. Every path removes a pending
        // frameTask first, so at most one delayed redraw is queued.
        if (needRedraw || needPartRedraw || needLimitRedraw) {
            if (previewMode) {
                needRedraw = false;
                needPartRedraw = false;
                needLimitRedraw = true;
            }

            if (needRedraw) {
                removeCallbacks(frameTask);
                ViewCompat.postInvalidateOnAnimation(this);
            } else if (needPartRedraw) {
                removeCallbacks(frameTask);
                postDelayed(frameTask, 24L);
            } else {
                removeCallbacks(frameTask);
                postDelayed(frameTask, 490L);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Saves the current center in map units unless a point is already saved, then defers a
        // refit, so the same area stays centered after a resize.
        super.onSizeChanged(w, h, oldw, oldh);
        if (!hasSavedView) {
            savedX = camX / zoom;
            savedY = camY / zoom;
            hasSavedView = true;
        }
        fitToScreen();
    }

    /**
     * Frees both atlases, leaves those fields null and drops the cached bitmaps.
     */
    public void release() {
        if (buildingAtlas != null) {
            buildingAtlas.release();
            buildingAtlas = null;
        }
        if (decorAtlas != null) {
            decorAtlas.release();
            decorAtlas = null;
        }
        bitmapCache.clear();
    }

    /**
     * Leaves preview mode directly, without the particle pre-simulation that setPreview runs, and
     * clears the intro text.
     */
    public void setInput(boolean enabled, BaseActivity host, GuildDlg dialog) {
        inputEnabled = enabled;
        this.host = host;
        this.dialog = dialog;
        previewMode = false;
        introText = null;
        invalidate();
    }

    /**
     * Entering preview stops all travel and empties the particle lists. Leaving it runs 30 steps
     * of 50 ms, so emitters already show 1.5 s of particles. Either way input is turned off until
     * setInput.
     */
    public void setPreview(boolean preview) {
        if (previewMode == preview) {
            return;
        }
        previewMode = preview;
        if (preview) {
            for (Guild.Building b : guild.buildings) {
                b.rushing = false;
                b.boostActive = false;
            }
            spawnActive = false;
            for (ArrayList<Particle> list : particles) {
                list.clear();
            }
        } else {
            // pre-simulate particles
            for (int i = 0; i < 1500; i += 50) {
                updateParticles(50);
            }
        }
        inputEnabled = false;
        invalidate();
    }

    public void setStrIntro(String text) {
        introText = text;
        invalidate();
    }

    /**
     * Feeds pinch zoom into zoomAt using the previous and current focus. The velocity tracker is
     * cleared so the pinch motion does not carry into a fling.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ignored until a second pointer has set scaling.
            if (!scaling) return true;

            final float focusDX = detector.getFocusX();
            final float focusDY = detector.getFocusY();
            zoomAt(focusX, focusY, focusDX, focusDY, detector.getScaleFactor());
            focusX = focusDX;
            focusY = focusDY;
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleBegun = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout no touch is handled here.
        if (width <= 0 || height <= 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        touchX = event.getX();
        touchY = event.getY();

        // With input off, only the touched map point is saved for restoring after a resize, and
        // the event goes to the default handler.
        if (!inputEnabled) {
            // remember the touched point to restore the view after resizing
            if (action == MotionEvent.ACTION_DOWN && zoom > 0.01f) {
                savedX = (touchX + scrollX) / zoom;
                savedY = (touchY + scrollY) / zoom;
                hasSavedView = true;
            }
            return super.onTouchEvent(event);
        }

        int actionCode = event.getActionMasked();
        // A second pointer switches to multi-touch. prev is captured only on the first such event,
        // so later pans stay relative to it.
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
            if (!scaling) {
                prevX = touchX;
                prevY = touchY;
            }
            scaling = true;
            activePointer = -1;
        }
        int pointerCount = event.getPointerCount();
        // true when this event pans the map during multi-touch
        boolean multiTouch = false;
        // The scale detector only sees multi-pointer events and non-move events, so a
        // single-finger move never starts a pinch. It is created lazily and dropped on release.
        if (pointerCount >= 2 || action != MotionEvent.ACTION_MOVE) {
            if (scaleDetector == null) {
                scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
            }

            try {
                scaleDetector.onTouchEvent(event);
            } catch (Exception e) {
                // exceptions from the detector are ignored
            }

            if (scaling && pointerCount == 2) {
                if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                    scaleBegun = false;
                    activePointer = -1;
                }
                if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                    prevX = touchX;
                    prevY = touchY;
                }
            }

            // Two-finger moves pan only until the detector reports a scale begin.
            multiTouch = scaling && !scaleBegun && pointerCount >= 2 && actionCode == MotionEvent.ACTION_MOVE;
        }
        // one finger left after multi-touch pans the map
        if (!multiTouch && scaling && pointerCount == 1
                && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            // After lifting to one finger, the first event from a new pointer id only resets prev,
            // and later events from that id pan. This avoids a jump when the remaining finger is
            // not the one that was panning.
            int id = event.getPointerId(0);
            if (activePointer != id) {
                activePointer = id;
                prevX = touchX;
                prevY = touchY;
            } else {
                multiTouch = true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                prevX = downX = touchX;
                prevY = downY = touchY;
                // A touch that stops a running fling counts as dragging, so it can never become a
                // tap.
                boolean noScroll = scroller.isFinished();
                scroller.forceFinished(true);

                // A new tracker is obtained on every down and recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                scaleBegun = false;
                scaling = false;
                activePointer = -1;
                pressedBuilding = null;
                draggedBuilding = null;
                draggedSpot = null;
                dragging = false;
                pressPending = true;
                tapHit = false;

                if (!noScroll) {
                    // touching during a fling continues dragging
                    dragging = true;
                } else if (!dragBuildings && !dragSpots) {
                    pressedBuilding = pickBuilding(touchX, touchY);
                } else {
                    if (dragBuildings) {
                        draggedBuilding = pickBuilding(touchX, touchY);
                    }
                    if (dragSpots && draggedBuilding == null) {
                        draggedSpot = pickSpot(touchX, touchY);
                    }
                }

                invalidate();
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // While scaling, moves pan only when multiTouch allows it. All other moves are
                // consumed.
                if (scaling) {
                    if (multiTouch) {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                        float dx = touchX - prevX;
                        float dy = touchY - prevY;
                        prevX = touchX;
                        prevY = touchY;
                        camX -= dx;
                        camY -= dy;
                        clampCamera();
                        invalidate();
                    }
                    return true;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                // Crossing the threshold moves the reference to the current point, so the pan
                // starts without jumping by the threshold distance.
                if (pressPending) {
                    final float dragTreshold = (int) (DRAG_TRESHOLD_DP * density);
                    if (touchX < downX - dragTreshold || touchX > downX + dragTreshold ||
                            touchY < downY - dragTreshold || touchY > downY + dragTreshold) {
                        pressPending = false;
                        prevX = downX = touchX;
                        prevY = downY = touchY;
                        if (draggedBuilding == null && draggedSpot == null) {
                            dragging = true;
                        }
                    }
                    return true;
                }
                float dx = touchX - prevX;
                float dy = touchY - prevY;
                prevX = touchX;
                prevY = touchY;

                if (draggedBuilding == null && draggedSpot == null) {
                    if (dragging) {
                        camX -= dx;
                        camY -= dy;
                        clampCamera();
                        invalidate();
                    }
                    return true;
                }
                // Debug drags move the building anchor or the spot position in map units.
                if (draggedBuilding != null) {
                    draggedBuilding.effectiveRatio += dx / zoom;
                    draggedBuilding.efficiency += dy / zoom;
                } else {
                    draggedSpot.x += dx / zoom;
                    draggedSpot.y += dy / zoom;
                }
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Releases fling after a pan or a multi-touch pan. A tap reaches handleTap only on
                // ACTION_UP with no drag or scaling, so a cancel never taps. All gesture state is
                // reset afterward.
                if (scaling) {
                    if (multiTouch) {
                        flingCamera(event);
                    }
                } else if (dragging) {
                    flingCamera(event);
                } else if (pressedBuilding != null && action == MotionEvent.ACTION_UP) {
                    handleTap(pressedBuilding);
                }
                draggedBuilding = null;
                draggedSpot = null;
                pressedBuilding = null;
                dragging = false;
                scaleBegun = false;
                scaling = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                scaleDetector = null;
                invalidate();
                return true;
            }

            default:
                return true;
        }
    }
}
