/*
 * Runs the dungeon map screen as a custom View that owns a SpawnRule model, feeds it frame times,
 * touches and the viewport, and implements its Callback to draw sprites, bitmaps and text. setup
 * must run before the view draws or takes touches. It loads sprite sheets, restores the zoom and
 * quick bar from preferences, builds the toolbars and starts the model; release undoes that work.
 * The two toolbar rows, a main row and a quick bar, are rebuilt or patched in place from the
 * player's inventory and the action tier list. Ids below 20000 are inventory items and ids of
 * 20000 and up are dungeon actions. The scroll position lives in model.scrollX/Y in scaled pixels
 * and is clamped to a box around the player anchor.
 */
package com.mimeno.jcross.dungen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.mimeno.jcross.AppTasks;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.SpriteSheet;
import com.mimeno.jcross.guild.Guild;
import com.mimeno.jcross.guild.GuildDlg;
import com.mimeno.jcross.guild.GuildPageDungeon;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.Styles;
import com.mimeno.util.Util;
import com.mimeno.views.ShimmerButton;
import com.mimeno.views.ShimmerConfig;
import com.mimeno.views.TypeWriteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

/**
 * The Callback drawing methods all paint onto the canvas field, which holds a value only while
 * onDraw runs, so the model may call them only from inside drawWorld or drawHud.
 */
public class DungameView extends View implements SpawnRule.Callback {

    /**
     * Reusable out-parameter that pairs a sheet with a sprite index; SpriteCache.resolve fills it
     * so draw calls need no allocation.
     */
    private static class SpriteRef {
        SpriteSheet sheet;
        int index;
    }

    /**
     * Keeps one SpriteSheet per slot, indexed by the upper bits of a packed sprite id, and loads
     * sheets lazily. load must create the sheets array before resolve, setHero or release is
     * called.
     */
    public static class SpriteCache {
        private SpriteSheet[] sheets;
        /**
         * Example: packed id 1029 gives kind 1029 >>> 9 = 2 and index 1029 & 511 = 5. When the
         * slot is empty and the table has no entry for it, out.sheet is left null.
         */
        public void resolve(int packedSprite, SpriteRef out) {
            // upper bits select the sheet, lower 9 bits the sprite in it
            final int kind = packedSprite >>> 9;
            if (sheets[kind] == null && SpriteTable.entries[kind] != null) {
                sheets[kind] = new SpriteSheet();
                sheets[kind].load(SpriteTable.entries[kind].source, true);
            }
            out.sheet = sheets[kind];
            out.index = packedSprite & 511;
        }
        public void load(boolean full, DungeonData.DungeonInstance dg) {
            // Every call replaces the array with a fresh one sized to the table. With full false
            // the array stays empty, so each sheet loads on its first resolve.
            sheets = new SpriteSheet[SpriteTable.entries.length];
            if (full) {
                for (int i = 0; i < SpriteTable.entries.length; ++i) {
                    final SpriteTable.Entry entry = SpriteTable.entries[i];
                    if (entry == null || !entry.preload)
                        continue;
                    // Only preloaded entries whose level range covers the dungeon level are
                    // loaded, and -1 means no bound on that side. Example: minLevel 5, maxLevel -1
                    // and dungeon level 3 skips the entry.
                    if (entry.minLevel != -1 && dg.level < entry.minLevel)
                        continue;
                    if (entry.maxLevel != -1 && dg.level > entry.maxLevel)
                        continue;
                    sheets[i] = new SpriteSheet();
                    sheets[i].load(entry.source, true);
                }
                // Slot 9 always receives the dungeon hero's sheet, replacing whatever the table
                // loop put there.
                sheets[9] = dg.hero.createSpriteSheet(true);
            }
        }
        public void setHero(DungeonData.Hero hero) {
            // Slot 10 belongs to setHero. The previous sheet is released before the new one is
            // stored, so repeated calls keep only one.
            if (sheets[10] != null)
                sheets[10].release();
            sheets[10] = hero.createSpriteSheet(true);
        }
        public void release() {
            for (int i = 0; i < sheets.length; ++i) {
                if (sheets[i] != null)
                    sheets[i].release();
            }
        }

        /**
         * Uses its own SpriteRef rather than the view's shared spriteRef, so a call made during
         * drawing does not overwrite the one in use.
         */
        public void bind(int packedSprite, USpriteView spriteView) {
            final SpriteRef ref = new SpriteRef();
            resolve(packedSprite, ref);
            spriteView.setSprite(ref.sheet, ref.index);
        }
    }

    /**
     * Tile size in world units; updateCamera divides the visible map size by it to choose a camera
     * tolerance.
     */
    private static final int kTileWidth = 64;
    private static final int kTileHeight = 32;
    /**
     * Delay in milliseconds before redrawTask runs when the model asks for a delayed redraw (bit 1
     * of its update result).
     */
    private static final long kFrameDelay = 24;
    /**
     * Bounds that clampZoom applies to the user zoom factor.
     */
    private static final float kMinZoom = 0.60f;
    private static final float kMaxZoom = 2.2f;

    /**
     * viewWidth and viewHeight are the view's pixel size, refreshed each frame by updateViewport.
     * itemWidth and itemHeight are the toolbar button size.
     */
    private int viewWidth;
    private int itemWidth;
    private int viewHeight;
    private int itemHeight;
    /**
     * Visible area in world units: the view size divided by scale.
     */
    private int mapWidth;
    private int mapHeight;

    /**
     * Scroll bounds in scaled pixels, recomputed by updateBounds as a box around the player
     * anchor.
     */
    private int minX, maxX, minY, maxY;
    private float touchX, touchY;
    private float downX, downY;
    private float lastX, lastY;
    /**
     * Camera target in unscaled world units; animateScroll multiplies it by scale every frame.
     */
    private float scrollTargetX, scrollTargetY;
    private float maxFlingVelocity;
    /**
     * zoom is the user factor saved to preferences. scale is derived from it and the view size in
     * updateScaleAt and gives pixels per world unit.
     */
    private float zoom = 1.0f;
    private float scale = 1.0f;
    private boolean dragging;
    private boolean touchDown;
    private boolean zoomEnabled;
    /**
     * Set by resetFlags and cleared only on ACTION_DOWN, so a gesture already running when the
     * view is reset is ignored until the next finger down.
     */
    private boolean ignoreTouch;
    /**
     * True while the camera eases toward scrollTarget; a fling, a new touch or resetView stops it.
     */
    private boolean autoScrolling;
    private boolean layoutDirty;
    /**
     * Guards the layoutDirty handling in updateViewport. refreshZoom calls updateViewport again,
     * and the flag keeps that nested call from repeating the reset.
     */
    private boolean layoutBusy;
    /**
     * True from finger down until movement passes the slop. While it is set, lifting the finger
     * counts as a tap instead of a drag.
     */
    private boolean pressPending;
    long lastFrameTime;
    private BaseActivity activity;
    /**
     * Makes startBlink and stopBlink idempotent, so each row is walked once per state change.
     */
    private boolean highlightActive;

    /**
     * Last hero level shown on the level bar. It stays 0 until the first updateStats, so that
     * first call plays no fanfare, and it only ever rises.
     */
    private int shownLevel;

