/*
 * Builds the game screen for one of three modes: playing a library puzzle, editing a new or
 * existing puzzle, or a read-only tutorial. onCreate first resolves the puzzle model (gameState)
 * and the board (gameState2) from saved instance state, intent extras, an imported bitmap or the
 * library, and finishes the activity on any failure. After that it applies themes and display
 * sizes and creates the board view. It then builds every toolbar item view into clueMap and cache
 * before looking items up by id, restores draw modes and tools from preferences, loads or resets
 * the board, and posts delayed tasks. The order matters: the layout must be set before any
 * findViewById, the board must exist before the tutorial replaces its first clue line, and item
 * views must exist before findToolbarItem is called.
 */
package com.mimeno.jcross;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.ProgrBarBattery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import unnamed.ActionClickListener2;
import unnamed.ActionTask;
import unnamed.BarPanel;
import unnamed.BarState;
import unnamed.BaseActivity;
import unnamed.Board;
import unnamed.BoardTouchHandler;
import unnamed.CellLetter;
import unnamed.Check;
import unnamed.ClueLine;
import unnamed.CustomDialog;
import unnamed.Game2;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.HintStrategy;
import unnamed.ItemRules;
import unnamed.LibraryPuzzle;
import unnamed.ListAdapterHolder;
import unnamed.MathUtil;
import unnamed.ModeTables;
import unnamed.MultiRoleAdapter;
import unnamed.PairTable;
import unnamed.PuzzleGame;
import unnamed.SizeTables;
import unnamed.SpecialPuzzle;
import unnamed.ToolDesc;
import unnamed.ToolbarLongClickListener;
import unnamed.WordRun;

/**
 * Activity that owns all state of the game screen. Its fields are public, and collaborators such
 * as BoardTouchHandler, GameClickListener and ToolbarLongClickListener are built with this
 * activity as an argument.
 */
public class GA extends BaseActivity {

    /**
     * Static groups of ItemRules; onCreate walks every group and creates a view for each item
     * whose scope fits the current mode.
     */
    public static final PairTable[] toolbarGroups;

    public int currentLevel;
    /**
     * The board grid. It is filled from instance state, an imported bitmap, a library puzzle, or
     * as an empty board of the requested size.
     */
    public final Board gameState2 = new Board();
    public RelativeLayout adContainer;
    /**
     * Tutorial for the opened map id, looked up only for timed puzzles outside the editor; a
     * non-null value switches the screen to read-only.
     */
    public HintStrategy gameState3;
    public boolean gameStarted;
    public boolean gameLoaded;
    public boolean cursorModeOn = false;
    public boolean isReadOnly;
    public boolean isCustomToolbarActive;
    public volatile Typeface cachedTypeface;
    /**
     * Bitmap ids of the eight toolbarItems slots, with 0 for each slot whose item is null.
     */
    public final int[] cellBuffer = new int[8];
    /**
     * Fixed slots filled from item ids 135 and 605 to 635; slot 6 is filled only in the editor, so
     * in play it stays null.
     */
    public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
    public boolean isActive;
    public String puzzleId;
    public String puzzleName2;
    public String puzzleName;
    public float density;
    public PuzzleGame gameState;
    public boolean editMode;
    public boolean autoFill2;
    public int difficulty2 = 1;
    public boolean autoCheck4;
    public boolean advancedNumTap;
    public long lastSaveTime2;
    public long sessionStartMs;
    public long lastTouchTime = 0L;

    public int labelMinWidth;

    /**
     * Maps a toolbar item id to its created view; ids must be non-zero and unique, or onCreate
     * stops early.
     */
    public final TreeMap clueMap = new TreeMap<>();
    /**
     * Reverse of clueMap, mapping each created item view back to its id.
     */
    public final HashMap cache = new HashMap<>();

    /**
     * Installed as the drag controller of customToolbar.
     */
    public final MultiRoleAdapter animator = new MultiRoleAdapter(16, this);

    public float fontRatio = 0.5F;

    /**
     * Day theme; boardState points either at this object or at nightTheme, chosen by the NIGHT
     * preference.
     */
    public final GameState backupBoard = new GameState();
    public final GameState nightTheme = new GameState();
    public GameState boardState;
    public boolean nightMode;

    public Toolbar leftToolbar;
    public Toolbar leftToolbar2;
    public Toolbar bottomToolbar;
    public Toolbar bottomToolbar2;
    public Toolbar bottomToolbar3;
    public Toolbar bottomBar4;
    public Toolbar bottomToolbar4;
    public Toolbar bottomToolbar5;
    public Toolbar bottomRightToolbar;
    public Toolbar extraToolbar;
    public Toolbar centerToolbar;
    public Toolbar customToolbar;
    public Toolbar mainToolbar;

    public LinearLayout contentLayout;
    public LinearLayout bottomBar2;
    public LinearLayout bottomBar3;
    public LinearLayout footerLayout;

    public LinearLayoutSwipe swipeLayout;
    public LinearLayoutSwipe rightSwipeLayout;

    public RelativeLayout dialogLayout;
    public RelativeLayout mainLayout;

    public View rootView;
    public View overlay;
    public View anchorView;

    public ProgrBarRRect progressBar;
    public ProgrBarRRect progressBar2;
    public ProgrBarBattery batteryBar;
    public TextView progressText;
    public TextView batteryText;
    public TextView titleText;

