/*
 * Draws the dungeon board and runs its frame loop: once the view is attached, a posted task calls
 * step about every 16 ms; step moves the fling scroller, lets BoardController update by the
 * clamped elapsed time and asks for a redraw. onDraw scales the canvas by zoom times density and
 * has the controller call back into the draw helpers, which draw only while that canvas is set.
 * Touches pan the board or reach the controller as taps in board units. The item bars are built
 * from the player's items and from two quick bars saved in preferences, and leaveLevel stops the
 * loop and hands the run back.
 */
package com.mimeno.jcross.d;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.Toast;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import com.mimeno.jcross.g.PageDungeon;

import unnamed.Ability;
import unnamed.BaseActivity;
import unnamed.BitmapCache;
import unnamed.BoardController;
import unnamed.BoardState;
import unnamed.ClickHandler;
import unnamed.GameTables;
import unnamed.LongClickHandler;
import unnamed.DungeonHeroPanel;
import unnamed.GuildScreen;
import unnamed.Player;
import unnamed.Quest;
import unnamed.Sprite;
import unnamed.SpriteCache;
import unnamed.SpriteSheet;
import unnamed.TileMap;

/**
 * The dungeon screen: draws the level that BoardController runs, steps its timers once a frame,
 * turns taps into the hero's moves and holds the item bars. Drawing calls take sprite refs (sheet
 * << 9 | frame) or drawable resource ids; a sprite without art is drawn as a plain block of its
 * own colour.
 */
public class DungameView extends View {
    /** Icons of sprite refs, shared by every screen. */
    public static final BitmapCache sharedBitmapCache = new BitmapCache();
    /** Puts the companions' sheets into a view's sprite cache. */
    public static final SpriteLoader spriteLoader = new SpriteLoader();
    public static Object music;

    public BaseActivity activity;
    public final Context context;
    public GuildScreen guildScreen;
    public ViewGroup root;
    public BoardController controller;
    public SpriteCache spriteCache;
    /**
     * Display density. Every factor from board units to pixels is zoom * scale, so at density 3
     * and zoom 1 one board unit is 3 pixels.
     */
    public final float scale;
    /**
     * The user's pinch zoom; zoomAt keeps it between 0.5 and 3.
     */
    public float zoom = 1.0F;
    public long startTime;
    public boolean initialized;
    public int barSize;
    public boolean barVertical;
    public int minInventoryWidth;
    public int minInventoryHeight;
    public View toolbarsHolderHor;
    public View toolbarsHolderVer;
    public View inventoryScrollHor2;
    public View inventoryScrollVer2;
    public View inventoryScrollHor3;
    public View inventoryScrollVer3;
    public DragLinearLayout inventoryHolderHor;
    public DragLinearLayout inventoryHolderVer;
    public DragLinearLayout inventoryHolderHor2;
    public DragLinearLayout inventoryHolderVer2;
    public DragLinearLayout inventoryHolderHor3;
    public DragLinearLayout inventoryHolderVer3;
    public ProgrBarCircle heroLevelProgress;
    /** Item ids on the two quick bars and on the main bar. */
    public final ArrayList[] quickBars = new ArrayList[]{new ArrayList(), new ArrayList()};
    /**
     * Null until the first rebuildBars, which replaces it with a fresh list on every call.
     */
    public ArrayList mainBar;
    public Dialog leaveDialog;
    public DungeonHeroPanel uiHolder;
    /**
     * Only asks for a redraw, so posting it schedules a repaint without stepping the game.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    public View.OnClickListener completeClickListener;
    public View completeButton;
    public View completeCollapsedButton;
    /**
     * -1 means nothing is selected; otherwise it holds the item or skill id, which createBarItem
     * compares with each id to restore the highlight after the bars are rebuilt.
     */
    public int selectedItem = -1;
    /**
     * While set, a drag is still detected, so it does not count as a tap, but the board does not
     * scroll.
     */
    public boolean cameraLocked;
    public float targetX;
    public float targetY;
    public boolean animatingToTarget;
    public boolean webHintShown;
    public Object pendingPrompt;
    public boolean promptShown;
    public boolean turnReady;
    public int bottomInset;
    public boolean bottomInsetPending;
    public float pinchStartDistance;
    public float zoomStart;
    public boolean pinching;
    public boolean multiTouch;
    /**
     * While set, onTouchEvent returns false for ACTION_DOWN, so the view receives none of the
     * gesture's later events.
     */
    public boolean gestureLocked;
    public VelocityTracker velocityTracker;
    /**
     * While a fling runs, step copies its position into the controller's scroll; ACTION_DOWN stops
     * it so a touch holds the board.
     */
    public final Scroller scroller;
    /** The item rows (main bar and the two quick bars), set with the layout. */
    public DragLinearLayout[] toolbars = new DragLinearLayout[3];
    /**
     * The same array object as toolbars, not a copy: rebuildBars writes into toolbars, and the
     * change shows through bars as well.
     */
    public DragLinearLayout[] bars = toolbars;
    public int baseWidth;
    public int baseHeight;
    public ToolbarItem dragItem;
    public boolean dragStarted;

