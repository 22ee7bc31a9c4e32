/*
 * Holds the state of an Android game screen as one activity class that extends BaseActivity and
 * declares only fields with their starting values. Most fields are public and mutable, so any code
 * given this activity reads and writes the same flags, counters, views and toolbar references
 * directly. Several final fields build helper objects (click listeners, action tasks, handlers,
 * callbacks and an indexed task), and each is handed this activity plus an integer code, which
 * ties them all to this shared state. Static arrays hold tables common to every instance, while
 * the per-instance arrays and collections start empty or at fixed sizes.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.ProgrBarBattery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.TreeMap;
import unnamed.ActionTask;
import unnamed.AdState;
import unnamed.BaseActivity;
import unnamed.Board;
import unnamed.BoardAnimator;
import unnamed.BottomDialog;
import unnamed.CellSlot;
import unnamed.GameCallback;
import unnamed.GameClickListener;
import unnamed.GameHandler;
import unnamed.GameState;
import unnamed.HintResult;
import unnamed.HintStrategy;
import unnamed.IndexedTask;
import unnamed.MultiRoleAdapter;
import unnamed.PairList;
import unnamed.ParticleType;
import unnamed.PuzzleGame;
import unnamed.ToolbarEditSession;
import unnamed.UnlockContext;

public class GameActivity extends BaseActivity {
    /**
     * Five entries in strictly descending order, from 150 down to 110. ZOOM_LEVELS_ALT below
     * repeats its first four entries, so an index valid for the shorter table is also valid here
     * and yields the same value.
     */
    public static final int[] ZOOM_LEVELS = {150, 145, 135, 120, 110};
    public static final int[] ZOOM_LEVELS_ALT = {150, 145, 135, 120};
    /**
     * shortZoomLevels below holds the first and last entries of this three-entry table (310 and
     * 120) and drops the middle 110.
     */
    public static final int[] hintDelays = {310, 110, 120};
    public static final int[] shortZoomLevels = {310, 120};
    /**
     * These static tables are shared by every instance. Being final, each reference is fixed once
     * the class is initialized, though the contents of each array stay writable.
     */
    public static final PairList[] pairTables;
    public static final String[] backgroundFiles;
    public static final float[] backgroundScales;
    public static final int[] backgroundOrder;
    public static final int[] blockDrawableIds;
    public static final boolean[] blockEnabled;
    /**
     * Its length sizes particleLists further down, giving one list slot per particle type.
     */
    public static final ParticleType[] PARTICLE_TYPES;
    /**
     * Fields without an initializer take Java defaults: false for booleans, 0 or 0.0 for numbers
     * and null for references. So every view, toolbar item, Toolbar and array field here is null
     * until something assigns it.
     */
    public boolean isStarted;
    public boolean isPaused;
    public float boardOffsetX;
    public boolean toolbarsCreated;
    public boolean soundEnabled;
    public int solvedCount;
    public int selectedColorIndex;
    public boolean isResumed;
    public boolean isFinished;
    public float boardOffsetY;
    /**
     * ToolbarItem, Toolbar and ProgrBarRRect are neither imported nor qualified, so they resolve
     * to types in this class's own package, com.mimeno.jcross.
     */
    public ToolbarItem undoItem;
    public boolean vibrationEnabled;
    public float batteryLevel;
    public boolean hintShown;
    public int cellSize;
    public float minScale;
    public ToolbarItem redoItem;
    public boolean autoCrossEnabled;
    public long startTime;
    public boolean hintActive;
    public boolean isSolved;
    public float maxScale;
    public ToolbarItem clearItem;
    public boolean highlightEnabled;
    public long pauseTime;
    public boolean hintPending;
    public GameState gameState;
    public boolean isEditMode;
    public float dragStartX;
    public ToolbarItem clearAllItem;
    public boolean showTimer;
    public int mistakeCount;
    public boolean particlesEnabled;
    public boolean isLoaded;
    public boolean isDirty;
    public BoardAnimator boardView;
    public LinearLayout bottomBar;
    public boolean showBattery;
    public int maxMistakes;
    public boolean particlesRunning;
    public int themeIndex;
    public boolean isSaving;
    public View rootView;
    public RelativeLayout colorBarHolder;
    public boolean showClock;
    public boolean isCelebrating;
    public boolean adShown;
    /**
     * volatile makes a write to either typeface visible to reads on other threads without locking.
     * It does not make a check-then-assign sequence on them atomic.
     */
    public volatile Typeface numberTypeface;
    public boolean isLocked;
    public RelativeLayout mainLayout;
    public ToolbarItem fillItem;
    public boolean fullScreen;
    public UnlockContext unlockContext;
    public boolean isZooming;
    public LinearLayout bottomBar2;
    public ToolbarItem checkItem;
    public boolean keepScreenOn;
    public long adLoadTime;
    public volatile Typeface boldTypeface;
    public boolean isScrolling;
    public RelativeLayout boardLayout;
    public ToolbarItem hintItem;
    public long lastSaveTime;
    public boolean adLoaded;
    public boolean isDragging;
    public LinearLayout bottomBar3;
    public ToolbarItem hintItem2;
    public int toolbarHeight;
    public boolean adFailed;
    public boolean isFlinging;
    public LinearLayoutSwipe topSwipeLayout;
    public ToolbarItem markItem;
    public int toolbarWidth;
    public boolean rewardGranted;
    public boolean isNightMode;
    public boolean isSelecting;
    public LinearLayoutSwipe bottomSwipeLayout;
    public ToolbarItem crossItem;
    public long lastTickTime;
    public long rewardTime;
    public boolean isLandscape;
    public boolean isLongPress;
    public LinearLayout contentLayout;
    public ToolbarItem dotItem;
    public PorterDuffColorFilter[] colorFilters;
    public boolean isTablet;
    public boolean isMultiTouch;
    public LinearLayout footerLayout;
    public ToolbarItem penItem;
    public boolean useCustomFont;
    public boolean isDrawingLine;
    public ProgrBarRRect progressBar;
    public ToolbarItem eraserItem;
    public int colorCount;
    public int orientation;
    public boolean lineLocked;
    public ProgrBarRRect progressBar2;
    public ToolbarItem zoomInItem;
    public int currentColor;
    public ToolbarItem settingsItem;
    public boolean showHints;
    public boolean lineHorizontal;
    public RelativeLayout progressLayout;
    public ToolbarItem zoomOutItem;
    public boolean colorsChanged;
    public ToolbarItem menuItem;
    public int screenWidth;
    public boolean lineVertical;
    public TextView progressText;
    public ToolbarItem fitItem;
    public int colorIndex;
    public boolean menuOpen;
    public BottomDialog bottomDialog;
    public int screenHeight;
    public boolean touchMoved;
    public int progressValue;
    public ToolbarItem lockItem;
    public boolean paletteVisible;
    public ToolbarEditSession toolbarEditSession;
    public boolean touchCanceled;
    public ToolbarItem pauseItem;
    public boolean paletteExpanded;
    public long menuOpenTime;
    public Bitmap backgroundBitmap;
    public boolean gestureStarted;
    public ToolbarItem resumeItem;
    public boolean toolbarEditing;
    public int backgroundIndex;
    public boolean panStarted;
    public ToolbarItem soundItem;
    public boolean toolbarChanged;
    public boolean helpShown;
    public boolean autoSaveEnabled;
    public boolean pinchStarted;
    public Toolbar mainToolbar;
    public ToolbarItem vibrationItem;
    public int toolbarMode;
    public boolean saveScheduled;
    public boolean cellHighlighted;
    public Toolbar leftToolbar;
    public ToolbarItem themeItem;
    public HintResult firstHintResult;
    public ArrayList hintList;
    public MultiRoleAdapter roleAdapter;
    public boolean rowHighlighted;
    public Toolbar bottomToolbar;
    public ToolbarItem solveItem;
    public HintResult secondHintResult;
    public double[][] hintMatrix;
    public PuzzleGame puzzleGame;
    public boolean columnHighlighted;
    public Toolbar bottomToolbarA;
    public ToolbarItem restartItem;
    public String puzzleName;
    public boolean numbersHighlighted;
    public Toolbar bottomToolbar2;
    public ToolbarItem exitItem;
    public int[] rowProgress;
    public int celebrationStep;
    public int puzzleId;
    public int touchPointerId;
    public Toolbar bottomToolbar4;
    public ToolbarItem nextItem;
    public int[] columnProgress;
    public boolean celebrationDone;
    public boolean touchInBoard;
    public Toolbar bottomToolbar5;
    public ToolbarItem prevItem;
    public boolean musicEnabled;
    public int[] colorProgress;
    public int celebrationFrames;
    public long puzzleTime;
    public boolean touchInNumbers;
    public Toolbar leftToolbar2;
    public ToolbarItem shareItem;
    public boolean musicPlaying;
    public int celebrationX;
    public int puzzleWidth;
    public Toolbar rightToolbar;
    public ToolbarItem infoItem;
    public boolean musicPrepared;
    public boolean hintsDirty;
    public int celebrationY;
    public int puzzleHeight;
    public boolean touchOnToolbar;
    public Toolbar rightToolbar2;
    public ToolbarItem paletteItem;
    public float musicVolume;
    public int hintRow;
    public int celebrationColor;
    public int puzzleColors;
    public Toolbar topToolbar;
    public ToolbarItem colorItem;
    public float musicFadeStep;
    public int hintColumn;
    public float celebrationScale;
    public int puzzleFlags;
    public Toolbar topToolbar2;
    public ToolbarItem moreItem;
    public float soundVolume;
    public float hintX;
    public float celebrationAlpha;
    public int puzzleState;
    public int touchCount;
    public ToolbarItem activeItem;
    public ToolbarItem editItem;
    public boolean batteryVisible;
    public float hintY;
    public float celebrationSpeed;
    public boolean puzzleSolved;
    public int touchCell;
    public ToolbarItem modeItem;
    public ToolbarItem addItem;
    public int batteryPercent;
    public float hintWidth;
    public float celebrationAngle;
    public int solveCount;
    public boolean touchHandled;
    public ToolbarItem fullscreenItem;
    public ToolbarItem removeItem;
    public long batteryUpdateTime;
    public float hintHeight;
    public float celebrationRadius;
    public boolean puzzleChanged;
    public long touchDownTime;
    public ToolbarItem toolItem;
    public ToolbarItem resetItem;
    public int clockHours;
    public float hintAlpha;
    public int particleCount;
    public boolean puzzleLoaded;
    public float touchDownX;
    public ToolbarItem helpItem;
    public int clockMinutes;
    public float hintScale;
    public int particleIndex;
    public boolean puzzleRestored;
    public float touchDownY;
    public ToolbarItem statsItem;
    public int timerSeconds;
    public boolean hintDialogShown;
    public boolean particlesVisible;
    public boolean puzzleSaved;
    public ToolbarItem optionsItem;
    public SeekBar zoomSeekBar;
    public int timerMinutes;
    public Dialog dialog;
    public int particleWidth;
    public boolean puzzleEdited;
    public float lastTouchX;
    public boolean toolbarVisible;
    public View toolbarShadow;
    public int timerHours;
    public boolean dialogShowing;
    public int particleHeight;
    public int puzzleVersion;
    public float lastTouchY;
    public boolean leftToolbarVisible;
    public View statusView;
    public int statusColor;
    public long dialogTime;
    public int particleColor;
    public boolean puzzleImported;
    public float touchDistance;
    public boolean bottomToolbarVisible;
    public TextView timerText;
    public int statusTextColor;
    public int particleShape;
    public boolean puzzleExported;
    public boolean rightToolbarVisible;
    public ProgrBarBattery batteryBar;
    public int statusBarHeight;
    public int particleSize;
    public boolean puzzleShared;
    public float pinchStartDistance;
    public boolean topToolbarVisible;
    public TextView clockText;
    public boolean statusVisible;
    public int particleDelay;
    public boolean puzzleRated;
    public float pinchStartScale;
    public Toolbar floatingToolbar;
    public boolean statusDirty;
    public int particleLife;
    public boolean puzzleBookmarked;
    public float pinchCenterX;
    public int particleSpeed;
    public boolean showNumbers;
    public float pinchCenterY;
    public boolean toolbarAnimating;
    public boolean lightsOn;
    public String puzzlePath;
    public boolean showGrid;
    public float boardScrollX;
    public int toolbarPosition;
    public boolean lightsAnimating;
    public String puzzleTitle;
    public boolean showCrosses;
    public float boardScrollY;
    public int toolbarOffset;
    public boolean eraserHidden;
    public AdState adState;
    /**
     * Both objects are built with the no-argument GameState constructor, unlike the preset tables
     * below, which pass an int array. Being final, these two objects are never replaced; only
     * their contents can change.
     */
    public final GameState currentGameState = new GameState();
    public final GameState undoGameState = new GameState();
    /**
     * Starts at 1.0F, and is volatile for the same cross-thread visibility reason as the typefaces
     * above.
     */
    public volatile float zoomScale = 1.0F;
    /**
     * Six presets, each built from a twelve-int array. Entries 0 to 5 and 10 to 11 are identical
     * in all six (0, 0, 0, 0, 1, 0, then 0, 0), and only entries 6 to 9 differ between presets.
     */
    public final GameState[] lightGameStates = {new GameState(new int[]{0, 0, 0, 0, 1, 0, -1, -462656, -12566464, -15198184, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -855310, -5515081, -9599084, -15198184, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -1, -1315861, -9539986, -12763843, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -1, -11529, -10539175, -14145496, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -1843011, -8294262, -13162689, -13162689, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -5457, -8577, -10335168, -15198184, 0, 0})};
    /**
     * Same array layout as lightGameStates and the same count of six, so an index that picks a
     * light preset also picks a dark one. Again only entries 6 to 9 vary.
     */
    public final GameState[] darkGameStates = {new GameState(new int[]{0, 0, 0, 0, 1, 0, -10263709, -11842741, -15198184, -15198184, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -14277082, -12369085, -7303024, -5921371, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -16777216, -16777216, -8355712, -8355712, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -10987432, -4025662, -15199464, -4025662, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -10326915, -11314038, -15198184, -3160685, 0, 0}),
            new GameState(new int[]{0, 0, 0, 0, 1, 0, -16119286, -15650026, -13915392, -2650328, 0, 0})};
    /**
     * A dedicated final monitor object. Because the reference never changes, every synchronized
     * block on it contends for the same lock.
     */
    public final Object lockObject = new Object();
    public float dimAmount = 0.5F;
    public int backgroundOpacity = 255;
    public int boardOpacity = 255;
    public final Board board = new Board();
    public int touchMode = 1;
    public int tapCount = 0;
    public long lastTapTime = 0L;
    public float touchScale = 1.0F;
    public boolean touchZooming = false;
    /**
     * Raw TreeMaps keep their keys in sorted order, so iterating them yields toolbars in key
     * order, while the HashMap gives no order. Because all three are raw, entries come back as
     * Object and need casts.
     */
    public final TreeMap toolbarsMap = new TreeMap<>();
    public final TreeMap toolbarsByName = new TreeMap<>();
    public final HashMap toolbarIndex = new HashMap<>();
    public boolean toolbarsLocked = false;
    /**
     * Both arrays are fixed at eight entries and start filled with null and 0 respectively. The
     * four side counts below start at zero.
     */
    public final ToolbarItem[] toolbarSlots = new ToolbarItem[8];
    public final int[] slotIndexes = new int[8];
    public int slotCountLeft = 0;
    public int slotCountRight = 0;
    public int slotCountTop = 0;
    public int slotCountBottom = 0;
    /**
     * A raw Stack, so pushes and pops are last-in first-out and popped values must be cast. It
     * starts empty.
     */
    public final Stack undoStack = new Stack<>();
    /**
     * Exactly two CellSlot objects, created up front so neither element is null.
     */
    public final CellSlot[] cellSlots = {new CellSlot(), new CellSlot()};
    public boolean musicLoading = false;
    /**
     * Null until a player is created, so any use before then must check for null.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * An array of raw ArrayLists with one slot per PARTICLE_TYPES entry. Static fields are
     * initialized before any instance exists, so the length is available here. Each slot still
     * starts null rather than holding an empty list.
     */
    public final ArrayList[] particleLists = new ArrayList[GameActivity.PARTICLE_TYPES.length];
    public int particleTypeIndex = 0;
    /**
     * -1 for both row and column cannot equal any index of 0 or above, so the first real cell
     * compared against them never matches by accident.
     */
    public int lastParticleRow = -1;
    public int lastParticleColumn = -1;
    public int particleTick = 0;
    public int particleTotal = 0;
    /**
     * Field initializers run in textual order during construction, so these helpers receive this
     * activity before the constructor body runs. The integer argument is the only difference among
     * same-class instances: GameClickListener gets 8, 9, 28 and 5, so the code, not the class,
     * separates their roles.
     */
    public final GameClickListener clickHandler = new GameClickListener(this, 8);
    public final GameClickListener longClickHandler = new GameClickListener(this, 9);
    /**
     * ActionTask instances in this class are told apart only by the codes 8, 12, 15, 16, 0 and 6.
     * In the same way, GameHandler uses 0 and 5, and GameCallback uses 4 and 0.
     */
    public final ActionTask updateTask = new ActionTask(this, 8);
    public final ActionTask hideToolbarTask = new ActionTask(this, 12);
    public final GameHandler boardHandler = new GameHandler(this, 0);
    /**
     * Three doubles, all 0.0 at start. hintIndex beside it starts at -1, which cannot be a valid
     * index into this or any array.
     */
    public final double[] hintWeights = new double[3];
    public int hintIndex = -1;
    public final ActionTask showHintTask = new ActionTask(this, 15);
    public final ActionTask hideHintTask = new ActionTask(this, 16);
    /**
     * Unlike the other helpers, IndexedTask takes its integer first and this activity second.
     */
    public final IndexedTask statusTask = new IndexedTask(16, this);
    public final GameHandler dialogHandler = new GameHandler(this, 5);
    public final GameClickListener menuClickHandler = new GameClickListener(this, 28);
    public final GameCallback zoomCallback = new GameCallback(this, 4);
    public boolean zoomChanging = false;
    /**
     * zoomIndex starts at -1, below every valid index of the zoom tables above, so no entry counts
     * as chosen until it is set.
     */
    public int zoomIndex = -1;
    public final HintStrategy hintStrategy = new HintStrategy();
    /**
     * saveInProgress and saveCount start at false and zero. saveTask and saveCallback below both
     * carry code 0, but they are different classes.
     */
    public boolean saveInProgress = false;
    public int saveCount = 0;
    public final ActionTask saveTask = new ActionTask(this, 0);
    public final GameCallback saveCallback = new GameCallback(this, 0);
    public boolean exitRequested = false;
    /**
     * pendingAction is null until set, so a caller must check for null before running it.
     */
    public Runnable pendingAction = null;
    public final ActionTask exitTask = new ActionTask(this, 6);
    public final GameClickListener exitClickHandler = new GameClickListener(this, 5);
    /**
     * Both lists start empty and are final, so the lists themselves are never replaced, only their
     * contents. Because they are raw, elements come back as Object.
     */
    public final ArrayList pendingActions = new ArrayList<>();
    public final ArrayList completedActions = new ArrayList<>();
}