    public ToolbarItem settingsItem;
    public ToolbarItem aboutItem;
    public ToolbarItem shareItem;
    public ToolbarItem clearItem2;
    public ToolbarItem checkItem2;
    public ToolbarItem checkItem3;
    public ToolbarItem checkItem4;
    public ToolbarItem checkItem7;
    public ToolbarItem menuItem;
    public ToolbarItem undoItem;
    public ToolbarItem checkItem6;
    public ToolbarItem clearItem5;
    public ToolbarItem hintItem;
    public ToolbarItem clearItem3;
    public ToolbarItem pinToggleItem;
    public ToolbarItem clearItem4;
    public ToolbarItem clearItem;
    public ToolbarItem colorItem;
    public ToolbarItem redoItem;
    public ToolbarItem colorItemThree;
    public ToolbarItem colorItemFour;
    public ToolbarItem anchorItem;
    public ToolbarItem listItem;
    public ToolbarItem closeItem;
    public ToolbarItem optionsItem;
    public ToolbarItem menuItem2;
    public ToolbarItem hintItem2;
    public ToolbarItem hintItem3;
    public ToolbarItem fillItem;
    public ToolbarItem fillItem2;
    public ToolbarItem fontItem;
    public ToolbarItem eraserItem;
    public ToolbarItem bonusItem;
    public ToolbarItem adButton;
    public ToolbarItem pencilItem;
    public ToolbarItem cursorToolItem;
    public ToolbarItem cursorToolItem2;
    public ToolbarItem bottomToolbarA;
    public ToolbarItem eraseItem;
    public ToolbarItem checkItem5;
    public ToolbarItem menuToolItem;
    public ToolbarItem menuToolItem2;

    public SeekBar zoomSeekBar;

    /**
     * Locked header state per axis. Index 1 is seeded from the "lockhdr_cell_x" preference and
     * index 0 from "lockhdr_cell_y", and index i matches gameState2.axis(i) in the clamping loop.
     */
    public final BarState[] colorLayers = {new BarState(), new BarState()};
    /**
     * One list per PARTICLE_TYPES entry; every slot is set to an empty list during onCreate.
     */
    public final ArrayList[] colorsLists = new ArrayList[GA.PARTICLE_TYPES.length];

    /**
     * zoomLevel2 and dragDistance hold the minimum and maximum locked header cell size in pixels;
     * dragStartX divided by an axis count gives a further lower bound.
     */
    public float zoomLevel2;
    public float dragDistance;
    public float scrollY2;
    public float dragStartX;
    public float sideMargin;
    public float dragStartY;
    public float panelAlpha;
    public float scale;
    public float minScale;
    public float touchX;
    public float touchY;
    public float touchDistance;

    public BoardTouchHandler boardView;

    public boolean isCompleted;
    public boolean animating;
    public boolean busy3;
    public boolean allowFinish;
    public boolean paused;
    public boolean windowFocused;
    public boolean menuOpen;
    public boolean dragging;
    public boolean zoomed;
    public boolean quickbarShown;
    public boolean barsCollapsed;
    public boolean dirty = false;

    /**
     * selectedRow and itemPadding are 15 and 14 on screens at least 360dp wide, otherwise 12 and
     * 11.
     */
    public int selectedRow;
    public int itemPadding;
    public int activeToolIndex;
    public int historyIndex;
    public int carries;
    public int filledList;
    public int colorMode2;
    public int floatingX;
    public int cellIndex;

    public int bottomSlotIndex;
    public int colOffset;
    public int defaultMode;
    public int gridPadding;
    public int currentMode2;
    public int cursorY2;
    public int lastNormalTool;
    /**
     * Long-click listener attached to clearItem3.
     */
    public final ToolbarLongClickListener hintTask = new ToolbarLongClickListener(this, 5);

    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsActivity.active = false;

        gameScreen = true;

        // Runs before the isClosing check, so hint texts are refreshed even when setup is
        // abandoned.
        refreshHintTexts();

        if (isClosing()) {
            return;
        }

        final Intent intent = getIntent();

        // Cleared at each start, whichever puzzle opens or fails.
        UApp.instance.removePref("started_puzzle");

        editMode = intent.getBooleanExtra("com.mimeno.jcross.edit_mode", false);
        autoCheck4 = UApp.instance.autoCheck;

        // A non-null bundle means the activity is being recreated; the same bundle is later reused
        // for the editor blob and the play blob.
        final boolean restored = savedInstanceState != null;
        final String mapId = intent.getStringExtra("com.mimeno.jcross.cur_map");
        puzzleName = intent.getStringExtra("com.mimeno.jcross.cur_map_path");

        // without a map id only a new puzzle in the editor can be opened
        final boolean isNewPuzzle = TextUtils.isEmpty(mapId);

        // An empty map id is accepted only in the editor, where it means a new puzzle; in play the
        // screen closes at once.
        if (isNewPuzzle && !editMode) {
            finish();
            return;
        }