    /**
     * Set only for the length of onDraw; every draw helper returns early while it is null, so
     * controller drawing outside onDraw does nothing.
     */
    private Canvas canvas;
    private final Paint bitmapPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF tmpRect = new RectF();
    /**
     * Bitmaps keyed by id, whether decoded or generated. bitmapOf only adds entries, so each id is
     * decoded or generated once and then reused.
     */
    private final HashMap bitmaps = new HashMap();
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private long lastFrameTime;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public DungameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // For example, at density 2 the text is 28 px and the minimum inventory size is 120 by 120
        // px.
        this.scale = context.getResources().getDisplayMetrics().density;
        this.scroller = new Scroller(context);
        this.bitmapPaint.setFilterBitmap(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(14 * scale);
        this.minInventoryWidth = (int) (60 * scale);
        this.minInventoryHeight = (int) (60 * scale);
    }

    /** Reads a comma-separated list of hexadecimal item ids saved under key; null when none. */
    public static ArrayList loadIdList(String key) {
        // Quick-bar lists live in the app's shared preferences under the keys that rebuildAllBars
        // writes.
        String text = UApp.instance.getPrefs().getString(key, null);
        // An empty string also gives null, so saving an empty list with saveIdList and reading it
        // back gives null, not an empty list.
        if (text == null || text.length() == 0) {
            return null;
        }
        ArrayList ids = new ArrayList();
        // Each part is read as hexadecimal after trimming, so "a, 1f" gives ids 10 and 31. A part
        // that does not parse is dropped, and the parts after it are still read.
        for (String part : text.split(",")) {
            try {
                ids.add(Integer.valueOf(Integer.parseInt(part.trim(), 16)));
            } catch (NumberFormatException e) {
                // keep the ids read so far
            }
        }
        return ids;
    }

    public static void saveIdList(String key, ArrayList ids) {
        StringBuilder sb = new StringBuilder();
        // A null list writes an empty string, which loadIdList reads back as null.
        for (int i = 0; ids != null && i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Written in lower-case hexadecimal without a prefix, the same format loadIdList
            // parses, so 31 is written as "1f".
            sb.append(Integer.toHexString((Integer) ids.get(i)));
        }
        SharedPreferences.Editor e = UApp.instance.getPrefs().edit();
        e.putString(key, sb.toString());
        // apply saves the preferences in the background, so the in-memory value is up to date at
        // once but the disk write may finish later.
        e.apply();
    }

    // ------------------------------------------------------------------ frame loop

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the clock here means the first step after attaching measures from now, not
        // from before the view was detached.
        lastFrameTime = System.currentTimeMillis();
        // Starts the frame loop, and step keeps re-posting itself from then on.
        post(frameTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending task stops the loop; step does not re-post once the view is
        // detached.
        removeCallbacks(frameTask);
        super.onDetachedFromWindow();
    }

