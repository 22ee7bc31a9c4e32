/*
 * Renders an auto-battling dungeon board onto a custom View and builds the item toolbars around
 * it. AutoBattler runs the game and calls back through the BoardListener methods here. Those calls
 * draw sprites, bitmaps, bars and text on the Canvas captured for a single onDraw pass, and update
 * dialogs and toolbar buttons. A sprite ref packs a sheet index and a frame: SpriteCache loads
 * sheets on demand, and BitmapCache turns refs into shared 72x72 icons. attach must run before
 * drawing and release afterwards. onTouchEvent pans, pinch-zooms, flings and forwards taps, while
 * updateFrame advances the game and schedules the next redraw.
 */
package com.mimeno.jcross.generator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.gfx.Logger;

import com.mimeno.jcross.Achievements;
import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.jcross.DimenIds;
import com.mimeno.jcross.ExtraIds;
import com.mimeno.jcross.MessageDialog;
import com.mimeno.jcross.PuzzleImage;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ResIds;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds2;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.StringIds2;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.GameDialogs;
import com.mimeno.jcross.game.GameState;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.util.Util;
import com.mimeno.views.ShimmerButton;
import com.mimeno.views.ShimmerStyles;
import com.mimeno.views.TypeWriteTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * game.offsetY and game.fadeAlpha hold the horizontal and vertical camera centre in scaled pixels;
 * dividing by scale gives logical board units, from which clampCamera derives game.cameraX and
 * game.cameraY.
 */
public class DungameView extends View implements AutoBattler.BoardListener {
    /**
     * Static, so the icons it creates are shared by all instances and survive release().
     */
    public static BitmapCache bitmapCache = new BitmapCache();

    private BaseAdActivity activity;
    private Context context;
    private AutoBattler game;
    private ViewGroup rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public SpriteCache spriteCache;
    private GameDialogs gamePage;
    private PageDungeon.DungeonHeroPanel dungeonPage;
    private Dialog dialog;
    private Canvas canvas;
    private LinearLayout leftRowA;
    private LinearLayout rightRowA;
    private LinearLayout leftRowB;
    private LinearLayout rightRowB;
    /**
     * Index 0 is the main toolbar row and index 1 the quick bar; updateOrientation points them at
     * the portrait or landscape LinearLayouts, and every toolbar method goes through this array.
     */
    private final LinearLayout[] toolbarRows = new LinearLayout[2];
    private View toolbarPortrait;
    private View toolbarLandscape;
    private View bottomBarA;
    private View bottomBarB;
    private boolean toolbarOnRight;
    /**
     * 0 in portrait, 1 in landscape without a visible quick bar, 2 in landscape with it;
     * updateToolbarMargin only relayouts the game area when this value changes.
     */
    private int toolbarSide;
    private boolean landscape;
    private boolean toolbarVisible;
    private boolean tabletScreen;
    private float density;
    private int viewWidth;
    private int viewHeight;
    private int logicalWidth;
    private int logicalHeight;
    /**
     * Bounds in scaled pixels that clampCamera keeps game.offsetY and game.fadeAlpha inside;
     * updateClipRect sets them around the camera target.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private float touchX;
    private float touchY;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean touchActive;
    private boolean dragging;
    private boolean zooming;
    private boolean scaling;
    /**
     * Set by resetTouchState to ignore the rest of the current gesture; cleared by the next
     * ACTION_DOWN.
     */
    private boolean inputLocked;
    /**
     * True from ACTION_DOWN until the finger leaves the tap slop; an UP while it is still true
     * counts as a tap.
     */
    private boolean tapPending;
    /**
     * Set by onSizeChanged and attach, and consumed once by updateLayoutSize; layoutBusy guards
     * against re-entry through refreshLayout.
     */
    private boolean needsRelayout;
    private boolean layoutBusy;
    private int activePointerId;
    private ScaleGestureDetector scaleDetector;
    /**
     * scale is the pixels-per-logical-unit factor from recomputeScale; zoom is the user factor,
     * clamped to 0.6..2.2 and saved under DUNGEON_ZOOM.
     */
    private float scale = 1;
    private float zoom = 1;
    private float textSize = 38;
    private float strokeWidth = 4;
    long lastFrameTime;
    /**
     * Hero level seen by the last setPaused call; it starts at 0, so the first call only records
     * the level.
     */
    private int lastLevel;
    private Util.Point tmpPoint = new Util.Point();
    private Util.Point tmpSize = new Util.Point();
    private RectF tmpRectF = new RectF();
    private Rect tmpRect = new Rect();
    private Matrix matrix = new Matrix();
    /**
     * Multiply filters keyed by opaque tint colour, so setTint does not allocate a filter on every
     * draw call.
     */
    private HashMap<Integer, PorterDuffColorFilter> tintCache = new HashMap<>();
    private PorterDuffXfermode addXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    /**
     * Item ids pinned to the quick bar, in display order; persisted as a hex list under DNG_QBAR.
     */
    ArrayList<Integer> quickBarIds = new ArrayList<>();
    /**
     * Scratch target for SpriteCache.resolve, reused by the draw callbacks and valid only until
     * the next resolve.
     */
    private SpriteRef spriteRef = new SpriteRef();
    private ShimmerButton shimmerButton;
    private float focusX;
    private float focusY;

    public DungameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Counts the root as wide when its width exceeds 1.2 times its height: 1920x1080 qualifies
     * (1920 > 1296), while 1200x1080 does not. An unmeasured root counts as not wide.
     */
    private boolean isWideLayout() {
        if(rootView == null)
            return false;
        int w = rootView.getWidth();
        int h = rootView.getHeight();

        return w != 0 && h != 0 && w > h * 1.2;
    }

    /**
     * Ids of 20000 and above are never locked; below that, the item's needsConfirm flag decides.
     */
    private boolean isLockedItem(int i) {
        if(i >= 20000)
            return false;
        GameState.ItemDef def = (GameState.ItemDef) GameState.items.get(i);
        return def.needsConfirm;
    }

    /**
     * Reads the quick bar from DNG_QBAR as comma-separated hex ids; for example "a8,e1" gives 168
     * and 225.
     */
    private void loadQuickBar() {
        quickBarIds.clear();
        String quickBarStr = UApp.instance.getStringPref("DNG_QBAR", null);
        if(!Util.isEmptyString(quickBarStr)) {
            try {
                String items[] = quickBarStr.split(",");
                if(items != null && items.length != 0) {
                    for(String item : items) {
                        int i = Integer.parseInt(item.trim(), 16);
                        quickBarIds.add(i);
                    }
                }
            }
            catch (IllegalArgumentException ex) {
                // keep the ids parsed so far
            }
        }
    }

    /**
     * Result of decoding a packed sprite ref: the loaded sheet and the frame within it.
     */
    private static class SpriteRef {
        PuzzleImage sprite;
        int frame;
    }

    /**
     * Holds one PuzzleImage per entry of SpriteSheets.sheets, indexed by the sheet part of a
     * sprite ref; a slot stays null until it is preloaded or first resolved.
     */
    public static class SpriteCache {
        private SpriteRef ref = new SpriteRef();
        private RectF tmpRect = new RectF();
        private PuzzleImage sheets[];

        /**
         * With a state, preloads the sheets flagged preload whose level range contains
         * state.level, where -1 means no bound. With null it loads nothing up front and relies on
         * resolve.
         */
        public SpriteCache(GameData.BoardState state) {
            sheets = new PuzzleImage[SpriteSheets.sheets.length];
            if(state != null) {
                for(int i = 0; i < SpriteSheets.sheets.length; i++) {
                    SpriteSheets.SheetInfo sh = SpriteSheets.sheets[i];
                    if(sh != null && sh.preload) {
                        // Example: a sheet with minLevel 3 and maxLevel -1 is preloaded at level 5
                        // but not at level 2.
                        if(sh.minLevel == -1 || state.level >= sh.minLevel) {  //min level
                            if(sh.maxLevel == -1 || state.level <= sh.maxLevel) {  //max level
                                sheets[i] = new PuzzleImage();
                                sheets[i].load(sh.path, true);
                                Logger.log("preload: " + sh.path);
                            }
                        }
                    }
                }
                // Slot 9 receives the hero's sprite, replacing any preloaded sheet there; this
                // needs SpriteSheets.sheets to have more than nine entries.
                sheets[9] = state.hero.createSprite(true);
            }
        }

        /**
         * Renders one frame scaled to fit an sx by sy ARGB bitmap. It resolves through the shared
         * ref field, which it overwrites.
         */
        public Bitmap createBitmap(int sx, int sy, int ref) {
            Logger.log("create bmp: " + ref);
            resolve(ref, this.ref);
            Bitmap bmp = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            tmpRect.set(0, 0, sx, sy);
            this.ref.sprite.drawFit(canvas, this.ref.frame, tmpRect, paint);
            return bmp;
        }

        // sheet index in the upper bits, frame in the lower 9 bits
        public void resolve(int sprite32Ref, SpriteRef destRef) {
            // Example: ref 0x1205 gives sheet 0x1205 >>> 9 = 9 and frame 0x1205 & 0x1ff = 5.
            int sheetId = sprite32Ref >>> 9;
            // A sheet is loaded the first time a ref points at it. If SpriteSheets has no entry at
            // that index, the slot stays null and destRef.sprite is null.
            if(sheets[sheetId] == null && SpriteSheets.sheets[sheetId] != null) {
                sheets[sheetId] = new PuzzleImage();
                sheets[sheetId].load(SpriteSheets.sheets[sheetId].path, true);
                Logger.log("load on demand: " + SpriteSheets.sheets[sheetId].path);
            }
            destRef.sprite = sheets[sheetId];
            destRef.frame = sprite32Ref & 0x1ff; //frame ref
        }

        public void bindSprite(int sprite32Ref, USpriteView view) {
            resolve(sprite32Ref, ref);
            view.setSprite(ref.sprite, ref.frame);
        }

        /**
         * Releases whatever is in slot 10 before replacing it with a sheet built from the given
         * hero.
         */
        public void setHeroSheet(GameData.Hero2 hero) {
            if(sheets[10] != null)
                sheets[10].release();
            sheets[10] = hero.createSprite(true);
        }

        public void selectFrame(int frame) {
            resolve(frame, ref);
        }

        /**
         * Frees one loaded sheet, so a later resolve loads it again; BitmapCache.preload uses this
         * to drop each temporary sheet once its icons exist.
         */
        public void purgeSheet(int sheetIndex) {
            if(sheets[sheetIndex] == null)
                return;
            Logger.log("purge: " + SpriteSheets.sheets[sheetIndex].path);
            sheets[sheetIndex].release();
            sheets[sheetIndex] = null;
        }

        /**
         * Releases and clears every loaded slot; the cache remains usable because resolve reloads
         * sheets on demand.
         */
        public void releaseAll() {
            for(int i = 0; i < sheets.length; i++) {
                if(sheets[i] != null) {
                    sheets[i].release();
                    sheets[i] = null;
                }
            }
        }

    }

    /**
     * Maps a sprite ref to a 72x72 icon bitmap that is built once and then reused.
     */
    public static class BitmapCache {
        private HashMap<Integer, Bitmap> bitmaps = new HashMap<>();

        /**
         * Returns a cached icon or renders a new one. Without a SpriteCache it builds a temporary
         * one with no preloads and releases all its sheets after rendering.
         */
        public Bitmap get(int sprite32Ref, SpriteCache spriteCache) {
            Bitmap cheapBmp = bitmaps.get(sprite32Ref);
            if(cheapBmp != null)
                return cheapBmp;

            boolean cleanupCache = false;
            if(spriteCache == null) {
                cleanupCache = true;
                spriteCache = new SpriteCache(null);
            }

            cheapBmp = spriteCache.createBitmap(72, 72, sprite32Ref);
            bitmaps.put(sprite32Ref, cheapBmp);

            if(cleanupCache) {
                spriteCache.releaseAll();
            }

            return cheapBmp;
        }