    private SpawnRule model;
    private GuildDlg guildDlg;
    private ViewGroup rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Context context;
    private float density;
    private Paint bitmapPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint strokePaint = new Paint();
    private float textSize = 38.0f;
    private float strokeWidth = 4.0f;
    /**
     * Bitmaps keyed by resource id, filled by loadBitmap and cleared in release.
     */
    private HashMap bitmapCache = new HashMap(); // <Integer,Bitmap>
    /**
     * PorterDuffColorFilter per opaque tint colour; setTint clears it once it reaches 550 entries.
     */
    private HashMap tintFilters = new HashMap();
    private PorterDuffXfermode addMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.ADD);

    /**
     * Scratch objects reused by every draw call so that drawing a frame allocates nothing.
     */
    private Util.Point tmpPos = new Util.Point();
    private Util.Point tmpSize = new Util.Point();
    private RectF tmpRect = new RectF();
    private Rect tmpSrcRect = new Rect();
    private Matrix matrix = new Matrix();
    /**
     * Holds a value only inside onDraw; every draw callback writes through it.
     */
    private Canvas canvas;

    private int activePointer;
    private Scroller scroller;
    private VelocityTracker velocityTracker;

    private ScaleGestureDetector scaleDetector;
    private boolean multiTouch, scaling;
    private float scaleFocusX, scaleFocusY;
    /**
     * User-pinned ids in display order, saved as a comma-separated hex list under DNG_QBAR.
     */
    ArrayList<Integer> quickBar = new ArrayList<>();
    private int backMarginState; // 0 - no left sidebar, 1 - left sidebar, 2 - left sidebar + quick bar row
    // toolbar
    private boolean landscape;
    private boolean sidebarLeft;
    private boolean extraRowVisible;
    /**
     * Index 0 is the main row and index 1 the quick row. Both point at either the portrait or the
     * landscape rows, depending on the current layout mode.
     */
    private final LinearLayout[] toolbarRows = new LinearLayout[2];
    private View portraitToolbar;
    private View landscapeToolbar;
    private View portraitExtra;
    private View landscapeExtra;
    private LinearLayout portMainRow;
    private LinearLayout landMainRow;
    private LinearLayout portQuickRow;
    private LinearLayout landQuickRow;

    private ProgrBarCircle levelBar;

    private ShimmerButton completeButton;

    public SpriteCache spriteCache = new SpriteCache();
    private SpriteRef spriteRef = new SpriteRef();

    /**
     * Posted with kFrameDelay when the model only wants a delayed redraw, and removed again when
     * an immediate frame is requested.
     */
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Multiplies by white, which keeps each colour, and adds 0x40 to each RGB channel, so blinking
     * toolbar items flash brighter.
     */
    private ColorFilter blinkFilter = new LightingColorFilter(0xffffffff, 0xff404040);
    boolean statsHintShown;

    public DungameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The order of steps matters. Sprites must load and the zoom must be restored before the model
     * starts. The quick bar must be read before updateLayoutMode builds the rows. The row views
     * must be looked up before toolbarRows is pointed at them.
     */
    public void setup(BaseActivity act, GuildDlg dlg, ViewGroup root, DungeonData.DungeonInstance dg) {
        this.activity = act;
        this.guildDlg = dlg;
        this.rootView = root;

        spriteCache.load(true, dg);
        // The default of 0 when nothing is saved, along with any non-positive or NaN value, leaves
        // zoom at 1.0.
        float savedZoom = UApp.inst.getPrefFloat("DUNGEON_ZOOM", 0.0f);
        if (!(savedZoom <= 0.0f) && !Float.isNaN(savedZoom))
            zoom = savedZoom;

        model = new SpawnRule();
        model.init(context, dg, this, density);

        // init HUD
        float hud = context.getResources().getDimension(DimenRes.hud_size);
        // The HUD offset is the HUD size plus a 5 dp margin. Example: a hud_size of 48 px at
        // density 2 gives 58.
        model.hudOffset = (int)(5.0f * density + hud);
        model.hudSize = hud;

        portraitToolbar = rootView.findViewById(ViewIds.toolbar_port);
        landscapeToolbar = rootView.findViewById(ViewIds.toolbar_land);
        portraitExtra = rootView.findViewById(ViewIds.quickbar_port);
        landscapeExtra = rootView.findViewById(ViewIds.quickbar_land);
        portMainRow = (LinearLayout) rootView.findViewById(ViewIds.items_port);
        landMainRow = (LinearLayout) rootView.findViewById(ViewIds.items_land);
        portQuickRow = (LinearLayout) rootView.findViewById(ViewIds.quick_items_port);
        landQuickRow = (LinearLayout) rootView.findViewById(ViewIds.quick_items_land);

        levelBar = (ProgrBarCircle) rootView.findViewById(ViewIds.level_bar);
        levelBar.setMode(3);
        levelBar.backColor = 0xff202020;
        levelBar.setTextColor(0xffd0d0d0);
        // Must run before updateLayoutMode(true), because addToolbarItem checks quickBar to keep
        // pinned items out of the main row.
        loadQuickBar();

        statsHintShown = UApp.inst.getPrefBool("DNG_STATS_INFO_HINT_SHOWN", false);
        // shownLevel is still 0 here, so this only records the level and shows the "i" hint or the
        // level; it plays no sound.
        updateStats(false);
        levelBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDungeonInfo();
                // The first tap marks the hint as seen in memory and in preferences, then calls
                // updateStats again so the bar switches from "i" to the level number.
                if (!statsHintShown) {
                    statsHintShown = true;
                    UApp.inst.setPrefBool("DNG_STATS_INFO_HINT_SHOWN", true);
                    updateStats(false);
                }
            }
        });

        lastFrameTime = System.currentTimeMillis();
        // The true argument forces toolbarRows to be assigned and both rows to be built even
        // though landscape has not changed.
        updateLayoutMode(true);
        // Makes the first frame that has a real size recompute the zoom and centre the camera on
        // the player.
        markLayoutDirty();

        completeButton = (ShimmerButton) rootView.findViewById(ViewIds.btn_complete);
        completeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing is allowed only when the model reports completion, the dungeon is not
                // yet finished and the guild still has a current dungeon.
                if (model.completed && !model.dungeon.finished && Guild.inst.curDungeon != null)
                    finishDungeon();
            }
        });
        model.start();
        // A dungeon that is already complete when restored shows its complete button without the
        // fanfare.
        if (model.completed)
            updateButtons(false);

        // Reacts only when the root view changes size, which may switch between the bottom toolbar
        // and a sidebar. lastWidth and lastHeight stop repeat calls at the same size.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth, lastHeight;
            @Override
            public void onGlobalLayout() {
                // context and rootView are null after release, so a late layout pass does nothing.
                if (context == null || DungameView.this.rootView == null)
                    return;
                int w = DungameView.this.rootView.getWidth();
                int h = DungameView.this.rootView.getHeight();
                if (w == 0 || h == 0)
                    return;
                if (w != lastWidth || h != lastHeight) {
                    updateLayoutMode(false);
                    lastWidth = w;
                    lastHeight = h;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Loads the fanfare sound five seconds after setup; the callback is skipped if the view
        // has been released by then.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context != null && guildDlg != null)
                    guildDlg.preloadShortSound(SoundIds.fanfare);
            }
        }, 5000L);
    }

    /**
     * Rebuilds both rows, then refreshes visibility, transparency and rest progress through
     * rebuildToolbars.
     */
    private void refreshAll(boolean animate) {
        rebuildToolbars(true, true, animate);
    }

    /**
     * The main row is ordered as leading actions, then inventory items, then actions with id 20200
     * or more. The first loop stops at the first tier id of 20200 or more, so only the leading run
     * of lower ids goes first. addToolbarItem drops pinned, empty and unavailable entries.
     */
    private void rebuildToolbars(boolean base, boolean quick, boolean animate) {
        if (base) {
            // add permanent items
            toolbarRows[0].removeAllViews();
            for (DungeonData.SkillTier tier : DungeonData.actions) {
                if (tier.id >= 20200)
                    break;
                addToolbarItem(tier.id, false);
            }
            for (final Guild.Item item : model.dungeon.player.inventory.items) {
                addToolbarItem(item.desc.id, false);
            }
            for (DungeonData.SkillTier tier : DungeonData.actions) {
                if (tier.id >= 20200)
                    addToolbarItem(tier.id, false);
            }
        }
        if (quick) {
            toolbarRows[1].removeAllViews();
            for (Integer itemId : quickBar) {
                addToolbarItem(itemId, true);
            }
        }
        // New items start with default state, so visibility, transparency and the rest progress
        // ring are reapplied after any rebuild.
        updateExtraRowVisibility(animate);
        refreshTransparency();
        updateRestItem();
    }

    /**
     * Example: quickBar [168, 222] is saved as "a8,de"; loadQuickBar parses the same format back.
     */
    private void saveQuickBar() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < quickBar.size(); ++i) {
            if (i > 0)
                sb.append(",");
            sb.append(Integer.toHexString(quickBar.get(i)));
        }
        UApp.inst.setPrefString("DNG_QBAR", sb.toString());
    }

    private Dialog infoDialog;

    /**
     * Only one info panel exists at a time: any earlier one is dismissed before a new dialog is
     * built.
     */
    private void showDungeonInfo() {
        if (infoDialog != null)
            infoDialog.dismiss();

        final GuildPageDungeon.InfoCtx infoCtx = new GuildPageDungeon.InfoCtx();
        infoDialog = new Dialog(context, Styles.info_dialog);
        BaseActivity.setupDialogWindow(context, infoDialog.getWindow());
        BaseActivity.applyWindowStyle(infoDialog.getWindow());
        infoDialog.setCanceledOnTouchOutside(true);
        infoDialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(LayoutRes.dungeon_info, null);
        BaseActivity.enableSoundFxReqByPref(contentView);
        // Fills the panel with hero selection, stats, equipment and dungeon level through the
        // InfoCtx helpers below.
        infoCtx.setup(true, activity, guildDlg, null, contentView, contentView, density);

        // hero and dungeon info
        infoCtx.validateHeroSel(model.dungeon.hero);
        infoCtx.validateHeroStats(model.dungeon.hero);
        infoCtx.validateEquipment(model.dungeon.hero);
        infoCtx.showDungeonLvl(model.dungeon.level);

        contentView.findViewById(ViewIds.btn_legend).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            // Each button goes through checkFastClick, so quick repeated taps open nothing twice.
            if (guildDlg.checkFastClick(DungameView.this))
                GuildPageDungeon.showLegend(activity);
        }});
        contentView.findViewById(ViewIds.btn_skills).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (guildDlg.checkFastClick(DungameView.this)) {
                GuildDlg.HeroSkillsDlg skillsDlg = new GuildDlg.HeroSkillsDlg();
                skillsDlg.show(activity, model.dungeon.hero, guildDlg, false, null);
            }
        }});

        contentView.findViewById(ViewIds.btn_bestiary).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (guildDlg.checkFastClick(DungameView.this)) {
                BestiaryDlg.show(activity, spriteCache, model.dungeon.level);
            }
        }});

        // keep taps on the panel from reaching the dismissing background
        contentView.findViewById(ViewIds.info_panel).setClickable(true);

        ImageView backOrCompBtn = (ImageView)contentView.findViewById(ViewIds.btn_close);
        backOrCompBtn.setImageResource(DrawableRes.ic_close);
        backOrCompBtn.setColorFilter(0xff404040, PorterDuff.Mode.SRC_ATOP);
        backOrCompBtn.setBackground(null);
        // Doubles the left padding and applies it to the left and bottom sides only, with zero top
        // and right padding.
        int pad = 2 * backOrCompBtn.getPaddingLeft();
        backOrCompBtn.setPadding(pad, 0, 0, pad);
        backOrCompBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (infoDialog != null && (guildDlg == null || guildDlg.checkFastClick(DungameView.this)))
                infoDialog.dismiss();
        }});
        // Touches on the content background close the panel; the panel itself is clickable, so
        // touches on it never get here.
        contentView.setOnTouchListener(new OnTouchListener() {
            // dismiss panel on background touch
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (infoDialog != null)
                    infoDialog.dismiss();
                return true;
            }
        });
        // Clearing the field on dismiss keeps later dismiss calls from other paths from touching a
        // closed dialog.
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                infoDialog = null;
            }
        });
        infoDialog.setContentView(contentView);
        infoDialog.show();
    }

    /**
     * Unusable (transparent) items and items that need confirmation open their tip with a use
     * button instead of being used at once.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view instanceof ToolbarItem))
                return;
            ToolbarItem item = (ToolbarItem) view;
            int itemId = item.getUserInd();
            if (item.isTransparent() || needsConfirm(itemId)) {
                // show description and 'use' button
                showItemInfo(false, true, itemId, item);
                return;
            }
            useItem(itemId, item, true);
        }
    };
    /**
     * Long press always opens the item tip, and returns true even after release so the press is
     * consumed.
     */
    View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view instanceof ToolbarItem) {
                if (activity == null)
                    return true;
                ToolbarItem item = (ToolbarItem) view;
                int itemId = item.getUserInd();
                showItemInfo(true, true, itemId, item);
                return true;
            }
            return false;
        }
    };


    /**
     * longClick and fromGame go to the tip and decide whether a use confirmation is offered.
     * Actions show an action tip, equippable items an equip tip, and other items an item tip with
     * an optional quick-bar toggle.
     */
    private void showItemInfo(boolean longClick, boolean fromGame, final int itemId, final ToolbarItem item) {
        if (activity == null)
            return;

        // Picks the remove icon for an item already pinned and the add icon otherwise.
        final boolean unfollow = quickBar.contains(itemId);
        int bmpId = unfollow ? DrawableRes.ic_quickbar_remove : DrawableRes.ic_quickbar_add;
        // moves the item between the main row and the quick bar
        final Runnable actionCB = new Runnable() {
            @Override
            public void run() {
                if (context == null)
                    return;
                // Membership is checked again when the callback runs, so the toggle matches the
                // list at that moment and not when the tip opened.
                final boolean f = quickBar.contains(itemId);
                if (f)
                    quickBar.remove((Integer) itemId);
                else
                    quickBar.add(itemId);
                saveQuickBar();
                ViewGroup owner = (ViewGroup) item.getParent();
                // If the button is no longer attached to a row, both rows are rebuilt from
                // scratch.
                if (null == owner) {
                    refreshAll(false);
                    return;
                }
                owner.removeView(item);
                // Inventory items are put back by refreshQuickBar, which inserts them at the right
                // place in whichever row now owns them.
                if (itemId < 20000) {
                    refreshQuickBar();
                    if (owner == toolbarRows[1])
                        updateExtraRowVisibility(false);

                    // Id 168 carries the rest progress ring searched for in updateRestItem, so a
                    // freshly created button needs its progress set again.
                    if (itemId == 168)
                        updateRestItem();
                } else {
                    // For actions only the gaining row is rebuilt: f true means the action left
                    // the quick bar, so the main row is rebuilt; f false rebuilds the quick row.
                    rebuildToolbars(f, !f, false);
                }
            }
        };

        if (itemId >= 20000) {
            DungeonData.SkillTier tier = (DungeonData.SkillTier) DungeonData.actionMap.get(itemId);

            // Actions with no tier entry or a tipId of 0 show no tip at all.
            if (tier == null || tier.tipId == 0)
                return;

            GuildDlg.showDungeonActionTip(activity, guildDlg, item, rootView, false, tier, bmpId, actionCB);
        } else {
            Guild.ITM_DESC desc = Guild.itmDescMap.get(itemId);
            // Items of kind 21 get an equip tip while the model allows equipping. equipped comes
            // from equipCurHero(desc, true), and the equip callback refreshes the item count when
            // model.equipItem succeeds.
            if (desc.kind == 21 && model.canEquipInDungeon()) {
                final Guild.ITM_DESC desc1 = desc;
                boolean equipped = Guild.inst.equipCurHero(desc, true);
                GuildDlg.showItemTip(longClick, activity, guildDlg, item, rootView, false, desc, false, false, null, false, model.dungeon.hero, null, 0, null,
                                     StringIds.equip, equipped, new Runnable() { @Override public void run() {
                                     if (model.equipItem(desc1))
                                         refreshItemCount(desc1.id);
                                 }});
                return;
            }

            // The quick-bar toggle is offered only for items already pinned, items with a dungeon
            // equip, heal or buff field set, and ids 167 and 222.
            boolean quickUse = unfollow || desc.dungeonAutoEquip > 0 || desc.dungeonHealHp > 0 || desc.dungeonHealEp > 0 || desc.dungeonHealMp > 0 || desc.dungeonBuff != 0
                    || desc.id == 167 || desc.id == 222;
            // Confirmation is asked only on the normal click path (fromGame) for items flagged
            // bConfirmUse. The use button is enabled only while the item is usable.
            boolean requestConfirm = fromGame && desc.bConfirmUse;

            GuildDlg.showItemTip(longClick, activity, guildDlg, item, rootView, false, desc,
                    false, false, null, false, null,
                    model.dungeon.hero, quickUse ? bmpId : 0, quickUse ? actionCB : null,
                    requestConfirm ? StringIds.use : 0, requestConfirm && !item.isTransparent(), requestConfirm ? new Runnable() {
                @Override
                public void run() {
                    useItem(itemId, item, false);
                }
            } : null);
        }
    }

    /**
     * Advances one frame: measures the elapsed time, refreshes the viewport, moves the camera by
     * fling or ease, then lets the model update and decide how the next redraw is scheduled.
     */
    private void updateFrame() {
        long time = System.currentTimeMillis();
        int dms = (int)(time - lastFrameTime);
        lastFrameTime = time;
        updateViewport();
        if (viewWidth <= 0 || viewHeight <= 0)
            return;
        // Clamping keeps a long pause from jumping the simulation. Example: a 350 ms gap becomes
        // 100 ms and dt 0.1, and a clock that runs backwards gives 0.
        dms = Util.clampInt(dms, 0, 100);
        float dt = 0.001f * dms;

        boolean redraw = false;
        // An active fling takes precedence over eased auto-scrolling; each branch re-clamps,
        // because the position may leave the box.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            model.scrollX = scroller.getCurrX();
            model.scrollY = scroller.getCurrY();
            clampScroll();
            redraw = true;
        } else if (autoScrolling) {
            animateScroll(dt);
            clampScroll();
            if (autoScrolling)
                redraw = true;
        }

        // bit 0 - redraw on next animation frame, bit 1 - delayed redraw
        int result = model.update(dms, dt, lastFrameTime) | (redraw ? 1 : 0);

        // Bit 0 takes priority: any pending delayed redraw is dropped before ViewCompat.B is
        // called. Otherwise bit 1 reschedules redrawTask after 24 ms. With neither bit set, no
        // further frame happens until something invalidates.
        if ((result & 1) != 0) {
            removeCallbacks(redrawTask);
            ViewCompat.B(this);
        } else if ((result & 2) != 0) {
            removeCallbacks(redrawTask);
            postDelayed(redrawTask, kFrameDelay);
        }
    }

    private void markLayoutDirty() {
        layoutDirty = true;
    }

    /**
     * Ends the current gesture: ignoreTouch stays true until the next ACTION_DOWN.
     */
    private void resetFlags() {
        multiTouch = false;
        dragging = false;
        pressPending = false;
        ignoreTouch = true;
    }

    /**
     * Example: a view 1080 px wide at scale 1.5 gives mapWidth (1080.5) / 1.5 = 720. The model
     * receives the size even when it is zero, but bounds and anchor wait for a real size.
     */
    private void updateViewport() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        mapWidth = (int)((viewWidth + 0.5f) / scale);
        mapHeight = (int)((viewHeight + 0.5f) / scale);
        model.setViewSize(mapWidth, mapHeight, scale);
        if (viewWidth <= 0 || viewHeight <= 0)
            return;
        updateAnchor();
        updateBounds();
        // A pending layout change is handled once: the zoom is recomputed, which re-enters
        // updateViewport under layoutBusy, and the camera is re-centred on the player.
        if (!layoutBusy && layoutDirty) {
            layoutDirty = false;
            layoutBusy = true;
            refreshZoom(false);
            resetView(false, false);
            layoutBusy = false;
        }
        clampScroll();
    }

    private void updateAnchor() {
        // The anchor is the player's position in screen units, lifted 80 units so the player sits
        // below the centre of the view.
        model.mapToScreen(model.dungeon.player.pos.x, model.dungeon.player.pos.y, tmpPos, false);
        model.anchorX = tmpPos.x;
        model.anchorY = tmpPos.y - 80;
    }

    /**
     * The box is 550 scaled units either side horizontally and 75% of that vertically. Example: at
     * scale 2, dx 1100 and dy 825 around anchor × 2.
     */
    private void updateBounds() {
        float sceneScrollX = model.anchorX * scale;
        float sceneScrollY = model.anchorY * scale;

        int dx = (int)(550 * scale);
        int dy = (int)(0.75f * dx);

        minX = (int)(sceneScrollX - dx);
        minY = (int)(sceneScrollY - dy);
        maxX = (int)(sceneScrollX + dx);
        maxY = (int)(sceneScrollY + dy);
    }

    void updateScaleAt() {
        // At zoom 1 the smaller view side shows 64 × 2 × 5.5 = 704 world units. Example: 1080 ×
        // 1920 px gives min(1.534, 2.727) = 1.534, then times zoom.
        scale = Math.min(viewWidth / 64.0f / 2.0f / 5.5f, viewHeight / 64.0f / 2.0f / 5.5f) * zoom;
        textSize = 38;
        strokeWidth = 4;
    }

    @Override
    public void resetView(boolean reanchor, boolean clearState) {
        if (reanchor) {
            updateAnchor();
            updateBounds();
        }

        model.scrollX = model.anchorX * scale;
        model.scrollY = model.anchorY * scale;
        autoScrolling = false;
        scroller.forceFinished(true);
        clampScroll();
        if (clearState)
            resetFlags();
    }

    /**
     * Acts on the model's result code: 0 changes nothing; 1 opens the tip when used from the bar;
     * 5 selects the button; 3 and 4 update or remove the stack; 2, 3 and 4 refresh the action icon
     * and every button's transparency.
     */
    private void useItem(int itemId, ToolbarItem item, boolean onBar) {
        int usageResult = model.useItem(itemId);
        if (usageResult == 0)
            return; // impossible action so no changes too

        if (usageResult == 1) {
            if (onBar)
                showItemInfo(false, false, itemId, item);
            return;
        }

        if (usageResult == 5)
            item.setSelected(true);
        else if (usageResult == 3 || usageResult == 4) {
            // hide if last. stack count tag otherwise.
            if (itemId < 20000) {
                final int ownCount = model.dungeon.player.inventory.getItemCount(itemId);
                // When the last one is used, the button is removed. The quick row may then be
                // empty, so its visibility is checked.
                if (ownCount == 0) {
                    ViewGroup p = (ViewGroup)item.getParent();
                    p.removeView(item);
                    if (p == toolbarRows[1])
                        updateExtraRowVisibility(false);
                } else
                    item.setLabelText(0, String.valueOf(ownCount));
                // Code 4 also re-syncs the rows through refreshQuickBar after the count change.
                if (usageResult == 4)
                    refreshQuickBar();
            }
        }

        if (usageResult == 2 || usageResult == 3 || usageResult == 4) {
            if (itemId >= 20000) {
                DungeonData.SkillTier tier = (DungeonData.SkillTier) DungeonData.actionMap.get(itemId);
                // Actions with an alternate icon swap icon to show their toggled mode after use.
                if (tier.altIcon != 0)
                    item.setImageResource(resolveIcon(tier));
            }
            refreshTransparency();
        }
        invalidate();
    }

    /**
     * Moves the top back button right so it clears a left sidebar. Example: a left sidebar with
     * the quick bar shown gives sidebar_width + 5 dp + quickbar_width.
     */
    private void updateBackButtonMargin() {
        if (guildDlg == null)
            return;
        // set margin for page back button as sidebar already occupy top-left place
        float leftMargin = 0.0f;
        int m = 0;
        if (sidebarLeft) {
            m = 1;
            leftMargin = context.getResources().getDimension(DimenRes.sidebar_width) + 5 * density;
            if (extraRowVisible) {
                m = 2;
                leftMargin += context.getResources().getDimension(DimenRes.quickbar_width);
            }
        }
        // State 0, 1 or 2 is compared with the last applied state, so a layout request happens
        // only when the margin changes.
        if (backMarginState == m)
            return;
        backMarginState = m;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) guildDlg.backBtnHolderTop.getLayoutParams();
        params.leftMargin = (int)leftMargin;
        guildDlg.backBtnHolderTop.requestLayout();
    }

    /**
     * The quick row's container is shown only while it has children. animate forces the update
     * even without a change, which an orientation switch needs for the newly active container.
     */
    private void updateExtraRowVisibility(boolean animate) {
        boolean visible = toolbarRows[1].getChildCount() > 0;
        if (extraRowVisible != visible || animate) {
            extraRowVisible = visible;
            (landscape ? landscapeExtra : portraitExtra).setVisibility(visible ? VISIBLE : GONE);
            updateBackButtonMargin();
        }
    }

    /**
     * Landscape mode needs a wide root (see isWideScreen) plus the land_toolbar preference. When
     * the mode changes or invalidate is set, the rows being left are emptied, toolbarRows is
     * repointed and both rows are rebuilt.
     */
    private void updateLayoutMode(boolean invalidate) {
        boolean oldIsLand = landscape;
        landscape = false;
        sidebarLeft = false;
        if (isWideScreen()) {
            int mode = UApp.inst.getPrefInt("land_toolbar", 2); // 0 - bottom toolbar, 1 - left sidebar, 2 - right sidebar
            landscape = mode != 0;
            sidebarLeft = mode == 1;
        }
        if (invalidate || landscape != oldIsLand) {
            portraitToolbar.setVisibility(landscape ? GONE : VISIBLE);
            landscapeToolbar.setVisibility(landscape ? VISIBLE : GONE);
            if (landscape) {
                portMainRow.removeAllViews();
                portQuickRow.removeAllViews();
            } else {
                landMainRow.removeAllViews();
                landQuickRow.removeAllViews();
            }
            toolbarRows[0] = landscape ? landMainRow : portMainRow;
            toolbarRows[1] = landscape ? landQuickRow : portQuickRow;
            refreshAll(true);
        }

        // update sidebar side if necessary
        if (landscape) {
            ViewGroup parent = (ViewGroup) landscapeToolbar.getParent();
            View ch = parent.getChildAt(0);
            boolean toolOnLeft = ch == landscapeToolbar;
            if (toolOnLeft != sidebarLeft) {
                parent.removeView(landscapeToolbar);
                parent.addView(landscapeToolbar, sidebarLeft ? 0 : parent.getChildCount());
                landscapeToolbar.setBackgroundResource(sidebarLeft ? DrawableRes.bg_sidebar_left : DrawableRes.bg_sidebar_right);

                parent = (ViewGroup) landscapeExtra.getParent();
                parent.removeView(landscapeExtra);
                parent.addView(landscapeExtra, sidebarLeft ? parent.getChildCount() : 0);
            }
        }
    }

    /**
     * When the bounds collapse (max not above min) the scroll sits at their midpoint. viewX/Y is
     * the top-left of the visible area in world units. Example: scrollX 1500, scale 1.5 and
     * mapWidth 720 give 1000 - 360 = 640.
     */
    private void clampScroll() {
        // clamp scroll to bounds and update offset
        model.scrollX = maxX <= minX ? (minX + maxX) * 0.5f : Util.clamp(model.scrollX, minX, maxX);
        model.scrollY = maxY <= minY ? (minY + maxY) * 0.5f : Util.clamp(model.scrollY, minY, maxY);
        model.viewX = model.scrollX / scale - mapWidth / 2;
        model.viewY = model.scrollY / scale - mapHeight / 2;
    }

    /**
     * Eases toward the target, snapping once within 1.9 px. The step is dt × 900 ×
     * max(sqrt(dist/750), 0.1) pixels. Example: dist 750 and dt 0.024 move 21.6 px, so k = 0.0288.
     */
    private void animateScroll(float dt) {
        if (!autoScrolling)
            return;
        float targetX = scrollTargetX * scale;
        float targetY = scrollTargetY * scale;
        float dx = targetX - model.scrollX;
        float dy = targetY - model.scrollY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist <= 1.9f) {
            autoScrolling = false;
            model.scrollX = targetX;
            model.scrollY = targetY;
        } else {
            // speed grows with the square root of the remaining distance
            float k = Util.clamp((float) (dt * 900.0f * Math.max(Math.pow(dist / 750.0f, 0.5), 0.1f)) / dist, 0.001f, 1.0f);
            model.scrollX += dx * k;
            model.scrollY += dy * k;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null)
            return;
        updateFrame();

        if (viewWidth <= 0 || viewHeight <= 0)
            return;

        this.canvas = canvas;

        bitmapPaint.setColor(0xff000000);
        // Clears the whole view to black each frame before the world is drawn.
        canvas.drawRect(0, 0, viewWidth, viewHeight, bitmapPaint);

        canvas.save();

        final float scaleX = (float)viewWidth / mapWidth;
        final float scaleY = (float)viewHeight / mapHeight;
        // Maps world units to pixels with the larger ratio so the world fills the view; mapWidth
        // and mapHeight are truncated, so this is close to scale. The text size and stroke width
        // set here are in world units.
        final float scale3d = Math.max(scaleX, scaleY);
        canvas.scale(scale3d, scale3d);
        textPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
        strokePaint.setStrokeWidth(strokeWidth);

        model.drawWorld();
        canvas.restore();

        // hud text is sized in screen pixels
        final float hudTextSize = 22.0f * density;
        textPaint.setTextSize(hudTextSize);
        strokePaint.setTextSize(hudTextSize);
        strokePaint.setStrokeWidth(2.0f * density);

        model.drawHud(viewWidth, viewHeight);

        this.canvas = null;
    }

    /**
     * A new size makes the next frame recompute the zoom and re-centre through updateViewport.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        markLayoutDirty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (viewWidth <= 0 || viewHeight <= 0)
            return super.onTouchEvent(ev);

        final int action = ev.getAction();
        touchX = ev.getX();
        touchY = ev.getY();
        // Slop in dp, turned into pixels with density before the drag check.
        final float maxTouchSlop = 8;

        boolean scrolling = false;
        final int pc = ev.getPointerCount();
        if (!ignoreTouch) {
            final int ac = ev.getActionMasked();
            // A second finger switches the gesture to multi-touch for good, until release. The pan
            // origin is recorded only at the switch.
            if (ac == MotionEvent.ACTION_POINTER_DOWN) {
                if (!multiTouch) {
                    lastX = touchX;
                    lastY = touchY;
                }
                multiTouch = true;
                activePointer = -1;
            }
            if (pc < 2 && action == MotionEvent.ACTION_MOVE) {
                // do nothing in this case until slop detected
            } else {
                // The detector is created lazily per gesture and dropped on release, so each
                // gesture starts without detector state.
                if (scaleDetector == null) {
                    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
                }

                // Exceptions thrown by the detector are swallowed, so a bad event is simply
                // skipped.
                try {
                    scaleDetector.onTouchEvent(ev);
                } catch (Exception e) {
                }
                if (multiTouch) {
                    if (pc == 2) {
                        if (ac == MotionEvent.ACTION_POINTER_UP) {
                            scaling = false;
                            activePointer = -1;
                        }
                        if (pc == 2 && ac == MotionEvent.ACTION_POINTER_DOWN) {
                            lastX = touchX;
                            lastY = touchY;
                        }
                    }

                    // Two or more fingers moving without a pinch in progress pan the map.
                    if (!scaling && pc >= 2 && ac == MotionEvent.ACTION_MOVE)
                        scrolling = true;
                }
            }

            // After a second finger lifts, the first move of the remaining pointer only re-bases
            // lastX/lastY, so the map does not jump; later moves of the same pointer pan it.
            if (!scrolling && multiTouch && pc == 1) {
                if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                    int pointerId = ev.getPointerId(0);
                    if (activePointer != pointerId) {
                        activePointer = pointerId;
                        lastX = touchX;
                        lastY = touchY;
                    } else {
                        scrolling = true;
                    }
                }
            }
        }
        // handle one-touch pan event by ourself
        switch(action) {
            // A new gesture cancels any fling or easing, resets all gesture flags and starts a
            // fresh VelocityTracker.
            case MotionEvent.ACTION_DOWN:
                lastX = downX = touchX;
                lastY = downY = touchY;
                touchDown = true;
                scroller.forceFinished(true);
                autoScrolling = false;
                velocityTracker = VelocityTracker.obtain();
                ignoreTouch = false;
                scaling = false;
                multiTouch = false;
                activePointer = -1;
                dragging = false;
                pressPending = true;
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!ignoreTouch) {
                    if (multiTouch) {
                        if (scrolling)
                            handleFling(ev);
                    }
                    else {
                        if (dragging)
                            handleFling(ev);
                        else {
                            // A release without a drag is a tap. Its down point is converted to
                            // world units by dividing by scale before going to the model.
                            model.onTap((int)(this.downX / this.scale), (int)(this.downY / this.scale));
                        }
                    }
                }
                // Every gesture ends here, so the flags, tracker and detector never carry over to
                // the next one.
                touchDown = dragging = scaling = multiTouch = false;

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                scaleDetector = null;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (ignoreTouch)
                    break;

                if (multiTouch) {
                    if (scrolling) {
                        if (velocityTracker != null)
                            velocityTracker.addMovement(ev);

                        float dx = touchX - lastX;
                        float dy = touchY - lastY;
                        lastX = touchX;
                        lastY = touchY;

                        model.scrollX -= dx;
                        model.scrollY -= dy;
                        clampScroll();
                        invalidate();
                    }
                    break;
                }

                if (velocityTracker != null)
                    velocityTracker.addMovement(ev);

                // Movement within the slop is ignored. Once it is passed, the drag starts from the
                // current point, so the map does not jump by the slop distance.
                if (pressPending) {
                    // check against touch slop
                    final int slop = (int) (maxTouchSlop * density);
                    if (touchX < downX - slop || touchX > downX + slop || touchY < downY - slop || touchY > downY + slop) {
                        pressPending = false;
                        lastX = downX = touchX;
                        lastY = downY = touchY;
                        dragging = true;
                    }
                    break;
                }

                {
                    float dx = touchX - lastX;
                    float dy = touchY - lastY;
                    lastX = touchX;
                    lastY = touchY;

                    if (dragging) {
                        model.scrollX -= dx;
                        model.scrollY -= dy;
                        clampScroll();
                        invalidate();
                    }
                }
                break;

            default:
                break;

        }

        return true;
    }

    @Override
    public void requestRedraw() {
        invalidate();
    }

    /**
     * Clamps the zoom, then recomputes scale and viewport and redraws.
     */
    void refreshZoom(boolean forDouble) {
        zoom = clampZoom(zoom);
        updateScaleAt();
        updateViewport();
        invalidate();
    }

    /**
     * Multiplies zoom by factor within the clamp, recomputes scale, then rescales the scroll by
     * the new/old scale ratio using the old and new focus offsets from the view centre, and
     * redraws.
     */
    void zoomAt(float focusX, float focusY, float newX, float newY, float factor) {
        // keep the point under the focus fixed and pan by the focus movement
        float oldScale = scale;
        zoom = clampZoom(zoom * factor);
        updateScaleAt();
        float oldOffX = focusX - viewWidth / 2;
        float oldOffY = focusY - viewHeight / 2;
        float offX = newX - viewWidth / 2;
        float offY = newY - viewHeight / 2;
        model.scrollX = (model.scrollX + offX) * scale / oldScale - offX + oldOffX - offX;
        model.scrollY = (model.scrollY + offY) * scale / oldScale - offY + oldOffY - offY;
        updateViewport();
        invalidate();
    }

    /**
     * Feeds pinch steps to zoomAt, passing the previous and current focus points so the pinch
     * zooms and pans at once.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!multiTouch || ignoreTouch)
                return true;

            float newFocusX = detector.getFocusX();
            float newFocusY = detector.getFocusY();

            float dScale = detector.getScaleFactor();

            zoomAt(scaleFocusX, scaleFocusY, newFocusX, newFocusY, dScale);
            scaleFocusX = newFocusX;
            scaleFocusY = newFocusY;
            // Velocity samples are cleared during a pinch so that a later fling reflects finger
            // movement after the pinch, not the pinch itself.
            if (velocityTracker != null)
                velocityTracker.clear();
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks the pinch so two-finger moves stop panning, and stores the starting focus for
            // the first onScale.
            scaling = true;
            scaleFocusX = detector.getFocusX();
            scaleFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    float clampZoom(float zoomLev) {
        // NaN falls back to 0.6, the same as kMinZoom. Example: 3.0 clamps to 2.2.
        return Float.isNaN(zoomLev) ? 0.6f : Util.clamp(zoomLev, kMinZoom, kMaxZoom);
    }

    /**
     * exit true saves the zoom. Teardown order: dialogs, the back button margin, sprite and bitmap
     * caches, then the model, which is nulled so onDraw returns early. The layout listener is
     * removed before rootView is cleared, and clearing context disarms the posted callbacks.
     */
    public void release(boolean exit) {
        if (exit)
            saveZoom();
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }

        if (guildDlg != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) guildDlg.backBtnHolderTop.getLayoutParams();
            params.leftMargin = 0;
            guildDlg.backBtnHolderTop.requestLayout();
        }

        spriteCache.release();
        bitmapCache.clear();
        model.release();
        model = null;
        activity = null;
        guildDlg = null;
        if (rootView != null && layoutListener != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        rootView = null;
        context = null;
    }

    /**
     * Reads density, zoom setting and fling limit, configures the three paints and the scroller,
     * and sizes toolbar buttons from a dimension resource.
     */
    private void init(Context con) {
        context = con;
        density = context.getResources().getDisplayMetrics().density;
        zoomEnabled = UApp.inst.isZoomEnabled();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        // Sprites are filtered but not antialiased. Text and its outline share the game typeface;
        // the black stroke paint draws the outline under the fill in drawText.
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setSubpixelText(true);

        textPaint.setFilterBitmap(true);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setSubpixelText(true);

        Typeface tf = UApp.inst.getGameTypeface(con);
        textPaint.setTypeface(tf);
        strokePaint.setTypeface(tf);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xff000000);

        scroller = new Scroller(context);

        // toolbar item size
        itemWidth = (int) context.getResources().getDimension(DimenRes.toolbar_item_size);
        itemHeight = (int) context.getResources().getDimension(DimenRes.toolbar_item_size);
    }

    /**
     * Builds one toolbar button. Label slot 0 holds the stack count, right-aligned 4 dp in from
     * the right edge (hOfs = half width - 4 dp). Every button shares the click, long-click and
     * blink handlers.
     */
    private ToolbarItem createItem(final int itemId, int resId, boolean withLabel) {
        ToolbarItem item = new ToolbarItem(context);
        item.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        int border = (int)(7.0f * density);
        item.setPadding(border);

        item.borderWidth = (int)(1.25f * density);
        item.transparentAlpha = 50;
        item.normalAlpha = 100;
        item.drawBorder = true;
        if (withLabel) {
            int hOfs = itemWidth / 2 - (int)(4.0f * density);
            item.setLabelTypeface(0, UApp.inst.getGameTypeface(context));
            item.setLabelColor(0, 0xffd0d0d0, true);
            item.setLabelStroke(0, 0xff000000, 3.0f * density);
            item.setLabelAlign(0, Paint.Align.RIGHT);
            item.setLabelSize(0, 18 * density);
            item.setLabelOffset(0, hOfs, (int)(4 * density));
        }
        item.setBlinkColorFilter(blinkFilter);
        item.setBlinkPattern2(true);
        item.setImageResource(resId);
        item.setUserInd(itemId);
        item.setOnClickListener(itemClick);
        item.setOnLongClickListener(itemLongClick);

        return item;
    }

    /**
     * Actions never need confirmation; items follow their descriptor's bConfirmUse flag.
     */
    private boolean needsConfirm(int itemId) {
        if (itemId >= 20000)
            return false;
        Guild.ITM_DESC desc = Guild.itmDescMap.get(itemId);
        return desc.bConfirmUse;
    }

    /**
     * updateTransparency is true when a button is slipped into an existing row. Full rebuilds skip
     * it because they refresh every button at the end.
     */
    private ToolbarItem createItemWithCount(int itemId, int count, boolean updateTransparency) {
        Guild.ITM_DESC desc = Guild.itmDescMap.get(itemId);
        ToolbarItem tool = createItem(itemId, desc.icoId, true);
        tool.setLabelText(0, String.valueOf(count));
        if (desc.bDngPickTarget)
            tool.setSelectable(true);
        if (updateTransparency)
            applyTransparency(tool);
        return tool;
    }

    /**
     * Actions 20200, 20201 and 20202 show their alternate icon while the model's rest, reveal or
     * trap mode is on; other actions always show their normal icon.
     */
    private int resolveIcon(DungeonData.SkillTier tier) {
        if (tier.altIcon != 0) {
            if (tier.id == 20200) {
                return !model.restMode ? tier.icon : tier.altIcon;
            } else if (tier.id == 20201) {
                return !model.revealMode ? tier.icon : tier.altIcon;
            } else if (tier.id == 20202) {
                return !model.trapMode ? tier.icon : tier.altIcon;
            }
        }
        return tier.icon;
    }

    /**
     * The quickBar parameter shadows the field and picks the row. Items with zero count,
     * unavailable actions and main-row entries already pinned are skipped.
     */
    private void addToolbarItem(int itemId, boolean quickBar) {
        if (!quickBar && this.quickBar.contains(itemId))
            return; // already using item from quick bar

        ToolbarItem tool;
        if (itemId < 20000) {
            int count = model.dungeon.player.inventory.getItemCount(itemId);
            if (count == 0)
                return;
            tool = createItemWithCount(itemId, count, false);
        } else {
            DungeonData.SkillTier tier = (DungeonData.SkillTier) DungeonData.actionMap.get(itemId);
            if (!tier.isAvailable(model.dungeon.hero))
                return;

            tool = createItem(itemId, resolveIcon(tier), false);
            if (tier.selectable)
                tool.setSelectable(true);
        }

        LinearLayout row = toolbarRows[quickBar ? 1 : 0];
        row.addView(tool);
    }

    @Override
    public void updateButtons(boolean anim) {
        // The complete button shows only while the dungeon is completed but not finished. Shimmer
        // starts only if not already running, and the fanfare plays only when anim is set.
        boolean bShowComplete = model.completed && !model.dungeon.finished;
        completeButton.setVisibility(bShowComplete ? VISIBLE : GONE);
        if (bShowComplete) {
            if (!completeButton.isShimmering())
                completeButton.startShimmer(ShimmerConfig.createDefault());
        }
        if (model.completed && anim)
            guildDlg.playShortSound(SoundIds.fanfare);
    }

    @Override
    public void updateStats(boolean wantAnimate) {
        int lvl = model.dungeon.hero.getLevel(false);
        if (!statsHintShown)
            levelBar.setProgrText("i");
        else
            levelBar.setLvl(lvl);

        final boolean buffed = model.dungeon.hero.isBuffed(true);
        levelBar.setColors(buffed ? 0xff948fff : 0xff80d080, buffed ? 0xff605cb8 : 0xff303030);
        levelBar.setProgress(true, false, model.dungeon.hero.getLevelProgress(0));

        // Fanfare plays only for a rise after the first recorded level. Reaching level 21 also
        // runs AppTasks.LevelTask.
        if (shownLevel < lvl) {
            if (wantAnimate && shownLevel != 0) {
                guildDlg.playShortSound(SoundIds.fanfare);
                if (lvl == 21) {
                    AppTasks.run(new AppTasks.LevelTask(context));
                }
            }
            shownLevel = lvl;
        }
    }

    @Override
    public void refreshTransparency() {
        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                View toolView = row.getChildAt(k);
                if (toolView instanceof ToolbarItem) {
                    ToolbarItem tool = (ToolbarItem) toolView;
                    int itemId = tool.getUserInd();
                    final boolean ok = model.canUse(itemId);
                    tool.setTransparent(!ok);
                }
            }
        }
    }

    public void applyTransparency(ToolbarItem tool) {
        int itemId = tool.getUserInd();
        final boolean ok = model.canUse(itemId);
        tool.setTransparent(!ok);
    }

    @Override
    public void refreshQuickBar() {
        // update & add
        LinearLayout row = toolbarRows[1];
        int index = 0;
        boolean rowSizeChanged = false;
        for (Integer itemId : quickBar) {
            int count = 0;
            boolean exist = itemId < 20000 && (count = model.dungeon.player.inventory.getItemCount(itemId)) != 0;
            if (exist) {
                boolean add = true;
                if (index < row.getChildCount()) {
                    ToolbarItem tool = (ToolbarItem) row.getChildAt(index);
                    if (itemId == tool.getUserInd()) {
                        add = false;
                        tool.setLabelText(0, String.valueOf(count));
                    }
                }
                if (add) {
                    row.addView(createItemWithCount(itemId, count, true), index);
                    rowSizeChanged = true;
                }
                ++index;
            } else {
                // Pinned ids with nothing in stock, and pinned actions, are skipped; if the button
                // at the index matches the id, the index steps past it.
                if (index < row.getChildCount()) {
                    ToolbarItem tool = (ToolbarItem) row.getChildAt(index);
                    if (itemId == tool.getUserInd()) {
                        ++index;
                    }
                }
            }
        }
        // The main row is merged the same way from the inventory, starting after its leading
        // action buttons with ids 20000 to 20199.
        row = toolbarRows[0];
        {
            // skip the leading dungeon actions
            int k = 0;
            while (k < row.getChildCount()) {
                final ToolbarItem tool = (ToolbarItem) row.getChildAt(k);
                final int id = tool.getUserInd();
                if (id >= 20000 && id < 20200)
                    ++k;
                else
                    break;
            }
            index = k;
        }
        for (final Guild.Item item : model.dungeon.player.inventory.items) {
            if (quickBar.contains(item.desc.id))
                continue; // already using item from quick bar

            boolean add = true;

            if (index < row.getChildCount()) {
                ToolbarItem tool = (ToolbarItem)row.getChildAt(index);
                if (item.desc.id == tool.getUserInd()) {
                    add = false;
                    tool.setLabelText(0, String.valueOf(item.getCount()));
                }
            }
            if (add)
                row.addView(createItemWithCount(item.desc.id, item.getCount(), true), index);
            ++index;
        }

        // Only insertions into the quick row change its visibility; main-row changes do not.
        if (rowSizeChanged)
            updateExtraRowVisibility(false);
    }

    @Override
    public void drawFadedBitmap(int resIdSrc, int resIdDest, float x, float y, float w, float h, float lerpK, float topFadeZone, float bottomFadeZone) {
        float pf = Util.clamp(lerpK, 0.0f, 1.0f);
        float lerp = (pf > 0.999f) ? 1.0f : bottomFadeZone + pf * (1.0f - topFadeZone - bottomFadeZone);

        Bitmap bitmap1 = loadBitmap(resIdSrc);
        int w1 = bitmap1.getWidth();
        int h1 = bitmap1.getHeight();
        {
            tmpSrcRect.left = 0;
            tmpSrcRect.right = w1;
            float destBottom = y + h;
            tmpRect.left = x;
            tmpRect.right = x + w;
            tmpRect.top = y;
            tmpRect.bottom = destBottom;
            Bitmap bitmap = loadBitmap(resIdDest);
            canvas.drawBitmap(bitmap, null, tmpRect, bitmapPaint);

            if (lerp > 0) {
                tmpSrcRect.bottom = h1;
                // Example: a 100 px tall source at lerp 0.55 copies rows 45 to 100 into the bottom
                // 55% of the target rect.
                tmpSrcRect.top = (int) (h1 - h1 * lerp);
                if (h1 > tmpSrcRect.top) {
                    tmpRect.top = destBottom - h * lerp;
                    canvas.drawBitmap(bitmap1, tmpSrcRect, tmpRect, bitmapPaint);
                }
            }
        }
    }

    @Override
    public void clearSelection() {
        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                View toolView = row.getChildAt(k);
                if (toolView instanceof ToolbarItem) {
                    ToolbarItem tool = (ToolbarItem) toolView;
                    if (!tool.isSelectable())
                        continue;
                    if (tool.isSelected())
                        tool.setSelected(false);
                }
            }
        }
    }

    @Override
    public void refreshItemCount(final int itemId) {
        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                final ToolbarItem tool = (ToolbarItem) row.getChildAt(k);
                if (tool.getUserInd() != itemId)
                    continue;
                int count = model.dungeon.player.inventory.getItemCount(itemId);
                if (count == 0) {
                    row.removeView(tool);
                    if (i == 1)
                        updateExtraRowVisibility(false);
                } else
                    tool.setLabelText(0, String.valueOf(count));
                return;
            }
        }
    }

    @Override
    public void startBlink() {
        if (model == null || toolbarRows[0] == null)
            return;
        if (highlightActive)
            return;
        highlightActive = true;

        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                final View toolView = row.getChildAt(k);
                if (!(toolView instanceof ToolbarItem))
                    continue;
                final ToolbarItem tool = (ToolbarItem) toolView;
                final int itemId = tool.getUserInd();
                boolean canUse = itemId < 20200 && model.canUse(itemId);
                if (canUse) {
                    tool.setBlink(true, false);
                    if (itemId == 20001)
                        tool.setSelTutorTimeOfs(500);
                }
            }
        }
    }

    @Override
    public void stopBlink() {
        if (model == null || toolbarRows[0] == null)
            return;
        if (!highlightActive)
            return;
        highlightActive = false;

        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                final View toolView = row.getChildAt(k);
                if (!(toolView instanceof ToolbarItem))
                    continue;
                final ToolbarItem tool = (ToolbarItem) toolView;
                tool.setBlink(false, false);
            }
        }
    }

    @Override
    public void loadSprite(DungeonData.Hero hero) {
        spriteCache.setHero(hero);
    }

    @Override
    public void getSpriteOffset(int resId, float scale, Util.Point offset) {
        spriteCache.resolve(resId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, offset);
        offset.x = (int)(offset.x * scale);
        offset.y = (int)(offset.y * scale);
    }

    @Override
    public void getSpriteSize(int resId, float scale, Util.Point offset, Util.Point size) {
        spriteCache.resolve(resId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, offset);
        offset.x = (int)(offset.x * scale);
        offset.y = (int)(offset.y * scale);
        spriteRef.sheet.getSize(spriteRef.index, size);
        size.x = (int)(size.x * scale);
        size.y = (int)(size.y * scale);
    }

    @Override
    public void drawSpriteRotated(int resId, float screen_x, float screen_y, float scale, float angle, boolean mirror) {
        spriteCache.resolve(resId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, tmpPos);
        spriteRef.sheet.getSize(spriteRef.index, tmpSize);
        float w_ofs = tmpPos.x * scale;
        float h_ofs = tmpPos.y * scale;
        tmpRect.left = screen_x - w_ofs;
        tmpRect.top = screen_y - h_ofs;
        tmpRect.right = tmpRect.left + tmpSize.x * scale;
        tmpRect.bottom = tmpRect.top + tmpSize.y * scale;

        boolean rotated = angle != 0;
        if (mirror || rotated) {
            canvas.save();
            if (rotated)
                canvas.rotate(angle, tmpRect.centerX(), tmpRect.centerY());
            if (mirror)
                canvas.scale(-1.0f, 1.0f, tmpRect.left + w_ofs, 0);
        }
        spriteRef.sheet.draw(canvas, spriteRef.index, tmpRect, bitmapPaint);
        if (mirror || rotated)
            canvas.restore();
    }

    @Override
    public boolean hitTest(int resId, int touch_x, int touch_y, float scale, boolean mirror) {
        spriteCache.resolve(resId, spriteRef);
        return spriteRef.sheet.hitTest(spriteRef.index, touch_x, touch_y, scale, mirror, true);
    }

    @Override
    public void setTextColor(int color32) {
        textPaint.setColor(color32);
    }

    @Override
    public void showDefaultMessage(String text, int progress1000) {
        showMessageDialog(text, progress1000, null);
    }

    @Override
    public void confirmAbandon() {
        if (guildDlg == null || !guildDlg.checkFastClick(DungameView.this))
            return;
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        GuildDlg.showYesNoDlg(activity, context.getString(StringIds.abandon_dungeon_confirm), false, new Runnable() {
            @Override
            public void run() {
                finishDungeon();
            }
        });
    }

    @Override
    public void finishDungeon() {
        if (Guild.inst.curDungeon == null)
            return;

        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }

        // ensure not being shown next frame
        completeButton.setVisibility(View.GONE);

        final Guild.Loot loot = guildDlg.completeDungeon();
        if (loot == null)
            return;

        refreshAll(false);
        if (!loot.bCaravanRobbedOrHeroDie && !loot.bDungeonEscaped)
            guildDlg.playShortSound(SoundIds.fanfare); // completed message sound
    }

    @Override
    public void updateCamera(boolean lerp) {
        if (touchDown)
            return; // user navigates by self

        final float anchorX = model.anchorX;
        final float anchorY = model.anchorY;
        updateAnchor();
        // The tolerance is 224 when the visible area is at least 768 by 448 world units (6 and 7
        // half-spans of 64 × 32 tiles) and 160 otherwise.
        int tolerance = mapWidth / kTileWidth / 2 >= 6 && mapHeight / kTileHeight / 2 >= 7 ? 224 : 160;

        final float scene_x = model.anchorX * scale;
        final float scene_y = model.anchorY * scale;

        // Example at scale 1 with tolerance 224: the tolerance box is 224 by 168 and the pan box
        // 518 by 388 (truncated from 388.5).
        final int toleranceX = (int)(tolerance * scale);
        final int toleranceY = (int)(toleranceX * 0.75f);

        final int panX = (int) (518 * scale);
        final int panY = (int) (panX * 0.75f);

        final float off1 = Util.abs(anchorX * scale - model.scrollX) + Util.abs(anchorY * scale - model.scrollY); // current distance to the old anchor
        final float off2 = Util.abs(scene_x - model.scrollX) + Util.abs(scene_y - model.scrollY);       // current distance to the new anchor

        // check lerping and instant reset to character
        do {
            // Each break starts easing. The camera stays put only when no lerp is requested, none
            // is running and the scroll is inside the pan box; if the new anchor is farther than
            // the old one, the scroll must also be inside the tolerance box.
            if (lerp || autoScrolling)
                break;
            if (off2 > off1) { // the new anchor is farther than the old one
                if (model.scrollX < scene_x - toleranceX)
                    break;
                if (model.scrollY < scene_y - toleranceY || model.scrollX > scene_x + toleranceX || model.scrollY > scene_y + toleranceY)
                    break;
            }
            if (model.scrollX < scene_x - panX)
                break;
            if (model.scrollY < scene_y - panY || model.scrollX > scene_x + panX || model.scrollY > scene_y + panY)
                break;

            return;
        } while (false);

        scrollTargetX = model.anchorX;
        scrollTargetY = model.anchorY;
        // With lerp the target overshoots by the anchor's own movement. Example: an anchor that
        // moved 64 units right targets 64 units past the new anchor.
        if (lerp) {
            final float kSpeedup = 1;
            scrollTargetX += (model.anchorX - anchorX) * kSpeedup;
            scrollTargetY += (model.anchorY - anchorY) * kSpeedup;
        }
        autoScrolling = true;
        scroller.forceFinished(true);
    }

    /**
     * Velocities are negated because dragging content one way scrolls the other. A fling starts
     * only when a component passes 200 px/s; it is damped to 75% and bounded by the scroll box.
     */
    void handleFling(MotionEvent event) {
        autoScrolling = false;
        if (velocityTracker == null)
            return;

        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

        final float x0 = model.scrollX;
        final float y0 = model.scrollY;

        float vx = -velocityTracker.getXVelocity();
        float vy = -velocityTracker.getYVelocity();
        final float minV = 200.0f;

        float mag = Math.max(Math.abs(vx), Math.abs(vy));
        if (mag > minV) {
            final float flingScale = 0.75f;
            vx *= flingScale;
            vy *= flingScale;
            scroller.fling((int)x0, (int)y0, (int)vx, (int)vy, minX, maxX, minY, maxY);
            invalidate();
        }
    }

    @Override
    public void updateRestItem() {
        ToolbarItem restItem = null;
        search:
        for (int i = 0; i < 2; ++i) {
            LinearLayout row = toolbarRows[i];
            for (int k = 0; k < row.getChildCount(); ++k) {
                ToolbarItem tool = (ToolbarItem) row.getChildAt(k);
                if (tool.getUserInd() == 168) {
                    restItem = tool;
                    break search;
                }
            }
        }
        if (null == restItem)
            return;

        int percent = 0;
        DungeonData.DungeonInstance dg = model.dungeon;
        if (dg.target == null && dg.restTurns != 0 && (dg.effect == null || dg.effectKind != 10)) {
            final int skillLevel = dg.hero.getSkillLevel(DungeonData.getSkill(199));
            percent = model.getRestProgress(model.dungeon.restTurns, skillLevel);
        }
        restItem.setProgressShape(0.66f, -0.06f, 0.5f);
        restItem.setProgress(percent, null);
    }

    @Override
    public void drawSpriteScaled(int packedSpriteId, float x, float y, float zoom, boolean mirrorX) {
        spriteCache.resolve(packedSpriteId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, tmpPos);
        spriteRef.sheet.getSize(spriteRef.index, tmpSize);
        tmpRect.left = x - tmpPos.x * zoom;
        tmpRect.top = y - tmpPos.y * zoom;
        tmpRect.right = tmpRect.left + tmpSize.x * zoom;
        tmpRect.bottom = tmpRect.top + tmpSize.y * zoom;

        if (mirrorX) {
            canvas.save();
            canvas.scale(-1.0f, 1.0f, x, 0);
        }
        spriteRef.sheet.draw(canvas, spriteRef.index, tmpRect, bitmapPaint);
        if (mirrorX)
            canvas.restore();
    }

    @Override
    public void drawSpriteNoRotate(int packedSpriteId, float x, float y) {
        spriteCache.resolve(packedSpriteId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, tmpPos);
        tmpRect.left = x - tmpPos.x;
        tmpRect.top = y - tmpPos.y;
        spriteRef.sheet.getSize(spriteRef.index, tmpSize);
        tmpRect.right = tmpRect.left + tmpSize.x;
        tmpRect.bottom = tmpRect.top + tmpSize.y;
        spriteRef.sheet.draw(canvas, spriteRef.index, tmpRect, bitmapPaint);
    }

    @Override
    public void drawSpriteFlipped(int packedSpriteId, float x, float y, boolean flipX, boolean flipY, float centerYOfs) {
        spriteCache.resolve(packedSpriteId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, tmpPos);
        tmpRect.left = x - tmpPos.x;
        tmpRect.top = y - tmpPos.y;
        spriteRef.sheet.getSize(spriteRef.index, tmpSize);
        tmpRect.right = tmpRect.left + tmpSize.x;
        tmpRect.bottom = tmpRect.top + tmpSize.y;

        if (flipX || flipY) {
            canvas.save();
            canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, x, tmpRect.centerY() + centerYOfs);
        }
        spriteRef.sheet.draw(canvas, spriteRef.index, tmpRect, bitmapPaint);
        if (flipX || flipY)
            canvas.restore();
    }

    @Override
    public void drawBitmapRotated(int resId, float x, float y, float angleDeg, boolean mirrorH, boolean mirrorV) {
        Bitmap bitmap = loadBitmap(resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        final float cx = w / 2.0f;
        final float cy = h / 2.0f;
        if (angleDeg != 0)
            matrix.setRotate(angleDeg, cx, cy);
        else
            matrix.reset();
        if (mirrorH || mirrorV)
            matrix.preScale(mirrorH ? -1.0f : 1.0f, mirrorV ? -1.0f : 1.0f, cx, cy);
        matrix.postTranslate(x - cx, y - cy);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void drawBitmapRect(int resId, float x, float y, float w, float h) {
        Bitmap bitmap = loadBitmap(resId);
        tmpRect.left = x;
        tmpRect.top = y;
        tmpRect.right = x + w;
        tmpRect.bottom = y + h;
        canvas.drawBitmap(bitmap, null, tmpRect, bitmapPaint);
    }

    @Override
    public void drawBitmapScaled(int resId, float x, float y, float scaleX, float scaleY, float angleDeg, float centerX, float centerY) {
        Bitmap bitmap = loadBitmap(resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        matrix.setScale(2.0f * scaleX / w, 2.0f * scaleY / h);
        if (angleDeg != 0)
            matrix.postRotate(angleDeg, centerX, centerY);
        matrix.postTranslate(-centerX + x, -centerY + y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void drawBitmapCentered(int resId, float x, float y, float scaleX, float scaleY, float angle) {
        Bitmap bitmap = loadBitmap(resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        matrix.setScale(2.0f * scaleX / w, 2.0f * scaleY / h);
        if (angle != 0)
            matrix.postRotate(angle, scaleX, scaleY);
        matrix.postTranslate(-scaleX + x, -scaleY + y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void drawBitmapFlipped(int resId, float x, float y, float scaleX, float scaleY, float angle, boolean flipX) {
        Bitmap bitmap = loadBitmap(resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Same half-extent sizing as drawBitmapCentered, with the rotation about the scaled
        // centre.
        matrix.setScale(2.0f * scaleX / w, 2.0f * scaleY / h);
        if (angle != 0)
            matrix.postRotate(angle, scaleX, scaleY);
        // The flip is applied before the scale, around the bitmap's centre.
        if (flipX)
            matrix.preScale(-1.0f, 1.0f, w / 2.0f, h / 2.0f);
        matrix.postTranslate(-scaleX + x, -scaleY + y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void drawSpriteMirrored(int resId, float x, float y, boolean flipX) {
        spriteCache.resolve(resId, spriteRef);
        spriteRef.sheet.getOffset(spriteRef.index, tmpPos);
        tmpRect.left = x - tmpPos.x;
        tmpRect.top = y - tmpPos.y;
        spriteRef.sheet.getSize(spriteRef.index, tmpSize);
        tmpRect.right = tmpRect.left + tmpSize.x;
        tmpRect.bottom = tmpRect.top + tmpSize.y;

        if (flipX) {
            canvas.save();
            canvas.scale(-1.0f, 1.0f, x, 0);
        }
        spriteRef.sheet.draw(canvas, spriteRef.index, tmpRect, bitmapPaint);
        if (flipX)
            canvas.restore();
    }

    @Override
    public void drawBitmapStretched(int resId, float x, float y, float scaleX, float scaleY, boolean flipX) {
        Bitmap bitmap = loadBitmap(resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        matrix.setScale(scaleX / w * (flipX ? -1 : 1), scaleY / h);
        matrix.postTranslate(flipX ? x + scaleX : x, y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void drawTwoFrame(boolean blueFrame, float x, float y, float w, float h, float f_select, float slideP, float p1) {
        float f = Util.clamp(f_select, 0, 1);

        final float p_release = f * (1.0f - slideP - p1);
        final float f_front = slideP + p_release;

        Bitmap hl1 = loadBitmap(blueFrame ? DrawableRes.frame_front_blue : DrawableRes.frame_front);
        Bitmap hl2 = loadBitmap(blueFrame ? DrawableRes.frame_fill_blue : DrawableRes.frame_fill);
        Bitmap hlFill = loadBitmap(DrawableRes.frame_back);

        int w1 = hl1.getWidth();
        int h1 = hl1.getHeight();

        tmpSrcRect.left = 0;
        tmpSrcRect.right = w1;
        tmpRect.left = x;
        tmpRect.right = x + w;
        tmpRect.top = y;
        tmpRect.bottom = y + h;
        canvas.drawBitmap(hlFill, null, tmpRect, bitmapPaint);

        if (f < 0.999f) {
            tmpSrcRect.bottom = h1;
            tmpSrcRect.top = (int) (h1 * f_front);
            if (h1 > tmpSrcRect.top) {
                tmpRect.top = y + slideP * h;
                tmpRect.bottom = y + h - h * p_release;
                canvas.drawBitmap(hl2, tmpSrcRect, tmpRect, bitmapPaint);
            }
        }
        tmpRect.top = y;
        tmpRect.bottom = y + h;
        canvas.drawBitmap(hl1, null, tmpRect, bitmapPaint);
    }

    /**
     * Loads each resource once and keeps it for the view's life; the resource must be a
     * BitmapDrawable.
     */
    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap = (Bitmap)bitmapCache.get(resId);
        if (bitmap != null)
            return bitmap;

        Bitmap map = ((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap();
        bitmapCache.put(resId, map);
        return map;
    }

    @Override
    public void getBitmapSize(int resId, Util.Point result) {
        Bitmap map = loadBitmap(resId);
        result.x = map.getWidth();
        result.y = map.getHeight();
    }

    @Override
    public void drawText(String text, float x, float y, boolean horisCenter) {
        final Paint.Align align = horisCenter ? Paint.Align.CENTER : Paint.Align.LEFT;
        textPaint.setTextAlign(align);
        strokePaint.setTextAlign(align);
        canvas.drawText(text, x, y, strokePaint);
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public void setBlendingModeAdd(boolean enabled) {
        bitmapPaint.setXfermode(enabled ? addMode : null);
    }

    @Override
    public void setAlpha(int alpha0_255) {
        bitmapPaint.setAlpha(alpha0_255);
    }

    @Override
    public void setTint(int color32) {
        final int color = 0xff000000 | color32;
        PorterDuffColorFilter filter;
        if (color == 0xffffffff)
            filter = null;
        else {
            filter = (PorterDuffColorFilter)tintFilters.get(color);
            if (filter == null) {
                filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
                if (tintFilters.size() >= 550)
                    tintFilters.clear();
                tintFilters.put(color, filter);
            }
        }
        bitmapPaint.setColorFilter(filter);
    }

    /**
     * Shows a text dialog with an optional progress value, guarded against fast repeated taps;
     * onDismiss is attached only when given.
     */
    public void showMessageDialog(String text, int progress1000, DialogInterface.OnDismissListener onDismiss) {
        if (guildDlg == null || !guildDlg.checkFastClick((DungameView)this))
            return;
        Dialog dialog = DialogUtil.showDialog(activity, text, false, null, false, false, false,
                0, progress1000, null, false, 0, false, false, true, "drawable/guildbar");
        if (onDismiss != null)
            dialog.setOnDismissListener(onDismiss);
    }

    @Override
    public void showInfoDialog(String text, int iconId) {
        if (guildDlg == null || !guildDlg.checkFastClick((DungameView)this))
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(LayoutRes.dungeon_message, null);
        ((TextView)content.findViewById(ViewIds.message_text)).setText(text);

        if (iconId != 0) {
            ImageView icon = (ImageView)content.findViewById(ViewIds.message_icon);
            icon.setImageResource(iconId);
            icon.setVisibility(VISIBLE);
        }

        TextView action = (TextView)content.findViewById(ViewIds.btn_action);
        action.setText(StringIds.goto_puzzles);

        final Dialog dialog = DialogUtil.showDialog(activity, null, false, null, false, false, false,
                0, 0, content, false, 0, false, true, false, "drawable/guildbar");
        action.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            if (guildDlg != null && guildDlg.dlg != null) {
                guildDlg.bGotoPuzzles = true;
                guildDlg.dlg.dismiss();
            }
        }});
    }

    @Override
    public void showQuestDialog(int iconId, String text, int questIconId, Guild.Quest completedQuest, final Guild.Loot questLoot, Guild.Quest acceptedQuest, final Runnable onCloseAction) {
        if (guildDlg == null || !guildDlg.checkFastClick((DungameView)this))
            return;

        LayoutInflater inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoContent_ = inflater_.inflate(LayoutRes.dungeon_quest, null);

        spriteCache.resolve(iconId, spriteRef);
        USpriteView mage = (USpriteView)infoContent_.findViewById(ViewIds.sprite);
        mage.setSprite(spriteRef.sheet, spriteRef.index);

        TypeWriteTextView messageView = (TypeWriteTextView) infoContent_.findViewById(ViewIds.quest_text);
        if (completedQuest != null) {
            ViewGroup stack = (ViewGroup) infoContent_.findViewById(ViewIds.quest_list);
            GuildDlg.addQuestView(guildDlg.ctx, null, (DungameView) this, inflater_, density, stack, completedQuest, questLoot != null ? questLoot.questRewards.get(0) : null, true, false, acceptedQuest != null ? null : messageView);
            if (acceptedQuest != null)
                GuildDlg.addQuestView(guildDlg.ctx, null, (DungameView) this, inflater_, density, stack, acceptedQuest, null, true, false, messageView);
            stack.setVisibility(View.VISIBLE);
        }
        else {
            DialogUtil.setTypingText(messageView, text);
        }

        final ToolbarItem questIcon = (ToolbarItem) infoContent_.findViewById(ViewIds.reward_icon);
        questIcon.setVisibility(questIconId != 0 ? VISIBLE : GONE);
        if (questIconId != 0) {
            // show the reward icon once the text is typed out
            messageView.setListener(new TypeWriteTextView.Listener() {
                @Override
                public void onTypingDone() {
                    questIcon.setPadding(0);
                    questIcon.setImageResource(questIconId);
                    questIcon.playAppear(0, 0);
                }
            });
        }

        // On dismiss, loot leads to the level-up check, which gets onCloseAction; without loot the
        // action runs directly. Nothing happens after release.
        DialogUtil.showDialog(activity, null, false, null, false, false, false, 0, 0, infoContent_, false, DimenRes.quest_dialog_width, true, false, false, "drawable/guildbar").setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity == null)
                    return;
                if (questLoot != null)
                    GuildDlg.checkShowLvlUp(activity, onCloseAction);
                else if (onCloseAction != null)
                    onCloseAction.run();
            }
        });
    }

    /**
     * Stores the user zoom factor that setup restores.
     */
    public void saveZoom() {
        UApp.inst.setPrefFloat("DUNGEON_ZOOM", zoom);
    }

    /**
     * Parses the hex list written by saveQuickBar: "a8,de" becomes [168, 222]. A bad entry stops
     * parsing and keeps the ids read before it.
     */
    private void loadQuickBar() {
        quickBar.clear();
        final String bar = UApp.inst.getPrefString("DNG_QBAR", null);
        if (Util.isEmpty(bar))
            return;
        try {
            String[] items = bar.split(",");
            if (items == null || items.length == 0)
                return;
            for (String item : items) {
                int id = Integer.parseInt(item.trim(), 16);
                quickBar.add(id);
            }
        } catch (PatternSyntaxException e) {
            return;
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Needs a laid-out root more than 1.2 times wider than tall. Example: 1920 × 1080 passes (1920
     * > 1296), while 1200 × 1080 fails.
     */
    private boolean isWideScreen() {
        if (null == rootView)
            return false;
        int w = rootView.getWidth();
        int h = rootView.getHeight();
        if (w == 0 || h == 0)
            return false;
        return w > h * 1.2;
    }
}