    /**
     * Advances the fight by the time since the last frame (clamped to 0..100 ms, so a stall does
     * not jump animations) and redraws.
     */
    public final void step() {
        long now = System.currentTimeMillis();
        // A 250 ms stall is counted as 100 ms, and a clock that goes backwards is counted as 0, so
        // the controller never gets a negative or oversized step.
        int dt = Util.clampInt((int) (now - lastFrameTime), 0, 100);
        lastFrameTime = now;
        if (controller != null) {
            // While a fling is running, its current position replaces the controller's scroll
            // before the update, so that frame uses the new position.
            if (!scroller.isFinished()) {
                scroller.computeScrollOffset();
                controller.scrollX = scroller.getCurrX();
                controller.scrollY = scroller.getCurrY();
            }
            controller.update(dt, now);
            invalidate();
        }
        // Removing any pending task first means a direct call to step cannot leave two frame loops
        // running.
        removeCallbacks(frameTask);
        if (isAttachedToWindow()) {
            // About 16 ms between frames, plus however long step itself took.
            postDelayed(frameTask, 16);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The visible board size depends on the view size, so it is recomputed whenever the view
        // is resized.
        updateScrollLimits();
    }

    /** The controller culls and fades in logical units: the view size divided by the zoom. */
    public final void updateScrollLimits() {
        if (controller != null) {
            // For example, a view 1080 px wide at density 3 gives 360 board units at zoom 1 and
            // 180 at zoom 2.
            float z = zoom * scale;
            controller.actionBudget = (int) (getWidth() / z);
            controller.attempts = (int) (getHeight() / z);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (controller == null) {
            return;
        }
        // Recomputed on every draw because zoom may have changed since the last layout.
        updateScrollLimits();
        this.canvas = canvas;
        canvas.drawColor(Color.BLACK);
        // The controller draws in board units; save and restore keep the zoom scaling from
        // affecting anything drawn after the board.
        canvas.save();
        float z = zoom * scale;
        canvas.scale(z, z);
        // drawBoard calls back into the draw helpers below, which use the canvas set just above.
        controller.drawBoard();
        canvas.restore();
        // Clearing the canvas turns the helpers back into no-ops outside onDraw.
        this.canvas = null;
    }

    public final void invalidateBoard() {
        invalidate();
    }

    /**
     * A pinch step (ScaleGestureHandler 0): zooms by factor (0.5 to 3) and moves the board so the
     * point that was under the previous focus is under the new one.
     */
    public final void zoomAt(float prevX, float prevY, float focusX, float focusY, float factor) {
        if (controller == null) {
            return;
        }
        // For example, at density 2 and zoom 1 (oldZ 2), a factor of 1.5 gives zoom 1.5 and newZ
        // 3. With scrollX 100 and prevX 200 the board point is 200, and with focusX 200 the new
        // scrollX is 200 - 66.7, truncated to 133.
        float oldZ = zoom * scale;
        // The factor is applied and then clamped, so repeated pinches stop at 0.5 and 3 instead of
        // drifting further.
        zoom = Math.max(0.5F, Math.min(3.0F, zoom * factor));
        float newZ = zoom * scale;
        float boardX = controller.scrollX + prevX / oldZ;
        float boardY = controller.scrollY + prevY / oldZ;
        controller.scrollX = (int) (boardX - focusX / newZ);
        controller.scrollY = (int) (boardY - focusY / newZ);
        updateScrollLimits();
        invalidate();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller == null || gestureLocked) {
            return false;
        }
        float z = zoom * scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept for the drag threshold, and the last point for
                // step-by-step panning.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger that moves more than 12 dp (36 px at density 3) from the down point
                // turns the gesture into a drag; anything shorter still counts as a tap on
                // release.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > 12 * scale) {
                    dragging = true;
                }
                if (dragging && !cameraLocked) {
                    // The finger's pixel movement is divided by the zoom factor and subtracted
                    // from the scroll, so the board follows the finger at any zoom.
                    controller.scrollX -= (int) ((event.getX() - lastX) / z);
                    controller.scrollY -= (int) ((event.getY() - lastY) / z);
                }
                // The last position is updated even while the camera is locked, so unlocking it
                // does not make the board jump.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // The view position is divided by the zoom factor without adding the scroll
                    // offset, so the controller gets view-relative board units.
                    controller.onTap((int) (event.getX() / z), (int) (event.getY() / z));
                    invalidate();
                }
                return true;
            default:
                // Every other action, such as a second pointer going down, is consumed, so the
                // view keeps receiving the gesture.
                return true;
        }
    }

    // ------------------------------------------------------------------ drawing

    private Bitmap bitmapOf(int id) {
        Bitmap bmp = (Bitmap) bitmaps.get(id);
        if (bmp != null) {
            return bmp;
        }
        // Only ids that have all the bits 0x7f000000 set, as app resource ids do, are decoded from
        // resources; decodeResource returns null when the resource is not a bitmap, and the
        // fallback below then applies.
        if ((id & 0x7f000000) == 0x7f000000) {
            bmp = BitmapFactory.decodeResource(getResources(), id);
        }
        if (bmp == null) {
            // Anything not decoded gets a 64 by 64 bitmap from the sprite cache; with no cache, a
            // throwaway SpriteCache(null) is created for the miss.
            bmp = (spriteCache != null ? spriteCache : new SpriteCache(null)).createBitmap(64, 64, id);
        }
        // Whatever was produced, including a fallback bitmap, is cached under the id, so the same
        // bitmap is reused for that id from then on.
        bitmaps.put(id, bmp);
        return bmp;
    }

    private SpriteSheet sheetOf(int id) {
        return spriteCache == null || (id & 0x7f000000) == 0x7f000000 ? null : spriteCache.sheetOf(id);
    }

    /** Draws the frame of id with its anchor at (x, y), at scale s, mirrored if asked. */
    private void drawAt(int id, float x, float y, float s, boolean mirrored, float rotation) {
        if (canvas == null || id == 0) {
            return;
        }
        Bitmap bmp = bitmapOf(id);
        float w = bmp.getWidth() * s;
        float h = bmp.getHeight() * s;
        matrix.reset();
        // A negative x scale mirrors the bitmap about its own left edge, which is why the mirrored
        // case starts from the right edge, x + w / 2. For a bitmap 64 wide drawn at x 100, both
        // cases cover 68 to 132.
        matrix.setScale((mirrored ? -s : s), s);
        // Subtracting the height puts the bitmap's bottom edge at y, so (x, y) is the bottom
        // centre of the sprite.
        matrix.postTranslate(mirrored ? x + w / 2 : x - w / 2, y - h);
        if (rotation != 0) {
            // Rotation turns around the sprite's centre, half its height above the anchor, so the
            // sprite rotates in place.
            matrix.postRotate(rotation, x, y - h / 2);
        }
        canvas.drawBitmap(bmp, matrix, bitmapPaint);
    }

    public final void drawSprite(int id, int x, int y) {
        drawAt(id, x, y, 1.0F, false, 0);
    }

    public final void drawSprite(int id, float x, float y) {
        drawAt(id, x, y, 1.0F, false, 0);
    }

    public final void drawSprite(int id, int x, int y, boolean mirrored) {
        drawAt(id, x, y, 1.0F, mirrored, 0);
    }

    public final void drawSpriteAt(int id, int x, int y) {
        drawAt(id, x, y, 1.0F, false, 0);
    }

    public final void drawSpriteFlipped(int id, int x, int y, boolean mirrored) {
        drawAt(id, x, y, 1.0F, mirrored, 0);
    }

    public final void drawSpriteFlipped(float x, float y, int id, boolean mirrored) {
        drawAt(id, x, y, 1.0F, mirrored, 0);
    }

    public final void drawSpriteScaled(int x, int y, float s, int id, boolean mirrored) {
        drawAt(id, x, y, s, mirrored, 0);
    }

    public final void drawSpriteScaled(float x, float y, float s, int id, boolean mirrored) {
        drawAt(id, x, y, s, mirrored, 0);
    }

    public final void drawSpriteRotated(int id, int x, int y, float s, float rotation, boolean mirrored) {
        drawAt(id, x, y, s, mirrored, rotation);
    }

    public final void drawScaled(int id, int x, int y, float sx, float sy) {
        drawBitmapRect(id, (float) x, (float) y, sx, sy);
    }

    public final void drawScaled(int id, float x, float y, float w, float h) {
        drawBitmapRect(id, x, y, w, h);
    }

    public final void drawScaled(int id, float x, float y, int w, int h) {
        drawBitmapRect(id, x, y, (float) w, (float) h);
    }

    /** Draws id stretched over the rectangle (x, y, w, h). */
    public final void drawBitmapRect(int id, float x, float y, float w, float h) {
        if (canvas == null || id == 0) {
            return;
        }
        tmpRect.set(x, y, x + w, y + h);
        // A null source rectangle means the whole bitmap is stretched to fill the target
        // rectangle, whatever its aspect ratio.
        canvas.drawBitmap(bitmapOf(id), null, tmpRect, bitmapPaint);
    }

    public final void drawBitmapRect(int id, int x, int y, float w, float h) {
        drawBitmapRect(id, (float) x, (float) y, w, h);
    }

    public final void drawBitmapRect(int id, int x, int y, int w, int h) {
        drawBitmapRect(id, (float) x, (float) y, (float) w, (float) h);
    }

    public final void drawBitmapFlipped(int id, float x, int y, float w, float h, boolean mirrored) {
        if (canvas == null || id == 0) {
            return;
        }
        canvas.save();
        if (mirrored) {
            // Scaling by -1 about the centre line x + w / 2 mirrors the picture in place instead
            // of moving it to the other side.
            canvas.scale(-1, 1, x + w / 2, y);
        }
        drawBitmapRect(id, x, (float) y, w, h);
        canvas.restore();
    }

    public final void drawBitmapRotated(int id, float x, float y, float w, float h, float rotation) {
        drawRotatedFlipped(id, x, y, w, h, rotation, false);
    }

    public final void drawRotated(int id, float x, float y, float w, float h, float rotation) {
        drawRotatedFlipped(id, x, y, w, h, rotation, false);
    }

    /** Draws id over (x, y, w, h) turned by rotation degrees around its centre. */
    public final void drawRotatedFlipped(int id, float x, float y, float w, float h, float rotation, boolean mirrored) {
        if (canvas == null || id == 0) {
            return;
        }
        canvas.save();
        // The rotation is about the rectangle's centre and the mirroring happens within the
        // rotated frame; restore undoes both, so later draws are unaffected.
        canvas.rotate(rotation, x + w / 2, y + h / 2);
        if (mirrored) {
            canvas.scale(-1, 1, x + w / 2, y);
        }
        drawBitmapRect(id, x, y, w, h);
        canvas.restore();
    }

    /** A strike effect: id drawn along the move towards (x + dx, y) at progress. */
    public final void drawStrike(int id, float x, float y, float progress, boolean mirrored, boolean add) {
        // Additive blending is turned on for this one draw and turned off afterwards, which also
        // clears it if a caller had set it before.
        if (add) {
            setBlendingModeAdd(true);
        }
        // The scale grows from 0.5 at progress 0 to 1 at progress 1; progress 0.4, for example,
        // draws at 0.7.
        drawAt(id, x, y, 0.5F + progress * 0.5F, mirrored, 0);
        if (add) {
            setBlendingModeAdd(false);
        }
    }

    /** The wall edges of the tile at (x, y): a line on each side that has a neighbour wall. */
    public final void drawEdges(int x, int y, boolean left, boolean right) {
        if (canvas == null) {
            return;
        }
        // A copy of bitmapPaint, so the current alpha and tint apply to the line, but the colour
        // and stroke width do not leak into sprite drawing.
        Paint p = new Paint(bitmapPaint);
        p.setColor(0xFF202020);
        p.setStrokeWidth(2);
        if (left) {
            canvas.drawLine(x - 64, y, x, y - 32, p);
        }
        if (right) {
            canvas.drawLine(x, y - 32, x + 64, y, p);
        }
    }

    /** Draws id over (x, y, w, h) growing and shrinking by amp around its size with the clock. */
    public final void drawPulsing(int id, int frame, int x, int y, float w, float h, float level, float amp, float ampY,
                                  int phase, float rotation) {
        // The sine of time over 300 ms repeats about every 1885 ms; phase shifts it in
        // milliseconds so sprites do not pulse in step.
        float t = (float) Math.sin((System.currentTimeMillis() + phase) / 300.0);
        // For example, amp 0.1 at the peak (t = 1) draws the sprite 10% wider.
        float gw = w * (1 + amp * t);
        float gh = h * (1 + ampY * t);
        // Level is clamped to 0.3..1, so alpha runs from 76 to 255; a level of 0 still draws at
        // 76.
        setAlpha((int) (255 * Math.max(0.3F, Math.min(level, 1.0F))));
        // Half of the extra size is subtracted so the sprite grows about its centre: w 40 becomes
        // 44, and x moves left by 2.
        drawBitmapRect(id, x - (gw - w) / 2, y - (gh - h) / 2, gw, gh);
        // Alpha goes back to fully opaque, not to whatever value a caller had set before.
        setAlpha(255);
    }

    public final void drawText(String text, float x, float y, boolean centered) {
        if (canvas == null || text == null) {
            return;
        }
        textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        canvas.drawText(text, x, y, textPaint);
    }

    /** A plain coloured rectangle (highlights, placeholders). */
    public final void fillRect(int color, float x, float y, float w, float h) {
        if (canvas == null) {
            return;
        }
        // A fresh Paint each time, so the current alpha and tint do not apply to rectangles.
        Paint p = new Paint();
        p.setColor(color);
        canvas.drawRect(x, y, x + w, y + h, p);
    }

    public final void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /** 0..255; applies to the following sprites. */
    public final void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        // Text shares the alpha, so a fade covers labels as well as sprites.
        textPaint.setAlpha(alpha);
    }

    public final void setFade(int alpha) {
        setAlpha(alpha);
    }

    /** A tint multiplies the following sprites; 0 or white clears it. */
    public final void setTint(int tint) {
        // -1 is opaque white. Multiplying by white changes nothing, so both 0 and -1 remove the
        // filter instead of creating one.
        bitmapPaint.setColorFilter(tint == 0 || tint == -1 ? null : new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
    }

    public final void setBlendingModeAdd(boolean add) {
        // null restores the default source-over blending.
        bitmapPaint.setXfermode(add ? addMode : null);
    }

    public final void saveCanvas() {
        if (canvas != null) {
            canvas.save();
        }
    }

    public final void restoreCanvas() {
        if (canvas != null) {
            canvas.restore();
        }
    }

    /** Limits drawing to the rectangle (x, y, w, h) until restoreCanvas. */
    public final void clipOutsideRect(int x, int y, int w, int h) {
        if (canvas != null) {
            // clipRect intersects with the current clip in board units, and only restoreCanvas
            // undoes it, so pair it with a saveCanvas call.
            canvas.clipRect(x, y, x + w, y + h);
        }
    }

    /** offset gets the anchor of id's frame and size its size, both scaled by s. */
    public final void getScaledSpriteSizes(int id, float s, Util.Point offset, Util.Point size) {
        Bitmap bmp = bitmapOf(id);
        size.x = (int) (bmp.getWidth() * s);
        size.y = (int) (bmp.getHeight() * s);
        // The anchor is the bottom centre, as drawAt uses: a 64 by 48 sprite at s 0.5 gives size
        // 32 by 24 and offset 16, 24.
        offset.x = size.x / 2;
        offset.y = size.y;
    }

    public final void getSpriteMetrics(int id, float s, Util.Point offset, Util.Point size) {
        getScaledSpriteSizes(id, s, offset, size);
    }

    public final void getScaledSpriteSize(int id, float s, Util.Point size) {
        getScaledSpriteSizes(id, s, new Util.Point(), size);
    }

    public final void measureSprite(int id, float s, Util.Point size) {
        getScaledSpriteSize(id, s, size);
    }

    public final void getSpriteAnchor(int id, float s, Util.Point offset) {
        getScaledSpriteSizes(id, s, offset, new Util.Point());
    }

    // ------------------------------------------------------------------ bars and texts

    /** The position of item id on the quick bars (bar * 1000 + index), or -1. */
    public final int findQuickBarSlot(int id) {
        for (int bar = 0; bar < quickBars.length; bar++) {
            // indexOf compares with equals, so a boxed id matches an equal Integer stored in the
            // list.
            int i = quickBars[bar].indexOf(Integer.valueOf(id));
            if (i != -1) {
                // For example, index 3 on the second bar gives 1003; when an id is on both bars,
                // the first bar wins.
                return bar * 1000 + i;
            }
        }
        return -1;
    }

    /**
     * Fills the main bar with the hero's items that are on no quick bar, then puts one ToolbarItem per id into
     * each bar's row (main bar, quick bar 1, quick bar 2; horizontal or vertical rows as the layout is): a tap
     * selects the item for the next action (ClickHandler 4), a long tap starts a drag (LongClickHandler 1).
     */
    public final void rebuildBars() {
        if (controller == null || controller.game == null) {
            return;
        }
        Player player = controller.game.player;
        // A fresh list each time, so the main bar always mirrors the player's current items and
        // never keeps stale ids.
        ArrayList bar = new ArrayList();
        if (player != null) {
            for (int i = 0; i < player.items.entries.size(); i++) {
                int id = ((unnamed.ItemEntry) player.items.entries.get(i)).id;
                // Items already on a quick bar are left off the main bar, so no item appears
                // twice.
                if (findQuickBarSlot(id) == -1) {
                    bar.add(Integer.valueOf(id));
                }
            }
        }
        mainBar = bar;
        // Only the row set for the current orientation is refilled; the other set keeps whatever
        // views it had.
        DragLinearLayout[] rows = barVertical
                ? new DragLinearLayout[]{inventoryHolderVer, inventoryHolderVer2, inventoryHolderVer3}
                : new DragLinearLayout[]{inventoryHolderHor, inventoryHolderHor2, inventoryHolderHor3};
        ArrayList[] ids = {mainBar, quickBars[0], quickBars[1]};
        for (int b = 0; b < rows.length; b++) {
            // A missing row is skipped, and toolbars keeps its previous entry for that index.
            if (rows[b] == null) {
                continue;
            }
            toolbars[b] = rows[b];
            // All old views are dropped and rebuilt; the selection survives only through
            // selectedItem.
            rows[b].removeAllViews();
            for (int i = 0; i < ids[b].size(); i++) {
                rows[b].addView(createBarItem((Integer) ids[b].get(i)));
            }
        }
        invalidate();
    }

    private ToolbarItem createBarItem(int id) {
        ToolbarItem t = new ToolbarItem(context);
        PageDungeon.styleToolbarItem(scale, context, t, false);
        t.setClickable(true);
        t.setUserInd(id);
        t.setSelectable(true);
        // Ids below 20000 are items, with a count shown on the item; all others are looked up as
        // skills and have no count.
        if (id < 20000) {
            unnamed.Item2 item = (unnamed.Item2) BoardState.activeItemsById.get(Integer.valueOf(id));
            if (item != null && item.getIcon() != 0) {
                t.setImageResource(item.getIcon());
            }
            if (controller.game.player != null) {
                t.setBarText(0, String.valueOf(controller.game.player.items.count(id)));
            }
        } else {
            Ability ability = (Ability) GameTables.skillsById.get(Integer.valueOf(id));
            if (ability != null && ability.iconRes != 0) {
                t.setImageResource(ability.iconRes);
            }
        }
        // After a rebuild the selected item is highlighted again by comparing it with
        // selectedItem.
        t.setSelected(selectedItem == id);
        t.setOnClickListener(new ClickHandler(this, 4));
        t.setOnLongClickListener(new LongClickHandler(1, this));
        return t;
    }

    public final void rebuildAllBars(boolean save) {
        rebuildBars();
        if (save) {
            // Only the quick bars are saved; the main bar is rebuilt from the player's items each
            // time, so it needs no entry.
            saveIdList("DNG_QBAR", quickBars[0]);
            saveIdList("DNG_QBAR2", quickBars[1]);
        }
    }

    public final void updateToolbars(boolean save) {
        rebuildAllBars(save);
    }

    public final void refreshBarItem(int id) {
        invalidate();
    }

    public final void refreshItem(int id) {
        refreshBarItem(id);
    }

    public final void updateSlot(int slot) {
        invalidate();
    }

    public final void updateToolbarItem(int id) {
        refreshBarItem(id);
    }

    public final void refreshItems(boolean all) {
        rebuildBars();
    }

    public final void refreshItemTransparency() {
        invalidate();
    }

    public final void refreshInventory(boolean all) {
        rebuildBars();
    }

    /** The hero's level ring follows his health. */
    public final void refreshStats() {
        if (heroLevelProgress != null && controller != null && controller.game != null && controller.game.player != null) {
            Player p = controller.game.player;
            // The maximum is at least 1 so the division cannot fail. Health 45 of 60 gives 75 with
            // integer division, and a maximum of 0 gives health * 100.
            int max = Math.max(p.maxHealth(), 1);
            heroLevelProgress.setProgressInstant(p.health.get() * 100 / max, true, false);
        }
    }

    public final void updateLevelRing(boolean animate) {
        refreshStats();
    }

    public final void updateHud() {
        refreshStats();
        invalidate();
    }

    public final void updateCompanions() {
        invalidate();
    }

    public final void refresh() {
        updateHud();
    }

    public final void refresh(boolean bars, boolean stats) {
        if (bars) {
            rebuildBars();
        }
        if (stats) {
            refreshStats();
        }
        invalidate();
    }

    public final void refreshState(boolean bars) {
        refresh(bars, true);
    }

    /**
     * An item on a bar was tapped: it becomes the toolbar selection that the hero's next action on a target uses
     * (BoardController.handleTap: a spell replaces the action's data, an item becomes its script data), or a second
     * tap drops it.
     */
    public final void handleItemTap(int id, ToolbarItem item, boolean longTap) {
        // Read before the selection is cleared, so a second tap on the same item can be
        // recognised.
        boolean again = selectedItem == id;
        if (controller != null) {
            // The old selection is always cleared, both on the controller and here, before a new
            // one is considered.
            controller.clearToolbarSelection();
        }
        selectedItem = -1;
        // A second tap on the selected item leaves nothing selected.
        if (again || controller == null) {
            return;
        }
        if (id < 20000) {
            // Only one of the two fields is set here; the other keeps whatever
            // clearToolbarSelection left in it.
            controller.mActiveItem = (unnamed.Item2) BoardState.activeItemsById.get(Integer.valueOf(id));
        } else {
            controller.mActiveSpell = (Ability) GameTables.skillsById.get(Integer.valueOf(id));
        }
        // An id with no entry in its table looks up null, and the selection then stays empty.
        controller.toolbarActive = controller.mActiveItem != null || controller.mActiveSpell != null;
        if (controller.toolbarActive) {
            selectedItem = id;
            if (item != null) {
                item.setSelected(true);
            }
        }
    }

    public final void onItemAction(boolean longTap, boolean fromMenu, int id, ToolbarItem item) {
        handleItemTap(id, item, longTap);
    }

    public final void selectItem(boolean longTap, boolean fromMenu, int id, ToolbarItem item) {
        handleItemTap(id, item, longTap);
    }

    public final void setTurnReady(boolean ready) {
        turnReady = ready;
    }

    public final void applyLayout() {
        requestLayout();
    }

    public final void applyInsets() {
        // Clearing the pending flag before requesting layout means the inset counts as applied
        // from now on.
        bottomInsetPending = false;
        requestLayout();
    }

    public final void playSound(int rawRes) {
        if (guildScreen != null) {
            guildScreen.playSound(rawRes, false);
        }
    }

    /** A short hint with an icon. */
    public final void showHint(int iconRes, String text) {
        if (text != null) {
            // A null text shows nothing.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showHintMessage(int iconRes, String text) {
        showHint(iconRes, text);
    }

    public final void showMessage(int iconRes, String text) {
        showHint(iconRes, text);
    }

    /** A creature speaks: its line is shown, then onDone runs. */
    public final void showNpcSpeech(Sprite speaker, String text, int iconRes, boolean wide, Quest quest, boolean offer,
                                    Object dialog, Quest nextQuest, Runnable onDone) {
        showHint(iconRes, text);
        if (onDone != null) {
            // Posting runs onDone after the current message finishes, not during this call, so the
            // caller's code after it finishes first.
            post(onDone);
        }
    }

    /**
     * An object's picture puzzle: solving it runs onSolved, closing it onClose. No puzzle screen is
     * reached from the dungeon here, so the object counts as solved at once.
     */
    public final void openPuzzle(Sprite object, int puzzle, int cell, Runnable onSolved, Runnable onClose, boolean hint) {
        // onSolved runs before onClose and must not be null; onClose may be null.
        onSolved.run();
        if (onClose != null) {
            onClose.run();
        }
    }

    /** Asks to confirm; onConfirm runs on yes. */
    public final void showConfirm(String title, Runnable onConfirm) {
        if (activity == null) {
            return;
        }
        // onConfirm runs only when the positive button is pressed; without an activity no dialog
        // appears and it never runs.
        new android.app.AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(android.R.string.ok, (d, w) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ------------------------------------------------------------------ leaving

    /** The level is cleared: the leave dialog opens. */
    public final void showLevelComplete(boolean animate) {
        showLeaveDialog(true);
    }

    public final void showLevelEnd(boolean animate) {
        showLevelComplete(animate);
    }

    /** Asks whether to leave; leaving takes the loot home. */
    public final void showLeaveDialog(boolean cleared) {
        if (activity == null) {
            // With no activity there is no one to ask, so the level is left at once.
            leaveLevel(cleared);
            return;
        }
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(activity);
        b.setMessage(activity.getString(com.mimeno.jcross.R.string.where_is_exit));
        b.setPositiveButton(android.R.string.ok, (d, w) -> leaveLevel(cleared));
        b.setNegativeButton(android.R.string.cancel, null);
        // The dialog is kept so leaveLevel can dismiss it if the run ends another way.
        leaveDialog = b.show();
    }

    /**
     * Ends the run. BoardController.finishCombat settles it (the hero's loot into the guild
     * inventory while he lives, the level cleared, the loot dialog) and closes the dungeon; a view
     * without a guild screen settles it with BoardState.resolveTurn alone.
     */
    public final void leaveLevel(boolean died) {
        if (leaveDialog != null && leaveDialog.isShowing()) {
            leaveDialog.dismiss();
        }
        leaveDialog = null;
        // The loop stops here, and controller is set to null below, so no frame steps a finished
        // run.
        removeCallbacks(frameTask);
        if (spriteCache != null) {
            spriteCache.releaseAll();
        }
        // With a guild screen the panel is hidden and the controller finishes the run; otherwise
        // the shared BoardState resolves a pending dialog and notifies its listeners.
        if (guildScreen != null && controller != null) {
            guildScreen.showPanel(root, false, false);
            controller.finishCombat();
        } else {
            BoardState state = BoardState.instance;
            if (state.activeDialog != null) {
                state.resolveTurn(getContext());
            }
            state.notifyListeners();
        }
        // With no controller, onDraw, onTouchEvent, step and the bar methods do nothing. A second
        // call to leaveLevel takes the branch without a controller.
        controller = null;
    }

    /** Gives companions (pets of the hero) their sheets in a sprite cache. */
    public static final class SpriteLoader {
        public final void load(ArrayList companions, SpriteCache cache) {
            // A null list or cache loads nothing.
            if (companions == null || cache == null) {
                return;
            }
            for (int i = 0; i < companions.size(); i++) {
                Object o = companions.get(i);
                // Only BuildingRef entries are loaded; any other kind of companion is skipped.
                if (o instanceof unnamed.BuildingRef) {
                    // The shared cache is asked for the template's sprite id together with this
                    // view's sprite cache.
                    sharedBitmapCache.get(((unnamed.BuildingRef) o).activeTemplate.spriteId, cache);
                }
            }
        }
    }
}