        /**
         * Renders icons for a list of abilities, slot infos or boxed sprite refs. The type of the
         * first element decides how every element is read, so the list must be uniform.
         */
        public void preload(ArrayList arr, SpriteCache spriteCache) {
            if(arr == null || arr.isEmpty())
                return;
            Logger.log("preload icons list: " + arr.size());

            boolean cleanupCache = false;
            if(spriteCache == null) {
                cleanupCache = true;
                spriteCache = new SpriteCache(null);
            }

            Object firstItem = arr.get(0);
            boolean isAbility = firstItem instanceof GameData.Ability;
            boolean isSlot = firstItem instanceof GameState.SlotInfo;

            int spriteRefs[] = new int[arr.size()];
            for(int i = 0; i < spriteRefs.length; i++) {
                Object item = arr.get(i);
                spriteRefs[i] = isAbility ? ((GameData.Ability)item).def.sprite : (isSlot ? GameData.getDef(((GameState.SlotInfo)item).id).sprite : (Integer)item);
            }

            // load the icons sheet by sheet
            for(int i = 0; i < spriteRefs.length; i++) {
                // Refs already handled are set to -1 and skipped. Example: refs on sheets 2, 1, 2
                // are built as sheet 2 (first and third ref), then sheet 1, so each sheet is
                // visited once.
                if(spriteRefs[i] == -1)
                    continue;
                int si = spriteRefs[i] >>> 9;
                for(int k = i; k < spriteRefs.length; k++) {
                    if((spriteRefs[k] >>> 9) == si) {
                        get(spriteRefs[k], spriteCache);
                        spriteRefs[k] = -1;
                    }
                }
                // With a temporary cache, the sheet is freed as soon as its icons exist; a
                // caller's cache keeps its sheets.
                if(cleanupCache)
                    spriteCache.purgeSheet(si);
            }

            if(cleanupCache) {
                spriteCache.releaseAll();
            }
        }

    }

    private Paint bitmapPaint = new Paint();

    private Paint textPaint = new Paint();

    private Paint strokePaint = new Paint();

    /**
     * Upper bound in pixels per second passed to VelocityTracker, so fling speed is capped at the
     * platform's scaled maximum.
     */
    private float maxFlingVelocity;

    private VelocityTracker velocityTracker;

    /**
     * Runs the velocity fling started by flingFromVelocity; its x and y map to game.offsetY and
     * game.fadeAlpha.
     */
    private Scroller scroller;

    /**
     * Target of the eased camera move run by stepFling, in unscaled units; it is multiplied by
     * scale on each step, so zooming mid-move keeps the same target.
     */
    private float flingTargetX;

    private float flingTargetY;

    /**
     * True while stepFling is easing toward flingTargetX/Y; this is separate from the Scroller
     * fling.
     */
    private boolean flinging;

    private ProgrBarCircle statsCircle;

    /**
     * Whether the stats circle hint has been seen; until then the circle shows "i" instead of the
     * hero level.
     */
    boolean statsHintShown;

    /**
     * Guards clearScreen and clearHighlight, so each pass over the toolbars runs only once per
     * state change.
     */
    private boolean toolbarsHighlighted;

    private int buttonWidth;
    private int buttonHeight;

    /**
     * Resource bitmaps keyed by resource id, filled by loadBitmap and cleared by release.
     */
    private HashMap<Integer, Bitmap> bitmapMap = new HashMap<>();

