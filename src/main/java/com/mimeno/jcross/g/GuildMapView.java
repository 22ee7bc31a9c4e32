/*
 * Renders and animates a zoomable 1920 by 1080 map and handles touch input on it. onDraw first
 * advances the simulation: building motion, emitter and burst particles, the selection timer and
 * fling scrolling. It then paints sky, landscape, decor, buildings, four particle layers, labels
 * and badges in map units under a translate-and-scale transform. Pan lives in panX/panY;
 * clampScroll derives scrollX/scrollY and the visible map rectangle used for culling, so it must
 * follow any pan or scale change. Touches pan, fling, pinch- or wheel-zoom through zoomAt, and
 * taps hit-test badges before building bodies; redraws are self-scheduled at vsync, 24 ms or 490
 * ms.
 */
package com.mimeno.jcross.g;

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

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import unnamed.AnimationSegment;
import unnamed.BaseActivity;
import unnamed.BaseLevel;
import unnamed.BoardState;
import unnamed.Building;
import unnamed.BuildingDialog;
import unnamed.BuildingLevel;
import unnamed.BuildingRecipe;
import unnamed.ChargeEffect;
import unnamed.CommonUtils;
import unnamed.Market;
import unnamed.FloatOffset;
import unnamed.GuildScreen;
import unnamed.Item2;
import unnamed.LayoutNode;
import unnamed.MapViewRunnable;
import unnamed.MathUtil2;
import unnamed.Particle;
import unnamed.ParticleType;
import unnamed.PickListener;
import unnamed.PickListener2;
import unnamed.ScaleGestureHandler;
import unnamed.SpritePlacement;
import unnamed.SpriteSheet;
import unnamed.TouchCallback;

public class GuildMapView extends View {
    // Column/row offsets of caravan wagons, indexed by stage - 1
    public static final Util.Point[][] PATH_OFFSETS = {{new Util.Point(0, 0)},
            {new Util.Point(0, 0), new Util.Point(1, 6)},
            {new Util.Point(1, -6), new Util.Point(0, 0), new Util.Point(2, 6)},
            {new Util.Point(1, -6), new Util.Point(0, 0), new Util.Point(3, -2), new Util.Point(2, 6)}};
    /**
     * Filled by the static initializer with 32 types. The array index is the particle type number
     * used by spawnParticles, spawnEmitters and particleLists, and a type's layer decides which
     * drawParticleLayer pass paints it.
     */
    public static final ParticleType[] PARTICLE_TYPES;
    /**
     * View height minus bottomInset, or the full height in preview; scrollY, vertical pan bounds
     * and the intro text baseline use this rather than viewHeight.
     */
    public int mapTop;
    /**
     * Set by onBuildingTapped for an instant upgrade; while set, drawBuilding skips the
     * previous-stage crossfade and the fade-in alpha of the body.
     */
    public boolean pendingEclipse;
    public int viewHeight;
    public boolean selectedLocked;
    /**
     * Screen-pixel offset of the view's left edge in the scaled map, panX minus half the width; it
     * goes negative when the scaled map is narrower than the view and is centred.
     */
    public int scrollX;
    public boolean selectedFlag;
    public int scrollY;
    /**
     * View centre in scaled map pixels; clampScroll keeps panX within halfWidth..minPanX and panY
     * within halfHeight..minPanY.
     */
    public float panX;
    public float panY;
    public String introText;
    public int halfWidth;
    public boolean hasBadgeShown;
    /**
     * Largest allowed panX: scaled map width minus half the view width, e.g. scale 1 and width
     * 1000 give 1920 - 500 = 1420. minPanY is the same for the map height and mapTop.
     */
    public int minPanX;
    public boolean hasGearShown;
    public int halfHeight;
    public int minPanY;
    public boolean sunVisible;
    /**
     * Guards updateLayoutSize against re-entering its relayout branch, since refreshLayout calls
     * updateLayoutSize again from inside that branch.
     */
    public boolean relayoutBusy;
    /**
     * While set outside preview, onDraw spawns one random firework burst every 500 ms and keeps
     * the 24 ms redraw cadence.
     */
    public boolean spawnEnabled;
    /**
     * Visible map rectangle in map units (scroll offsets divided by scale), recomputed by
     * clampScroll and used to cull sprites, wagons and particles.
     */
    public float viewLeft;
    public boolean eclipseMode;
    public float viewTop;
    public float viewRight;
    public float viewBottom;
    /**
     * Wall-clock millis after which onDraw may spawn the next random burst.
     */
    public long nextSpawnTime;
    /**
     * A map-unit point that updateLayoutSize multiplies by the new scale to restore panX/panY
     * after a relayout; only meaningful while hasDownPan is true.
     */
    public float downPanX;
    /**
     * Steps 0, 3, 6, 1, 4, 7, 2, 5 as orbit particles spawn, choosing a 45-degree sector so
     * consecutive particles start at spread-out angles.
     */
    public int sakuraPhase;
    public float downPanY;
    public boolean hasDownPan;
    /**
     * Pixels at the bottom covered by other UI; outside preview they are excluded from the usable
     * map height.
     */
    public int bottomInset;
    public VelocityTracker velocityTracker;
    public ScaleGestureDetector scaleDetector;
    /**
     * Set when a second pointer goes down and cleared on up or cancel; while set, moves are
     * handled as pinch-time panning instead of single-finger drags.
     */
    public boolean isScaling;
    public boolean isRotating;
    public float gestureDx;
    public float gestureDy;
    /**
     * Pointer followed after a pinch drops to one finger; the first move by a different id only
     * re-bases lastX/lastY so the pan does not jump. -1 means none chosen yet.
     */
    public int activePointerId;
    /**
     * Building hit on ACTION_DOWN; drawBuilding shows it pressed down, and ACTION_UP acts on it if
     * no drag or pinch happened in between.
     */
    public Building pressedBuilding;
    /**
     * True from ACTION_DOWN until the finger leaves an 8 dp square around the down point, when the
     * gesture becomes a drag.
     */
    public boolean isDragCandidate;
    public boolean isDragging;
    /**
     * Set when the press landed on a badge rather than a building body; it suppresses the
     * pressed-down shift drawn on the building.
     */
    public boolean touchedBuilding;
    /**
     * While false, touches go to View.onTouchEvent and a DOWN only records a point to centre on
     * later; setPreview clears it.
     */
    public boolean touchEnabled;
    public BaseActivity gameState;
    /**
     * Host for sounds, focus and dialogs; building taps are acted on only when it is non-null,
     * active, its focus view is this view and claimFocus succeeds.
     */
    public GuildScreen tutorialHost;
    public float touchX;
    public float touchY;
    /**
     * Building showing the tap animation and floating badge; onDraw clears it when selectedTimer
     * runs out.
     */
    public Building selectedBuilding;
    public float downX;
    /**
     * Remaining milliseconds of the selection animation, counted down by onDraw from
     * selectedTimerMax, which is 900 or 2000.
     */
    public int selectedTimer;
    public float downY;
    public int selectedTimerMax;
    public float lastX;
    public int selectedLevel;
    public float lastY;
    public Item2 selectedInfo;
    public int selectedCost;
    public boolean selectedActive;
    public int viewWidth;
    public boolean selectedAbove;
    /**
     * Sky gradients are in map units covering y -540 to 0, just above the map; onDraw picks one
     * from the eclipse state and sunVisible. The ground gradient covers y 1080 to 1620 below the
     * map.
     */
    public final LinearGradient gradientSky;
    public final LinearGradient gradientSkyDusk;
    public final LinearGradient gradientSkyNight;
    public final LinearGradient gradientGround;
    /**
     * Shared by text fill, background rectangles, badges and particles, so the code that changes
     * its alpha or shader sets it back before other drawing uses it.
     */
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint spritePaint;
    /**
     * Scratch objects reused to avoid per-frame allocation. The compute helpers overwrite
     * tmpPoint, tmpPointF1/2 and the rect passed in, so a caller must use a result before the next
     * helper call that writes the same object.
     */
    public final Util.Point tmpPoint;
    public final PointF tmpPointF1;
    public final PointF tmpPointF2;
    public final RectF tmpRectA;
    public final RectF tmpRectB;
    public final Matrix tmpMatrix;
    /**
     * Current zoom in screen pixels per map unit, set by updateZoom to clampZoom(targetScale);
     * targetScale is the requested zoom before clamping.
     */
    public float scale;
    public float targetScale;
    /**
     * Badge size in map units; updateZoom keeps tileSize * scale between 18 and 120 screen pixels,
     * and textScale is tileSize / 60.
     */
    public float tileSize;
    public float textScale;
    /**
     * Label size in map units, lowered from 26 when needed so labels stay at most 60 screen pixels
     * tall.
     */
    public float textSize;
    /**
     * Decoded resource bitmaps keyed by resource id, filled lazily by getBitmap2 and kept for the
     * view's lifetime.
     */
    public final HashMap<Integer, Bitmap> bitmapCache;
    /**
     * Static display mode, initially true: particles, labels, bobbing and spinning are off, and
     * onDraw downgrades any redraw request to its 490 ms cadence.
     */
    public boolean isPreview;
    /**
     * Sprite of the building's previous stage, faded out during the tap animation; -1 when there
     * is none.
     */
    public int previewIndex;
    /**
     * Badge anchor captured when the selection starts, so the floating badge keeps its place even
     * if the building moves.
     */
    public final RectF selectedRect;
    /**
     * Live particles, one list per PARTICLE_TYPES entry at the same index.
     */
    public final ArrayList[] particleLists;
    public final MapViewRunnable onRetryRunnable;
    public final PickListener gkCallback;
    public final PickListener2 hkCallback;
    public final MapViewRunnable invalidateRunnable;
    /** The building dialog's last argument (a deposit handler in the original; none here). */
    public final Object az3Callback;
    public final TouchCallback touchCallback;
    public final MapViewRunnable invalidateLoop;
    public final Context context;
    /**
     * Shared board; its cells are iterated for updates and drawing in array order and for hit
     * tests in reverse order, so later cells are painted and tested on top.
     */
    public final BoardState world;
    public final float density;
    public final boolean isTablet;
    /**
     * System maximum fling speed used to cap the velocity tracked for flings.
     */
    public final float maxFlingVelocity;
    /**
     * Eclipse choices backed by the GU_ECLIPSE_USER and GU_ECLIPSE_LITE preferences, cycled by
     * tapping the sun and read by onDraw.
     */
    public boolean eclipseUser;
    public boolean eclipseLite;
    /**
     * Runs fling animations; onDraw copies its current position into panX/panY each frame until it
     * finishes.
     */
    public final Scroller scroller;
    /**
     * Atlas used for building bodies, slots, overlays, wheels, decor nodes and level sprites; in
     * this view decorSprites draws only frame 0 stretched over the whole map.
     */
    public final SpriteSheet buildingSprites;
    public final SpriteSheet decorSprites;
    /**
     * Time of the previous onDraw, used to derive the frame delta.
     */
    public long lastFrameTime;
    /**
     * Length in map units computed once from BoardState.anchorPoint and defaultStyle; drawBuilding
     * uses it as the radius when placing the linkage joint beside the crank pin.
     */
    public final float diagonalLength;
    /**
     * Requests a fresh fit scale on the next updateLayoutSize; set at construction and on every
     * size change.
     */
    public boolean needsLayout;

    static {
        // Each type supplies the sprite, layer, emission amount, timing, size, life, alpha and
        // acceleration read by the spawn, update and draw code; fields assigned after a
        // constructor call switch on optional behaviours for that one type.
        ParticleType[] types = new ParticleType[32];
        types[0] = new ParticleType(0, R.drawable.part_glare, 50.0F, 0.8F, 0.7F, 90.0F, -70.0F, 4.0F, 1.5F, 150,
                100, true, 4.0F, 4.0F);
        types[1] = new ParticleType(0, R.drawable.part_glare, 50.0F, 0.8F, 0.7F, 20.0F, -75.0F, 4.0F, 1.5F, 400,
                200, true, 4.0F, 4.0F);
        types[2] = new ParticleType(2, R.drawable.part_glare, 40.0F, 1.0F, 0.5F, 65.0F, -50.0F, 4.0F, 1.5F, 150,
                100, false, 20.0F, 0.0F);
        // A non-zero damping multiplies the velocity by damping^step on each update, e.g. 0.2 at a
        // step of 0.05 keeps about 92 percent.
        types[2].damping = 0.2F;
        types[3] = new ParticleType(2, R.drawable.part_water, 35.0F, 0.7F, 0.8F, 2.0F, 5.0F, 2.0F, 2.0F, 150,
                80, true, -10.0F, 200.0F);
        // Stretch axis 2 draws the bitmap stretch times taller than wide, axis 1 stretch times
        // wider, and a stretched particle is drawn without rotation.
        types[3].stretchAxis = 2;
        types[3].stretch = 3.0F;
        types[4] = new ParticleType(2, R.drawable.part_water, 35.0F, 0.24F, 0.6F, 3.0F, 2.0F, 3.0F, 2.0F, 150,
                120, true, -10.0F, 200.0F);
        types[4].stretchAxis = 2;
        types[4].stretch = 3.0F;
        types[5] = new ParticleType(2, R.drawable.part_foam_white, 40.0F, 0.8F, 0.3F, 8.0F, 3.0F, 12.0F, 8.0F,
                150, 50, true, 60.0F, 40.0F);
        types[6] = new ParticleType(2, R.drawable.part_steam, 20.0F, 1.0F, 0.18F, 55.0F, 3.0F, 14.0F, 6.0F, 80,
                175, true, 10.0F, 0.0F);
        types[7] = new ParticleType(2, R.drawable.part_steam, 20.0F, 1.0F, 0.18F, 55.0F, 3.0F, 14.0F, 6.0F, 80,
                20, true, 10.0F, 0.0F);
        types[8] = new ParticleType(2, R.drawable.part_foam_white, 40.0F, 1.0F, 0.5F, 125.0F, 1.0F, 4.0F, 2.0F,
                150, 80, true, 5.0F, 1.0F);
        types[8].stretchAxis = 1;
        types[8].stretch = 3.0F;
        types[9] = new ParticleType(2, R.drawable.part_sakura, 1.4F, 4.5F, 0.8F, 160.0F, -30.0F, 3.0F, 2.0F,
                1200, 200, true, 5.0F, 5.0F);
        // lifeRange adds a random extra life of up to this amount on top of the type's base life.
        types[9].lifeRange = 1.0F;
        types[10] = new ParticleType(2, R.drawable.part_sakura, 0.5F, 3.5F, 0.8F, 40.0F, -8.0F, 3.0F, 2.0F,
                1200, 200, true, 5.0F, 5.0F);
        types[10].lifeRange = 1.0F;
        types[11] = new ParticleType(2, R.drawable.part_smoke, 30.0F, 1.4F, 0.2F, 2.0F, 0.0F, 6.0F, 8.0F, 150,
                80, false, 100.0F, 70.0F);
        types[12] = new ParticleType(3, R.drawable.part_flame_green, 20.0F, 0.9F, 0.2F, 2.0F, 0.0F, 6.0F, 8.0F,
                150, 60, false, 100.0F, 70.0F);
        types[13] = new ParticleType(2, R.drawable.part_sulfur, 16.0F, 1.0F, 0.15F, 12.0F, 0.0F, 8.0F, 8.0F, 80,
                50, false, 60.0F, 50.0F);
        types[14] = new ParticleType(3, R.drawable.part_flame, 25.0F, 0.8F, 0.8F, 6.0F, 2.0F, 2.0F, 4.0F, 150,
                120, true, -5.0F, -10.0F);
        types[15] = new ParticleType(3, R.drawable.part_flame, 10.0F, 0.7F, 0.8F, 0.5F, 1.0F, 3.0F, 5.0F, 150,
                255, true, -5.0F, -10.0F);
        types[16] = new ParticleType(3, R.drawable.part_flame, 35.0F, 0.7F, 0.8F, 35.0F, 0.5F, 6.0F, 5.0F, 300,
                160, true, -5.0F, -10.0F);
        types[17] = new ParticleType(3, R.drawable.part_flame_green, 10.0F, 0.4F, 0.6F, 0.5F, 2.0F, 3.0F, 3.0F,
                150, 120, true, -5.0F, -10.0F);
        types[18] = new ParticleType(3, R.drawable.part_flame_green, 10.0F, 0.55F, 0.6F, 0.5F, 2.0F, 3.5F, 3.5F,
                150, 120, true, -5.0F, -10.0F);
        types[19] = new ParticleType(3, R.drawable.part_flame, 5.0F, 0.3F, 0.3F, 0.25F, 0.5F, 2.5F, 1.0F, 150,
                120, true, -5.0F, -10.0F);
        types[20] = new ParticleType(3, R.drawable.part_light, 5.0F, 0.5F, 0.7F, 1.0F, 1.0F, 10.0F, 8.0F, 150,
                80, false, 0.0F, 0.0F);
        types[21] = new ParticleType(3, R.drawable.part_light_red, 5.0F, 0.5F, 0.6F, 1.0F, 1.0F, 20.0F, 10.0F,
                150, 80, false, 0.0F, 0.0F);
        types[22] = new ParticleType(0, R.drawable.part_koi_ccw, 1.17F, 2.5F, 0.7F, 35.0F, -35.0F, 15.0F, 8.0F,
                300, 220, false, 0.0F, 0.0F);
        // Orbit particles keep their speed but have their velocity turned to follow their
        // rotation, so spin steers them around an ellipse; type 22 is emitted with negative spin
        // and type 23 with positive.
        types[22].lifeRange = 0.4F;
        types[22].orbit = true;
        types[23] = new ParticleType(0, R.drawable.part_koi_cw, 0.93F, 4.7F, 0.7F, 35.0F, -35.0F, 15.0F, 8.0F,
                300, 220, false, 0.0F, 0.0F);
        types[23].lifeRange = 0.4F;
        types[23].orbit = true;
        types[24] = new ParticleType(1, R.drawable.part_firework_g, 5.0F, 3.0F, 0.45F, 17.5F, 25.0F, 2.1F, 2.1F,
                300, 255, true, 5.0F, 0.0F);
        types[24].damping = 0.9F;
        // A pivoted particle is rotated about pivotX/pivotY, scaled by 0.75, instead of about its
        // centre.
        types[24].pivoted = true;
        types[24].pivotX = -5.0F;
        types[24].pivotY = -1.5F;
        types[25] = new ParticleType(2, R.drawable.part_steam, 40.0F, 0.5F, 0.4F, 4.0F, 0.0F, 4.0F, 6.0F, 200,
                100, false, 0.0F, -200.0F);
        types[25].damping = 0.5F;
        types[26] = new ParticleType(2, R.drawable.part_smoke, 40.0F, 0.8F, 0.4F, 3.0F, 3.0F, 8.0F, 10.0F, 200,
                160, false, 0.0F, 30.0F);
        types[26].damping = 0.8F;
        // Type 27 is the dust burst spawned across a building by onBuildingTapped when no firework
        // is used.
        types[27] = new ParticleType(2, R.drawable.part_dust_build, 160.0F, 0.7F, 1.0F, 0.0F, 0.0F, 18.0F,
                28.0F, 70, 255, true, 100.0F, 150.0F);
        types[27].lifeRange = 0.2F;
        // Types 28 to 30 are the random bursts spawned by onDraw while spawnEnabled is set, type
        // 29 is also used for a non-instant upgrade, and type 31 replaces the random bursts in
        // eclipse mode.
        types[28] = new ParticleType(3, R.drawable.part_firework_r, 50.0F, 0.8F, 0.5F, 0.0F, 0.0F, 7.0F, 7.0F,
                210, 255, false, 0.0F, 600.0F);
        types[28].lifeRange = 0.5F;
        types[28].damping = 0.5F;
        types[29] = new ParticleType(3, R.drawable.part_firework_g, 50.0F, 0.8F, 0.5F, 0.0F, 0.0F, 5.0F, 7.0F,
                210, 255, false, 0.0F, 600.0F);
        types[29].lifeRange = 0.5F;
        types[29].damping = 0.5F;
        types[30] = new ParticleType(3, R.drawable.part_firework_b, 50.0F, 0.8F, 0.5F, 0.0F, 0.0F, 7.0F, 7.0F,
                210, 255, false, 0.0F, 600.0F);
        types[30].lifeRange = 0.5F;
        types[30].damping = 0.5F;
        types[31] = new ParticleType(3, R.drawable.part_soybean, 50.0F, 0.6F, 0.5F, 0.0F, 0.0F, 7.0F, 7.0F,
                1000, 255, false, 0.0F, 1200.0F);
        types[31].lifeRange = 0.5F;
        types[31].damping = 0.9F;
        PARTICLE_TYPES = types;
    }