        // isExternal becomes true when the board comes from instance state, and imported when it
        // comes from a bitmap; both later force carries and filledList to -1.
        boolean isExternal = false;
        boolean imported = false;
        // recreate the edited puzzle from the saved instance state
        if (editMode && restored) {
            // The editor's blob and its metadata are read only when the blob exists; if it is
            // missing, the code falls through to the normal open path below.
            final byte[] board = savedInstanceState.getByteArray("com.mimeno.jcross.saveinst_blob");
            if (board != null) {
                isExternal = true;
                this.gameState = new SpecialPuzzle();

                final String etitle = savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_fname");
                if (!MathUtil.isNullOrEmpty(etitle)) {
                    gameState.setTitle(etitle);
                }
                gameState.bits = savedInstanceState.getInt("com.mimeno.jcross.saveinst_ed_bits");
                gameState.setName(savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_name_local"));
                gameState.setAltName(savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_name_eng"));
                // Board bytes are loaded after the puzzle metadata is set, using the same blob key
                // that play mode reads later.
                this.gameState2.loadState(board, true);
            }
        }

        // either fresh open or restore failed
        if (!isExternal) {
            if (isNewPuzzle) {
                this.gameState = new SpecialPuzzle();
                this.gameState.setName(intent.getStringExtra("com.mimeno.jcross.edit_name"));
                this.gameState.setAltName(intent.getStringExtra("com.mimeno.jcross.edit_engname"));
                this.gameState.setFlags(8388608, intent.getBooleanExtra("com.mimeno.jcross.edit_engsecondname", false));

                // A missing width or height extra yields 0, so the new board is sized from
                // whatever the caller passed.
                final int newFieldW = intent.getIntExtra("com.mimeno.jcross.edit_w", 0);
                final int newFieldH = intent.getIntExtra("com.mimeno.jcross.edit_h", 0);
                // Only an edit_type of exactly 1 selects the color type; any other value,
                // including a missing extra, does not.
                final boolean en = intent.getIntExtra("com.mimeno.jcross.edit_type", 0) == 1;
                final int[] bmp = intent.getIntArrayExtra("com.mimeno.jcross.edit_import_bmp");

                this.gameState.setPremultiplied(en);

                // With bitmap data the board is built by importing it; an import exception shows
                // the message in a toast and closes the screen without touching the library.
                if (bmp != null) {
                    try {
                        this.gameState2.importBitmap(bmp, newFieldW, newFieldH, en, false, true, true);
                    } catch (final Exception e) {
                        UApp.showToast(UApp.instance, getString(R.string.load_failed) + ": " + e.getMessage(), false);
                        finish();
                        return;
                    }
                    imported = true;
                } else {
                    // Without a bitmap the board starts empty with the chosen color type and size.
                    this.gameState2.setColorType(en);
                    this.gameState2.setSize(newFieldW, newFieldH);
                }

            } else {
                this.gameState = UApp.instance.library.loadPuzzle(mapId);
                if (gameState == null) {
                    finish();
                    return;
                }

                try {
                    // On a load failure the puzzle is unloaded, a library puzzle is also released,
                    // and the activity finishes, so nothing below runs on a half-loaded board.
                    this.gameState2.load(gameState, editMode);
                } catch (final Exception e) {
                    gameState.unload();
                    UApp.showToast(UApp.instance, getString(R.string.load_failed) + ": " + e.getMessage(), false);

                    if (gameState instanceof LibraryPuzzle) {
                        ((LibraryPuzzle) gameState).release();
                    }
                    finish();
                    return;
                }

                // the loaded board must match the size of the library puzzle
                if (gameState instanceof LibraryPuzzle &&
                        (this.gameState2.width != ((LibraryPuzzle) gameState).width ||
                         this.gameState2.height != ((LibraryPuzzle) gameState).height)) {

                    ((LibraryPuzzle) gameState).release();
                    UApp.showToast(UApp.instance, "Inconsistent map, please reload", false);
                    finish();
                    return;
                }

                if (editMode) {
                    // the editor works on a copy of the puzzle
                    final SpecialPuzzle copy = new SpecialPuzzle();
                    copy.copyFrom((SpecialPuzzle) this.gameState);
                    this.gameState = copy;
                }
            }
        }

        // The dialog appears whenever the stored crash count is 3 or more. The rendering setting
        // is changed from 0 to 1 only when it is still 0.
        final int armorLayers = UApp.instance.getPrefInt(0, "OPENGL_CRASHED_N");
        if (armorLayers >= 3) {
            if (UApp.instance.getSettingInt(0, "rendering") == 0) {
                UApp.instance.setSettingInt(1, "rendering");
            }
            CustomDialog d = new CustomDialog(this);
            d.setTitle("OpenGL crash detected. Rendering method was switched to Hardware Acceleration, which can be slow. You can change it back in game settings.");
            d.addButtonRes(R.string.Ok, new ActionClickListener2(2));
            d.show(false);
        }

        // Reset on every game screen start.
        SizeTables.enabled = false;

        if (!editMode && gameState.isTimed()) {

            this.gameState3 = getTutorial(mapId);

            if (this.gameState3 != null) {
                // tutorial puzzles are played read-only
                this.isReadOnly = true;

                // Tutorial flag bit 0x01 sets busy3, which later disables item 245.
                this.busy3 = (this.gameState3.flags & 0x01) != 0;
                this.demoMode = true;

                // flag 0x20: the first clue group starts as empty lines, one per column
                if ((this.gameState3.flags & 0x20) != 0) {
                    // changeCount is bumped because the first clue line is swapped out. The new
                    // line has one run per board column, each run with no letters, and no bars;
                    // for example, a board 10 wide gets 10 empty runs.
                    this.gameState2.changeCount++;

                    final ClueLine line = new ClueLine();
                    gameState2.lines[0] = line;
                    line.count = gameState2.width;
                    line.runs = new WordRun[line.count];
                    for (int i = 0; i < line.runs.length; i++) {
                        WordRun line1 = line.runs[i] = new WordRun();
                        line1.letters = new CellLetter[0];
                    }
                    line.bars = new BarPanel[0];
                }
            }
        }

        // Only standard puzzles report a size as the level; all others use 0.
        currentLevel = gameState.isStandard() ? gameState.getSize() : 0;
        lastSaveTime2 = System.currentTimeMillis();

        loadDisplayMetrics();

        // Fixed pixel limits for locked headers, resize area and margins, read once from dimension
        // resources.
        this.zoomLevel2 = getResources().getDimension(R.dimen.min_locked_cell);
        dragDistance = getResources().getDimension(R.dimen.max_locked_cell);
        scrollY2 = getResources().getDimension(R.dimen.base_coord_text_sz);
        dragStartX = getResources().getDimension(R.dimen.locked_hdr_resize_area);
        sideMargin = getResources().getDimension(R.dimen.act_bar_sz);
        dragStartY = getResources().getDimension(R.dimen.auto_scroll_area);
        panelAlpha = getResources().getDimension(R.dimen.mini_statusbar_h);

        // Stored cell sizes default to 0, which the next check treats as invalid.
        this.colorLayers[1].cellSize = UApp.instance.getPrefs().getFloat("lockhdr_cell_x", 0);
        this.colorLayers[0].cellSize = UApp.instance.getPrefs().getFloat("lockhdr_cell_y", 0);

        // A fallback is used when the screen is read-only or either stored size is non-positive or
        // NaN. Both axes then get the default size, halved in tutorials: a default of 40px becomes
        // 20px.
        if (this.isReadOnly || this.colorLayers[1].cellSize <= 0 || Float.isNaN(this.colorLayers[1].cellSize) || this.colorLayers[0].cellSize <= 0 || Float.isNaN(this.colorLayers[0].cellSize)) {

            final float mul = this.isReadOnly ? 0.5f : 1.0f;
            this.colorLayers[1].cellSize = this.colorLayers[0].cellSize = getResources().getDimension(R.dimen.locked_hdr_def_sz) * mul;
        }

        // Inflates the layout; every findViewById below depends on this call having run first.
        setupContent(R.layout.activity_game, false, false, false, false, 0, false, null);

        activeToolIndex = 1;

        // An empty or missing stored theme falls back to the first built-in entry; otherwise the
        // stored string is parsed.
        final String backupTheme = UApp.instance.getPrefString("THEME_DAY", null);
        if (MathUtil.isNullOrEmpty(backupTheme)) {
            backupBoard.assign(boardThemes[0], true);
        } else {
            backupBoard.parse(backupTheme);
        }
        final String activeTheme = UApp.instance.getPrefString("THEME_NIGHT", null);
        if (MathUtil.isNullOrEmpty(activeTheme)) {
            nightTheme.assign(boardPalettes[0], true);
        } else {
            nightTheme.parse(activeTheme);
        }

        // move the old background setting into the day theme
        final int OLD_THEME_KEY_DAY = UApp.instance.getPrefInt(-1, "theme_BACK");
        if (OLD_THEME_KEY_DAY != -1) {
            backupBoard.background = OLD_THEME_KEY_DAY;
            saveTheme(true);
            UApp.instance.removePref("theme_BACK");
        }

        this.nightMode = UApp.instance.getPrefBoolean("NIGHT", false);
        // The active theme is chosen before applyTheme so that the correct palette is applied.
        boardState = nightMode ? nightTheme : backupBoard;

        applyTheme(false);
        cachedTypeface = UApp.instance.getTypeface(this);

        adContainer = (RelativeLayout) findViewById(R.id.game_holder);
        // The board view is created inside game_holder before applyGameState, which needs the
        // view.
        boardView = new BoardTouchHandler(this, this, adContainer);
        boardView.createView();

        applyGameState();

        this.isActive = UApp.instance.getActiveState();

        rootView = findViewById(R.id.root);
        UApp.setupRoot(rootView, true);
        mainLayout = (RelativeLayout) findViewById(R.id.game_and_tb_and_menus);
        contentLayout = (LinearLayout) findViewById(R.id.game_and_tb);
        bottomBar2 = (LinearLayout) findViewById(R.id.expandedHolder);
        swipeLayout = (LinearLayoutSwipe) findViewById(R.id.barsHolder);
        rightSwipeLayout = (LinearLayoutSwipe) findViewById(R.id.collapsedBar);
        footerLayout = (LinearLayout) findViewById(R.id.collapsingAniHolder);

        // The bar holders are kept from taking focus.
        bottomBar2.setFocusable(false);
        swipeLayout.setFocusable(false);

        bottomBar3 = (LinearLayout) findViewById(R.id.progrHolder);
        progressBar = (ProgrBarRRect) findViewById(R.id.progrPuz);
        // A back color of 0 leaves only the tiled bitmap drawn by each bar.
        this.progressBar.backColor = 0;
        this.progressBar.setTileBmp(R.drawable.progr);
        progressBar2 = (ProgrBarRRect) findViewById(R.id.progrArmor);
        this.progressBar2.backColor = 0;
        this.progressBar2.setTileBmp(R.drawable.progr_armor);

        this.dialogLayout = (RelativeLayout) findViewById(R.id.barsRel);

        this.progressText = (TextView) findViewById(R.id.progrBadge);
        this.progressText.setTypeface(cachedTypeface);
        // Width of the widest expected badge text "99%" plus horizontal padding, rounded by adding
        // 0.5 before the int cast; 30.2 + 8 + 8 = 46.2 becomes 46. Setting it as the minimum keeps
        // the badge from resizing as the percentage grows.
        this.labelMinWidth = (int) (this.progressText.getPaint().measureText("99%") + this.progressText.getPaddingLeft() + this.progressText.getPaddingRight() + 0.5f);
        this.progressText.setMinWidth(this.labelMinWidth);


        this.overlay = findViewById(R.id.layerBtnBack);
        this.overlay.setOnClickListener(new GameClickListener(this, 11));


        this.mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        this.bottomToolbar3 = (Toolbar) findViewById(R.id.tbMenu);
        this.bottomToolbar = (Toolbar) findViewById(R.id.tbBlocks);
        this.leftToolbar = (Toolbar) findViewById(R.id.menuDots1);
        this.bottomToolbar2 = (Toolbar) findViewById(R.id.menuDrawTools1);
        this.leftToolbar2 = (Toolbar) findViewById(R.id.menuDots2);
        this.bottomRightToolbar = (Toolbar) findViewById(R.id.menuDrawTools2);
        this.extraToolbar = (Toolbar) findViewById(R.id.menuEdTbZen);
        this.centerToolbar = (Toolbar) findViewById(R.id.menuEdTbTrash);
        this.bottomBar4 = (Toolbar) findViewById(R.id.menuEdTbConfirm);
        this.bottomToolbar4 = (Toolbar) findViewById(R.id.tbInventory);
        this.bottomToolbar5 = (Toolbar) findViewById(R.id.tbInventory2);
        this.customToolbar = (Toolbar) findViewById(R.id.tbQuickbar);

        this.anchorView = findViewById(R.id.miniSBHolder);
        this.titleText = (TextView) findViewById(R.id.miniSBTimeText);
        this.batteryBar = (ProgrBarBattery) findViewById(R.id.miniSBBattery);
        this.batteryText = (TextView) findViewById(R.id.miniSBBatteryText);

        // Per-toolbar limits. Only extraToolbar and centerToolbar accept drops and edits, and
        // centerToolbar also acts as the trash target.
        this.bottomToolbar3.setReversedGravity(true);
        this.bottomToolbar3.setMinCells(1, 1);
        this.bottomToolbar3.setMaxElements(8, 0, false);

        this.bottomToolbar.setMinCells(1, 1);

        this.leftToolbar.setMaxElements(6, 3, false);
        this.leftToolbar.setMinCells(1, 1);
        this.bottomToolbar2.setMinCells(1, 1);

        this.extraToolbar.setMinCells(8, 1);
        this.extraToolbar.setAutoFitItems(true);
        this.extraToolbar.dropEnabled = true;
        this.extraToolbar.editable = true;
        this.extraToolbar.showDropMarker = false;

        this.centerToolbar.setMaxElements(8, 0, false);
        this.centerToolbar.setMinCells(8, 1);
        this.centerToolbar.setAutoFitItems(true);
        this.centerToolbar.dropEnabled = true;
        this.centerToolbar.editable = true;
        this.centerToolbar.showDropMarker = false;
        this.centerToolbar.setTrash(true);

        // The quick bar holds clones, accepts at most 7 dropped items, and starts a drag after
        // 12dp, converted to pixels through density.
        this.customToolbar.setClones(true);
        this.customToolbar.setMaxDropElements(7);
        this.customToolbar.setDragTreshold(12 * this.density);
        if ((this.customToolbar.dragController = this.animator) == null) {
            this.customToolbar.dragActive = false;
        }

        // Each toolbar gets a distinct home id, and customToolbar uses 100.
        this.mainToolbar.setHomeOptions(1, false, false);
        this.bottomToolbar3.setHomeOptions(2, false, false);
        this.bottomToolbar.setHomeOptions(3, true, true);
        this.leftToolbar.setHomeOptions(4, true, true);
        this.bottomToolbar2.setHomeOptions(6, true, true);
        this.extraToolbar.setHomeOptions(8, true, false);
        this.centerToolbar.setHomeOptions(9, false, false);
        this.customToolbar.setHomeOptions(100, false, false);

        // Only these eight toolbars are registered; the two inventory bars and the secondary menu
        // bars are configured or held separately.
        registerToolbar(this.mainToolbar);
        registerToolbar(this.bottomToolbar3);
        registerToolbar(this.bottomToolbar);
        registerToolbar(this.leftToolbar);
        registerToolbar(this.bottomToolbar2);
        registerToolbar(this.extraToolbar);
        registerToolbar(this.centerToolbar);
        registerToolbar(this.customToolbar);

        final boolean bigScreen = UApp.instance.getScreenWidthDp() >= 360;

        this.selectedRow = bigScreen ? 15 : 12;
        this.itemPadding = bigScreen ? 14 : 11;

        // Converts the icon size to dp, adds selectedRow dp, and converts back to pixels; a 48px
        // icon at density 2 gives (24 + 15) × 2 = 78px.
        final int itmMaxSize = (int) ((getResources().getDimension(R.dimen.tb_ico_sz) / this.density + this.selectedRow) * this.density);

        this.bottomToolbar4.setItemHeight(itmMaxSize);
        this.bottomToolbar4.setMaxElements(8, 0, true);
        this.bottomToolbar4.setMinCells(1, 1);

        this.bottomToolbar5.setItemHeight(itmMaxSize);
        this.bottomToolbar5.setMaxElements(8, 0, true);
        this.bottomToolbar5.setMinCells(1, 1);

        // create the views of all items usable in this mode: scope 3 always, 2 only in the editor, 1 only in play
        final TreeMap map = this.clueMap;
        // Scope 3 items are created in every mode, scope 2 only in the editor, and scope 1 only in
        // play; every other item gets no view and cannot be found by id later.
        for (int i1 = 0; i1 < toolbarGroups.length; i1++) {
            final PairTable group = toolbarGroups[i1];
            final ItemRules[] items = (ItemRules[]) group.items;
            for (int j = 0; j < items.length; j++) {
                final ItemRules thekey = items[j];

                if (!(thekey.scope == 3 || (this.editMode && thekey.scope == 2) || (!this.editMode && thekey.scope == 1))) {
                    continue;
                }

                final View to = createViewForDesc(thekey, true);
                final int uniqueKey = thekey.id;
                // A zero or repeated id reports an error and ends onCreate at once, leaving the
                // rest of the screen unconfigured.
                if (uniqueKey == 0 || map.get(uniqueKey) != null) {
                    Check.error("non unique toolbar item id: " + uniqueKey);
                    return;
                }
                map.put(uniqueKey, to);
                this.cache.put(to, uniqueKey);
            }
        }

        // Tutorials always use the default layout; otherwise the saved custom toolbar is tried
        // first, and rebuildToolbars runs only if restoring fails.
        final boolean customSet;
        if (this.isReadOnly) {
            customSet = false;
        } else {
            customSet = restoreCustomToolbar();
        }
        if (!customSet) {
            rebuildToolbars(false);
        }

        // Items are fetched by the ids registered in clueMap. Ids that exist only in play, such as
        // 110 and 115, are fetched only outside the editor.
        menuItem = findToolbarItem(105);
        if (!this.editMode) {
            checkItem2 = findToolbarItem(110);
            undoItem = findToolbarItem(115);
        }
        checkItem6 = findToolbarItem(120);
        clearItem5 = findToolbarItem(130);
        hintItem = findToolbarItem(145);
        redoItem = findToolbarItem(150);

        anchorItem = findToolbarItem(170);

        closeItem = findToolbarItem(205);
        clearItem = findToolbarItem(207);

        fillItem = findToolbarItem(305);
        hintItem2 = findToolbarItem(310);
        if (!this.editMode) {
            checkItem4 = findToolbarItem(405);
            hintItem3 = findToolbarItem(410);
            eraserItem = findToolbarItem(415);
            settingsItem = findToolbarItem(420);
            shareItem = findToolbarItem(425);
            aboutItem = findToolbarItem(430);
            clearItem2 = findToolbarItem(435);
            checkItem3 = findToolbarItem(440);
            checkItem5 = findToolbarItem(445);
            this.bottomToolbarA = findToolbarItem(450);
            this.colorItemFour = findToolbarItem(455);
            this.colorItemThree = findToolbarItem(460);
            this.cursorToolItem = findToolbarItem(230);

            // manually created buttons
            ToolDesc desc = (ToolDesc) Game2.toolDescs.get(4);
            this.clearItem3 = createItemView(desc.iconId, false);
            this.clearItem3.setOnClickListener(new GameClickListener(this, 16));
            this.clearItem3.setUserInd(desc.id);
            this.clearItem3.setOnLongClickListener(this.hintTask);

            (this.pinToggleItem = new ToolbarItem(this)).setHalfTransparent(true);
            this.pinToggleItem.setOnClickListener(new GameClickListener(this, 20));

            (this.clearItem4 = new ToolbarItem(this)).setImageResource(R.drawable.itg_heavy);
            this.clearItem4.setOnClickListener(new GameClickListener(this, 21));

            (this.colorItem = new ToolbarItem(this)).setImageResource(R.drawable.itg_armor);
            this.colorItem.setOnClickListener(new GameClickListener(this, 25));

            (this.listItem = new ToolbarItem(this)).setImageResource(R.drawable.itg_food);
            this.listItem.setOnClickListener(new GameClickListener(this, 27));

            (this.optionsItem = new ToolbarItem(this)).setImageResource(R.drawable.ic_delete_blk);
            this.optionsItem.setHalfTransparent(true);
            this.optionsItem.setOnClickListener(new GameClickListener(this, 29));

            // These three items come from the layout itself, not from clueMap.
            this.pencilItem = (ToolbarItem) findViewById(R.id.itmConv2Block);
            this.checkItem7 = (ToolbarItem) findViewById(R.id.itmConv2Cross);
            this.fillItem2 = (ToolbarItem) findViewById(R.id.itmConv2Empty);
            this.menuToolItem = findToolbarItem(825);
            this.menuToolItem2 = findToolbarItem(835);
            this.cursorToolItem2 = findToolbarItem(232);
        }

        // Set when the tutorial has flag bit 0x01.
        if (this.busy3) {
            final ToolbarItem menu = findToolbarItem(245);
            menu.setEnabled(false);
        }

        this.fontItem = findToolbarItem(805);
        this.eraseItem = findToolbarItem(810);
        this.bonusItem = findToolbarItem(815);

        this.adButton = findToolbarItem(830);

        // Index 7 is assigned before index 5, and slot 6 is assigned only in the editor.
        this.toolbarItems[0] = findToolbarItem(135);
        this.toolbarItems[1] = findToolbarItem(605);
        this.toolbarItems[2] = findToolbarItem(610);
        this.toolbarItems[3] = findToolbarItem(615);
        this.toolbarItems[4] = findToolbarItem(620);
        this.toolbarItems[7] = findToolbarItem(625);
        this.toolbarItems[5] = findToolbarItem(630);
        if (this.editMode) {
            this.toolbarItems[6] = findToolbarItem(635);
        }

        // Captures each slot's bitmap id now, while the items still show their initial icons.
        for (int armorIdx = 0; armorIdx < 8; armorIdx++) {
            this.cellBuffer[armorIdx] = this.toolbarItems[armorIdx] == null ? 0 : this.toolbarItems[armorIdx].getBitmapId();
        }

        this.menuItem2 = (ToolbarItem) findViewById(R.id.itmPreserve);

        // In play, the cursor item shows two text bars: a left-aligned hint count, and a
        // right-aligned count in the red hint color with a different size.
        if (this.editMode) {
            fillItem.setImageResource(R.drawable.ic_set_auto_ed);
        } else {
            cursorToolItem.setBarTypeface(cachedTypeface, 0);
            cursorToolItem.setBarTextSize(0, getResources().getDimension(R.dimen.text_hint_count_sz));
            cursorToolItem.setBarTextAlign(0, Paint.Align.LEFT);

            cursorToolItem.setBarTypeface(cachedTypeface, 1);
            cursorToolItem.setBarTextSize(1, getResources().getDimension(R.dimen.text_hint_count2_sz));
            cursorToolItem.setBarTextAlign(1, Paint.Align.RIGHT);
            cursorToolItem.setBarColor(1, getResources().getColor(R.color.extra_hint_red_text), false);
        }

        // draw modes and tools: fixed for tutorials, otherwise the last used ones
        if (this.isReadOnly) {
            int value = 2;
            this.defaultMode = value;
            this.currentMode2 = value;
            this.cursorY2 = 4;
            this.gridPadding = value;
            this.lastNormalTool = value;
            this.bottomSlotIndex = value;
            this.colOffset = value;

        } else {

            // Preferences store indices into ModeTables.modes(18), and the table entry becomes the
            // mode. The default index is 0 in the editor and 1 in play, and "mode_draw_sm"
            // defaults to index 3.
            int lastUsedValue = this.editMode ? 0 : 1;
            this.currentMode2 = ModeTables.modes(18)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "mode_draw_ed" : "mode_draw")];

            this.defaultMode = ModeTables.modes(18)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "MODE_DRAW_LASTFILL_ED" : "MODE_DRAW_LASTFILL")];

            lastUsedValue = 3;
            this.cursorY2 = ModeTables.modes(18)[UApp.instance.getPrefInt(lastUsedValue, "mode_draw_sm")];
            // Modes 6 and 7 are not restored as the current or default fill mode; both fall back
            // to 1.
            if (this.currentMode2 == 6 || this.currentMode2 == 7) {
                this.currentMode2 = 1;
            }
            if (this.defaultMode == 6 || this.defaultMode == 7) {
                this.defaultMode = 1;
            }


            // Tool preferences are indices into ModeTables.tools(), with default index 2 in the
            // editor and 1 in play.
            lastUsedValue = editMode ? 2 : 1;
            this.colOffset = ModeTables.tools()[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_ED" : "DRAW_TOOL")];

            this.bottomSlotIndex = ModeTables.tools()[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM")];

            // The default here is the index of bottomSlotIndex, so with no stored value
            // lastNormalTool matches the small-slot tool.
            this.lastNormalTool = ModeTables.tools()[UApp.instance.getPrefInt(ModeTables.indexOf(this.bottomSlotIndex), this.editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM")];

            this.gridPadding = ModeTables.tools()[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_LASTDRAW_ED" : "DRAW_TOOL_LASTDRAW")];

            // Tool 1 is never kept as the last normal tool; it is replaced by 2.
            if (this.lastNormalTool == 1) {
                this.lastNormalTool = 2;
            }
        }

        // -1 marks a quick bar position that was never stored.
        this.floatingX = UApp.instance.getPrefInt(-1, "QUICKBAR_X");
        this.cellIndex = UApp.instance.getPrefInt(-1, "QUICKBAR_Y");
        for (int i1 = 0; i1 < this.colorsLists.length; i1++) {
            this.colorsLists[i1] = new ArrayList();
        }

        // Runs after modes and tools are set, so settings read here see the restored values.
        readSettings();

        boolean loaded;
        boolean needsReset;
        // The editor, multi puzzles and tutorials never load saved progress, and only normal play
        // with a failed load sets needsReset.
        if (this.editMode) {
            resetBoardState(false);
            boardView.isEditing = true;
            loaded = false;
            needsReset = false;
        } else if (this.gameState.isMulti()) {
            for (BarPanel bp : this.gameState2.panels) {
                // A first state of 0 is applied as -1; any other first state is applied as it is.
                bp.setState((byte) (bp.firstState == 0 ? -1 : bp.firstState), false, false);
            }

            this.animating = true;
            this.gameLoaded = true;
            resetPuzzle();
            boardView.isEditing = true;
            findViewById(R.id.frame_open_complete).setVisibility(View.VISIBLE);
            loaded = false;
            needsReset = false;

        } else if (!this.isReadOnly) {

            // the saved instance state is used only if it belongs to this puzzle
            boolean isSameState = restored && !MathUtil.isNullOrEmpty(savedInstanceState.getString("com.mimeno.jcross.saveinst_vpath")) &&
                    MathUtil.equalsOrBothEmpty(savedInstanceState.getString("com.mimeno.jcross.saveinst_vpath"), mapId);

            byte[] directData = null;
            if (isSameState) {
                directData = savedInstanceState.getByteArray("com.mimeno.jcross.saveinst_blob");

                // A non-standard puzzle restored from the blob gets type bits 1 before loading.
                if (directData != null && !this.gameState.isStandard()) {
                    this.gameState.setTypeBits(1);
                }
            }

            // A failed load leaves a reset board with needsReset set, which later triggers
            // suggestFillTrivial.
            loaded = loadGame(directData);
            if (loaded) {
                resetPuzzle();
                needsReset = false;
            } else {
                resetBoardState(true);
                boardView.isEditing = true;
                needsReset = true;
            }
        } else {
            resetBoardState(false);
            boardView.isEditing = true;
            loaded = false;
            needsReset = false;
        }

        // For library and new blank puzzles, both counters start at historyIndex after loading.
        // For boards taken from the editor blob or a bitmap they are -1.
        this.carries = !isExternal && !imported ? this.historyIndex : -1;
        this.allowFinish = this.isHintMode();
        this.filledList = !isExternal && !imported ? this.historyIndex : -1;

        // 2 means hints are unavailable or the puzzle is not playable; otherwise 1 marks an
        // already solved board and 0 an unsolved one.
        if (!isHintAllowed()) {
            colorMode2 = 2;
        } else if (!Game2.isPlayableGame(this.gameState, true)) {
            colorMode2 = 2;
        } else {
            colorMode2 = isSolved(false) ? 1 : 0;
        }

        // Only bitmap imports open this dialog at start.
        if (imported) {
            updateHintDialog(true);
        }

        this.puzzleId = "pref0x1991aa99";
        this.puzzleName2 = "pref0x249b933a";

        // keep the locked header cell sizes within their limits
        for (int i1 = 0; i1 < 2; i1++) {
            final BarState lockBar = this.colorLayers[i1];

            lockBar.cellSize = Float.isNaN(lockBar.cellSize) ? this.zoomLevel2 : MathUtil.clampFloat(lockBar.cellSize, this.zoomLevel2, dragDistance);

            final int vecCount = this.gameState2.axis(i1).count;
            if (vecCount > 0) {
                final float minimal = dragStartX / vecCount;
                if (lockBar.cellSize < minimal) {
                    lockBar.cellSize = minimal;
                }
            }

            // A zero total is derived from cell size times count: 15 × 20 gives 300.
            if (lockBar.totalSize == 0) {
                lockBar.totalSize = lockBar.cellSize * vecCount;
            }
        }

        // The argument is true whenever no saved game was loaded.
        setupColorBar(!loaded);

        // The listener is cleared outside extra mode, so item 120 has no long-click action there.
        if (this.gameState2.extraMode) {
            checkItem6.setOnLongClickListener(new ToolbarLongClickListener(this, 4));
        } else {
            checkItem6.setOnLongClickListener(null);
        }

        updateEraseIcon();

        if (this.gameState2.extraMode) {
            updateDoneMarks(true);
        }

        if (this.editMode) {
            setupBackBar();
        }

        // Runs after the locked header sizes are final, because the scale depends on them.
        this.boardView.updateScale();

        updateToolbarState2();
        refreshToolbarSelection(false);
        updateToolbarSelection();

        final int defaultCursorIcon = this.cursorModeOn ? R.drawable.ic_cursor_on : R.drawable.ic_cursor;

        this.closeItem.setImageResource(defaultCursorIcon);
        setupListeners();

        // Tutorials start their step unless the puzzle is multi. In normal play the rules are
        // shown once, tracked by "guide_shown", and a later start marks isCompleted instead.
        if (!this.editMode) {
            if (this.isReadOnly) {
                if (!this.gameState.isMulti()) {
                    applyTutorialStep(false);
                }
            } else if (!this.gameState.isMulti()) {
                // show the rules the first time only
                if (!UApp.instance.getPrefBoolean("guide_shown", false)) {
                    UApp.instance.setPrefBoolean("guide_shown", true);
                    showGameRules(true);
                } else {
                    this.isCompleted = true;
                }
                showEraserHint();

                if (needsReset) {
                    suggestFillTrivial();
                }
            }
        }

        this.sessionStartMs = System.currentTimeMillis();

        if (!this.editMode && !this.isReadOnly) {
            // The 5s task runs only in normal play, while the 1s task is posted in every mode.
            getHandler().postDelayed(new ListAdapterHolder(8, this, mapId, false), 5000);
        }

        getHandler().postDelayed(new ActionTask(this, 5), 1000);

        if (!this.isReadOnly) {
            // Each milestone at 18, 42, 174, 726 and 2166 hours after the first start is reported
            // with 1, 2, 7, 30 and 90 when elapsed has passed it and LAST_STAT_TIME is still below
            // it. With elapsed 50h and a last stat of 20h, only the 42h check passes, giving
            // saveDayStats(2, …). Several checks can pass together, and a start time of 0 skips
            // them all.
            final long startTime = UApp.instance.getPrefLong("FIRST_START_TIME");
            if (startTime != 0) {
                // report each usage milestone once, when it is passed for the first time
                final long elapsed = System.currentTimeMillis() - startTime;
                final long lastStat = UApp.instance.getPrefLong("LAST_STAT_TIME");

                if (elapsed >= 18L * 60 * 60 * 1000 && lastStat < 18L * 60 * 60 * 1000) {
                    saveDayStats(1, elapsed);
                }

                if (elapsed >= 42L * 60 * 60 * 1000 && lastStat < 42L * 60 * 60 * 1000) {
                    saveDayStats(2, elapsed);
                }

                if (elapsed >= 174L * 60 * 60 * 1000 && lastStat < 174L * 60 * 60 * 1000) {
                    saveDayStats(7, elapsed);
                }

                if (elapsed >= 726L * 60 * 60 * 1000 && lastStat < 726L * 60 * 60 * 1000) {
                    saveDayStats(30, elapsed);
                }

                if (elapsed >= 2166L * 60 * 60 * 1000 && lastStat < 2166L * 60 * 60 * 1000) {
                    saveDayStats(90, elapsed);
                }
            }
        }
    }

}