    /**
     * Called at the start of each onDraw. It measures elapsed time, refreshes the layout, moves
     * the camera and advances the game, then schedules the next frame from the flags game.advance
     * returns.
     */
    private void updateFrame() {
        long time1 = System.currentTimeMillis();
        int dt = (int)(time1 - lastFrameTime);
        lastFrameTime = time1;

        updateLayoutSize();
        if(viewWidth <= 0 || viewHeight <= 0)
            return;

        boolean animating = false;
        // Clamping stops a long pause from producing a huge step: a 250 ms gap becomes dt 100, so
        // dMoveSeconds is 0.1.
        dt = Util.clampInt(dt, 0, 100);
        float dMoveSeconds = ((float)dt) * 0.001f;

        // A Scroller fling takes precedence over the eased move; either is clamped to the clip box
        // after each step.
        if(!scroller.isFinished()) {
            scroller.computeScrollOffset();
            game.offsetY = scroller.getCurrX();
            game.fadeAlpha = scroller.getCurrY();
            clampCamera();
            animating = true;
        }
        else if(flinging) {
            stepFling(dMoveSeconds);
            clampCamera();
            if(flinging)
                animating = true;
        }

        // Bit 1 of the flags asks for a redraw on the next animation frame, and bit 2 for a
        // delayed redraw.
        int flags = game.advance(dt, dMoveSeconds, lastFrameTime);
        if(animating)
            flags |= 1;

        if((flags & 1) != 0) {
            // Any pending delayed redraw is removed first, so at most one invalidateTask is
            // queued.
            removeCallbacks(invalidateTask);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        else if((flags & 2) != 0) {
            removeCallbacks(invalidateTask);
            // Bit 2 without bit 1 redraws after 24 ms instead of on every vsync.
            postDelayed(invalidateTask, 24);
        }
    }

    /**
     * Converts the player's board position to screen coordinates and stores them as the camera
     * target in game.displayScale and game.baseScale, with y shifted up by 80 units.
     */
    private void updateCameraTarget() {
        game.toScreenChecked(game.state.player.position.x, game.state.player.position.y, tmpPoint, false);
        game.displayScale = tmpPoint.x;
        game.baseScale = tmpPoint.y - 80;
    }

    /**
     * Builds a box around the scaled camera target that the camera may not leave: half width 550
     * logical units, half height three quarters of that. Example: at scale 2, target (100, 200)
     * gives cx 200, cy 400 and a box of 200±1100 by 400±825.
     */
    private void updateClipRect() {
        float cx = game.displayScale * scale;
        float cy = game.baseScale * scale;
        float clipHalfW = ((int)(550 * scale));
        float clipHalfH = (int)(clipHalfW * 0.75f);

        clipLeft = (int)(cx - clipHalfW);
        clipTop = (int)(cy - clipHalfH);
        clipRight = (int)(cx + clipHalfW);
        clipBottom = (int)(cy + clipHalfH);
    }

    /**
     * Tears down everything attach set up. Afterwards game is null, so onDraw returns early, and
     * attach must run again before reuse. The game area's left margin is reset because
     * updateToolbarMargin may have changed it.
     */
    public void release(boolean saveZoom) {
        if(saveZoom)
            saveZoom();
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if(gamePage != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)gamePage.gameArea.getLayoutParams();
            lp.leftMargin = 0;
            gamePage.gameArea.requestLayout();
        }
        spriteCache.releaseAll();
        bitmapMap.clear();
        game.release();
        game = null;
        activity = null;
        gamePage = null;
        if(rootView != null && layoutListener != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        rootView = null;
        context = null;
    }

    /**
     * Binds the view to its host and board state and starts the game. Order matters: the sprite
     * cache exists before icons are preloaded, the game exists before toolbars are built, and
     * statsCircle is found before setPaused uses it.
     */
    public void attach(BaseAdActivity activity, GameDialogs gamePage, ViewGroup rootView, GameData.BoardState state) {
        this.activity = activity;
        this.gamePage = gamePage;
        this.rootView = rootView;
        spriteCache = new SpriteCache(state);
        bitmapCache.preload(state.hero.familiars, spriteCache);
        float savedZoom = UApp.instance.getFloatPref("DUNGEON_ZOOM", 0);
        // The negated comparison lets NaN through, so NaN is rejected separately; zero or a
        // negative value means no saved zoom.
        if(!(savedZoom <= 0) && !Float.isNaN(savedZoom))
            zoom = savedZoom;

        game = new AutoBattler();
        game.init(context, state, this, density);
        float topOffset = context.getResources().getDimension(DimenIds.game_top_offset);
        // Five dp of spacing are added below the top offset dimension.
        game.toolbarOffset = (int)(density * 5 + topOffset);
        game.toolbarSize = topOffset;

        toolbarPortrait = rootView.findViewById(ResourceIds2.toolbar_portrait);
        toolbarLandscape = rootView.findViewById(ResourceIds2.toolbar_landscape);
        bottomBarA = rootView.findViewById(ResourceIds2.quickbar_portrait);
        bottomBarB = rootView.findViewById(ResourceIds2.quickbar_landscape);
        leftRowA = (LinearLayout)rootView.findViewById(ResourceIds2.row_portrait);
        leftRowB = (LinearLayout)rootView.findViewById(ResourceIds2.row_landscape);
        rightRowA = (LinearLayout)rootView.findViewById(ResourceIds2.quickrow_portrait);
        rightRowB = (LinearLayout)rootView.findViewById(ResourceIds2.quickrow_landscape);

        statsCircle = (ProgrBarCircle)rootView.findViewById(ResourceIds2.stats_circle);
        statsCircle.setMode(3);
        statsCircle.backColor = -14671840;
        statsCircle.setTextColor(-3092272);

        // Quick-bar ids must be loaded before updateOrientation builds the toolbars, because both
        // rows depend on them.
        loadQuickBar();
        statsHintShown = UApp.instance.getBoolPref("DNG_STATS_INFO_HINT_SHOWN", false);
        setPaused(false);
        statsCircle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showStatsDialog();
                if(!statsHintShown) {
                    statsHintShown = true;
                    UApp.instance.putBoolPref("DNG_STATS_INFO_HINT_SHOWN", true);
                    // Calling setPaused again swaps the "i" hint for the hero level now that
                    // statsHintShown is true.
                    setPaused(false);
                }
            }
        });

        lastFrameTime = System.currentTimeMillis();
        // forceReset makes this first call choose the toolbar rows and fill them, even though
        // landscape has not changed.
        updateOrientation(true);
        markRelayout();

        shimmerButton = (ShimmerButton)rootView.findViewById(ResourceIds2.btn_next);
        shimmerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The next-level action runs only when the game has finished a stage, the board is
                // not finished, and a next level exists.
                if(game.finished2 && !game.state.finished && GameState.current.nextLevel != null)
                    game.continueGame();
            }
        });

        // When the game starts already finished, the next button is shown right away.
        game.start();
        if(game.finished2)
            updateNextButton(false);

        // Re-evaluates orientation when the root view changes size, such as on rotation or a
        // window resize. lastWidth and lastHeight start at 0, so the first measured size triggers
        // one update.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth;
            int lastHeight;

            @Override
            public void onGlobalLayout() {
                // It checks for a released view and reacts only to real size changes.
                if(context == null || DungameView.this.rootView == null)
                    return;
                int w = DungameView.this.rootView.getWidth();
                int h = DungameView.this.rootView.getHeight();
                if(w != 0 && h != 0 && (w != lastWidth || h != lastHeight)) {
                    updateOrientation(false);
                    lastWidth = w;
                    lastHeight = h;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Five seconds after attach, asks the host to prepare the dungeon page, unless the view
        // was released in the meantime.
        postDelayed(new Runnable() {
            public void run() {
                if(context != null && DungameView.this.gamePage != null)
                    DungameView.this.gamePage.preparePage(ExtraIds.dungeon);
            }
        }, 5000);
    }

    /**
     * Shows a text dialog with an optional icon only when the host allows navigation; otherwise
     * the message is dropped.
     */
    public void showMessageDialog(String text, int iconRes, DialogInterface.OnDismissListener listener) {
        if(gamePage == null || !gamePage.canNavigate(this))
            return;
        Dialog dlg = MessageDialog.show(activity, text, false, null, false, false, false, 0, iconRes, null, false, 0, false, false, true, "drawable/guildbar");
        if(listener != null)
            dlg.setOnDismissListener(listener);
    }

    /**
     * Keeps the camera inside the clip box, centring it when the box is empty or inverted, then
     * derives the logical top-left camera position. Example: offsetY 900 at scale 1.5 with
     * logicalWidth 720 gives cameraX 900 / 1.5 - 360 = 240.
     */
    private void clampCamera() {
        game.offsetY = clipRight <= clipLeft ? (clipRight + clipLeft) * 0.5f : Util.clampFloat(game.offsetY, clipLeft, clipRight);
        game.fadeAlpha = clipBottom <= clipTop ? (clipBottom + clipTop) * 0.5f : Util.clampFloat(game.fadeAlpha, clipTop, clipBottom);
        game.cameraX = game.offsetY / scale - logicalWidth / 2;
        game.cameraY = game.fadeAlpha / scale - logicalHeight / 2;
    }

    /**
     * Defers the layout work to the next updateLayoutSize, which runs inside onDraw once the view
     * has a size.
     */
    private void markRelayout() {
        needsRelayout = true;
    }

    private void refreshToolbars(boolean updateVisibility) {
        rebuildToolbars(true, true, updateVisibility);
    }

    /**
     * Rebuilds one or both rows from scratch. The main row lists hint records below 20200
     * (stopping at the first one at or above it), then inventory items, then records of 20200 and
     * up. addToolbarItem drops quick-bar ids and unavailable entries.
     */
    private void rebuildToolbars(boolean rebuildMain, boolean rebuildQuick, boolean updateVisibility) {
        if(rebuildMain) {
            toolbarRows[0].removeAllViews();
            for(GameData.HintRecord rec : GameData.hintRecords) {
                if(rec.id >= 20200)
                    break;
                addToolbarItem(rec.id, false);
            }
            for(GameState.RewardEntry re : (ArrayList<GameState.RewardEntry>)game.state.player.inventory.entries) {
                addToolbarItem(re.def.id, false);
            }
            for(GameData.HintRecord rec : GameData.hintRecords) {
                if(rec.id >= 20200)
                    addToolbarItem(rec.id, false);
            }
        }

        if(rebuildQuick) {
            toolbarRows[1].removeAllViews();
            for(Integer quickId : quickBarIds) {
                addToolbarItem(quickId, true);
            }
        }
        // Runs after the rebuild, so visibility reflects the new quick-bar child count.
        updateQuickBarVisibility(updateVisibility);

        updateTransparency();
        // Recreated buttons start without overlays, so select(-1) reapplies them to buttons 168
        // and 225..227.
        select(-1);
    }

    /**
     * The quick bar is shown only when its row has buttons; the work is skipped unless that
     * changes or forceUpdate is set.
     */
    private void updateQuickBarVisibility(boolean forceUpdate) {
        boolean newVisible = toolbarRows[1].getChildCount() > 0;
        if(toolbarVisible != newVisible || forceUpdate) {
            toolbarVisible = newVisible;
            View vg = landscape ? bottomBarB : bottomBarA;
            vg.setVisibility(newVisible ? View.VISIBLE: View.GONE);
            updateToolbarMargin();
        }
    }

    /**
     * In portrait the game area's left margin is 0. In landscape it is the toolbar width plus 5
     * dp, plus the quick bar width when that bar is visible.
     */
    private void updateToolbarMargin() {
        if(gamePage == null)
            return;
        int side = 0;
        float margin = 0;
        if(landscape) {
            margin = context.getResources().getDimension(DimenIds.land_toolbar_width) + density * 5;
            if(toolbarVisible) {
                margin += context.getResources().getDimension(DimenIds.land_quickbar_width);
                side = 2;
            }
            else
                side = 1;
        }
        // The margin is rewritten only when the side changes, which avoids a relayout on every
        // visibility check.
        if(toolbarSide == side)
            return;
        toolbarSide = side;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)gamePage.gameArea.getLayoutParams();
        lp.leftMargin = (int)margin;
        gamePage.gameArea.requestLayout();
    }

    /**
     * Brings both rows in line with the inventory without a full rebuild. Where the button at a
     * position already matches, its count is updated; where it does not, a new button is inserted.
     * Buttons are not removed here; removeItem and applyToolbarState do that.
     */
    @Override
    public void begin() {
        ViewGroup vg = toolbarRows[1];
        boolean validateLayout = false;
        int pos = 0;
        // pos tracks the child that should match the next quick-bar id. Example: with quickBarIds
        // [5, 9], no stock of 5 and a row holding only 9, id 5 is skipped and child 0 (id 9) gets
        // its label refreshed.
        for(Integer quickId : quickBarIds) {
            int count;
            if(quickId < 20000 && (count = game.state.player.inventory.count(quickId)) != 0) {
                if(pos < vg.getChildCount()) {
                    ToolbarItem toolbarItem = (ToolbarItem)vg.getChildAt(pos);
                    if(quickId == toolbarItem.getUserInd()) {
                        updateItemLabel(toolbarItem, quickId, count);
                    }
                    else {
                        vg.addView(buildItem(quickId, count, true), pos);
                        validateLayout = true;
                    }
                }
                else {
                    vg.addView(buildItem(quickId, count, true));
                    validateLayout = true;
                }
                pos++;
            }
            else if(pos < vg.getChildCount()) {
                ToolbarItem toolbarItem = (ToolbarItem) vg.getChildAt(pos);
                if(quickId == toolbarItem.getUserInd())
                    pos++;
            }
        }

        // Skips leading main-row buttons with ids 20000..20199, the hint records that
        // rebuildToolbars places first, to reach the start of the inventory items.
        vg = toolbarRows[0];
        int childrenCount = vg.getChildCount();
        for(pos = 0; pos < childrenCount; pos++) {
            ToolbarItem ti = (ToolbarItem)vg.getChildAt(pos);
            int id = ti.getUserInd();
            if(id < 20000 || id >= 20200)
                break;
        }
        for(GameState.RewardEntry re : (ArrayList<GameState.RewardEntry>)game.state.player.inventory.entries) {
            // Items pinned to the quick bar never appear in the main row.
            if(quickBarIds.contains(re.def.id)) {
                continue;
            }
            if(pos < vg.getChildCount()) {
                ToolbarItem ti = (ToolbarItem)vg.getChildAt(pos);
                if(re.def.id == ti.getUserInd()) {
                    updateItemLabel(ti, re.def.id, re.count());
                }
                else {
                    vg.addView(buildItem(re.def.id, re.count(), true), pos);
                }
            }
            else{
                vg.addView(buildItem(re.def.id, re.count(), true));
            }
            pos++;
        }

        // Only quick-bar changes can alter its visibility, so main-row inserts do not trigger
        // this.
        if(validateLayout)
            updateQuickBarVisibility(false);
    }

    /**
     * Stores the quick bar as comma-separated hex ids, the format loadQuickBar parses. Example:
     * [168, 225] is saved as "a8,e1".
     */
    private void saveQuickBar() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < quickBarIds.size(); i++) {
            if(i > 0)
                sb.append(",");
            sb.append(Integer.toHexString((Integer) quickBarIds.get(i)));
        }
        UApp.instance.putStringPref("DNG_QBAR", sb.toString());
    }

    /**
     * Turns pinch gestures into zoom steps, passing zoomAround both the previous focus and the
     * focus of this step.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(zooming && !inputLocked) {
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                float scaleFactor = detector.getScaleFactor();
                zoomAround(focusX, focusY, fx, fy, scaleFactor);
                focusX = fx;
                focusY = fy;
                // Clearing the tracker stops pinch motion from counting toward a fling when the
                // fingers lift.
                if(velocityTracker != null)
                    velocityTracker.clear();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // scaling marks that the detector has taken over, which stops two-finger moves from
            // also panning in onTouchEvent.
            scaling = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    /**
     * Abandons the gesture in progress. inputLocked stays set until the next ACTION_DOWN, so later
     * moves and the final UP are ignored.
     */
    private void resetTouchState() {
        zooming = false;
        dragging = false;
        tapPending = false;
        inputLocked = true;
    }

    /**
     * Starts a Scroller fling from the finger velocity at the end of a drag. Velocity is in pixels
     * per second and is negated, because dragging right moves the camera left. The fling starts
     * only above 200 px/s, at three quarters of the finger speed, and the Scroller stops at the
     * clip box.
     */
    void flingFromVelocity(MotionEvent event) {
        flinging = false;
        if(velocityTracker == null)
            return;
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float startX = game.offsetY;
        float startY = game.fadeAlpha;

        float vx = -velocityTracker.getXVelocity();
        float vy = -velocityTracker.getYVelocity();
        float speed = Math.max(Math.abs(vx), Math.abs(vy));

        if(speed > 200) {
            scroller.fling((int)startX, (int)startY, (int)(vx * 0.75f), (int)(vy * 0.75f), clipLeft, clipRight, clipTop, clipBottom);
            invalidate();
        }
    }

    private void showStatsDialog() {
        if(dialog != null)
            dialog.dismiss();

        dialog = new Dialog(context, StringIds2.okStringId);
        BaseAdActivity.applyStatusBar(context, dialog.getWindow());
        BaseAdActivity.applyFullscreenFlag(dialog.getWindow());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = li.inflate(ResIds.dungeon_hero_panel, null);
        BaseAdActivity.enableSoundFxReqByPref(contentView);
        // A new panel is bound each time. dungeonPage stays set while the dialog is open, so
        // refreshTask can rebind its slots.
        dungeonPage = new PageDungeon.DungeonHeroPanel();
        dungeonPage.bindView(true, activity, gamePage, spriteCache, null, contentView, contentView);
        dungeonPage.bindSprite(game.state.hero);
        dungeonPage.bindStats(game.state.hero);
        dungeonPage.bindSlots(game.state.hero, true, familiarClickListener);
        dungeonPage.showTitle(game.state.level);

        contentView.findViewById(ResourceIds2.btn_legend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(gamePage.canNavigate(DungameView.this))
                    PageDungeon.showLegend(activity);
            }
        });
        contentView.findViewById(ResourceIds2.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(gamePage.canNavigate(DungameView.this))
                    new GameDialogs.UpgradeDialog().show(activity, game.state.hero, gamePage, false, null);
            }
        });

        contentView.findViewById(ResourceIds2.btn_familiars).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(gamePage.canNavigate(DungameView.this))
                    DungeonDialogs.showFamiliarInfo(DungameView.this.activity, spriteCache, game.state.level);
            }
        });

        // Making the panel clickable lets it consume its own touches, so the content view's touch
        // listener only sees touches outside the panel.
        contentView.findViewById(ResourceIds2.panel_content).setClickable(true);
        ImageView ivClose = (ImageView)contentView.findViewById(ResourceIds2.btn_close);
        ivClose.setImageResource(ResourceIds.ic_close);
        ivClose.setColorFilter(0xFF404040, PorterDuff.Mode.SRC_ATOP);
        ivClose.setBackground(null);
        // Doubles the left padding and applies it to the left and bottom only, clearing top and
        // right.
        int pad = ivClose.getPaddingLeft() * 2;
        ivClose.setPadding(pad, 0, 0, pad);
        ivClose.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(dialog != null && (gamePage == null || gamePage.canNavigate(DungameView.this)))
                    dialog.dismiss();
            }
        });

        // Any touch that reaches the content view closes the dialog.
        contentView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(dialog != null)
                    dialog.dismiss();
                return true;
            }
        });

        // Clearing both fields lets the next showStatsDialog start fresh and stops refreshTask
        // from rebinding a closed panel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
                dungeonPage = null;
            }
        });

        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Reapplies the zoom limits, then recomputes scale and logical size before redrawing.
     */
    void refreshLayout(boolean resetScale) {
        zoom = clampZoom(zoom);
        recomputeScale();
        updateLayoutSize();
        invalidate();
    }

    /**
     * Recomputes the logical viewport from the view size and scale and hands it to the game; the
     * remaining steps wait until the view has a size. Example: a 1080 px wide view at scale 1.5
     * gives logicalWidth (1080.5) / 1.5 = 720.
     */
    private void updateLayoutSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        logicalWidth = (int)((viewWidth + 0.5f) / scale);
        logicalHeight = (int)((viewHeight + 0.5f) / scale);
        game.setViewport(logicalWidth, logicalHeight, scale);
        if(viewWidth <= 0 || viewHeight <=0)
            return;
        updateCameraTarget();
        updateClipRect();
        // A pending relayout runs once. refreshLayout calls back into this method, and layoutBusy
        // stops that inner call from running it again; setFlags then snaps the camera to its
        // target.
        if(!layoutBusy && needsRelayout) {
            needsRelayout = false;
            layoutBusy = true;
            refreshLayout(false);
            setFlags(false, false);
            layoutBusy = false;
        }
        clampCamera();
    }

    /**
     * Multiplies zoom by the gesture factor, rescales the camera position by the ratio of new to
     * old scale, and shifts it by the focus offsets from the view centre before refreshing the
     * layout.
     */
    void zoomAround(float oldX, float oldY, float newX, float newY, float factor) {
        float oldScale = scale;

        zoom = clampZoom(zoom * factor);
        recomputeScale();

        //anchor
        float offsetOldX = oldX - viewWidth / 2;
        float offsetOldY = oldY - viewHeight / 2;
        float offsetNewX = newX - viewWidth / 2;
        float offsetNewY = newY - viewHeight / 2;

        game.offsetY = (game.offsetY + offsetNewX) * scale / oldScale - offsetNewX + offsetOldX - offsetNewX;
        game.fadeAlpha = (game.fadeAlpha + offsetNewY) * scale / oldScale - offsetNewY + offsetOldY - offsetNewY;

        updateLayoutSize();
        invalidate();
    }

    /**
     * Fits 704 logical units (5.5 tiles of 64 on each side of centre) into the shorter view side
     * before zoom is applied. Example: 1080x1920 at zoom 1 gives min(1080/704, 1920/704) = 1.534.
     */
    void recomputeScale() {
        float baseScaleHorz = viewWidth / 64f / 2.0f / 5.5f;
        float baseScaleVert = viewHeight / 64f / 2.0f / 5.5f;
        scale = Math.min(baseScaleHorz, baseScaleVert) * zoom;
        textSize = 38f;
        strokeWidth = 4;
    }

    /**
     * NaN falls back to the minimum of 0.6; any other value is clamped to 0.6..2.2.
     */
    float clampZoom(float zoom) {
        if(Float.isNaN(zoom))
            return 0.6f;
        return Util.clampFloat(zoom, 0.6f, 2.2f);
    }

    /**
     * Eases the camera toward flingTargetX/Y at a speed that grows with the square root of the
     * remaining distance; within 1.9 px it snaps to the target and stops.
     */
    private void stepFling(float dtSeconds) {
        if(!flinging)
            return;

        float targetX = flingTargetX * scale;
        float targetY = flingTargetY * scale;
        float dx = targetX - game.offsetY;
        float dy = targetY - game.fadeAlpha;
        float dist = (float)Math.sqrt(dx * dx + dy * dy);
        if(dist <= 1.9f) {
            flinging = false;
            game.offsetY = targetX;
            game.fadeAlpha = targetY;
            return;
        }

        // Each step moves a fraction of the remaining distance. Example: dist 750 and dt 0.016 s
        // give 900 × 0.016 × 1 = 14.4 px, a factor of 0.0192; dist 7.5 hits the 0.1 floor, giving
        // 1.44 px, a factor of 0.192.
        float stepFactor = Util.clampFloat((float)(dtSeconds * 900.0f * Math.max(Math.pow(dist / 750f, 0.5), 0.1f)) / dist, 0.001f, 1.0f);
        game.offsetY += dx * stepFactor;
        game.fadeAlpha += dy * stepFactor;
    }

    public void saveZoom() {
        UApp.instance.putFloatPref("DUNGEON_ZOOM", zoom);
    }

    /**
     * Refreshes the stats circle from the hero: the level or the "i" hint, colours that depend on
     * health, and progress. When the hero gains a level while animating, it shows the dungeon
     * page, and at level 21 it runs the level achievement check.
     */
    @Override
    public void setPaused(boolean animating) {
        int lvl = game.state.hero.getLevel(false);
        if(!statsHintShown) {
            statsCircle.setProgrText("i");
        }
        else {
            statsCircle.setLvl(lvl);
        }
        boolean normalHP = game.state.hero.isHealthy(true);
        int progrBkgColor = normalHP ? -7041025 : -8335232;
        int progrColor = normalHP ? -10462024 : -13619152;
        statsCircle.setColors(progrBkgColor, progrColor);
        statsCircle.setProgress(true, false, game.state.hero.getProgress(0));

        // lastLevel 0 marks the first call, which only records the level without reacting.
        if(lastLevel < lvl) {
            if(animating && lastLevel != 0) {
                gamePage.showPageTypeNoAnim(ExtraIds.dungeon);

                if(lvl == 21) {
                    Achievements.AchievementContext actx = new Achievements.AchievementContext(context);
                    Achievements.checkLevelCompletion(actx);
                }
            }
            lastLevel = lvl;
        }
    }

    /**
     * Used by toolbar buttons when they blink; it keeps each colour and adds 0x40 to every
     * channel.
     */
    private ColorFilter blinkFilter = new LightingColorFilter(0xFFFFFFFF, 0xFF404040);

    /**
     * Stretches the bitmap to sx by sy at (x, y). Mirroring flips the x scale and shifts by sx, so
     * the flipped image covers the same box.
     */
    @Override
    public void drawBitmapScaled(int i, float x, float y, float sx, float sy, boolean mirrored) {
        Bitmap bitmap = loadBitmap(i);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        matrix.setScale(sx / w * (mirrored ? -1 : 1), sy / h);
        matrix.postTranslate(mirrored ? x + sx : x, y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * Marks every usable toolbar button below id 20200 with the tutorial highlight, once until
     * clearHighlight runs. Button 20001 is also passed 500 through setSelTutorTimeOfs.
     */
    @Override
    public void clearScreen() {
        if(game == null || toolbarRows[0] == null)
            return;
        if(toolbarsHighlighted)
            return;
        toolbarsHighlighted = true;
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for(int pos = 0; pos < childrenCount; pos++) {
                View child = vg.getChildAt(pos);
                if(!(child instanceof ToolbarItem))
                    continue;
                ToolbarItem ti = (ToolbarItem)child;
                int id = ti.getUserInd();
                if(id >= 20200)
                    continue;

                if(game.isItemUsable(id)) {
                    ti.setTutorial(true, false);
                    if(id == 20001)
                        ti.setSelTutorTimeOfs(500);
                }
            }
        }
    }

    /**
     * Removes the tutorial highlight from every toolbar button, but only when clearScreen set it.
     */
    @Override
    public void clearHighlight() {
        if(game == null || toolbarRows[0] == null)
            return;
        if(!toolbarsHighlighted)
            return;
        toolbarsHighlighted = false;
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for(int pos = 0; pos < childrenCount; pos++) {
                View child = vg.getChildAt(pos);
                if(child instanceof ToolbarItem)
                    ((ToolbarItem)child).setTutorial(false, false);
            }
        }
    }

    /**
     * Returns the frame's anchor offset, scaled and truncated to whole pixels.
     */
    @Override
    public void getSpriteOffset(int id, float scale, Util.Point offset) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, offset);
        offset.x = (int)(offset.x * scale);
        offset.y = (int)(offset.y * scale);
    }

    @Override
    public void getSpriteBounds(int id, float scale, Util.Point offset, Util.Point size) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, offset);
        offset.x = (int)(offset.x * scale);
        offset.y = (int)(offset.y * scale);
        spriteRef.sprite.getFrameSize(spriteRef.frame, size);
        size.x = (int)(size.x * scale);
        size.y = (int)(size.y * scale);
    }

    /**
     * Stretches the whole bitmap into the given box.
     */
    @Override
    public void drawBitmap(int i, float x, float y, float sx, float sy) {
        Bitmap bitmap = loadBitmap(i);
        tmpRectF.set(x, y, x + sx, y + sy);
        canvas.drawBitmap(bitmap, null, tmpRectF, bitmapPaint);
    }

    @Override
    public void flush() {
        PageDungeon.showHint(activity);
    }

    /**
     * Deselects every selectable button in both rows.
     */
    @Override
    public void hide() {
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for(int pos = 0; pos < childrenCount; pos++) {
                View child = vg.getChildAt(pos);
                if(!(child instanceof ToolbarItem))
                    continue;
                ToolbarItem ti = (ToolbarItem)child;
                if(!ti.isSelectable())
                    continue;
                if(ti.isSelected()) {
                    ti.setSelected(false);
                }
            }
        }
    }

    /**
     * Draws a sprite frame unscaled, placing its anchor offset at (x, y).
     */
    @Override
    public void moveTo(int id, float x, float y) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, tmpPoint);
        tmpRectF.left = x - tmpPoint.x;
        tmpRectF.top = y - tmpPoint.y;
        spriteRef.sprite.getFrameSize(spriteRef.frame, tmpSize);
        tmpRectF.right = tmpRectF.left + tmpSize.x;
        tmpRectF.bottom = tmpRectF.top + tmpSize.y;
        spriteRef.sprite.draw(canvas, spriteRef.frame, tmpRectF, bitmapPaint);
    }

    @Override
    public void redraw() {
        invalidate();
    }

    /**
     * Shows a message dialog whose text is the soundFileName argument, with the portraitId image
     * when that id is non-zero. Its button closes the message and, when the host has a dialog
     * open, sets actionFailed and closes that dialog too.
     */
    @Override
    public void playSound(String soundFileName, int portraitId) {
        if(gamePage == null || !gamePage.canNavigate(this))
            return;
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = li.inflate(ResIds.dungeon_message, null);
        TextView textView = contentView.findViewById(ResourceIds2.tv_message);
        textView.setText(soundFileName);
        if(portraitId != 0) {
            ImageView iv = contentView.findViewById(ResourceIds2.iv_image);
            iv.setImageResource(portraitId);
            iv.setVisibility(View.VISIBLE);
        }

        TextView tv = contentView.findViewById(ResourceIds2.btn_action);
        tv.setText(ResourceIds3.button_leave);
        final Dialog dialog = MessageDialog.show(activity, null, false, null, false, false, false, 0, 0, contentView, false, 0, false, true, false, "drawable/guildbar");
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                if(gamePage == null || gamePage.dialog == null)
                    return;
                gamePage.actionFailed = true;
                gamePage.dialog.dismiss();
            }
        });
    }

    /**
     * w and h are half sizes: the bitmap is scaled to 2w by 2h, rotated about its centre (w, h),
     * and moved so that centre lands on (x, y). Mirroring is applied first, about the bitmap's own
     * centre, so it flips the image in place. Example: a 32 px bitmap with w = h = 16 keeps scale
     * 1.
     */
    @Override
    public void drawBitmapRotatedMirrored(int i, float x, float y, float w, float h, float rotation, boolean mirrorHoriz) {
        Bitmap bitmap = loadBitmap(i);
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        matrix.setScale(w * 2 / bmpW, 2 * h / bmpH);
        if(rotation != 0)
            matrix.postRotate(rotation, w, h);
        if(mirrorHoriz)
            matrix.preScale(-1, 1, bmpW / 2f, bmpH / 2f);
        matrix.postTranslate(x - w, y - h);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * Same steps as drawBitmapRotatedMirrored, without the mirror.
     */
    @Override
    public void drawBitmapRotated(int i, float x, float y, float w, float h, float rotation) {
        Bitmap bitmap = loadBitmap(i);
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        matrix.setScale(w * 2 / bmpW, 2 * h / bmpH);
        if(rotation != 0)
            matrix.postRotate(rotation, w, h);
        matrix.postTranslate(x - w, y - h);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * Scales to 2w by 2h, rotates about a pivot given in scaled image coordinates, then moves the
     * pivot onto (x, y).
     */
    @Override
    public void drawBitmapTransformed(int i, float x, float y, float w, float h, float rotation, float pivotX, float pivotY) {
        Bitmap bitmap = loadBitmap(i);
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        matrix.setScale(w * 2 / bmpW, h * 2 / bmpH);
        if(rotation != 0)
            matrix.postRotate(rotation, pivotX, pivotY);
        matrix.postTranslate(x - pivotX, y - pivotY);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * Draws at natural size centred on (x, y), rotating and mirroring about the bitmap centre.
     */
    @Override
    public void drawBitmapCentered(int i, float x, float y, float rotation, boolean mirrorHoriz, boolean mirrorVert) {
        Bitmap bitmap = loadBitmap(i);
        float halfW = bitmap.getWidth() / 2.0f;
        float halfH = bitmap.getHeight() / 2.0f;
        if(rotation != 0)
            matrix.setRotate(rotation, halfW, halfH);
        else
            matrix.reset();
        if(mirrorHoriz || mirrorVert)
            matrix.preScale(mirrorHoriz ? -1 : 1, mirrorVert ? -1 : 1, halfW, halfH);
        matrix.postTranslate(x - halfW, y - halfH);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * Draws backRes stretched over the box, then the bottom part of fillRes for the progress. The
     * fill height is padBottom plus p of the space between the pads, or 1 when p is above 0.999.
     * Example: pads of 0.1 and p 0.5 give 0.1 + 0.5 × 0.8 = 0.5, so rows 50..100 of a 100 px
     * bitmap fill the lower half of the box.
     */
    @Override
    public void drawProgressBitmap(int fillRes, int backRes, float left, float top, float w, float h, float progress, float padTop, float padBottom) {
        float fill = 1;
        float p = Util.clampFloat(progress, 0, 1);
        if(!(p > 0.999f))
            fill = padBottom + p * (1 - padTop - padBottom);
        Bitmap bitmap = loadBitmap(fillRes);
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        tmpRect.left = 0;
        tmpRect.right = bmpW;
        tmpRectF.left = left;
        tmpRectF.right = left + w;
        tmpRectF.top = top;
        float bottom = tmpRectF.bottom = top + h;
        canvas.drawBitmap(loadBitmap(backRes), null, tmpRectF, bitmapPaint);
        if(fill > 0) {
            tmpRect.bottom = bmpH;
            float fh = bmpH;
            tmpRect.top = (int)(fh - fh * fill);
            // Skips the draw when the computed source strip is empty.
            if(bmpH > tmpRect.top) {
                tmpRectF.top = bottom - h * fill;
                canvas.drawBitmap(bitmap, tmpRect, tmpRectF, bitmapPaint);
            }
        }
    }

    /**
     * Layers three bitmaps in one box: the back, a fill strip between the pads sized from
     * progress, and the hero or normal frame on top.
     */
    @Override
    public void drawHealthBar(boolean hero, float left, float top, float w, float h, float progress, float padTop, float padBottom) {
        float p = Util.clampFloat(progress, 0, 1);
        float empty = (1 - padTop - padBottom) * p;
        Bitmap frame = loadBitmap(hero ? ResourceIds.bar_frame_hero : ResourceIds.bar_frame);
        Bitmap fill = loadBitmap(hero ? ResourceIds.bar_fill_hero : ResourceIds.bar_fill);
        Bitmap back = loadBitmap(ResourceIds.bar_back);
        int bmpW = frame.getWidth();
        int bmpH = frame.getHeight();
        tmpRect.left = 0;
        tmpRect.right = bmpW;
        tmpRectF.left = left;
        tmpRectF.right = left + w;
        tmpRectF.top = top;
        float bottom = top + h;
        tmpRectF.bottom = bottom;
        canvas.drawBitmap(back, null, tmpRectF, bitmapPaint);
        if(p < 0.999f) {
            tmpRect.bottom = bmpH;
            tmpRect.top = (int)(bmpH * (padTop + empty));
            if(bmpH > tmpRect.top) {
                tmpRectF.top = padTop * h + top;
                tmpRectF.bottom = bottom - h * empty;
                canvas.drawBitmap(fill, tmpRect, tmpRectF, bitmapPaint);
            }
        }
        // Restores the full box, which the fill step narrowed, before the frame is drawn.
        tmpRectF.top = top;
        tmpRectF.bottom = bottom;
        canvas.drawBitmap(frame, null, tmpRectF, bitmapPaint);
    }

    /**
     * Updates the first button with this id in either row: it is removed when the inventory holds
     * none, and relabelled otherwise. Removing it from the quick row may hide the quick bar.
     */
    @Override
    public void removeItem(int id) {
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for(int pos = 0; pos < childrenCount; pos++) {
                ToolbarItem ti = (ToolbarItem) vg.getChildAt(pos);
                if(ti.getUserInd() != id)
                    continue;
                int count = game.state.player.inventory.count(id);
                if(count == 0) {
                    vg.removeView(ti);
                    if(i == 1)
                        updateQuickBarVisibility(false);
                }
                else {
                    updateItemLabel(ti, id, count);
                }
                return;
            }
        }
    }

    /**
     * Decodes a drawable resource once per view and keeps its bitmap; the resource must be a
     * BitmapDrawable for the cast to succeed.
     */
    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap = bitmapMap.get(resId);
        if(bitmap != null)
            return bitmap;

        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(resId);
        bitmap = bitmapDrawable.getBitmap();
        bitmapMap.put(resId, bitmap);
        return bitmap;
    }

    @Override
    public void getBitmapSize(int resId, Util.Point size) {
        Bitmap bitmap = loadBitmap(resId);
        size.x = bitmap.getWidth();
        size.y = bitmap.getHeight();
    }

    /**
     * Refreshes the overlay icon from game.tutorIcon on button 168 or on buttons 225..227. -1 does
     * all four, and other ids are ignored.
     */
    @Override
    public void select(int userId) {
        int tutorIconResId = 0;
        if(userId == -1) {  // select all
            select(168);
            for(int i = 0; i < 3; i++)
                select(i + 225);
            return;
        }
        if(userId != 168 && (userId < 225 || userId >= 228))
            return;

        ToolbarItem foundItem = null;
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for(int pos = 0; pos < childrenCount; pos++) {
                ToolbarItem ti = (ToolbarItem)vg.getChildAt(pos);
                if(ti.getUserInd() == userId) {
                    foundItem = ti;
                    break;
                }
            }
            if(foundItem != null)
                break;
        }

        if(foundItem == null)
            return;

        // For 168, an icon is chosen only when there is no target, energy is non-zero and no
        // type-10 effect is active; otherwise tutorIconResId stays 0.
        if(userId == 168) {
            GameData.BoardState state = game.state;
            if(state.target == null && state.energy != 0 && (state.effect == null || state.effectType != 10)) {
                int atkEnergy = state.hero.getEnergy(GameData.getDef(199));
                tutorIconResId = game.tutorIcon(game.state.energy, atkEnergy);
            }
        }
        else {
            // A familiar button gets an icon only for an empty slot that has energy and a familiar
            // at that index.
            int familiarIdx = userId - 225;
            GameData.BoardState.SpawnSlot slot = game.state.slots[familiarIdx];
            if(slot != null && slot.occupant == null && slot.energy > 0 && familiarIdx < game.state.hero.familiars.size()) {
                GameData.Ability ability = (GameData.Ability)game.state.hero.familiars.get(familiarIdx);
                int maxEnergy = ability.maxEnergy();
                tutorIconResId = game.tutorIcon(slot.energy, maxEnergy);
            }
        }

        // The overlay settings are reapplied even when tutorIconResId is 0.
        foundItem.setOverlayAbsPos(true);
        foundItem.setOverlayTransform(0.49f, 0.05f, 0.5f);
        foundItem.setSlotFilter(tutorIconResId, null);
    }

    /**
     * Hit-tests a point against the sprite frame, using the angle and mirroring it was drawn with.
     */
    @Override
    public boolean confirmMove(int i, int x, int y, float angle, boolean mirrorHoriz) {
        spriteCache.resolve(i, spriteRef);
        return spriteRef.sprite.hitTest(spriteRef.frame, x, y, angle, mirrorHoriz, true);
    }

    @Override
    public void setAlpha(int a) {
        bitmapPaint.setAlpha(a);
    }

    @Override
    public void setBlendingModeAdd(boolean add) {
        bitmapPaint.setXfermode(add ? addXfermode : null);
    }

    @Override
    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * The tint is forced opaque, and opaque white (-1) removes the filter. Filters are cached per
     * colour, and the whole cache is dropped once it reaches 550 entries, which bounds its size.
     */
    @Override
    public void setTint(int tint) {
        int color = tint | 0xff000000;
        PorterDuffColorFilter filter;
        if(color == -1)
            filter = null;
        else {
            filter = tintCache.get(color);
            if(filter == null) {
                filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
                if(tintCache.size() >= 550)
                    tintCache.clear();
                tintCache.put(color, filter);
            }
        }
        bitmapPaint.setColorFilter(filter);
    }

    /**
     * Draws the stroke first and the fill over it, giving outlined text; both paints need the same
     * alignment.
     */
    @Override
    public void drawText(String text, float x, float y, boolean centered) {
        Paint.Align align = centered ? Paint.Align.CENTER : Paint.Align.LEFT;
        textPaint.setTextAlign(align);
        strokePaint.setTextAlign(align);
        canvas.drawText(text, x, y, strokePaint);
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * The next button shows when the game has finished a stage but the board is not finished;
     * resume also reopens the dungeon page.
     */
    @Override
    public void updateNextButton(boolean resume) {
        int show = game.finished2 && !game.state.finished ? View.VISIBLE : View.GONE;
        shimmerButton.setVisibility(show);
        if(show == View.VISIBLE && !shimmerButton.isShimmering())
            shimmerButton.startShimmer(ShimmerStyles.createDefault());
        if(game.finished2 && resume) {
            gamePage.showPageTypeNoAnim(ExtraIds.dungeon);
        }
    }

    /**
     * When a next level exists, closes the stats dialog, hides the next button and rebuilds the
     * toolbars; the dungeon page is shown unless that level is already completed or failed.
     */
    @Override
    public void onLevelReady() {
        if(GameState.current.nextLevel == null)
            return;
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        shimmerButton.setVisibility(View.GONE);
        GameState.LevelInfo level = gamePage.getLevelInfo();
        if(level == null)
            return;
        refreshToolbars(false);
        if(!level.completed && !level.failed)
            gamePage.showPageTypeNoAnim(ExtraIds.dungeon);
    }

    /**
     * Snaps the camera to the current target and cancels both kinds of fling. resetAll recomputes
     * the target and clip box first, and isResume also abandons the touch in progress.
     */
    @Override
    public void setFlags(boolean resetAll, boolean isResume) {
        if(resetAll) {
            updateCameraTarget();
            updateClipRect();
        }
        game.offsetY = game.displayScale * scale;
        game.fadeAlpha = game.baseScale * scale;
        flinging = false;
        scroller.forceFinished(true);
        clampCamera();
        if(isResume)
            resetTouchState();
    }

    /**
     * Decides whether the camera should follow the moved target and, if so, starts an eased move
     * for stepFling; it does nothing while a finger is down.
     */
    @Override
    public void setLocked(boolean lock) {
        if(touchActive)
            return;
        float oldDisplayScale = game.displayScale;
        float oldBaseScale = game.baseScale;
        updateCameraTarget();

        // Uses a 224-unit near box when the logical view spans at least 6 tiles of 64 on each side
        // and 7 tiles of 32 above and below, otherwise 160. Example: 768 by 448 gives 768/64/2 = 6
        // and 448/32/2 = 7, so 224.
        int nearHalfW = logicalWidth / 64 / 2 >= 6 && logicalHeight / 32 / 2 >= 7 ? 224 : 160;

        float worldX = game.displayScale * scale;
        float worldY = game.baseScale * scale;
        float maxDimDrag = (int)(nearHalfW * scale);
        int maxDimHoldDrag = (int)(maxDimDrag * 0.75f);
        float boundsMax = (int)(518 * scale);
        int boundsMaxHoldDrag = (int)(0.75f * boundsMax);

        float distOld = Util.square(scale * oldDisplayScale - game.offsetY) + Util.square(scale * oldBaseScale - game.fadeAlpha);
        float distNew = Util.square(worldX - game.offsetY) + Util.square(worldY - game.fadeAlpha);

        // With lock set, or an eased move already running, the camera always re-targets.
        boolean bounds = lock || flinging;
        if(!bounds) {
            // keep the camera if the target did not move away from it and it is still close enough
            if(distNew <= distOld ||
               game.offsetY >= worldX - maxDimDrag && game.fadeAlpha >= worldY - maxDimHoldDrag &&
               game.offsetY <= worldX + maxDimDrag && game.fadeAlpha <= worldY + maxDimHoldDrag) {
                // Even then, it stays put only while it is within 518 units horizontally, and
                // three quarters of that vertically, of the new target.
                if(game.offsetY >= worldX - boundsMax && game.fadeAlpha >= worldY - boundsMaxHoldDrag
                        && game.offsetY <= worldX + boundsMax && game.fadeAlpha <= worldY + boundsMaxHoldDrag)
                    return;
            }
        }

        flingTargetX = game.displayScale;
        flingTargetY = game.baseScale;

        // When locked, the target is pushed ahead by how far it moved since the last call, so the
        // camera leads the motion.
        if(lock) {
            float dx = game.displayScale - oldDisplayScale;
            float dy = game.baseScale - oldBaseScale;
            float predictMul = 1;
            flingTargetX += dx * predictMul;
            flingTargetY += dy * predictMul;
        }

        flinging = true;
        // Stops any Scroller fling, so updateFrame runs stepFling instead.
        scroller.forceFinished(true);
    }

    /**
     * Replaces sprite slot 10 with a sheet built for the given hero.
     */
    @Override
    public void setRoute(GameData.Hero2 hero2) {
        spriteCache.setHeroSheet(hero2);
    }

    /**
     * After confirmation it starts an attack or continues the game; the callback checks game
     * because the dialog can outlive release.
     */
    @Override
    public void confirmExit(boolean attack) {
        if(gamePage == null || !gamePage.canNavigate(this))
            return;
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        GameDialogs.showConfirmDialog(activity, context.getString(ResourceIds3.dialog_confirm), attack ? ResourceIds.ic_dialog_alert : 0, false, new Runnable() {
            public void run() {
                if(game == null)
                    return;
                if(attack)
                    game.startAttack(false);
                else
                    game.continueGame();
            }
        });
    }

    @Override
    public void askConfirm(String text, Runnable runnable) {
        if(gamePage != null && gamePage.canNavigate(this))
            GameDialogs.showConfirmDialog(activity, text, 0, false, runnable);
    }

    @Override
    public void showMessage(String text, int iconRes) {
        showMessageDialog(text, iconRes, null);
    }

    /**
     * Shows a story dialog with a sprite, typed text and optional rewards. onDone runs when the
     * dialog is dismissed, through GameDialogs.runAfter when a level is given.
     */
    @Override
    public void showStory(int spriteId, String text, int iconRes, GameState.Reward reward, GameState.LevelInfo level, GameState.Reward reward2, Runnable onDone) {
        if(gamePage == null || !gamePage.canNavigate(this))
            return;
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = li.inflate(ResIds.dungeon_story, null);
        USpriteView spriteView = (USpriteView)contentView.findViewById(ResourceIds2.sprite_view);
        spriteCache.bindSprite(spriteId, spriteView);
        TypeWriteTextView textView = (TypeWriteTextView)contentView.findViewById(ResourceIds2.tv_story);
        if(reward != null) {
            ViewGroup group = (ViewGroup)contentView.findViewById(ResourceIds2.rewards_layout);
            // The typewriter view is passed only to whichever reward call comes last.
            GameDialogs.addRewardViews(gamePage.hostActivity, null, this, li, density, group, reward,
                    level != null ? (GameState.RewardItem)level.rewards.get(0) : null, true, false,
                    reward2 != null ? null : textView);
            if(reward2 != null)
                GameDialogs.addRewardViews(gamePage.hostActivity, null, this, li, density, group, reward2, null, true, false, textView);
            group.setVisibility(View.VISIBLE);
        }
        else
            MessageDialog.setText(textView, text);

        ToolbarItem icon = (ToolbarItem)contentView.findViewById(ResourceIds2.item_icon);
        icon.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
        // The icon animates in once the text has finished typing.
        if(iconRes != 0) {
            textView.setListener(new TypeWriteTextView.Listener() {
                @Override
                public void onFinished() {
                    icon.setPadding(0);
                    icon.setImageResource(iconRes);
                    icon.animateIn(0, 0);
                }
            });
        }
        MessageDialog.show(activity, null, false, null, false, false, false, 0, 0, contentView, false, DimenIds.dialog_padding, true, false, false,
                "drawable/guildbar").setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // Nothing runs if the view was released while the dialog was open.
                if(activity == null)
                    return;
                if(level != null)
                    GameDialogs.runAfter(activity, onDone);
                else if(onDone != null)
                    onDone.run();
            }
        });
    }

    /**
     * Adds one button unless it should not show: main-row calls skip quick-bar ids, items below
     * 20000 need stock, and hint records must be available to the hero.
     */
    private void addToolbarItem(int id, boolean quick) {
        if(!quick)
            if(quickBarIds.contains(id))
                return;
        ToolbarItem b;
        if(id < 20000) {
            int count = game.state.player.inventory.count(id);
            if (count == 0)
                return;
            b = buildItem(id, count, false);
        }
        else {
            GameData.HintRecord rec = (GameData.HintRecord)GameData.hintRecordMap.get(id);
            if(!rec.isAvailable(game.state.hero))
                return;

            b = createToolbarItem(id, iconFor(rec), null, false, false, false);
            if(rec.selectable)
                b.setSelectable(true);
        }
        toolbarRows[quick ? 1 : 0].addView(b);
    }

    /**
     * Creates a button for an inventory item. Familiar ids 225..227 and guest ids 230..233 use a
     * 72x72 icon of the ability sprite when that index exists. tutor applies transparency at once,
     * since begin inserts these buttons into a live toolbar.
     */
    private ToolbarItem buildItem(int id, int count, boolean tutor) {
        GameState.ItemDef id2 = (GameState.ItemDef)GameState.items.get(id);
        int iconRes = id2.iconRes;
        Bitmap bitmap = null;
        boolean normalSize = true;
        boolean selectable = false;
        boolean isFamiliar = id >= 225 && id < 228;
        boolean isGuest = id >= 230 && id < 234;

        if(isFamiliar) {
            int familiarIdx = id - 225;
            if(familiarIdx < game.state.hero.familiars.size()) {
                GameData.Ability ability = (GameData.Ability)game.state.hero.familiars.get(familiarIdx);
                bitmap = bitmapCache.get(ability.def.sprite, spriteCache);
                selectable = true;
            }
        }
        else if(isGuest) {
            int familiarIdx = id - 230;
            if(familiarIdx < game.state.player.guests.size()) {
                GameData.Ability ability = (GameData.Ability)game.state.player.guests.get(familiarIdx);
                bitmap = bitmapCache.get(ability.def.sprite, spriteCache);
                // normalSize false leaves the count slot unstyled, and updateItemLabel writes no
                // label for guests.
                normalSize = false;
            }
        }

        ToolbarItem b = createToolbarItem(id, iconRes, bitmap, normalSize, selectable, isFamiliar || isGuest);
        updateItemLabel(b, id, count);

        if(id2.selectable)
            b.setSelectable(true);

        if(tutor)
            applyTransparency(b);

        return b;
    }

    /**
     * Labels a button: guests get none, familiars show their slot level plus any energy boost, and
     * everything else shows the count. Example: level 3 with boost 2 shows "3+2", and an empty
     * slot with no energy shows "0".
     */
    private void updateItemLabel(ToolbarItem b, int id, int count) {
        if(id >= 230 && id < 234)
            return;
        String text;
        if(id >= 225 && id < 228) {
            int familiarIdx = id - 225;
            GameData.BoardState.SpawnSlot slot = game.state.slots[familiarIdx];
            if(slot != null && (slot.occupant != null || slot.energy > 0)) {
                // The colour depends on whether the familiar ability still has energy.
                boolean hasEnergy = ((GameData.Ability)game.state.hero.familiars.get(familiarIdx)).energy > 0;
                int color = hasEnergy ? -3626921 : -6593748;
                b.setSlotColorMode(0, color, true);
                text = String.valueOf(slot.stats.level());
                int boost = game.state.player.energyBoost.value();
                if(boost > 0)
                    text += "+" + boost;
            }
            else {
                b.setSlotColorMode(0, -5242880, true);
                text = "0";
            }
        }
        else
            text = String.valueOf(count);
        b.setSlotText(0, text);
    }

    /**
     * Builds a square button sized by toolbar_item_size with the shared click and long-click
     * handlers; replaceIcon styles slot 0 as a bold, outlined, right-aligned count.
     */
    private ToolbarItem createToolbarItem(int id, int iconRes, Bitmap bitmap, boolean replaceIcon, boolean selectable, boolean fullScaleImage) {
        ToolbarItem b = new ToolbarItem(context);
        b.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, buttonHeight));
        b.setPadding((int)((fullScaleImage ? 3 : 7) * density));
        b.shadowOffset = (int)(density * 1.25f);
        b.alphaNormal = 50;
        b.alphaSelected = 100;
        b.shadowEnabled = true;

        if(replaceIcon) {
            // The count text is offset by half the button width less 4 dp across, and 4 dp down.
            int w = buttonWidth / 2 - (int)(density * 4);
            int h = (int)(4 * density);
            float fontSize = density * 18;
            b.setSlotTypeface(0, UApp.instance.getFontBold(context));
            b.setSlotColorMode(0, selectable ? -3626921 : -3092272, true);
            b.setSlotStrokeWidth(0, -0x1000000, (density * 3));
            b.setSlotAlign(0, Paint.Align.RIGHT);
            b.setSlotTextSize(0, fontSize);
            b.setSlotOffset(0, w, h);
        }

        b.setBlinkColorFilter(blinkFilter);
        b.setBlinkPattern2(true);

        if(bitmap != null)
            b.setImageBitmap(bitmap);
        else
            b.setImageResource(iconRes);
        b.setUserInd(id);
        b.setOnClickListener(itemClickListener);
        b.setOnLongClickListener(itemLongClickListener);
        return b;
    }

    /**
     * A long press opens the item menu; it returns true even after release, so the press is still
     * consumed.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if(!(v instanceof ToolbarItem))
                return false;

            if(activity == null)
                return true;

            ToolbarItem ti = (ToolbarItem)v;
            int id = ti.getUserInd();
            showItemMenu(true, true, id, ti);
            return true;
        }
    };

    /**
     * Builds the action bar and opens the matching popup for a button. Callback codes: 1 add at
     * top, 2 add at end, 3 and 4 move up or down, 5 remove, 10..12 puppet modes, 14 swap familiar,
     * 15 start attack.
     */
    private void showItemMenu(boolean menuLongDetail, boolean longClick, int id, ToolbarItem ti) {
        if(activity == null)
            return;

        // Guest buttons open the guest list at that guest instead of a menu.
        if(id >= 230 && id < 234) {
            if(gamePage.canNavigate(DungameView.this)) {
                int familiarIdx = id - 230;
                if(familiarIdx < game.state.player.guests.size())
                    DungeonDialogs.showFamiliarList(activity, gamePage, spriteCache, game.state.player.guests, (GameData.Ability)game.state.player.guests.get(familiarIdx), null);
            }
            return;
        }

        boolean fromQuickBar = quickBarIds.contains(id);
        GameDialogs.ButtonBarBuilder bbb = new GameDialogs.ButtonBarBuilder();
        bbb.setCallback(new GameDialogs.IndexCallback() {
            @Override
            public void onIndex(int actionVal) {
                if(context == null)
                    return;
                if(Util.isOneOf2(actionVal, 3, 4)) {  // move up / down in the quick bar
                    int pos = quickBarIds.indexOf(id);
                    if(pos == -1)
                        return;

                    // Example: [a, b, c] with up on c gives [a, c, b]; up on the first id or down
                    // on the last is ignored.
                    if(actionVal == 3) {
                        if(pos == 0)
                            return;
                        quickBarIds.remove(pos);
                        quickBarIds.add(pos - 1, id);
                    }
                    else {
                        if(pos == quickBarIds.size() - 1)
                            return;
                        quickBarIds.remove(pos);
                        quickBarIds.add(pos + 1, id);
                    }
                    saveQuickBar();
                    rebuildToolbars(false, true, false);
                    return;
                }

                if(Util.isOneOf3(actionVal, 1, 2, 5)) {  // add at top / add at end / remove
                    // Codes 1, 2 and 5 toggle membership: an id already in the quick bar is
                    // removed, otherwise it is inserted at the front for 1 or at the end for 2.
                    boolean wasFromQuickBar = quickBarIds.contains(id);
                    if(wasFromQuickBar)
                        quickBarIds.remove((Integer) id);
                    else {
                        if(actionVal == 1)
                            quickBarIds.add(0, id);
                        else
                            quickBarIds.add(id);
                    }
                    saveQuickBar();
                    // A button that is no longer in a row forces a full rebuild. Items below 20000
                    // are re-added by begin in their new row. Other ids rebuild the row they move
                    // to: the main row when leaving the quick bar, the quick row when joining it.
                    ViewGroup parent = (ViewGroup)ti.getParent();
                    if(parent == null)
                        refreshToolbars(false);
                    else {
                        parent.removeView(ti);
                        if(id < 20000) {
                            begin();
                            if(parent == toolbarRows[1])
                                updateQuickBarVisibility(false);
                            select(id);
                        }
                        else
                            rebuildToolbars(wasFromQuickBar, wasFromQuickBar ? false : true, false);
                    }
                }
                else if(actionVal >= 10 && actionVal < 13) {
                    game.setPuppetMode(actionVal - 10);
                }
                else if(actionVal == 14) {
                    // Ids 237..239 map to familiar indexes 0..2.
                    game.swapFamiliar(id - 237);
                }
                else if(actionVal == 15) {
                    game.startAttack(true);
                }
            }
        });

        // Move markers appear only where the move is possible, and add at end appears only when
        // the quick bar has items.
        if(fromQuickBar) {
            if (quickBarIds.get(0) != id)
                bbb.addMarker(ResourceIds.ic_arrow_upward24dp, 3, true);
            if (quickBarIds.get(quickBarIds.size() - 1) != id)
                bbb.addMarker(ResourceIds.ic_arrow_downward24dp, 4, true);
            bbb.addMarker(ResourceIds.ic_remove_circle24dp, 5, true);
        }
        else {
            bbb.addMarker(ResourceIds.ic_add_circle24dp, 1, true);
            if (!quickBarIds.isEmpty())
                bbb.addMarker(ResourceIds.ic_add_circle_outline24dp, 2, true);
        }

        if(id >= 20000) {
            GameData.HintRecord rec = (GameData.HintRecord)GameData.hintRecordMap.get(id);
            if(rec == null)
                return;
            // Hint records without info text show no popup.
            if(rec.info != 0) {
                GameDialogs.showInfoPopup(activity, gamePage, ti, rootView, false, rec, bbb);
            }
        }
        else {
            GameState.ItemDef def = (GameState.ItemDef)GameState.items.get(id);
            // Item 173 gets one motion action per unset mark colour once quest 20 step 10 is done,
            // plus the attack action until the stage is finished; both are disabled on a finished
            // board.
            final boolean switchMode = id == 173;
            if (switchMode) {
                bbb.markReady();
                if (GameState.current.getQuest(20).isStepDone(10)) {
                    for (int i = 0; i < 3; i++) {
                        if (game.state.marks != null && game.state.marks[i] != null)
                            continue;
                        bbb.addSlotWithFilter(ResourceIds.cmd_motion_64, i + 10, !game.state.finished,
                                new PorterDuffColorFilter(GameData.markColors[i], PorterDuff.Mode.MULTIPLY));
                    }
                }
                if (!game.finished2)
                    bbb.addMarker(ResourceIds.cmd_combat_16, 15, !game.state.finished);
            }
            else if(id >= 237 && id < 240) {
                bbb.markReady();
                bbb.addMarker(ResourceIds.ic_repeat_black_24dp, 14, !game.state.finished);
            }

            // Category 21 items offer a summon action when the game is settled; a successful
            // applyTile then updates or removes the item's button.
            if(def.category == 21 && game.isSettled()) {
                final GameState.ItemDef familiarDef = def;

                boolean hasFamiliar = GameState.current.hasItem(familiarDef, true);
                GameDialogs.showDetailPopup(menuLongDetail, activity, gamePage, ti, rootView, false, familiarDef, false, false, null, false, game.state.hero, null, null,
                        ResourceIds3.action_summon, hasFamiliar, new Runnable() {
                            public void run() {
                                if (game.applyTile(familiarDef))
                                    removeItem(familiarDef.id);
                            }
                        });
            }
            else {
                boolean isFamiliar = def.id >= 225 && def.id < 228;
                // The quick-bar actions are offered only for quick-bar items, items with stats or
                // an effect, ids 167 and 222, and familiars.
                boolean showCugMode = fromQuickBar || def.attack > 0 || def.defense > 0 || def.health > 0 || def.energy > 0 || def.effect != 0 ||
                        Util.isOneOf2(def.id, 167, 222) || isFamiliar;
                if (isFamiliar) {
                    GameDialogs.showDetailPopup(menuLongDetail, activity, gamePage, ti, rootView, false, def, false, false, null, false, null, game.state.hero,
                            showCugMode ? bbb : null, ResourceIds3.action_familiars, true, new Runnable() {
                                public void run() {
                                    int familiarIndex = def.id - 225;
                                    DungeonDialogs.showFamiliarList(activity, gamePage, spriteCache, null, (GameData.Ability)game.state.hero.familiars.get(familiarIndex), refreshTask);
                                }
                            });
                }
                else {
                    // Only long presses on items that need confirmation show a use button, which
                    // applies the item the way a click would.
                    boolean extraTutor = longClick && def.needsConfirm;
                    final int fid = id;
                    final ToolbarItem fti = ti;
                    GameDialogs.showDetailPopup(menuLongDetail, activity, gamePage, ti, rootView, false, def, false, false, null, false, null, game.state.hero,
                            showCugMode ? bbb : null, extraTutor ? ResourceIds3.action_use : 0, extraTutor && !fti.isTransparent(), extraTutor ? new Runnable() {
                                public void run() {
                                        applyToolbarState(fid, fti, false);
                                }
                            } : null);
                }
            }
        }
    }

    /**
     * Applies an item through game.useItem and acts on the result. 0 does nothing; 1 reopens the
     * menu when allowed; 5 selects the button; 3 and 4 update or remove the consumed item's
     * button, and 4 also resyncs through begin. 2 to 4 refresh alternate icons and transparency
     * before the redraw.
     */
    private void applyToolbarState(int id, ToolbarItem ti, boolean useMenu) {
        int state = game.useItem(id);
        if (state == 0) {
            return;
        }
        if(state == 1) {
            if(useMenu)
                showItemMenu(false, false, id, ti);
            return;
        }
        if(state == 5) {
            ti.setSelected(true);
        }
        else if ((state == 3 || state == 4) && id < 20000) {
            int count = game.state.player.inventory.count(id);
            if(count == 0) {
                ViewGroup parent = (ViewGroup)ti.getParent();
                parent.removeView(ti);
                if(parent == toolbarRows[1])
                    updateQuickBarVisibility(false);
            }
            else
                updateItemLabel(ti, id, count);
            if(state == 4)
                begin();
        }
        if(state == 2 || state == 3 || state == 4) {
            if(id >= 20000) {
                GameData.HintRecord rec = (GameData.HintRecord)GameData.hintRecordMap.get(id);
                if(rec.altIcon != 0) {
                    int icon = iconFor(rec);
                    ti.setImageResource(icon);
                }
            }
            updateTransparency();
        }
        invalidate();
    }

    /**
     * Items that cannot be used right now are shown transparent, and clicks on them open the menu
     * instead.
     */
    private void applyTransparency(ToolbarItem ti) {
        int itemId = ti.getUserInd();
        boolean opaque = game.isItemUsable(itemId);
        ti.setTransparent(!opaque);
    }

    @Override
    public void updateTransparency() {
        for(int i = 0; i < 2; i++) {
            ViewGroup vg = toolbarRows[i];
            int childrenCount = vg.getChildCount();
            for (int pos = 0; pos < childrenCount; pos++) {
                View child = vg.getChildAt(pos);
                if (!(child instanceof ToolbarItem))
                    continue;
                ToolbarItem ti = (ToolbarItem) child;
                int itemId = ti.getUserInd();
                boolean opaque = game.isItemUsable(itemId);
                ti.setTransparent(!opaque);
            }
        }
    }

    /**
     * Chooses the portrait or landscape toolbar layout. Landscape needs a root more than 1.2 times
     * wider than tall and a land_toolbar value other than 0 (default 2); the value 1 sets
     * toolbarOnRight.
     */
    private void updateOrientation(boolean forceReset) {
        boolean oldLandscape = landscape;
        landscape = false;
        toolbarOnRight = false;
        boolean adaptLocation = isWideLayout();
        if(adaptLocation) {
            int toolbarPref = UApp.instance.getIntPref("land_toolbar", 2);
            landscape = toolbarPref != 0;
            toolbarOnRight = toolbarPref == 1;
        }
        // On a change, empties the rows being left, points toolbarRows at the new pair and
        // rebuilds them.
        if(forceReset || landscape != oldLandscape) {
            toolbarPortrait.setVisibility(landscape ? View.GONE : View.VISIBLE);
            toolbarLandscape.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if(landscape) {
                leftRowA.removeAllViews();
                rightRowA.removeAllViews();
            }
            else {
                leftRowB.removeAllViews();
                rightRowB.removeAllViews();
            }
            toolbarRows[0] = landscape ? leftRowB : leftRowA;
            toolbarRows[1] = landscape ? rightRowB : rightRowA;
            refreshToolbars(true);
        }

        if(!landscape)
            return;

        ViewGroup vp = (ViewGroup)toolbarLandscape.getParent();
        boolean verticalOnLeft = vp.getChildAt(0) == toolbarLandscape;
        // Reorders the landscape toolbar so it is the first child exactly when toolbarOnRight is
        // set, switches its background, and moves the quick bar to the opposite end.
        if(verticalOnLeft != toolbarOnRight) {
            vp.removeView(toolbarLandscape);
            vp.addView(toolbarLandscape, toolbarOnRight ? 0 : vp.getChildCount());
            toolbarLandscape.setBackgroundResource(toolbarOnRight ? ResourceIds.treesubmenu : ResourceIds.treesubmenu2);

            vp = (ViewGroup)bottomBarB.getParent();
            vp.removeView(bottomBarB);
            vp.addView(bottomBarB, toolbarOnRight ? vp.getChildCount() : 0);
        }
    }

    private Runnable invalidateTask = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    /**
     * Runs after the familiar list closes: rebinds the open stats panel's slots and rebuilds the
     * toolbars.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            if(dungeonPage != null)
                dungeonPage.bindSlots(game.state.hero, false, familiarClickListener);
            refreshToolbars(false);
        }
    };

    /**
     * Opens the familiar list, starting at the ability stored in the clicked view's tag when there
     * is one.
     */
    private final View.OnClickListener familiarClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if(context == null)
                return;
            if(!gamePage.canNavigate(DungameView.this))
                return;

            GameData.Ability ability = null;
            Object btnTag = view.getTag();
            if(btnTag instanceof GameData.Ability)
                ability = (GameData.Ability)btnTag;
            DungeonDialogs.showFamiliarList(activity, gamePage, spriteCache, null, ability, refreshTask);
        }
    };

    /**
     * Transparent items and items that need confirmation open the menu; other items are used
     * directly, with the menu as a fallback.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(!(v instanceof ToolbarItem))
                return;
            ToolbarItem ti = (ToolbarItem)v;
            int id = ti.getUserInd();
            if (ti.isTransparent() || isLockedItem(id)) {
                showItemMenu(false, true, id, ti);
                return;
            }
            applyToolbarState(id, ti, true);
        }
    };

    /**
     * Sets up the paints once. Bitmaps are filtered without anti-aliasing, and text uses a bold
     * font plus a black stroke paint for outlines.
     */
    private void init(Context ctx) {
        context = ctx;
        density = context.getResources().getDisplayMetrics().density;
        tabletScreen = UApp.instance.isTabletScreen();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setSubpixelText(true);
        textPaint.setFilterBitmap(true);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setSubpixelText(true);

        Typeface font = UApp.instance.getFontBold(context);
        textPaint.setTypeface(font);
        strokePaint.setTypeface(font);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);

        scroller = new Scroller(context);

        buttonWidth = (int)(context.getResources().getDimension(DimenIds.toolbar_item_size));
        buttonHeight = (int)(context.getResources().getDimension(DimenIds.toolbar_item_size));
    }

    /**
     * Hint records 20200, 20201 and 20202 switch to their alternate icon while game.mistActive,
     * game.rageActive or game.deathActive, respectively, is set.
     */
    private int iconFor(GameData.HintRecord rec) {
        int iconResId = rec.icon;
        if(rec.altIcon != 0) {
            switch(rec.id) {
                case 20200 :
                    if(game.mistActive)
                        iconResId = rec.altIcon;
                    break;
                case 20201 :
                    if(game.rageActive)
                        iconResId = rec.altIcon;
                    break;
                case 20202 :
                    if(game.deathActive)
                        iconResId = rec.altIcon;
                    break;
            }
        }
        return iconResId;
    }

    /**
     * Draws a frame at natural size with its anchor at (posX, posY); mirroring flips it around the
     * anchor's x.
     */
    @Override
    public void drawSprite(int id, float posX, float posY, boolean mirrorHoriz) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, tmpPoint);
        tmpRectF.left = posX - tmpPoint.x;
        tmpRectF.top = posY - tmpPoint.y;
        spriteRef.sprite.getFrameSize(spriteRef.frame, tmpSize);
        tmpRectF.right = tmpRectF.left + tmpSize.x;
        tmpRectF.bottom = tmpRectF.top + tmpSize.y;

        if(mirrorHoriz) {
            canvas.save();
            canvas.scale(-1, 1, posX, 0);
        }
        spriteRef.sprite.draw(canvas, spriteRef.frame, tmpRectF, bitmapPaint);
        if(mirrorHoriz) {
            canvas.restore();
        }
    }

    /**
     * Like drawSprite, but can also flip vertically around the frame's vertical centre shifted by
     * pivotOfsY.
     */
    @Override
    public void drawSpriteFlipped(int id, float posX, float posY, boolean mirrorHoriz, boolean mirrorVert, float pivotOfsY) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, tmpPoint);
        tmpRectF.left = posX - tmpPoint.x;
        tmpRectF.top = posY - tmpPoint.y;
        spriteRef.sprite.getFrameSize(spriteRef.frame, tmpSize);
        tmpRectF.right = tmpRectF.left + tmpSize.x;
        tmpRectF.bottom = tmpRectF.top + tmpSize.y;

        if(mirrorHoriz || mirrorVert) {
            canvas.save();
            canvas.scale(mirrorHoriz ? -1 : 1, mirrorVert ? -1 : 1, posX, tmpRectF.centerY() + pivotOfsY);
        }
        spriteRef.sprite.draw(canvas, spriteRef.frame, tmpRectF, bitmapPaint);
        if(mirrorHoriz || mirrorVert) {
            canvas.restore();
        }
    }

    /**
     * Draws a frame scaled about its anchor and rotated about the scaled frame's centre. Mirroring
     * flips around the anchor's x, which is tmpRectF.left + effOfsX = posX.
     */
    @Override
    public void drawEffect(int id, float posX, float posY, float scale, float angle, boolean mirrored) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, tmpPoint);
        spriteRef.sprite.getFrameSize(spriteRef.frame, tmpSize);
        float effOfsX = tmpPoint.x * scale;
        float efOfsY = tmpPoint.y * scale;
        tmpRectF.left = posX - effOfsX;
        tmpRectF.top = posY - efOfsY;
        tmpRectF.right = tmpRectF.left + tmpSize.x * scale;
        tmpRectF.bottom = tmpRectF.top + tmpSize.y * scale;

        boolean doTransform = angle != 0;
        if(mirrored || doTransform) {
            canvas.save();
            if(doTransform)
                canvas.rotate(angle, tmpRectF.centerX(), tmpRectF.centerY());
            if(mirrored)
                canvas.scale(-1, 1, tmpRectF.left + effOfsX, 0);
        }

        spriteRef.sprite.draw(canvas, spriteRef.frame, tmpRectF, bitmapPaint);
        if(mirrored || doTransform) {
            canvas.restore();
        }
    }

    /**
     * Places the scaled frame with its anchor at (boundsLeft, boundsBottom), mirroring around
     * boundsLeft.
     */
    @Override
    public void drawBorder(int id, float boundsLeft, float boundsBottom, float spriteScale, boolean mirrored) {
        spriteCache.resolve(id, spriteRef);
        spriteRef.sprite.getFrameOffset(spriteRef.frame, tmpPoint);
        spriteRef.sprite.getFrameSize(spriteRef.frame, tmpSize);
        tmpRectF.left = boundsLeft - tmpPoint.x * spriteScale;
        tmpRectF.top = boundsBottom - tmpPoint.y * spriteScale;
        tmpRectF.right = tmpRectF.left + tmpSize.x * spriteScale;
        tmpRectF.bottom = tmpRectF.top + tmpSize.y * spriteScale;

        if(mirrored) {
            canvas.save();
            canvas.scale(-1, 1, boundsLeft, 0);
        }

        spriteRef.sprite.draw(canvas, spriteRef.frame, tmpRectF, bitmapPaint);
        if(mirrored)
            canvas.restore();
    }

    /**
     * Each draw advances the game through updateFrame, then draws the world scaled to logical
     * units and the overlay in screen pixels. The canvas field is set only for this call, so every
     * draw callback must come from drawWorld or drawOverlay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(game == null)
            return;
        updateFrame();
        if(viewWidth <= 0 || viewHeight <= 0)
            return;
        this.canvas = canvas;
        // Filling black clears the frame; setting the colour also makes the paint opaque again
        // after earlier setAlpha calls.
        bitmapPaint.setColor(-16777216);
        canvas.drawRect(0, 0, viewWidth, viewHeight, bitmapPaint);
        canvas.save();
        // The larger ratio undoes the rounding in logicalWidth and logicalHeight, so the world
        // fills the view.
        float worldScale = Math.max((float)viewWidth / logicalWidth, (float)viewHeight / logicalHeight);
        canvas.scale(worldScale, worldScale);
        textPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
        strokePaint.setStrokeWidth(strokeWidth);
        game.drawWorld();
        canvas.restore();

        // overlay is drawn in screen pixels
        float overlayTextSize = density * 22;
        textPaint.setTextSize(overlayTextSize);
        strokePaint.setTextSize(overlayTextSize);
        strokePaint.setStrokeWidth(density * 2);
        game.drawOverlay(viewWidth, viewHeight);
        this.canvas = null;
    }

    /**
     * Defers the layout refresh to the next updateLayoutSize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        markRelayout();
    }

    /**
     * Handles one-finger pan, pinch zoom, two-finger pan, flings and taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that arrive before the first sized frame go to the default handler.
        if(viewWidth <= 0 || viewHeight <= 0)
            return super.onTouchEvent(event);

        int action = event.getAction();
        touchX = event.getX();
        touchY = event.getY();
        boolean panZoom = false;
        if(!inputLocked) {
            int actionMasked = event.getActionMasked();
            // A second finger starts zoom mode; the pan anchor moves to the current position
            // unless zooming was already on.
            if(actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                if(!zooming) {
                    lastX = touchX;
                    lastY = touchY;
                }
                zooming = true;
                activePointerId = -1;
            }
            int pointerCount = event.getPointerCount();
            // The scale detector sees every event with two or more pointers and every non-move
            // event, so it observes downs and ups.
            if(pointerCount >= 2 || action != MotionEvent.ACTION_MOVE) {
                if(scaleDetector == null)
                    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
                try {
                    scaleDetector.onTouchEvent(event);
                }
                catch (Exception ex) {
                    // ignore detector failures
                }
                boolean wasZooming = zooming;
                if(wasZooming && pointerCount == 2) {
                    if(actionMasked == MotionEvent.ACTION_POINTER_UP) {
                        scaling = false;
                        activePointerId = -1;
                    }
                    if(pointerCount == 2 && actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                        lastX = touchX;
                        lastY = touchY;
                    }
                }
                // Two-finger moves pan only while the detector is not scaling.
                panZoom = wasZooming && !scaling && pointerCount >= 2 && actionMasked == MotionEvent.ACTION_MOVE;
            }
            // one finger left after zooming: restart panning from its position
            if(!panZoom && zooming && pointerCount == 1 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                int pointerId = event.getPointerId(0);
                // The first event from a new pointer re-anchors the pan without moving, which
                // avoids a jump; later events from it pan.
                if(activePointerId != pointerId) {
                    activePointerId = pointerId;
                    lastX = touchX;
                    lastY = touchY;
                }
                else
                    panZoom = true;
            }
        }

        // A new gesture resets all state, stops both kinds of fling, starts a fresh velocity
        // tracker and unlocks input.
        if(action == MotionEvent.ACTION_DOWN) {
            lastX = downX = touchX;
            lastY = downY = touchY;
            touchActive = true;
            scroller.forceFinished(true);
            flinging = false;
            velocityTracker = VelocityTracker.obtain();
            inputLocked = false;
            scaling = false;
            zooming = false;
            activePointerId = -1;
            dragging = false;
            tapPending = true;
            invalidate();
            return true;
        }

        if(action == MotionEvent.ACTION_MOVE) {
            if(inputLocked)
                return true;
            if(zooming) {
                if(panZoom) {
                    if(velocityTracker != null)
                        velocityTracker.addMovement(event);
                    float dx = touchX - lastX;
                    float dy = touchY - lastY;
                    lastX = touchX;
                    lastY = touchY;
                    game.offsetY -= dx;
                    game.fadeAlpha -= dy;
                    clampCamera();
                    invalidate();
                }
                return true;
            }
            if(velocityTracker != null)
                velocityTracker.addMovement(event);
            // Moves within 8 dp of the down point still count as a tap; at density 3 that is a 24
            // px slop. Leaving it re-anchors without moving, so the drag does not jump by the
            // slop.
            if(tapPending) {
                float slop = (int)(density * 8);
                if(touchX >= downX - slop && touchX <= downX + slop && touchY >= downY - slop && touchY <= downY + slop)
                    return true;
                tapPending = false;
                downX = touchX;
                lastX = touchX;
                downY = touchY;
                lastY = touchY;
                dragging = true;
                return true;
            }
            float dx = touchX - lastX;
            float dy = touchY - lastY;
            lastX = touchX;
            lastY = touchY;
            // Dragging right lowers offsetY, so the content follows the finger.
            if(dragging) {
                game.offsetY -= dx;
                game.fadeAlpha -= dy;
                clampCamera();
                invalidate();
            }
            return true;
        }

        if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
            return true;

        // On release, a pan or drag ends in a fling; otherwise a tap is sent at the down point,
        // converted to logical units.
        if(!inputLocked) {
            if(zooming) {
                if(panZoom)
                    flingFromVelocity(event);
            }
            else if(dragging)
                flingFromVelocity(event);
            else
                game.onTap((int)(downX / scale), (int)(downY / scale));
        }
        touchActive = false;
        dragging = false;
        scaling = false;
        zooming = false;
        // The tracker is recycled and the detector dropped, so each gesture starts with new ones.
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        scaleDetector = null;
        invalidate();
        return true;
    }
}