    /**
     * Builds paints, gradients, sprite atlases and one empty particle list per type, reads the
     * eclipse preferences and device flags, and leaves needsLayout set so the first
     * updateLayoutSize picks a fit scale. BoardState.instance and UApp.instance must already
     * exist.
     */
    public GuildMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Shader.TileMode mode;
        // The gradients use map units because onDraw draws them after translating and scaling the
        // canvas.
        gradientSky = new LinearGradient(0.0F, -540.0F, 0.0F, 0.0F, -12487040, -10580329,
                mode = Shader.TileMode.CLAMP);
        gradientSkyDusk = new LinearGradient(0.0F, -540.0F, 0.0F, 0.0F, -3761846, -10580329, mode);
        gradientSkyNight = new LinearGradient(0.0F, -540.0F, 0.0F, 0.0F, -16777216, -10580329, mode);
        gradientGround = new LinearGradient(0.0F, 1080.0F, 0.0F, 1620.0F, -12427728, -13482203, mode);
        fillPaint = new Paint();
        strokePaint = new Paint();
        spritePaint = new Paint();
        tmpPoint = new Util.Point();
        tmpPointF1 = new PointF();
        tmpPointF2 = new PointF();
        tmpRectA = new RectF();
        tmpRectB = new RectF();
        tmpMatrix = new Matrix();
        scale = 1.0F;
        targetScale = 1.0F;
        tileSize = 60.0F;
        textScale = 1.0F;
        textSize = 26.0F;
        bitmapCache = new HashMap<>();
        isPreview = true;
        previewIndex = -1;
        selectedRect = new RectF();
        particleLists = new ArrayList[PARTICLE_TYPES.length];
        onRetryRunnable = new MapViewRunnable(this, 0);
        gkCallback = new PickListener(2, this);
        hkCallback = new PickListener2(2, this);
        invalidateRunnable = new MapViewRunnable(this, 1);
        az3Callback = null;
        touchCallback = new TouchCallback(0, this);
        invalidateLoop = new MapViewRunnable(this, 2);
        new Rect();
        new RectF();
        this.context = context;
        this.world = BoardState.instance;
        density = context.getResources().getDisplayMetrics().density;
        isTablet = UApp.instance.isTablet();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        eclipseUser = UApp.instance.getBoolPref("GU_ECLIPSE_USER", false);
        eclipseLite = UApp.instance.getBoolPref("GU_ECLIPSE_LITE", false);
        // Sprites are filtered but not anti-aliased; text paints use a serif face with subpixel
        // text, and strokePaint draws the outline that drawOutlinedText paints under the fill.
        spritePaint.setFilterBitmap(true);
        spritePaint.setAntiAlias(false);
        fillPaint.setFilterBitmap(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setSubpixelText(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setSubpixelText(true);
        Typeface typeface = Typeface.SERIF;
        fillPaint.setTypeface(typeface);
        strokePaint.setTypeface(typeface);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(-16777216);
        scroller = new Scroller(context);
        buildingSprites = new SpriteSheet();
        buildingSprites.load("atlas/buildings", false);
        decorSprites = new SpriteSheet();
        decorSprites.load("atlas/decor", false);
        lastFrameTime = System.currentTimeMillis();
        // Lists must exist before the first spawn or update, which index particleLists by type
        // without null checks.
        for (int i = 0; i < particleLists.length; i++) {
            particleLists[i] = new ArrayList<>();
        }
        PointF anchor = BoardState.anchorPoint;
        LayoutNode crank = BoardState.defaultStyle;
        // Distance between the anchor point and the crank position 7 units lower, at 0.75 scale,
        // e.g. raw offsets of 30 and 40 give 22.5 and 30, hence 37.5.
        float dx = (anchor.x - crank.x) * 0.75F;
        float dy = (anchor.y - (crank.y + 7.0F)) * 0.75F;
        diagonalLength = (float) Math.sqrt(dy * dy + dx * dx);
        needsLayout = true;
    }

    /**
     * Derives building.rate, the 0 to 1 progress of a moving building, from tripTime; unlocked
     * buildings get 0. An active building uses a cosine ease of tripTime over colIndex, so
     * tripTime equal to colIndex gives 1 and 0 gives 0. Otherwise rate is (tripTime / rowIndex)
     * raised to building.scale, e.g. 1500 of 3000 with scale 2 gives 0.25.
     */
    public static void updateBuildingProgress(Building building) {
        float progress;
        if (building.locked) {
            int level = building.tripTime;
            progress = building.active
                    ? 0.5F - (float) (Math.cos((float) level / building.colIndex * 3.141592653589793) * 0.5)
                    : (float) Math.pow((float) level / building.rowIndex, building.scale);
        } else {
            progress = 0.0F;
        }
        building.rate = progress;
    }

    /**
     * Moves a base position toward the building's destination by its rate. When active it heads
     * for targetPoint, with y following rate^5 so it lags and catches up near the end; otherwise
     * it heads for basePoint with linear y and x that is linear, or squared when isTrain() is
     * true.
     */
    public static void applyBuildingOffset(Building building, PointF pointF) {
        if (building.active) {
            float x = pointF.x;
            PointF target = building.targetPoint;
            float dx = target.x - building.baseX;
            float rate = building.rate;
            pointF.x = dx * rate + x;
            float y = pointF.y;
            pointF.y = (target.y - building.baseY) * (float) Math.pow(rate, 5.0) + y;
            return;
        }
        if (building.isTrain()) {
            float x = pointF.x;
            pointF.x = (building.basePoint.x - building.baseX) * (float) Math.pow(building.rate, 2.0) + x;
        } else {
            float x = pointF.x;
            pointF.x = (building.basePoint.x - building.baseX) * building.rate + x;
        }
        float y = pointF.y;
        pointF.y = (building.basePoint.y - building.baseY) * building.rate + y;
    }

    /**
     * Returns an extra badge icon for type 22 buildings from the active dialog's auto-run effect,
     * or 0 for none; state -1 takes precedence over the alert flag.
     */
    public static int iconForBuilding(Building building) {
        if (building.typeId == 22) {
            BaseLevel baseLevel = BoardState.instance.activeDialog;
            if (baseLevel != null) {
                ChargeEffect chargeEffect = baseLevel.getAutoRun();
                if (chargeEffect != null) {
                    if (chargeEffect.state == -1) {
                        return R.drawable.itm_autonomous;
                    }
                    if (chargeEffect.alert) {
                        return R.drawable.itm_exclamation;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Vertical badge bob of 1 - 2 sin(2 pi t / 2000), ranging from -1 to 3 map units over 2
     * seconds; at t = 500 it is -1, which places the badge highest because lift is added to its
     * bottom.
     */
    public static float pulseValue(long time) {
        return 1.0F - (float) Math.sin(time % 2000L / 2000.0 * 3.141592653589793 * 2.0) * 2.0F;
    }

    /**
     * Squashes a rect's top edge for the tap animation. wave is 1 at progress 0 and 1 and drops to
     * 0 where progress^0.4 is 0.5, about progress 0.18. The top is blended by wave between a
     * lowered edge, 30 or 40 units down but not below the vertical middle, and its current value.
     */
    public static void applyWave(RectF rectF, float progress, boolean small) {
        float wave = (float) (Math.cos(Math.pow(progress, 0.4000000059604645) * 2.0 * 3.141592653589793) * 0.5)
                + 0.5F;
        float top = rectF.top;
        rectF.top = MathUtil2.lerp(Math.min((rectF.bottom + top) * 0.5F, top + (small ? 30 : 40)), rectF.top, wave);
    }

    /**
     * Spawns one burst of particleType.amount particles at a point, doing nothing in preview. Each
     * gets a random heading, a speed of 63 to 126 (60 to 120 scaled by 1.05) plus a fixed 225
     * upward, and a random size and life. eclipseMode triples the speed and adds a spin of 100 to
     * 459 degrees whose sign follows the horizontal direction.
     */
    public final void spawnParticles(int type, float x, float y) {
        if (!isPreview) {
            Random random = UApp.instance.random;
            ParticleType particleType = PARTICLE_TYPES[type];
            ArrayList list = particleLists[type];
            for (int n = 0; n < particleType.amount; n++) {
                Particle particle = new Particle();
                particle.x = x;
                particle.y = y;
                particle.rotation = random.nextInt(360);
                double radians = particle.rotation * 0.01745329F;
                float cos = (float) Math.cos(radians);
                float sin = (float) Math.sin(radians);
                float speed = (random.nextFloat() * 60.0F + 60.0F) * 1.4F * 0.75F;
                if (eclipseMode) {
                    int sign = cos < 0.0F ? -1 : 1;
                    particle.spin = (random.nextInt(360) + 100) * sign;
                    speed *= 3.0F;
                }
                particle.x = x;
                particle.y = y;
                particle.velocityX = cos * speed;
                particle.velocityY = sin * speed - 225.0F;
                float sizeMin = particleType.sizeMin;
                particle.size = (random.nextFloat() * particleType.sizeRange + sizeMin) * 0.75F;
                float life = particleType.life;
                particle.invLife = 1.0F / (particle.life = random.nextFloat() * particleType.lifeRange + life);
                list.add(particle);
            }
        }
    }

    /**
     * Advances particles by elapsedMs: first lets cloud and building emitters add particles, then
     * integrates every live particle of every type and removes those whose life runs out. Returns
     * true while any particle remains, which keeps onDraw at vsync rate; in preview it does
     * nothing and returns false.
     */
    public final boolean updateParticles(int elapsedMs) {
        if (!isPreview) {
            float seconds = elapsedMs * 0.001F;
            SpritePlacement[] clouds = BoardState.clouds;
            if (clouds != null) {
                spawnEmitters(clouds, null, seconds);
            }
            // Buildings whose canBeUpgraded() is true run no emitters, matching drawBuilding,
            // which draws nothing for them.
            for (Building building : world.cells) {
                if (!building.canBeUpgraded()) {
                    SpritePlacement[] emitters = building.emitters;
                    if (emitters != null) {
                        spawnEmitters(emitters, building, seconds);
                    }
                }
            }
            int alive = 0;
            for (int t = 0; t < particleLists.length; t++) {
                ParticleType particleType = PARTICLE_TYPES[t];
                // Each type ages at timeScale times real time, so timeScale 2 ages twice as fast;
                // the damping factor is computed once per type per update, e.g. 0.5^0.05 is about
                // 0.966.
                float step = particleType.timeScale * seconds;
                ArrayList list = particleLists[t];
                float damping = particleType.damping;
                float decay;
                if (damping == 0.0F) {
                    decay = 1.0F;
                } else {
                    decay = (float) Math.pow(damping, step);
                }
                int n = 0;
                // Index loop because removal shifts later items down; n advances only when the
                // particle survives.
                while (n < list.size()) {
                    Particle particle = (Particle) list.get(n);
                    if ((particle.life -= step) <= 0.0F) {
                        list.remove(n);
                        continue;
                    }
                    float vx;
                    float vy;
                    // Orbit types keep the elliptical speed sqrt(vx^2 + 4 vy^2) but point the
                    // velocity along the rotation with y halved, so velocity turns with spin
                    // around an ellipse twice as wide as tall.
                    if (particleType.orbit) {
                        double radians = particle.rotation * 0.01745329F;
                        float cos = (float) Math.cos(radians);
                        float sin = (float) Math.sin(radians);
                        float oldVx = particle.velocityX;
                        float oldVy = particle.velocityY;
                        float speed = (float) Math.sqrt(oldVy * oldVy * 4.0F + oldVx * oldVx);
                        vx = cos * speed;
                        particle.velocityX = vx;
                        vy = sin * speed * 0.5F;
                        particle.velocityY = vy;
                    } else {
                        float ax = particleType.accelX * step;
                        // mirrorAccel makes the x acceleration follow the sign of the current x
                        // velocity, e.g. a particle moving left is pushed further left by a
                        // positive accelX.
                        if (particleType.mirrorAccel) {
                            ax *= Math.signum(particle.velocityX);
                        }
                        float ay = particleType.accelY * step;
                        vx = ax + particle.velocityX;
                        particle.velocityX = vx;
                        vy = ay + particle.velocityY;
                        particle.velocityY = vy;
                    }
                    // Explicit Euler step; damping is applied after the move, so it first affects
                    // the next step's motion.
                    particle.x = vx * step + particle.x;
                    particle.y = vy * step + particle.y;
                    if (decay != 1.0F) {
                        particle.velocityX = vx * decay;
                        particle.velocityY = vy * decay;
                    }
                    float angle = particle.rotation;
                    particle.rotation = particle.spin * step + angle;
                    n++;
                }
                alive += list.size();
            }
            return alive > 0;
        }
        return false;
    }

    /**
     * Stores the view size, recomputes half sizes and pan bounds for the current scale and, when
     * needsLayout is set, chooses a fitting target scale, applies it through refreshLayout and
     * restores the saved map point at the centre. It ends with clampScroll so scroll and
     * visible-rectangle fields match; with zero width or usable height it stops after storing the
     * sizes.
     */
    public final void updateLayoutSize() {
        viewWidth = getWidth();
        int height = (viewHeight = getHeight()) - (isPreview ? 0 : bottomInset);
        mapTop = height;
        int width = viewWidth;
        if (width > 0 && height > 0) {
            float currentScale = scale;
            int halfW = halfWidth = width / 2;
            int halfH = halfHeight = height / 2;
            // Bounds use the current scale; when the relayout below changes the scale, its nested
            // updateLayoutSize recomputes them.
            minPanX = (int) (currentScale * 1920.0F) - halfW;
            minPanY = (int) (currentScale * 1080.0F) - halfH;
            // needsLayout is cleared before refreshLayout so its nested updateLayoutSize skips
            // this branch; relayoutBusy blocks re-entry as well.
            if (!relayoutBusy && needsLayout) {
                needsLayout = false;
                relayoutBusy = true;
                float fitX = width / 1920.0F;
                float fitY = height / 1080.0F;
                // Normally the larger fit scale is taken so the map covers the view; a tablet view
                // that is only slightly taller in ratio (fitY under 1.112 times fitX) fits the
                // width instead. E.g. 2000 by 1000 gives fitX 1.042 and fitY 0.926, so 1.042 is
                // chosen.
                if (fitY > fitX && UApp.instance.isTablet() && fitY / fitX < 1.112F) {
                    targetScale = fitX;
                } else {
                    targetScale = Math.max(fitX, fitY);
                }
                refreshLayout();
                // downPanX/downPanY are in map units, so multiplying by the new scale puts that
                // same map point at the view centre.
                if (hasDownPan) {
                    panX = downPanX * scale;
                    panY = downPanY * scale;
                    hasDownPan = false;
                }
                relayoutBusy = false;
            }
            clampScroll();
        }
    }

    /**
     * Clamps panX/panY to their bounds, or centres the map on an axis where the scaled map is
     * smaller than the view, then derives scrollX/scrollY and the visible map rectangle. E.g.
     * width 1000 at scale 0.5: minPanX is 460, 460 - 500 <= 0, so panX is 480, scrollX is -20 and
     * the map has a 20 pixel margin on each side.
     */
    public final void clampScroll() {
        int maxX = minPanX;
        int halfW = halfWidth;
        panX = maxX - halfW <= 0 ? (maxX + halfW) * 0.5F : MathUtil2.clampFloat(panX, halfW, maxX);
        int maxY = minPanY;
        int halfH = halfHeight;
        if (maxY - halfH <= 0) {
            panY = (maxY + halfH) * 0.5F;
        } else {
            panY = MathUtil2.clampFloat(panY, halfH, maxY);
        }
        int width = viewWidth;
        int left = scrollX = (int) (panX - width / 2);
        // Vertical scroll centres on mapTop, the usable height, while viewBottom spans the full
        // viewHeight so sprites under the inset are still drawn.
        int top = scrollY = (int) (panY - mapTop / 2);
        float inverse = 1.0F / scale;
        float visibleLeft = viewLeft = left * inverse;
        float visibleTop = viewTop = top * inverse;
        viewRight = width * inverse + visibleLeft;
        viewBottom = viewHeight * inverse + visibleTop;
    }

    /**
     * Starts the floating-badge animation: 900 ms, or 2000 ms with longTimer, keeping icon, count
     * and recipe for drawing. selectedFlag is forced off when locked is set. The badge anchor is
     * computed once here in mode 4, including the building's current motion when it is active.
     */
    public final void setSelectedBuilding(Building building, int icon, int cost, boolean active, boolean longTimer,
            boolean flag, boolean locked, Item2 recipe) {
        selectedBuilding = building;
        int duration = longTimer ? 2000 : 900;
        selectedTimerMax = duration;
        selectedTimer = duration;
        selectedLevel = icon;
        selectedInfo = recipe;
        selectedCost = cost;
        selectedActive = active;
        selectedLocked = locked;
        selectedFlag = !locked && flag;
        RectF rectF = tmpRectA;
        computeBuildingRect(building, true, false, -1, rectF, false, null, building.active, 4);
        selectedRect.set(rectF);
    }

    /**
     * Starts the visual response after finishUpgrade; upgrade is the priceIndex read before that
     * call, 0 meaning none. A non-instant upgrade spawns a firework burst and sets selectedAbove;
     * an instant one sets pendingEclipse. Otherwise dust is spawned across the building rect,
     * joined with the previous-stage rect when there is one. A sound plays through tutorialHost if
     * set.
     */
    public final void onBuildingTapped(Building building, int upgrade) {
        boolean upgraded = upgrade != 0;
        boolean instant = upgraded && building.upgradeAt(upgrade).instant;
        // A hasUpgrade building reaching stage 1 without an upgrade starts an active trip:
        // tripTime begins at colIndex, which makes rate 1, and onDraw counts it down so rate eases
        // to 0.
        if (building.hasUpgrade && !upgraded && building.targetPoint != null) {
            int duration = building.colIndex;
            if (duration > 0 && building.stage == 1) {
                building.active = true;
                building.locked = true;
                building.tripTime = duration;
                updateBuildingProgress(building);
            }
        }
        setSelectedBuilding(building, R.drawable.itm_arrow_up, 0, true, false, false, false, null);
        selectedAbove = upgraded && !instant;
        pendingEclipse = upgraded && instant;
        int preview;
        if (upgraded) {
            preview = -1;
        } else {
            // Without an upgrade the previous stage's sprite is kept for the crossfade, using
            // stage index 0 when the building is itself at stage 0.
            int stage = building.stage;
            preview = building.spriteFor(stage == 0 ? 0 : stage - 1);
        }
        previewIndex = preview;
        if (building.hasUpgrade) {
            building.hidden = false;
        }
        boolean fireworks = selectedAbove;
        if (!isPreview) {
            RectF rectF = tmpRectA;
            computeBuildingRect(building, true, false, -1, rectF, false, null, true, 2);
            if (fireworks) {
                spawnParticles(29, rectF.centerX(), rectF.centerY() - 30.0F);
            } else {
                if (preview != -1) {
                    RectF previous = tmpRectB;
                    computeBuildingRect(building, true, true, preview, previous, false, null, false, 2);
                    rectF.union(previous);
                }
                Random random = UApp.instance.random;
                ParticleType particleType = PARTICLE_TYPES[27];
                ArrayList list = particleLists[27];
                float width = rectF.width();
                float height = rectF.height() * 0.4F;
                float centerX = rectF.centerX();
                // Dust starts in the lower 40 percent of the rect, moves sideways at 36 to 60 in a
                // random direction and upward at 6.75 to 67.5, and spins in a direction set by the
                // half it starts in.
                for (int n = 0; n < particleType.amount; n++) {
                    Particle particle = new Particle();
                    float left = rectF.left;
                    particle.x = random.nextFloat() * width + left;
                    particle.y = rectF.bottom - random.nextFloat() * height;
                    boolean leftSide = particle.x < centerX;
                    float direction = random.nextInt(2) > 0 ? -1 : 1;
                    particle.velocityX = (random.nextFloat() * 0.4F + 0.6F) * direction * 80.0F * 0.75F;
                    particle.velocityY = (random.nextFloat() * 0.9F + 0.1F) * -1.0F * 90.0F * 0.75F;
                    float sizeMin = particleType.sizeMin;
                    particle.size = (random.nextFloat() * particleType.sizeRange + sizeMin) * 0.75F;
                    particle.rotation = random.nextInt(360);
                    int sign = leftSide ? -1 : 1;
                    particle.spin = (random.nextInt(150) + 100) * sign;
                    float life = particleType.life;
                    particle.invLife = 1.0F / (particle.life = random.nextFloat() * particleType.lifeRange + life);
                    list.add(particle);
                }
            }
        }
        if (tutorialHost != null) {
            tutorialHost.playSound(R.raw.last_touch, true);
        }
    }

    /**
     * Limits a zoom to [min, max]. min shows the whole map (the smaller fit scale), or 1 before
     * the view has a size; max is 3.5 or 2.6 on phones and 2.8 or 2.1 on tablets for portrait or
     * landscape, then held between 1.2 and 2.5 times the cover scale and raised to min if smaller.
     * NaN yields min. E.g. a 2000 by 1000 phone view: min 0.926, cover 1.042, max 2.6.
     */
    public final float clampZoom(float zoom) {
        int width = getWidth();
        int height = getHeight();
        int usableHeight = height - (isPreview ? 0 : bottomInset);
        boolean portrait = width <= 0 || usableHeight <= 0 || usableHeight > width;
        float min;
        if (width > 0 && usableHeight > 0) {
            min = Math.min(width / 1920.0F, usableHeight / 1080.0F);
        } else {
            min = 1.0F;
        }
        float max;
        if (portrait) {
            max = isTablet ? 2.8F : 3.5F;
        } else {
            max = isTablet ? 2.1F : 2.6F;
        }
        if (width > 0 && usableHeight > 0) {
            float fill = Math.max(width / 1920.0F, usableHeight / 1080.0F);
            max = MathUtil2.clampFloat(max, 1.2F * fill, fill * 2.5F);
        }
        if (max < min) {
            max = min;
        }
        if (Float.isNaN(zoom)) {
            return min;
        }
        return MathUtil2.clampFloat(zoom, min, max);
    }

    /**
     * Draws one building, or with attached set the building stacked on another, which gets only
     * its base sprite. The order is background slots, slotC, the fading previous stage, the body
     * (plain, mirrored, caravan wagons or the airship with wheels, crank, linkage and carts), the
     * level sprite, click-box overlays and the rotating slotB piece. Press shift, idle bobbing and
     * the tap intro squash and fade are applied to the body rect.
     */
    public final void drawBuilding(Canvas canvas, Building building, long time, boolean attached) {
        if (!building.canBeUpgraded()) {
            float density = this.density;
            Paint paint = spritePaint;
            RectF rectF = tmpRectA;
            if (attached) {
                if (building.stage == 0) {
                    return;
                }
            } else {
                LayoutNode[] slots = building.slots;
                if (slots != null) {
                    for (LayoutNode slot : slots) {
                        computeBuildingRect(building, false, false, slot.sprite, rectF, false, slot, false, 0);
                        drawSprite(canvas, slot.sprite, rectF);
                    }
                }
                LayoutNode slotC = building.slotC;
                // slotC is drawn once built; during its stage-1 intro it squashes and fades in,
                // and while pressed it sinks 2 dp on screen, halved without a timer, divided by
                // scale to get map units.
                if (slotC != null && building.stage > 0) {
                    computeBuildingRect(building, false, false, slotC.sprite, rectF, false, slotC, false, 0);
                    int alpha;
                    if (building == selectedBuilding && selectedActive) {
                        if (building.stage == 1) {
                            float progress = getIntroProgress();
                            applyWave(rectF, progress, selectedAbove);
                            alpha = MathUtil2.clampInt((int) (progress * 1.5F * 255.0F), 0, 255);
                            paint.setAlpha(alpha);
                        } else {
                            alpha = 255;
                        }
                    } else {
                        if (building == pressedBuilding && !isDragging && !isScaling && !touchedBuilding
                                && (building.owned != 0 || building.hasTimer())) {
                            float shift = density * 2.0F / scale;
                            if (!building.hasTimer()) {
                                shift *= 0.5F;
                            }
                            rectF.top += shift;
                            rectF.bottom += shift;
                        }
                        alpha = 255;
                    }
                    drawSprite(canvas, building.slotC.sprite, rectF);
                    if (alpha != 255) {
                        paint.setAlpha(255);
                    }
                }
            }
            if (!attached) {
                // For hasUpgrade buildings with a timer, the body and later parts are drawn only
                // while locked and outside preview.
                if (building.hasUpgrade && building.hasTimer() && (isPreview || !building.locked)) {
                    return;
                }
                // Fades the previous-stage sprite out as the new one fades in: alpha (1 -
                // progress) * 1.5 * 255, so it is gone once progress passes 2/3.
                if (building == selectedBuilding && selectedActive && !selectedAbove && !pendingEclipse) {
                    int preview = previewIndex;
                    if (preview != -1) {
                        computeBuildingRect(building, true, true, preview, rectF, false, null, false, 1);
                        float progress = getIntroProgress();
                        applyWave(rectF, progress, false);
                        int fade = MathUtil2.clampInt((int) ((1.0F - progress) * 1.5F * 255.0F), 0, 255);
                        if (fade > 0) {
                            paint.setAlpha(fade);
                            drawSprite(canvas, previewIndex, rectF);
                        }
                    }
                }
            }
            int sprite;
            if (attached) {
                sprite = building.baseSprite;
            } else {
                sprite = building.currentSprite();
            }
            if (sprite != -1) {
                computeBuildingRect(building, !attached, false, sprite, rectF, false, null, true, 1);
                float bob;
                // A pressed, idle building sinks 2 dp; otherwise a built building bobs by up to
                // 1.5 map units on a sine of period bobPeriod ms shifted by bobPhase. bob is
                // reused for slotB so that part moves with the body.
                if (building == pressedBuilding && !isDragging && !isScaling && !touchedBuilding
                        && (building != selectedBuilding || !selectedActive) && !building.locked) {
                    bob = density * 2.0F / scale;
                    rectF.top += bob;
                    rectF.bottom += bob;
                } else {
                    int period = building.bobPeriod;
                    if (period != 0 && !isPreview && building.stage > 0) {
                        bob = (float) Math.sin((double) ((building.bobPhase + time) % period) / period
                                * 3.141592653589793 * 2.0) * 1.5F;
                        rectF.top += bob;
                        rectF.bottom += bob;
                    } else {
                        bob = 0.0F;
                    }
                }
                // Fade-in alpha is progress * 1.5 * 255, reaching full at progress 2/3; it is
                // skipped for firework and instant upgrades, which stay opaque.
                if (building == selectedBuilding && selectedActive && (!attached || building.stage == 1)) {
                    float progress = getIntroProgress();
                    if (!building.isCaravan() || building.stage <= 0) {
                        applyWave(rectF, progress, selectedAbove);
                    }
                    if (!selectedAbove && !pendingEclipse) {
                        paint.setAlpha(MathUtil2.clampInt((int) (progress * 1.5F * 255.0F), 0, 255));
                    }
                }
                if (attached) {
                    drawSprite(canvas, sprite, rectF);
                    paint.setAlpha(255);
                    return;
                }
                // With a levelBadge the level sprite is drawn before the body, behind it; without
                // one it is drawn after the body further down.
                if (building.stage == 0 && building.levelBadge != 0) {
                    drawBuildingLevel(canvas, building, rectF);
                }
                boolean caravan = building.isCaravan();
                SpriteSheet spriteSheet = buildingSprites;
                Util.Point point = tmpPoint;
                RectF part = tmpRectB;
                boolean flipped;
                // Caravan wagons, one per stage, laid out from PATH_OFFSETS. When hidden the
                // canvas is mirrored about x = 0, so x values are negated and culling is done by
                // hand against the negated edges.
                if (caravan && building.stage > 0) {
                    if (building.hidden) {
                        canvas.save();
                        canvas.scale(-1.0F, 1.0F);
                    }
                    // shiftX is the wagon's offset from the rect: its 40-unit column spacing plus
                    // the travel, capped at column * 37. E.g. column 2 with travel 100 gives 74 +
                    // 80 = 154.
                    float travel = -(building.basePoint.x - building.baseX) * building.rate;
                    int count = building.stage;
                    for (int n = 0; n < count; n++) {
                        Util.Point offset = PATH_OFFSETS[building.stage - 1][n];
                        int column = offset.x;
                        float rise = offset.y;
                        float columnF = column;
                        float spacing = columnF * 40.0F;
                        float shiftX = Math.min(travel, columnF * 37.0F) + spacing;
                        // Rise of wagons past the first column fades linearly to 0 as travel goes
                        // from (column - 0.75) * 77 to 40 units beyond, e.g. column 1 from 19.25
                        // to 59.25.
                        if (column > 0) {
                            rise *= 1.0F - MathUtil2.clampFloat((travel - (columnF - 0.75F) * 77.0F) / 40.0F, 0.0F,
                                    1.0F);
                        }
                        int frame;
                        // While locked, the frame steps through 8 sprites for every 8 / 0.18,
                        // about 44, units of travel - shiftX + spacing; adding 800 keeps the
                        // modulo non-negative for negative distances, and the mirrored case runs
                        // the cycle backwards. Otherwise the wagon shows frame sprite + 2.
                        if (building.locked) {
                            int step = ((int) ((travel - shiftX + spacing + 0.5F) * 0.18F) + 800) % 8;
                            int direction;
                            if (building.hidden) {
                                direction = (10 - step) % 8;
                            } else {
                                step += 2;
                                direction = step % 8;
                            }
                            frame = sprite + direction;
                        } else {
                            frame = sprite + 2;
                        }
                        spriteSheet.getFrameOffset(frame, point);
                        float offsetX = point.x * 0.75F;
                        float offsetY = point.y * 0.75F;
                        spriteSheet.getFrameSize(frame, point);
                        float frameWidth = point.x * 0.75F;
                        float frameHeight = point.y * 0.75F;
                        part.bottom = (part.top = rectF.top - offsetY + rise) + frameHeight;
                        if (building == selectedBuilding && selectedActive) {
                            applyWave(part, getIntroProgress(), selectedAbove);
                        }
                        if (building.hidden) {
                            float left = -rectF.right - shiftX + offsetX;
                            part.left = left;
                            float right = part.right = left + frameWidth;
                            if (!(-left < viewLeft) && !(-right > viewRight) && !(part.bottom < viewTop)
                                    && !(part.top > viewBottom)) {
                                spriteSheet.draw(canvas, frame, part, paint);
                            }
                        } else {
                            part.right = (part.left = rectF.left + shiftX - offsetX) + frameWidth;
                            drawSprite(canvas, frame, part);
                        }
                    }
                    if (building.hidden) {
                        canvas.restore();
                    }
                    flipped = false;
                } else {
                    float pivot;
                    // A hidden building is mirrored about its centre plus offsetX2 * 0.75;
                    // computeBuildingRect shifts badge and hit rects by twice that offset to
                    // match, and the canvas is restored at the end of the method.
                    if (building.hidden) {
                        canvas.save();
                        pivot = rectF.centerX() + building.offsetX2 * 0.75F;
                        canvas.scale(-1.0F, 1.0F, pivot, 0.0F);
                        flipped = true;
                    } else {
                        pivot = 0.0F;
                        flipped = false;
                    }
                    // Airship assembly: at stage 0 the body and, once progressStage() is positive,
                    // the front wheels; later the rear wheels, offset body, front wheels,
                    // creature, crank whose pin turns with the front wheel, linkage lines and
                    // pending carts.
                    if (building.isAirship()) {
                        if (building.stage == 0) {
                            drawSpriteFlipped(canvas, sprite, rectF, building.hidden, pivot);
                            if (building.progressStage() > 0) {
                                float centerX = rectF.centerX();
                                PointF origin = BoardState.originPoint;
                                float wheelX = origin.x * 0.75F + centerX;
                                float bottom = rectF.bottom;
                                drawSpriteChain(canvas, building, wheelX, origin.y * 0.75F + bottom, pivot,
                                        (LayoutNode[]) building.stats.frontWheels, false);
                            }
                        } else {
                            // Wheels turn while locked outside preview; drawSpriteChain returns
                            // the first front wheel's angle, which drives the crank pin.
                            boolean spin = !isPreview && building.locked;
                            float centerX = rectF.centerX();
                            drawSpriteChain(canvas, building, centerX, rectF.bottom, pivot,
                                    (LayoutNode[]) building.stats.wheels, spin);
                            LayoutNode body = (LayoutNode) building.stats.body;
                            float bodyX = body.x * 0.75F;
                            float bodyY = body.y * 0.75F;
                            part.left = rectF.left + bodyX;
                            part.right = rectF.right + bodyX;
                            part.top = rectF.top + bodyY;
                            part.bottom = rectF.bottom + bodyY;
                            boolean bodyVisible = drawSpriteFlipped(canvas, sprite, part, building.hidden, pivot);
                            float wheelAngle = drawSpriteChain(canvas, building, centerX, rectF.bottom, pivot,
                                    (LayoutNode[]) building.stats.frontWheels, spin);
                            if (bodyVisible) {
                                if (!isPreview) {
                                    LayoutNode creature = BoardState.bigCreatureSprite;
                                    spriteSheet.getFrameSize(creature.sprite, point);
                                    float creatureWidth = point.x * 0.75F;
                                    float creatureHeight = point.y * 0.75F;
                                    part.right = (part.left = creature.x * 0.75F + centerX - creatureWidth * 0.5F)
                                            + creatureWidth;
                                    float bottom = rectF.bottom;
                                    part.top = (part.bottom = creature.y * 0.75F + bottom) - creatureHeight;
                                    drawSpriteFlipped(canvas, creature.sprite, part, building.hidden, pivot);
                                }
                                LayoutNode crank = BoardState.defaultStyle;
                                spriteSheet.getFrameSize(crank.sprite, point);
                                float crankWidth = point.x * 0.75F;
                                float crankHeight = point.y * 0.75F;
                                float crankX = crank.x * 0.75F + centerX;
                                float bottom = rectF.bottom;
                                float crankY = crank.y * 0.75F + bottom;
                                // The pin sits 5.25 units from the crank centre at the wheel
                                // angle, e.g. 90 degrees puts it 5.25 units to the left.
                                double radians = (float) (wheelAngle * 3.141592653589793 / 180.0);
                                float dx = -(float) Math.sin(radians) * 5.25F;
                                float dy = (float) Math.cos(radians) * 5.25F;
                                float pinX = crankX + dx;
                                float pinY = crankY + dy;
                                float crankLeft = pinX - crankWidth * 0.5F;
                                part.left = crankLeft;
                                part.right = crankLeft + crankWidth;
                                part.top = (part.bottom = crankHeight * 0.5F + pinY) - crankHeight;
                                drawSpriteFlipped(canvas, crank.sprite, part, building.hidden, pivot);
                                // The joint is placed sqrt(R^2 - dy^2) to the right of the pin at
                                // the fixed anchor height, with R = diagonalLength, and lines join
                                // pin, joint and cornerPointB.
                                if (!isPreview) {
                                    float radius = diagonalLength;
                                    float jointX = pinX + (float) Math.sqrt(radius * radius - dy * dy);
                                    float rectBottom = rectF.bottom;
                                    float jointY = BoardState.anchorPoint.y * 0.75F + rectBottom;
                                    Paint linePaint = fillPaint;
                                    linePaint.setColor(-9408400);
                                    linePaint.setStrokeWidth(1.4F);
                                    canvas.drawLine(pinX, pinY, jointX, jointY, linePaint);
                                    PointF corner = BoardState.cornerPointB;
                                    canvas.drawLine(jointX, jointY, corner.x * 0.75F + centerX,
                                            rectF.bottom + corner.y * 0.75F, linePaint);
                                    LayoutNode joint = BoardState.anchorNode;
                                    spriteSheet.getFrameSize(joint.sprite, point);
                                    float jointWidth = point.x * 0.75F;
                                    float jointHeight = point.y * 0.75F;
                                    part.right = (part.left = jointX - jointWidth * 0.5F) + jointWidth;
                                    part.top = (part.bottom = jointHeight * 0.5F + (joint.y * 0.75F + jointY))
                                            - jointHeight;
                                    drawSpriteFlipped(canvas, joint.sprite, part, building.hidden, pivot);
                                }
                            }
                            // While not active, one cart is drawn per entry of
                            // BoardState.instance.pending, using the palette entry it indexes and
                            // the effectScales offset at the same position.
                            if (!building.active) {
                                for (int n = 0; n < BoardState.instance.pending.size(); n++) {
                                    Item2 cart = BoardState.palettes[
                                            ((Integer) BoardState.instance.pending.get(n)).intValue()];
                                    float cartX = BoardState.effectScales[n] * 0.75F + rectF.centerX();
                                    float bottom1 = rectF.bottom;
                                    LayoutNode[] wheels = (LayoutNode[]) cart.wheels;
                                    LayoutNode cartBody = (LayoutNode) cart.body;
                                    drawSpriteChain(canvas, building, cartX, bottom1, pivot, wheels, spin);
                                    spriteSheet.getFrameSize(cartBody.sprite, point);
                                    float cartWidth = point.x * 0.75F;
                                    float cartHeight = point.y * 0.75F;
                                    part.right = (part.left = cartBody.x * 0.75F + cartX - cartWidth * 0.5F)
                                            + cartWidth;
                                    float bottom2 = rectF.bottom;
                                    part.top = (part.bottom = cartBody.y * 0.75F + bottom2) - cartHeight;
                                    drawSpriteFlipped(canvas, cartBody.sprite, part, building.hidden, pivot);
                                }
                            }
                        }
                    } else {
                        drawSpriteFlipped(canvas, sprite, rectF, building.hidden, pivot);
                    }
                }
                if (building.stage == 0 && building.levelBadge == 0) {
                    drawBuildingLevel(canvas, building, rectF);
                }
                paint.setAlpha(255);
                // Click-box overlays appear from their minStage on; for type 29 at stage 0 they
                // instead need a market whose last value is non-zero.
                LayoutNode[] overlays = building.clickBoxes;
                if (overlays != null) {
                    for (LayoutNode overlay : overlays) {
                        if (building.typeId == 29 && building.stage == 0) {
                            Market market = building.market;
                            if (market == null || market.valueAt(((Integer[]) market.values).length - 1) == 0) {
                                continue;
                            }
                        } else if (building.stage < overlay.minStage) {
                            continue;
                        }
                        computeBuildingRect(building, false, false, overlay.sprite, rectF, false, overlay, true, 0);
                        drawSprite(canvas, overlay.sprite, rectF);
                    }
                }
                // slotB is a rotating part, replaced from stage 2 by slotBAlt when present. It
                // turns at spinSpeed turns per second from its base angle; when paused it is
                // instead drawn twice with vertical scales sin(angle) and sin(angle + 90), which
                // looks like flipping.
                LayoutNode slotB = building.slotB;
                if (slotB != null) {
                    int stage = building.stage;
                    if (stage > 0) {
                        LayoutNode node = building.slotBAlt;
                        if (node == null || stage < 2) {
                            node = slotB;
                        }
                        int nodeSprite = node.sprite;
                        int baseAngle = node.angle;
                        computeBuildingRect(building, false, false, node.sprite, part, false, node, true, 0);
                        part.top += bob;
                        part.bottom += bob;
                        // Animation runs outside preview when not paused or while locked; a
                        // non-zero base angle alone still needs the canvas transform.
                        boolean animate = !isPreview && (!building.paused || building.locked);
                        boolean transform = animate || baseAngle != 0;
                        if (transform) {
                            canvas.save();
                            if (!isPreview && building == selectedBuilding && selectedActive) {
                                float progress = getIntroProgress();
                                // Vertical scale is wave * 0.5 + 0.5 with the applyWave curve, so
                                // the part shrinks to half height about its bottom at the squash's
                                // deepest point.
                                canvas.scale(1.0F,
                                        ((float) (Math.cos(Math.pow(progress, 0.4000000059604645) * 2.0
                                                * 3.141592653589793) * 0.5) + 0.5F) * 0.5F + 0.5F,
                                        0.0F, part.bottom);
                                if (building.stage == 1) {
                                    paint.setAlpha(MathUtil2.clampInt((int) (progress * 1.5F * 255.0F), 0, 255));
                                }
                            }
                            float angle = baseAngle;
                            if (animate) {
                                angle = (float) ((time * 0.0010000000474974513 * 360.0 * node.spinSpeed + angle)
                                        % 360.0);
                            }
                            if (building.paused) {
                                float flipScale = (float) Math.sin(angle * 3.141592653589793 / 180.0);
                                canvas.save();
                                canvas.scale(1.0F, flipScale, 0.0F, part.centerY());
                                drawSprite(canvas, nodeSprite, part);
                                canvas.restore();
                                canvas.scale(1.0F, (float) Math.sin((angle + 90.0F) * 3.141592653589793 / 180.0),
                                        0.0F, part.centerY());
                            } else {
                                canvas.rotate(angle, part.centerX(), part.centerY());
                            }
                        }
                        drawSprite(canvas, nodeSprite, part);
                        if (transform) {
                            canvas.restore();
                        }
                        paint.setAlpha(255);
                    }
                }
                if (flipped) {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Draws an icon badge placed by computeBadgeRect and, outside preview, the count to its right
     * when it is above 1; icon 0 draws only the count.
     */
    public final void drawBadge(Canvas canvas, int icon, int count, RectF anchor, float lift,
            Item2 recipe) {
        RectF rectF = tmpRectB;
        computeBadgeRect(rectF, anchor, lift, false, recipe);
        if (icon != 0) {
            canvas.drawBitmap(getBitmap2(icon), null, rectF, fillPaint);
        }
        if (!isPreview && count > 1) {
            String text = String.valueOf(count);
            float right = rectF.right;
            float unit = textScale;
            drawOutlinedText(canvas, text, right + 5.0F * unit, rectF.bottom - unit * 20.0F, Paint.Align.LEFT);
        }
    }

    /**
     * Paints the particle types whose layer matches, skipping particles outside the visible rect
     * widened by the type's largest size. Alpha rises and falls with age, peaking at half life and
     * clamped to maxAlpha; size grows along a per-type curve. Paint alpha is set only when it
     * changes and reset to 255 at the end.
     */
    public final void drawParticleLayer(int layer, Canvas canvas) {
        int lastAlpha = -1;
        Paint paint = fillPaint;
        for (int t = 0; t < particleLists.length; t++) {
            ParticleType particleType = PARTICLE_TYPES[t];
            if (particleType.layer == layer) {
                ArrayList list = particleLists[t];
                if (!list.isEmpty()) {
                    Bitmap bitmap = getBitmap2(particleType.drawable);
                    float unit = 2.0F / bitmap.getWidth();
                    float margin = particleType.sizeMin + particleType.sizeRange;
                    float minX = viewLeft - margin;
                    float minY = viewTop - margin;
                    float maxX = viewRight + margin;
                    float maxY = viewBottom + margin;
                    boolean pivoted = particleType.pivoted;
                    float pivotX;
                    if (pivoted) {
                        pivotX = particleType.pivotX * 0.75F;
                    } else {
                        pivotX = 0.0F;
                    }
                    float pivotY;
                    if (pivoted) {
                        pivotY = particleType.pivotY * 0.75F;
                    } else {
                        pivotY = 0.0F;
                    }
                    int size = list.size();
                    for (int n = 0; n < size; n++) {
                        Particle particle = (Particle) list.get(n);
                        float x = particle.x;
                        if (!(x < minX) && !(x > maxX)) {
                            float y = particle.y;
                            if (!(y < minY) && !(y > maxY)) {
                                // age goes from 0 to 1 over a particle's life; e.g. age 0.25 gives
                                // fade 0.5, so a type alpha of 150 draws at 75.
                                float remaining = particle.invLife * particle.life;
                                float grow = 1.0F;
                                float age = 1.0F - remaining;
                                if (!(age >= 1.0F)) {
                                    float fade = age < 0.5F ? age * 2.0F : (1.0F - age) * 2.0F;
                                    int alpha = MathUtil2.clampInt((int) (particleType.alpha * fade), 0,
                                            particleType.maxAlpha);
                                    if (alpha != 0) {
                                        float baseSize = particle.size;
                                        // Type 11 grows from 0 to full over the first 30 percent
                                        // and shrinks to 0.2 at the end; orbit types go from 0.75
                                        // to 1 over the first 20 percent and to 0.8 at the end;
                                        // the rest grow from 1 to 1.2.
                                        if (t == 11) {
                                            if (age < 0.3F) {
                                                grow = age * 3.33333F;
                                            } else if (age > 0.6F) {
                                                grow = 1.0F - (age - 0.6F) * 2.0F;
                                            }
                                        } else if (particleType.orbit) {
                                            if (age < 0.2F) {
                                                grow = 1.25F * age + 0.75F;
                                            } else if (age > 0.8F) {
                                                grow = 1.8F - age;
                                            }
                                        } else {
                                            grow = age * 0.2F + 1.0F;
                                        }
                                        float drawSize = baseSize * grow;
                                        // unit is 2 / bitmap width, so the drawn width is twice
                                        // drawSize, e.g. size 10 on a 64 pixel bitmap gives scale
                                        // 0.3125.
                                        float bitmapScale = drawSize * unit;
                                        Matrix matrix = tmpMatrix;
                                        if (particleType.pivoted) {
                                            matrix.setScale(bitmapScale, bitmapScale);
                                            matrix.postRotate(particle.rotation, pivotX, pivotY);
                                            matrix.postTranslate(particle.x - pivotX, particle.y - pivotY);
                                        } else {
                                            // Stretched types are not rotated; the rest rotate
                                            // about (drawSize, drawSize), the scaled bitmap's
                                            // centre, before being moved so that centre lands on
                                            // the particle.
                                            int stretchAxis = particleType.stretchAxis;
                                            if (stretchAxis != 0) {
                                                float stretch = particleType.stretch;
                                                if (stretchAxis == 1) {
                                                    matrix.setScale(stretch * bitmapScale, bitmapScale);
                                                } else {
                                                    matrix.setScale(bitmapScale, stretch * bitmapScale);
                                                }
                                            } else {
                                                matrix.setScale(bitmapScale, bitmapScale);
                                                float angle = particle.rotation;
                                                if (angle != 0.0F) {
                                                    matrix.postRotate(angle, drawSize, drawSize);
                                                }
                                            }
                                            matrix.postTranslate(particle.x - drawSize, particle.y - drawSize);
                                        }
                                        if (lastAlpha != alpha) {
                                            paint.setAlpha(alpha);
                                            lastAlpha = alpha;
                                        }
                                        canvas.drawBitmap(bitmap, matrix, paint);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (lastAlpha != 255) {
            paint.setAlpha(255);
        }
    }

    /**
     * Exposes the building atlas so other code can draw or measure the same sprites.
     */
    public SpriteSheet getSprite() {
        return buildingSprites;
    }

    /**
     * Draws the sprite for progressStage(), offset by 51 in the atlas, placed from the rect's
     * top-left by the building's dragY/flingX minus the frame's own offset, all at 0.75 scale.
     * Nothing is drawn at progress stage 0.
     */
    public final void drawBuildingLevel(Canvas canvas, Building building, RectF rectF) {
        int progressStage = building.progressStage();
        if (progressStage > 0) {
            progressStage += 51;
            RectF rectF2 = tmpRectB;
            rectF2.set(rectF);
            SpriteSheet spriteSheet = buildingSprites;
            Util.Point point = tmpPoint;
            spriteSheet.getFrameOffset(progressStage, point);
            float dx = (building.dragY - point.x) * 0.75F;
            float dy = (building.flingX - point.y) * 0.75F;
            spriteSheet.getFrameSize(progressStage, point);
            float width = point.x * 0.75F;
            float height = point.y * 0.75F;
            float left = rectF2.left += dx;
            float top = rectF2.top += dy;
            rectF2.right = left + width;
            rectF2.bottom = top + height;
            drawSprite(canvas, progressStage, rectF2);
        }
    }

    /**
     * Draws an atlas sprite into a map-unit rect unless the rect lies wholly outside the visible
     * rectangle.
     */
    public final void drawSprite(Canvas canvas, int sprite, RectF rectF) {
        if (!(rectF.right < viewLeft) && !(rectF.left > viewRight) && !(rectF.bottom < viewTop)
                && !(rectF.top > viewBottom)) {
            buildingSprites.draw(canvas, sprite, rectF, spritePaint);
        }
    }

    /**
     * Like drawSprite, but when the canvas is mirrored about pivot the rect is culled at its
     * mirrored span, 2 * pivot - right to 2 * pivot - left. The result tells callers whether to
     * draw parts that depend on it.
     */
    public final boolean drawSpriteFlipped(Canvas canvas, int sprite, RectF rectF, boolean flipped, float pivot) {
        if (flipped) {
            float mirror = pivot * 2.0F;
            if (mirror - rectF.left < viewLeft || mirror - rectF.right > viewRight || rectF.bottom < viewTop
                    || rectF.top > viewBottom) {
                return false;
            }
        } else if (rectF.right < viewLeft || rectF.left > viewRight || rectF.bottom < viewTop
                || rectF.top > viewBottom) {
            return false;
        }
        buildingSprites.draw(canvas, sprite, rectF, spritePaint);
        return true;
    }

    /**
     * Draws text twice at one spot, outline with strokePaint first and fill on top, using the
     * paints' current size and colour.
     */
    public final void drawOutlinedText(Canvas canvas, String str, float x, float y, Paint.Align align) {
        Paint fill = fillPaint;
        fill.setTextAlign(align);
        Paint stroke = strokePaint;
        stroke.setTextAlign(align);
        canvas.drawText(str, x, y, stroke);
        canvas.drawText(str, x, y, fill);
    }

    /** Draws a row of wheels; returns the rotation of the first one. */
    public final float drawSpriteChain(Canvas canvas, Building building, float x, float y, float pivot,
            LayoutNode[] nodes, boolean spin) {
        // Each node is a square sized from its frame's capacity at 0.75 scale, times node.scale
        // when set, centred on x, y plus the node offset; sprites past frameCount take frame 0's
        // size. Spinning wheels turn by distance / circumference * 360 * 0.73, and a node with the
        // same sprite as the previous one reuses its angle. E.g. 100 units on a half-size 10
        // wheel: 100 / 62.83 * 360 * 0.73 gives 418, so 58 degrees.
        float firstAngle = 0.0F;
        float angle = 0.0F;
        for (int n = 0; n < nodes.length; n++) {
            LayoutNode node = nodes[n];
            int sprite = node.sprite;
            SpriteSheet spriteSheet = buildingSprites;
            float size = spriteSheet.frames[sprite < spriteSheet.frameCount ? sprite : 0].capacity * 0.75F;
            float nodeScale = node.scale;
            if (nodeScale != 0.0F) {
                size *= nodeScale;
            }
            float half = 0.5F * size;
            float left = node.x * 0.75F + x - half;
            RectF rectF = tmpRectB;
            rectF.left = left;
            rectF.right = left + size;
            rectF.top = (rectF.bottom = node.y * 0.75F + y + half) - size;
            if (spin) {
                if (n == 0 || nodes[n - 1].sprite != sprite) {
                    angle = (float) (((building.active ? building.targetPoint : building.basePoint).x
                            - building.baseX) * building.rate * 360.0
                            / (float) (half * 3.141592653589793 * 2.0) * 0.7300000190734863 % 360.0);
                    if (building.hidden) {
                        angle = 360.0F - angle;
                    }
                    if (n == 0) {
                        firstAngle = angle;
                    }
                }
                canvas.save();
                canvas.rotate(angle, rectF.centerX(), rectF.centerY());
            }
            drawSpriteFlipped(canvas, node.sprite, rectF, building.hidden, pivot);
            if (spin) {
                canvas.restore();
            }
        }
        return firstAngle;
    }

    /**
     * Loads a resource bitmap once and caches it by id; the drawable must be a BitmapDrawable or
     * the cast throws.
     */
    public final Bitmap getBitmap2(int id) {
        Integer key = id;
        HashMap<Integer, Bitmap> cache = bitmapCache;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap loaded = ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
        cache.put(id, loaded);
        return loaded;
    }

    /**
     * Advances and paints the map each frame. The update pass caps the delta, gathers redraw flags
     * from buildings, the fling, the selection timer, moving buildings, random bursts and
     * particles, and posts the next frame. The paint pass runs once the view has a size:
     * background, world layers under translate and scale, then the intro text in screen pixels.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        long currentTimeMillis = System.currentTimeMillis();
        int elapsed = (int) (currentTimeMillis - lastFrameTime);
        lastFrameTime = currentTimeMillis;
        // Capping at 100 ms stops a long pause from pushing timers and particles far forward in
        // one step.
        int delta = Math.min(elapsed, 100);
        // Layout and the board refresh come first because everything after reads scroll, scale and
        // building state.
        updateLayoutSize();
        BoardState boardState = world;
        boardState.refreshState();
        // bit 1: animate every frame, bit 2: redraw soon, bit 8: redraw slowly
        int redraw = 0;
        for (Building building : boardState.cells) {
            if (!building.canBeUpgraded()) {
                // A building with a ready product, ready upgrade, construction or a running timer
                // asks for the 24 ms cadence, as does a built slotB part outside preview; a
                // stopped or finished timer, its own or its parent's, asks only for the 490 ms
                // cadence.
                boolean hasProduct = BoardState.instance.findReadyProduct(building) != -1
                        || building.getSource() != null;
                // Each sound is guarded by hasBadgeShown or hasGearShown, so it plays once until
                // that flag is cleared.
                if (touchEnabled && tutorialHost != null) {
                    if (!hasBadgeShown && building.isUpgradeReady()) {
                        tutorialHost.playSound(R.raw.last_touch, false);
                        hasBadgeShown = true;
                    }
                    if (!hasGearShown && hasProduct) {
                        tutorialHost.playCoinSoundQuiet();
                        hasGearShown = true;
                    }
                }
                if (!building.isUnderConstruction() && !building.isUpgradeReady() && !hasProduct
                        && (!building.hasTimer() || building.stopped || building.isFinished())) {
                    if (!building.hasTimer()) {
                        Building parent = building.parentLink;
                        if (parent != null && parent.hasTimer()) {
                            redraw |= 8;
                        }
                    } else {
                        redraw |= 8;
                    }
                } else {
                    redraw |= 2;
                }
                if (!isPreview && building.slotB != null && building.stage > 0) {
                    redraw |= 2;
                }
            }
        }
        Scroller scroller = this.scroller;
        // While a fling runs, its position replaces the pan and frames come at vsync rate.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            panX = scroller.getCurrX();
            panY = scroller.getCurrY();
            clampScroll();
            redraw |= 1;
        }
        // selectedTimer counts down by the capped delta; at zero the selection and the fading
        // previous-stage sprite are dropped.
        if (selectedBuilding != null) {
            if ((selectedTimer -= delta) <= 0) {
                selectedBuilding = null;
                previewIndex = -1;
            } else {
                redraw |= 1;
            }
        }
        // hasUpgrade buildings with a timer move mirrored with tripTime rising during the first
        // rowIndex of elapsed time, and unmirrored with tripTime falling during the last rowIndex
        // before the end. Without a timer an active trip counts down by the frame delta. rate is
        // then recomputed by updateBuildingProgress.
        for (Building building : boardState.cells) {
            if (building.hasUpgrade) {
                building.locked = false;
                if (building.hasTimer()) {
                    building.active = false;
                    int elapsedTime = building.getElapsed(false);
                    if (elapsedTime < building.rowIndex) {
                        building.locked = true;
                        building.hidden = true;
                        building.tripTime = elapsedTime;
                    } else {
                        int remaining = building.getDurationSeconds() * 1000 - elapsedTime;
                        if (remaining < building.rowIndex) {
                            building.locked = true;
                            building.hidden = false;
                            building.tripTime = remaining;
                        }
                    }
                } else {
                    // keepsFlip() lets a building stay mirrored once its timer is gone.
                    if (!building.keepsFlip()) {
                        building.hidden = false;
                    }
                    if (building.active) {
                        if ((building.tripTime -= delta) > 0) {
                            building.locked = true;
                        } else {
                            building.tripTime = 0;
                            building.active = false;
                        }
                    }
                }
                updateBuildingProgress(building);
                if (building.locked && !isPreview) {
                    redraw |= 1;
                }
            }
        }
        // Every 500 ms one burst of type 28 to 30, or 31 in eclipse mode, is spawned at a random
        // point chosen with CommonUtils.diffScaleAdd over the visible rect, with the lower y bound
        // limited to 864.
        if (spawnEnabled) {
            boolean preview = isPreview;
            if (!preview) {
                if (nextSpawnTime < currentTimeMillis) {
                    if (!preview) {
                        Random random = UApp.instance.random;
                        int type = eclipseMode ? 31 : random.nextInt(3) + 28;
                        float left = viewLeft;
                        float randomX = random.nextFloat();
                        float x = CommonUtils.diffScaleAdd(viewRight, viewLeft, randomX, left);
                        float top = viewTop;
                        float randomY = random.nextFloat();
                        spawnParticles(type, x,
                                CommonUtils.diffScaleAdd(Math.min(viewBottom, 864.0F), viewTop, randomY, top));
                    }
                    nextSpawnTime = currentTimeMillis + 500L;
                }
                redraw |= 2;
            }
        }
        if (updateParticles(delta)) {
            redraw |= 1;
        }
        sunVisible = BoardState.isBonusTime();
        // Preview downgrades any request to the 490 ms cadence. The loop runnable is removed
        // before reposting so at most one copy is pending; bit 1 instead asks for the next
        // animation frame.
        if (redraw != 0) {
            if (isPreview) {
                redraw = 8;
            }
            MapViewRunnable loop = invalidateLoop;
            if ((redraw & 1) != 0) {
                removeCallbacks(loop);
                // (the reflection field the renamed code read here had no use)
                postInvalidateOnAnimation();
            } else if ((redraw & 2) != 0) {
                removeCallbacks(loop);
                postDelayed(loop, 24L);
            } else if ((redraw & 8) != 0) {
                removeCallbacks(loop);
                postDelayed(loop, 490L);
            }
        }
        if (viewWidth > 0 && mapTop > 0) {
            BoardState state = BoardState.instance;
            // The eclipse look needs board flag 19 and, once unit 51 is unlocked, also the user's
            // eclipse choice.
            boolean eclipse = state.isFlagSet2(19) && (!state.getUnitById(51).isUnlocked() || eclipseUser);
            long time = isPreview ? 0L : System.currentTimeMillis();
            float width = viewWidth;
            float height = viewHeight;
            RectF rectF = tmpRectB;
            rectF.set(0.0F, 0.0F, width, height);
            Paint paint = fillPaint;
            paint.setColor(-12427728);
            canvas.drawRect(rectF, paint);
            canvas.save();
            canvas.translate(-scrollX, -scrollY);
            canvas.scale(scale, scale);
            float inverse = 1.0F / scale;
            int top = scrollY;
            // A negative scrollY means the map is centred with space above and below; sky and
            // ground gradients fill it, overlapping the map by one screen pixel to hide seams.
            if (top < 0) {
                rectF.set(0.0F, top / scale - inverse, 1920.0F, inverse);
                paint.setShader(eclipse ? gradientSkyNight : sunVisible ? gradientSkyDusk : gradientSky);
                canvas.drawRect(rectF, paint);
                rectF.set(0.0F, 1080.0F - inverse, 1920.0F, viewHeight * inverse + inverse);
                paint.setShader(gradientGround);
                canvas.drawRect(rectF, paint);
                paint.setShader(null);
            }
            // Landscape bitmap and decor frame are both stretched over the 1920 by 1080 map
            // rectangle.
            rectF.set(0.0F, 0.0F, 1920.0F, 1080.0F);
            Bitmap landscape = getBitmap2(R.drawable.guild_map_landscape);
            if (landscape != null) {
                canvas.drawBitmap(landscape, null, rectF, paint);
            }
            Bitmap sun = getBitmap2(R.drawable.guild_sun);
            RectF rectF2 = tmpRectA;
            if (sun != null) {
                computeSunRect(rectF2, false);
                canvas.drawBitmap(sun, null, rectF2, paint);
                // In eclipse, a disc of radius 24 is drawn over the centre of the 44-radius sun.
                if (eclipse) {
                    paint.setColor(-16777216);
                    canvas.drawCircle(rectF2.centerX() + 0.25F, rectF2.centerY() + 0.25F, 24.0F, paint);
                }
            }
            // Particle layer 0 sits behind the decor, layer 1 between decor and buildings, layer 2
            // over buildings and layer 3 over the eclipse shade.
            if (!isPreview) {
                drawParticleLayer(0, canvas);
            }
            decorSprites.draw(canvas, 0, rectF, spritePaint);
            // A decor node shows when its required unit is unlocked and its ally flag is owned, 0
            // meaning no requirement; children are placed relative to it and may spin at spinSpeed
            // turns per second.
            for (LayoutNode node : BoardState.bonuses2) {
                int unit = node.requiredUnit;
                if (unit == 0 || BoardState.instance.getUnitById(unit).isUnlocked()) {
                    int ally = node.allyIndex;
                    if (ally == 0 || BoardState.instance.allies[ally].isOwned(node.allyFlag)) {
                        computeSpriteRect(node, rectF2, false, null);
                        drawSprite(canvas, node.sprite, rectF2);
                        LayoutNode[] children = node.children;
                        if (children != null) {
                            for (LayoutNode child : children) {
                                computeSpriteRect(child, rectF2, false, node);
                                float spinSpeed = child.spinSpeed;
                                boolean rotate = !isPreview && spinSpeed != 0.0F;
                                if (rotate) {
                                    canvas.save();
                                    float angle;
                                    if (child.id == 248) {
                                        // swinging motion: rest, swing out, swing back
                                        double phase = time * 0.0010000000474974513 * spinSpeed % 1.0;
                                        // For child id 248 each cycle of 1 / spinSpeed seconds
                                        // holds still for 60 percent, swings to -60 degrees by 90
                                        // percent and swings back by 98 percent.
                                        angle = (float) (Math.sin((phase < 0.6 ? 0.0
                                                : phase < 0.9 ? (phase - 0.6) / 0.30000001192092896
                                                : phase < 0.9800000190734863
                                                ? 1.0 - (phase - 0.8999999761581421) / 0.07999999821186066
                                                : 5.0 * (1.0 - phase))
                                                * 3.141592653589793 * 0.5) * -60.0);
                                    } else {
                                        angle = (float) (time * 0.0010000000474974513 * 360.0 * spinSpeed % 360.0);
                                    }
                                    canvas.rotate(angle, rectF2.centerX(), rectF2.centerY());
                                }
                                drawSprite(canvas, child.sprite, rectF2);
                                if (rotate) {
                                    canvas.restore();
                                }
                            }
                        }
                    }
                }
            }
            if (!isPreview) {
                drawParticleLayer(1, canvas);
            }
            // Buildings are painted in array order, which sets their overlap; a stacked building
            // is painted right after its host.
            for (Building building : boardState.cells) {
                drawBuilding(canvas, building, time, false);
                Building attached = building.attachedBuilding;
                if (attached != null) {
                    drawBuilding(canvas, attached, time, true);
                }
            }
            if (!isPreview) {
                drawParticleLayer(2, canvas);
            }
            // With the map narrower than the view, background-coloured bars cover both side
            // margins, hiding anything that overhangs the map edge.
            if (scrollX < 0) {
                paint.setColor(-12427728);
                rectF.set(scrollX * inverse, 0.0F, 0.0F, 1080.0F);
                canvas.drawRect(rectF, paint);
                rectF.set(1920.0F, 0.0F, viewWidth * inverse, 1080.0F);
                canvas.drawRect(rectF, paint);
            }
            // The shade covers the visible rect padded by 1 to 2 map units so no edge shows;
            // eclipseLite chooses between two shade colours.
            if (eclipse) {
                paint.setColor(eclipseLite ? 671088640 : 1879048192);
                int left = scrollX;
                int top2 = scrollY;
                rectF.set(left * inverse - 1.0F, top2 * inverse - 1.0F, (left + viewWidth) * inverse + 2.0F,
                        (top2 + viewHeight) * inverse + 2.0F);
                canvas.drawRect(rectF, paint);
                paint.setColor(-16777216);
            }
            if (!isPreview) {
                drawParticleLayer(3, canvas);
            }
            Paint stroke = strokePaint;
            if (!isPreview) {
                paint.setTextSize(textSize);
                stroke.setTextSize(textSize);
                stroke.setStrokeWidth(4.0F);
            }
            if (!isPreview) {
                // Name labels use a warning colour when the player value BoardState.instance.bonus
                // is below the next level's requirement, and a second one when the first level
                // already needs 20 or more; shrinkLabel buildings with names over 9 characters use
                // 70 percent size.
                int playerLevel = BoardState.instance.bonus;
                for (Building building : boardState.cells) {
                    if (building.stage <= building.maxStage && !building.canBeUpgraded()
                            && (building.stage != 0 || building.levelBadge == 0 || building.progressStage() <= 0)) {
                        computeBuildingRect(building, false, false, -1, rectF2, false, null, false, 0);
                        String name = building.describeName(context, true);
                        BuildingLevel[] levels = building.levels;
                        BuildingLevel nextLevel;
                        if (levels != null && building.stage < levels.length) {
                            nextLevel = levels[building.stage];
                        } else {
                            nextLevel = null;
                        }
                        boolean tooLow = nextLevel != null && playerLevel < nextLevel.requiredLevel;
                        boolean farTooLow = tooLow && levels != null && levels[0].requiredLevel >= 20;
                        paint.setColor(tooLow ? farTooLow ? -5199617 : -22360 : -1);
                        boolean shrink = building.shrinkLabel && name.length() > 9;
                        if (shrink) {
                            paint.setTextSize(textSize * 0.7F);
                            stroke.setTextSize(textSize * 0.7F);
                        }
                        float labelX = rectF2.centerX() + building.labelX * 0.75F;
                        float bottom = rectF2.bottom;
                        drawOutlinedText(canvas, name, labelX, 25.0F + (building.scrollX * 0.75F + bottom),
                                Paint.Align.CENTER);
                        if (shrink) {
                            paint.setTextSize(textSize);
                            stroke.setTextSize(textSize);
                        }
                    }
                }
                paint.setColor(-1);
            }
            // Per building, the first matching badge is drawn: ready upgrade, ready product with
            // count, source item with count, task icon, iconForBuilding, then an animated tool
            // while under construction or turning gears while a timer runs. The selected
            // building's floating badge is drawn after its own badge.
            for (Building building : boardState.cells) {
                if (!building.canBeUpgraded()) {
                    computeBuildingRect(building, true, false, -1, rectF2, false, null, building.active, 4);
                    paint.setAlpha(255);
                    if (building.isUpgradeReady()) {
                        drawBadge(canvas, R.drawable.itm_arrow_up, 0, rectF2, pulseValue(time), null);
                    } else {
                        BoardState instance = BoardState.instance;
                        int product = instance.findReadyProduct(building);
                        if (product != -1) {
                            int itemId = instance.getProductItemId(product);
                            int count = instance.getProductCount(product);
                            float lift = pulseValue(time);
                            Item2 recipe = BoardState.activeItemsById.get(itemId);
                            if (recipe != null) {
                                drawBadge(canvas, recipe.sortOrder, count, rectF2, lift, recipe);
                            }
                        } else {
                            Building source = building.getSource();
                            if (source != null && !building.isUnderConstruction()) {
                                float lift = pulseValue(time);
                                int itemId = source.current.itemId;
                                int count = source.isEmpty() ? 0 : source.getCount();
                                Item2 recipe = BoardState.activeItemsById.get(itemId);
                                if (recipe != null) {
                                    drawBadge(canvas, recipe.sortOrder, count, rectF2, lift, recipe);
                                }
                            } else if (building.hasTask()) {
                                float lift = pulseValue(time);
                                if (building.offsetX != 0.0F) {
                                    lift += rectF2.height() * building.offsetX;
                                }
                                int icon = building.getTask().getIcon();
                                if (icon == 0) {
                                    icon = R.drawable.itm_exclamation;
                                }
                                drawBadge(canvas, icon, 0, rectF2, lift, null);
                            } else {
                                int icon = iconForBuilding(building);
                                if (icon != 0) {
                                    drawBadge(canvas, icon, 0, rectF2, pulseValue(time), null);
                                } else {
                                    boolean constructing = building.isUnderConstruction();
                                    Matrix matrix = tmpMatrix;
                                    // The tool wobbles on an 800 ms sine: a tech icon rocking by
                                    // 15 degrees for a non-instant upgrade, otherwise a saw
                                    // sliding up to 5 units either way.
                                    if (constructing) {
                                        float wobble = (float) Math.sin(time % 800L / 800.0F * 3.141592653589793
                                                * 2.0);
                                        int upgrade = building.priceIndex;
                                        if (upgrade != 0 && !building.upgradeAt(upgrade).instant) {
                                            Bitmap tech = getBitmap2(R.drawable.itm_tech);
                                            float centerX = rectF2.centerX();
                                            float size = tileSize;
                                            float badgeTop = rectF2.top + -6.0F - size;
                                            float bitmapScale = size / tech.getWidth();
                                            matrix.setScale(bitmapScale, bitmapScale);
                                            float half = tileSize * 0.5F;
                                            matrix.postRotate(wobble * 15.0F, half, half);
                                            matrix.postTranslate(centerX - size * 0.5F, badgeTop);
                                            canvas.drawBitmap(tech, matrix, paint);
                                        } else {
                                            Bitmap saw = getBitmap2(R.drawable.itm_saw);
                                            rectF.bottom = rectF2.top + -6.0F;
                                            float centerX = rectF2.centerX();
                                            float size = tileSize;
                                            rectF.right = (rectF.left = 2.5F - wobble * 5.0F
                                                    + (centerX - size * 0.5F)) + size;
                                            rectF.top = rectF.bottom - size;
                                            canvas.drawBitmap(saw, null, rectF, paint);
                                        }
                                    } else if (building.hasTimer() && !building.stopped && !building.isFinished()
                                            && !building.hasUpgrade) {
                                        // Two gears: the big one turns once per 3.6 s and the
                                        // smaller, at 80 percent size, turns the other way once
                                        // per 2.7 s, offset up and right by 45 percent of the big
                                        // size.
                                        float gearSize = tileSize * 0.93F;
                                        float centerX = rectF2.centerX();
                                        float half = gearSize * 0.5F;
                                        float left = centerX - half;
                                        float bottom = rectF2.top + -6.0F - tileSize * 0.067F;
                                        float smallSize = 0.8F * gearSize;
                                        float gearTop = bottom - smallSize;
                                        Bitmap gear = getBitmap2(R.drawable.itm_gear);
                                        float gearScale = gearSize / gear.getWidth();
                                        float gearAngle = time % 3600L / 3600.0F * 360.0F;
                                        matrix.setScale(gearScale, gearScale);
                                        matrix.postRotate(gearAngle, half, half);
                                        matrix.postTranslate(left, gearTop);
                                        canvas.drawBitmap(gear, matrix, paint);
                                        Bitmap gear2 = getBitmap2(R.drawable.itm_gear2);
                                        float gear2Angle = time % 2700L / 2700.0F * 360.0F + 15.0F;
                                        float gear2Scale = smallSize / gear2.getWidth();
                                        matrix.setScale(gear2Scale, gear2Scale);
                                        float smallHalf = smallSize * 0.5F;
                                        matrix.postRotate(-gear2Angle, smallHalf, smallHalf);
                                        float shift = 0.45F * gearSize;
                                        matrix.postTranslate(left + shift, gearTop - shift);
                                        canvas.drawBitmap(gear2, matrix, paint);
                                    }
                                }
                            }
                        }
                    }
                    if (building == selectedBuilding && !isPreview) {
                        RectF anchor = selectedRect;
                        float rise;
                        if (selectedLocked) {
                            rise = -anchor.height() * 0.75F;
                        } else if (selectedFlag) {
                            rise = tileSize;
                        } else {
                            rise = 0.0F;
                        }
                        // progress eases from 0 to 1 over the selection timer; the badge rises
                        // from -rise to 180 units above the anchor and fades over the last 40
                        // percent, e.g. progress 0.8 gives alpha 127.
                        float progress = (float) (Math.cos((1.0F - (float) selectedTimer / selectedTimerMax + 1.0F)
                                * 3.141592653589793) * 0.5) + 0.5F;
                        float lift = (180.0F - rise) * -progress - rise;
                        if (progress > 0.6F) {
                            int alpha = MathUtil2.clampInt((int) ((1.0F - (progress - 0.6F) / 0.4F) * 255.0F), 0,
                                    255);
                            paint.setAlpha(alpha);
                            stroke.setAlpha(alpha);
                        }
                        drawBadge(canvas, selectedLevel, selectedCost, anchor, lift, selectedInfo);
                        paint.setAlpha(255);
                        stroke.setAlpha(255);
                    }
                }
            }
            canvas.restore();
            // Intro text is drawn after the restore, in screen pixels: 16 dp, outlined at 3 dp,
            // centred 10 dp above the usable bottom.
            if (introText != null) {
                paint.setColor(-1);
                float density = this.density;
                float introSize = 16.0F * density;
                paint.setTextSize(introSize);
                stroke.setTextSize(introSize);
                stroke.setStrokeWidth(3.0F * density);
                drawOutlinedText(canvas, introText, viewWidth * 0.5F, mapTop - density * 10.0F, Paint.Align.CENTER);
            }
        }
    }

    /**
     * Mouse-wheel zoom: ACTION_SCROLL (8) with AXIS_VSCROLL (9), each notch multiplying or
     * dividing the zoom by 1.1 about the pointer. Other generic events, and all of them while
     * touch is disabled, are left unhandled.
     */
    @Override
    public final boolean onGenericMotionEvent(MotionEvent motionEvent) {
        if (!touchEnabled || motionEvent.getActionMasked() != 8) {
            return false;
        }
        float axisValue = motionEvent.getAxisValue(9);
        if (Math.abs(axisValue) > 0.01F) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            zoomAt(x, y, x, y, (float) Math.pow(1.1, axisValue));
        }
        return true;
    }

    /**
     * Saves the current centre in map units unless a point is already saved, and requests a
     * relayout that the next updateLayoutSize performs at the new size.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!hasDownPan) {
            float currentScale = scale;
            downPanX = panX / currentScale;
            downPanY = panY / currentScale;
            hasDownPan = true;
        }
        needsLayout = true;
    }

    /**
     * Gesture handling: DOWN stops a fling and hit-tests; MOVE pans once past an 8 dp slop; a
     * second pointer switches to pinch mode with two-finger and post-pinch one-finger panning; UP
     * flings or, for an undragged press, acts on the pressed building or the sun. UP and CANCEL
     * reset the gesture. Hit tests use screen-pixel rects.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (viewWidth > 0 && mapTop > 0) {
            int action = motionEvent.getAction();
            touchX = motionEvent.getX();
            float y = touchY = motionEvent.getY();
            if (!touchEnabled) {
                // With touch disabled, a DOWN records the touched map point so a later relayout
                // centres on it.
                if (action == 0) {
                    float currentScale = scale;
                    if (currentScale > 0.01F) {
                        downPanX = (touchX + scrollX) / currentScale;
                        downPanY = (y + scrollY) / currentScale;
                        hasDownPan = true;
                    }
                }
                return super.onTouchEvent(motionEvent);
            }
            int actionMasked = motionEvent.getActionMasked();
            // ACTION_POINTER_DOWN keeps the last point if already pinching, so the pinch pan does
            // not restart from the new finger.
            if (actionMasked == 5) {
                if (!isScaling) {
                    lastX = touchX;
                    lastY = touchY;
                }
                isScaling = true;
                activePointerId = -1;
            }
            int pointerCount = motionEvent.getPointerCount();
            boolean pan;
            // The detector sees every event except single-pointer moves; it is created lazily,
            // discarded on up or cancel, and exceptions from it are ignored.
            if (pointerCount >= 2 || action != 2) {
                ScaleGestureDetector detector = scaleDetector;
                if (detector == null) {
                    detector = new ScaleGestureDetector(getContext(), new ScaleGestureHandler(2, this));
                    scaleDetector = detector;
                }
                try {
                    detector.onTouchEvent(motionEvent);
                } catch (Exception e) {
                }
                boolean scaling = isScaling;
                if (scaling && pointerCount == 2) {
                    if (actionMasked == 6) {
                        isRotating = false;
                        activePointerId = -1;
                    }
                    if (pointerCount == 2 && actionMasked == 5) {
                        lastX = touchX;
                        lastY = touchY;
                    }
                }
                pan = scaling && !isRotating && pointerCount >= 2 && actionMasked == 2;
            } else {
                pan = false;
            }
            // After a pinch drops to one finger, the first move by a new pointer only re-bases and
            // later moves pan.
            if (!pan && isScaling && pointerCount == 1 && (action == 2 || action == 1)) {
                int pointerId = motionEvent.getPointerId(0);
                if (activePointerId != pointerId) {
                    activePointerId = pointerId;
                    lastX = touchX;
                    lastY = touchY;
                } else {
                    pan = true;
                }
            }
            BoardState boardState = world;
            RectF rectF = tmpRectA;
            Building hit = null;
            // action is unmasked, so pointer-down and pointer-up events match none of 0 to 3 and
            // return true below without a reset.
            if (action != 0) {
                if (action != 1) {
                    if (action == 2) {
                        if (isScaling) {
                            if (pan) {
                                VelocityTracker tracker = velocityTracker;
                                if (tracker != null) {
                                    tracker.addMovement(motionEvent);
                                }
                                float x = touchX;
                                float dx = x - lastX;
                                float moveY = touchY;
                                float dy = moveY - lastY;
                                lastX = x;
                                lastY = moveY;
                                panX -= dx;
                                panY -= dy;
                                clampScroll();
                                invalidate();
                            }
                            return true;
                        }
                        VelocityTracker tracker = velocityTracker;
                        if (tracker != null) {
                            tracker.addMovement(motionEvent);
                        }
                        // Inside the 8 dp square the move is ignored; leaving it starts a drag
                        // from the current point, so the slop distance is not applied as a jump.
                        if (isDragCandidate) {
                            int slop = (int) (density * 8.0F);
                            float x = touchX;
                            float startX = downX;
                            float slopF = slop;
                            if (!(x < startX - slopF) && !(x > startX + slopF)) {
                                float moveY = touchY;
                                float startY = downY;
                                if (!(moveY < startY - slopF) && !(moveY > startY + slopF)) {
                                    return true;
                                }
                            }
                            isDragCandidate = false;
                            downX = x;
                            lastX = x;
                            lastY = downY = touchY;
                            isDragging = true;
                            return true;
                        }
                        float x = touchX;
                        float dx = x - lastX;
                        float moveY = touchY;
                        float dy = moveY - lastY;
                        lastX = x;
                        lastY = moveY;
                        if (isDragging) {
                            panX -= dx;
                            panY -= dy;
                            clampScroll();
                            invalidate();
                        }
                        return true;
                    }
                    if (action != 3) {
                        return true;
                    }
                } else if (isScaling) {
                    if (pan) {
                        flingFromVelocity(motionEvent);
                    }
                } else if (isDragging) {
                    flingFromVelocity(motionEvent);
                } else {
                    // A tap on a building, acted on only with a game state and an active host that
                    // grants focus: a ready upgrade is finished, a ready product collected
                    // (convert dialog when collectProduct returns -1, floating item when it
                    // returns 1), a source item offered for sale, or else the building dialog
                    // opened.
                    Building pressed = pressedBuilding;
                    if (pressed != null) {
                        if (touchEnabled && gameState != null) {
                            GuildScreen host = tutorialHost;
                            if (host != null && host.isActive() && tutorialHost.getFocus().view == this
                                    && tutorialHost.claimFocus(this, false)) {
                                if (pressed.isUpgradeReady()) {
                                    int upgrade = pressed.priceIndex;
                                    boardState.finishUpgrade(pressed);
                                    onBuildingTapped(pressed, upgrade);
                                    tutorialHost.refreshPanels(false, true, BoardState.instance.isOnTarget(pressed),
                                            true);
                                    invalidate();
                                } else {
                                    BoardState instance = BoardState.instance;
                                    int product = instance.findReadyProduct(pressed);
                                    if (product != -1) {
                                        AnimationSegment result = new AnimationSegment(0, 0, 0);
                                        int status = instance.collectProduct(product, false, result);
                                        if (status == -1) {
                                            GuildScreen.showProductConvertDialog(product, gameState, tutorialHost,
                                                    pressed, result, touchCallback);
                                        } else {
                                            if (status == 1) {
                                                tutorialHost.playCollectSound();
                                                Item2 recipe = BoardState.activeItemsById
                                                        .get(result.itemId);
                                                setSelectedBuilding(pressed, recipe.sortOrder, result.count, false, false,
                                                        false, false, recipe);
                                            }
                                            invalidate();
                                        }
                                    } else {
                                        Building source = pressed.getSource();
                                        if (source != null && !pressed.isUnderConstruction()) {
                                            if (tutorialHost.trySellItem(source, gameState, gkCallback, hkCallback,
                                                    true, false)) {
                                                tutorialHost.claimFocus(this, true);
                                            }
                                            invalidate();
                                        } else {
                                            BuildingDialog buildingDialog = new BuildingDialog();
                                            buildingDialog.show(gameState, tutorialHost, pressed, false,
                                                    onRetryRunnable, gkCallback, hkCallback, onRetryRunnable, null,
                                                    az3Callback);
                                            tutorialHost.claimFocus(this, true);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A tap that hits no building but lands inside the sun changes the eclipse
                        // settings and saves them.
                        computeSunRect(rectF, true);
                        if (rectF.contains(touchX, touchY)) {
                            BoardState instance = BoardState.instance;
                            // Tapping the sun cycles the eclipse modes
                            if (instance.getUnitById(51).isUnlocked()) {
                                // With unit 51 unlocked the settings cycle off, then user eclipse,
                                // then lite, then off; otherwise, with flag 19 set, only lite
                                // toggles.
                                boolean user = eclipseUser;
                                if (!user) {
                                    eclipseUser = true;
                                    eclipseLite = false;
                                    user = true;
                                } else if (!eclipseLite) {
                                    eclipseLite = true;
                                } else {
                                    eclipseUser = false;
                                    eclipseLite = false;
                                    user = false;
                                }
                                UApp.instance.putBoolPref("GU_ECLIPSE_USER", user);
                                UApp.instance.putBoolPref("GU_ECLIPSE_LITE", eclipseLite);
                            } else if (instance.isFlagSet2(19)) {
                                boolean lite = eclipseLite ^= true;
                                UApp.instance.putBoolPref("GU_ECLIPSE_LITE", lite);
                            }
                        }
                    }
                }
                // Shared reset for UP and CANCEL; CANCEL skips the tap and fling handling above.
                pressedBuilding = null;
                isDragging = false;
                isRotating = false;
                isScaling = false;
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.recycle();
                    velocityTracker = null;
                }
                scaleDetector = null;
                invalidate();
            } else {
                lastX = downX = touchX;
                lastY = downY = touchY;
                Scroller scroller = this.scroller;
                boolean finished = scroller.isFinished();
                scroller.forceFinished(true);
                velocityTracker = VelocityTracker.obtain();
                isRotating = false;
                isScaling = false;
                activePointerId = -1;
                pressedBuilding = null;
                isDragging = false;
                isDragCandidate = true;
                touchedBuilding = false;
                // A DOWN during a fling only stops it and continues as a drag, without a hit test.
                if (finished) {
                    float x = touchX;
                    float touchY2 = touchY;
                    RectF rectF2 = tmpRectB;
                    search: {
                        // Badges are tested first, from the last building back, for buildings with
                        // an upgrade, product, source, task or icon badge, without the pulse
                        // offset.
                        for (int n = boardState.cells.length - 1; n >= 0; n--) {
                            Building candidate = boardState.cells[n];
                            if (!candidate.canBeUpgraded() && (candidate.isUpgradeReady()
                                    || BoardState.instance.findReadyProduct(candidate) != -1
                                    || candidate.getSource() != null && !candidate.isUnderConstruction()
                                    || candidate.hasTask() || iconForBuilding(candidate) != 0)) {
                                computeBuildingRect(candidate, true, false, -1, rectF, true, null, false, 4);
                                float lift = 0.0F;
                                if (candidate.offsetX != 0.0F && candidate.hasTask()) {
                                    lift = rectF.height() * candidate.offsetX / scale;
                                }
                                computeBadgeRect(rectF2, rectF, lift, true, null);
                                if (rectF2.contains(x, touchY2)) {
                                    touchedBuilding = true;
                                    hit = candidate;
                                    break search;
                                }
                            }
                        }
                        // Bodies are tested next from the last building: slotC, base sprite, the
                        // body rect or its fractional hitBoxes, then airship carts. A hasUpgrade
                        // building with a timer and a slotC is tested on slotC alone.
                        for (int n = boardState.cells.length - 1; n >= 0; n--) {
                            Building candidate = boardState.cells[n];
                            if (!candidate.canBeUpgraded()) {
                                hitTest: {
                                    LayoutNode slotC = candidate.slotC;
                                    if (slotC != null && candidate.stage > 0) {
                                        computeBuildingRect(candidate, false, false, slotC.sprite, rectF, true, slotC,
                                                false, 0);
                                        if (rectF.contains(x, touchY2)) {
                                            break hitTest;
                                        }
                                        if (candidate.hasUpgrade && candidate.hasTimer()) {
                                            continue;
                                        }
                                    }
                                    int baseSprite = candidate.baseSprite;
                                    if (baseSprite != 0 && candidate.stage > 0) {
                                        computeBuildingRect(candidate, false, false, baseSprite, rectF, true, null,
                                                false, 0);
                                        if (rectF.contains(x, touchY2)) {
                                            break hitTest;
                                        }
                                    }
                                    computeBuildingRect(candidate, true, false, -1, rectF, true, null, false, 3);
                                    RectF[] boxes;
                                    if (candidate.stage == 0) {
                                        boxes = null;
                                    } else if (candidate.hasTimer()) {
                                        boxes = candidate.timerHitBoxes;
                                        if (boxes == null) {
                                            boxes = candidate.hitBoxes;
                                        }
                                    } else {
                                        boxes = candidate.hitBoxes;
                                    }
                                    if (boxes != null) {
                                        // Box values are fractions of the rect, e.g. left 0.25 on
                                        // a rect from 0 to 100 gives 25; a mirrored building uses
                                        // 1 - right and 1 - left.
                                        boolean mirrored = candidate.hidden && !candidate.hasTimer();
                                        for (RectF box : boxes) {
                                            rectF2.left = MathUtil2.lerp(rectF.left, rectF.right,
                                                    mirrored ? 1.0F - box.right : box.left);
                                            rectF2.right = MathUtil2.lerp(rectF.left, rectF.right,
                                                    mirrored ? 1.0F - box.left : box.right);
                                            rectF2.top = MathUtil2.lerp(rectF.top, rectF.bottom, box.top);
                                            rectF2.bottom = MathUtil2.lerp(rectF.top, rectF.bottom, box.bottom);
                                            if (rectF2.contains(x, touchY2)) {
                                                break hitTest;
                                            }
                                        }
                                    } else if (rectF.contains(x, touchY2)) {
                                        break hitTest;
                                    }
                                    if (candidate.isAirship() && candidate.stage > 0 && !candidate.hasTimer()
                                            && !candidate.active) {
                                        for (int cart = 0; cart < BoardState.instance.pending.size(); cart++) {
                                            computeBuildingRect(candidate, true, false,
                                                    ((LayoutNode) BoardState.palettes[((Integer) BoardState.instance
                                                            .pending.get(cart)).intValue()].body).sprite,
                                                    rectF, true, null, false, 3);
                                            float shift = BoardState.effectScales[cart] * 0.75F * scale
                                                    * (candidate.hidden ? -1 : 1);
                                            rectF.left += shift;
                                            rectF.right += shift;
                                            if (rectF.contains(x, touchY2)) {
                                                break hitTest;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                hit = candidate;
                                break;
                            }
                        }
                    }
                    pressedBuilding = hit;
                } else {
                    isDragging = true;
                }
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Applies targetScale through clampZoom and derives badge and text sizes bounded in screen
     * pixels. E.g. at scale 4 tileSize is clamped into 4.5 to 30, giving 30 and textScale 0.5, and
     * textSize becomes 15 because 26 * 4 exceeds 60.
     */
    public final void updateZoom() {
        float zoom = clampZoom(targetScale);
        scale = zoom;
        textScale = (tileSize = MathUtil2.clampFloat(60.0F, 18.0F / zoom, 120.0F / zoom)) / 60.0F;
        textSize = 26.0F;
        float currentScale = scale;
        if (26.0F * currentScale > 60.0F) {
            textSize = 60.0F / currentScale;
        }
    }

    /**
     * Twice the elapsed fraction of the selection timer, capped at 1, so intro effects finish
     * halfway through; e.g. 675 of 900 ms remaining gives 0.5.
     */
    public final float getIntroProgress() {
        return Math.min((1.0F - (float) selectedTimer / selectedTimerMax) * 2.0F, 1.0F);
    }

    /**
     * Turns the tracked velocity, in pixels per second capped at the system maximum, into a
     * Scroller fling of the pan within the clampScroll bounds, reversed because dragging right
     * moves the pan left and reduced to 75 percent. Speeds of 200 or less on both axes start no
     * fling.
     */
    public final void flingFromVelocity(MotionEvent motionEvent) {
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.addMovement(motionEvent);
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float startX = panX;
            float startY = panY;
            float velocityX = -velocityTracker.getXVelocity();
            float velocityY = -velocityTracker.getYVelocity();
            if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) > 200.0F) {
                scroller.fling((int) startX, (int) startY, (int) (velocityX * 0.75F), (int) (velocityY * 0.75F),
                        halfWidth, minPanX, halfHeight, minPanY);
                invalidate();
            }
        }
    }

    /**
     * Clamps targetScale, applies the zoom, recomputes layout and pan, then requests a redraw.
     */
    public final void refreshLayout() {
        targetScale = clampZoom(targetScale);
        updateZoom();
        updateLayoutSize();
        invalidate();
    }

    /**
     * Changing the inset changes the usable height, so the fit scale and pan are recomputed; an
     * unchanged value does nothing.
     */
    public void setBottomInset(int inset) {
        if (bottomInset == inset) {
            return;
        }
        bottomInset = inset;
        refreshLayout();
    }

    /**
     * Entering preview stops building motion, eclipse mode and random bursts and clears all
     * particles; leaving it runs 30 updates of 50 ms, 1.5 s, so emitters already show particles.
     * Touch is disabled either way.
     */
    public void setPreview(boolean preview) {
        if (isPreview == preview) {
            return;
        }
        isPreview = preview;
        if (preview) {
            for (Building building : world.cells) {
                building.active = false;
                building.locked = false;
            }
            eclipseMode = false;
            spawnEnabled = false;
            for (int i = 0; i < particleLists.length; i++) {
                particleLists[i].clear();
            }
        } else {
            // Pre-warm the particle systems
            for (int t = 0; t < 1500; t += 50) {
                updateParticles(50);
            }
        }
        touchEnabled = false;
        invalidate();
    }

    /**
     * Text drawn at the bottom of the usable area in screen pixels; null hides it.
     */
    public void setStrIntro(String text) {
        introText = text;
        invalidate();
    }

    /**
     * Multiplies the zoom by factor and shifts the pan so the map point under the start position,
     * measured from the view centre, stays there; the focus minus start difference is added on
     * top. E.g. panX 1000, offset 200, scale 1 to 1.1: (1000 + 200) * 1.1 - 200 = 1120, keeping
     * map x 1200 under the pointer.
     */
    public final void zoomAt(float focusX, float focusY, float startX, float startY, float factor) {
        float oldScale = scale;
        targetScale = clampZoom(targetScale * factor);
        updateZoom();
        int width = viewWidth;
        float f7 = focusX - width / 2;
        int height = mapTop;
        float f8 = focusY - height / 2;
        float f9 = startX - width / 2;
        float f10 = startY - height / 2;
        float newScale = scale;
        panX = (panX + f9) * newScale / oldScale - f9 + f7 - f9;
        panY = (panY + f10) * newScale / oldScale - f10 + f8 - f10;
        updateLayoutSize();
        invalidate();
    }

    /**
     * Computes a sprite's bottom-centred rect for a building in map units, or screen pixels with
     * toScreen. Position starts at the base, then adds the motion offset when animated and locked,
     * the level offset, the node offset, the mirror shift and caravan adjustments. mode 4 adds
     * badge offsets, mode 3 pads stage-0 hit rects, modes 2 and 3 widen caravans. Sprite -1 means
     * the current sprite; if that is also -1 the rect is zeroed.
     */
    public final void computeBuildingRect(Building building, boolean withStage, boolean previousStage, int sprite,
            RectF rectF, boolean toScreen, FloatOffset offset, boolean animated, int mode) {
        PointF pos = tmpPointF2;
        pos.x = building.baseX;
        pos.y = building.baseY;
        if (animated && building.locked) {
            applyBuildingOffset(building, pos);
        }
        int stage = building.stage;
        int levelIndex = stage - 1;
        if (previousStage) {
            levelIndex = stage - 2;
        }
        if (withStage) {
            // At level index -1 (stage 0, or stage 1 with previousStage) the stage-0 tile offset
            // applies; an index below -1 or past the levels adds nothing.
            if (levelIndex == -1) {
                float x = pos.x;
                pos.x = building.tileX * 0.75F + x;
                float y = pos.y;
                pos.y = building.tileY * 0.75F + y;
                if (building.levelBadge != 0 && building.progressStage() > 0) {
                    pos.x += 0.0F;
                    float y1 = pos.y;
                    pos.y = building.offsetXB * 0.75F + y1;
                }
            } else if (levelIndex >= 0) {
                BuildingLevel[] levels = building.levels;
                if (levelIndex < levels.length) {
                    float x = pos.x;
                    BuildingLevel level = levels[levelIndex];
                    float levelX = pos.x = level.offsetX * 0.75F + x;
                    float y = pos.y;
                    float levelY = pos.y = level.offsetY * 0.75F + y;
                    if (mode == 4) {
                        // A badge anchor adds the level's badge offset and, while the building is
                        // active, a horizontal scrollBase offset.
                        float badgeX = pos.x = level.badgeOffsetX * 0.75F + levelX;
                        float badgeY = pos.y = level.badgeOffsetY * 0.75F + levelY;
                        if (building.active) {
                            pos.x = building.scrollBase * 0.75F + badgeX;
                            pos.y = badgeY + 0.0F;
                        }
                    }
                }
            }
        }
        if (offset != null) {
            float x = pos.x;
            pos.x = offset.offsetX * 0.75F + x;
            float y = pos.y;
            pos.y = offset.offsetY * 0.75F + y;
        }
        if (sprite == -1) {
            sprite = building.currentSprite();
            if (sprite == -1) {
                rectF.set(0.0F, 0.0F, 0.0F, 0.0F);
                return;
            }
        }
        SpriteSheet spriteSheet = buildingSprites;
        Util.Point point = tmpPoint;
        spriteSheet.getFrameSize(sprite, point);
        float width = point.x * 0.75F;
        float height = point.y * 0.75F;
        // Stage-0 hit rects grow by extraSlots * 0.75 on every side; e.g. 10 gives 7.5, so 15
        // wider and taller with the bottom lowered by 7.5.
        if (mode == 3 && building.stage == 0) {
            int extra = building.extraSlots;
            if (extra > 0) {
                float pad = extra * 0.75F;
                float twice = 2.0F * pad;
                width += twice;
                height += twice;
                pos.y += pad;
            }
        }
        // Mirroring about centre plus offsetX2 * 0.75 moves the sprite centre by twice that, so
        // hit rects (mode 3, no timer) and badge anchors (mode 4, visible) follow it.
        if (building.hidden && building.offsetX2 != 0
                && (mode == 3 && !building.hasTimer() || mode == 4 && building.visible)) {
            float x = pos.x;
            pos.x = building.offsetX2 * 2 * 0.75F + x;
        }
        pos.x -= width * 0.5F;
        // Caravans shift left by half of levelIndex * 40, and union and hit rects widen by the
        // full amount; e.g. stage 3 gives 80, shifting 40.
        if (building.isCaravan() && (mode == 1 || mode == 2 || mode == 3) && levelIndex > 0) {
            float trail = levelIndex * 40.0F;
            pos.x -= 0.5F * trail;
            if (mode == 2 || mode == 3) {
                width += trail;
            }
        }
        // Scale then subtract scroll, matching the canvas transform used in onDraw.
        if (toScreen) {
            float x = pos.x;
            float currentScale = scale;
            pos.x = x * currentScale - scrollX;
            pos.y = pos.y * currentScale - scrollY;
            width *= currentScale;
            height *= currentScale;
        }
        float left = rectF.left = pos.x;
        float bottom = rectF.bottom = pos.y;
        rectF.right = left + width;
        rectF.top = bottom - height;
    }

    /**
     * Bottom-centred rect for a decor node; a child's offset is scaled by 0.75 and added to the
     * parent's unscaled position, and node.scale 0 means 1.
     */
    public final void computeSpriteRect(LayoutNode node, RectF rectF, boolean toScreen, LayoutNode parent) {
        float x = node.x;
        float y = node.y;
        if (parent != null) {
            x = x * 0.75F + parent.x;
            y = y * 0.75F + parent.y;
        }
        SpriteSheet spriteSheet = buildingSprites;
        int sprite = node.sprite;
        Util.Point point = tmpPoint;
        spriteSheet.getFrameSize(sprite, point);
        float width = point.x * 0.75F;
        float height = point.y * 0.75F;
        float nodeScale = node.scale;
        if (nodeScale != 0.0F) {
            width *= nodeScale;
            height *= nodeScale;
        }
        if (toScreen) {
            float currentScale = scale;
            x = x * currentScale - scrollX;
            y = y * currentScale - scrollY;
            width *= currentScale;
            height *= currentScale;
        }
        float left = rectF.left = x - 0.5F * width;
        rectF.bottom = y;
        rectF.right = left + width;
        rectF.top = y - height;
    }

    /**
     * Square badge rect, tileSize wide (times the recipe's iconScale when non-zero), centred on
     * anchor with its bottom at anchor.top + lift - 6. toScreen scales lift, gap and size but
     * expects anchor already in screen pixels.
     */
    public final void computeBadgeRect(RectF rectF, RectF anchor, float lift, boolean toScreen,
            Item2 recipe) {
        float offset = lift + -6.0F;
        float size = tileSize;
        if (recipe != null) {
            float iconScale = recipe.iconScale;
            if (iconScale != 0.0F) {
                size *= iconScale;
            }
        }
        if (toScreen) {
            float currentScale = scale;
            offset *= currentScale;
            size *= currentScale;
        }
        float left = rectF.left = anchor.centerX() - 0.5F * size;
        float bottom = rectF.bottom = anchor.top + offset;
        rectF.right = left + size;
        rectF.top = bottom - size;
    }

    /**
     * Sun circle at map point (960, 67) with radius 44, as a square rect; the screen version
     * serves the tap test.
     */
    public final void computeSunRect(RectF rectF, boolean toScreen) {
        float centerX = 960.0F;
        float centerY = 67.0F;
        float radius = 44.0F;
        if (toScreen) {
            float currentScale = scale;
            centerX = 960.0F * currentScale - scrollX;
            centerY = 67.0F * currentScale - scrollY;
            radius = 44.0F * currentScale;
        }
        rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    /**
     * Runs rate-based emitters: each accumulates timeScale * seconds and emits one particle per 1
     * / amount of it, at most 100 per call, keeping the remainder. E.g. amount 20 gives an
     * interval of 0.05, so 0.12 emits 2 and keeps 0.02. Building emitters are filtered by stage
     * range, owned flag and required unit and follow the moving building; cloud emitters, with
     * building null, use raw map coordinates.
     */
    public final void spawnEmitters(SpritePlacement[] emitters, Building building, float seconds) {
        Random random = UApp.instance.random;
        for (int n = 0; n < emitters.length; n++) {
            SpritePlacement emitter = emitters[n];
            if (building != null) {
                int stage = building.stage;
                if (stage < emitter.minStage || stage > emitter.maxStage) {
                    continue;
                }
                int flag = emitter.requiredFlag;
                if (flag != 0 && !building.isOwned(flag)) {
                    continue;
                }
            }
            int unit = emitter.requiredUnit;
            float direction = emitter.direction;
            int type = emitter.type;
            if (unit == 0 || world.getUnitById(unit).isUnlocked()) {
                boolean animates = building != null && building.hasUpgrade;
                // For hasUpgrade buildings emission happens while locked, or when there is no
                // timer and emitsWhenIdle is off.
                if (!animates || building.locked || !building.hasTimer() && !building.emitsWhenIdle) {
                    boolean shifted = building != null && building.hasSmokeOffset();
                    ParticleType particleType = PARTICLE_TYPES[type];
                    ArrayList list = particleLists[type];
                    float timeScale = particleType.timeScale;
                    float spreadX = particleType.spreadX;
                    float spreadY = particleType.spreadY;
                    float accumulated = emitter.accumulator += timeScale * seconds;
                    float rate = particleType.amount;
                    // Locked hasUpgrade buildings with boostedSmoke emit 1.5 times as fast, e.g.
                    // an interval of 0.05 becomes about 0.033.
                    if (animates && building.locked && building.boostedSmoke) {
                        rate *= 1.5F;
                    }
                    float interval = 1.0F / rate;
                    if (!(accumulated < interval)) {
                        PointF origin = tmpPointF1;
                        if (building != null) {
                            origin.x = building.baseX;
                            origin.y = building.baseY;
                            if (building.locked) {
                                applyBuildingOffset(building, origin);
                            }
                            boolean flipped = building.hidden;
                            float x;
                            // Mirrored buildings with mirrorEmitters reflect the emitter x using
                            // offsetX2 * 2; type 8 on a mirrored building with a smoke offset is
                            // moved 20 units left.
                            if (flipped && building.mirrorEmitters) {
                                float baseX = origin.x;
                                x = CommonUtils.diffScaleAdd(building.offsetX2 * 2, emitter.x, 0.75F, baseX);
                                origin.x = x;
                            } else {
                                x = origin.x + emitter.x * 0.75F;
                                origin.x = x;
                            }
                            float y = origin.y;
                            origin.y = emitter.y * 0.75F + y;
                            if (shifted && flipped && type == 8) {
                                origin.x = x + -20.0F;
                            }
                        } else {
                            origin.x = emitter.x;
                            origin.y = emitter.y;
                        }
                        for (int count = 0; emitter.accumulator >= interval && count < 100; count++) {
                            Particle particle = new Particle();
                            particle.x = origin.x;
                            particle.y = origin.y;
                            float sizeMin = particleType.sizeMin;
                            particle.size = (random.nextFloat() * particleType.sizeRange + sizeMin) * 0.75F;
                            int sign = -1;
                            if (type != 0 && type != 1) {
                                if (particleType.orbit) {
                                    // Orbit particles start 30 to 100 percent of the way out on an
                                    // ellipse of spreadX * 2 by spreadY in their sector, at a
                                    // speed of 6.3 to 9.
                                    int base = sakuraPhase * 45;
                                    particle.rotation = random.nextInt(30) + base;
                                    sakuraPhase = (sakuraPhase + 3) % 8;
                                    int turn = type == 22 ? -1 : 1;
                                    particle.spin = (random.nextInt(5) + 15) * turn;
                                    double radians = particle.rotation * 0.01745329F;
                                    float cos = (float) Math.cos(radians);
                                    float sin = (float) Math.sin(radians);
                                    float px = particle.x;
                                    particle.x = (random.nextFloat() * 0.7F + 0.3F) * sin * spreadX * 2.0F * 0.75F
                                            + px;
                                    float py = particle.y;
                                    particle.y = (random.nextFloat() * 0.7F + 0.3F) * cos * spreadY * 0.75F + py;
                                    float speed = (random.nextFloat() * 0.3F + 0.7F) * 12.0F * 0.75F;
                                    particle.velocityX = cos * speed;
                                    particle.velocityY = sin * speed * 0.5F;
                                } else {
                                    if (spreadX != 0.0F) {
                                        float range = spreadX * 0.75F;
                                        float px = particle.x;
                                        particle.x = random.nextFloat() * range * 2.0F - range + px;
                                    }
                                    if (spreadY != 0.0F) {
                                        particle.y -= random.nextFloat() * spreadY * 0.75F;
                                    }
                                }
                            } else {
                                // Types 0 and 1 share one random t for spread and height, so
                                // particles starting higher spread wider; they drift slowly right
                                // and up with a small fixed spin.
                                float t = random.nextFloat();
                                float range = ((type == 0 ? 0.5F : 0.2F) + t) * (spreadX * 0.75F);
                                float px = particle.x;
                                particle.x = random.nextFloat() * range * 2.0F - range + px;
                                particle.y -= t * spreadY * 0.75F;
                                particle.velocityX = (random.nextFloat() * 0.4F + 0.6F) * 4.0F * 0.75F;
                                particle.velocityY = -(random.nextFloat() * 0.9F + 0.1F) * 2.0F * 0.75F;
                                particle.rotation = -10.0F;
                                particle.spin = 20.0F;
                            }
                            boolean leftSide = particle.x < origin.x;
                            // Per-type launch velocities and spins override what was set above;
                            // negative y is upward, and types without a case keep the values set
                            // above.
                            switch (type) {
                                case 2:
                                    particle.velocityX = (random.nextFloat() + 0.85F) * 15.0F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * 0.85F + 0.25F) * 30.0F * 0.75F;
                                    particle.rotation = -10.0F;
                                    particle.spin = 20.0F;
                                    break;
                                case 3:
                                    particle.velocityX = -(random.nextFloat() * 0.4F + 0.6F) * 18.0F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * 0.1F + 0.7F) * 40.0F * 0.75F;
                                    break;
                                case 4:
                                    particle.velocityX = (random.nextFloat() * 0.4F - 0.2F) * 18.0F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * 0.1F + 0.7F) * 40.0F * 0.75F;
                                    break;
                                case 5: {
                                    // Foam to the right of the origin drifts right five times
                                    // faster than foam on the left drifts left, and spins the
                                    // matching way.
                                    float drift = leftSide ? -1.0F : 5.0F;
                                    particle.velocityX = (random.nextFloat() * 0.2F + 0.8F) * drift * 8.0F * 0.75F;
                                    particle.velocityY = -(random.nextFloat() * 0.9F + 0.1F) * 30.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (!leftSide) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(75) + 80) * sign;
                                    break;
                                }
                                case 6:
                                case 7: {
                                    float drift = random.nextInt(2) > 0 ? -1 : 1;
                                    particle.velocityX = (random.nextFloat() * 0.4F + 0.6F) * drift * 3.0F * 0.75F;
                                    particle.velocityY = -(random.nextFloat() * 0.9F + 0.1F) * 30.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (!leftSide) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(75) + 50) * sign;
                                    break;
                                }
                                case 8:
                                    particle.velocityX = (3.0F - random.nextFloat() * 6.0F) * 0.75F;
                                    particle.velocityY = (1.0F - random.nextFloat() * 6.0F) * 0.75F;
                                    break;
                                case 9:
                                case 10: {
                                    float drift = random.nextInt(2) > 0 ? -1 : 1;
                                    particle.velocityX = (random.nextFloat() * 0.4F + 0.6F) * drift * 0.5F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * 0.1F + 0.7F) * 3.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (!leftSide) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(150) + 100) * sign;
                                    break;
                                }
                                case 11:
                                case 12:
                                    particle.velocityX = (random.nextFloat() * 0.6F - 0.3F) * 18.0F * 0.75F;
                                    particle.velocityY = -(random.nextFloat() * 0.1F + 0.7F) * 110.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (random.nextInt(2) <= 0) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(150) + 100) * sign;
                                    break;
                                case 13:
                                    particle.velocityX = (random.nextFloat() * 0.6F - 0.3F) * 18.0F * 0.75F;
                                    particle.velocityY = -(random.nextFloat() * 0.1F + 0.7F) * 110.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (random.nextInt(2) <= 0) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(100) + 250) * sign;
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    if (direction != 0.0F) {
                                        particle.velocityX = (random.nextFloat() + 0.2F) * 16.0F * 0.75F * direction;
                                    } else {
                                        particle.velocityX = (random.nextFloat() * 0.6F - 0.3F) * 18.0F * 0.75F;
                                    }
                                    particle.velocityY = -(random.nextFloat() * 0.1F + 0.7F) * 25.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (random.nextInt(2) <= 0) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(150) + 100) * sign;
                                    break;
                                case 24:
                                    particle.velocityX = (random.nextFloat() * 6.0F + -3.0F) * 0.25F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * -8.0F + -3.0F) * 0.5F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (!(particle.x < origin.x)) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(30) + 80) * sign;
                                    break;
                                case 25:
                                    particle.velocityX = (random.nextFloat() * 0.6F - 0.3F) * 100.0F * 0.75F;
                                    particle.velocityY = (random.nextFloat() * 0.1F + 0.7F) * 120.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (random.nextInt(2) <= 0) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(200) + 100) * sign;
                                    break;
                                case 26:
                                    particle.velocityX = (random.nextFloat() * 0.6F - 0.3F) * 100.0F * 0.75F;
                                    particle.velocityY = -(random.nextFloat() * 0.1F + 0.7F) * 110.0F * 0.75F;
                                    particle.rotation = random.nextInt(360);
                                    if (random.nextInt(2) <= 0) {
                                        sign = 1;
                                    }
                                    particle.spin = (random.nextInt(200) + 100) * sign;
                                    break;
                                default:
                                    break;
                            }
                            float lifeRange = particleType.lifeRange;
                            float life = particleType.life;
                            // Types without a lifeRange take the type's base life and its stored
                            // invLife.
                            if (lifeRange != 0.0F) {
                                particle.invLife = 1.0F / (particle.life = random.nextFloat() * particleType.lifeRange
                                        + life);
                            } else {
                                particle.life = life;
                                particle.invLife = particleType.invLife;
                            }
                            list.add(particle);
                            emitter.accumulator -= interval;
                        }
                    }
                }
            }
        }
    }
}
