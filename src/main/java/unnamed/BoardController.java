package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DragLinearLayout;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.Collections;

public final class BoardController {

  public static final EffectSet[] frameSets;
  public static final EffectSet defaultFrame;
  public static final EffectSet altFlameSprite;
  public static final MoveContext effectConfig;
  public static final Util.Point[] directions;
  public boolean forceBit;
  public Actor lastActor;
  public Occupant pendingTarget;
  public boolean active;
  public int focusOffsetY;
  public Occupant hoverTarget;
  public boolean gameOver;
  public boolean autoMode;
  public int lightRadius;
  public boolean allyTurn;
  public float alphaLevel;
  public int bossIndex;
  public int shakeOffset;
  public int actionBudget;
  public int blinkPhase;
  public int rowCount;
  public float zoomTarget;
  public Occupant firstTarget;
  public Util.Point targetPoint;
  public Occupant hoverTile;
  public Actor relightActor;
  public boolean ended;
  public Actor selectedUnit;
  public ArrayList candidateList;
  public boolean finished;
    public int pendingDelay = 0;
  public Ability pendingSkill;
  public Item2 activeItem;
  public byte[] levelData;
  public int moveCount;
  public TileMap game;
  public Occupant currentAction;
  public int[] cellIds;
  public long elapsedTime;
  public byte[] cellData;
  public int pendingDamage;
  public boolean locked;
  public Context context;
  public int badgeOffset;
  public boolean auraActive;
  public DungameView view;
  public float shakeAmount;
  public boolean expanding;
  public float density;
  public boolean dragging;
  public int altTileId;
  public int width;
  public boolean awaitingInput;
  public int fadeAlpha;
  public int height;
  public int animStep;
  public Cell2[] cells;
  public boolean dirty;
  public byte[] occupancy;
  public boolean aiEnabled;
  public short[] cellFlags;
  public boolean isVibrating;
  public boolean busy;
  public boolean animating;
  public boolean blinkFlag;
  public Util.Point dragOffset;
  public boolean redrawPending;
  public int scrollX;
  public boolean cancelled;
  public int scrollY;
  public boolean enabled;
  public float camX;
  public boolean forced;
  public float camY;
  public int extendedVisionCells;
  public float camTargetX;
  public int frameCounter;
  public float camTargetY;
  public int lifeTime;
  public int drawRow;
    public boolean checkPending = false;
  public int animTicks;
  public boolean isHinted;
  public int attempts;
  public boolean paused;
  public int spawnCount;
  public int tileX;
  public long startTime;
  public int tileY;
  public final ArrayList animations = new ArrayList<>();
  /**
   * -1 means nothing is selected.
   */
  public int selectedIndex = -1;
  public float zoom = 1F;
  public final EffectRenderer animator = new EffectRenderer();
  public final Effect dirtyRegions = new Effect();
  public final Effect auraLayer = new Effect();
  public final ArrayList activeParticles = new ArrayList<>();
  public final ArrayList activeEffects = new ArrayList<>();
  public final ArrayList deferredActions = new ArrayList<>();
  public boolean flashing = false;
  public int effectCount = 0;
  public int comboCount = 0;
  public int bonusCount = 0;
  public int attackCount = 0;
  public final Util.Point anchorPoint = new Util.Point();
  public final ArrayList effectPool = new ArrayList<>();
  public int ghostUsed = 0;
  public final ArrayList labels = new ArrayList<>();
  public int labelCount = 0;
  public final ArrayList fadePool = new ArrayList<>();
  public int fadeUsed = 0;
  public final Util.Point spriteSize = new Util.Point();
  public final Util.Point endPoint = new Util.Point();
  public final Util.Point cellPoint = new Util.Point();
  public final Util.Point scratchPoint = new Util.Point();
  public final Util.Point workPoint = new Util.Point();
  public final Util.Point probePoint = new Util.Point();
	public Actor activeCell;
    public float animScale = 1.0F;
	public boolean mirrored;
	/**
	 * Fade last sent to the view, compared before each setFade.
	 */
	public int currentFade;
	public int[] cellIndices;
	public int emptyValue;
	public short[] cellKinds;
	public boolean cursorVisible;
	public Util.Point cursorPoint;
	public boolean lightingApplied;
	public int visionRangeSq;
	public float animProgress;
	public int turnCount;
	public int gridBlinkPhase;
	public int gridOriginX;
	public int gridOriginY;
	public boolean motionBlur;
	public float zoomScale = 1.0F;
	public final ArrayList pendingEffects = new ArrayList<>();
	public int strikeStartX = 0;
	public int strikeStartY = 0;
	public int strikeDeltaX = 0;
	public int strikeDeltaY = 0;
	public final Util.Point strikeDirection = new Util.Point();
	public final Util.Point scratchPoint2 = new Util.Point();
	public final Util.Point scratchPoint3 = new Util.Point();
    public Occupant highlightUnit;
    public int focusOffsetX;
    public int navX;
    public int navY;
    public Actor effectActor;
    public ArrayList affectedActors;
    public ItemType selectedItemType;
    public Occupant lastHoverTile;
    public int moveStartFrame;
    public float viewScale;
    public boolean turnEnded;
    public int hpOffTurns;
    public boolean trapForceEnabled;
    public short[] lightCache;
    public boolean trapForceReady;
    public boolean flamesVisible;
    public boolean auraVisible;
    public boolean lightsVisible;
    public boolean nightMode;
    public float vortexStrength;
    public int radius;
    public int lightFalloff;
    public boolean detailedHealth;
    public boolean blinkActive;
    public int effectIndex;
    public int spawnCycleTick;
    public float displayScale = 1.0F;
    public boolean hasFocusTrail = false;
    public int trailX = 0;
    public int trailY = 0;
    public int trailDx = 0;
    public int trailDy = 0;
    public final Util.Point tmpOffset = new Util.Point();
    public int pendingCount = 0;
    public final Util.Point spriteExtent = new Util.Point();
    public final Util.Point drawPos = new Util.Point();
    public final Util.Point tileDelta = new Util.Point();
    public int power;
    public int direction;
    public int frameIndex;
    public Occupant targetAction;
    public int[] tileIds;
    public float scale;
    public int levelIndex;
    public boolean glowDrawn;
    public boolean active2;
    public int viewRange;
    public int depth;
    public int visibleCount;
    public boolean shaking = false;
    public int offsetLeft = 0;
    public int offsetTop = 0;
    public int offsetRight = 0;
    public int offsetBottom = 0;
    public final Util.Point scratchPoint3b = new Util.Point();
    public final Util.Point anchorPoint2 = new Util.Point();

    public Actor lastUnit;

    public ArrayList selectedGroup;

    public Ability currentAbility;

    public int[] cellValues;

    public byte[] cellStates;

    public boolean barsDirty;

    public boolean itemsDirty;

    public float animProgress2;

    public int effectTicks;

    public boolean miniAnimating;

    public boolean animating2;

    public boolean animating3;
    public Occupant selectedObject;
    public boolean selectionLocked;
    public boolean delayPending;
    public boolean inputBlocked;
    public boolean touchActive;
    public Occupant queuedTarget;
    public Util.Point queuedTargetPoint;
    public Actor pendingUnit;
    public boolean advanceAnimation;
    public Actor spawnedUnit;
    public Occupant autoTarget;
    public int[] tileData;
    public byte[] fogData;
    public boolean idleTurn;
    public boolean speechShowing;
    public int turnCounter;
    public boolean dialogOpen;
    public short[] distances;
    public boolean scrollLocked;
    public boolean layoutDirty;
    public boolean autoMove;
    public Util.Point focusPoint;
    public int focusIndex;
    public boolean showGrid;
    public int turnNumber;
    public boolean hintShown;
    public boolean fastMode;
    public int offsetX;
    public int offsetY;
    public int tileSize;
    public boolean redraw;
    public boolean levelCleared;
    public int bonusTurns;
    public int cursorX;
    public long lastSaveTime;
    public int cursorY;
	public Actor visionBlockers;
	public Actor visionBlockers2;
	public boolean useLightMap;
	public Ability castingAbility;
	public Occupant pendingObject;
	public long animTime;
	public float alpha;
	public int cellCount;
	public int initialVisionCells;
	public int bonusCount2;
	public int bonusCount1;
	public boolean active3;
	public final Util.Point point = new Util.Point();
	public final Util.Point point2 = new Util.Point();
    public boolean mIsAnchored;
    public int mSelectedToolbar;
    public boolean mIsPanning;
    public float animationSpeed;
    public int mViewWidth;
    public int mViewHeight;
    public boolean toolbarActive;
    public Ability mActiveSpell;
    public Item2 mActiveItem;
    public boolean mCritterSelected;
    public boolean mInactiveFlag;
    public boolean mFadeFlag;
    public boolean mIsHidden;
    public boolean mTurnComplete;
    public boolean mGameWon;
    public float drift;
    public boolean revealNearby;
    public boolean mObjectivesMet;
    public final ArrayList mEffects = new ArrayList<>();
    public int mTileCount = 0;
    public int mHotRegionCount = 0;
    /**
     * Shared by every move, so its fields are reset before each use.
     */
    public Actor animCreature;
    public Occupant pushedObject;
    public boolean pushSwap;
    public Occupant boat;
    public boolean inputLocked;
    public boolean boatAtStart;
    public boolean boatReversed;
    public int animDx;
    public int animDy;
    public int animStartLift;
    public int animEndLift;
    public float animSpeed;
    public Occupant teleportTarget;
    public Util.Point teleportExit;
    public Occupant teleportSource;
    public Actor selectedCreature;
    public boolean selectionShown;
    public Actor lastAttacker;
    public byte[] savedFlags;
    public int[] cellColors;
    public byte[] cellState;
    public float walkSpeed;
    public int tickCounter;
    /**
     * A value > 0 marks a cell a push may land on.
     */
    public boolean trapSense;
    public short[] cellLight;
    public boolean trapSenseActive;
    public boolean viewChanged;
    public boolean mapDirty;
    public Util.Point lastTarget;
    public boolean hudDirty;
    public boolean overlayDirty;
    public boolean lightDirty;
    public boolean objectsDirty;
    /**
     * 0 means there is no gate.
     */
    public int gateCell;
    public boolean autoExit;
    public boolean waiting;
    public int stepCounter;
    /**
     * -1 means no trail cell.
     */
    public int trailCell = -1;
    public final ArrayList queuedEvents = new ArrayList<>();
    public boolean eventPending = false;
    public int eventCount = 0;
    public ArrayList spawnedActors;
    public boolean firstActive;
    public int playerTurnCounter;
    public boolean limitSplashRange;
    public float transitionProgress;
    public int splashRangeSq;
    public int puzzleCellIndex;
    public boolean selectionDirty;
    public int puzzleOriginX;
    public boolean cameraDirty;
    public int puzzleOriginY;
    public int blinkEffectOffsetX;
    public long timestamp;
    public int blinkEffectOffsetY;
    public final ArrayList textPopups = new ArrayList<>();
    public final ArrayList floatingIcons = new ArrayList<>();
    /**
     * Each queue is a pool paired with its count: entries below the count are live, later ones are
     * stale but keep their old references, and the lists never shrink.
     */
    public final ArrayList fadeQueue = new ArrayList<>();
    public int fadeCount = 0;
    public final ArrayList delayQueue = new ArrayList<>();
    public int delayCount = 0;
    public final ArrayList splashQueue = new ArrayList<>();
    public int splashCount = 0;
    public final Util.Point spriteAnchor = new Util.Point();
    public final Util.Point auxPoint = new Util.Point();
    public final Util.Point tmpPoint = new Util.Point();

  static {
    EffectSet bush = new EffectSet(R.drawable.part_bush, 15, 4,
        1f, 2f, 25f, 60f, 11f, 9f,
        0.4f, 350, 240, 20f, 0.9f, false, 0f, 60f);
    bush.originX = 50;
    bush.originY = 50;
    bush.radius = 1;
    EffectSet bushBurst = new EffectSet(R.drawable.part_bush, 15, 4,
        0.8f, 2f, 25f, 50f, 3f, 4f,
        0f, 400, 240, 70f, 0.9f, false, 0f, 150f);
    EffectSet dust = new EffectSet(R.drawable.part_dust_build, 12, 4,
        1f, 1.8f, 25f, 60f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.9f, false, 0f, -60f);
    dust.originX = 35;
    dust.originY = 10;
    dust.radius = 3;
    EffectSet dustBurst = new EffectSet(R.drawable.part_dust_build, 20, 4,
        0.8f, 2f, 25f, 50f, 3f, 4f,
        0f, 400, 240, 80f, 0.9f, false, 0f, 180f);
    EffectSet strikeDust = new EffectSet(R.drawable.part_strike_dust, 7, 4,
        0.8f, 1.8f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    strikeDust.radius = 6;
    EffectSet strikeDustRed = new EffectSet(R.drawable.part_strike_dust_red, 7, 4,
        0.8f, 1.8f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    strikeDustRed.radius = 7;
    EffectSet strike = new EffectSet(R.drawable.part_strike, 4, 5,
        1.2f, 4f, 20f, 50f, 3f, 4f,
        0f, 400, 240, 20f, 0.9f, false, 0f, 80f);
    EffectSet fireworkRed = new EffectSet(R.drawable.part_firework_r, 4, 5,
        1.2f, 4f, 20f, 50f, 3f, 4f,
        0f, 400, 240, 20f, 0.9f, false, 0f, 80f);
    EffectSet torch = new EffectSet(R.drawable.part_flame_torch, 7, 4,
        0.8f, 1.2f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    torch.radius = 6;
    EffectSet blueTorch = new EffectSet(R.drawable.part_flame_torch_blue, 7, 4,
        0.8f, 1f, 20f, 50f, 17f, 8f,
        0.9f, 80, 80, 20f, 0.99f, false, 0f, -80f);
    blueTorch.originX = 150;
    blueTorch.originY = 200;
    blueTorch.radius = 6;
    // Array position fixes each set's index in frameSets.
    frameSets = new EffectSet[]{bush, bushBurst, dust, dustBurst, strikeDust,
        strikeDustRed, strike, fireworkRed, torch, blueTorch};
    EffectSet flame = new EffectSet(R.drawable.part_flame_torch, 10, 0,
        0.8f, 0.7f, 0.5f, 0.5f, 8f, 5f,
        0f, 200, 255, 0f, 0f, false, -5f, -10f);
    flame.jitter = true;
    flame.jitterMinX = -6f;
    flame.jitterRangeX = 12f;
    flame.jitterMinY = -28f;
    flame.jitterRangeY = -8f;
    defaultFrame = flame;
    EffectSet sparks = new EffectSet(R.drawable.part_firework_g, 5, 0,
        3f, 0.5f, 35f, 25f, 3f, 3f,
        0f, 300, 255, 0f, 0.9f, true, 5f, 0f);
    sparks.jitter = true;
    sparks.jitterMinX = -3f;
    sparks.jitterRangeX = 6f;
    sparks.jitterMinY = -3f;
    sparks.jitterRangeY = -8f;
    sparks.originX = 80;
    sparks.originY = 30;
    sparks.drift = true;
    sparks.driftX = -10f;
    sparks.driftY = -3f;
    altFlameSprite = sparks;
    effectConfig = new MoveContext();
    // Order is left, up, right, down as (x, y) steps.
    directions = new Util.Point[]{new Util.Point(-1, 0), new Util.Point(0, -1),
        new Util.Point(1, 0), new Util.Point(0, 1)};
  }

  /**
   * Returns 0, meaning no icon, when the value is empty or full, or when the computed segment is
   * past the last drawable one.
   */
  public static int getHealthIcon(int current, int max, boolean eightSegments) {
    if (current <= 0 || current >= max) {
      return 0;
    }
    int segment;
    if (eightSegments) {
      if (max == 3) {
        segment = (current == 2) ? 5 : 3;
      } else {
        int scaled = current * 8;
        // Below 8 this floors and never goes under 1. From 8 up it is a ceiling. For example
        // current 1 of max 5 gives 8 / 5 = 1, and current 9 of max 10 gives ceil(7.2) = 8, which
        // returns 0.
        segment = (max < 8)
            ? Math.max(scaled / max, 1)
            : (scaled - 1) / max + 1;
      }
      if (segment > 7) {
        return 0;
      }
      switch (segment) {
        case 1:
          return R.drawable.ic_health_seg81;
        case 3:
          return R.drawable.ic_health_seg83;
        case 5:
          return R.drawable.ic_health_seg85;
        case 6:
          return R.drawable.ic_health_seg86;
        case 7:
          return R.drawable.ic_health_seg87;
        case 4:
          return R.drawable.ic_health_seg84;
        case 2:
          return R.drawable.ic_health_seg82;
        default:
          return 0;
      }
    }
    if (max == 3) {
      segment = (current == 2) ? 3 : 1;
    } else {
      // Ceiling of current * 4 / max. For example 1 of 10 gives 1, and 8 of 10 gives 4, which
      // returns 0.
      segment = (current * 4 - 1) / max + 1;
    }
    if (segment > 3) {
      return 0;
    }
    if (segment == 1) {
      return R.drawable.ic_health_seg1;
    }
    if (segment == 2) {
      return R.drawable.ic_health_seg2;
    }
    return R.drawable.ic_health_seg3;
  }

  public static void registerPlacement(BuildingRef state) {
    int rank = state.rank;
    Sprite row = state.activeTemplate;
    BoardState board = BoardState.instance;
    int[] stats = board.stats.rankCounts;
    if (rank < stats.length) {
      stats[rank]++;
    }
    ArrayList annotations = board.annotationList;
    Annotation target = null;
    for (int i = 0, size = annotations.size(); i < size; i++) {
      Annotation candidate = (Annotation) annotations.get(i);
      if (candidate.typeId == row.kind) {
        target = candidate;
        break;
      }
    }
    // Placement among existing entries follows the order of GameTables.tileLinksB. The cursor
    // advances only when the next listed entry's type appears in the catalog before this type.
    // This keeps the list sorted only if it was already in catalog order.
    if (target == null) {
      // Insert after the known entries that precede this type in catalog order
      int insertAt = 0;
      if (!BoardState.instance.annotationList.isEmpty()) {
        int ri = 0;
        search:
        while (ri < GameTables.tileLinksB.length) {
          int[] link = GameTables.tileLinksB[ri];
          int li = 0;
          while (li < link.length) {
            int val = link[li];
            if (val == row.kind) {
              break search;
            }
            if (val == ((Annotation) BoardState.instance.annotationList.get(insertAt)).typeId) {
              insertAt = insertAt + 1;
              // Past the last entry the new annotation is appended.
              if (insertAt >= BoardState.instance.annotationList.size()) {
                break search;
              }
            }
            li = li + 1;
          }
          ri = ri + 1;
        }
      }
      target = new Annotation(row.kind);
      BoardState.instance.annotationList.add(insertAt, target);
    }
    target.count++;
    // The cast to byte keeps only bits 0 to 7, so only ranks 0 to 7 are recorded in the mask.
    target.rankMask = (byte) (target.rankMask | (1 << state.rank));
  }

  public static boolean isHalfFilled(Actor actor) {
    // Integer division rounds the threshold down. With max 5 the threshold is 2, so 2 counts and 3
    // does not.
    return actor.health.value() <= actor.maxHealth() / 2;
  }

  public static boolean isLockedCell(Actor actor) {
    return actor.sprite.kind == 199 && BoardState.instance.allies[7].hasTech(11);
  }

  public static void refreshActions(Actor actor) {
    int base = actor.baseActions();
    Stat bonus = actor.bonusActions;
    if (((Breed) actor.sprite).hasFlag(8192)) {
      base++;
    }
    // Bonus actions can add at most one over base. For example base 2 with bonus 3 gives min(5, 3)
    // = 3. Flag 1024 is still set whenever any bonus is present, even if it was capped.
    int total = bonus.value() + base;
    base++;
    actor.setActions(Math.min(total, base));
    if (bonus.value() > 0) {
      actor.setFlag(1024);
    }
  }

  // Rescales a screen-space direction to unit length in isometric (64x32) tile space
  public static void normalizeIsoVector(Util.Point point) {
    int x = point.x;
    // A zero vector is left as is, which avoids dividing by a zero length.
    if (x == 0 && point.y == 0) {
      return;
    }
    float fx = x / 64f;
    float fy = point.y / 32f;
    float inverseLength = 1f / (float) Math.sqrt(fy * fy + fx * fx);
    // Truncation to int shortens results slightly. For example (64, 32) becomes (45, 22).
    point.x = (int) (fx * inverseLength * 64f);
    point.y = (int) (fy * inverseLength * 32f);
  }

  public final boolean processTurn(boolean playAnim) {
    if (this.game.anchorObject.sprite.kind == 61) {
      drawTargetArrow(false);
    }
    if (this.game.anchorCritter == this.game.player) {
      int id = this.game.anchorObject.sprite.kind;
      // Chance roll: 20% for the listed object ids, and 8% for id 2 in expert or master mode. On
      // success the object is replaced by a spawned critter.
      if (CommonUtils
          .equalsAny(id, 3, 26, 106, 104, 105)
          && this.game.scrollY
              .nextInt(100) < 20
          || (this.game.biome.expert
          || this.game.biome.master)
              && this.game.anchorObject.sprite.kind == 2
              && this.game.scrollY.nextInt(100) < 8) {
        int item = this.game.anchorObject.lootId();
        // The object is removed before the spawn so the critter can occupy its cell. source still
        // refers to the removed object for its position and type.
        this.game.removeObject(this.game.anchorObject, false);
        Occupant source = this.game.anchorObject;
        Util.Point pos = source.position;
        int fromX = pos.x, fromY = pos.y;
        Util.Point toPos = this.game.anchorCritter.position;
        int dx = toPos.x - fromX, dy = toPos.y - fromY;
        int summonId;
        if (source.sprite.kind == 106) {
          summonId = 602;
        } else if (source.sprite.kind == 104) {
          summonId = 604;
        } else if (source.sprite.kind == 105) {
          summonId = 606;
        } else if (source.sprite.kind == 2) {
          summonId = 286;
        } else if (source.sprite.kind == 3) {
          summonId = this.game.biome.master ? 352 : 275;
        } else {
          summonId = this.game.biome.master ? 351 : 214;
        }
        this.selectedUnit = this.game.spawnCritter(summonId, fromX, fromY, 2, (dx < 0 || dy < 0), false);
        // Loot id 0 means no item, stored as group -1.
        int summonGroup = (item == 0 ? -1 : item);
        this.selectedUnit.carriedItem = summonGroup;
        this.selectedUnit.setFlag(0x40);
        // exitMapY 4 marks the spawn outcome. Every other path that resets the timer sets 3.
        this.game.anchorObject = null;
        this.game.exitMapY = 4;
        resetTimer(350);
        return true;
      } else {
        if (!this.game.anchorObject.sprite.interactive
            && !this.game.anchorObject.sprite.lootable) {
          this.game.exitMapY = 3;
          resetTimer(this.game.exitMapX == 3 ? 300 : 350);
          return true;
        }
        int item = this.game.anchorObject.lootId();
        if (item != 0) {
          useItem(item);
          this.view.rebuildBars();
          this.game.anchorObject.opened = true;
          if (this.game.anchorObject.sprite.kind != 1) {
            addTextPopup(this.game.anchorObject, item, playAnim, 0);
          }
          if (CommonUtils
              .equalsAny(this.game.anchorObject.sprite.kind, 7, 102, 122)) {
            applyRecovery(0, 8, 0, 0, false, 0, false, false);
          } else if (CommonUtils
              .equalsAny(this.game.anchorObject.sprite.kind, 66, 67, 68, 69, 70)) {
            applyRecovery(0, 0, 5, 0, false, 0, false, false);
          }
        }
        // Only kind 2 objects are removed right away. This is the one path that returns false and
        // skips resetTimer.
        if (this.game.anchorObject.sprite.kind == 2) {
          this.game.removeObject(this.game.anchorObject, false);
          return false;
        }
        this.game.exitMapY = 3;
        resetTimer(this.game.exitMapX == 3 ? 300 : 350);
        return true;
      }
    } else {
      this.game.exitMapY = 3;
      resetTimer(this.game.exitMapX == 3 ? 300 : 350);
      return true;
    }
  }

  public final void spawnParticle(int radius, int count, Occupant occupant) {
    Sprite sprite = occupant.getSprite(this.game);
    this.view.getScaledSpriteSizes(sprite.imageId, sprite.scale, this.endPoint,
        this.spriteSize);
    this.endPoint.x = 0;
    // Places the start point 38 above the sprite's scaled height.
    this.endPoint.y = -this.endPoint.y - 38;
    applyTileOffset(occupant, this.endPoint);
    // Scans newest first and uses only the latest particle of this occupant.
    for (int i = this.activeParticles.size() - 1; i >= 0; i--) {
      TimedEffect particle = (TimedEffect) this.activeParticles
          .get(i);
      if (occupant != particle.target.get()) {
        continue;
      }
      // Stack above the newest particle already attached to this occupant
      int top = (int) (particle.offsetY - particle.age / 800f * 80f) + 32;
      if (this.endPoint.y < top) {
        this.endPoint.y = top;
      }
      break;
    }
    this.activeParticles.add(new TimedEffect(0, radius, occupant.position.x,
        occupant.position.y, this.endPoint.x, this.endPoint.y, occupant, count));
  }

  public final boolean tryMove(Actor unit, Actor dest, Item2 skill) {
    if (this.game.player == unit) {
      // Only the player pays. It needs at least one move, and the skill item if one is given.
      if (this.game.player.moves.value() < 1)
        return false;
      if (skill != null && !this.game.player.items.contains(skill.itemId))
        return false;
    }
    // scratchPoint receives the free cell next to unit. dest is shifted by the delta to land
    // there.
    if (!findFreeNeighbor(unit.position, null, -1, scratchPoint))
      return false;
    int dx = scratchPoint.x - dest.position.x,
        dy = scratchPoint.y - dest.position.y;
    // Copied before useMove so the first attack effect starts from dest's old position.
    Util.Point origPos = new Util.Point(dest.position);
    if (useMove(dest, dx, dy, -1, false) == 1) {
      if (unit == this.game.player) {
        deductGold(1);
        if (skill != null) {
          useConsumable(skill.itemId, false, true);
        }
      }
      // Pending animations are dropped before unit moves into the cell dest vacated.
      animations.clear();
      moveUnitTo(unit, dest.position);
      applyDamage(unit, 3, true, 190);
      drawAttackEffect(dest, origPos);
      drawAttackEffect(dest, null);
      return true;
    }
    return false;
  }

  public final void resetMarkers(Quest tracker) {
    if (tracker.idsX != null) {
      ArrayList critters = this.game.critterList;
      for (int i = 0, end = critters.size(); i < end; i++) {
        Actor mob = (Actor) critters.get(i);
        // Only faction 0 critters tagged with this quest's id plus 2000 are switched to mode 1003.
        if (mob.aiMode == tracker.id + 2000
            && mob.team == 0) {
          mob.aiMode = 1003;
        }
      }
    }
  }

  public final void drawPiece(int frameId, int effectStage, int x, int y, int size,
      Occupant occupant) {
    // The first matching floating text only enlarges the icon for that draw.
    if (!this.activeEffects.isEmpty()) {
      for (int i = 0, end = this.activeEffects.size(); i < end; i++) {
        FloatingText text = (FloatingText) this.activeEffects.get(i);
        if (text.owner == occupant
            && (text.frameId == frameId
            || effectStage != 0 && text.stage == effectStage)) {
          // Growth falls from half the size at age 0 to none at age 400. For example size 40 at
          // age 0 draws an 80-wide rect at x - 20.
          float iconScale = (1.0f - text.age / 400f) * 0.5f;
          float grow = iconScale * size;
          float iconW = 2f * grow + size;
          view.drawBitmapRect(frameId, x - grow, y - grow, iconW, iconW);
          return;
        }
      }
    }
    view.drawBitmapRect(frameId, x, y, size, size);
  }

  /**
   * Converts a screen position plus scroll into tile coordinates on the 128-wide diamond grid.
   * Java division truncates toward zero, so negatives subtract 127 first to get a floor. For
   * example rawA = -1 gives -128 / 128 = -1, not 0.
   */
  public final void computeTileRange(int x, int y, Util.Point offset) {
    int sx = x + this.scrollX + 65, sy = y + this.scrollY + 102;
    int rawA = sx - sy * 2;
    offset.x = (rawA < 0 ? rawA - 127 : rawA) / 128 + 1;
    int rawB = sx + sy * 2;
    offset.y = (rawB < 0 ? rawB - 127 : rawB) / 128 - 1;
  }

	/**
	 * Draws one frame. It walks the map diagonal by diagonal in two passes, then draws the strike
	 * animation, effects, status labels, the edge fade and floating numbers.
	 */
	public final void drawBoard()
	{
		// These are cleared before the size check, so a skipped frame reports none of them.
		this.auraActive = false;
		active = false;
		lightingApplied = false;
		// actionBudget and attempts act as the view width and height below, both for culling and
		// for the edge fade. If either is not positive, the whole frame is skipped.
		if (this.actionBudget > 0 && this.attempts > 0)
		{
			drawRow = 0;
			fadeUsed = 0;
			ghostUsed = 0;
			labelCount = 0;
			// The moving unit is shown at its target cell only during the first half of the move.
			// Example: animScale 1.0 with alphaLevel 0.4 gives true, and alphaLevel 0.5 gives
			// false. It is reset once the frame is drawn.
			this.expanding = activeCell != null && selectedIndex != -1 && this.alphaLevel < animScale * 0.5F;
			this.emptyValue = 0;
			this.altTileId = 0;
			Cell2[] cellArray = this.cells;
			Util.Point heroPos = this.game.player.position;
			// When the hero stands on a cell of kind 3 or 8, region ids come from the markable
			// neighbours instead of the hero's own cell.
			boolean onPassage = MathUtil.isEither(cellArray[heroPos.y * this.width + heroPos.x].overlayIndex, 3, 8);
			TileMap map = this.game;
			Occupant hero;

			// Pick the region ids of the cells next to the hero
			if (onPassage)
			{
				hero = map.player;
				Util.Point pos = hero.position;
				int heroX = pos.x;
				int heroY;
				leftOrUp:
				{
					if (heroX > 0)
					{
						heroY = pos.y;
						int index = this.width * heroY + heroX - 1;
						if (GameTables.overlays[this.cells[index].overlayIndex].markable)
						{
							this.emptyValue = map.tileRegions[index];
							break leftOrUp;
						}
					}
					heroY = pos.y;
					if (heroY > 0)
					{
						int index = (heroY - 1) * this.width + heroX;
						if (GameTables.overlays[this.cells[index].overlayIndex].markable)
						{
							this.emptyValue = map.tileRegions[index];
						}
					}
				}
				// heroY has been set on every path through the block above, and the right and down
				// checks rely on it.
				int mapWidth = this.width;
				rightOrDown:
				{
					if (heroX < mapWidth - 1)
					{
						int index = IndexUtil.offsetIndex(heroY, mapWidth, heroX, 1);
						if (GameTables.overlays[this.cells[index].overlayIndex].markable)
						{
							this.altTileId = map.tileRegions[index];
							break rightOrDown;
						}
					}
					if (heroY < this.height - 1)
					{
						int index = (heroY + 1) * mapWidth + heroX;
						if (GameTables.overlays[this.cells[index].overlayIndex].markable)
						{
							this.altTileId = map.tileRegions[index];
						}
					}
				}
				if (this.emptyValue == 0)
				{
					int other = this.altTileId;
					if (other != 0)
					{
						this.emptyValue = other;
						this.altTileId = 0;
					}
				}
			}
			else
			{
				short[] regions = map.tileRegions;
				hero = map.player;
				Util.Point pos = hero.position;
				this.emptyValue = regions[pos.y * this.width + pos.x];
			}

			float lightScale;
			if (this.dragging)
			{
				Util.Point pos = hero.position;
				// lightScale is read only inside the dragging branch of the tile loop, so the zero
				// below never reaches a tile.
				lightScale = slowWave(pos.x, pos.y) * 0.03F + 0.97F;
			}
			else
			{
				lightScale = 0.0F;
			}

			Util.Point corner = scratchPoint2;
			// The walk range comes from three screen corners. The margins (2 rows up, 3 right, 4
			// left) widen it past the corner tiles.
			computeTileRange(0, 0, corner);
			int originX = corner.x;
			int originY = corner.y - 2;
			computeTileRange(this.actionBudget, 0, corner);
			int rightX = corner.x + 3;
			computeTileRange(0, this.attempts, corner);
			int bottomX = corner.x - 4;
			DungameView fadeView = this.view;
			currentFade = 255;
			fadeView.setFade(255);
			flashing = false;
			int diagonals = originX - bottomX;
			int rowLength = rightX - originX;
			int pass = 0;
			int defaultSize;
			Util.Point drawPos;

			// Two passes over the diagonals: floor first, then walls and occupants
			while (true)
			{
				defaultSize = 28;
				drawPos = scratchPoint;
				if (pass >= 2)
				{
					break;
				}
				int diag = 0;
				ArrayList queued;
				while (true)
				{
					queued = fadePool;
					if (diag > diagonals)
					{
						break;
					}
					// Each diagonal is walked twice, and half 1 shifts x left by one to reach the
					// interleaved cells. Example: originX 10, originY 3, diag 2, step 0, half 1
					// gives cell (7, 5).
					for (int half = 0; half < 2; half++)
					{
						// Deferred markers are drawn newest first at the start of each half-row in
						// pass 1, and then the list is emptied.
						if (pass == 1)
						{
							int count = ghostUsed;
							if (count > 0)
							{
								count--;
								for (; count >= 0; count--)
								{
									DeferredMarker marker = (DeferredMarker) deferredActions.get(count);
									Util.Point markerPos = marker.occupant.position;
									toIsoCoords(markerPos.x, markerPos.y, drawPos, true);
									int markerX = drawPos.x;
									int markerY = drawPos.y;
									int markerFade = marker.fade;
									if (currentFade != markerFade)
									{
										DungameView markerView = this.view;
										currentFade = markerFade;
										markerView.setFade(markerFade);
									}
									drawOccupant(markerX, markerY, marker.occupant);
								}
								ghostUsed = 0;
							}
						}
						for (int step = 0; step <= rowLength; step++)
						{
							int cellX = originX - diag + step - half;
							int cellY = originY + diag + step;
							// Negative coordinates are skipped, but passing the right or bottom
							// edge ends the row. x and y both grow with step, so no later cell of
							// the row lies on the map.
							if (cellX >= 0 && cellY >= 0)
							{
								int rowWidth = this.width;
								if (cellX >= rowWidth)
								{
									break;
								}
								if (cellY >= this.height)
								{
									break;
								}
								int tileIndex = rowWidth * cellY + cellX;
								Cell2 cell = this.cells[tileIndex];
								byte level = this.occupancy[tileIndex];
								if (cell.overlayIndex != 0 && level > 0)
								{
									toIsoCoords(cellX, cellY, drawPos, true);
									int screenX = drawPos.x;
									int screenY = drawPos.y;
									// Tiles anchored outside the view plus these margins are
									// skipped: 144 on each side, 32 above and 290 below.
									if (screenX >= -144 && screenX <= this.actionBudget + 144 && screenY >= -32 && screenY <= this.attempts + 290)
									{
										// Levels 1 to 127 map to alpha 2 to 254. 254 is raised to
										// 255 so the highest level is fully opaque.
										int tileAlpha = level * 2;
										if (tileAlpha == 254)
										{
											tileAlpha = 255;
										}
										if (this.dragging)
										{
											Util.Point heroCell = this.game.player.position;
											int dx = heroCell.x - cellX;
											int dy = heroCell.y - cellY;
											int distSq = dy * dy + dx * dx;
											// Cells beyond the vision radius are skipped entirely,
											// occupants included.
											if (distSq > this.visionRangeSq)
											{
												continue;
											}
											float light = quantizeProgress((float) Math.sqrt(distSq));
											// While the player moves one cell, light is blended by
											// alphaLevel from the cell offset by moveCount and
											// focusOffsetY toward the current cell.
											if (activeCell == this.game.player && Math.abs(moveCount) <= 1 && Math.abs(focusOffsetY) <= 1)
											{
												Util.Point movePos = this.game.player.position;
												int mdx = movePos.x - moveCount - cellX;
												int mdy = movePos.y - focusOffsetY - cellY;
												light = MathUtil.lerp(quantizeProgress((float) Math.sqrt(mdy * mdy + mdx * mdx)), light, this.alphaLevel);
											}
											// The flicker and the pass-1 boost apply only above a
											// small threshold. The result is clamped into 0..255.
											if (light > 0.003F)
											{
												light *= (fastWave(cellX, cellY) * 0.02F + 0.98F) * lightScale;
												if (pass == 1)
												{
													light *= 1.25F;
												}
											}
											tileAlpha = MathUtil.clamp((int) (tileAlpha * light), 0, 255);
											lightingApplied = true;
										}
										Player heroRef = this.game.player;
										boolean outerRing;
										// While the stealth timer runs, only the 5x5 block round
										// the hero is drawn. Its outer ring gets alpha 0 and sets
										// outerRing, which later lets only occupants that are not
										// visible be drawn there.
										if (heroRef.stealthTimer > 0)
										{
											int adx = Math.abs(heroRef.position.x - cellX);
											int ady = Math.abs(this.game.player.position.y - cellY);
											if (adx > 2 || ady > 2)
											{
												continue;
											}
											if (adx > 1 || ady > 1)
											{
												tileAlpha = 0;
												outerRing = true;
											}
											else
											{
												outerRing = false;
											}
										}
										else
										{
											outerRing = false;
										}
										// setFade is called only when the alpha differs from
										// currentFade. Any tint below ends with
										// setFade(currentFade) so the cache and the view agree
										// again.
										if (currentFade != tileAlpha)
										{
											DungameView alphaView = this.view;
											currentFade = tileAlpha;
											alphaView.setFade(tileAlpha);
										}
										byte kind = cell.overlayIndex;
										Overlay tileType = GameTables.overlays[kind];
										Frame frame = tileType.frame;
										// The tile type itself serves as the frame when the type
										// has no frame, or when the cell's data under frameMask
										// does not equal frameValue.
										if (frame != null)
										{
											byte frameData = cell.flags;
											if ((tileType.frameMask & frameData) != tileType.frameValue)
											{
												frame = tileType;
											}
										}
										else
										{
											frame = tileType;
										}
										TileMap tileMap = this.game;
										Occupant occupant = tileMap.tileObjects[tileIndex];
										// Pass 0 draws floors 28 px below the anchor, the exit and
										// range markers, and queues animated occupants. Pass 1
										// draws walls and everything else.
										if (pass == 0)
										{
											int floorY = screenY + 28;
											floorDone:
											{
												if (kind == 1)
												{
													byte data = cell.flags;
													int itemType = data & 0x1f;
													ItemRef itemRef = GameTables.itemRefsA[itemType];
													if (itemType == 13)
													{
														// One of four sprites is chosen by the parity of
														// cellX and cellY, giving a checkerboard.
														this.view.drawSprite((cellY & 1) == 0 ? (cellX & 1) == 0 ? 1041 : 1040
																: (cellX & 1) == 0 ? 1043 : 1042, screenX, screenY + 13);
													}
													else if (itemType != 2 && itemType != 19)
													{
														if (itemType == 12)
														{
															boolean tinted;
															int pickupIcon;
															boolean chest;
															if ((data & 0x20) != 0)
															{
																// This tests bit 7 of the data byte. Because the
																// byte is sign-extended, the result is nonzero
																// exactly when the byte is negative.
																if ((data & ~0x7f) == 0)
																{
																	pickupIcon = -1;
																	chest = false;
																	tinted = false;
																}
																else
																{
																	tinted = blinkPhase == 0;
																	pickupIcon = -1;
																	chest = true;
																}
															}
															else
															{
																// Icons are placed relative to gridOrigin. On a grid
																// layout the icon cycles over five ids by relX.
																// Otherwise an 8x8 window is looked up row-major in
																// stateMatrixA, where markers 1 to 5 select
																// consecutive icons. Example: marker 3 picks the
																// base id plus 2.
																int relX = cellX - gridOriginX;
																int relY = cellY - gridOriginY;
																CellBiome biome = tileMap.biome;
																if (biome.gridLayout)
																{
																	if (relX >= 0)
																	{
																		pickupIcon = relX % 5 + 19980;
																	}
																	else
																	{
																		pickupIcon = -1;
																	}
																	chest = false;
																	tinted = false;
																}
																else if (relX < 0 || relX >= 8 || relY < 0 || relY >= 8)
																{
																	pickupIcon = -1;
																	chest = false;
																	tinted = false;
																}
																else if ((data & ~0x7f) == 0)
																{
																	byte itemMarker = GameTables.stateMatrixA[tileMap.facingType][relY * 8 + relX];
																	if (itemMarker >= 1 && itemMarker <= 5)
																	{
																		pickupIcon = (biome.moonlit ? 19980 : 19) + itemMarker - 1;
																	}
																	else
																	{
																		pickupIcon = -1;
																	}
																	chest = false;
																	tinted = false;
																}
																else
																{
																	tinted = gridBlinkPhase == 0;
																	pickupIcon = -1;
																	chest = true;
																}
															}
															if (chest)
															{
																if (tinted)
																{
																	this.view.setTint(MathUtil.mixFade(currentFade, -24416));
																}
																this.view.drawSprite(14854, screenX, floorY);
																if (tinted)
																{
																	this.view.setFade(currentFade);
																}
															}
															else
															{
																this.view.drawSprite(itemRef.iconRes, screenX, floorY);
															}
															if (pickupIcon != -1)
															{
																this.view.drawSprite(pickupIcon, screenX, floorY);
															}
														}
														else
														{
															DungameView itemView = this.view;
															int iconRes = itemRef.iconRes;
															if (itemRef.mirrored)
															{
																itemView.drawSpriteFlipped(screenX, floorY, iconRes, isFlipped(tileIndex));
															}
															else
															{
																itemView.drawSprite(iconRes, screenX, floorY);
															}
														}
													}
													else
													{
														boolean passable = tileMap.canStepTo(cellX, cellY, itemType);
														this.view.drawSpriteFlipped(screenX, floorY, itemRef.iconRes, passable);
													}
													if (cell.hasOverlay(true))
													{
														int openBits = cell.flags & ~0x7f;
														TileMap doorMap = this.game;
														if (openBits != 0)
														{
															// The first neighbour, checked left, right, up,
															// down, holding an occupant with sprite kind 32
															// decides whether this is drawn closed and from
															// which side. With no such neighbour, the map's
															// blocked state decides.
															Occupant[] objects = doorMap.tileObjects;
															Occupant left = objects[tileIndex - 1];
															boolean closed;
															boolean fromRight;
															boolean fromUp;
															boolean fromDown;
															boolean fromLeft;
															if (left != null && left.sprite.kind == 32)
															{
																closed = !left.flipped;
																fromRight = false;
																fromUp = false;
																fromDown = false;
																fromLeft = true;
															}
															else
															{
																Occupant right = objects[tileIndex + 1];
																if (right != null && right.sprite.kind == 32)
																{
																	closed = !right.flipped;
																	fromRight = true;
																	fromUp = false;
																	fromDown = false;
																}
																else
																{
																	Occupant up = objects[tileIndex - this.width];
																	if (up != null && up.sprite.kind == 32)
																	{
																		closed = !up.flipped;
																		fromUp = true;
																		fromRight = false;
																		fromDown = false;
																	}
																	else
																	{
																		Occupant down = objects[tileIndex + this.width];
																		if (down != null && down.sprite.kind == 32)
																		{
																			closed = !down.flipped;
																			fromRight = false;
																			fromUp = false;
																			fromDown = true;
																		}
																		else
																		{
																			closed = doorMap.isBlocked(cellX, cellY);
																			fromRight = false;
																			fromUp = false;
																			fromDown = false;
																		}
																	}
																}
																fromLeft = false;
															}
															// A closed piece is straight unless the deciding
															// neighbour was up or left. An open one is straight
															// unless it was right or down.
															boolean straight = closed ? !fromUp && !fromLeft : !fromRight && !fromDown;
															this.view.drawSpriteFlipped(screenX, floorY, straight ? 11291 : 11290, closed);
														}
														else
														{
															boolean closed = doorMap.isBlocked(cellX, cellY);
															this.view.drawSpriteFlipped(screenX, floorY, 11284, closed);
														}
													}
													int decorType = cell.getDecorType();
													if (decorType != 0)
													{
														int decorIcon;
														// The biome flags are checked sunny, then snowy,
														// then moonlit, so sunny wins when several are set.
														if (decorType == 96)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11287;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3098;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18987;
															}
															else
															{
																decorIcon = 10;
															}
														}
														else if (decorType == 64)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11286;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3097;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18986;
															}
															else
															{
																decorIcon = 9;
															}
														}
														else if (occupant != null && occupant.sprite.kind == 30)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11285;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3096;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18985;
															}
															else
															{
																decorIcon = 8;
															}
														}
														else
														{
															decorIcon = -1;
														}
														if (decorIcon != -1)
														{
															this.view.drawSprite(decorIcon, screenX, floorY);
														}
													}
												}
												else if (kind == 4)
												{
													byte data = cell.flags;
													// Data 2 draws nothing, data 1 uses the parity
													// checkerboard, and other values index itemRefsB.
													if (data != 2)
													{
														if (data == 1)
														{
															this.view.drawSprite((cellY & 1) == 0 ? (cellX & 1) == 0 ? 1041 : 1040
																	: (cellX & 1) == 0 ? 1043 : 1042, screenX, floorY);
														}
														else
														{
															ItemRef itemRef = GameTables.itemRefsB[data];
															DungameView itemView = this.view;
															int iconRes = itemRef.iconRes;
															if (itemRef.mirrored)
															{
																itemView.drawSpriteFlipped(screenX, floorY, iconRes, isFlipped(tileIndex));
															}
															else
															{
																itemView.drawSprite(iconRes, screenX, floorY);
															}
														}
													}
												}
												else if (kind == 3 && MathUtil.isEither(cell.flags & 7, 2, 3)
														|| cell.overlayIndex == 5 && MathUtil.isEither(cell.flags & 0xf, 1, 2))
												{
													this.view.drawSpriteFlipped(screenX, floorY, 3081, isFlipped(tileIndex));
												}
												else
												{
													byte cellKind = cell.overlayIndex;
													if (cellKind == 3 && (cell.flags & 0x18) == 8
															|| cellKind == 5 && MathUtil.isEither(cell.flags & 0xf, 4, 5))
													{
														DungameView floorView = this.view;
														float floorFx = screenX;
														float floorFy = floorY;
														floorView.drawSpriteFlipped(floorFx, floorFy, 11264, isFlipped(tileIndex));
														if (cell.matches(5, 15, 5))
														{
															boolean open;
															if (cellX != 0)
															{
																Cell2[] row = this.cells;
																if (row[tileIndex - 1].overlayIndex != 0 && cellX != this.width - 1)
																{
																	open = row[tileIndex + 1].overlayIndex == 0;
																}
																else
																{
																	open = true;
																}
															}
															else
															{
																open = true;
															}
															this.view.drawSpriteFlipped(floorFx, floorFy, 11284, open);
														}
													}
													else if (frame.mainId != -1)
													{
														visibleWall:
														{
															// For kind 2 or the checked bits, the floor sprite
															// is kept when the left, lower and lower-left cells
															// are all lit. It is also kept when a lit left or
															// lower neighbour is of kind 7, 8 or 9. Otherwise it
															// is skipped, and on the bottom row it is skipped
															// unless the left test passed.
															if (cell.overlayIndex == 2 || cell.hasBits(3, 5))
															{
																if (cellX != 0 && cellY != this.height - 1)
																{
																	byte[] levels = this.occupancy;
																	if (levels[tileIndex - 1] > 0)
																	{
																		int below = this.width + tileIndex;
																		if (levels[below] > 0)
																		{
																			below--;
																			if (levels[below] > 0)
																			{
																				break visibleWall;
																			}
																		}
																	}
																}
																if (cellX > 0)
																{
																	int leftIndex = tileIndex - 1;
																	if (this.occupancy[leftIndex] > 0 && MathUtil.isOneOfThree(this.cells[leftIndex].overlayIndex, 7, 8, 9))
																	{
																		break visibleWall;
																	}
																}
																if (cellY >= this.height - 1)
																{
																	break floorDone;
																}
																int belowIndex = this.width + tileIndex;
																if (this.occupancy[belowIndex] <= 0 || !MathUtil.isOneOfThree(this.cells[belowIndex].overlayIndex, 7, 8, 9))
																{
																	break floorDone;
																}
															}
														}
														boolean flip = frame.flip;
														DungameView wallView = this.view;
														int mainId = frame.mainId;
														if (flip)
														{
															wallView.drawSpriteFlipped(screenX, floorY, mainId, isFlipped(tileIndex));
														}
														else
														{
															wallView.drawSprite(mainId, screenX, floorY);
														}
													}
												}
											}
											TileMap markerMap = this.game;
											if (markerMap.exitPoints != null)
											{
												int markerIndex = 0;
												while (true)
												{
													markerMap = this.game;
													Util.Point[] points = markerMap.exitPoints;
													if (markerIndex >= points.length)
													{
														break;
													}
													Util.Point point = points[markerIndex];
													if (point != null && point.x == cellX && point.y == cellY)
													{
														this.view.setTint(MathUtil.mixFade(currentFade, GameTables.palette3[markerIndex]));
														this.view.drawSprite(14865, screenX, floorY);
														this.view.setFade(currentFade);
													}
													markerIndex++;
												}
											}
											if (checkPending)
											{
												byte[] seen = levelData;
												if (seen != null)
												{
													Util.Point heroCell = markerMap.player.position;
													int heroX = heroCell.x;
													int radius = lightRadius;
													if (cellX >= heroX - radius && cellX <= heroX + radius)
													{
														int heroY = heroCell.y;
														// levelData is a square (2*lightRadius+1) cells
														// wide, centred on the hero and stored row by row.
														// Example: radius 2 gives width 5, and the hero's
														// own cell is index 2 + 5*2 = 12.
														if (cellY >= heroY - radius && cellY <= heroY + radius && seen[cellX - heroX + radius
																+ (radius * 2 + 1) * (cellY - heroY + radius)] >= 1)
														{
															this.view.drawSprite(14864, screenX, floorY);
														}
													}
												}
											}
											if (occupant != null)
											{
												Sprite sprite = occupant.sprite;
												if (sprite.animated)
												{
													if (this.game.biome.gridLayout)
													{
														// On a grid layout, an occupant with flag 0x4000
														// whose tool (index in bits 7 to 13) has nothing
														// remaining is not queued here. Pass 1 draws it
														// instead, so each animated occupant is drawn in
														// exactly one pass.
														int flags = occupant.flags;
														if ((flags & 0x4000) != 0 && Game2.instance.bonusSets[(flags & 0x3f80) >>> 7].count == 0)
														{
															continue;
														}
													}
													// Multi-tile occupants are queued only from their
													// anchor cell, so they are never queued twice.
													if (sprite.hasTile())
													{
														Util.Point occPos = occupant.position;
														if (occPos.x != cellX || occPos.y != cellY)
														{
															continue;
														}
													}
													queueFade(occupant, screenX, screenY, currentFade);
												}
											}
										}
										else
										{
											Occupant shown;
											// While expanding, the active unit is drawn at the
											// selected cell and hidden at its own cell.
											if (this.expanding)
											{
												int selected = selectedIndex;
												shown = activeCell;
												if (tileIndex != selected)
												{
													if (occupant == shown)
													{
														shown = null;
													}
													else
													{
														shown = occupant;
													}
												}
											}
											else
											{
												shown = occupant;
											}
											// Only linkable tile types can be threatened.
											// threatened (0 or 1) is added to sprite ids and picks
											// alternate icons.
											int threatened;
											if (tileType.linkable)
											{
												threatened = isCellThreatened(cellX, cellY) ? 1 : 0;
											}
											else
											{
												threatened = 0;
											}
											if (kind == 2)
											{
												// Neighbours off the map read as
												// GameTables.viewConfig.
												Cell2 leftCell;
												if (cellX > 0)
												{
													leftCell = this.cells[tileIndex - 1];
												}
												else
												{
													leftCell = GameTables.viewConfig;
												}
												Cell2 rightCell;
												if (cellX < this.width - 1)
												{
													rightCell = this.cells[tileIndex + 1];
												}
												else
												{
													rightCell = GameTables.viewConfig;
												}
												Cell2 upCell;
												if (cellY > 0)
												{
													upCell = this.cells[tileIndex - this.width];
												}
												else
												{
													upCell = GameTables.viewConfig;
												}
												Cell2 downCell;
												if (cellY < this.height - 1)
												{
													downCell = this.cells[this.width + tileIndex];
												}
												else
												{
													downCell = GameTables.viewConfig;
												}
												boolean sideDoor = leftCell.overlayIndex == 7 || rightCell.overlayIndex == 7;
												boolean vertDoor = upCell.overlayIndex == 7 || downCell.overlayIndex == 7;
												// A neighbouring wall joins only if it is lit, or if
												// a kind-7 cell lies beside this cell on the other
												// axis.
												boolean leftWall = leftCell.isWall() && (this.occupancy[tileIndex - 1] > 0 || vertDoor);
												boolean rightWall = rightCell.isWall() && (this.occupancy[tileIndex + 1] > 0 || vertDoor);
												boolean upWall = upCell.isWall() && (this.occupancy[tileIndex - this.width] > 0 || sideDoor);
												boolean downWall = downCell.isWall() && (this.occupancy[this.width + tileIndex] > 0 || sideDoor);
												// The piece faces left when the left side joins, or
												// when only the right side joins without the lower
												// one.
												boolean facingLeft = leftWall || !downWall && rightWall;
												byte data = cell.flags;
												int wallType = data & 0x1f;
												Inventory2[] decorTable = GameTables.cursors;
												Inventory2 decor;
												if (wallType < decorTable.length)
												{
													decor = decorTable[wallType];
												}
												else
												{
													decor = null;
												}
												Inventory2 decorSprites;
												if (decor == null)
												{
													decorSprites = null;
												}
												else
												{
													decorSprites = (Inventory2) decor.next;
													if (decorSprites == null || (decor.mask & data) != decor.value)
													{
														decorSprites = decor;
													}
												}
												int style;
												// Bit 6 of the data moves style into a second sprite
												// range.
												if ((data & 0x40) == 64)
												{
													style = threatened + 18432;
												}
												else
												{
													style = threatened;
												}
												// cross means all four sides join. In that case only
												// the right-up and left-down corners are drawn.
												boolean rightUp = rightWall && upWall;
												boolean leftDown = leftWall && downWall;
												boolean cross = rightUp && leftDown;
												boolean rightDown = rightWall && downWall && !cross;
												boolean leftUp = leftWall && upWall && !cross;
												if (rightUp)
												{
													DungameView wallView = this.view;
													int cornerIcon;
													if (wallType == 17)
													{
														if ((cellX >= this.width - 1 || !this.cells[tileIndex + 1].matches(2, 31, 9))
																&& (cellY <= 0 || !this.cells[tileIndex - this.width].matches(2, 31, 9)))
														{
															cornerIcon = 526;
														}
														else
														{
															cornerIcon = 528;
														}
													}
													else
													{
														cornerIcon = 522;
													}
													wallView.drawSprite(cornerIcon + style, screenX, screenY);
												}
												if (rightDown)
												{
													this.view.drawSprite(style + 516, screenX, screenY);
												}
												if (leftUp)
												{
													this.view.drawSprite(style + 518, screenX, screenY);
												}
												if (leftDown)
												{
													this.view.drawSprite(style + 520, screenX, screenY);
												}
												if (!rightUp && !rightDown && !leftUp && !leftDown)
												{
													this.view.drawSprite((facingLeft ? 512 : 514) + style, screenX, screenY);
												}
												// Decoration shows when it is always shown or when
												// the cell in front of its face is lit: below for a
												// left face, left otherwise.
												if (decor != null && (decor.alwaysShown || (facingLeft
														? cellY < this.height - 1 && this.occupancy[this.width + tileIndex] > 0
														: cellX > 0 && this.occupancy[tileIndex - 1] > 0)))
												{
													if (wallType == 1)
													{
														drawAttachment(cellX, cellY, screenX, screenY, facingLeft, threatened != 0);
													}
													else if (threatened != 0)
													{
														int glowIcon = decorSprites.glowIcon;
														if (glowIcon != 0)
														{
															int glowAltIcon = decorSprites.glowAltIcon;
															DungameView decorView = this.view;
															if (glowAltIcon != 0)
															{
																if (!facingLeft)
																{
																	glowIcon = glowAltIcon;
																}
																decorView.drawSprite(glowIcon, screenX, screenY);
															}
															else
															{
																decorView.drawSpriteFlipped(screenX, screenY, glowIcon, !facingLeft);
															}
														}
													}
													else
													{
														int altIcon = decorSprites.altIcon;
														DungameView decorView = this.view;
														if (altIcon != 0)
														{
															if (facingLeft)
															{
																altIcon = decorSprites.icon;
															}
															decorView.drawSprite(altIcon, screenX, screenY);
														}
														else
														{
															decorView.drawSpriteFlipped(screenX, screenY, decorSprites.icon, !facingLeft);
														}
													}
												}
											}
											else if (kind == 3)
											{
												byte data = cell.flags;
												int wallHeight = data & 7;
												boolean broken = (data & 0x20) != 0;
												boolean mirror = isMirroredAt(cellX, tileIndex);
												if (wallHeight == 3)
												{
													if (!broken)
													{
														this.view.drawSpriteScaled(screenX, screenY, 0.9F, 3103, mirror);
														queueEffect(3103, screenX, screenY, cellX, cellY, mirror, 0.9F, null);
													}
												}
												else if (wallHeight == 4)
												{
													if (!broken)
													{
														this.view.drawSpriteFlipped(screenX, screenY, 11278, mirror);
														queueEffect(11278, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
													}
												}
												else if (wallHeight == 5 && !broken)
												{
													DungameView wallView = this.view;
													float wallFx = screenX;
													float wallFy = screenY;
													wallView.drawSprite(mirror ? threatened != 0 ? 515 : 514 : threatened != 0 ? 513 : 512, wallFx, wallFy);
													if (threatened == 0)
													{
														this.view.drawSpriteFlipped(wallFx, wallFy, 560, mirror);
													}
												}
												else
												{
													Occupant player = this.game.player;
													Util.Point heroCell = player.position;
													// The hero's own cell never draws these wall pieces.
													if (cellX != heroCell.x || cellY != heroCell.y)
													{
														// faded means a non-wall-mounted occupant other than
														// the player stands here, so the wall is drawn at
														// half alpha. When the cell is also threatened, the
														// wall is not drawn at all. Alpha is set to 128 only
														// in a case where the block below sets it back to
														// 255.
														boolean faded = shown != null && !shown.sprite.wallMounted && shown != player;
														int shade = cell.flags & 0x18;
														if (threatened == 0)
														{
															if (faded)
															{
																this.view.setAlpha(128);
															}
															if (wallHeight != 2)
															{
																DungameView wallView = this.view;
																if (shade == 8)
																{
																	wallView.drawSpriteFlipped(screenX, screenY, 11271, mirror);
																}
																else if (shade == 16)
																{
																	wallView.drawSprite(mirror ? 18957 : 18956, screenX, screenY);
																}
																else
																{
																	wallView.drawSprite(mirror ? 525 : 524, screenX, screenY);
																}
															}
														}
														Sprite sprite;
														int overlayIcon;
														int baseIcon;
														// Wall-mounted occupants replace the wall's icons,
														// and shade 16 uses their alternate pair when one is
														// set. An overlay of 0 means none.
														if (shown != null && (sprite = shown.sprite).wallMounted)
														{
															boolean useAlt = shade == 16 && sprite.wallAltIcon != 0;
															baseIcon = useAlt ? sprite.wallAltIcon : sprite.imageId;
															if (useAlt)
															{
																overlayIcon = sprite.wallAltOverlay;
															}
															else
															{
																overlayIcon = sprite.overlayIcon;
															}
															if (overlayIcon == 0)
															{
																overlayIcon = -1;
															}
														}
														else if (wallHeight == 6)
														{
															baseIcon = 19457;
															overlayIcon = -1;
														}
														else if (wallHeight == 2)
														{
															baseIcon = 6657;
															if (!broken)
															{
																overlayIcon = 6656;
															}
															else
															{
																overlayIcon = -1;
															}
														}
														else if (!broken)
														{
															baseIcon = frame.altId;
															overlayIcon = wallHeight == 1 ? shade == 16 ? 18976 : 537 : frame.secondId;
														}
														else
														{
															if (threatened != 0)
															{
																baseIcon = frame.altId;
															}
															else
															{
																baseIcon = frame.baseId;
															}
															overlayIcon = -1;
														}
														if (threatened == 0 || !faded)
														{
															boolean tinted;
															if (shade == 8)
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -1055534));
																tinted = true;
															}
															else if (wallHeight != 5)
															{
																tinted = false;
															}
															else
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -3028553));
																tinted = true;
															}
															DungameView wallView = this.view;
															float wallFx = screenX;
															float wallFy = screenY;
															wallView.drawSpriteFlipped(wallFx, wallFy, baseIcon, mirror);
															if (overlayIcon != -1)
															{
																this.view.drawSpriteFlipped(wallFx, wallFy, overlayIcon, mirror);
															}
															if (tinted)
															{
																this.view.setFade(currentFade);
															}
															if (faded)
															{
																this.view.setAlpha(255);
															}
														}
														// Broken threatened walls are not queued as effects.
														if (threatened == 0 || !broken)
														{
															queueEffect(baseIcon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
															if (overlayIcon != -1)
															{
																queueEffect(overlayIcon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
															}
														}
													}
												}
											}
											else if (kind == 7)
											{
												// Packed offsets, flip and scale of the sprite in this cell
												short packed = this.cellKinds[tileIndex];
												// The x shift, from bits 9 to 12, ranges over -7 to
												// 8. The y shift, from bits 3 to 6, ranges over -8
												// to 7 around the anchor.
												int spriteX = (packed >>> 9 & 0xf) + screenX - 7;
												int shifted = packed >>> 3;
												int baseY = (shifted & 0xf) + screenY;
												int spriteY = baseY - 8;
												boolean flip = (packed & 0x1000) != 0;
												int icon = frame.groupId;
												int variant;
												if (icon != -1)
												{
													// The low 15 bits are scaled onto 0, 1 or 2.
													// Example: 20000 * 3 >>> 15 = 1. Variant 2 keeps
													// groupId unless the cell is threatened.
													variant = (packed & 0x7fff) * 3 >>> 15;
													if (variant == 0)
													{
														if (threatened != 0)
														{
															icon = frame.altId;
														}
														else
														{
															icon = frame.baseId;
														}
													}
													else if (variant == 1)
													{
														if (threatened != 0)
														{
															icon = frame.stateB;
														}
														else
														{
															icon = frame.stateA;
														}
													}
													else if (threatened != 0)
													{
														icon = frame.stateD;
													}
													// The scale moves in steps of 0.02 from 0.9 to 1.08,
													// because (shifted & 0x7fff) * 10 >>> 15 is 0 to 9.
													this.view.drawSpriteScaled(spriteX, spriteY, ((shifted & 0x7fff) * 10 >>> 15) * 0.02F + 0.9F, icon,
															flip);
												}
												else
												{
													int plainIcon = (packed & 0x2000) != 0 ? threatened != 0 ? frame.stateB : frame.stateA
															: threatened != 0 ? frame.altId : frame.baseId;
													this.view.drawSpriteFlipped(spriteX, spriteY, plainIcon, flip);
													variant = 0;
												}
												if ((cell.flags & 0x1f) == 1)
												{
													boolean leftTree = cellX > 0 && this.cells[tileIndex - 1].overlayIndex == 7;
													if (leftTree ? cellY < this.height - 1 && this.occupancy[this.width + tileIndex] > 0
															: cellX > 0 && this.occupancy[tileIndex - 1] > 0)
													{
														int lift;
														if (variant == 0)
														{
															lift = 0;
														}
														else
														{
															lift = -6;
														}
														// The attachment sits 23 px to the side, leftward
														// when leftTree. Variants 1 and 2 lift it: 29 px out
														// and at baseY + 6 instead of baseY + 3.
														int attachX = spriteX - (23 - lift) * (leftTree ? 1 : -1);
														drawAttachment(cellX, cellY, attachX, baseY + 3 - lift / 2, leftTree, threatened != 0);
													}
												}
											}
											else if (kind == 1)
											{
												// This draws sprite 559 when the up-right cell has a
												// tile and neither the upper nor the right cell is
												// threatened. It drops 50 px lower when that cell is
												// kind 7.
												if (cellX < this.width - 1 && cellY > 0 && this.cells[tileIndex - this.width + 1].hasTile())
												{
													boolean upThreat = isCellThreatened(cellX, cellY - 1);
													boolean rightThreat = isCellThreatened(cellX + 1, cellY);
													if (!upThreat && !rightThreat)
													{
														int drop = this.cells[tileIndex - this.width + 1].overlayIndex == 7 ? 50 : 0;
														this.view.drawSprite(559, screenX, screenY - 32 + drop);
													}
												}
												byte data = cell.flags;
												// -127 is the byte 0x81, which is bit 7 set with
												// item 1. A zero altIconRes falls back to the
												// default item's.
												if (data == -127)
												{
													boolean mirror = isMirroredAt(cellX, tileIndex);
													int altIcon = GameTables.itemRefsA[cell.flags & 0x1f].altIconRes;
													if (altIcon == 0)
													{
														altIcon = GameTables.defaultItemRef.altIconRes;
													}
													this.view.drawSpriteFlipped(screenX, screenY, altIcon, mirror);
												}
												else if ((data & ~0x60) == -116)
												{
													screenY += 5;
												}
											}
											else if (kind == 5)
											{
												int variant = cell.flags & 0xf;
												if (variant == 1)
												{
													Cell2[] row;
													boolean edgeA;
													boolean edgeB;
													// An empty right neighbour or the right edge gives
													// edgeA only. Failing that, an empty left neighbour
													// or the left edge gives edgeB only. Then an empty
													// lower neighbour or the bottom row gives both, and
													// otherwise neither is set.
													if (cellX != this.width - 1 && (row = this.cells)[tileIndex + 1].overlayIndex != 0)
													{
														if (cellX != 0 && row[tileIndex - 1].overlayIndex != 0)
														{
															if (cellY != this.height - 1 && row[this.width + tileIndex].overlayIndex != 0)
															{
																edgeA = false;
																edgeB = false;
															}
															else
															{
																edgeA = true;
																edgeB = true;
															}
														}
														else
														{
															edgeA = false;
															edgeB = true;
														}
													}
													else
													{
														edgeA = true;
														edgeB = false;
													}
													this.view.drawEdges(screenX, screenY, edgeA, edgeB);
												}
												else if (variant != 5)
												{
													int shiftX;
													boolean mirror;
													int overlayIcon;
													int shiftY;
													boolean tinted;
													int baseIcon;
													if (MathUtil.isEither(variant, 2, 3))
													{
														// The piece is mirrored next to a kind 1 or 10 cell
														// on either side. Variant 3 shifts 8 px left when
														// mirrored and 8 px right otherwise, plus 4 px down.
														mirror = cellX > 0 && MathUtil.isEither(this.cells[tileIndex - 1].overlayIndex, 1, 10)
																|| cellX < this.width - 1 && MathUtil.isEither(this.cells[tileIndex + 1].overlayIndex, 1, 10);
														if ((cell.flags & 0x20) == 0)
														{
															overlayIcon = 6656;
														}
														else
														{
															overlayIcon = -1;
														}
														if (variant == 3)
														{
															shiftX = (mirror ? -1 : 1) * 8;
															shiftY = 4;
														}
														else
														{
															shiftX = 0;
															shiftY = 0;
														}
														tinted = false;
														baseIcon = 6657;
													}
													else
													{
														mirror = cellX > 0 && this.cells[tileIndex - 1].overlayIndex == 1;
														if (variant == 4)
														{
															this.view.setTint(MathUtil.mixFade(currentFade, -2969206));
															tinted = true;
														}
														else
														{
															tinted = false;
														}
														baseIcon = threatened == 0 && variant != 4 ? frame.baseId : frame.altId;
														shiftX = 0;
														overlayIcon = -1;
														shiftY = 0;
													}
													DungameView propView = this.view;
													int propX = shiftX + screenX;
													float propFx = propX;
													int propY = shiftY + screenY;
													float propFy = propY;
													propView.drawSpriteFlipped(propFx, propFy, baseIcon, mirror);
													if (overlayIcon != -1)
													{
														this.view.drawSpriteFlipped(propFx, propFy, overlayIcon, mirror);
													}
													if (tinted)
													{
														this.view.setFade(currentFade);
													}
													queueEffect(baseIcon, propX, propY, cellX, cellY, mirror, 1.0F, null);
													if (overlayIcon != -1)
													{
														queueEffect(overlayIcon, propX, propY, cellX, cellY, mirror, 1.0F, null);
													}
												}
											}
											else if (kind == 6)
											{
												int region = this.emptyValue;
												// Kind-6 cells of the hero's region are drawn with
												// altId. The base sprite is laid over at half alpha
												// unless the hero is within the three columns from
												// cellX rightward and the three rows from cellY
												// upward.
												if (region != 0 && this.altTileId == 0 && this.game.tileRegions[tileIndex] == region)
												{
													DungameView regionView = this.view;
													int altId = frame.altId;
													float regionFx = screenX;
													float regionFy = screenY;
													regionView.drawSprite(altId, regionFx, regionFy);
													Util.Point heroCell = this.game.player.position;
													int heroX = heroCell.x;
													int heroY;
													if (heroX < cellX || (heroY = heroCell.y) > cellY || heroX > cellX + 2 || heroY < cellY - 2)
													{
														this.view.setAlpha(128);
														this.view.drawSprite(frame.baseId, regionFx, regionFy);
														this.view.setAlpha(255);
													}
												}
												else
												{
													this.view.drawSprite(frame.baseId, screenX, screenY);
												}
											}
											else if (MathUtil.isOneOfThree(kind, 8, 9, 10))
											{
												boolean broken = (cell.flags & 0x20) != 0;
												if (!broken || !cell.matches(9, 7, 1))
												{
													int icon;
													if (broken)
													{
														icon = 3080;
													}
													else if (cell.overlayIndex == 10)
													{
														icon = frame.baseId;
													}
													else if (threatened != 0)
													{
														icon = frame.altId;
													}
													else
													{
														icon = frame.baseId;
													}
													boolean mirror = isFlipped(tileIndex);
													this.view.drawSpriteFlipped(screenX, screenY, icon, mirror);
													if (!broken)
													{
														queueEffect(icon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
													}
												}
											}
											if (shown != null)
											{
												// Animated occupants were queued in pass 0. Only the
												// grid-layout case that pass 0 skipped is drawn
												// here.
												if (shown.sprite.animated)
												{
													if (!this.game.biome.gridLayout)
													{
														continue;
													}
													int flags = shown.flags;
													if ((flags & 0x4000) == 0 || Game2.instance.bonusSets[(flags & 0x3f80) >>> 7].count != 0)
													{
														continue;
													}
												}
												if (!outerRing || !shown.isVisible())
												{
													if (shown.sprite.hasTile())
													{
														Util.Point occPos = shown.position;
														int occX = occPos.x;
														if (occX == cellX && occPos.y == cellY)
														{
															boolean occMirrored = shown.flipped;
															Sprite sprite = shown.sprite;
															// A multi-tile occupant is drawn whole from its
															// anchor only when its height (the mirrored height
															// if mirrored) is at most 1. The cell above the
															// anchor draws its top part.
															if ((occMirrored ? sprite.heightMirrored : sprite.height) <= 1)
															{
																drawOccupant(screenX, screenY, shown);
															}
														}
														else if (occX == cellX && occPos.y == cellY + 1)
														{
															drawTopPart(shown, currentFade);
														}
													}
													else
													{
														Sprite sprite = shown.sprite;
														// Kind 40 shows only when the cell its face looks at
														// is lit: left when mirrored, below otherwise.
														if (sprite.kind == 40)
														{
															if (shown.flipped)
															{
																if (cellX <= 0)
																{
																	continue;
																}
																if (this.occupancy[tileIndex - 1] <= 0)
																{
																	continue;
																}
															}
															else if (cellY >= this.height - 1 || this.occupancy[tileIndex + this.width] <= 0)
															{
																continue;
															}
															int icon;
															if (threatened != 0)
															{
																icon = sprite.altIcon;
															}
															else
															{
																icon = sprite.imageId;
															}
															if (this.game.biome.moonlit)
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -13691));
															}
															this.view.drawSpriteScaled(screenX, screenY, shown.sprite.scale, icon, shown.flipped);
															if (this.game.biome.moonlit)
															{
																this.view.setFade(currentFade);
															}
															Util.Point occPos = shown.position;
															queueEffect(icon, screenX, screenY, occPos.x, occPos.y, shown.flipped, shown.sprite.scale, shown);
														}
														else
														{
															Occupant pending = pendingTarget;
															// The pending target is drawn before the shown unit
															// while paused and after it otherwise. This decides
															// which of the two overlaps the other.
															if (pending != null && shown == (finished ? firstTarget : activeCell))
															{
																if (paused)
																{
																	queueFade(pending, screenX, screenY, currentFade);
																}
																queueFade(shown, screenX, screenY, currentFade);
																if (!paused)
																{
																	queueFade(pendingTarget, screenX, screenY, currentFade);
																}
															}
															else
															{
																queueFade(shown, screenX, screenY, currentFade);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// In pass 1 the queued units are drawn after each half-row. In pass 0 they
						// wait until the whole floor layer and the cursor are drawn, so they sit
						// above every floor.
						if (pass == 1 && fadeUsed > 0)
						{
							for (int queuedIndex = 0; queuedIndex < fadeUsed; queuedIndex++)
							{
								QueuedEffect effect = (QueuedEffect) queued.get(queuedIndex);
								int effectFade = effect.fade;
								if (currentFade != effectFade)
								{
									DungameView effectFadeView = this.view;
									currentFade = effectFade;
									effectFadeView.setFade(effectFade);
								}
								Occupant effectOwner = effect.occupant;
								drawOccupant(effect.x, effect.y, effectOwner);
							}
							fadeUsed = 0;
						}
					}
					diag++;
				}
				if (pass == 0)
				{
					// The cursor is drawn here at alpha 210 beneath the units, and again at alpha
					// 128 over everything after both passes.
					if (cursorVisible)
					{
						Util.Point cursor = this.cursorPoint;
						if (cursor != null)
						{
							toIsoCoords(cursor.x, cursor.y, drawPos, true);
							this.view.setAlpha(210);
							this.view.drawSprite(14851, drawPos.x, drawPos.y + 28);
							this.view.setAlpha(255);
						}
					}
					if (fadeUsed > 0)
					{
						for (int queuedIndex = 0; queuedIndex < fadeUsed; queuedIndex++)
						{
							QueuedEffect effect = (QueuedEffect) queued.get(queuedIndex);
							int effectFade = effect.fade;
							if (currentFade != effectFade)
							{
								DungameView effectFadeView = this.view;
								currentFade = effectFade;
								effectFadeView.setFade(effectFade);
							}
							Occupant effectOwner = effect.occupant;
							drawOccupant(effect.x, effect.y, effectOwner);
						}
						fadeUsed = 0;
					}
				}
				pass++;
			}

			// Markers still deferred after the last diagonal are dropped.
			ghostUsed = 0;
			DungameView resetView = this.view;
			currentFade = 255;
			resetView.setFade(255);
			if (cursorVisible)
			{
				Util.Point cursor = this.cursorPoint;
				if (cursor != null)
				{
					toIsoCoords(cursor.x, cursor.y, drawPos, true);
					this.view.setAlpha(128);
					this.view.drawSprite(14851, drawPos.x, drawPos.y + 28);
					this.view.setAlpha(255);
				}
			}

			// Projectile or strike animation of the current attack
			strikeDone:
			{
				if (flashing)
				{
					float progress = this.alphaLevel;
					TileMap attackMap = this.game;
					// exitMapY 2 plays the strike backwards.
					if (attackMap.exitMapY == 2)
					{
						progress = 1.0F - progress;
					}
					boolean thrown = MathUtil.isOneOfSix(attackMap.exitMapX, 7, 8, 24, 10, 12, 20);
					float arc = 0.2F;
					if (thrown)
					{
						TileMap scriptMap = this.game;
						Item2 script = scriptMap.scriptData;
						if (script != null && script.extraCategory != 4)
						{
							boolean boomerang = script.itemId == 205;
							int attackKind = scriptMap.exitMapX;
							if (attackKind == 7)
							{
								arc = 0.15F;
							}
							float spin = animTicks / 120.0F;
							int deltaX = strikeDeltaX;
							boolean reversed = deltaX < 0;
							// Thrown items spin 90 degrees per 120 animTicks. Boomerangs turn a
							// fixed 25 degrees, or 5 when deltaX is zero. The turn is mirrored
							// when moving left.
							float spinTotal = (boomerang ? deltaX == 0 ? 5 : 25 : spin * 90.0F) * (reversed ? -1.0F : 1.0F);
							float baseAngle;
							if (boomerang)
							{
								int deltaY = strikeDeltaY;
								if (deltaX == 0)
								{
									if (deltaY < 0)
									{
										baseAngle = 45.0F;
									}
									else
									{
										baseAngle = -135.0F;
									}
								}
								else
								{
									// The boomerang's start angle follows its flight direction:
									// asin of dy over the distance, in degrees, offset by -55.
									// Example: dx 3 and dy 4 give asin(0.8) ≈ 53.1, so the angle
									// is about -108.1.
									baseAngle = -55.0F - (float) (Math.asin(deltaY / Math.sqrt(deltaY * deltaY + deltaX * deltaX)) * 180.0
											/ 3.141592653589793);
								}
							}
							else if (attackKind == 10)
							{
								baseAngle = 0.0F;
							}
							else
							{
								baseAngle = 90.0F;
							}
							float startAngle = -spinTotal + (!reversed ? -baseAngle : baseAngle);
							float startX = strikeStartX;
							int moveX = strikeDeltaX;
							float flyX = moveX * progress + startX;
							float startY = strikeStartY;
							float lineY = strikeDeltaY * progress + startY;
							float arcHeight = -Math.abs(moveX);
							float arcT = progress * 2.0F - 1.0F;
							// This is a parabolic hop. arcT runs from -1 to 1, so the lift peaks
							// at progress 0.5 with height |deltaX| * arc. Example: deltaX 100 and
							// arc 0.2 lift the icon 20 px at the midpoint.
							float flyY = (1.0F - arcT * arcT) * arcHeight * arc + lineY;
							float flyAngle = progress * spinTotal + startAngle;
							TileMap iconMap = this.game;
							Item2 iconScript = iconMap.scriptData;
							int flySize = iconScript.itemId == 208 ? 22 : defaultSize;
							int scriptIcon = iconScript.sortOrder;
							int flyIcon = iconMap.exitMapX == 10 && iconMap.isDirty ? com.mimeno.jcross.R.drawable.itm_mech_spider_gold : scriptIcon;
							float flySizeF;
							this.view.drawRotatedFlipped(flyIcon, flyX, flyY, flySizeF = flySize, flySizeF, flyAngle, reversed);
							break strikeDone;
						}
					}
					TileMap kindMap = this.game;
					int attackKind = kindMap.exitMapX;
					Util.Point direction = strikeDirection;
					if (attackKind == 8)
					{
						int dirX = direction.x;
						float tilt = dirX < 0 ? 60.0F : direction.y > 0 ? -60.0F : 0.0F;
						float turn = animTicks / 120.0F * 30.0F * (dirX >= 0 && direction.y >= 0 ? 1 : -1);
						float startX = strikeStartX;
						float flameX = strikeDeltaX * progress + startX;
						float startY = strikeStartY;
						float flameY = strikeDeltaY * progress + startY;
						// Flames grow from 28 to 49 px and spread in a 3x3 pattern. At full
						// progress they are 64 px apart across and 32 px apart down.
						float flameSize = (0.75F * progress + 1.0F) * 28.0F;
						this.view.setAlpha(180);
						for (int row = -1; row <= 1; row++)
						{
							for (int col = -1; col <= 1; col++)
							{
								this.view.drawRotated(com.mimeno.jcross.R.drawable.part_flame_torch, col * 64 * progress + flameX,
										row * 32 * progress + flameY, flameSize, flameSize, progress * turn + (row * 80 + tilt + col * 50));
							}
						}
						this.view.setAlpha(255);
					}
					else
					{
						boolean torch = attackKind == 7;
						Actor anchor;
						boolean greenFlame = torch && (anchor = kindMap.anchorCritter) != null && anchor.getBreed().hasFlag(512);
						TileMap styleMap = this.game;
						int currentKind = styleMap.exitMapX;
						boolean magic;
						if (currentKind != 6)
						{
							Ability mapInfo = styleMap.mapInfo;
							magic = mapInfo != null && mapInfo.id == 20002;
						}
						else
						{
							magic = true;
						}
						boolean straight = magic || currentKind == 2 || currentKind == 11;
						Ability circleInfo = styleMap.mapInfo;
						boolean circling = circleInfo != null && circleInfo.id == 20003;
						int dirX = direction.x;
						boolean flipX = dirX < 0 || direction.y < 0;
						int dirY = direction.y;
						boolean flipY = dirY < 0 || dirX > 0;
						float tilt;
						if (straight)
						{
							tilt = 0.0F;
						}
						else if (circling)
						{
							tilt = -10.0F;
						}
						else
						{
							tilt = dirX < 0 ? 60 : dirY > 0 ? -60 : 0;
						}
						float turn;
						if (straight)
						{
							turn = 0.0F;
						}
						else if (circling)
						{
							turn = 30.0F;
						}
						else
						{
							turn = 60 * (dirX >= 0 && dirY >= 0 ? 1 : -1);
						}
						if (torch)
						{
							arc = 0.07F;
						}
						// This draws a trail of faint copies every 0.1 of progress, plus the
						// current one at full alpha. Example: progress 0.35 gives three draws, at
						// 0, 0.1 and 0.35.
						int steps = Math.max((int) (progress / 0.1F), 1);
						if (!torch)
						{
							DungameView tintView = this.view;
							TileMap tintMap = this.game;
							int tintKind = tintMap.exitMapX;
							tintView.setTint(tintKind == 2 ? -9073688
									: tintKind == 11 ? -6250360 : !magic && tintMap.mapInfo == null ? -4210188 : -31454);
						}
						for (int strike = 0; strike < steps; strike++)
						{
							boolean last = strike == steps - 1;
							float stepProgress;
							if (last)
							{
								stepProgress = progress;
							}
							else
							{
								stepProgress = strike * 0.1F;
							}
							float startX = strikeStartX;
							float startY = strikeStartY;
							float strikeY;
							float angle;
							float strikeX;
							if (circling)
							{
								// The strike circles round its start point by rotating the delta
								// vector by angle degrees.
								angle = stepProgress * turn + tilt;
								double radians = (float) (angle * 3.141592653589793 / 180.0);
								float sin = (float) Math.sin(radians);
								float cos = (float) Math.cos(radians);
								float offsetX = strikeDeltaX;
								float offsetY = strikeDeltaY;
								strikeX = offsetX * cos - offsetY * sin + startX;
								strikeY = offsetY * cos + offsetX * sin + startY;
							}
							else
							{
								int moveX = strikeDeltaX;
								strikeX = moveX * stepProgress + startX;
								strikeY = strikeDeltaY * stepProgress + startY;
								if (!straight)
								{
									float arcHeight = -Math.abs(moveX);
									float arcT = stepProgress * 2.0F - 1.0F;
									strikeY = (1.0F - arcT * arcT) * arcHeight * arc + strikeY;
									angle = stepProgress * turn + tilt;
								}
								else
								{
									angle = tilt;
								}
							}
							int alpha = last ? 255 : 50;
							this.view.setAlpha(alpha);
							DungameView strikeView = this.view;
							if (torch)
							{
								strikeView.drawRotated(greenFlame ? com.mimeno.jcross.R.drawable.part_flame_green
										: com.mimeno.jcross.R.drawable.part_flame_torch, strikeX, strikeY, 28.0F, 28.0F, angle);
							}
							else
							{
								strikeView.drawStrike(straight ? com.mimeno.jcross.R.drawable.strike_mp
										: com.mimeno.jcross.R.drawable.strike, strikeX, strikeY, angle, flipX, flipY);
							}
						}
						if (!torch)
						{
							this.view.setTint(-1);
						}
					}
				}
			}

			DungameView effectView = this.view;
			float offsetLeft = -scrollX;
			float offsetUp = -scrollY;
			animator.draw(effectView, offsetLeft, offsetUp);

			// Status icons above units
			for (int labelIndex = 0; labelIndex < labelCount; labelIndex++)
			{
				OverlayItem label = (OverlayItem) labels.get(labelIndex);
				Occupant owner = label.owner;
				Sprite ownerSprite = owner.getSprite(this.game);
				DungameView measureView = this.view;
				int spriteIcon = ownerSprite.imageId;
				float spriteScale = ownerSprite.scale;
				Util.Point position = endPoint;
				measureView.measureSprite(spriteIcon, spriteScale, position);
				int labelX = label.x;
				int iconX = labelX - 18;
				// Labels stack 37 px per row above the top of the owner's sprite.
				int iconY = label.y - position.y - 44 - label.row * 37;
				int overlayKind = GameTables.classify(label.type);
				int countOffset = 36;
				switch (overlayKind)
				{
					case 0:
						drawPiece(label.value, 0, iconX, iconY, 36, owner);
						break;
					case 1:
					{
						int value = label.value;
						iconY -= 3;
						drawPiece(value, 0, labelX - 21, iconY, 42, owner);
						break;
					}
					case 2:
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						drawPiece(label.value, 0, position.x - 9, position.y - 14, 54, owner);
						break;
					case 3:
					{
						Actor unit = (Actor) owner;
						int effectCount = unit.hasFlag(1) ? 1 : 0;
						if (unit.hasFlag(518))
						{
							effectCount++;
						}
						if (unit.hasFlag(256))
						{
							effectCount++;
						}
						// This centres a row of icons: each icon past the first moves the start 18
						// px left. Example: three icons start 36 px left.
						if (effectCount > 1)
						{
							effectCount--;
							iconX -= effectCount * 36 / 2;
						}
						if (unit.hasFlag(1))
						{
							drawPiece(com.mimeno.jcross.R.drawable.itm_berserker_fx, 1, iconX, iconY, 36, owner);
							iconX += 36;
						}
						if (unit.hasFlag(4))
						{
							// When flag 514 is also set, the mini icon sits 12 px lower and shares
							// its slot with the next icon.
							if (unit.hasFlag(514))
							{
								drawPiece(com.mimeno.jcross.R.drawable.itm_defense_mini, 4, iconX, iconY + 12, 36, owner);
							}
							else
							{
								drawPiece(com.mimeno.jcross.R.drawable.itm_defense_mini, 4, iconX, iconY, 36, owner);
								iconX += 36;
							}
						}
						if (unit.hasFlag(514))
						{
							drawPiece(com.mimeno.jcross.R.drawable.itm_defense, 2, iconX, iconY, 36, owner);
							iconX += 36;
						}
						if (unit.hasFlag(256))
						{
							drawPiece(com.mimeno.jcross.R.drawable.buff_pizza, 256, iconX, iconY, 36, owner);
						}
						break;
					}
					case 4:
					{
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						boolean isVisible = owner.isVisible();
						boolean alive = isVisible && ((Actor) owner).isAlive();
						if (!alive)
						{
							DungameView mpView = this.view;
							Actor unit;
							int mpDrawable;
							if (isVisible && (unit = (Actor) owner).getBreed().isBoss)
							{
								mpDrawable = unit.getBreed().invincible && !unit.hasFlag(16384)
										? com.mimeno.jcross.R.drawable.itm_mp_boss_invincible
										: com.mimeno.jcross.R.drawable.itm_mp_boss;
							}
							else
							{
								mpDrawable = com.mimeno.jcross.R.drawable.itm_mp_on;
							}
							mpView.drawScaled(mpDrawable, position.x, position.y, 36.0F, 36.0F);
						}
						if (owner.showCount)
						{
							int itemCount = owner.countFor(this.game.player.items);
							if (itemCount > 0)
							{
								this.view.setTextColor(-13590796);
								DungameView textView = this.view;
								String countText = String.valueOf(itemCount);
								float textX = position.x + 18;
								int textY = position.y - 6;
								// The count sits beside the drawn icon, or 36 px lower when no
								// icon was drawn.
								if (!alive)
								{
									countOffset = 0;
								}
								textView.drawText(countText, textX, textY + countOffset, true);
							}
						}
						break;
					}
					case 5:
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						this.view.drawScaled(com.mimeno.jcross.R.drawable.itm_ep_on, position.x, position.y, 36.0F, 36.0F);
						this.view.setTextColor(-10641);
						this.view.drawText(String.valueOf(label.value), position.x + 18, position.y - 6, true);
						break;
					case 6:
						this.view.drawScaled(label.value, iconX, iconY, 38.0F, 38.0F);
						break;
					case 7:
					{
						Actor unit = (Actor) owner;
						this.view.setTint(GameTables.palette[stateOf(unit).rank]);
						int iconRes = unit.hasFlag(2048)
								? unit.stacks > 0 ? com.mimeno.jcross.R.drawable.itm_kitsune_mask4
								: com.mimeno.jcross.R.drawable.itm_kitsune_mask3
								: isHalfFilled(unit) ? com.mimeno.jcross.R.drawable.itm_kitsune_mask2
								: com.mimeno.jcross.R.drawable.itm_kitsune_mask1;
						iconY -= 3;
						drawPiece(iconRes, 2048, labelX - 21, iconY, 42, owner);
						this.view.setTint(-1);
						break;
					}
					case 8:
						this.view.drawPulsing(com.mimeno.jcross.R.drawable.itm_torch, 0, iconX, iconY, 36.0F, 36.0F, label.value / 100.0F, 0.06F,
								0.06F, 0, 0.0F);
						break;
					default:
						break;
				}
			}

			CellBiome biome = this.game.biome;
			if (biome.snowy || biome.sunny || biome.moonlit)
			{
				this.view.setTint(-2145378272);
			}
			int viewHeight = this.attempts;
			int viewWidth = this.actionBudget;
			DungameView fadeOverlay = this.view;
			// In portrait the fade is drawn rotated 90 degrees, with width and height swapped, so
			// it still covers the view.
			if (viewHeight > viewWidth)
			{
				float halfWidth = viewWidth / 2.0F;
				float halfHeight;
				fadeOverlay.drawRotated(com.mimeno.jcross.R.drawable.dng_fade, halfWidth, halfHeight = viewHeight / 2.0F, halfHeight, halfWidth, 90.0F);
			}
			else
			{
				fadeOverlay.drawScaled(com.mimeno.jcross.R.drawable.dng_fade, 0.0F, 0.0F, viewWidth, viewHeight);
			}
			CellBiome biomeAfter = this.game.biome;
			if (biomeAfter.snowy || biomeAfter.sunny || biomeAfter.moonlit)
			{
				this.view.setTint(-1);
			}
			this.expanding = false;

			// Floating icons and numbers
			ArrayList particles = activeParticles;
			int particleCount = particles.size();
			int particleIndex = 0;
			while (particleIndex < particleCount)
			{
				Object item = particles.get(particleIndex);
				particleIndex++;
				TimedEffect effect = (TimedEffect) item;
				// When the target is gone, the effect stays at its last stored cell.
				Occupant target = (Occupant) effect.target.get();
				if (target != null)
				{
					Util.Point targetPos = target.position;
					effect.x = targetPos.x;
					effect.y = targetPos.y;
				}
				toIsoCoords(effect.x, effect.y, drawPos, true);
				if (target != null && target == activeCell)
				{
					// The active unit's floater follows its display offset during a move.
					computeDisplayPos(moveCount, focusOffsetY, drawPos, true);
				}
				// Age 1.0 equals 800 elapsed units. The floater rises 80 px per unit of age and
				// fades over the last 0.4 of age. Example: age 0.8 gives alpha 127.
				float age = effect.age / 800.0F;
				float effectX = drawPos.x + effect.offsetX;
				float effectY = drawPos.y + effect.offsetY - 80.0F * age;
				if (effect.icon != 0)
				{
					int alpha;
					if (age > 0.6F)
					{
						alpha = MathUtil.clamp((int) ((1.0F - (age - 0.6F) / 0.4F) * 255.0F), 0, 255);
						this.view.setAlpha(alpha);
					}
					else
					{
						alpha = 255;
					}
					this.view.drawScaled(effect.icon, effectX - 25.0F, effectY, 50.0F, 50.0F);
					if (alpha != 255)
					{
						this.view.setAlpha(255);
					}
				}
				// A negative amount draws no number.
				if (effect.amount >= 0)
				{
					this.view.setTextColor(effect.color);
					this.view.drawText(String.valueOf(effect.amount), effectX, effectY, true);
				}
			}
			return;
		}
	}

	/**
	 * Sets the actor's timer to 4 and shows the blindness icon over it.
	 */
	public final void applyBlindness(Actor actor)
	{
		TileMap map = this.game;
		// This runs before the timer is overwritten. leaderTurn is cleared only when the map is
		// hidden, this actor is the first critter, and its timer had run out.
		if (map.hidden && !map.critterList.isEmpty() && this.game.critterList.get(0) == actor && actor.timer <= 0)
		{
			this.game.leaderTurn = false;
		}
		actor.timer = 4;
		addIcon(com.mimeno.jcross.R.drawable.itm_blindness_fx, 0, actor);
	}

    // Draws one occupant with its shadow, light, particles, status badges and reflection.
    public final void drawOccupant(int screenX, int screenY, Occupant occupant) {
        ArrayList flameRegions = dirtyRegions.regions;
        Sprite baseSprite = occupant.sprite;
        Util.Point tile = occupant.position;
        // Cacheable sprites take a fast path that draws only the image, with no shadow, light,
        // badges or reflection. In hardcore mode, occupants with flag 0x4000 skip it.
        if (baseSprite.cacheable && (!this.game.biome.hardcore || (occupant.flags & 0x4000) == 0)) {
            this.view.drawSpriteScaled(screenX, screenY, baseSprite.scale, baseSprite.imageId, occupant.flipped);
            return;
        }
        Actor actor;
        if (occupant.isActor()) {
            actor = (Actor) occupant;
        } else {
            actor = null;
        }
        Sprite sprite = occupant.getSprite(this.game);
        int imageId = sprite.placedImageId;
        int kind = sprite.kind;
        // placedImageId is used only when it is nonzero and the occupant is placed.
        if (imageId == 0 || !occupant.placed) {
            imageId = sprite.imageId;
        }
        float scale = sprite.scale;
        int nearImageId = sprite.nearImageId;
        nearImage: {
            if (nearImageId != 0) {
                Util.Point playerPos = this.game.player.position;
                int px = playerPos.x;
                int tx = tile.x;
                if (px >= tx) {
                    int py = playerPos.y;
                    int ty = tile.y;
                    if (py <= ty) {
                        int range = sprite.nearRange;
                        // The near image applies when the player is 0 to nearRange tiles right of
                        // and above the tile. With range 2 and the tile at (5,5), a player at
                        // (6,4) qualifies and one at (4,5) does not.
                        if (px <= tx + range && py >= ty - range) {
                            imageId = nearImageId;
                            break nearImage;
                        }
                    }
                }
                // Failing that, region-swapping sprites use the near image when their region
                // equals emptyValue, or equals altTileId when altTileId is nonzero.
                if (sprite.regionSwap && this.game.hasSelected) {
                    short region = this.game.tileRegions[tile.y * width + tx];
                    if (emptyValue != region) {
                        if (altTileId != 0 && altTileId == region) {
                            imageId = nearImageId;
                        }
                    } else {
                        imageId = nearImageId;
                    }
                }
            }
        }
        int raised;
        // The flag-512 raised pose is dropped for the focused occupant while a highlight is
        // active. The focused occupant is pendingTarget once finished, otherwise activeCell. A
        // raised occupant never casts its own shadow.
        if (actor != null && actor.hasFlag(512) && (highlightUnit == null || occupant != (finished ? pendingTarget : activeCell))) {
            raised = 1;
        } else {
            raised = 0;
        }
        boolean drawShadow;
        if (sprite.castsShadow && raised == 0) {
            drawShadow = true;
        } else {
            drawShadow = false;
        }
        int iconOffsetY;
        int multiTileBadge;
        int rotateIcon;
        boolean hideOverlay;
        int collected;
        int iconSize;
        int rankColor;
        int iconImageId;
        // Every path through this block must assign all eight icon variables. The default tail
        // gives no icon, no rank badge and collected = 1.
        pickup: {
            if (this.game.biome.hardcore) {
                hideOverlay = sprite.noOverlay;
                if (actor == null) {
                    int flags = occupant.flags;
                    if ((flags & 0x4000) != 0) {
                        // Bits 7-13 hold a bonus set index and bits 0-5 hold a slot. For example,
                        // flags 0x4283 gives setIndex 5 and slot 3. Index 127 (all seven bits set)
                        // selects the pickup table instead of a bonus set.
                        int setIndex = (flags & 0x3f80) >>> 7;
                        int slot = flags & 0x3f;
                        iconSize = 48;
                        iconOffsetY = -12;
                        if (setIndex == 127) {
                            if (BoardState.instance.isPickupAvailable(slot)) {
                                int itemIndex = GameTables.pickups[slot].itemIndex;
                                iconImageId = ((Item2) GameTables.itemTypes.get(itemIndex)).sortOrder;
                                // Item index 78 sits 5 px lower than other pickup icons.
                                iconOffsetY = itemIndex == 78 ? -7 : -12;
                                iconSize = 48;
                                rankColor = -1;
                                rotateIcon = 0;
                                collected = 1;
                                multiTileBadge = 0;
                            } else {
                                iconSize = 48;
                                rankColor = -1;
                                rotateIcon = 0;
                                collected = 1;
                                iconImageId = 0;
                                multiTileBadge = 0;
                            }
                            break pickup;
                        }
                        // Bit 0x40 lies outside both masks. It marks a multi-tile bonus whose
                        // slots run consecutively from slot, one per tile.
                        if ((flags & 0x40) != 0 && sprite.hasTile()) {
                            multiTileBadge = 1;
                        } else {
                            multiTileBadge = 0;
                        }
                        BonusSet bonusSet = BoardState.instance.bonusSets[setIndex];
                        boolean allCollected;
                        if (multiTileBadge != 0) {
                            int tileCount = sprite.tileWidth * sprite.tileHeight;
                            int tileIndex = 0;
                            while (true) {
                                if (tileIndex >= tileCount) {
                                    allCollected = true;
                                    break;
                                }
                                if (!bonusSet.isSet(slot + tileIndex)) {
                                    allCollected = false;
                                    break;
                                }
                                tileIndex++;
                            }
                        } else {
                            allCollected = bonusSet.isSet(slot);
                        }
                        // Only an incomplete set with no count at all counts as uncollected.
                        // Uncollected pickups hide the overlay and the item icon.
                        if (!allCollected && bonusSet.count <= 0) {
                            collected = 0;
                        } else {
                            collected = 1;
                        }
                        boolean showsItem = sprite.showsItem;
                        if (collected != 0) {
                            if (showsItem) {
                                Item2 item = (Item2) GameTables.itemTypes.get(bonusSet.entries[slot].itemIndex);
                                iconImageId = item.sortOrder;
                                int category = item.category;
                                if (category == 7) {
                                    int itemId = item.itemId;
                                    iconSize = 81;
                                    if (itemId != 107) {
                                        rotateIcon = 0;
                                        iconOffsetY = 0;
                                    } else {
                                        iconOffsetY = -10;
                                        rotateIcon = 0;
                                    }
                                } else if (category == 21) {
                                    iconSize = 68;
                                    iconOffsetY = 7;
                                    rotateIcon = 0;
                                } else if (category == 11) {
                                    rotateIcon = 1;
                                } else {
                                    rotateIcon = 0;
                                }
                            } else {
                                rotateIcon = 0;
                                iconImageId = 0;
                            }
                        } else {
                            if (!showsItem) {
                                imageId = sprite.emptyImageId;
                                // Sprites without an empty image fall back to image 1039 at 0.9
                                // scale, with no shadow.
                                if (imageId == 0) {
                                    imageId = 1039;
                                    scale = 0.9F;
                                    rotateIcon = 0;
                                    drawShadow = false;
                                } else {
                                    drawShadow = sprite.emptyCastsShadow;
                                    rotateIcon = 0;
                                }
                            } else {
                                rotateIcon = 0;
                            }
                            hideOverlay = true;
                            iconImageId = 0;
                        }
                        // The rank badge shows only while at least one slot of the set is still
                        // unset.
                        if (!allCollected) {
                            rankColor = bonusSet.rankColor;
                        } else {
                            rankColor = -1;
                        }
                        break pickup;
                    }
                }
                rankColor = -1;
                rotateIcon = 0;
            } else {
                rankColor = -1;
                rotateIcon = 0;
                hideOverlay = false;
            }
            collected = 1;
            iconSize = 0;
            iconImageId = 0;
            multiTileBadge = 0;
            iconOffsetY = 0;
        }
        float spriteZoom = sprite.zoom;
        // Small sprites are lifted by (1 - zoom) * 16 px. Zoom 0.75 lifts the sprite 4 px.
        if (spriteZoom < 0.95F) {
            screenY -= (int) ((1.0F - spriteZoom) * 16.0F);
        }
        Util.Point pos = drawPos;
        // The active and pending occupants are offset by the focus offset. A dragged pending
        // target moves the opposite way.
        if (occupant == activeCell || occupant == pendingTarget) {
            pos.x = screenX;
            pos.y = screenY;
            if (occupant == pendingTarget && dragging) {
                computeDisplayPos(-focusOffsetX, -focusOffsetY, pos, false);
            } else {
                computeDisplayPos(focusOffsetX, focusOffsetY, pos, true);
            }
            screenX = pos.x;
            screenY = pos.y;
        }
        int raiseHeight;
        if (raised != 0) {
            // A raised occupant must have a Breed sprite, or this cast throws. A raiseHeight of 0
            // means the 22 px default.
            raiseHeight = ((Breed) sprite).raiseHeight;
            if (raiseHeight == 0) {
                raiseHeight = 22;
            }
            screenY -= raiseHeight;
        } else {
            raiseHeight = 0;
        }
        Occupant anchor = this.game.anchorCritter;
        Util.Point size = spriteSize;
        int drawY;
        float sizeFactor;
        int pulse;
        int tumble;
        int fading;
        boolean tumbleForward;
        int baseX;
        // The nested labels pick which defaults still apply. Breaking out of plain resets pulse,
        // tumble, fading and tumbleForward. Breaking out of pulsed keeps pulse and resets the
        // other three. Breaking out of fadeSet resets only tumbleForward, and breaking out of
        // motionSet keeps all four. A new break target must match the defaults it should skip.
        motionSet: {
            fadeSet: {
                pulsed: {
                    plain: {
                        if (anchor != null) {
                            Util.Point extent = spriteExtent;
                            int shiftedX;
                            if (occupant == anchor) {
                                int stage = this.game.exitMapY;
                                if (stage == 1 || stage == 2) {
                                    int mode = this.game.exitMapX;
                                    if (mode != 15 && mode != 16) {
                                        Util.Point offset = tmpOffset;
                                        int dx;
                                        int dy;
                                        if (mode == 9) {
                                            ArrayList list = this.game.containedObjects;
                                            // The exitOrientation index is clamped to the last
                                            // element. The list must not be empty, or get(-1)
                                            // throws.
                                            Util.Point target = ((Occupant) list.get(Math.min(this.game.exitOrientation, list.size() - 1))).position;
                                            Util.Point anchorPos = this.game.anchorCritter.position;
                                            dx = target.x - anchorPos.x;
                                            offset.x = dx;
                                            dy = target.y - anchorPos.y;
                                            offset.y = dy;
                                        } else {
                                            Util.Point entry = this.game.entryPoint;
                                            Util.Point anchorPos = anchor.position;
                                            dx = offset.x = entry.x - anchorPos.x;
                                            dy = entry.y - anchorPos.y;
                                            offset.y = dy;
                                        }
                                        toIsoCoords(dx, dy, pos, false);
                                        // The focus trail runs from the sprite to the target. It
                                        // starts a third of the scaled height below the sprite's
                                        // top, and stage 2 skips it in the listed modes.
                                        if (!CommonUtils.equalsAny(this.game.exitMapX, 3, 21, 4, 13)) {
                                            if (this.game.exitMapY != 2 || !CommonUtils.equalsAny(this.game.exitMapX, 7, 8, 24, 12, 20)) {
                                                trailDx = pos.x;
                                                trailDy = pos.y;
                                                this.view.getScaledSpriteSizes(imageId, scale, size, extent);
                                                trailX = screenX;
                                                int top = screenY - size.y;
                                                trailY = extent.y / 3 + top;
                                                hasFocusTrail = true;
                                            }
                                        }
                                        int stageNow = this.game.exitMapY;
                                        // This reads as stage 1, or stage 2 in modes 3, 21, 4 or
                                        // 13, because && binds tighter than ||.
                                        if (stageNow == 1 || stageNow == 2 && CommonUtils.equalsAny(this.game.exitMapX, 3, 21, 4, 13)) {
                                            float progress = this.alphaLevel;
                                            if (CommonUtils.equalsAny(this.game.exitMapX, 7, 8, 24, 10, 12, 20)) {
                                                int elapsed = frameCounter - moveStartFrame;
                                                // In these modes progress climbs from 0 to 2 over
                                                // 120 frames, then drops to 0. At 60 frames elapsed
                                                // it is 1.0. Stage 2 in other modes runs alphaLevel
                                                // backwards.
                                                if (elapsed < 120) {
                                                    progress = elapsed / 120.0F * 2.0F;
                                                } else {
                                                    progress = 0.0F;
                                                }
                                            } else if (this.game.exitMapY == 2) {
                                                progress = 1.0F - progress;
                                            }
                                            Occupant last = this.game.lastCritter;
                                            float lunge;
                                            // The lunge moves a fraction of the isometric offset
                                            // toward the target: 30% when the last critter lunges
                                            // far, otherwise 10%.
                                            if (last != null && last.sprite.lungesFar) {
                                                lunge = progress * 0.3F;
                                            } else {
                                                lunge = progress * 0.1F;
                                            }
                                            // Only offsets beyond one tile go through
                                            // normalizeVector; adjacent offsets are scaled as they
                                            // are.
                                            if (Math.abs(offset.x) > 1 || Math.abs(offset.y) > 1) {
                                                normalizeIsoVector(pos);
                                            }
                                            shiftedX = (int) (pos.x * lunge) + screenX;
                                            drawY = screenY + (int) (pos.y * lunge);
                                        } else {
                                            drawY = screenY;
                                            shiftedX = screenX;
                                        }
                                    } else {
                                        drawY = screenY;
                                        shiftedX = screenX;
                                    }
                                } else {
                                    drawY = screenY;
                                    shiftedX = screenX;
                                }
                            } else {
                                drawY = screenY;
                                shiftedX = screenX;
                            }
                            // In mode 9, only the occupant currently being gathered takes the
                            // group motion. In stage 1 that is element exitOrientation - 1; in
                            // stage 2 it is the last element. Outside stages 2 and 3 everything
                            // else draws plainly.
                            groupMember: {
                                if (this.game.exitMapX == 9) {
                                    if (this.game.exitMapY == 1) {
                                        int orientation = this.game.exitOrientation;
                                        if (orientation > 0 && occupant == this.game.containedObjects.get(orientation - 1)) {
                                            break groupMember;
                                        }
                                    }
                                    if (this.game.exitMapY == 2 && occupant == MathUtil2.fromEnd(1, this.game.containedObjects)) {
                                        break groupMember;
                                    }
                                }
                                int currentStage = this.game.exitMapY;
                                if (currentStage != 2 && currentStage != 3) {
                                    baseX = screenX;
                                    sizeFactor = 1.0F;
                                    screenX = shiftedX;
                                    break plain;
                                }
                                // In stages 2 and 3 the last critter moves, unless it is flat or
                                // the mode is 16. Other occupants move only in modes 8, 24 and 15,
                                // or in mode 9 stage 3, and only when they are among
                                // containedObjects.
                                if (occupant != this.game.lastCritter || this.game.exitMapX == 16 || sprite.flat) {
                                    if (!CommonUtils.equalsAny(this.game.exitMapX, 8, 24, 15)) {
                                        if (this.game.exitMapX != 9 || this.game.exitMapY != 3) {
                                            baseX = screenX;
                                            sizeFactor = 1.0F;
                                            screenX = shiftedX;
                                            break plain;
                                        }
                                    }
                                    if (!this.game.containedObjects.contains(occupant)) {
                                        baseX = screenX;
                                        sizeFactor = 1.0F;
                                        screenX = shiftedX;
                                        break plain;
                                    }
                                }
                            }
                            boolean spread = CommonUtils.equalsAny(this.game.exitMapX, 8, 24, 15);
                            Util.Point delta = this.tileDelta;
                            int deltaX;
                            int deltaY;
                            // Spread modes measure from the entry point, except for the occupant
                            // standing on it. All other cases measure from the anchor critter.
                            if (spread && !tile.isSameAs(this.game.entryPoint)) {
                                Util.Point entry = this.game.entryPoint;
                                deltaX = tile.x - entry.x;
                                delta.x = deltaX;
                                deltaY = tile.y - entry.y;
                                delta.y = deltaY;
                            } else {
                                Util.Point anchorPos = this.game.anchorCritter.position;
                                deltaX = delta.x = tile.x - anchorPos.x;
                                deltaY = delta.y = tile.y - anchorPos.y;
                            }
                            int stageAfter = this.game.exitMapY;
                            groupStep: {
                                if (stageAfter != 2) {
                                    if (stageAfter == 1) {
                                        int modeNow = this.game.exitMapX;
                                        baseX = screenX;
                                        if (modeNow == 9) {
                                            break groupStep;
                                        }
                                    } else {
                                        baseX = screenX;
                                    }
                                    if (stageAfter == 3) {
                                        // In modes 3, 21 and 4, stage 3 pulls the sprite back
                                        // toward the anchor. It shrinks to 20% size and fades out,
                                        // and its shadow is hidden. At alphaLevel 0.5 the size
                                        // factor is 0.6.
                                        if (CommonUtils.equalsAny(this.game.exitMapX, 3, 21, 4) && sprite.animType != 3) {
                                            toIsoCoords(delta.x, delta.y, pos, false);
                                            this.view.getScaledSpriteSizes(imageId, scale, size, extent);
                                            float backX = -pos.x;
                                            float progress = this.alphaLevel;
                                            int backY = -pos.y - size.y;
                                            drawY += (int) ((extent.y / 3 + backY) * progress);
                                            sizeFactor = 1.0F - progress * 0.8F;
                                            screenX = shiftedX + (int) (backX * progress);
                                            pulse = 0;
                                            tumble = 0;
                                            fading = 1;
                                            drawShadow = false;
                                            break fadeSet;
                                        }
                                        if (occupant == this.game.firstTarget) {
                                            sizeFactor = 1.0F;
                                            screenX = shiftedX;
                                            pulse = 1;
                                            break pulsed;
                                        }
                                        // Other group members tumble away, rotating forward when
                                        // they lie below or right of the reference tile.
                                        tumbleForward = delta.x > 0 || delta.y > 0;
                                        sizeFactor = 1.0F;
                                        screenX = shiftedX;
                                        pulse = 0;
                                        tumble = 1;
                                        fading = 0;
                                        break motionSet;
                                    }
                                    sizeFactor = 1.0F;
                                    screenX = shiftedX;
                                    break plain;
                                }
                                baseX = screenX;
                            }
                            if (this.game.exitMapX == 15 && occupant == this.game.anchorCritter) {
                                // In mode 15 the anchor itself grows, up to 1.2x at alphaLevel 1.
                                sizeFactor = this.alphaLevel * 0.2F + 1.0F;
                                screenX = shiftedX;
                            } else {
                                toIsoCoords(deltaX, deltaY, pos, false);
                                if (Math.abs(delta.x) > 1 || Math.abs(delta.y) > 1) {
                                    normalizeIsoVector(pos);
                                }
                                // Bounce is a triangle wave that peaks at 0.2 when alphaLevel is
                                // 0.5 and returns to 0 at 1. At alphaLevel 0.25 the bounce is 0.1
                                // of the offset.
                                float phase = this.alphaLevel * 2.0F;
                                float bounce = (phase > 1.0F ? 2.0F - phase : phase) * 0.2F;
                                screenX = shiftedX + (int) (pos.x * bounce);
                                drawY += (int) (pos.y * bounce);
                                sizeFactor = 1.0F;
                            }
                        } else {
                            baseX = screenX;
                            drawY = screenY;
                            sizeFactor = 1.0F;
                        }
                    }
                    pulse = 0;
                }
                tumble = 0;
                fading = 0;
            }
            tumbleForward = false;
        }
        int spriteY;
        lift: {
            // The selected unit pulses on an ally turn, otherwise it tumbles toward its facing.
            // The effect actor and affected actors hop instead.
            if (occupant != selectedUnit) {
                if (occupant != effectActor) {
                    ArrayList list = affectedActors;
                    if (list == null || actor == null || !list.contains(occupant)) {
                        spriteY = drawY;
                        break lift;
                    }
                }
                float progress = this.alphaLevel;
                float phase = progress * 2.0F;
                // The hop height is a triangle wave peaking at 24 px (32 * 0.75) when alphaLevel
                // is 0.5.
                spriteY = drawY - (int) ((phase > 1.0F ? 2.0F - phase : phase) * 32.0F * 0.75F);
                // Kinds 195 to 197 also grow from 0.2 to full size while hopping.
                if (kind >= 195 && kind < 198) {
                    sizeFactor = progress * 0.8F + 0.2F;
                }
            } else {
                if (allyTurn) {
                    pulse = 1;
                } else {
                    tumbleForward = occupant.flipped;
                    tumble = 1;
                }
                spriteY = drawY;
            }
        }
        if (pulse != 0) {
            // At alphaLevel 1 this gives |sin(4.5π)| * 0.05 + 1 = 1.05, and the final factor is
            // 1.15.
            float wave = (float) Math.abs(Math.sin(this.alphaLevel * Math.PI * 4.5)) * 0.05F + 1.0F;
            sizeFactor = this.alphaLevel * 0.1F + wave;
        }
        int mirrorBadges;
        int raisedY;
        boolean raisedFlip;
        if (!sprite.invisible) {
            int clipped;
            if (raised != 0) {
                raisedFlip = this.game.isNextToWall(tile.x, tile.y);
                raisedY = drawY + raiseHeight;
                // The raised base is drawn before the sprite and its top part after it, so the
                // sprite sits between them. Both use the same wall-based flip.
                this.view.drawSpriteScaled(screenX, raisedY, 0.765F, 11289, raisedFlip);
                Breed breed = (Breed) sprite;
                // A clip value of -1 disables that region. A value of 0 means 124 px high, 1 means
                // 200 px, and larger values are heights in px. The left and right values swap when
                // the occupant is flipped.
                if (breed.bodyClip == -1 && breed.rightClip == -1 && breed.leftClip == -1) {
                    clipped = 0;
                } else {
                    boolean flipped = occupant.flipped;
                    int rightHeight;
                    if (flipped) {
                        rightHeight = breed.leftClip;
                    } else {
                        rightHeight = breed.rightClip;
                    }
                    int leftHeight;
                    if (flipped) {
                        leftHeight = breed.rightClip;
                    } else {
                        leftHeight = breed.leftClip;
                    }
                    // The canvas is saved only when a clip is applied. restoreCanvas below runs
                    // under the same clipped condition, so the save and restore stay paired.
                    this.view.saveCanvas();
                    if (breed.bodyClip != -1) {
                        this.view.clipOutsideRect(screenX - 58, raisedY - 85, screenX + 58, raisedY);
                    }
                    if (leftHeight != -1) {
                        int left = screenX - 100;
                        if (leftHeight <= 1) {
                            if (leftHeight == 1) {
                                leftHeight = 200;
                            } else {
                                leftHeight = 124;
                            }
                        }
                        this.view.clipOutsideRect(left, raisedY - leftHeight, screenX - 50, raisedY);
                    }
                    if (rightHeight != -1) {
                        int left = screenX + 50;
                        if (rightHeight <= 1) {
                            if (rightHeight == 1) {
                                rightHeight = 200;
                            } else {
                                rightHeight = 124;
                            }
                        }
                        this.view.clipOutsideRect(left, raisedY - rightHeight, screenX + 100, raisedY);
                    }
                    clipped = 1;
                }
            } else {
                clipped = 0;
                raisedY = 0;
                raisedFlip = false;
            }
            int alpha;
            // Tumbling and fading sprites fade out with alphaLevel: alphaLevel 0.5 gives alpha
            // 127. Alpha is reset to 255 after the sprite and its base are drawn.
            if (tumble == 0 && fading == 0) {
                alpha = 255;
            } else {
                alpha = CommonUtils.clampInt((int) ((1.0F - this.alphaLevel) * 255.0F), 0, 255);
                if (alpha != 255) {
                    this.view.setAlpha(alpha);
                }
            }
            if (drawShadow) {
                if (this.game.biome.grouped) {
                    // In grouped mode the shadow is drawn at two thirds of the current alpha, then
                    // the alpha is put back.
                    this.view.setAlpha(alpha * 2 / 3);
                }
                float shadowZoom = sprite.zoom;
                // Shadows under sprites zoomed below 0.95 shrink to (zoom + 0.5) * 0.666. Zoom 0.5
                // gives 0.666.
                if (shadowZoom < 0.95F) {
                    this.view.drawSpriteScaled(screenX, drawY, (shadowZoom + 0.5F) * 0.666F, 14848, false);
                } else {
                    this.view.drawSpriteAt(14848, screenX, drawY);
                }
                if (this.game.biome.grouped) {
                    this.view.setAlpha(alpha);
                }
            }
            // This reads as a lit, collected sprite (loose only if required), or the player in
            // night mode, because && binds tighter than ||.
            if (sprite.hasLight && (!sprite.onlyWhenLoose || !occupant.placed) && collected != 0 || nightMode && occupant == this.game.player) {
                // The flicker depends on the tile, so neighbouring lights do not pulse in step.
                // The light is anchored at baseX, the x before any lunge.
                float wave = fastWave(tile.x, tile.y);
                float lightScale = 0.04F * wave + 0.96F;
                float lightShift = wave * 0.015F;
                this.view.setBlendingModeAdd(true);
                if (occupant == this.game.player) {
                    // The player's light is larger (360x180) and capped at alpha 192.
                    this.view.setAlpha(Math.min(alpha, 192));
                    this.view.drawBitmapRect(R.drawable.lightmap_f2, baseX - 180 - lightShift * 360.0F, screenY - 119 - lightShift * 180.0F,
                            lightScale * 360.0F, lightScale * 180.0F);
                    this.view.setAlpha(alpha);
                } else {
                    this.view.drawBitmapRect(R.drawable.lightmap_f2, baseX - 100 - lightShift * 200.0F, screenY - 86 - lightShift * 100.0F,
                            lightScale * 200.0F, lightScale * 100.0F);
                }
                this.view.setBlendingModeAdd(false);
                lightsVisible = true;
            }
            // Uncollected multi-tile pickups draw every tile except the origin one
            if (collected == 0 && sprite.hasTile()) {
                // Tiles are drawn from the far corner inward so that nearer tiles overlap farther
                // ones. Cell2 (0,0) is left to the main draw below. Each tile sits at (col - row) *
                // 64 across and -(col + row) * 32 up, so col 1, row 0 lands 64 right and 32 up.
                for (int row = sprite.tileHeight - 1; row >= 0; row--) {
                    for (int col = sprite.tileWidth - 1; col >= 0; col--) {
                        if (row != 0 || col != 0) {
                            int offsetX = (col - row) * 64;
                            this.view.drawSpriteScaled(offsetX * (occupant.flipped ? -1 : 1) + screenX, (-col - row) * 32 + spriteY, scale * sizeFactor, imageId, false);
                        }
                    }
                }
            }
            int tinted;
            // The tint set here is cleared by setFade(fadeAlpha) after the sprite, so the two must
            // stay paired.
            if (this.game.biome.grouped && CommonUtils.equalsAny(kind, 38, 39, 88)) {
                this.view.setTint(CommonUtils.blendSourceOver(fadeAlpha, -13691));
                tinted = 1;
            } else {
                tinted = 0;
            }
            // A tumble rotates the sprite up to 25 degrees and drops it 32 px at alphaLevel 1. The
            // underlay and overlay are not drawn while tumbling.
            if (tumble != 0) {
                float progress = this.alphaLevel;
                float angle = 25.0F * progress * (tumbleForward ? 1 : -1);
                spriteY = (int) (progress * 32.0F + spriteY);
                this.view.drawSpriteRotated(imageId, screenX, spriteY, scale, angle, occupant.flipped);
            } else {
                int underlayImageId = sprite.underlayImageId;
                if (underlayImageId != 0) {
                    this.view.drawSpriteScaled(screenX, spriteY, scale * sizeFactor, underlayImageId, occupant.flipped);
                }
                boolean flipped = occupant.flipped;
                float fx = screenX;
                float fy = spriteY;
                this.view.drawSpriteScaled(fx, fy, scale * sizeFactor, imageId, flipped);
                if (!occupant.placed) {
                    int overlayImageId = sprite.overlayImageId;
                    // The overlay uses a fixed 0.9 scale times sizeFactor rather than the sprite
                    // scale, and appears only on loose occupants.
                    if (overlayImageId != 0 && !hideOverlay) {
                        this.view.drawSpriteScaled(fx, fy, sizeFactor * 0.9F, overlayImageId, occupant.flipped);
                    }
                }
            }
            if (tinted != 0) {
                this.view.setFade(fadeAlpha);
            }
            if (alpha != 255) {
                this.view.setAlpha(255);
            }
            if (raised != 0) {
                if (clipped != 0) {
                    this.view.restoreCanvas();
                }
                mirrorBadges = 0;
                this.view.drawSpriteScaled(screenX, raisedY, 0.765F, 11288, raisedFlip);
            } else {
                mirrorBadges = 0;
            }
            if (sprite.particleType != 0 && (!sprite.onlyWhenLoose || !occupant.placed) && collected != 0) {
                int tileX = tile.x;
                // The particle phase comes from the tile, so flames on neighbouring tiles differ.
                // Cell2 (2,1) gives (3 + 2) * 37 = 185.
                float phase = (tile.y * 3 + tileX) * 37;
                float offsetX = sprite.particleOffsetX;
                float particleZoom = sprite.zoom;
                float px = offsetX * particleZoom * (occupant.flipped ? -1 : 1) + screenX;
                float py = spriteY - sprite.particleOffsetY * particleZoom;
                // At night, particles draw at full fade, and the previous fade is restored
                // afterwards.
                if (nightMode && fadeAlpha != 255) {
                    this.view.setFade(255);
                }
                int particleType = sprite.particleType;
                EffectRenderer animator = this.animator;
                if (particleType == 1) {
                    animator.render(this.view, BoardController.defaultFrame, flameRegions, px, py, phase, 0);
                    flamesVisible = true;
                } else if (particleType == 2) {
                    EffectSet style = BoardController.defaultFrame;
                    // Paired flames sit symmetrically around the anchor point, 120 phase units
                    // apart, so they do not flicker together.
                    animator.render(this.view, style, flameRegions, px - 7.0F, py - 3.0F, phase, 0);
                    animator.render(this.view, style, flameRegions, px + 7.0F, py + 3.0F, phase + 120.0F, 0);
                    flamesVisible = true;
                } else if (particleType == 3) {
                    EffectSet style = BoardController.defaultFrame;
                    animator.render(this.view, style, flameRegions, px - 9.0F, py - 1.0F, phase, 0);
                    animator.render(this.view, style, flameRegions, px + 9.0F, py + 1.0F, phase + 120.0F, 0);
                    flamesVisible = true;
                } else if (particleType == 4) {
                    ArrayList auraRegions = auraLayer.regions;
                    animator.render(this.view, altFlameSprite, auraRegions, px, py, phase, 0);
                    auraVisible = true;
                } else if (particleType == 5) {
                    animator.render(this.view, BoardController.defaultFrame, flameRegions, px, py, phase, R.drawable.part_flame_green);
                    flamesVisible = true;
                }
                if (nightMode) {
                    int fade = fadeAlpha;
                    if (fade != 255) {
                        this.view.setFade(fade);
                    }
                }
            }
        } else {
            mirrorBadges = 0;
            raisedY = 0;
            raisedFlip = false;
        }
        if (iconImageId != 0 || rankColor != -1) {
            this.view.getScaledSpriteSize(imageId, scale, size);
            if (iconImageId != 0) {
                // Icons and rank badges centre on baseX and sit above the scaled sprite top. The
                // badge is 44 px above the top, or 53 px when an icon sits there too.
                int iconX = baseX - iconSize / 2;
                int iconY = screenY - size.y + iconOffsetY;
                if (rotateIcon != 0) {
                    float half = iconSize * 0.5F;
                    // Items of category 11 are drawn tilted by -30 degrees about their centre.
                    this.view.drawBitmapRotated(iconImageId, iconX + half, iconY + half, half, half, -30.0F);
                } else {
                    float side = iconSize;
                    this.view.drawBitmapRect(iconImageId, iconX, iconY, side, side);
                }
            }
            if (rankColor != -1) {
                int rankX = baseX - 15;
                int rankTop = screenY - size.y;
                int rankY = rankTop - 44;
                if (iconImageId != 0) {
                    rankY = rankTop - 53;
                }
                this.view.setTint(CommonUtils.blendSourceOver(fadeAlpha, GameTables.rankColors[rankColor]));
                // A multi-tile set shows one badge per unset tile, at the same isometric offsets
                // as the tiles. The whole row lifts by badgeOffset once any slot is set.
                if (multiTileBadge != 0) {
                    int flags = occupant.flags;
                    BonusSet bonusSet = BoardState.instance.bonusSets[(flags & 0x3f80) >>> 7];
                    int slot = flags & 0x3f;
                    if (bonusSet.count >= 1) {
                        rankY -= sprite.badgeOffset;
                    }
                    // Badges mirror only for flipped occupants with a non-square footprint. This
                    // checks occupant.sprite, not the sprite returned by getSprite.
                    if (occupant.flipped) {
                        Sprite ownSprite = occupant.sprite;
                        if (ownSprite.tileWidth != ownSprite.tileHeight) {
                            mirrorBadges = 1;
                        }
                    }
                    for (int row = sprite.tileHeight - 1; row >= 0; row--) {
                        for (int col = sprite.tileWidth - 1; col >= 0; col--) {
                            if (!bonusSet.isSet(sprite.tileWidth * row + slot + col)) {
                                this.view.drawBitmapRect(R.drawable.itm_pet_rank_32,
                                        (col - row) * 64 * (mirrorBadges != 0 ? -1 : 1) + rankX, (-col - row) * 32 + rankY, 30.0F,
                                        30.0F);
                            }
                        }
                    }
                } else {
                    this.view.drawBitmapRect(R.drawable.itm_pet_rank_32, rankX, rankY, 30.0F, 30.0F);
                }
                this.view.setFade(fadeAlpha);
            }
        }
        // badge counts the splashes queued so far. Each queueSplash receives the stack index it
        // occupies.
        int badge = 0;
        if (actor != null && actor.getHealth() > 0) {
            if (occupant != this.game.player) {
                // The player gets no health splash.
                int healthIcon = getHealthIcon(actor.getHealth(), actor.maxHealth(), this.detailedHealth);
                if (healthIcon != 0) {
                    queueSplash(7, healthIcon, baseX, screenY, 0, occupant);
                    badge = 1;
                }
            }
            if (actor.isMarked()) {
                queueSplash(8, 0, baseX, screenY, badge, occupant);
                badge++;
            }
            if ((actor.flags & 0x307) != 0) {
                queueSplash(4, 0, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.madnessTurns > 0) {
                queueSplash(1, R.drawable.itm_madness_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.demoralizedTurns > 0) {
                queueSplash(1, R.drawable.itm_demoralized_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            int poison = actor.poison;
            if (poison != 0) {
                queueSplash(1, poison > 0 ? R.drawable.itm_poison_fx : R.drawable.itm_antidote_fx,
                        baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.blindTurns > 0) {
                queueSplash(1, R.drawable.itm_blindness_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.webTurns > 0) {
                queueSplash(1, R.drawable.itm_spider_web, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.hasFlag(1024)) {
                queueSplash(1, R.drawable.itm_stun_no_bk, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.hasFlag(8)) {
                queueSplash(1, R.drawable.itm_divine_protection, baseX, screenY, badge, occupant);
                badge++;
            }
            Player player = this.game.player;
            if (occupant == player) {
                int energy = player.energy.get();
                if (energy > 0) {
                    queueSplash(9, energy, baseX, screenY, badge, occupant);
                    badge++;
                }
                if (hpOffTurns > 0) {
                    queueSplash(1, R.drawable.itm_hp_off, baseX, screenY, badge, occupant);
                    badge++;
                }
                // The wait icon shows whenever it is not the player's own turn. On the player's
                // turn it shows only while an anchor critter other than the player exists.
                if (activeCell == this.game.player || isPlayerTurn() && activeCell == null) {
                    Actor anchorActor = this.game.anchorCritter;
                    if (anchorActor != null && anchorActor != this.game.player) {
                        queueSplash(1, R.drawable.itm_wait_no_bk, baseX, screenY, badge, occupant);
                        badge++;
                    }
                } else {
                    queueSplash(1, R.drawable.itm_wait_no_bk, baseX, screenY, badge, occupant);
                    badge++;
                }
            } else if (actor.team == 0) {
                int alertCount = actor.alertCount;
                // Alert counts above 999 show no exclamation mark.
                if (alertCount > 0 && alertCount <= 999) {
                    queueSplash(2, R.drawable.itm_exclamation, baseX, screenY, badge, occupant);
                    badge++;
                }
            }
        }
        // Markers appear only outside hardcore mode, and they do not advance the badge count.
        marker: {
            if (!this.game.biome.hardcore) {
                if (occupant.countAdjacent(this.game.visitMarks) > 0 && (occupant.revealed || actor != null && actor.getBreed().seesTraps)) {
                    if (kind == 30 && trapForceEnabled && trapForceReady) {
                        queueSplash(2, R.drawable.itm_traps_force, baseX, screenY, badge, occupant);
                    } else {
                        queueSplash(5, 0, baseX, screenY, badge, occupant);
                    }
                } else {
                    if (kind == 28 && occupant.revealed) {
                        // The gold marker is hidden for the last critter once the exit stage
                        // reaches 2.
                        if (occupant != this.game.lastCritter || this.game.exitMapY < 2) {
                            queueSplash(6, this.game.biome.goldIcon, baseX, screenY, badge, occupant);
                            break marker;
                        }
                    }
                    if (kind == 29 && occupant.revealed) {
                        queueSplash(3, R.drawable.itm_key, baseX, screenY, badge, occupant);
                    }
                }
            }
        }
        // Reflections are queued at the final draw position and use the same images as the drawn
        // sprite. The overlay keeps its fixed 0.9 scale.
        if (sprite.reflects && (!sprite.reflectOnlyLoose || !occupant.placed) && occupant != this.game.player) {
            int underlayImageId = sprite.underlayImageId;
            if (underlayImageId != 0) {
                queueEffect(underlayImageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, scale, occupant);
            }
            queueEffect(imageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, scale, occupant);
            if (sprite.reflectsOverlay && !occupant.placed) {
                int overlayImageId = sprite.overlayImageId;
                if (overlayImageId != 0) {
                    queueEffect(overlayImageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, 0.9F, occupant);
                }
            }
            // A raised occupant's base and top are reflected with the same flip and scale as when
            // drawn.
            if (raised != 0) {
                queueEffect(11289, screenX, raisedY, tile.x, tile.y, raisedFlip, 0.765F, occupant);
                queueEffect(11288, screenX, raisedY, tile.x, tile.y, raisedFlip, 0.765F, occupant);
            }
        }
    }

    /**
     * Starts a timed pause and clears the pending damage fade state.
     * @param timer the pause length
     */
    public final void resetTimer(int timer) {
        animTicks = timer;
        pendingDamage = timer;
        alphaLevel = 0.0F;
        isHinted = false;
    }

    /**
     * Draws the pulsing light glow at screen position (sx0, sy0) for the cell (px, py).
     * With bDoNoApplyActions only the floor light is drawn.
     */
    public final void drawSpellGlow(int px, int py, int sx0, int sy0, boolean goingRight, boolean bDoNoApplyActions) {
        final int x = px;
        final int y = py;
        float r;
        float rx;
        int d;
        int d2x;
        int d2y;
        int ftime;
        int frame;
        float rxy;

        rx = fastWave(x, y);
        view.setBlendingModeAdd(true);

        if (!bDoNoApplyActions) {

            // Floor light position: 48 pixels toward the facing side. Its scale stays in [0.975,
            // 1] as the pulse runs.
            d = goingRight ? 1 : -1;
            d2x = 48 * d;

            r = 0.025f * rx + 0.975f;

            view.drawBitmapFlipped(R.drawable.lightmap_l, sx0 + d2x - 64 * r, sy0 - 230, 128 * r, 180 * r, !goingRight);

        }

        // d is set again because the block above may have been skipped.
        d = goingRight ? 1 : -1;
        d2x = 72 * d;

        // Floor light scale stays in [0.95, 1].
        rxy = 0.05f * rx + 0.95f;

        view.drawBitmapRect(R.drawable.lightmap_f, sx0 + d2x - 64, sy0 - 62, 128 * rxy, 64 * rxy);

        // Additive blending must be turned off before the sprite and effect are drawn in normal
        // mode.
        view.setBlendingModeAdd(false);
        glowDrawn = true;

        if (bDoNoApplyActions) return;

        d2x = 55 * d;
        view.drawSprite(sx0 + d2x, sy0 - 90, game.biome.useAltSprite ? 19006 : 543, !goingRight);

        d2x = 55 * d;
        d2y = -132;
        // Per-cell time offset so neighbouring glows are out of step.
        ftime = (y * 3 + x) * 37;
        frame = 0;
        // The effect is drawn at full opacity, and the current fade is restored after it.
        if (active2 && fadeAlpha != 255)
            view.setFade(255);
        animator.draw(view, defaultFrame, dirtyRegions.regions, sx0 + d2x, sy0 + d2y, ftime, frame);
        if (active2 && fadeAlpha != 255)
            view.setFade(fadeAlpha);
        active = true;
    }

    /**
     * Shows the dialog telling the player that the mental power is not enough.
     */
    public final void showMentalPowerDialog() {
        StringBuilder builder = new StringBuilder()
                .append(context.getString(R.string.not_enough_mental_power)).append("\n\n");
        String infoText = MathUtil2.appendString(R.string.replenish_mental_power, context, builder);

        DungameView vGameView = view;

        if (vGameView.guildScreen != null && vGameView.guildScreen.isClickAllowed(vGameView, true)) {
            LayoutInflater inflater = (LayoutInflater) vGameView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.guild_dlg_prod_no_spc, null);

            TextView textView = (TextView) v.findViewById(R.id.textMessage);
            textView.setText(infoText);

            ImageView iconBottom = (ImageView) v.findViewById(R.id.iconBottom);
            iconBottom.setImageResource(R.drawable.itm_mp_on);
            iconBottom.setVisibility(View.VISIBLE);

            TextView insertCoinsButton = (TextView) v.findViewById(R.id.btnConvToExp);
            insertCoinsButton.setText(R.string.solve);

            Dialog dialog = CustomDialog.showDecoratedDialog(
                vGameView.activity,
                null,
                false,
                null,
                false,
                false,
                false,
                0,
                v,
                false,
                0,
                false,
                true,
                false,
                "drawable/guildbar");

            insertCoinsButton.setOnClickListener(new ActionClickListener(vGameView, 6, dialog));
        }
    }

    /**
     * Ends the current action (of either a critter or the player) and resets the last target.
     */
    public final void endTurn(boolean bCheckSearchableCritter, boolean bMarkContainerAsOpened) {
        // Reset all the cursor-browsing variables.

        boolean bPlayerSearch = game.anchorCritter == game.player;
        game.anchorCritter = null;
        game.anchorObject = null;
        game.containedObjects.clear();
        game.lastCritter = null;
        selectedUnit = null;
        candidateList = null;

        if (bCheckSearchableCritter) {
            BoardState sp = BoardState.instance;
            if (bPlayerSearch)
                sp.markChanged(true);

        }

        if (bMarkContainerAsOpened)
            view.refreshItemTransparency();
    }

    /**
     * Returns false if there are not enough resources; with flag set, the player is told which one.
     */
    public final boolean canAfford(Ability power2, boolean flag) {
        int energyCost = power2.energyCost;
        int manaCost = power2.manaCost;

        // Energy is checked first; when it is short the mana shortage is not reported. Zero or
        // negative costs are never checked.
        if (energyCost > 0) {
            if (game.player.energy.current() < energyCost) {
                if (flag) {
                    String message = context.getString(R.string.not_enough_energy);
                    view.showHintMessage(R.drawable.itm_ep_on, message);
                }
                return false;
            }
        }

        if (manaCost > 0) {
            if (game.player.getMana() < manaCost) {
                if (flag) {
                     showMentalPowerDialog();
                }
                return false;
            }
        }

        return true;
    }

    public final void tryUseSkill(boolean bCheckOnly) {
        if (game.hasSelected || ended || blinkFlag)
            return;

        // Nothing happens unless the player holds item 173.
        if (!game.player.items.hasItem(173))
            return;

        // The check-only mode just asks through the leave dialog; the other mode ends the combat.
        if (bCheckOnly) {
            view.showLeaveDialog(true);
        } else {
            game.player.items.add(173, 1);
            view.refreshBarItem(173);
            finishCombat();
        }
    }

    public final void payCost(Ability power2) {
        int energyCost = power2.energyCost;
        int manaCost = power2.manaCost;

         // Nothing here checks the pools, so without an earlier canAfford they can go below zero.
         if (energyCost > 0) {
             game.player.energy.setCurrent(game.player.energy.current() - energyCost);
        }

        if (manaCost > 0) {
             game.player.setMana(game.player.getMana() - manaCost);
             BoardState sp = BoardState.instance;
             // Only mana adds to the spent statistic; energy is not counted.
             sp.stats.mentalPowerSpent += manaCost;
        }
    }

    /**
     * Moves the critter by one step towards the location, or only turns it to face there.
     */
    public final void moveUnitTo(Actor critter, Util.Point location) {
        int dx = location.x - critter.position.x;
        int dy = location.y - critter.position.y;

        if (dx == 0 && dy == 0) return;

        // When the location is not within reach the critter only turns to face it and keeps its
        // cell.
        if (!critter.position.isSameAs(location)) {
            // Uses scratchPoint2 so that a caller's target held in scratchPoint is not
            // overwritten.
            final Util.Point snew = scratchPoint2;
            toIsoCoords(dx, dy, snew, false);
            // Screen x is (dx + dy) * 64, so the critter is mirrored exactly when dx + dy < 0.
            boolean goingRight = snew.x < 0;
            critter.flipped = goingRight;
        } else
            critter.moveBy(dx, dy);
    }

    /**
     * Velocity is 0.45 of the raw screen offset from the anchor critter to the entry point, with
     * no normalizing: a cell offset of (1, 0) maps to (64, -32) and gives (28.8, -14.4). Needs
     * game.anchorCritter to be set.
     */
    public final void drawTargetArrow(boolean bSpecial) {
        Util.Point sposAnhCr = scratchPoint;
        toIsoCoords(game.entryPoint.x, game.entryPoint.y, sposAnhCr, false);
        int dx = game.entryPoint.x - game.anchorCritter.position.x;
        int dy = game.entryPoint.y - game.anchorCritter.position.y;

        Util.Point sposAnhTg = scratchPoint3;
        toIsoCoords(dx, dy, sposAnhTg, false);

        float f = 0.45f;
        final float vcx = sposAnhTg.x * f;
        final float vcy = sposAnhTg.y * f;

        animator.addEffect(
            bSpecial ? 2 : 0,
            sposAnhCr.x, sposAnhCr.y - 80,
            vcx, vcy);
    }

    public final void handleTrapResult(Actor critter, boolean flag) {
        // Look up the phrase the critter says, if any.
        final int npcTextId = ((Breed) critter.sprite).getTextResId();

        // Without a phrase the critter is handled at once.
        if (npcTextId == 0) {
            if (flag) {
                drawAttackEffect(critter, null);
                removeUnit(critter);
                resetTimer(350);
            }
            return;
        }

        // Waits longer than the direct path, 500 against 350, while the speech is shown.
        resetTimer(500);

        allyTurn = true;
        // The action is deferred until the speech is closed.
        view.showNpcSpeech(critter.sprite, context.getString(npcTextId), 0, false, null, false, null, null,
            new DeferredTask3(this, flag, critter));
    }

    public final void drawMoveEffect(Occupant cp, Occupant tg) {

        Util.Point tmp;

        Sprite app = cp.getSprite(game);

        view.getScaledSpriteSizes(app.size, app.opacity, endPoint, anchorPoint2);

        final Util.Point sposAnh = scratchPoint;
        toIsoCoords(cp.position.x, cp.position.y, sposAnh, false);

        int tix, tiy;
        float f;
        float vcx, vcy;

        tmp = scratchPoint3;

        f = 0.65f;

        float BJC_B_Y_OFS;
        // The effect drifts away from the target, if there is one.
        if (tg != null) {
            tix = cp.position.x - tg.position.x;
            tiy = cp.position.y - tg.position.y;

            // Any non-zero cell offset maps to at least 32 pixels here, so only a target on the
            // same cell skips normalizing. That case keeps a zero velocity.
            toIsoCoords(tix, tiy, tmp, false);

            if (Math.abs(tmp.x) + Math.abs(tmp.y) > 1)
                normalizeIsoVector(tmp);

            vcx = tmp.x * f;
            vcy = tmp.y * f;
        } else {
            vcx = 0;
            vcy = 0;
        }

        BJC_B_Y_OFS = anchorPoint2.y * 0.5f + (float) (sposAnh.y - endPoint.y);
        animator.addEffect(4, sposAnh.x, BJC_B_Y_OFS, vcx, vcy);
    }

    /**
     * Finishes the combat once: closes the leave dialog, hides the finish buttons and shows the result.
     */
    public final void finishCombat() {
        // One-shot: a second call does nothing, and ended is set even when no dialog was active.
        if (ended)
            return;

        final DungameView vGameView = view;
        final BoardState sp = BoardState.instance;
        if (sp.activeDialog != null) {
            Dialog2 doneState = null;

            if (vGameView.leaveDialog != null) {
                vGameView.leaveDialog.dismiss();
                vGameView.leaveDialog = null;
            }

            if (vGameView.completeButton != null) {
                vGameView.completeButton.setVisibility(View.GONE);
                vGameView.completeCollapsedButton.setVisibility(View.GONE);
            }

            GuildScreen c = vGameView.guildScreen;
            if (c.boardState.activeDialog != null) {
                if (c.boardState.activeDialog.getTileMap() != null) {
                    // Level 100 is shown as a guild combat and passes 4 to the loot dialog instead
                    // of 10.
                    boolean bGuildCombat = c.boardState.activeDialog.levelId == 100;

                    Dialog2 result = sp.resolveTurn(c.activity);

                    if (result == null) {
                        c.activity.getHandler().post(new DelayedHint(c, 7));
                    } else {
                        new GuildLootDialog().show(c.activity, bGuildCombat ? 4 : 10, null, result, new GuildDismissListener(c, bGuildCombat, 0));
                        doneState = result;
                    }
                }
            }

            if (doneState != null) {
                vGameView.rebuildAllBars(false);

                // The combat sound is replayed only when the result is neither finished nor
                // failed.
                if (!doneState.finished && !doneState.failed) {
                    vGameView.guildScreen.playSound(R.raw.combat, true);
                }
            }
        }

        ended = true;
    }

    public final void drawAttackEffect(Occupant cp, Util.Point sposAnh) {
        if (sposAnh == null)
            sposAnh = cp.position;

        Sprite app = cp.getSprite(game);

        view.getScaledSpriteSizes(app.size, app.opacity, endPoint, anchorPoint2);

        final Util.Point spos = scratchPoint;

        toIsoCoords(sposAnh.x, sposAnh.y, spos, false);

        float BJC_B_Y_OFS = spos.y - endPoint.y;
        BJC_B_Y_OFS = anchorPoint2.y * 0.5f + BJC_B_Y_OFS;

        animator.addEffect(4, spos.x, BJC_B_Y_OFS, 0, 0);
    }

    /**
     * Returns the visibility fraction for the given distance; small values are snapped to 0 or 0.125.
     */
    public final float quantizeProgress(float mapTick) {
        float per;

        // Distance 1 or less gives 1. With viewRange 8, distance 8 gives 1/8 = 0.125 and distance
        // 9 gives 0. With viewRange 40, distance 38 gives 0.075, raised to 0.125, and distance 40
        // gives 0.025, dropped to 0.
        per = Math.min(viewRange + 1 - mapTick, viewRange);
        per = Math.max(per, 0);
        per = per / viewRange;

        if (per > 0 && per < 0.125f)
            if (per < 0.03125f) {
                per = 0.0f;
            } else
                per = 0.125f;

        return per;
    }

    public final void applyTileOffset(Occupant client, Util.Point sposAnh) {
        final Sprite bj = client.sprite;
        final Util.Point spos = client.position;

        int ofs0x, ofs0y, w;

        if (CommonUtils.equalsAny(bj.kind, 27, 28, 29)) {
            // Row-major index of the client's cell.
            w = spos.y * width + spos.x;

            final Cell2 tb = cells[w];

            if (tb.matches(3, 7, 3)) {
                ofs0y = 60;
                sposAnh.y += ofs0y;
            } else if (tb.matches(3, 7, 4)) {
                ofs0y = 14;
                sposAnh.y += ofs0y;
            } else {
                ofs0x = 20;

                boolean bTurn = isAdjacentOpen(spos.x, spos.y * width + spos.x);

                if (bTurn) ofs0x = -ofs0x;

                sposAnh.x += ofs0x;

            }
        } else if (client.sprite.kind == 94)
            sposAnh.x += (client.flipped ? -1 : 1) * 50;
    }

    /**
     * Spawns up to three minions of the leader around the dead critter, one move each.
     */
    public final void spawnMinions(Actor leader, Actor deadCritter, int status, int groupId, boolean bGiveItem) {
        Actor critter;
        // sposFreeSq shares scratchPoint with drawAttackEffect, so it is only valid until that
        // call; the next round fills it again.
        Util.Point sposFreeSq = scratchPoint;
        // Reset so that afterwards the list holds only this call's spawns, or stays null when
        // there were none.
        candidateList = null;

        // At most three spawns. Each one costs the leader a move, and the first cell that cannot
        // be found ends the loop.
        for (int i = 0; i < 3; i++) {
            if (leader.movesLeft <= 0)
                break;

            if (!findRandomTarget(4, -3, deadCritter.position, sposFreeSq))
                break;

            critter = game.spawnCritter(((Breed) leader.sprite).spawnId, sposFreeSq.x, sposFreeSq.y, status, false, false);
            moveUnitTo(critter, deadCritter.position);

            critter.groupId = groupId;
            if (bGiveItem) {
                int item = GameTables.rewardFor(game.levelId, critter.sprite.kind);
                // A reward of 0 leaves the critter's variant unchanged.
                if (item != 0)
                    critter.carriedItem = item;
            }

            // Create the enemy appear effect.
            drawAttackEffect(critter, null);

            ArrayList spawnedCritters = candidateList;
            if (spawnedCritters == null)
                candidateList = spawnedCritters = new ArrayList<>();

            spawnedCritters.add(critter);

            leader.movesLeft--; // Each successful spawn takes up a move.
        }
    }

    // Pulse value in [0, 1] for the cell, with a period of 400..699 ticks.
    public final float fastWave(final int x, final int y) {
        final int MAGIC_NUMBER = 0xb;
        // Example: x = 2, y = 1 gives (3 + 2) * 11 = 55, so the pulse repeats every 455 ticks.
        int q = ((y * 3 + x) * MAGIC_NUMBER) % 300;
        int w = 400;
        q += w;
        return (float) Math.abs(Math.sin((double) (startTime % q) / q * Math.PI));
    }

    // Converts cell offsets to isometric screen offsets, optionally minus the scroll position.
    public final void toIsoCoords(int x, int y, Util.Point wpt, boolean bWorldCoords) {
        // A step of one in x moves the screen point by (64, -32) and one in y by (64, 32). So (2,
        // 1) maps to (192, -32) before any scroll is taken off.
        int sx = (x + y) * 64;
        int sy = (y - x) * 32;
        wpt.x = sx;
        wpt.y = sy;

        if (bWorldCoords) {
            wpt.x = sx - scrollX;
            wpt.y = sy - scrollY;
        }
    }

    /**
     * Like {@link #fastWave}, with a period of 500..899 ticks.
     */
    public final float slowWave(final int x, final int y) {
        final int MAGIC_NUMBER = 0xb;
        // Example: x = 2, y = 1 gives 55 % 400 + 500 = 555 ticks.
        int q = ((y * 3 + x) * MAGIC_NUMBER) % 400;
        int w = 500;
        q += w;
        return (float) Math.abs(Math.sin((double) (startTime % q) / q * Math.PI));
    }

    /**
     * Checks the cells to the right of and above (x, y) for a threat in reach; cells of kind 8 and 3
     * let the check look one cell further.
     */
    public final boolean isCellThreatened(int x, int y) {

        // With emptyValue 0 no cell is ever threatened.
        if (emptyValue == 0) {
            return false;
        }

        final int cxColRt = width - 1; // Right limit of column
        final int offset = y * width + x;

        int prox;

        // Only cells to the right and above are looked at. Every index is guarded by the x and y
        // bounds in its own test.
        if (x < cxColRt) {
            prox = offset + 1;
            if (isUsableCell(prox) || (cells[prox].overlayIndex == 8 && (x < cxColRt - 1 && isPassable(offset + 2)))) {
                return true;
            }
        }

        if (y >= 1) {
            prox = offset - width;
            if (isUsableCell(prox)) {
                return true;
            }
            if (cells[prox].overlayIndex == 8 && (y >= 2 && isPassable(offset - width * 2))) {
                return true;
            }
        }

        if (y >= 1 && x < cxColRt) {
            prox = offset - width + 1;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 2 && x < cxColRt - 1) {
            prox = offset - width * 2 + 2;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 3 && x < cxColRt - 2) {
            prox = offset - width * 3 + 3;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[offset - width * 3 + 3].overlayIndex == 8) {
                    if (y >= 4 && (isPassable(offset - width * 4 + 3))) {
                        return true;
                    }
                    if ((x < cxColRt - 3) && (isPassable(offset - width * 3 + 4))) {
                        return true;
                    }
                }
            }
        }

        if (y >= 2 && x < cxColRt) {
            prox = offset - width * 2 + 1;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[prox].overlayIndex == 3) {
                    if ((y >= 3) && isPassable(offset - width * 3 + 1)) {
                        return true;
                    }
                }
            }
        }

        if (y >= 3 && x < cxColRt - 1) {
            prox = offset - width * 3 + 2;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 1 && x < cxColRt - 1) {
            prox = offset - width + 2;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[prox].overlayIndex == 3) {
                    if (x < cxColRt - 2 && isPassable(offset - width + 3)) {
                        return true;
                    }
                }
            }
        }

        if (y >= 2 && x < cxColRt - 2) {
            prox = offset - width * 2 + 3;
            if (isPassable(prox)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks random neighbouring cells of sposAnhCr (each direction once) until one is walkable and,
     * if sposAnhTg is given, reachable from it.
     */
    public final boolean findFreeNeighbor(Util.Point sposAnhCr, Util.Point sposAnhTg, int distance, Util.Point destSq) {
        // Repeated directions still use up one of the 20 draws, so the loop can end before all
        // four neighbours are tried.
        final int RETRIES_NUM = 20;
        Util.Point s = scratchPoint;

        int checked = 0;
        for (int i = 0; i < RETRIES_NUM; i++) {
            int dir = game.scrollY.nextInt(4);

            int mask = (1 << dir);
            if ((checked & mask) != 0)
                continue;

            // destSq may be this same scratch point. That works because s is fully rewritten each
            // round and only copied out on success; on failure it holds the last rejected cell.
            s.setDirection(dir);

            s.x += sposAnhCr.x;
            s.y += sposAnhCr.y;

            if ((game.isWalkable(s.x, s.y)) && (sposAnhTg == null || game.findPath(s, sposAnhTg, null, 9, 20, distance, true, 0) > 0)) {
                destSq.x = s.x;
                destSq.y = s.y;
                return true;
            }

            checked |= mask;

            if (checked == 0xf) break;

        }
        return false;
    }

    /**
     * Handles the object the player has just opened; returns true if a monster came out of it.
     */
    public final boolean runMonsterAction(boolean bMap2) {
        if (game.anchorCritter == game.player) {
            Occupant cpAnhTg = game.anchorObject;
            if (cpAnhTg.sprite.reset && !cpAnhTg.handled) {

                boolean bExhaust = cpAnhTg.checkTrigger(game);

                // Read before any spawn, because the contents go either to the spawned monster or
                // to the player, never to both.
                int page2 = game.anchorObject.getAmount();

                Actor critter2;

                Util.Point sposFreeSq = scratchPoint;
                // Kind 94 sometimes releases creature 605 instead of its content.
                if (game.anchorObject.sprite.kind == 94 && game.scrollY.nextInt(100) < 20) {
                    if (findFreeNeighbor(game.entryPoint, game.player.position, -3, sposFreeSq)
                            || findFreeNeighbor(game.anchorObject.position, game.player.position, -3, sposFreeSq)
                            || findFreeNeighbor(game.player.position, null, -1, sposFreeSq)
                            || findRandomTarget(4, -3, game.player.position, sposFreeSq)) {
                        critter2 = game.spawnCritter(605, sposFreeSq.x, sposFreeSq.y, 2, false, false);
                        moveUnitTo(critter2, game.player.position);
                        // The monster carries the contents; -1 stands for none.
                        critter2.carriedItem = page2 != 0 ? page2 : -1;
                        critter2.setFlag(64);
                    } else {
                        critter2 = null;
                    }
                } else {
                    critter2 = null;
                }

                if (page2 != 0 && critter2 == null) {
                    useItem(page2);
                    view.rebuildBars();
                    addTextPopup(game.anchorObject, page2, bMap2, 0);
                }

                // Marked so the same object is not processed again by a later call.
                game.anchorObject.handled = true;
                if (bExhaust)
                    game.remainingCapacity = game.elevation - game.countActiveObjects();

                // anchorObject is cleared here, so the kind checks below run only when no monster
                // came out.
                if (critter2 != null) {
                    // A new monster was spawned.
                    selectedUnit = critter2;
                    game.anchorObject = null;
                    game.turnPhase = 4;

                    resetTimer(350);
                    return true;
                }

                int kind = game.anchorObject.sprite.kind;
                if (kind == 54) {
                    applyRecovery(0, 8, 0, 0, false, 0, false, false);
                    // 50 percent chance of a second spawn, which also ends the handling with a
                    // true result.
                    if (game.scrollY.nextInt(100) < 50) {
                        Occupant cpAnh = game.anchorObject;
                        Occupant cpPl = game.player;
                        Actor critter3;
                        if (findFreeNeighbor(cpAnh.position, null, -1, sposFreeSq)
                                || findRandomTarget(4, -3, cpPl.position, sposFreeSq)) {
                            critter3 = game.spawnCritter(349, sposFreeSq.x, sposFreeSq.y, 2, false, false);
                            moveUnitTo(critter3, cpPl.position);
                            drawAttackEffect(critter3, null);
                        } else {
                            critter3 = null;
                        }
                        selectedUnit = critter3;
                        if (critter3 != null) {
                            game.anchorObject = null;
                            game.turnPhase = 4;
                            resetTimer(350);
                            return true;
                        }
                    }
                } else if (kind == 124) {
                    applyRecovery(0, 0, 5, 0, false, 0, false, false);
                }
            }
        }

        return false;
    }

    /**
     * Looks up to 150 times for a random cell around position, at least two cells away, that is
     * walkable, off the border and reachable from position.
     */
    public final boolean findRandomTarget(int maxDistToAvoid, int preferredDist, Util.Point position, Util.Point result) {
        // The first test is covered by the second, so any maxDistToAvoid below 2 fails at once.
        if (maxDistToAvoid < 1 || maxDistToAvoid < 2) {
            return false;
        }
        for (int j = 0x0; j < 0x96; j++) {
            // Offsets lie in [-maxDistToAvoid, maxDistToAvoid]. With 4 that is a 9 by 9 square, of
            // which the inner 3 by 3 is skipped below, leaving 72 candidates for 150 draws.
            int x = game.scrollY.nextInt(maxDistToAvoid * 2 + 1) - maxDistToAvoid;
            int y = game.scrollY.nextInt(maxDistToAvoid * 2 + 1) - maxDistToAvoid;

            // Skip the cells right next to the position.
            if (Math.abs(x) >= 2 || Math.abs(y) >= 2) {
            } else {
                continue;
            }

            x += position.x;
            y += position.y;

            // At least one cell from every border.
            if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1) {
                continue;
            }

            if (!(occupancy[y * width + x] > 0 && game.isWalkable(x, y))) {
                continue;
            }

            // result is written before the path check, so after a failed search it holds the last
            // rejected cell.
            result.x = x;
            result.y = y;

            // The cell must still be connected by a path.
            if (!(game.findPath(result, position, null, 9, 20, preferredDist, true, 0) > 0)) {
                continue;
            }
            return true;
        }
        return false;
    }

    public final void resetTurnState() {
        // Clears the flags set by resetTimer and handleTrapResult, then asks for a redraw.
        allyTurn = false;
        pendingDamage = 0;
        alphaLevel = 0;
        isHinted = false;
        view.invalidate();
    }

    public final BuildingRef templateFor(Occupant cp) {
        // Only valid for sprite kinds 190 and up; a lower kind gives a negative index and throws.
        return game.critterProtos[cp.sprite.kind - 190];
    }

    /**
     * Runs one step of the current action and schedules the next step through resetTimer.
     * game.exitMapX selects the action and game.exitMapY holds the step (0 to 3, plus 4, 5 and 10,
     * which are only set here). A branch that returns has picked its own next step. Falling
     * through to the end finishes the action.
     */
    public final void processTurn() {
        final int phase = game.exitMapY;
        if (phase == 0) {
            final int action = game.exitMapX;
            if (action == 16) { // talk to an NPC
                final Actor actor = (Actor) game.anchorObject;
                // With a selection active the NPC gives only a fixed reply. It is the help line
                // for 1001/1000 actors when the biome has no exit and it is not the listed rescue
                // case, otherwise "...". The turn then ends.
                if (game.hasSelected) {
                    String s = "...";
                    if (CommonUtils.equalsAny(actor.actionId, 1001, 1000)) {
                        final CellBiome biome = game.biome;
                        if (!biome.hasExit && (!biome.rescueEgypt || actor.sprite.kind != 639)) {
                            s = context.getString(R.string.npc_speech_help);
                        }
                    }
                    view.showNpcSpeech(actor.sprite, s, 0, false, null, false, null, null, null);
                    endTurn(true, false);
                    return;
                }
                String speech = null;
                int resId = 0, item = 0;
                boolean waiting = false, needsItem = false, stepDone = false;
                Dialog2 questInfo = null;
                Quest toComplete = null, friendQuest = null;
                switch (actor.actionId) {
                    case 1002:
                        resId = actor.getBreed().dialogRes;
                        waiting = true;
                        break;
                    case 1003:
                        resId = actor.getBreed().dialogRes;
                        item = actor.getItemId();
                        break;
                    case 1007:
                        // Moves the NPC on to 1008, so the next talk asks for the breed's gift
                        // item.
                        actor.actionId = 1008;
                        resId = actor.getBreed().dialogRes;
                        waiting = true;
                        break;
                    case 1008:
                        item = actor.getBreed().giftItem;
                        // The gift item is used up before item is switched to the actor's own
                        // item. That switch makes the portrait show the reward rather than the
                        // payment.
                        if (item != 0 && game.player.items.hasItem(item)) {
                            useConsumable(item, false, true);
                            item = actor.getItemId();
                            resId = R.string.great_deal;
                        } else {
                            needsItem = true;
                            resId = R.string.you_dont_have_what_i_need;
                        }
                        waiting = needsItem;
                        break;
                    case 1009:
                        // Moves the NPC on to 1010, so later talks give the hint from
                        // findTargetCode.
                        actor.actionId = 1010;
                        resId = R.string.bot_advice_intro;
                        waiting = true;
                        break;
                    case 1010: {
                        final int level = BoardState.instance.findTargetCode();
                        // findTargetCode returns a level index when >= 0, or -2, -3 or -4 for the
                        // three advice lines. Any other negative value gets the no-information
                        // line.
                        if (level >= 0) {
                            speech = context.getString(R.string.something_interesting_on_level_s)
                                    .replace("%s", GameTables.levelName(level, 0));
                        } else if (level == -2) {
                            resId = R.string.keep_developing_guild;
                        } else if (level == -3) {
                            resId = R.string.keep_completing_quests;
                        } else if (level == -4) {
                            resId = R.string.keep_exploring_dungeon;
                        } else {
                            resId = R.string.i_dont_have_information;
                        }
                        waiting = true;
                        break;
                    }
                    case 1004:
                        item = actor.getItemId();
                        resId = R.string.you_caught_me;
                        break;
                    case 1001:
                        if (actor.getBreed().dialogRes != 0) {
                            resId = actor.getBreed().dialogRes;
                        } else {
                            final CellBiome biome = game.biome;
                            if (biome.rescueEgypt) {
                                resId = R.string.npc_rescue_egypt;
                            } else if (biome.hasExit) {
                                resId = R.string.where_is_exit;
                            } else {
                                resId = biome.isForest ? R.string.npc_speech_thanks_forest : R.string.npc_speech_thanks;
                            }
                        }
                        item = actor.getItemId();
                        break;
                    case 1005:
                    case 1006:
                        waiting = true;
                        break;
                    case 1000:
                        resId = R.string.succubus_speech;
                        break;
                    default:
                        // Action ids 1 to 999 are quest ids looked up in BoardState. Ids with no
                        // quest get no text, so they fall into the fallback speech below.
                        if (actor.actionId > 0 && actor.actionId <= 999) {
                            final BoardState state = BoardState.instance;
                            final Quest quest = state.getUnitById(actor.actionId);
                            if (quest != null) {
                                int requiredItem = 0;
                                if (quest.isAvailable(0, game.playerId)) {
                                    if (quest.hasLinked) {
                                        // A quest with a dialog script takes over the whole
                                        // conversation, so this method returns without scheduling
                                        // a step.
                                        if (quest.dialogScript != null) {
                                            startQuestDialog(0, actor, quest, false);
                                            return;
                                        }
                                        final QuestCondition qc = quest.findCondition(game.playerId);
                                        if (qc != null) {
                                            boolean accepted = true;
                                            // The required item is consumed up front when present.
                                            // Otherwise the condition is refused and the NPC
                                            // waits, naming the item.
                                            if (qc.dungeonItemId != 0) {
                                                if (game.player.items.hasItem(qc.dungeonItemId)) {
                                                    useConsumable(qc.dungeonItemId, false, true);
                                                } else {
                                                    requiredItem = qc.dungeonItemId;
                                                    accepted = false;
                                                    needsItem = true;
                                                    waiting = true;
                                                    resId = R.string.you_dont_have_what_i_need;
                                                }
                                            }
                                            if (accepted) {
                                                resId = actor.getBreed().dialogRes;
                                            }
                                            // The step is saved right after completion. When the
                                            // quest depends on this condition, only the step is
                                            // reported; otherwise the whole quest may complete
                                            // here.
                                            if (accepted && qc.completesStep && qc.itemRef != -1) {
                                                quest.completeStep(qc.itemRef);
                                                state.saveState();
                                                if (quest.dependsOn(qc)) {
                                                    stepDone = true;
                                                    toComplete = quest;
                                                } else if (quest.isComplete(0L)) {
                                                    toComplete = quest;
                                                    questInfo = new Dialog2();
                                                    BoardState.completeQuest(questInfo, quest);
                                                    state.applyTurnEffects(questInfo, false);
                                                    Achievements.unlockSpecialPuzzles(new MenuBuilder(context));
                                                }
                                            }
                                        } else {
                                            waiting = true;
                                        }
                                    } else {
                                        boolean interact = false;
                                        // While the building state is below the last slot, only
                                        // the progress text is shown. The quest advances only from
                                        // the last slot onward.
                                        if (quest.slots != null && quest.getBuildingState() < quest.slots.length - 1) {
                                            resId = quest.progressDialog;
                                        } else { // ready to advance
                                            interact = true;
                                            if ((actor.getBreed().questTarget == 0 || actor.extra > 0) && quest.requiredItem != 0) {
                                                if (game.player.items.hasItem(quest.requiredItem)) {
                                                    useConsumable(quest.requiredItem, false, true);
                                                } else {
                                                    requiredItem = quest.requiredItem;
                                                    interact = false;
                                                    needsItem = true;
                                                    waiting = true;
                                                    resId = R.string.you_dont_have_what_i_need;
                                                }
                                            }
                                        }

                                        // With a quest target, an actor whose extra is above 0
                                        // finishes through its own speech callback. Otherwise the
                                        // quest stays blocked while a target of that kind with
                                        // actionId 1102 is still on the map.
                                        if (interact && actor.getBreed().questTarget != 0) {
                                            if (actor.extra > 0) {
                                                final int dialogRes = actor.getBreed().dialogRes;
                                                final String text = dialogRes != 0 ? context.getString(dialogRes) : "...";
                                                endTurn(true, false);
                                                resetTimer(500);
                                                allyTurn = true;
                                                view.showNpcSpeech(actor.sprite, text, 0, false, null, false, null, null,
                                                        new SpeechCallback(this, actor, 0));
                                                return;
                                            }
                                            // the quest target is still waiting on the map
                                            final ArrayList objects = game.objectList;
                                            final int size = objects.size();
                                            for (int index = 0; index < size; index++) {
                                                final Actor target = (Actor) objects.get(index);
                                                if (target.sprite.kind == actor.getBreed().questTarget && target.actionId == 1102) {
                                                    interact = false;
                                                    waiting = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (interact) {
                                            final BoardState bs = BoardState.instance;
                                            toComplete = quest;
                                            questInfo = new Dialog2();
                                            BoardState.completeQuest(questInfo, toComplete);
                                            bs.applyTurnEffects(questInfo, false);
                                            Achievements.unlockSpecialPuzzles(new MenuBuilder(context));
                                            if (toComplete.nextQuestId != 0) {
                                                friendQuest = bs.getUnitById(toComplete.nextQuestId);
                                                // The follow-up quest is looked up by id and
                                                // refreshed right away. A nonzero nextQuestId is
                                                // expected to resolve to a quest.
                                                friendQuest.refresh();
                                            }

                                            callBlind(toComplete);
                                        }
                                    }
                                } else if (quest.isOffered(0, game.playerId, true)) {
                                    if (quest.dialogScript != null) {
                                        startQuestDialog(0, actor, quest, true);
                                        return;
                                    }
                                    toComplete = quest;
                                }

                                // When the NPC is waiting, the portrait shows the missing item;
                                // requiredItem is 0 when none is missing, so no portrait is shown.
                                // Otherwise it shows the actor's own item.
                                item = !waiting ? actor.getItemId() : requiredItem;
                            }
                        }
                        break;
                }

                // Only kinds 444 and 536 with actions 1002, 1005 or 1003, and only 5% of the time.
                // A second roll then picks the line: below 25, below 60, or the rest.
                if (CommonUtils.equalsAny(actor.sprite.kind, 444, 536)
                        && CommonUtils.equalsAny(actor.actionId, 1002, 1005, 1003)
                        && game.scrollY.nextInt(100) < 5) {
                    final int chance = game.scrollY.nextInt(100);
                    resId = chance < 25 ? R.string.function_goat
                            : chance < 60 ? R.string.chemical_g
                                    : R.string.equation_g;
                }

                // A resource id yields the speech. With no text, a waiting NPC says "..." instead.
                // If there is also no quest to complete, the fallback text is used and waiting is
                // forced, so the turn ends rather than advancing to phase 1.
                if (speech == null) {
                    speech = resId != 0 ? context.getString(resId) : null;
                    if (waiting && resId == 0) {
                        speech = "...";
                    } else if (resId == 0 && toComplete == null) {
                        speech = "Something wrong.";
                        waiting = true;
                    }
                }

                final Item2 item2 = item == 0 ? null : (Item2) BoardState.activeItemsById.get(item);
                int portrait = 0;
                if (item2 != null) {
                    portrait = needsItem && item2.isBlocked() ? R.drawable.ic_question : item2.sortOrder;
                }

                // A waiting NPC only talks and ends the turn. Phase 1, where the NPC leaves, is
                // never scheduled for it.
                if (waiting) {
                    view.showNpcSpeech(actor.sprite, speech, portrait, needsItem, null, false, null, null, null);
                    endTurn(true, false);
                    return;
                }
                // Non-waiting NPCs move on to phase 1. The callback passed to the speech view
                // carries the actor along.
                resetTimer(500);
                allyTurn = true;
                game.exitMapY = 1;
                view.showNpcSpeech(actor.sprite, speech, portrait, needsItem, toComplete, stepDone, questInfo, friendQuest,
                        new DispatchRunnable(7, this, actor, false));
                return;
            }
            if (action == 13) {
                final Occupant anchor = game.anchorObject;
                // First visit to one of these pots marks it 1008 and always shows the ingredient
                // request. Later visits skip the request when the player holds the biome's
                // ingredient, so the use can go ahead in phase 2.
                if (!anchor.done && CommonUtils.equalsAny(anchor.sprite.kind, 85, 86, 87)) {
                    boolean offer = true;
                    if (game.anchorObject.actionId == 1008) {
                        if (game.player.items.hasItem(game.biome.biomeId)) {
                            offer = false;
                        }
                    } else {
                        game.anchorObject.actionId = 1008;
                    }
                    if (offer) {
                        final int ingredient = game.biome.biomeId;
                        final int icon = ((Item2) BoardState.activeItemsById.get(ingredient)).sortOrder;
                        final String potSpeech = context.getString(R.string.cauldron_dlg);
                        view.showNpcSpeech(game.anchorObject.sprite, potSpeech, icon, true, null, false, null, null, null);
                        endTurn(true, false);
                        return;
                    }
                }
            }

            // Base delay is 150 ms for action 9 and 120 ms otherwise. For the listed actions it
            // scales with the Chebyshev distance from the actor to entryPoint. For example, action
            // 7 at distance 3 gives 120 * 3 = 360, which the 0.66 cut makes 237. Action 24 at
            // distance 2 gives 240.
            final int current = game.exitMapX;
            int delay = current == 9 ? 150 : 120;
            if (CommonUtils.equalsAny(current, 7, 8, 24, 10, 12, 20)) {
                final int dx = Math.abs(game.entryPoint.x - game.anchorCritter.position.x);
                final int distance = Math.max(dx, Math.abs(game.entryPoint.y - game.anchorCritter.position.y));
                delay *= distance;
                if (game.exitMapX == 7 && distance > 1) {
                    delay = (int) (delay * 0.66F);
                }
            }
            game.exitMapY = 1;
            game.exitOrientation = 0;
            resetTimer(delay);
            return;
        }
        if (phase == 1) {
            final int action = game.exitMapX;
            if (action == 16) { // NPC leaves after talking
                final Actor questor = (Actor) game.anchorObject;
                final int actionId = questor.actionId;
                Quest quest = null;
                boolean triggered = false;
                boolean rescued = false;
                boolean spawnHelper = false;
                if (actionId == 1000) {
                    spawnHelper = true;
                } else if (actionId == 1008 || actionId == 1004) {
                    triggered = true;
                    rescued = true;
                } else if (actionId == 1001) {
                    BoardState.instance.stats.rescuedCount++;
                    triggered = true;
                    rescued = true;
                } else if (actionId == 1003) {
                    triggered = true;
                } else if (actionId > 0 && actionId <= 999) {
                    quest = BoardState.instance.getUnitById(actionId);
                    triggered = quest != null;
                }

                if (triggered) {
                    triggerTileEffects(questor, rescued, true);
                }
                // Breeds with endsGame are not removed. Their actionId is zeroed and the action
                // ends after a 60 ms wait.
                if (questor.getBreed().endsGame) {
                    questor.actionId = 0;
                    endTurn(true, true);
                    resetTimer(60);
                    return;
                }
                // Read before removeObject. The spawned helper's bonusValue later uses it, with -1
                // standing in when it is 0.
                final int otherId = questor.getItemId();
                drawAttackEffect(game.anchorObject, null);
                game.removeObject(game.anchorObject, true);

                if (quest != null && quest.helperSpawns != null) {
                    // Removes every critter with id quest.id + 2000, one per pass. The loop ends
                    // only once findCritterById no longer finds one.
                    while (true) {
                        final Actor helper = game.findCritterById(quest.id + 2000);
                        if (helper == null) {
                            break;
                        }
                        drawAttackEffect(helper, null);
                        game.removeObject(helper, true);
                    }
                }

                final Actor friendly = game.findCritterById(1005);
                if (friendly != null) {
                    drawAttackEffect(friendly, null);
                    game.removeObject(friendly, true);
                }

                if (spawnHelper) {
                    final CellBiome biome = game.biome;
                    final int kind = biome.rescueEgypt ? 649 : biome.isForest ? 350 : 284;
                    // The anchor has already been removed from the map, but game.anchorObject is
                    // only nulled after its position is read for the spawn.
                    final Util.Point ap = game.anchorObject.position;
                    final int x = ap.x;
                    final int y = ap.y;
                    final Util.Point cp = game.anchorCritter.position;
                    final int dx = cp.x - x;
                    final int dy = cp.y - y;
                    (selectedUnit = game.spawnCritter(kind, x, y, 2, dx < 0 || dy < 0, true)).carriedItem = otherId != 0 ? otherId : -1;
                    game.anchorObject = null;

                    final Actor player = game.player;
                    player.mood = 7;
                    addIcon(R.drawable.itm_demoralized_fx, 0, player);

                    game.exitMapY = 4;
                    resetTimer(350);
                    return;
                }
                game.anchorObject = null;
                game.exitMapY = 5;
                resetTimer(350);
                return;
            } else if (action == 2) { // pay
                final int coins = game.player.getGold();
                final int cost = game.anchorObject.getCount(game.group);
                // Payment happens only when the player has enough coins. Otherwise nothing is
                // charged and the action continues as usual.
                if (coins >= cost) {
                    game.player.setGold(coins - cost);
                    BoardState.instance.stats.goldGained += cost;
                    game.anchorObject.consume();
                    spawnParticle(cost, -13590796, game.anchorObject);
                    if (!game.anchorObject.isActor()) {
                        final Occupant anchor = game.anchorObject;
                        gainGold(anchor.sprite.level * 5, anchor, true);
                    }
                }
            } else if (action == 6) {
                spawnParticle(game.biome.particleCount, -10641, game.anchorObject);
                final Util.Point pos = game.anchorObject.position;
                // Cells index row-major as y * width + x. When the mask matches, phase 1 skips the
                // particle-only path and shows the target arrow.
                if (cells[pos.y * width + pos.x].matches(3, 7, 4)) {
                    drawTargetArrow(true);
                    game.exitMapY = 2;
                    resetTimer(120);
                    return;
                }
            } else if (action == 18) {
                final Util.Point pos = game.entryPoint;
                drawTargetArrow(cells[pos.y * width + pos.x].matches(9, 7, 1));
                game.exitMapY = 2;
                resetTimer(120);
                return;
            } else if (action == 10) { // summon
                // Only one summoned critter at a time. With one already present, the action ends
                // at once.
                if (game.playerCritter != null) {
                    endTurn(false, false);
                    return;
                }
                game.initMapStats(game);
                final Util.Point pos = game.entryPoint;
                game.playerCritter = selectedUnit = game.spawnCritter(199, pos.x, pos.y, 1, game.player.flipped, false);
                // A pending spawnHex is handed to the new critter as moves once, then cleared.
                if (game.spawnHex > 0) {
                    game.playerCritter.setMoves(game.spawnHex);
                    game.spawnHex = 0;
                }
                view.refreshItemTransparency();
                markSelected(game.playerCritter, true);

                game.exitMapY = 4;
                resetTimer(350);
                return;
            } else if (CommonUtils.equalsAny(action, 1, 7)) { // melee
                if (game.anchorObject.isActor()) {
                    final Actor anchor = (Actor) game.anchorObject;
                    boolean handled = false;
                    // A dodge is possible only for breeds with flag 128, on plain action 1 with no
                    // mapInfo or scriptData. The unit must lack status 1024, not be webbed or mad,
                    // and have a count of 0 or less. The chance is 30% for heroes and 20%
                    // otherwise.
                    if (anchor.getBreed().hasFlag(128) && game.exitMapX == 1
                            && game.mapInfo == null && game.scriptData == null
                            && !anchor.hasFlag(1024) && anchor.webTurns <= 0 && anchor.madnessTurns <= 0
                            && anchor.getCount(game.group) <= 0
                            && game.scrollY.nextInt(100) < (anchor.isHero() ? 30 : 20)) {
                        // dodge to a free neighbouring cell
                        final Util.Point freeNeighbor = scratchPoint;
                        // Units with status 512 may dodge only into a cell that isOpen(false)
                        // accepts. After a successful move the unit keeps its old facing.
                        if (findFreeNeighbor(anchor.position, null, -1, freeNeighbor)
                                && (!anchor.hasFlag(512) || cells[freeNeighbor.y * width + freeNeighbor.x].isOpen(false))) {
                            final int dx = freeNeighbor.x - anchor.position.x, dy = freeNeighbor.y - anchor.position.y;
                            final boolean oldFlip = anchor.flipped;
                            if (useMove(anchor, dx, dy, -1, false) == 1) {
                                applyDamage(anchor, 1, false, 0);
                                anchor.flipped = oldFlip;
                                handled = true;
                            }
                        }
                    }

                    final FamiliarGroup group = anchor == game.player ? game.group
                            : game.mapperCritter != null && anchor == game.mapperCritter ? game.floorTile : null;
                    if (!handled) {
                        final int damage = applyAttack(game.exitMapX, game.anchorCritter, anchor, game.mapInfo, game.scriptData, 0);
                        if (game.exitMapX == 1) {
                            // Attackers with flag 8 heal half the damage dealt, at least 1. For
                            // example, 7 gives 3 and 1 gives 1.
                            if (game.anchorCritter.getBreed().hasFlag(8) && damage >= 1) {
                                healUnit(game.anchorCritter, Math.max(damage / 2, 1));
                            }

                            if (game.anchorCritter.getCount(game.group) <= 0) {
                                // The counterattack roll is 10% when the target has a group and
                                // 20% otherwise. A separate 10% stun of the attacker needs an
                                // owned group.
                                boolean countered = anchor.isVisible()
                                        && game.scrollY.nextInt(100) < (group != null ? 10 : 20)
                                        && applyAttack(17, anchor, game.anchorCritter, null, null, 0) > 0;
                                if (group != null && group.isOwned() && game.anchorCritter.getPower() > 0
                                        && !game.anchorCritter.getBreed().isFixed && game.scrollY.nextInt(100) < 10) {
                                    final Actor critter = game.anchorCritter;
                                    critter.setHealth(critter.health.current() - game.anchorCritter.getDamage());
                                    game.anchorCritter.setFlag(1024);
                                    addIcon(R.drawable.itm_stun_no_bk, 0, game.anchorCritter);
                                    countered = true;
                                }
                                if (countered) {
                                    drawMoveEffect(game.anchorCritter, anchor);
                                }
                            }
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(action, 8, 15, 9)) {
                if (game.exitMapX == 9) { // one target after another
                    // Action 9 hits one target per call. exitOrientation, reset to 0 in phase 0,
                    // is the index into targets, and phase 1 repeats every 150 ms until every
                    // target has been handled.
                    final Occupant target = (Occupant) game.targets.get(game.exitOrientation);
                    if (target.isActor()) {
                        final Actor critter = (Actor) target;
                        applyAttack(game.exitMapX, game.anchorCritter, critter, game.mapInfo, game.scriptData, 0);
                        // Only for the player with at least two group members: a 50% chance per
                        // target of double damage plus stun.
                        if (game.anchorCritter == game.player && game.group.size() >= 2 && critter.getPower() > 0
                                && !critter.getBreed().isFixed && game.scrollY.nextInt(100) < 50) {
                            critter.setHealth(critter.health.current() - critter.getDamage() * 2);
                            critter.setFlag(1024);
                            addIcon(R.drawable.itm_stun_no_bk, 0, critter);
                        }
                    }
                    drawMoveEffect(target, game.anchorCritter);
                    if (++game.exitOrientation < game.targets.size()) {
                        game.exitMapY = 1;
                        resetTimer(150);
                        return;
                    }
                } else {
                    // With allyCount 3, each non-player, non-fixed kind 2 target still at count 0
                    // or less after the hit goes mad for 3 turns.
                    final boolean madness = game.exitMapX == 8 && game.scriptData.allyCount == 3;
                    int total = 0;
                    final ArrayList targets = game.targets;
                    final int size = targets.size();
                    for (int index = 0; index < size; index++) {
                        final Occupant occupant = (Occupant) targets.get(index);
                        if (occupant.getCount(game.group) <= 0 && occupant.isActor()) {
                            final Actor critter = (Actor) occupant;
                            // Action 15 never hits the actor that used it.
                            if (game.exitMapX != 15 || critter != game.anchorCritter) {
                                total += applyAttack(game.exitMapX, game.anchorCritter, critter, game.mapInfo, game.scriptData, 0);
                                if (madness && critter.getPower() > 0 && critter != game.player && !critter.getBreed().isFixed
                                        && critter.team == 2 && critter.getCount(game.group) <= 0) {
                                    critter.madnessTurns = 3;
                                    addIcon(R.drawable.itm_madness_fx, 0, critter);
                                }
                            }
                        }
                    }
                    if (game.exitMapX == 8 && game.scriptData.allyCount == 11) {
                        if (game.anchorCritter == game.player && total >= 1) {
                            // Recovery is half the total damage, clamped to 1..25. For example, 60
                            // gives 25 and 3 gives 1.
                            applyRecovery(CommonUtils.clampInt(total / 2, 1, 25), 0, 0, 0, false, 0, false, false);
                        }
                        final ArrayList hit = game.targets;
                        final int hitCount = hit.size();
                        for (int index = 0; index < hitCount; index++) {
                            final Occupant occupant = (Occupant) hit.get(index);
                            if (occupant.isActor()) {
                                final Actor critter = (Actor) occupant;
                                if (critter.getPower() > 0) {
                                    applyBlindness(critter);
                                }
                            }
                        }
                    }
                    if (CommonUtils.equalsAny(game.exitMapX, 8, 15)) {
                        drawRangeHighlights();
                    }
                }
            } else if (action == 24) { // heal the wounded, weakest first
                final ArrayList<Actor> wounded = new ArrayList<>();
                final ArrayList targets = game.targets;
                final int size = targets.size();
                for (int index = 0; index < size; index++) {
                    final Occupant occupant = (Occupant) targets.get(index);
                    if (!occupant.isActor() || occupant.getCount(game.group) <= 0) {
                        continue;
                    }
                    wounded.add((Actor) occupant);
                }
                if (!wounded.isEmpty()) {
                    int amount = 15;
                    // Heals lowest count first with a budget of 15. For example, counts 4 and 20:
                    // the 4 is consumed with a particle of 4, leaving 11. The 20 then gets
                    // setCharges(11) with a particle of 11, and the loop stops.
                    while (!wounded.isEmpty()) {
                        final int count = wounded.size();
                        Actor weakest = null;
                        int minCount = 0;
                        for (int index = 0; index < count; index++) {
                            final Actor candidate = wounded.get(index);
                            final int value = candidate.getCount(game.group);
                            // The comparison is >=, so on equal counts the earlier entry in
                            // targets stays the pick.
                            if (weakest != null && value >= minCount) {
                                continue;
                            }
                            weakest = candidate;
                            minCount = value;
                        }
                        int rest;
                        // An exact match (amount == minCount) consumes the unit and leaves rest at
                        // 0, so the loop stops without visiting the others.
                        if (amount >= minCount) {
                            rest = amount - minCount;
                            weakest.consume();
                            amount = minCount;
                        } else {
                            weakest.setCharges(amount);
                            rest = 0;
                        }
                        spawnParticle(amount, -13590796, weakest);
                        if (rest <= 0) {
                            break;
                        }
                        wounded.remove(weakest);
                        amount = rest;
                    }
                }
                drawRangeHighlights();
            } else if (CommonUtils.equalsAny(action, 11, 12)) { // web
                if (game.anchorObject.isActor()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.getCount(game.group) <= 0) {
                        // Web lasts 4 turns for action 12 and 2 for action 11. Webbing the player
                        // changes its vision range, so that is recomputed.
                        critter.webTurns = game.exitMapX == 12 ? 4 : 2;
                        addIcon(R.drawable.itm_spider_web, 0, critter);
                        if (critter == game.player) {
                            updateVisionRange();
                        }
                    }
                }
            } else if (action == 20 && game.anchorObject.isActor()) {
                final Actor critter = (Actor) game.anchorObject;
                if (critter.isHero() && critter.getCount(game.group) <= 0 && applyEffect(critter, 2048)) {
                    critter.setFlag(2048);
                    addIcon(0, 2048, critter);
                }
            }
            final Occupant anchor = game.anchorObject;
            if (anchor != null) {
                final int current = game.exitMapX;
                // These actions draw their own effects or none, so the shared move effect is
                // skipped for them.
                if (current != 8 && current != 24 && current != 15 && current != 9 && current != 3 && current != 21
                        && current != 4 && current != 13) {
                    drawMoveEffect(anchor, game.anchorCritter);
                }
            }
            game.exitMapY = 2;
            resetTimer(120);
            return;
        }
        if (phase == 2) {
            final int action = game.exitMapX;
            if (action == 2) {
                if (CommonUtils.equalsAny(game.anchorObject.sprite.kind, 27, 30)) {
                    final Occupant anchor = game.anchorObject;
                    if (anchor.sprite.kind == 30) {
                        final Util.Point pos = anchor.position;
                        final Cell2 cell = cells[pos.y * width + pos.x];
                        // Sets both bits 0x20 and 0x40 of the cell flags.
                        cell.flags = (byte) ((byte) (cell.flags & ~0x60) | 0x60);
                    }
                    game.removeObject(anchor, false);
                } else {
                    final Occupant anchor = game.anchorObject;
                    final int kind = anchor.sprite.kind;
                    if (kind == 39) {
                        anchor.done = true;
                    } else {
                        if (CommonUtils.equalsAny(kind, 21, 37)) {
                            // Kinds 21 and 37 first try the attack path as action 3. The monster
                            // path runs only if the attack path did not take over.
                            game.exitMapX = 3;
                            if (processTurn(true)) {
                                return;
                            }
                        }
                        if (runMonsterAction(true)) {
                            return;
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(action, 4, 19)) {
                if (runMonsterAction(false)) {
                    return;
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 3, 5)) {
                if (processTurn(false)) {
                    return;
                }
            } else if (game.exitMapX == 21) { // tame
                if (game.anchorCritter == game.player && game.anchorObject.isActor()) {
                    final Actor critter = (Actor) game.anchorObject;
                    // At most four pets. The ordinal is read before the add, so useItem gets 230
                    // plus the new pet's index.
                    if (critter.isHero() && game.player.pets.size() < 4 && !critter.done) {
                        final int petOrdinal = game.player.pets.size();
                        final BuildingRef pet = createPet(critter);
                        game.player.pets.add(pet);
                        useItem(petOrdinal + 230);
                        view.rebuildBars();

                        final Breed kind = (Breed) critter.sprite;
                        final int bonus = critter.getRank();
                        final int level = kind.level;
                        // Gold is level * 5 up to level 4 and level * 4 above, plus the stats
                        // index. For example, level 3 with index 2 gives 17, and level 6 with
                        // index 0 gives 24.
                        gainGold(level * (level <= 4 ? 5 : 4) + bonus, critter, true);
                        registerPlacement(pet);
                        UApp.app.trackEvent("gu_pet_caught_" + pet.rank, false);
                        critter.done = true;
                        critter.setMoves(0);

                        pendingDelay = 1300;
                        animating = true;
                        game.exitMapY = 3;
                        resetTimer(400);
                        return;
                    }
                }
            } else if (game.exitMapX == 6) {
                final Util.Point pos = game.anchorObject.position;
                final Cell2 cell = cells[pos.y * width + pos.x];
                // Decided before the flag change and the removal below. A sinking cell ends the
                // sequence first, then moves the mover onto entryPoint.
                final boolean sink = cell.overlayIndex == 3 && CommonUtils.equalsAny(cell.flags & 7, 3, 4);
                cell.flags |= 0x20;
                game.removeObject(game.anchorObject, false);
                if (sink) {
                    final Actor mover = game.anchorCritter;
                    final boolean isPlayer = mover == game.player;
                    final int dx = game.entryPoint.x - mover.position.x, dy = game.entryPoint.y - mover.position.y;

                    endTurn(true, true);
                    useMove(mover, dx, dy, 0, isPlayer);
                    return;
                }
            } else if (game.exitMapX == 18) {
                final Util.Point pos = game.entryPoint;
                final Cell2 cell = cells[pos.y * width + pos.x];
                final boolean crossing = game.anchorCritter == game.player && CommonUtils.equalsAny(cell.overlayIndex, 8, 9);
                if (crossing || cell.overlayIndex == 10) {
                    final byte flags = cell.flags;
                    // Bit 0x20 makes this a one-time trigger per cell. The sequence ends before
                    // the move so the move runs on its own.
                    if ((flags & 0x20) == 0) {
                        cell.flags = (byte) (flags | 0x20);
                        final Actor mover = game.anchorCritter;
                        final int dx = game.entryPoint.x - mover.position.x, dy = game.entryPoint.y - mover.position.y;

                        endTurn(true, true);
                        useMove(mover, dx, dy, 0, crossing);
                        if (cell.overlayIndex == 9 && (cell.flags & 0x10) != 0) {
                            cell.setFlags((byte) 1, (byte) 18);
                        }
                        return;
                    }
                }
            } else if (game.exitMapX == 13) { // use an object
                final Occupant anchor = game.anchorObject;
                if (!anchor.done) {
                    final int kind = anchor.sprite.kind;
                    if (kind == 32) {
                        anchor.done = true;
                        final int linkId = anchor.actionId;
                        if (linkId == 1201) {
                            // Flipped objects open the cells left and right, the others the cells
                            // above and below, by clearing bit 0x80.
                            final int step = anchor.flipped ? 1 : width;
                            final int index = anchor.position.y * width + anchor.position.x;
                            if (cells[index + step].isOpen(true)) {
                                cells[index + step].flags &= 0x7f;
                            }
                            if (cells[index - step].isOpen(true)) {
                                cells[index - step].flags &= 0x7f;
                            }
                            gainGold(40, game.anchorObject, true);
                            game.timer = game.elevation - game.countActiveObjects();
                        } else {
                            final Occupant linked = game.findObjectByType(33, linkId);
                            if (linked != null) {
                                final Util.Point pos = linked.position;
                                cells[pos.y * width + pos.x].flags |= 0x20;
                                game.removeObject(linked, false);
                            }
                        }
                    } else if (CommonUtils.equalsAny(kind, 38, 39)) {
                        game.anchorObject.done = true;
                    } else {
                        final Occupant used = game.anchorObject;
                        final int usedKind = used.sprite.kind;
                        if (usedKind == 48) {
                            used.done = true;
                            applyRecovery(0, 10, 0, 0, false, 0, false, false);
                        } else if (usedKind == 58) {
                            used.done = true;
                            applyRecovery(0, 0, 7, 0, false, 0, false, false);
                        } else if (usedKind == 95) {
                            used.done = true;
                            game.player.effectLevel = 100;
                            applyRecovery(0, 10, 0, 0, false, 0, false, false);
                            refreshLighting();
                        } else if (CommonUtils.equalsAny(usedKind, 85, 86, 87)) {
                            // Pots are usable only after the request marked them 1008. Without the
                            // ingredient the turn simply ends.
                            if (game.anchorObject.actionId == 1008) {
                                if (!game.player.items.hasItem(game.biome.biomeId)) {
                                    endTurn(true, false);
                                    return;
                                }
                                useConsumable(game.biome.biomeId, false, true);
                                final Occupant pot = game.anchorObject;
                                pot.done = true;
                                // Pots 85 and 86 also hit the user through applyAttack before
                                // their recovery. Pot 87 only restores.
                                if (CommonUtils.equalsAny(pot.sprite.kind, 85, 86)) {
                                    applyAttack(22, null, game.anchorCritter, null, null, 0);
                                }
                                final int potKind = game.anchorObject.sprite.kind;
                                if (potKind == 85) {
                                    applyRecovery(0, 20, 0, 128, false, 0, false, false);
                                    drawAttackEffect(game.anchorCritter, null);
                                } else if (potKind == 86) {
                                    applyRecovery(0, 0, 0, 1, false, 0, false, false);
                                } else if (potKind == 87) {
                                    applyRecovery(0, 0, 30, 0, false, 0, false, false);
                                }
                                drawMoveEffect(game.anchorCritter, game.anchorObject);
                            }
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 1, 7)) {
                if (game.anchorObject.isActor()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.isAlive()) {
                        final Actor attacker = game.anchorCritter;
                        final int kind = attacker.team;
                        // Trap results apply only to kind 2 targets hit by a kind 1 attacker or by
                        // a mad kind 2 attacker.
                        if ((kind == 1 || kind == 2 && attacker.madnessTurns > 0) && critter.team == 2) {
                            handleTrapResult(critter, true);
                        }
                        // A locked-cell hit records the critter as lastCritter. Phase 3 then hands
                        // it to followUpUnit instead of refreshing it.
                        if (checkLockedCell(critter)) {
                            game.lastCritter = critter;
                        }
                        game.exitMapY = 3;
                        resetTimer(350);
                        return;
                    }
                    // A dead target may open a group choice. Step 10 then runs instead of step 3.
                    selectGroup(critter);
                    if (selectedGroup != null) {
                        game.exitMapY = 10;
                        resetTimer(350);
                        return;
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 8, 15, 9)) {
                // Cleared before the loop so the calls inside can raise them. The view is then
                // refreshed at most once for all targets.
                barsDirty = false;
                itemsDirty = false;
                int index = 0;
                // The list shrinks during the loop. After a remove, index is not advanced, so the
                // element shifted into this slot is examined next.
                while (index < game.targets.size()) {
                    final Occupant occupant = (Occupant) game.targets.get(index);
                    if (occupant.isActor()) {
                        final Actor critter = (Actor) occupant;
                        if (!critter.isAlive()) {
                            game.targets.remove(index);
                            selectGroup(critter);
                            continue;
                        }
                        if (game.exitMapX != 15 || critter != game.anchorCritter) {
                            final Actor attacker = game.anchorCritter;
                            final int kind = attacker.team;
                            if ((kind == 1 || kind == 2 && attacker.madnessTurns > 0) && critter.team == 2) {
                                handleTrapResult(critter, false);
                            }
                        }
                        if (game.exitMapX != 15 && game.lastCritter == null && checkLockedCell(critter)) {
                            game.lastCritter = critter;
                        }
                    } else if (!occupant.sprite.isRemovable()) {
                        game.targets.remove(index);
                        continue;
                    }
                    index++;
                }
                if (itemsDirty) {
                    view.refreshItems(true);
                }
                if (barsDirty) {
                    view.rebuildBars();
                }
                if (CommonUtils.equalsAny(game.exitMapX, 8, 15)) {
                    if (game.exitMapX != 8 || game.scriptData.allyCount != 11) {
                        final Item2 script = game.scriptData;
                        final int type = script != null ? script.allyCount : 0;
                        final int[] kinds = GameTables.kinds;
                        // Script types 4 and 10 mark a 5x5 square around entryPoint, all others
                        // 3x3. Cells outside the board are skipped.
                        final int radius = CommonUtils.equalsAny(type, 4, 10) ? 2 : 1;
                        // mark the affected cells around the target point
                        for (int y = game.entryPoint.y - radius; y <= game.entryPoint.y + radius; y++) {
                            for (int x = game.entryPoint.x - radius; x <= game.entryPoint.x + radius; x++) {
                                if (x >= 0 && y >= 0 && x < width && y < height) {
                                    final Cell2 cell = cells[width * y + x];
                                    if (cell.overlayIndex == 10) {
                                        final byte flags = cell.flags;
                                        if ((flags & 0x20) == 0) {
                                            cell.flags = (byte) (flags | 0x20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Step 3 runs only while targets survive the pruning above.
                if (!game.targets.isEmpty()) {
                    game.exitMapY = 3;
                    resetTimer(350);
                    return;
                }
                if (selectedGroup != null) {
                    game.exitMapY = 10;
                    resetTimer(350);
                    return;
                }
            }
        } else if (phase == 3) {
            if (CommonUtils.equalsAny(game.exitMapX, 3, 5)) {
                game.removeObject(game.anchorObject, false);
            } else if (game.exitMapX == 21) {
                if (game.anchorObject.isActor()) {
                    refreshUnit((Actor) game.anchorObject);
                    // the caught creature leaves the board: it goes along as the hero's pet (player.pets)
                    removeUnit((Actor) game.anchorObject);
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 1, 7)) {
                if (game.anchorObject.isActor()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.isAlive() && critter != game.lastCritter) {
                        refreshUnit(critter);
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 8, 15, 9)) {
                final ArrayList targets = game.targets;
                final int size = targets.size();
                for (int index = 0; index < size; index++) {
                    final Occupant occupant = (Occupant) targets.get(index);
                    if (occupant.isActor()) {
                        final Actor critter = (Actor) occupant;
                        if (critter.isAlive() && critter != game.lastCritter) {
                            refreshUnit(critter);
                        }
                        continue;
                    }
                    if (occupant.sprite.isRemovable()) {
                        game.removeObject(occupant, false);
                    }
                }
            }
            // A recorded lastCritter ends the action without the usual delay and passes control to
            // followUpUnit.
            final Actor last = game.lastCritter;
            if (last != null) {
                endTurn(false, false);
                followUpUnit(last);
                return;
            }
        } else if (phase == 10) {
            // The dead of the action leave the map: each drops what it carried,
            // or its kind's reward, into the hero's bag and counts in the guild's bestiary.
            final ArrayList group = selectedGroup;
            selectedGroup = null;
            for (int i = 0; group != null && i < group.size(); i++) {
                final Occupant occupant = (Occupant) group.get(i);
                if (occupant.isActor() && occupant != game.player && !((Actor) occupant).isAlive()) {
                    final Actor dead = (Actor) occupant;
                    final int loot = dead.carriedItem > 0 ? dead.carriedItem : GameTables.rewardFor(game.levelId, dead.sprite.kind);
                    if (loot > 0 && dead.team != 1) {
                        game.player.items.add(loot, 1);
                    }
                    BoardState.instance.countBeast(GameTables.getBiomeIndex(game.levelId), dead.sprite.kind);
                    removeUnit(dead);
                }
            }
        }
        endTurn(true, true);
        // Reached whenever a phase sets no follow-up step. The sequence ends and the next turn
        // waits 1000 ms while the player lives, or 60 ms once the player is dead.
        resetTimer(game.player.isAlive() ? 1000 : 60);
    }

    public final boolean hasTileFlag(int index) {
        // Tests bit 0x1000 of the kind at index. The index uses the same y * width + x layout as
        // cells.
        return (cellKinds[index] & 0x1000) != 0;
    }

    public final void processQueue() {
        if (!paused) {
            TileMap game = this.game;
            if (game.activeEvent != null) {
                runScriptedEvent();
                return;
            }
            Actor foundTarget = null;
            spawnedUnit = null;
            candidateList = null;
            Actor pending = pendingUnit;
            if (pending != null) {
                // Team-2 units are announced before they act or idle.
                if (pending.team == 2) {
                    announceUnit(pending, true);
                }
                // A unit that cannot act idles, with a longer wait (1000) for the player than for
                // others (60).
                boolean ready = canAct(pendingUnit);
                Actor current = pendingUnit;
                if (ready) {
                    actUnit(current);
                } else {
                    idleUnit(current);
                    resetTimer(pendingUnit == this.game.player ? 1000 : 60);
                }
                // Cleared after handling so the next call moves on to the next phase.
                pendingUnit = null;
                return;
            }
            boolean playerActive = game.player.isActive();
            TileMap dungeon = this.game;
            int noIcon = 0;
            if (playerActive) {
                // An active player who is not blocked is made the pending unit, so the move is
                // carried out on the next call.
                if (!dungeon.isBlocked(dungeon.player)) {
                    pendingUnit = this.game.player;
                    advanceAnimation = false;
                    resetTimer(350);
                    return;
                }
                endPlayerTurn();
                return;
            }
            // Let any other creature that is still busy finish first.
            ArrayList creatures = dungeon.critterList;
            int count = creatures.size();
            int index = 0;
            while (index < count) {
                Object item = creatures.get(index);
                index++;
                Actor creature = (Actor) item;
                // The first busy creature other than the player is handled on the next call.
                // advanceAnimation records whether it can act.
                if (creature != this.game.player && creature.isActive()) {
                    pendingUnit = creature;
                    advanceAnimation = canAct(creature);
                    resetTimer(350);
                    return;
                }
            }
            // Creatures whose health fell to their speech threshold talk before anything else happens.
            ArrayList creatures2 = this.game.critterList;
            int count2 = creatures2.size();
            int index2 = 0;
            ArrayList path;
            while (true) {
                // path refers to the animations list. The rest of this method uses it as the
                // current route, so every path.clear() below drops any route in progress, and
                // findPath fills the same list.
                path = this.animations;
                if (index2 >= count2) {
                    break;
                }
                Object item = creatures2.get(index2);
                index2++;
                Actor creature = (Actor) item;
                // A team-2 creature that is no longer busy and whose health has dropped to or
                // below its speech threshold shows its line. It shows "..." when it has no speech
                // resource, and an item icon only when it carries an item.
                if (((Breed) creature.sprite).speechHealth > 0 && creature.team == 2 && !creature.isActive()
                        && creature.health.get() <= ((Breed) creature.sprite).speechHealth) {
                    path.clear();
                    int speechRes = ((Breed) creature.sprite).speechResId();
                    String speech = speechRes == 0 ? "..." : this.context.getString(speechRes);
                    int itemId = creature.getItemId();
                    int icon = itemId != 0 ? ((Item2) BoardState.itemsById.get(Integer.valueOf(itemId))).sortOrder : noIcon;
                    resetTimer(500);
                    this.speechShowing = true;
                    this.view.showNpcSpeech(creature.sprite, speech, icon, false, null, false, null, null,
                            new SpeechCallback(this, creature, 1));
                    return;
                }
            }
            Occupant queued = queuedTarget;
            TileMap dungeon2 = this.game;
            if (queued != null) {
                // A queued player action takes priority over all creature AI and is consumed once.
                tryMove(dungeon2.player, 0, 0, 0, false, queued, queuedTargetPoint);
                this.view.refresh(true, true);
                queuedTarget = null;
                return;
            }
            // Each visible creature picks the nearest reachable hostile as its target.
            ArrayList creatures3 = dungeon2.critterList;
            int count3 = creatures3.size();
            boolean engaged = false;
            int index3 = 0;
            while (index3 < count3) {
                Object item = creatures3.get(index3);
                index3++;
                Actor creature = (Actor) item;
                TileMap current = this.game;
                Player player = current.player;
                if (creature == player) {
                    continue;
                }
                if (creature != player) {
                    byte[] occupancy = this.occupancy;
                    Util.Point pos = creature.position;
                    int posY = pos.y;
                    int width = this.width;
                    int posX = pos.x;
                    // A creature standing on a cell that is not visible gets no target at all, and
                    // neither do creatures outside the visible area.
                    if (occupancy[posY * width + posX] <= 0) {
                        foundTarget = null;
                    } else {
                        int confused;
                        if (creature.confusedTurns > 0) {
                            confused = 1;
                        } else {
                            confused = 0;
                        }
                        int fearful;
                        if (creature.fearTurns > 0) {
                            fearful = 1;
                        } else {
                            fearful = 0;
                        }
                        int range;
                        // Search radius is 12 in combat unless the creature is afraid, otherwise
                        // 7. The box is clamped to the board. For example, x = 3 on a board 10
                        // wide with radius 7 scans columns 0..9.
                        if (current.combatMode && fearful == 0) {
                            range = 12;
                        } else {
                            range = 7;
                        }
                        // width is reduced here to the index of the last column, for the clamp on
                        // the next line.
                        width--;
                        int maxX = Math.min(posX + range, width);
                        int maxY = Math.min(pos.y + range, height - 1);
                        int row = Math.max(pos.y - range, 0);
                        int bestScore = Integer.MAX_VALUE;
                        int bestDistance = Integer.MAX_VALUE;
                        foundTarget = null;
                        for (; row <= maxY; row++) {
                            for (int col = Math.max(pos.x - range, 0); col <= maxX; col++) {
                                int cell = this.width * row + col;
                                if (this.occupancy[cell] > 0) {
                                    Occupant entity = this.game.tileObjects[cell];
                                    if (entity != null && entity != creature && entity.isActor()
                                            && entity.statusAt(this.game.tick) <= 0) {
                                        Actor other = (Actor) entity;
                                        // Team-1 creatures never pick creatures that have flag
                                        // 2048.
                                        if (creature.team != 1 || !other.hasFlag(2048)) {
                                            // Non-hostile creatures are considered only by a
                                            // confused creature, and then only if they are on team
                                            // 1 or 2.
                                            if (!GameTables.areHostile(creature.team, other.team)) {
                                                if (confused == 0) {
                                                    continue;
                                                }
                                                if (!CommonUtils.equalsAny(other.team, 1, 2)) {
                                                    continue;
                                                }
                                            }
                                            TileMap pathGame = this.game;
                                            // The path search limit is 20 in combat without fear,
                                            // else 13. Team -1 is passed while confused. A
                                            // distance of 0 means unreachable, and such creatures
                                            // are skipped.
                                            int distance = pathGame.findPath(creature.position, other.position, null,
                                                    pathGame.combatMode && fearful == 0 ? 20 : 13, 20,
                                                    confused != 0 ? -1 : creature.team, true, 0);
                                            if (distance != 0) {
                                                Stat health = other.health;
                                                int score;
                                                // A confused creature scores by health modulo 7,
                                                // which scrambles the health preference. For
                                                // example, a target at 15 health scores 1 and wins a
                                                // tie against one at 6 health, which scores 6.
                                                if (confused != 0) {
                                                    score = health.get() % 7;
                                                } else {
                                                    score = health.get();
                                                }
                                                // Shortest path wins. On equal path length the lower
                                                // score wins, which for a creature that is not
                                                // confused means the weaker target.
                                                if (bestDistance > distance || bestDistance == distance && bestScore > score) {
                                                    foundTarget = other;
                                                    bestDistance = distance;
                                                    bestScore = score;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The target is recomputed from scratch on every call. A creature that sees
                // nothing this call loses its previous target.
                creature.target = foundTarget;
                creature.hasTarget = foundTarget != null;
                if (foundTarget == null) {
                    // A scripted team-1 creature without a target still keeps combat going while
                    // it is visible and close to the player.
                    if (((Breed) creature.sprite).isScripted && creature.team == 1) {
                        byte[] occupancy = this.occupancy;
                        Util.Point pos = creature.position;
                        if (occupancy[pos.y * this.width + pos.x] > 0) {
                            TileMap nearGame = this.game;
                            Util.Point playerPos = nearGame.player.position;
                            if (GameTables.isWithinRadius(nearGame.combatMode ? 12 : 7, 0, pos, playerPos)) {
                                markEngaged(creature);
                                engaged = true;
                            }
                        }
                    }
                } else {
                    markEngaged(creature);
                    Actor target = creature.target;
                    if (target != this.game.player) {
                        markEngaged(target);
                    }
                    engaged = true;
                }
                // foundTarget is declared outside the loop, so it must be reset before the next
                // creature is scanned.
                foundTarget = null;
            }
            // In combat, creatures without a target join the target of a nearby ally.
            TileMap combatGame = this.game;
            if (combatGame.combatMode) {
                ArrayList creatures4 = combatGame.critterList;
                int count4 = creatures4.size();
                int index4 = 0;
                while (index4 < count4) {
                    Object item = creatures4.get(index4);
                    index4++;
                    Actor creature = (Actor) item;
                    TileMap current = this.game;
                    Player player = current.player;
                    if (creature == player) {
                        continue;
                    }
                    Actor target = creature.target;
                    Util.Point pos = creature.position;
                    if (target == null) {
                        Actor leaderTarget;
                        // A creature may borrow a target only if it is visible, a turn order
                        // exists, and it is neither confused nor afraid.
                        if (creature == player || current.turnQueue.isEmpty() || this.occupancy[pos.y * this.width + pos.x] <= 0
                                || creature.confusedTurns > 0 || creature.fearTurns > 0) {
                            leaderTarget = null;
                        } else {
                            ArrayList order = this.game.turnQueue;
                            int orderSize = order.size();
                            leaderTarget = null;
                            int orderIndex = 0;
                            int bestDistance = Integer.MAX_VALUE;
                            int bestHealth = Integer.MAX_VALUE;
                            while (orderIndex < orderSize) {
                                Object entry = order.get(orderIndex);
                                orderIndex++;
                                Actor ally = (Actor) entry;
                                if (ally != creature) {
                                    int team = ally.team;
                                    Util.Point allyPos = ally.position;
                                    // An ally qualifies if it is on the same team, found its own
                                    // target, is not afraid, and stands within 5 cells on both
                                    // axes.
                                    if (team == creature.team && ally.target != null && ally.hasTarget && ally.fearTurns <= 0
                                            && Math.abs(allyPos.x - pos.x) <= 5
                                            && Math.abs(allyPos.y - pos.y) <= 5) {
                                        Actor allyTarget = ally.target;
                                        TileMap pathGame = this.game;
                                        Util.Point targetPos = allyTarget.position;
                                        Stat targetHealth = allyTarget.health;
                                        // Reachability is tested with a limit of 26. Ties on
                                        // distance go to the weaker target.
                                        int distance = pathGame.findPath(pos, targetPos, null, 26, 26, creature.team, true, 0);
                                        if (distance != 0 && (bestDistance > distance
                                                || bestDistance == distance && bestHealth > targetHealth.get())) {
                                            bestHealth = targetHealth.get();
                                            bestDistance = distance;
                                            leaderTarget = allyTarget;
                                        }
                                    }
                                }
                            }
                        }
                        // Only target is set here while hasTarget keeps the false value from the
                        // scan above. A borrowed target therefore never satisfies the ally test,
                        // so a creature can only join an ally that found its target itself, and
                        // borrowing never chains.
                        creature.target = leaderTarget;
                        if (leaderTarget != null) {
                            markEngaged(creature);
                            engaged = true;
                        }
                    }
                }
            }
            TileMap state = this.game;
            boolean wasInCombat = state.combatMode;
            Util.Point point = scratchPoint;
            // Entering or leaving combat takes the whole call. Nobody acts until the next call.
            if (wasInCombat != engaged) {
                state.combatMode = engaged;
                if (engaged) {
                    // Combat starts: roll initiative and sort the turn order.
                    path.clear();
                    TileMap board = this.game;
                    // The player joins the turn order only when combat starts, so the player is
                    // rolled and sorted along with the creatures already in it.
                    board.turnQueue.add(board.player);
                    ArrayList order = this.game.turnQueue;
                    int orderSize = order.size();
                    int orderIndex = 0;
                    while (orderIndex < orderSize) {
                        Object entry = order.get(orderIndex);
                        orderIndex++;
                        Actor member = (Actor) entry;
                        member.setAction(0);
                        // Initiative is (agility + initiativeBonus + 3 if flag 64) * 10 plus a
                        // roll of 0..29. For example, agility 4, bonus 1 and flag 64 give 80 plus
                        // the roll, so 80..109. The roll is smaller than three points of the
                        // bracket, so it can outweigh at most a two-point stat gap.
                        int hasteBonus = member.hasFlag(64) ? 3 : 0;
                        int base = (member.agility() + ((Breed) member.sprite).initiativeBonus + hasteBonus) * 10;
                        member.sortKey = this.game.scrollY.nextInt(30) + base;
                    }
                    Collections.sort(this.game.turnQueue, new ComparatorByKind(1));
                    ArrayList sorted = this.game.turnQueue;
                    int sortedSize = sorted.size();
                    int sortedIndex = 0;
                    while (sortedIndex < sortedSize) {
                        Object entry = sorted.get(sortedIndex);
                        sortedIndex++;
                        ((Actor) entry).clearFlag(64);
                    }
                    // The first creature in the sorted order begins, and roundStarted is cleared
                    // for the new round.
                    startUnitTurn((Actor) this.game.turnQueue.get(0));
                    this.game.roundStarted = false;
                    resetTimer(250);
                } else {
                    // Combat ends: reset creature states and return temporary units.
                    path.clear();
                    this.game.turnQueue.clear();
                    ArrayList all = this.game.critterList;
                    int allCount = all.size();
                    int allIndex = 0;
                    while (allIndex < allCount) {
                        Object entry = all.get(allIndex);
                        allIndex++;
                        Actor member = (Actor) entry;
                        member.target = null;
                        if (member.hasFlag(128)) {
                            moveUnitTo(member, null);
                        }
                        member.clearFlag(1231);
                        member.immobileTurns = 0;
                        member.sleepTurns = 0;
                        member.confusedTurns = 0;
                        member.fearTurns = 0;
                        // The player is excluded from the end-of-combat effect, and only a
                        // negative status timer on the player is clamped to 0.
                        if (member.statusTimer > 0 && member != this.game.player) {
                            applyAttack(23, null, member, null, null, 100);
                        }
                    }
                    TileMap board = this.game;
                    Actor playerUnit = board.player;
                    if (playerUnit.statusTimer < 0) {
                        playerUnit.statusTimer = 0;
                    }
                    Actor summon = board.summon;
                    if (summon != null && !summon.isActive()) {
                        TileMap summonGame = this.game;
                        // summonReady is read before the summon is moved and removed and is set
                        // again afterwards if it was true. This way those steps cannot leave it
                        // false.
                        boolean summonReady = summonGame.summonReady;
                        moveUnitTo(summonGame.summon, null);
                        TileMap healthGame = this.game;
                        // The summon's current health is stored before removal so it can be
                        // restored the next time it appears.
                        healthGame.summonHealth = healthGame.summon.health.get();
                        TileMap removeGame = this.game;
                        removeGame.removeObject(removeGame.summon, true);
                        TileMap resetGame = this.game;
                        resetGame.summon = null;
                        if (summonReady) {
                            resetGame.summonReady = true;
                        }
                        showNotice(168);
                        this.view.updateHud();
                        this.view.updateSlot(168);
                    }
                    Actor pet = this.game.pet;
                    if (pet != null && !pet.isActive()) {
                        moveUnitTo(this.game.pet, null);
                        TileMap petGame = this.game;
                        petGame.removeObject(petGame.pet, true);
                        TileMap clearGame = this.game;
                        clearGame.pet = null;
                        clearGame.petData = null;
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        CompanionSlot companion = this.game.companions[slot];
                        if (companion != null) {
                            Actor member = companion.creature;
                            if (member != null && !member.isActive()) {
                                // Health and ability charges are copied back into the slot before
                                // the creature leaves the board. The slot is then emptied and its
                                // HUD entry (225 + slot) refreshed.
                                companion.health = companion.creature.health.get();
                                Actor companionUnit = companion.creature;
                                companion.charges = companionUnit.abilityCharges;
                                moveUnitTo(companionUnit, null);
                                this.game.removeObject(companion.creature, true);
                                companion.creature = null;
                                this.view.updateSlot(slot + 225);
                            }
                        }
                    }
                    this.view.updateCompanions();
                    Quest quest = BoardState.instance.findQuest(1, this.game.levelId);
                    if (quest != null) {
                        int questId = quest.id;
                        int targetTag;
                        int targetKind;
                        // The primary target applies while the quest is incomplete. The alternate
                        // target applies once the quest is started, unless the required item is
                        // already in the player's bag. Otherwise nothing is spawned.
                        if (quest.targetTag != 0 && !quest.isComplete()) {
                            targetKind = quest.targetKind;
                            targetTag = quest.targetTag;
                        } else if (quest.altTargetTag != 0 && quest.isStarted()) {
                            int requiredItem = quest.requiredItem;
                            if (requiredItem == 0 || !this.game.player.items.hasItem(requiredItem)) {
                                targetKind = quest.altTargetKind;
                                targetTag = quest.altTargetTag;
                            } else {
                                targetTag = 0;
                                targetKind = 0;
                            }
                        } else {
                            targetTag = 0;
                            targetKind = 0;
                        }
                        if (targetTag != 0) {
                            ArrayList questCreatures = this.game.critterList;
                            int questCount = questCreatures.size();
                            Occupant replaceable = null;
                            int hasTagged = 0;
                            int hasKind = 0;
                            int questIndex = 0;
                            while (questIndex < questCount) {
                                Object entry = questCreatures.get(questIndex);
                                questIndex++;
                                Occupant entity = (Actor) entry;
                                Sprite type;
                                Sprite entityType = type = entity.sprite;
                                // The quest target already exists if there is a static creature
                                // carrying targetTag, or a creature of targetKind tagged with the
                                // quest id. Either case blocks a new spawn.
                                if (((Breed) type).isStatic && entity.tag == targetTag) {
                                    hasTagged = 1;
                                    continue;
                                }
                                int typeId = entityType.kind;
                                if (typeId == targetKind && entity.tag == questId) {
                                    hasKind = 1;
                                    continue;
                                }
                                int replacedKind = quest.replacedKind;
                                // A creature of replacedKind tagged 1002 is taken out, together
                                // with a kind-1006 creature and the optional extraKind entity,
                                // before the quest creature is spawned.
                                if (replacedKind != 0 && typeId == replacedKind && entity.tag == 1002) {
                                    replaceable = entity;
                                }
                            }
                            if (hasTagged == 0 && hasKind == 0) {
                                if (replaceable != null) {
                                    this.game.removeObject(replaceable, true);
                                    Actor marker = this.game.findByKind(1006);
                                    if (marker != null) {
                                        this.game.removeObject(marker, true);
                                    }
                                    int extraKind = quest.extraKind;
                                    if (extraKind != 0) {
                                        Occupant extra = this.game.findObjectByType(extraKind, 1200);
                                        if (extra != null) {
                                            this.game.removeObject(extra, true);
                                        }
                                    }
                                }
                                if (findRandomTarget(3, -1, this.game.player.position, point)) {
                                    Actor spawned = this.game.spawnCritter(targetKind, point.x, point.y, 0, false, false);
                                    spawnedUnit = spawned;
                                    faceTowards(spawned, this.game.player.position);
                                    // The spawned creature is tagged with the quest id so the scan
                                    // above finds it on the next combat end and does not spawn a
                                    // duplicate.
                                    spawned.tag = questId;
                                    moveUnitTo(spawned, null);
                                    resetTimer(350);
                                }
                            }
                        }
                    }
                    // Save at most every two minutes.
                    if (System.currentTimeMillis() >= lastSaveTime + 120000L) {
                        BoardState.instance.save(false);
                        lastSaveTime = System.currentTimeMillis();
                    }
                }
                // This path always ends with the turn not ready and idleTurn cleared.
                refreshState();
                this.view.invalidateBoard();
                this.view.setTurnReady(false);
                idleTurn = false;
                return;
            }
            if (!wasInCombat) {
                boolean cleared = this.levelCleared;
                // The cleared check runs only while levelCleared is false. Only the call that
                // first finds no remaining enemies sets it, marks the turn ready and returns.
                // Later calls fall through to the turn loop.
                if (!cleared) {
                    if (!cleared && state.remainingEnemies() == 0) {
                        this.levelCleared = true;
                    }
                    if (this.levelCleared) {
                        this.view.setTurnReady(true);
                        return;
                    }
                }
            }
            // Each pass gives one actor its turn. firstPass stays true only until an actor
            // finishes, so idleTurn becomes true only when the queue was already empty on the
            // first pass.
            boolean firstPass = true;
            while (true) {
                // Pending events are drained completely before any unit is considered.
                if (processPendingEvents()) {
                    continue;
                }
                boolean queueEmpty = isQueueEmpty();
                TileMap current = this.game;
                if (queueEmpty) {
                    if (current.combatMode) {
                        ArrayList order = current.turnQueue;
                        int orderSize = order.size();
                        Actor speaker = null;
                        Actor boss = null;
                        Actor last = null;
                        int orderIndex = 0;
                        while (orderIndex < orderSize) {
                            Object entry = order.get(orderIndex);
                            orderIndex++;
                            Actor member = (Actor) entry;
                            BaseLevel base = this.game;
                            // The first creature with a speech resource that is neither scripted
                            // nor speech-health driven is taken as speaker. Any later one is
                            // skipped before announced is set, so it stays unannounced and speaks
                            // on a later call.
                            if (member == base.player || member.statusAt(base.tick) <= 0 || member.announced) {
                                continue;
                            }
                            if (((Breed) member.sprite).speechResId() != 0) {
                                Breed memberType = (Breed) member.sprite;
                                if (!memberType.isScripted && memberType.speechHealth == 0) {
                                    if (speaker != null) {
                                        continue;
                                    }
                                    speaker = member;
                                }
                            }
                            member.announced = true;
                            if (member.isBoss()) {
                                boss = member;
                                last = boss;
                                continue;
                            }
                            last = member;
                        }
                        // Priority is speaker first, then a newly seen boss, then focusing on the
                        // last newly seen creature. Each of these ends the call and clears the
                        // route.
                        if (speaker != null) {
                            triggerUnitScript(speaker, false);
                            path.clear();
                            return;
                        }
                        if (boss != null) {
                            if (BoardState.instance.tutorial.get() < 3) {
                                PageDungeon.showHint(this.view.activity);
                            }
                            path.clear();
                            return;
                        }
                        if (last != null) {
                            focusOnUnit(last);
                            path.clear();
                            return;
                        }
                    }
                    if (!path.isEmpty()) {
                        if (this.game.combatMode) {
                            // A pending auto target with status 2 triggers action 2 instead of a
                            // step. A status of 0 or less drops it.
                            Occupant autoTarget = this.autoTarget;
                            if (autoTarget != null) {
                                int status = targetStatus(autoTarget);
                                if (status == 2) {
                                    handleTap(2, this.game.player, this.autoTarget, null, false);
                                    this.autoTarget = null;
                                    return;
                                }
                                if (status <= 0) {
                                    this.autoTarget = null;
                                }
                            }
                        }
                        // Reaching the end of the route with the level cleared opens the level-end
                        // prompt. It opens only out of combat, with a pending level and prompt
                        // that has not been shown or suppressed.
                        if (stepAlongPath(this.game.player) == 1 && this.levelCleared) {
                            DungameView view = this.view;
                            BoardController controller = view.controller;
                            if (controller.levelCleared) {
                                TileMap controllerGame = controller.game;
                                if (!controllerGame.combatMode && BoardState.instance.pendingLevel != null && view.pendingPrompt != null
                                        && !controllerGame.biome.suppressPrompt && !view.promptShown) {
                                    view.showLevelEnd(true);
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    idleTurn = firstPass;
                    return;
                }
                // The head of the turn order acts. Only one actor's action is issued per call
                // unless its turn finishes at once.
                Actor actor = (Actor) current.turnQueue.get(0);
                Sprite actorType = actor.sprite;
                Util.Point pos = actor.position;
                Breed creatureType = (Breed) actorType;
                if (creatureType.isScripted) {
                    if (actorType.kind == 646) {
                        Quest quest = BoardState.instance.findQuest(62);
                        if (quest.isComplete()) {
                            quest.setStage(2);
                        }
                    }
                    triggerUnitScript(actor, true);
                    return;
                }
                if (actor.target == null) {
                    // Without a target, a team-1 creature with skill 16 uses it on itself unless
                    // it has flag 2 or is confused.
                    if (actor.team == 1 && hasSkill(actor, 16) && !actor.hasFlag(2) && actor.confusedTurns <= 0) {
                        useSelfSkill(actor);
                        return;
                    }
                    if (trySpecialMove(actor)) {
                        return;
                    }
                    advanceQueue();
                } else {
                    // A spell is scheduled only when there is mana, a spell, castability, no
                    // confusion and at least one collected target.
                    if (actor.mana.get() > 0 && creatureType.spellId != 0 && canCastSpell(actor) && actor.confusedTurns <= 0) {
                        collectSpellTargets(actor, actor.target, actor.team, 0, false);
                        if (candidateList != null) {
                            scheduleAction(actor, 3, true, 350);
                            return;
                        }
                    }
                    if (hasSkill(actor, 16) && !actor.hasFlag(2) && actor.confusedTurns <= 0) {
                        useSelfSkill(actor);
                        return;
                    }
                    if (hasSkill(actor, 32)) {
                        Actor target = actor.target;
                        if (target.immobileTurns <= 0) {
                            Util.Point targetPos = target.position;
                            // A pull needs the target to be mobile and within 4 cells, or 1 cell
                            // while afraid.
                            if (GameTables.isWithinRadius(actor.fearTurns > 0 ? 1 : 4, 0, pos, targetPos) && actor.confusedTurns <= 0
                                    && tryPull(actor)) {
                                faceTowards(actor, actor.target.position);
                                moveUnitTo(actor, null);
                                return;
                            }
                        }
                    }
                    if (pos.isAdjacent(actor.target.position)) {
                        handleTap(1, actor, actor.target, null, false);
                        return;
                    }
                    if (trySpecialMove(actor)) {
                        return;
                    }
                    if (actor.abilityCharges > 0 && actor.fearTurns <= 0) {
                        Sprite type;
                        Sprite baseType = type = actor.sprite;
                        if (((Breed) type).specialKind == 191) {
                            if (actor.confusedTurns <= 0) {
                                Actor target = actor.target;
                                // Action 11 aims at the player first if the player is awake, more
                                // than 2 cells away and in clear line.
                                if (target == this.game.player && target.sleepTurns == 0 && pos.manhattanDistance(target.position) > 2
                                        && this.game.hasClearLine(3, 2, pos, actor.target.position)) {
                                    handleTap(11, actor, actor.target, null, false);
                                    return;
                                }
                                // Otherwise look for a nearby hostile that has none of its own enemies next to it.
                                int maxX = Math.min(pos.x + 3, this.width - 1);
                                int maxY = Math.min(pos.y + 3, height - 1);
                                int row = Math.max(pos.y - 3, 0);
                                Actor bestVictim = null;
                                int bestDistance = Integer.MAX_VALUE;
                                for (; row <= maxY; row++) {
                                    candidates: for (int col = Math.max(pos.x - 3, 0); col <= maxX; col++) {
                                        int cell = this.width * row + col;
                                        if (this.occupancy[cell] > 0) {
                                            Occupant entity = this.game.tileObjects[cell];
                                            if (entity != null && entity != actor && entity.isActor()
                                                    && entity.statusAt(this.game.tick) <= 0) {
                                                Actor other = (Actor) entity;
                                                Util.Point otherPos = other.position;
                                                // A victim must not be the current target, must be
                                                // hostile and must have no sleep, confusion, fear or
                                                // ability charges.
                                                if (other != actor.target && GameTables.areHostile(actor.team, other.team)
                                                        && other.sleepTurns <= 0 && other.confusedTurns <= 0
                                                        && other.fearTurns <= 0 && other.abilityCharges <= 0) {
                                                    // Check the four neighbours of the victim. If any
                                                    // visible neighbour is a creature hostile to the
                                                    // victim, the victim is rejected and the scan moves
                                                    // to the next column. Cells off the board are
                                                    // ignored.
                                                    for (int dir = 0; dir < 4; dir++) {
                                                        point.x = otherPos.x;
                                                        point.y = otherPos.y;
                                                        point.step(dir);
                                                        int nx = point.x;
                                                        if (nx >= 0) {
                                                            int ny = point.y;
                                                            if (ny >= 0) {
                                                                int gridWidth = this.width;
                                                                if (nx < gridWidth && ny < height) {
                                                                    int neighbour = ny * gridWidth + nx;
                                                                    if (this.occupancy[neighbour] > 0) {
                                                                        Occupant near = this.game.tileObjects[neighbour];
                                                                        if (near != null && near.isActor()) {
                                                                            Actor nearCreature = (Actor) near;
                                                                            if (GameTables.areHostile(other.team, nearCreature.team)) {
                                                                                continue candidates;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (this.game.hasClearLine(3, 2, pos, otherPos)) {
                                                        int distance = pos.manhattanDistance(otherPos);
                                                        if (bestDistance > distance) {
                                                            bestDistance = distance;
                                                            bestVictim = other;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestVictim != null) {
                                    handleTap(11, actor, bestVictim, null, false);
                                    return;
                                }
                            }
                        } else {
                            BuildingRef petData;
                            int range;
                            if (baseType.kind == 198 && (petData = this.game.petData) != null) {
                                // Type 198 with pet data uses stats[3] + 3 as its range. For
                                // example, a value of 2 gives 5. Others use 4.
                                range = petData.stats.speed + 3;
                            } else {
                                range = 4;
                            }
                            if (this.game.hasClearLine(range, 1, pos, actor.target.position)) {
                                handleTap(7, actor, actor.target, null, false);
                                return;
                            }
                        }
                    }
                    if (((Breed) actor.sprite).hasFlag(4) && actor.fearTurns <= 0 && pos.manhattanDistance(actor.target.position) > 3
                            && actor.target.statusAt(this.game.tick) <= 0) {
                        Actor target = actor.target;
                        if (target.sleepTurns == 0 && !((Breed) target.sprite).isStatic
                                && this.game.hasClearLine(7, 2, pos, target.position) && tryCharge(actor, actor.target, null)) {
                            return;
                        }
                    }
                    // Precedence makes this sleepTurns > 0 || (fearTurns > 0 && roundStarted). A
                    // sleeping unit always passes its turn, while a frightened one passes only
                    // after the round has started.
                    if (actor.sleepTurns > 0 || actor.fearTurns > 0 && this.game.roundStarted) {
                        advanceQueue();
                        resetTimer(200);
                        return;
                    }
                    if (((Breed) actor.sprite).hasFlag(2) && actor.fearTurns <= 0
                            && (pos.manhattanDistance(actor.target.position) > 3 && (this.game.hasClearLine(5, 1, pos, actor.target.position)
                                    && findFreeNeighbor(actor.target.position, null, -1, point)))) {
                        int dx = point.x - pos.x;
                        int dy = point.y - pos.y;
                        Util.Point start = new Util.Point(pos);
                        if (useMove(actor, dx, dy, 3, false) == 1) {
                            path.clear();
                            moveUnitTo(actor, start);
                            moveUnitTo(actor, null);
                            return;
                        }
                    }
                    // A route is searched only when none is stored, so an existing route is reused
                    // across calls.
                    if (path.isEmpty()) {
                        this.game.findPath(pos, actor.target.position, path, 20, 20, actor.confusedTurns > 0 ? -1 : actor.team, true, 0);
                    }
                    if (!path.isEmpty()) {
                        // When neither a ranged attack nor a step succeeds, a unit with trait 1
                        // may hop next to a target within 2 cells before ending its turn.
                        if (tryRangedAttack(actor) || stepAlongPath(actor) != 0) {
                            return;
                        }
                        if (((Breed) actor.sprite).hasFlag(1) && actor.fearTurns <= 0
                                && (GameTables.isWithinRadius(2, 0, pos, actor.target.position) && findFreeNeighbor(actor.target.position, null, -1, point))) {
                            int dx = point.x - pos.x;
                            int dy = point.y - pos.y;
                            Util.Point start = new Util.Point(pos);
                            if (useMove(actor, dx, dy, 3, false) == 1) {
                                path.clear();
                                moveUnitTo(actor, start);
                                moveUnitTo(actor, null);
                                return;
                            }
                        }
                    }
                    advanceQueue();
                }
                firstPass = false;
            }
        }
    }

	/**
	 * Slot members are decided by their hand slot's ignore flags for effects 16, 32 and 2048; any
	 * other effect except 2048 always applies. Effect 2048, and effect 0 on the player, are
	 * blocked by status 32768.
	 */
	public final boolean applyEffect(Actor actor, int effectType) {
		boolean blockedByStatus;
		if (actor != game.player || effectType != 0) {
			if (actor.isSlotMember() && CommonUtils.equalsAny(effectType, 16, 32, 2048)) {
				// Slot members are expected to have kind ids starting at 195, giving the hand slot
				// index.
				int itemIndex = actor.sprite.kind - 195;
				InventorySlot targetItem = game.handSlots[itemIndex];
				if (effectType == 16 ? targetItem.ignoresFlag16 : effectType == 32 ? targetItem.ignoresFlag32 : targetItem.ignoresFlag2048) {
					return false;
				}
				return true;
			}
			if (effectType != 2048) {
				return true;
			}
			blockedByStatus = actor.hasFlag(32768);
		} else {
			blockedByStatus = actor.hasFlag(32768);
		}
		return !blockedByStatus;
	}

	public final void updateVisionRange() {
		int visionRadius = 6;

		if (game.player.lightBonus > 0) {
			visionRadius += 4;

		}
		initialVisionCells = visionRadius;
		int adjACells = visionRadius + 5;
		// Radius 6 gives bonusCount2 = 11 * 11 + 1 = 122 and bonusCount1 = 7 * 7 + 1 = 50; radius
		// 10 gives 226 and 122.
		bonusCount2 = adjACells * adjACells + 1;
		bonusCount1 = (visionRadius + 1) * (visionRadius + 1) + 1;
	}

	public final void applyFxPush(int pushIndex) {
		game.player.items.add(pushIndex, 1);
		Item2 num2Item = (Item2) BoardState.activeItemsById.get(pushIndex);
		BoardState.instance.notifySkillChange(num2Item, 1, true);
	}

	/**
	 * Spends from mana; when mana is short nothing changes and false is returned.
	 */
	public final boolean deductGold(int cost) {
		if (game.player.mana.get() < cost) {
			return false;
		}
		Player player = game.player;
		player.mana.set(player.mana.get() - cost);
		return true;
	}

	/**
	 * Returns 4 when the upgrade talent added item 224, so the bars must be rebuilt, otherwise 3,
	 * including when the item was not in the inventory.
	 */
	public final int useConsumable(int itemID, boolean checkUpgrade, boolean update) {
		int inventoryIndex = 3;
		if (game.player.items.remove(itemID, 1) > 0) {
			if (checkUpgrade) {
				Item2 num2Item = (Item2) BoardState.activeItemsById.get(itemID);
				if (num2Item.special && BoardState.instance.upgrades[4].hasRank(2)) {
					game.player.items.add(224, 1);
					inventoryIndex = 4;
				}
			}
		}

		if (update) {
			view.refreshBarItem(itemID);
			if (inventoryIndex == 4) {
				view.rebuildBars();
			}
		}
		return inventoryIndex;
	}

	// With projection set, only reports whether anything would change.
	public final boolean applyRecovery(int healthAmount, int poisonAmount, int opportunityAmount, int effectFlags, boolean removePoison, int experienceDelta, boolean silent, boolean projection) {
		if (healthAmount < 0) {
			if (game.player.health.get() <= -healthAmount) {
				return false;
			}
		}

		boolean applied = false;
		if (effectFlags != 0) {
			if (!game.player.hasFlag(effectFlags)) {
				applied = true;
				if (!projection) {
					game.player.setFlag(effectFlags);
					addIcon(0, effectFlags, game.player);
				}
			}
		}
		if (healthAmount > 0) {
			int maxHealth = game.player.maxHealth();
			if (game.player.health.get() < maxHealth) {
				applied = true;
				if (!projection) {
					int oldHP = game.player.health.get();
					game.player.setHealth(Math.min(game.player.health.get() + healthAmount, maxHealth));
					int delta = game.player.health.get() - oldHP;
					// Healing that overflows max hp cures poison instead: hp 90 of 100 healed by
					// 30 gives delta 10, so 20 comes off the poison.
					int healthdiff = healthAmount - delta;
					int currentPoison = game.player.poison;
					if (currentPoison > 0 && healthdiff > 0) {
						game.player.poison = Math.max(currentPoison - healthdiff, 0);
					}
					spawnParticle(delta, -14626784, game.player);
				}
			}
		}
		if (poisonAmount > 0) {
			int maxMana = game.player.getMaxMana();
			if (game.player.mana.get() < maxMana) {
				applied = true;
				if (!projection) {
					int oldMana = game.player.mana.get();
					Player player = game.player;
					int newMana = Math.min(player.mana.get() + poisonAmount, maxMana);
					player.mana.set(newMana);
					int delta = game.player.mana.get() - oldMana;
					spawnParticle(delta, -10641, game.player);
				}
			}
		}
		if (opportunityAmount > 0) {
			int maxOpp = game.player.getEnergy();
			int oppMax = game.player.energy.getMax();
			if (maxOpp < oppMax) {
				applied = true;
				if (!projection) {
					int oppdiff = Math.min(opportunityAmount, oppMax - maxOpp);
					game.player.setEnergy(maxOpp + oppdiff);
					spawnParticle(oppdiff, -13590796, game.player);
				}
			}
		}
		if (removePoison) {
			if (game.player.poison > 0 || game.hasSelected && game.player.poison >= 0) {
				applied = true;
				if (!projection) {
					int threshold = game.hasSelected ? -125 : 0;
					// While game.hasSelected is set poison may go down to -125, so this branch
					// also applies when poison is already 0.
					game.player.poison = Math.max(game.player.poison - 250, threshold);
					if (game.player.poison < 0) {
						addIcon(R.drawable.itm_antidote_fx, 0, game.player);
					}
				}
			}
		}
		if (experienceDelta < 0) {
			int maxX = game.player.getMaxSatiety() + 1;
			if (game.player.satiety.get() < maxX) {
				applied = true;
				if (!projection) {
					game.player.setSatiety(Math.min(game.player.satiety.get() - experienceDelta, maxX));
				}
			}
		}
		if (applied && healthAmount < 0) {
			if (!projection) {
				int oldHP = game.player.health.get();
				game.player.setHealth(oldHP + healthAmount);
				spawnParticle(-healthAmount, -3193566, game.player);
			}
		}
		if (applied && !projection) {
			// experienceDelta is clamped to zero here; a negative value has already been spent on
			// satiety above.
			applyDamage(game.player, Math.max(experienceDelta, 0), silent, silent ? 200 : 0);
		}
		return applied;
	}

	public final boolean applyItemStats(Item2 item, int modifier, boolean silent, boolean estimate) {
		BoardState state = BoardState.instance;
		int value1 = state.getAdjustedCount(item);
		int itemID = item.itemId;
		int value2 = state.getBonusDuration(item);
		int value3 = item.mpBonus;
		if (value3 > 0) {
			// Item 217 gains one mana per level of upgrade 34.
			if (itemID == 217) {
				int growthAdjust = state.upgrades[34].level;
				if (growthAdjust > 0) {
					value3 += growthAdjust;
				}
			}
		}
		// estimate becomes applyRecovery's projection flag; item 304 also removes poison.
		return applyRecovery(value1, value2, value3, item.buffFlags, itemID == 304, modifier, silent, estimate);
	}

	public final Occupant trySpawnMonster(int x, int y) {
		int tilemp = game.group.attributes[4];
		int spawnRate = GameTables.rotationAngles[tilemp];
		// The table entry for skill level 4 is the spawn chance in percent.
		if (game.scrollY.nextInt(100) < spawnRate) {
			return game.spawnObject(30, x, y, false);
		}
		return null;
	}

	public final boolean canTarget(Actor target, int effect) {
		return ((Breed) target.sprite).hasFlag(effect) && applyEffect(target, effect);
	}

	public final void gainGold(int amount, Occupant source, boolean silent) {
		if (amount <= 0) {
			return;
		}
		int inc_gold = game.group.adjustGold(amount);
		if (inc_gold > 0) {
			Player player = game.player;
			player.setGold(player.getGold() + inc_gold);
			if (source != null) {
				spawnParticle(inc_gold, -8335232, source);
			}
			if (silent) {
				view.updateLevelRing(true);
			} else {
				isVibrating = true;
			}
		}
		// Passes the full requested amount, not what adjustGold actually granted.
		degradeEquipment(amount);
	}

	public final boolean isAdjacentOpen(int x, int cell) {
		// x is the column and cell the linear index; the edge checks keep cell - 1 and cell + 1
		// from wrapping into the neighbouring row. Types 2 and 7 count as blocking.
		return (x <= 0 || !CommonUtils.equalsAny(cells[cell - 1].overlayIndex, 2, 7)) &&
				(x >= width - 1 || !CommonUtils.equalsAny(cells[cell + 1].overlayIndex, 2, 7));
	}

	public final void degradeEquipment(int gold) {
		if (gold <= 0) {
			return;
		}
		for (int slot = 0; slot < 3; slot++) {
			if (game.handSlots[slot] == null) {
				continue;
			}
			// Assumes playerGroup.entries is indexed the same way as handSlots.
			BuildingRef holder = (BuildingRef) game.group.companions.get(slot);
			int tL = holder.timer;
			Item2 num2Item = holder.effect;
			int baseval;
			if (tL > 0 && num2Item.itemId == 236) {
				baseval = 50;
			} else {
				baseval = 0;
			}
			int share;
			if (baseval > 0) {
				baseval += 100;
				// Item 236 with a running timer gives a 150% share: gold 40 gives 60, then 48 if
				// the slot has no actor.
				share = baseval * gold / 100;
			} else {
				share = gold;
			}
			// slots without an actor get a reduced share
			if (game.handSlots[slot].actor == null) {
				share = Math.max(share * 80 / 100, 1);
			}
			if (share > 0) {
				int inc_gold = holder.tickAmount(share);
				if (inc_gold > 0) {
					Stat holder2 = game.handSlots[slot].points;
					holder2.set(holder2.get() + inc_gold);
					Actor source = game.handSlots[slot].actor;
					if (source != null) {
						spawnParticle(inc_gold, -8335232, source);
					}
				}
			}
		}
	}

	public final void queueEffect(int efxId, int startX, int startY, int endX, int endY, boolean burstOnce, float tweenTimeFxpos, Occupant target) {
		HitCandidate hit;
		// drawRow counts pool entries in use this pass; existing entries are reused and every
		// field is overwritten, so the pool only grows.
		if (drawRow < effectPool.size()) {
			hit = (HitCandidate) effectPool.get(drawRow);
		} else {
			hit = new HitCandidate();
			effectPool.add(hit);
		}
		hit.effectId = efxId;
		hit.startX = startX;
		hit.startY = startY;
		hit.endX = endX;
		hit.endY = endY;
		hit.burstOnce = burstOnce;
		hit.duration = tweenTimeFxpos;
		hit.target = target;
		++drawRow;
	}

	// levelData is a square light map of side 2 * lightRadius + 1 centred on the player.
	public final boolean isInLight(Util.Point point) {
		if (useLightMap) {
			if (levelData != null) {
				Util.Point center = game.player.position;
				int startX = point.x - center.x + lightRadius;
				int startY = point.y - center.y + lightRadius;
				// Bounds are checked before indexing so points outside the window return false
				// rather than reading a neighbouring row. With lightRadius 3 the side is 7; a
				// point at offset (+1, -2) from the player gives startX 4, startY 1, index 4 + 7 *
				// 1 = 11.
				if (point.x >= center.x - lightRadius && point.x <= center.x + lightRadius && point.y >= center.y - lightRadius && point.y <= center.y + lightRadius && levelData[startX + (lightRadius * 2 + 1) * startY] >= 1) {
					return true;
				}
			}
		}
		return false;
	}

	public final int applyAttack(int attackType, Actor attacker, Actor target, Ability ability, Item2 item, int specialAction) {
		int invulnerability = target.getInvulnerability(game.group);
		Stat targetHp = target.health;
		boolean critical = false;
		if (invulnerability > 0) {
			return 0;
		}
		if (target.hasFlag(8)) {
			if (attackType != 23) {
				spawnParticle(0, -8355712, target);
			}
			return 0;
		}

		int damage = 10;
		if (attackType == 7) {
			// an item worn by the defender may dodge the hit
			FamiliarGroup defender;
			if (target == game.player) {
				defender = game.group;
			} else if (game.mapperCritter != null && target == game.mapperCritter) {
				defender = game.floorTile;
			} else {
				defender = null;
			}
			if (defender != null) {
				Item2 worn = defender.items[2];
				if (worn != null && worn.itemId == 255 && game.scrollY.nextInt(100) < 10) {
					spawnParticle(0, -8355712, target);
					return 0;
				}
			}
		}

		boolean revived = true;
		int baseDamage;
		boolean refreshItems;
		if (attackType == 17) {
			// Drain of 3 to 5 is capped at a quarter of max hp (at least 1) and never kills,
			// leaving 1 hp.
			int drain = game.scrollY.nextInRange(3, 5);
			int cap = Math.max(target.maxHealth() / 4, 1);
			if (drain >= cap) {
				drain = cap;
			}
			damage = drain >= targetHp.get() ? Math.max(targetHp.get() - 1, 0) : drain;
			baseDamage = 0;
			refreshItems = false;
		} else if (attackType != 22) {
			if (attackType == 23) {
				// poison ticks
				damage = target.poison;
				if (damage <= 0 || specialAction <= 0) {
					return 0;
				}
				// 100 or more ticks deal all remaining poison at once; fewer ticks each have a 34%
				// chance to remove 1, or 1 to 3 above 5 poison, never more than remains.
				if (specialAction >= 100) {
					target.poison = 0;
				} else {
					damage = 0;
					for (int tick = 0; tick < specialAction && target.poison > 0; tick++) {
						int poisonlevel;
						if (game.scrollY.nextInt(100) < 34) {
							if (target.poison > 5) {
								poisonlevel = game.scrollY.nextInRange(1, 3);
							} else {
								poisonlevel = 1;
							}
						} else {
							poisonlevel = 0;
						}
						int current = target.poison;
						if (poisonlevel > current) {
							poisonlevel = current;
						}
						target.poison = current - poisonlevel;
						damage += poisonlevel;
					}
				}
				baseDamage = 0;
				refreshItems = true;
			} else {
				boolean partyAttacker = attacker != null && (attacker == game.player || attacker == game.mapperCritter);
				FamiliarGroup holder;
				if (partyAttacker) {
					holder = attacker == game.player ? game.group : game.floorTile;
				} else {
					holder = null;
				}
				int addStat;
				if (attackType == 14) {
					addStat = Math.max(game.spellPower, 5);
					refreshItems = true;
				} else if (CommonUtils.equalsAny(attackType, 8, 15)) {
					if (attackType == 8 && item != null && item.extraCategory == 3) {
						addStat = Math.max(attacker.getAttack() / 2, 1);
					} else if (attackType == 8 && item != null && item.extraCategory == 11) {
						addStat = Math.max(attacker.getAttack() * 2 / 3, 1);
					} else {
						addStat = Math.max(attacker.getAttack() + 2, 8);
						if (attackType == 8 && holder != null && holder.attributes[3] >= 3) {
							addStat += 3;
						}
					}
					refreshItems = false;
				} else {
					addStat = attacker.getAttack();
					refreshItems = false;
				}
				int spread;
				// addStat 20 gives spread 4, a roll from 16 to 24; 12 to 14 give spread 3, lower
				// values 2; the result is at least 1.
				if (addStat >= 15) {
					spread = addStat / 5;
				} else if (addStat >= 12) {
					spread = 3;
				} else {
					spread = 2;
				}
				baseDamage = Math.max(game.scrollY.nextInt(spread * 2 + 1) + addStat - spread, 1);

				int criticalDamage;
				if (attackType == 7 && item != null && CommonUtils.equalsAny(item.itemId, 143, 277) && holder != null && holder.attributes[3] >= 3) {
					critical = true;
					criticalDamage = 50;
				} else {
					criticalDamage = 0;
					critical = false;
				}
				if (ability != null) {
					if (attacker == game.player) {
						int abilityId = ability.id;
						if (abilityId == 20002) {
							criticalDamage = holder.attributes[1] >= 2 ? 100 : 50;
							critical = true;
						} else if (abilityId == 20003 && holder.attributes[2] >= 3) {
							critical = true;
							criticalDamage = 50;
						}
					}
				} else if (attackType == 1 || attackType == 7) {
					int criticalChance;
					if (holder != null) {
						int chance;
						if (BoardState.instance.hasUpgrade(28)) {
							chance = 10;
						} else {
							chance = 5;
						}
						Item2 belt = holder.items[0];
						criticalChance = belt != null && belt.itemId == 253 ? chance + 5 : chance;
					} else {
						criticalChance = 5;
					}
					if (game.scrollY.nextInt(100) < criticalChance) {
						critical = true;
						criticalDamage = partyAttacker ? 100 : 50;
					}
				}
				// A 50% critical on base damage 9 gives 150 * 9 / 100 = 13; criticals never deal
				// less than 2, even after defense.
				int hitDamage = critical ? Math.max((criticalDamage + 100) * baseDamage / 100, 2) : baseDamage;
				Item2 belt;
				boolean usebelt;
				if (holder != null && (belt = holder.items[0]) != null && belt.itemId == 253) {
					usebelt = true;
				} else {
					usebelt = false;
				}
				damage = Math.max(hitDamage - target.getDefense(usebelt), critical ? 2 : 1);
			}
		} else {
			// Type 22 deals a fixed 10 but cannot kill: at 10 hp or less it leaves the target at
			// 1.
			if (10 >= targetHp.get()) {
				damage = Math.max(targetHp.get() - 1, 0);
			}
			baseDamage = 0;
			refreshItems = false;
		}

		if (damage > 0) {
			int hp = targetHp.get();
			if (damage >= hp) {
				// some targets survive a lethal hit with 1 hp left
				Breed breed = (Breed) target.sprite;
				if (breed.undying != 0) {
					damage = Math.max(hp - 1, 0);
				} else if (breed.lives > 0) {
					damage = Math.max(hp - 1, 0);
				} else if (target.isPartyMember() && !isExempt(target) && attacker.lethality <= 0) {
					BuildingRef entry = getEntry(target);
					if (game.group.tryRescue(entry)) {
						damage = Math.max(hp - 1, 0);
					}
				}
			}
			if (damage > 0) {
				target.setHealth(hp - damage);
				spawnParticle(damage, critical ? -5177344 : -3193566, target);
				if (attacker != null && ((Breed) attacker.sprite).hasFlag(512) && baseDamage > 0 && !((Breed) target.sprite).hasFlag(1024) && !((Breed) target.sprite).poisonImmune
						&& game.scrollY.nextInt(100) < 35) {
					// Only regular hits have baseDamage above 0. Base 10 adds 5 poison, capped so
					// poison never exceeds the target's max hp.
					int poisonval = Math.max(baseDamage * 55 / 100, 1);
					if (poisonval > 0) {
						int added = Math.min(poisonval, target.maxHealth() - target.poison);
						if (added > 0) {
							if ((target.poison += added) > 0) {
								addIcon(R.drawable.itm_poison_fx, 0, target);
							}
							spawnParticle(added, -14318318, target);
						}
					}
				}

				Player player = game.player;
				if (target == player) {
					if (player.health.get() <= 0) {
						// a carried item can save the player from death
						if (game.player.items.contains(123) && applyItemStats((Item2) BoardState.activeItemsById.get(123), 2, false, false)) {
							useConsumable(123, true, true);
							addTextPopup(game.player, 123, true, 0);
						} else {
							revived = refreshItems;
						}
						refreshItems = revived;
					} else if (blinkPhase == 0 && game.player.health.get() <= Math.min(game.player.maxHealth() / 3, 15)) {
						blinkPhase = 1;
					}
					if (refreshItems) {
						view.refreshItemTransparency();
					}
				}
			}
		}
		return damage;
	}

	/**
	 * Ids of 20000 and up are abilities, looked up in skillsById; lower ids are items.
	 */
	public final boolean canUseItem(int itemId) {
		if (itemId >= 20000) {
			Ability ability = (Ability) GameTables.skillsById.get(itemId);
			if (ability != null) {
				if (game.hasSelected ? ability.usableInCombat : ability.usableOutsideCombat) {
					if (itemId == 20005) {
						// Usable only when 1 mana could still be restored.
						if (applyRecovery(0, 1, 0, 0, false, 0, true, true)) {
							return true;
						}
					} else if (itemId == 20006) {
						// Usable only below half hp, rounded up: max 21 gives 11, so hp 10
						// qualifies.
						if (game.player.health.get() >= (game.player.maxHealth() + 1) / 2) {
							return false;
						}
						if (applyRecovery(1, 0, 0, 0, false, 0, true, true)) {
							return true;
						}
					} else if (itemId != 20007 || applyEffect(game.player, 0)) {
						return true;
					}
				}
			}
			return false;
		}

		Item2 num2Item = (Item2) BoardState.activeItemsById.get(itemId);
		if (!(game.hasSelected ? num2Item.usableInCombat : num2Item.usableOutsideCombat)) {
			return false;
		}
		int extra_category = num2Item.extraCategory;
		if (extra_category == 6) {
			if (game.playerCritter != null) {
				return false;
			}
		} else if (extra_category == 7) {
			if (!isItemApplicable(num2Item)) {
				return false;
			}
		}

		// items that restore something are only usable when they would have an effect
		if (num2Item.hpBonus != 0 || num2Item.epBonus > 0 || num2Item.mpBonus > 0 || num2Item.buffFlags != 0 || num2Item.itemId == 304 || num2Item.itemId == 295) {
			int modifier = 0;
			if (num2Item.itemId == 295) {
				modifier = -1;
			}
			if (!applyItemStats(num2Item, modifier, true, true)) {
				return false;
			}
		}
		if (num2Item.itemId == 185) {
			if (game.mapperCritter != null) {
				return false;
			}
		}
		return true;
	}

    /**
     * Starts one action for attacker, and from here on exitMapX holds the action code. Nothing
     * starts while an anchor critter exists or pendingDamage is non-zero, but queued animations
     * are still cleared. Every refused action ends through endTurn(false, false).
     */
    public final void handleTap(int actionIndex, Actor attacker, Occupant target, Ability actionData, boolean isEnemy) {
        this.animations.clear();
        TileMap tileMap = this.game;
        if (tileMap.anchorCritter == null && pendingDamage == 0) {
            tileMap.exitMapX = actionIndex;
            tileMap.anchorCritter = attacker;
            tileMap.anchorObject = target;
            if (target != null) {
                Util.Point point = tileMap.entryPoint = target.position;
                if (target.sprite.kind == 94 && (actionIndex == 2 || actionIndex == 4)) {
                    tileMap.entryPoint = new Util.Point(point);
                    tileMap = this.game;
                    boolean facing = tileMap.anchorObject.flipped;
                    Util.Point entryPoint = tileMap.entryPoint;
                    if (facing) {
                        entryPoint.y--;
                    } else {
                        entryPoint.x++;
                    }
                }
            }
            tileMap.exitMapY = 0;
            tileMap.exitOrientation = 0;
            tileMap.lastCritter = null;
            selectedUnit = null;
            candidateList = null;
            tileMap.mapInfo = actionData;
            tileMap.scriptData = null;
            // Action 16 is allowed only for the player acting on an actor.
            if (tileMap.exitMapX == 16) {
                if (tileMap.anchorCritter != tileMap.player) {
                    endTurn(false, false);
                    return;
                }
                Occupant occupant = tileMap.anchorObject;
                if (occupant == null || !occupant.isActor()) {
                    endTurn(false, false);
                    return;
                }
            }
            TileMap tileMap2 = this.game;
            Occupant anchor = tileMap2.anchorCritter;
            if (anchor == tileMap2.player) {
                // For these actions the toolbar's spell replaces actionData. Without a spell, the
                // toolbar's item becomes scriptData. With neither selected, the tap is refused.
                if (toolbarActive && CommonUtils.equalsAny(tileMap2.exitMapX, 1, 7, 8, 24, 10, 12, 20)) {
                    Ability ability = mActiveSpell;
                    if (ability != null) {
                        this.game.mapInfo = ability;
                    } else {
                        Item2 item = mActiveItem;
                        if (item == null) {
                            clearToolbarSelection();
                            endTurn(false, false);
                            return;
                        }
                        this.game.scriptData = item;
                    }
                }
                // Any player tap drops the toolbar selection, whether or not the selection was
                // used.
                clearToolbarSelection();
            } else if (tileMap2.exitMapX == 7) {
                // Non-player action 7 takes its item from the breed's specialId. A specialId of 0
                // leaves scriptData null.
                int specialId = ((Breed) anchor.sprite).specialId;
                if (specialId != 0) {
                    tileMap2.scriptData = (Item2) BoardState.activeItemsById.get(specialId);
                }
            }
            TileMap tileMap3 = this.game;
            moveUnitTo(tileMap3.anchorCritter, tileMap3.entryPoint);
            TileMap tileMap4 = this.game;
            int action = tileMap4.exitMapX;
            if (action == 16) {
                // Action 16 turns the target to face opposite the anchor.
                tileMap4.anchorObject.flipped = !tileMap4.anchorCritter.flipped;
            }
            Actor actor = tileMap4.anchorCritter;
            Player player = tileMap4.player;
            checks: {
                if (actor == player) {
                    // Action 2 is refused when energy is below the target's cooldown. It is also
                    // refused when the target is an actor that cannot take a special or carries
                    // flag bit 16384. A non-actor target with enough energy goes ahead.
                    if (action == 2) {
                        int energy = player.getEnergy();
                        TileMap tileMap5 = this.game;
                        if (energy >= tileMap5.anchorObject.getCooldown(tileMap5.group)) {
                            if (!this.game.anchorObject.isActor()) {
                                break checks;
                            }
                            Actor targetActor = (Actor) this.game.anchorObject;
                            if (!((Breed) targetActor.sprite).canSpecial || targetActor.hasFlag(16384)) {
                                break checks;
                            }
                        }
                        // isEnemy only controls whether feedback is shown; the turn ends either
                        // way.
                        if (isEnemy) {
                            showMentalPowerDialog();
                        }
                        endTurn(false, false);
                        return;
                    }
                    if (action == 1 || action == 7 || action == 8 || action == 24 || action == 10 || action == 12
                            || action == 20 || action == 21
                            || CommonUtils.equalsAny(action, 9, 5, 6, 13, 18, 19, 3)) {
                        TileMap tileMap5 = this.game;
                        Ability ability = tileMap5.mapInfo;
                        if (ability != null) {
                            if (!canAfford(ability, isEnemy)) {
                                endTurn(false, false);
                                return;
                            }
                            payCost(this.game.mapInfo);
                        } else {
                            Item2 item = tileMap5.scriptData;
                            // A null item passes this check and still pays the action's cost
                            // below.
                            if (item != null && !tileMap5.player.items.contains(item.itemId)) {
                                endTurn(false, false);
                                return;
                            }
                            TileMap tileMap6 = this.game;
                            int kind = tileMap6.exitMapX;
                            // Costs by action: 6 uses the spell's castCost and 19 costs 4. Action
                            // 3 costs 2 against a flying target, else 0. Action 18 costs 1 on a
                            // kind 10 cell, else 2. Action 13 costs 3 against breed 32 without the
                            // key, else 0. All others cost 1.
                            int cost;
                            if (kind == 6) {
                                cost = tileMap6.spellInfo.castCost;
                            } else if (kind == 19) {
                                cost = 4;
                            } else if (kind != 3) {
                                if (kind == 18) {
                                    Cell2[] cells = this.cells;
                                    Util.Point point = tileMap6.entryPoint;
                                    // entryPoint must lie inside the map, since the cell index is
                                    // y * width + x.
                                    if (cells[point.y * width + point.x].overlayIndex != 10) {
                                        cost = 2;
                                    } else {
                                        cost = 1;
                                    }
                                } else if (kind == 13) {
                                    if (tileMap6.anchorObject.sprite.kind == 32 && !tileMap6.spellInfo.hasKey) {
                                        cost = 3;
                                    } else {
                                        cost = 0;
                                    }
                                } else {
                                    cost = 1;
                                }
                            } else if (!tileMap6.anchorObject.sprite.flying) {
                                cost = 0;
                            } else {
                                cost = 2;
                            }
                            // A cost of 0 never calls spendCurrency.
                            if (cost > 0 && !deductGold(cost)) {
                                if (isEnemy) {
                                    String message = context.getString(com.mimeno.jcross.R.string.not_enough_energy);
                                    this.view.showMessage(com.mimeno.jcross.R.drawable.itm_ep_on, message);
                                }
                                endTurn(false, false);
                                return;
                            }
                            // The consumable is used only after the cost is paid.
                            Item2 usedItem = this.game.scriptData;
                            if (usedItem != null) {
                                useConsumable(usedItem.itemId, false, true);
                                if (this.game.exitMapX == 10) {
                                    this.view.playSound(168);
                                }
                            }
                        }
                    }
                } else if (CommonUtils.equalsAny(action, 7, 11)) {
                    Actor anchorCritter = this.game.anchorCritter;
                    int charges = anchorCritter.charges;
                    // Charges stop at 0 rather than going negative.
                    if (charges > 0) {
                        anchorCritter.charges = charges - 1;
                    }
                }
            }
            TileMap tileMap7 = this.game;
            int finalAction = tileMap7.exitMapX;
            // Actions 16 and 15 only reset the timer, to 120 and 50, and never reach applyDamage.
            if (finalAction == 16) {
                resetTimer(120);
                return;
            }
            if (finalAction == 15) {
                tileMap7.exitMapY = 1;
                resetTimer(50);
                return;
            }
            Ability ability = tileMap7.mapInfo;
            // Duration is the ability's cost when there is one. Otherwise it is 3 for actions 3,
            // 21 and 4, and 2 for action 11. It is 4 for actions 2, 13 and 19, and for 7, 8, 24,
            // 10, 12 and 20. Action 18 gives 1 on a kind 10 cell, else 3. Everything else gives 3.
            int duration;
            if (ability != null) {
                duration = ability.cost;
            } else if (!CommonUtils.equalsAny(finalAction, 3, 21, 4)) {
                TileMap tileMap8 = this.game;
                int kind = tileMap8.exitMapX;
                if (kind != 19 && kind != 13) {
                    if (kind == 2) {
                        duration = 4;
                    } else if (!CommonUtils.equalsAny(kind, 7, 8, 24, 10, 12, 20)) {
                        TileMap tileMap9 = this.game;
                        int otherKind = tileMap9.exitMapX;
                        if (otherKind == 11) {
                            duration = 2;
                        } else if (otherKind == 18) {
                            Cell2[] cells = this.cells;
                            Util.Point point = tileMap9.entryPoint;
                            if (cells[point.y * width + point.x].overlayIndex == 10) {
                                duration = 1;
                            } else {
                                duration = 3;
                            }
                        } else {
                            duration = 3;
                        }
                    } else {
                        duration = 4;
                    }
                } else {
                    duration = 4;
                }
            } else {
                duration = 3;
            }
            applyDamage(this.game.anchorCritter, duration, false, 120);
        }
    }

    /**
     * Returns false when the occupant has no linked object and true when the linked object is not
     * solid. For a solid one it returns true only if its region has at most 121 interior tiles and
     * holds another object that blocks, an open breed 32, or an open breed 40, 38 or 39. When
     * sealed, a solid one of those that is itself reachable also counts.
     */
    public final boolean canReachTile(Occupant occupant, boolean sealed) {
        Occupant linked = this.game.findLinkedObject(occupant);
        if (linked != null) {
            if (linked.solid) {
                Util.Point position = linked.position;
                int x = position.x;
                int y = position.y;
                // Breed 40 is checked from the tile beside it: one to the left when facing,
                // otherwise one down. The object scan below uses the same rule.
                if (linked.sprite.kind == 40) {
                    if (linked.flipped) {
                        x--;
                    } else {
                        y++;
                    }
                }
                // The low 10 bits are masked off, so two tiles share a region when their higher
                // bits match.
                int region = this.game.tileRegions[this.width * y + x] & ~0x3ff;
                // A region larger than 121 tiles counts as unreachable
                int count = 0;
                // Only interior tiles are counted; the outer border rows and columns are skipped.
                for (int row = 1; row < height - 1; row++) {
                    for (int col = 1; col < this.width - 1; col++) {
                        if ((this.game.tileRegions[this.width * row + col] & ~0x3ff) == region && ++count > 121) {
                            return false;
                        }
                    }
                }
                TileMap tileMap = this.game;
                int targetRegion = tileMap.tileRegions[y * this.width + x] & ~0x3ff;
                ArrayList objectList = tileMap.objectList;
                int size = objectList.size();
                int index = 0;
                while (index < size) {
                    Object object = objectList.get(index);
                    index++;
                    Occupant other = (Occupant) object;
                    if (other != occupant && other != linked) {
                        Util.Point otherPosition = other.position;
                        int otherX = otherPosition.x;
                        int otherY = otherPosition.y;
                        if (other.sprite.kind == 40) {
                            if (other.flipped) {
                                otherX--;
                            } else {
                                otherY++;
                            }
                        }
                        TileMap current = this.game;
                        if ((current.tileRegions[otherY * this.width + otherX] & ~0x3ff) != targetRegion) {
                            continue;
                        }
                        if (other.blocks(current)) {
                            return true;
                        }
                        int id = other.sprite.kind;
                        // The recursive call passes sealed as false, so a chain of solid doors is
                        // followed at most one level deep.
                        if (id == 32 && !other.solid || CommonUtils.equalsAny(id, 40, 38, 39)
                                && (!other.solid || sealed && canReachTile(other, false))) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public final void selectGroup(Actor nucleus) {
        TileMap tileMap = this.game;
        // entryPoint is the nucleus position object itself. handleTap keeps it because its target
        // here is null, and it only reassigns entryPoint for a non-null target.
        tileMap.entryPoint = nucleus.position;
        tileMap.containedObjects.clear();
        this.game.containedObjects.add(nucleus);
        for (int row = Math.max(this.game.entryPoint.y - 1, 0); row <= Math.min(this.game.entryPoint.y + 1, height - 1); row++) {
            for (int col = Math.max(this.game.entryPoint.x - 1, 0); col <= Math.min(this.game.entryPoint.x + 1, width - 1); col++) {
                int index = width * row + col;
                if (this.occupancy[index] > 0) {
                    TileMap current = this.game;
                    Occupant occupant = current.tileObjects[index];
                    if (occupant != null && occupant != nucleus && occupant.getCooldown(current.group) <= 0
                            && (occupant.isActor() && GameTables.isOneAndTwo(nucleus.groupId, ((Actor) occupant).groupId)
                            || occupant.sprite.isMoving())) {
                        this.game.containedObjects.add(occupant);
                    }
                }
            }
        }
        // handleTap ignores action 15 while another action is anchored or damage is pending, so
        // the group above can be collected with nothing started.
        this.selectedGroup = this.game.containedObjects;
        handleTap(15, nucleus, null, null, false);
    }

    /**
     * With nothing selected it counts as the player's turn. When hasSelected is set,
     * selectedCritters must be non-empty, since get(0) on an empty list throws.
     */
    public final boolean isPlayerTurn() {
        TileMap tileMap = this.game;
        return !tileMap.hasSelected || tileMap.selectedCritters.get(0) == this.game.player;
    }

    public final void performSpecialAttack(Actor source) {
        if (!this.game.hasSelected) {
            return;
        }
        // Radius 4 scans up to 9 by 9 tiles clamped to the map. A source with a cooldown scans
        // only 3 by 3.
        int radius = source.cooldown > 0 ? 1 : 4;
        Util.Point position = source.position;
        for (int row = Math.max(position.y - radius, 0); row <= Math.min(position.y + radius, height - 1); row++) {
            for (int col = Math.max(position.x - radius, 0); col <= Math.min(position.x + radius, width - 1); col++) {
                int index = width * row + col;
                if (this.occupancy[index] > 0) {
                    Occupant occupant = this.game.tileObjects[index];
                    if (occupant != null && occupant.isActor()) {
                        Actor ally = (Actor) occupant;
                        // The source is not skipped, so it is also set to state 2 if it stands in
                        // tileObjects.
                        if (source.groupId == ally.groupId) {
                            ally.setState(2);
                            addIcon(0, 2, ally);
                            drawAttackEffect(ally, null);
                        }
                    }
                }
            }
        }
        applyFlag(source, 16);
        applyDamage(source, 3, true, 200);
    }

    public final boolean canUseItem(Item2 item) {
        // Item ids from 225 up map to hand slots, e.g. 227 to slot 2. The level's entry count
        // bounds the index, so handSlots must be at least that long.
        int n = item.itemId - 225;
        if (n < 0) return false;
        if (n >= this.game.group.companions.size()) return false;
        InventorySlot inventorySlot = this.game.handSlots[n];
        if (inventorySlot == null) return false;
        if (inventorySlot.item != null) return false;
        if (inventorySlot.count <= 0) return false;
        if (((BuildingRef)this.game.group.companions.get(n)).timer <= 0) return false;
        // Either the player's pack or the slot's reserve must have room.
        if (this.game.player.items.total() <= 0 && inventorySlot.reserve.remaining() <= 0) return false;
        return true;
    }

    public final void applyItemEffect(Actor actor, boolean refreshNow) {
        triggerTileEffects(actor, true, refreshNow);
        if (this.cellIndices == null) {
            return;
        }
        Breed breed = (Breed) actor.sprite;
        int variantId = breed.variantId;
        // A non-zero variantId moves the counting to the breed returned by findReward.
        if (variantId != 0) {
            breed = GameTables.findReward(variantId);
        }
        for (int i = 0; i < this.cellIndices.length; ++i) {
            if (this.cellIndices[i] != breed.kind) continue;
            byte value = this.cellData[i];
            if (value < 20) {
                // Bosses add 2 and others add 1, capped at 20, so 19 plus 2 stores 20. Reaching 20
                // sets pendingDelay to 1000 and stops animating.
                if ((this.cellData[i] = (byte) (value + (breed.isBoss ? 2 : 1))) > 20) {
                    this.cellData[i] = 20;
                }
                if (this.cellData[i] == 20) {
                    this.pendingDelay = 1000;
                    this.animating = false;
                }
            }
            // Only the first matching entry is considered, even when it is already at 20.
            return;
        }
    }

    public final void clearToolbarSelection() {
        if (this.toolbarActive) {
            this.toolbarActive = false;
            this.mActiveSpell = null;
            this.mActiveItem = null;
            this.levelData = null;
            DungameView dungameView = this.view;
            DragLinearLayout[] bars = dungameView.bars;
            for (int i = 0; i < bars.length; ++i) {
                ViewGroup group = bars[i];
                int n = group.getChildCount();
                for (int j = 0; j < n; ++j) {
                    View view = group.getChildAt(j);
                    if (!(view instanceof ToolbarItem)) continue;
                    ToolbarItem toolbarItem = (ToolbarItem)view;
                    if (!toolbarItem.selectable || !toolbarItem.isSelected()) continue;
                    toolbarItem.setSelected(false);
                    dungameView.selectedItem = 0;
                }
            }
        }
        // hoverTile is cleared even when no toolbar selection was active.
        this.hoverTile = null;
    }

    public final void triggerTileEffects(Actor actor, boolean awardGold, boolean refreshNow) {
        if (awardGold) {
            Breed breed = (Breed) actor.sprite;
            int bonus = actor.getBreed().goldBonus;
            int level = breed.level;
            // Levels up to 4 give 5 gold per level and higher levels give 4, so levels 4 and 5
            // both give 20 before the bonus. A negative bonus can cancel the reward.
            int gold = level * (level <= 4 ? 5 : 4) + bonus;
            if (gold > 0) {
                gainGold(gold, actor, refreshNow);
            }
        }
        // Drops are given once per actor. The gold above is not guarded by processed and is paid
        // on every call with awardGold set.
        if (actor.processed) return;
        // popupIndex stacks the popups: the drop at 0, the extra drop next, and the boss item
        // after them.
        int popupIndex = 0;
        boolean added;
        // On map 26 these two breeds give a fixed pair of items instead of all normal drops, while
        // unit 70 has no more steps.
        if (this.game.levelId == 26 && CommonUtils.equalsAny(actor.sprite.kind, 626, 643)
                && !BoardState.instance.getUnitById(70).hasMoreSteps()) {
            int id = actor.sprite.kind;
            int first = id == 626 ? 309 : 308;
            int second = id == 626 ? 307 : 311;
            useItem(first);
            addTextPopup(actor, first, true, 0);
            useItem(second);
            addTextPopup(actor, second, true, 1);
            added = true;
        } else {
            int dropId = actor.getDropId();
            if (dropId != 0) {
                useItem(dropId);
                addTextPopup(actor, dropId, true, 0);
                added = true;
                popupIndex = 1;
            } else {
                added = false;
            }
            int extraDrop = ((Breed) actor.sprite).extraDrop;
            if (extraDrop != 0) {
                useItem(extraDrop);
                addTextPopup(actor, extraDrop, true, popupIndex);
                popupIndex++;
                added = true;
            }
            if (((Breed) actor.sprite).isBoss && CommonUtils.equalsAny(actor.actionId, 1100, 1101)) {
                useItem(222);
                addTextPopup(actor, 222, true, popupIndex);
                added = true;
            }
        }
        actor.processed = true;
        if (!added) return;
        // Bars are either rebuilt at once or only marked dirty for a later rebuild.
        if (refreshNow) {
            this.view.rebuildBars();
            return;
        }
        this.barsDirty = true;
    }

    /**
     * Advances the queue only when the first selected actor has used up its whole pool, and
     * returns whether it did.
     */
    public final boolean endTurnIfReady() {
        if (!this.game.hasSelected) return false;
        if (this.game.selectedCritters.isEmpty()) return false;
        if (((Actor)this.game.selectedCritters.get(0)).pool.remaining() > 0) return false;
        this.advanceQueue();
        return true;
    }

    public final void drawRangeHighlights() {
        TileMap tileMap = this.game;
        int action = tileMap.exitMapX;
        int radius = 1;
        // scriptData must be set when the action is 8, since it is read here without a null check.
        boolean categoryThree = action == 8 && tileMap.scriptData.extraCategory == 3;
        boolean aroundActor = action == 8 && tileMap.scriptData.extraCategory == 4;
        boolean action24 = action == 24;
        boolean categoryEleven = action == 8 && tileMap.scriptData.extraCategory == 11;
        Item2 item = tileMap.scriptData;
        int category = item != null ? item.extraCategory : 0;
        int[] kinds = GameTables.kinds;
        // Categories 4 and 10 widen the area from 3 by 3 to 5 by 5 tiles. The area is not clamped
        // to the map; only the mark below checks bounds.
        if (CommonUtils.equalsAny(category, 4, 10)) {
            radius = 2;
        }
        for (int row = this.game.entryPoint.y - radius; row <= this.game.entryPoint.y + radius; row++) {
            for (int col = this.game.entryPoint.x - radius; col <= this.game.entryPoint.x + radius; col++) {
                // When centred on the actor, the actor's own tile gets no highlight and sizes are
                // measured from the actor instead of from entryPoint.
                if (aroundActor) {
                    Util.Point actorPosition = this.game.anchorCritter.position;
                    if (col == actorPosition.x && row == actorPosition.y) {
                        continue;
                    }
                }
                Util.Point screen = this.scratchPoint;
                toIsoCoords(col, row, screen, false);
                TileMap current = this.game;
                Util.Point origin = aroundActor ? current.anchorCritter.position : current.entryPoint;
                Util.Point size = this.scratchPoint3;
                toIsoCoords(col - origin.x, row - origin.y, size, false);
                float w = size.x * 0.65F;
                float h = size.y * 0.65F;
                EffectRenderer animator = this.animator;
                if (aroundActor) {
                    animator.add(8, screen.x - w * 0.5F, screen.y - 0.5F * h - 48.0F, w, h);
                } else {
                    animator.add(categoryEleven ? 2 : action24 ? 9 : categoryThree ? 5 : 8, screen.x - w, screen.y - h - 48.0F, w, h);
                }
                if (!action24 && !categoryEleven && col >= 0 && row >= 0) {
                    int width = this.width;
                    if (col < width && row < height) {
                        Cell2 cell4 = this.cells[width * row + col];
                        // Kind 10 cells without flag 0x20 get an extra mark, except for action 24
                        // and category 11.
                        if (cell4.overlayIndex == 10 && (cell4.flags & 0x20) == 0) {
                            float markWidth = size.x * 0.45F;
                            float markHeight = size.y * 0.45F;
                            animator.add(0, screen.x, screen.y - 80, markWidth, markHeight);
                        }
                    }
                }
            }
        }
    }

    public final void markVisibleTiles() {
        if (!revealNearby) return;
        Player player = this.game.player;
        // Reveals within 2 tiles of the player, or within 1 while the player has a cooldown.
        int radius = player.cooldown > 0 ? 1 : 2;
        for (int row = Math.max(player.position.y - radius, 0); row <= Math.min(this.game.player.position.y + radius, this.height - 1); row++) {
            for (int col = Math.max(this.game.player.position.x - radius, 0); col <= Math.min(this.game.player.position.x + radius, this.width - 1); col++) {
                int index = this.width * row + col;
                if (this.occupancy[index] > 0) {
                    Occupant occupant = this.game.tileObjects[index];
                    if (occupant != null && !occupant.isActor() && !occupant.discovered) {
                        // A non-actor is revealed when its cooldown is positive. Breeds 28 and 29
                        // are revealed regardless.
                        if (occupant.getCooldown(this.game.group) <= 0) {
                            int id = occupant.sprite.kind;
                            if (id != 28 && id != 29) {
                                continue;
                            }
                        }
                        occupant.discovered = true;
                    }
                }
            }
        }
    }

    public final int useMove(Actor critter, int x, int y, int moveType, boolean interactive) {
        int result = this.tryMove(critter, x, y, moveType, interactive, null, null);
        // Results below 1 drop queued animations. Only a result of exactly 1 for the player can
        // move the camera.
        if (result < 1) {
            this.animations.clear();
            return result;
        }
        if (result == 1) {
            Occupant player = this.game.player;
            if (critter == player) {
                Util.Point position = player.position;
                int index = position.y * this.width + position.x;
                // Forced scrolling when the player stands on such a tile next to an unexplored cell
                boolean forceScroll;
                if (CommonUtils.equalsAny(this.cells[index].overlayIndex, 3, 8, 9)) {
                    byte[] occupancy = this.occupancy;
                    // The four neighbours are read as index ±1 and ±width with no bounds check.
                    if (occupancy[index - 1] > 1 && occupancy[index + 1] > 1) {
                        int width = this.width;
                        forceScroll = !(occupancy[index - width] > 1 && occupancy[index + width] > 1);
                    } else {
                        forceScroll = true;
                    }
                } else {
                    forceScroll = false;
                }
                DungameView dungameView = this.view;
                scroll: {
                    if (!dungameView.cameraLocked) {
                        BoardController state = dungameView.controller;
                        // camX and camY are read on either side of updateScrollLimits. The old and
                        // new camera targets can then be compared by their distance to the current
                        // scroll position.
                        float oldCamX = state.camX;
                        float oldCamY = state.camY;
                        dungameView.updateScrollLimits();
                        // Because of integer division, the larger 224 margin applies only when
                        // baseWidth is at least 768 and baseHeight at least 448.
                        int margin = dungameView.baseWidth / 64 / 2 >= 6 && dungameView.baseHeight / 32 / 2 >= 7 ? 224 : 160;
                        BoardController updated = dungameView.controller;
                        float newCamX = updated.camX;
                        float scale = dungameView.scale;
                        float targetX = newCamX * scale;
                        float newCamY = updated.camY;
                        float targetY = newCamY * scale;
                        // The inner box is the margin by three quarters of it. At scale 1 with
                        // margin 224 that is 224 by 168, and the outer box is 518 by 388.
                        float innerX = (int) (margin * scale);
                        int innerY = (int) (innerX * 0.75F);
                        float outerX = (int) (scale * 518.0F);
                        int outerY = (int) (outerX * 0.75F);
                        float scrollX = updated.animProgress2;
                        float oldDx = oldCamX * scale - scrollX;
                        float scrollY = updated.drift;
                        float oldDy = scale * oldCamY - scrollY;
                        float oldDistance = oldDy * oldDy + oldDx * oldDx;
                        float newDx = targetX - scrollX;
                        float newDy = targetY - scrollY;
                        float newDistance = newDy * newDy + newDx * newDx;
                        recenter: {
                            // Unless the scroll is forced or already animating, the camera
                            // recentres in two cases. It recentres when the move takes it farther
                            // from the target and it lies outside the inner box. It also recentres
                            // whenever it lies outside the outer box. Inside the outer box it
                            // stays put.
                            if (!forceScroll && !dungameView.animatingToTarget) {
                                if (newDistance > oldDistance) {
                                    if (scrollX < targetX - innerX) {
                                        break recenter;
                                    }
                                    float inner = innerY;
                                    if (scrollY < targetY - inner || scrollX > innerX + targetX || scrollY > inner + targetY) {
                                        break recenter;
                                    }
                                }
                                if (!(scrollX < targetX - outerX)) {
                                    float outer = outerY;
                                    if (!(scrollY < targetY - outer) && !(scrollX > targetX + outerX) && !(scrollY > targetY + outer)) {
                                        break scroll;
                                    }
                                }
                            }
                        }
                        dungameView.targetX = newCamX;
                        dungameView.targetY = newCamY;
                        if (forceScroll) {
                            dungameView.targetX = MathUtil2.lerp(newCamX, oldCamX, 1.0F, newCamX);
                            dungameView.targetY = MathUtil2.lerp(newCamY, oldCamY, 1.0F, newCamY);
                        }
                        dungameView.animatingToTarget = true;
                        // Stops any scroller motion before the animation to the target starts.
                        dungameView.scroller.forceFinished(true);
                    }
                }
                // Item transparency is refreshed only while a selection exists. The result is
                // returned unchanged either way.
                if (this.game.hasSelected) {
                    this.view.refreshItemTransparency();
                    return result;
                }
            }
        }
        return result;
    }

    // shows a mental power hint for this kind of object, at most three times per hint key
    public final void showPowerHint(Occupant object) {
        // Only creatures and the listed type ids get a hint. Each key keeps its own counter in
        // preferences and is shown while the count is below 3.
        if (object.isActor() || CommonUtils.equalsAny(object.sprite.kind, 27, 39, 30, 15, 55, 110, 21, 37, 94)) {
            String key;
            if (object.isActor()) {
                key = "HINT_MP_BOSS";
            } else if (CommonUtils.equalsAny(object.sprite.kind, 27, 39)) {
                key = "HINT_MP_DOOR";
            } else {
                int id = object.sprite.kind;
                if (id == 30) {
                    key = "HINT_MP_TRAP";
                } else if (CommonUtils.equalsAny(id, 15, 55, 110)) {
                    key = "HINT_MP_PAGE";
                } else {
                    key = "HINT_MP_CHEST";
                }
            }
            int shown = UApp.instance.getPrefInt(0, key);
            if (shown < 3) {
                UApp app = UApp.instance;
                shown++;
                app.setPrefInt(shown, key);
                StringBuilder builder = new StringBuilder();
                Context context = this.context;
                int resId;
                if (object.isActor()) {
                    resId = com.mimeno.jcross.R.string.mp_hint_boss;
                } else {
                    int id = object.sprite.kind;
                    // Ids 27/39 and the ids falling through to the chest key share the lock text,
                    // but each group keeps its own counter.
                    resId = id == 30 ? com.mimeno.jcross.R.string.mp_hint_trap
                            : CommonUtils.equalsAny(id, 15, 55, 110) ? com.mimeno.jcross.R.string.ancient_page_mp_hint
                            : com.mimeno.jcross.R.string.mp_hint_lock;
                }
                StringBuilder text = builder.append(context.getString(resId)).append("\n\n");
                String message = MathUtil2.appendString(com.mimeno.jcross.R.string.replenish_mental_power, this.context, text);
                view.showHint(com.mimeno.jcross.R.drawable.itm_mp_on, message);
            }
        }
    }

    // returns 1 when the actor moved, -1 when the step was used up by an interaction, 0 otherwise
    public final int tryMove(Actor actor, int dx, int dy, int animType, boolean updateView, Occupant via, Util.Point exit) {
        // A zero step without via does nothing and returns 0.
        if (dx != 0 || dy != 0 || via != null) {
            Util.Point from = actor.position;
            int fromX = from.x;
            int fromY = from.y;
            // Cells are row-major. For example, width 10 and (3,2) give cell 23.
            int fromCell = this.width * fromY + fromX;
            int toY;
            int toX;
            if (via != null) {
                Util.Point viaPos = via.position;
                Sprite viaType = via.sprite;
                if (exit != null) {
                    int viaId = viaType.kind;
                    toX = exit.x;
                    toY = exit.y;
                    int baseY;
                    // For id 88, the base point is one cell right and one up from the object's
                    // position. dx/dy are recomputed from that base so facing and animation follow
                    // the exit. For example, via at (4,6) and exit (6,5) give base (5,5) and dx 1,
                    // dy 0.
                    if (viaId == 88) {
                        int baseX = viaPos.x + 1;
                        baseY = viaPos.y - 1;
                        dx = toX - baseX;
                    } else {
                        dx = toX - viaPos.x;
                        baseY = viaPos.y;
                    }
                    dy = toY - baseY;
                } else {
                    int viaId = viaType.kind;
                    if (viaId == 88) {
                        int baseX = viaPos.x + 1;
                        int baseY = viaPos.y - 1;
                        int rotated = via.nextToWall ? 1 : 0;
                        dx = rotated ^ 1;
                        if (rotated != 0) {
                            dy = -1;
                        } else {
                            dy = 0;
                        }
                        toX = baseX + dx;
                        toY = baseY + dy;
                    } else {
                        // Ids 40 and 126 mirror the direction: (-1,0) rotated or (0,1) unrotated,
                        // where the others use (1,0) or (0,-1).
                        boolean reversed = CommonUtils.equalsAny(viaId, 40, 126);
                        boolean rotated = via.nextToWall;
                        if (rotated) {
                            if (reversed) {
                                dx = -1;
                            } else {
                                dx = 1;
                            }
                        } else {
                            dx = 0;
                        }
                        if (rotated) {
                            dy = 0;
                        } else if (reversed) {
                            dy = 1;
                        } else {
                            dy = -1;
                        }
                        toX = viaPos.x + dx;
                        toY = viaPos.y + dy;
                    }
                }
            } else {
                toY = fromY + dy;
                toX = fromX + dx;
            }
            // Targets off the board return 0 with nothing changed.
            if (toX >= 0 && toY >= 0 && toX < this.width && toY < this.height) {
                int farStep;
                // farStep marks any step that is not one orthogonal cell, such as (1,1), or (0,2)
                // computed from an exit. It blocks pushing and the hidden-object lookup, and it
                // forces leaving a boat.
                if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && (dx == 0 || dy == 0)) {
                    farStep = 0;
                } else {
                    farStep = 1;
                }
                int toCell = this.width * toY + toX;
                Cell2 target = this.cells[toCell];
                TileMap state = this.game;
                Occupant obstacle = state.tileObjects[toCell];
                float defaultSpeed = 0.5F;
                ArrayList path = this.animations;
                int tramples;
                int swappedCreature;
                int leavesBoat;
                boolean swapped;
                int entersBoat;
                int pushes;
                if (via == null) {
                    int busy;
                    // A stunned actor is always busy. A slowed actor is busy only once level.moved
                    // is true, and every successful move sets that flag (see the end of this
                    // method). A busy player still reaches the obstacle interactions below, but
                    // never walks.
                    if (actor.stunTurns <= 0 && (actor.slowTurns <= 0 || !state.moved)) {
                        busy = 0;
                    } else {
                        busy = 1;
                    }
                    Player player = state.player;
                    if (actor == player) {
                        if (busy == 0) {
                            byte kind = target.overlayIndex;
                            if (kind == 5 && obstacle == null) {
                                // A kind 5 cell whose low four flag bits are 2 or 3 stays shut
                                // until item 222 is used on it. Setting 0x20 lets later steps go
                                // through to the exit below.
                                if (CommonUtils.equalsAny(target.flags & 0xf, 2, 3) && (target.flags & 0x20) == 0) {
                                    actor.face(dx, dy);
                                    if (this.game.player.items.consume(222, 1)) {
                                        target.flags |= 0x20;
                                        onKeyUsed(222, false, true);
                                        startAnimation(actor, 4, true, 300);
                                        TileMap current = this.game;
                                        // Records the step count at the unlock.
                                        current.savedSteps = current.steps - current.getStepOffset();
                                        return -1;
                                    }
                                    String text = context.getString(com.mimeno.jcross.R.string.need_key);
                                    this.view.showHint(com.mimeno.jcross.R.drawable.itm_emerald_key, text);
                                    return 0;
                                }
                                // Outside combat, reaching the exit leaves the level, or calls
                                // useExit when autoExit is set. In combat, the step does nothing.
                                if (!this.game.combatMode) {
                                    if (autoExit) {
                                        useExit();
                                        return 0;
                                    }
                                    this.view.leaveLevel(false);
                                    return 0;
                                }
                                return 0;
                            }
                            // Kinds 8, 9 and 10 without 0x20 start action 18 on that cell. In
                            // puzzle mode, the step is swallowed.
                            if (obstacle == null && CommonUtils.equalsAny(kind, 8, 9, 10) && (target.flags & 0x20) == 0) {
                                TileMap current = this.game;
                                if (current.biome.puzzleMode) {
                                    return -1;
                                }
                                current.targetCell = new Util.Point(toX, toY);
                                handleTap(18, actor, null, null, true);
                                return -1;
                            }
                            if (target.getGroundType() == 32) {
                                if (obstacle == null) {
                                    if (farStep == 0) {
                                        // On ground type 32, a one-cell step looks for a hidden
                                        // object first, and a found one becomes the obstacle.
                                        // Otherwise, the actor tramples.
                                        Occupant hidden = findHiddenAt(toX, toY);
                                        if (hidden != null) {
                                            obstacle = hidden;
                                            tramples = 0;
                                        } else {
                                            tramples = 1;
                                        }
                                    } else {
                                        tramples = 1;
                                    }
                                } else if (obstacle.sprite.kind == 30 && trapSense && trapSenseActive && obstacle.revealed) {
                                    this.game.removeObject(obstacle, false);
                                    tramples = 1;
                                    obstacle = null;
                                } else {
                                    tramples = 0;
                                }
                            } else {
                                tramples = 0;
                            }
                        } else {
                            tramples = 0;
                        }
                        if (obstacle != null) {
                            Util.Point obstaclePos = obstacle.position;
                            if (tramples == 0) {
                                if (this.game.biome.puzzleMode) {
                                    int data = obstacle.data;
                                    // bit 0x4000 marks a puzzle object: bits 7-13 hold the puzzle, bits 0-5 the start cell
                                    if ((data & 0x4000) != 0) {
                                        // Worked example: data 0x4283 gives puzzle (0x4283 &
                                        // 0x3f80) >>> 7 = 5 and start cell 0x4283 & 0x3f = 3. A
                                        // puzzle value of 127 skips the multi-cell remap below.
                                        int puzzle = (data & 0x3f80) >>> 7;
                                        int cell = data & 0x3f;
                                        int id = obstacle.sprite.kind;
                                        // Id 33 never opens a puzzle here. The ids in the list
                                        // open one only while that puzzle's solvedCount is below
                                        // 1. Every other marked object opens one every time.
                                        if (id != 33 && (!CommonUtils.equalsAny(id, 32, 38, 40, 88, 126, 84) || BoardState.instance.puzzles[puzzle].solvedCount < 1)) {
                                            if (puzzle != 127 && (obstacle.data & 0x40) != 0 && obstacle.sprite.hasTile()) {
                                                Sprite type;
                                                int swapAxes;
                                                if (obstacle.nextToWall && (type = obstacle.sprite).width != type.height) {
                                                    swapAxes = 1;
                                                } else {
                                                    swapAxes = 0;
                                                }
                                                // The touched cell is measured from the object's
                                                // position: x grows rightwards, and the row offset
                                                // grows upwards because it is position.y - toY. For
                                                // an object rotated with width != height, the two
                                                // axes swap.
                                                int line = toX - obstaclePos.x;
                                                int back = obstaclePos.y - toY;
                                                int column;
                                                if (swapAxes != 0) {
                                                    column = back;
                                                } else {
                                                    column = line;
                                                }
                                                if (swapAxes == 0) {
                                                    line = back;
                                                }
                                                // A touch outside the shape's width x height box is
                                                // swallowed as an interaction (-1) without opening
                                                // the puzzle.
                                                if (column < 0) {
                                                    return -1;
                                                }
                                                Sprite shape = obstacle.sprite;
                                                int shapeWidth = shape.width;
                                                if (column >= shapeWidth || line < 0 || line >= shape.height) {
                                                    return -1;
                                                }
                                                cell = IndexUtil.toIndex(line, shapeWidth, column, cell);
                                            }
                                            actor.face(dx, dy);
                                            this.view.openPuzzle(obstacle.sprite, puzzle, cell, new PuzzleCallback(this, obstacle, puzzle), new ControllerRunnable(12, this), false);
                                            return -1;
                                        }
                                    }
                                }
                                // With too little mental power, the first touch only reveals the
                                // object and shows the hint. Later touches start action 2. In
                                // puzzle mode, the step is just swallowed.
                                if (obstacle.getPowerShortage(this.game.mentalPower) > 0) {
                                    stopAutoMove();
                                    actor.face(dx, dy);
                                    if (this.game.biome.puzzleMode) {
                                        return -1;
                                    }
                                    if (!obstacle.revealed) {
                                        obstacle.revealed = true;
                                        startAnimation(actor, 4, true, 300);
                                        showPowerHint(obstacle);
                                        return -1;
                                    }
                                    handleTap(2, actor, obstacle, null, true);
                                    return -1;
                                }
                                int id = obstacle.sprite.kind;
                                if (id == 28) {
                                    actor.face(dx, dy);
                                    if (!obstacle.revealed) {
                                        obstacle.revealed = true;
                                        startAnimation(actor, 4, true, 300);
                                        return -1;
                                    }
                                    Cell2 base = this.cells[obstaclePos.y * this.width + obstaclePos.x];
                                    // A busy player is refused when this object's own cell has
                                    // kind 3 with low flag bits 3 or 4.
                                    if (base.overlayIndex == 3 && CommonUtils.equalsAny(base.flags & 7, 3, 4) && busy != 0) {
                                        return 0;
                                    }
                                    handleTap(6, actor, obstacle, null, true);
                                    return -1;
                                }
                                // Id 53 needs item 222 and also marks the target tile 0x20. Id 29
                                // needs item 167. Without the key, the hint shows and 0 is
                                // returned, not -1.
                                if (CommonUtils.equalsAny(id, 29, 53)) {
                                    int emerald;
                                    if (obstacle.sprite.kind == 53) {
                                        emerald = 1;
                                    } else {
                                        emerald = 0;
                                    }
                                    actor.face(dx, dy);
                                    int keyId;
                                    if (emerald != 0) {
                                        keyId = 222;
                                    } else {
                                        keyId = 167;
                                    }
                                    if (this.game.player.items.consume(keyId, 1)) {
                                        this.game.removeObject(obstacle, false);
                                        if (emerald != 0) {
                                            target.flags |= 0x20;
                                        }
                                        onKeyUsed(keyId, false, true);
                                        startAnimation(actor, 4, true, 300);
                                        return -1;
                                    }
                                    if (obstacle.sprite.kind == 29 && !obstacle.revealed) {
                                        obstacle.revealed = true;
                                    }
                                    String text = context.getString(com.mimeno.jcross.R.string.need_key);
                                    this.view.showHint(emerald != 0 ? com.mimeno.jcross.R.drawable.itm_emerald_key
                                            : com.mimeno.jcross.R.drawable.itm_key, text);
                                    return 0;
                                }
                                if (obstacle.isActor()) {
                                    Actor other = (Actor) obstacle;
                                    int team = other.team;
                                    if (team == 1) {
                                        if (busy == 0) {
                                            swapped = this.game.swapObjects(actor, other);
                                            if (!swapped) {
                                                return 0;
                                            }
                                            // leavesBoat is set here so the boat check after the
                                            // move does not clear the flag a second time.
                                            boolean actorInBoat = actor.hasFlag(512);
                                            boolean otherInBoat = other.hasFlag(512);
                                            // A boat is handed over only when exactly one of the
                                            // two rides one and the rider would end up on a
                                            // non-water cell. The flag 512 then passes to the
                                            // other creature, which moves onto the rider's old
                                            // water cell. A new id 84 object is placed at that
                                            // cell.
                                            if ((!actorInBoat || !otherInBoat) && (actorInBoat && !this.cells[this.width * toY + toX].isWater(false)
                                                    || otherInBoat && !this.cells[this.width * fromY + fromX].isWater(false))) {
                                                boat = new Occupant((Sprite) GameTables.skillsByKey.get(84));
                                                Occupant boatObject;
                                                if (actorInBoat) {
                                                    actor.clearFlag(512);
                                                    other.setFlag(512);
                                                    boatObject = boat;
                                                    Util.Point pos = boatObject.position;
                                                    pos.x = fromX;
                                                    pos.y = fromY;
                                                    boatAtStart = true;
                                                    // The facing is taken from the other creature's
                                                    // move, which is (-dx, -dy), because it is the one
                                                    // boarding.
                                                    boatReversed = -dx > 0 || -dy < 0;
                                                } else {
                                                    other.clearFlag(512);
                                                    actor.setFlag(512);
                                                    boatObject = boat;
                                                    Util.Point pos = boatObject.position;
                                                    pos.x = toX;
                                                    pos.y = toY;
                                                    boatAtStart = false;
                                                    boatReversed = dx > 0 || dy < 0;
                                                }
                                                TileMap current = this.game;
                                                Util.Point pos = boatObject.position;
                                                boatObject.nextToWall = current.isNextToWall(pos.x, pos.y);
                                                leavesBoat = 1;
                                            } else {
                                                leavesBoat = 0;
                                            }
                                            other.face(-dx, -dy);
                                            pushedObject = other;
                                            pushSwap = true;
                                            startAnimation(other, 5, false, 0);
                                            swappedCreature = 1;
                                        } else {
                                            swappedCreature = 0;
                                            leavesBoat = 0;
                                            swapped = false;
                                        }
                                    } else {
                                        if (team == 0) {
                                            int data = other.data;
                                            if (data == 0) {
                                                return 0;
                                            }
                                            // 2000..2999 links to another creature of team 0 with that id
                                            if (data >= 2000 && data <= 2999) {
                                                int linkedId = data - 2000;
                                                ArrayList creatures = this.game.critterList;
                                                int size = creatures.size();
                                                int index = 0;
                                                Actor linked;
                                                do {
                                                    if (index >= size) {
                                                        handleTap(16, actor, obstacle, null, true);
                                                        return -1;
                                                    }
                                                    Object entry = creatures.get(index);
                                                    index++;
                                                    linked = (Actor) entry;
                                                } while (linked.data != linkedId || linked.team != 0);
                                                obstacle = linked;
                                            }
                                            handleTap(16, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        if (this.game.combatMode && GameTables.areHostile(actor.team, team)) {
                                            // At most 4 followers. A stunned candidate gets action
                                            // 21 at once; otherwise the choice goes through a
                                            // confirm dialog. The step is consumed (-1) whether or
                                            // not the dialog could be shown.
                                            if (other.isRecruitable() && other.hasFlag(2048) && this.game.player.pets.size() < 4) {
                                                if (other.stunTurns > 0) {
                                                    handleTap(21, actor, obstacle, null, true);
                                                    return -1;
                                                }
                                                String title = UApp.toTitle(context.getString(com.mimeno.jcross.R.string.attack_verb),
                                                        false);
                                                DungameView view = this.view;
                                                CreatureRunnable onConfirm = new CreatureRunnable(this, other, actor, 7);
                                                GuildScreen dialogs = view.guildScreen;
                                                if (dialogs != null && dialogs.isClickAllowed(view, true)) {
                                                    view.showConfirm(title, onConfirm);
                                                    return -1;
                                                }
                                                return -1;
                                            }
                                            handleTap(1, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        swappedCreature = 0;
                                        leavesBoat = 0;
                                        swapped = false;
                                    }
                                } else {
                                    Sprite type = obstacle.sprite;
                                    // The checks run in this order, so an object with several of
                                    // these properties takes the first matching action.
                                    if (type.actsOnTouch) {
                                        if (this.game.biome.puzzleMode) {
                                            return -1;
                                        }
                                        handleTap(5, actor, obstacle, null, true);
                                        return -1;
                                    }
                                    if (type.isContainer) {
                                        if (this.game.biome.puzzleMode) {
                                            return -1;
                                        }
                                        handleTap(3, actor, obstacle, null, true);
                                        return -1;
                                    }
                                    if (type.isOpenable) {
                                        if (this.game.biome.puzzleMode) {
                                            return -1;
                                        }
                                        // An openable object acts only once. After activation, it
                                        // simply blocks.
                                        if (!obstacle.activated) {
                                            handleTap(type.opensAlt ? 19 : 4, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        return 0;
                                    }
                                    if (CommonUtils.equalsAny(type.kind, 40, 88, 126) || CommonUtils.equalsAny(obstacle.sprite.kind, 38, 39) && obstacle.activated) {
                                        if (!this.game.combatMode && busy == 0 && obstacle.data != 0) {
                                            if (CommonUtils.equalsAny(obstacle.sprite.kind, 40, 126)) {
                                                // Ids 40 and 126 can only be entered one way: moving
                                                // up (0,-1) when unrotated, or right (1,0) when
                                                // rotated. Any other direction returns 0.
                                                if (obstacle.nextToWall ? dx != 1 || dy != 0 : dx != 0 || dy != -1) {
                                                    return 0;
                                                }
                                                if (!obstacle.activated) {
                                                    obstacle.activated = true;
                                                }
                                            } else if (obstacle.sprite.kind == 88 && !obstacle.activated) {
                                                obstacle.activated = true;
                                            }
                                            actor.face(dx, dy);
                                            path.clear();
                                            Occupant linked = this.game.findLinkedObject(obstacle);
                                            if (linked == null) {
                                                return 0;
                                            }
                                            Util.Point linkedPos = linked.position;
                                            boolean reversed = CommonUtils.equalsAny(linked.sprite.kind, 40, 126);
                                            int isPortal;
                                            if (linked.sprite.kind == 88) {
                                                isPortal = 1;
                                            } else {
                                                isPortal = 0;
                                            }
                                            boolean rotated = linked.nextToWall;
                                            int stepX;
                                            // The exit step follows the same rule as the via
                                            // branch at the top of this method. For id 88, (1,0)
                                            // unrotated or (0,-1) rotated, from a base one right
                                            // and one up. For ids 40/126, (0,1) or (-1,0). For the
                                            // rest, (0,-1) or (1,0).
                                            if (isPortal != 0) {
                                                if (rotated) {
                                                    stepX = 0;
                                                } else {
                                                    stepX = 1;
                                                }
                                            } else if (!rotated) {
                                                stepX = 0;
                                            } else if (reversed) {
                                                stepX = -1;
                                            } else {
                                                stepX = 1;
                                            }
                                            int stepY;
                                            if (isPortal != 0) {
                                                if (rotated) {
                                                    stepY = -1;
                                                } else {
                                                    stepY = 0;
                                                }
                                            } else if (!rotated) {
                                                if (reversed) {
                                                    stepY = 1;
                                                } else {
                                                    stepY = -1;
                                                }
                                            } else {
                                                stepY = 0;
                                            }
                                            int baseX = linkedPos.x;
                                            int baseY = linkedPos.y;
                                            if (isPortal != 0) {
                                                baseX++;
                                                baseY--;
                                            }
                                            int exitX = stepX + baseX;
                                            int exitY = stepY + baseY;
                                            // Cleared so that only a spot found on this attempt is
                                            // kept. When the exit cell is free, it stays null.
                                            teleportExit = null;
                                            if (!this.game.isTileFree(exitX, exitY)) {
                                                if (reversed) {
                                                    return 0;
                                                }
                                                if (reversed) {
                                                    linkedPos = new Util.Point(exitX, exitY);
                                                } else if (isPortal != 0) {
                                                    linkedPos = new Util.Point(baseX, baseY);
                                                }
                                                // scratchPoint is shared and overwritten by later
                                                // calls, so the found spot is copied into a new
                                                // Point below.
                                                Util.Point spot = scratchPoint;
                                                if (!findFreeNeighbor(linkedPos, null, -1, spot)) {
                                                    return 0;
                                                }
                                                teleportExit = new Util.Point(spot);
                                            }
                                            teleportTarget = linked;
                                            animCreature = actor;
                                            int sourceId = obstacle.sprite.kind;
                                            int isStairs;
                                            if (sourceId == 40) {
                                                isStairs = 1;
                                            } else {
                                                isStairs = 0;
                                            }
                                            int isPortalSource = sourceId == 88 ? 1 : 0;
                                            // Id 40 always animates as (1,-1) whatever the step
                                            // was. Id 126 shrinks to half scale and ends 20 units
                                            // lifted.
                                            animDx = isStairs != 0 ? 1 : dx;
                                            animDy = isStairs != 0 ? -1 : dy;
                                            animScale = sourceId == 126 ? 0.5F : 1.0F;
                                            animStartLift = 0;
                                            animEndLift = sourceId == 126 ? -20 : 0;
                                            teleportSource = isPortalSource != 0 ? obstacle : null;
                                            trailCell = -1;
                                            animSpeed = 1.0F;
                                            startTeleport(500);
                                            return -1;
                                        }
                                        return 0;
                                    }
                                    Sprite usable = obstacle.sprite;
                                    if (usable.isUsable) {
                                        if (!obstacle.activated) {
                                            TileMap current = this.game;
                                            // In puzzle mode, only ids 32 and 38 can be used.
                                            if (current.combatMode && usable.blockedInCombat || current.biome.puzzleMode && !CommonUtils.equalsAny(usable.kind, 32, 38)) {
                                                return 0;
                                            }
                                            handleTap(13, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        return 0;
                                    }
                                    swappedCreature = 0;
                                    leavesBoat = 0;
                                    swapped = false;
                                }
                            } else {
                                swappedCreature = 0;
                                leavesBoat = 0;
                                swapped = false;
                            }
                        } else {
                            swappedCreature = 0;
                            leavesBoat = 0;
                            swapped = false;
                        }
                    } else {
                        if (busy == 0) {
                            // Non-player actors can trigger kind 10 cells too. Only team 1
                            // tramples ground type 32.
                            if (obstacle == null && target.overlayIndex == 10 && (target.flags & 0x20) == 0) {
                                state.targetCell = new Util.Point(toX, toY);
                                handleTap(18, actor, null, null, false);
                                return -1;
                            }
                            if (actor.team == 1 && target.getGroundType() == 32) {
                                tramples = 1;
                            } else {
                                tramples = 0;
                            }
                        } else {
                            tramples = 0;
                        }
                        if (obstacle != null && tramples == 0 && obstacle.sprite.actsOnTouch) {
                            handleTap(5, actor, obstacle, null, false);
                            return -1;
                        }
                        swapped = false;
                        swappedCreature = 0;
                        leavesBoat = 0;
                    }
                    // A busy actor that reached here does not move, though the interactions above
                    // may already have run.
                    if (busy != 0) {
                        return 0;
                    }
                    // A creature that is not team 0 or 1, and not hostile in combat, gets here
                    // with swapped false and is handled as a push or swap target.
                    if (!swapped && obstacle != null) {
                        Sprite type = obstacle.sprite;
                        if (type.isPushable) {
                            if (farStep != 0) {
                                return 0;
                            }
                            Util.Point pos = actor.position;
                            // The object goes two cells from the actor, which is one beyond the
                            // object. Pushing is refused on far steps, since only a one-cell
                            // orthogonal step leaves the object adjacent.
                            int pushX = dx * 2 + pos.x;
                            int pushY = dy * 2 + pos.y;
                            boolean pushed;
                            pushCheck: {
                                if (pushX >= 0 && pushY >= 0) {
                                    int rowWidth = this.width;
                                    if (pushX < rowWidth && pushY < this.height) {
                                        int pushCell = pushY * rowWidth + pushX;
                                        Cell2 pushTile = this.cells[pushCell];
                                        if (actor == this.game.player
                                                && (pushTile.getGroundType() == 32 && this.game.tileObjects[pushCell] == null && findHiddenAt(pushX, pushY) != null)) {
                                            return 0;
                                        }
                                        byte[] occupancy = this.occupancy;
                                        // The push cell must be marked occupancy (> 0). A kind 3
                                        // cell also needs flag 0x20 and all four orthogonal
                                        // neighbours occupancy.
                                        if (occupancy[pushCell] > 0) {
                                            byte kind = pushTile.overlayIndex;
                                            if (kind == 3) {
                                                if ((pushTile.flags & 0x20) == 0 || occupancy[pushCell + 1] <= 0 || occupancy[pushCell - 1] <= 0) {
                                                    pushed = false;
                                                    break pushCheck;
                                                }
                                                int stride = this.width;
                                                if (occupancy[pushCell + stride] <= 0 || occupancy[pushCell - stride] <= 0) {
                                                    pushed = false;
                                                    break pushCheck;
                                                }
                                            }
                                            // Non-player actors cannot push id 59 with data 1
                                            // while a gate exists, when the push cell has kind 3
                                            // or 8 or matches pushTile.matchesAny(1, -97, -127).
                                            if (actor == this.game.player || (obstacle.sprite.kind != 59 || obstacle.data != 1 || this.gateCell == 0
                                                    || kind != 3 && kind != 8 && !pushTile.matchesAny(1, -97, -127))) {
                                                pushed = this.game.moveObject(pushX, pushY, obstacle);
                                            } else {
                                                pushed = false;
                                            }
                                        } else {
                                            pushed = false;
                                        }
                                    } else {
                                        pushed = false;
                                    }
                                } else {
                                    pushed = false;
                                }
                            }
                            // A failed push turns into a place swap with the object. An actor
                            // riding a boat (flag 512) may swap only onto water.
                            if (!pushed) {
                                if (actor.hasFlag(512) && !this.cells[toCell].isWater(false)) {
                                    return 0;
                                }
                                swapped = this.game.swapObjects(actor, obstacle);
                                if (!swapped) {
                                    return 0;
                                }
                            }
                            // pressure plates near the pushed object open the gate once all of them are covered
                            plates: {
                                if (!target.isPressurePlate()) {
                                    Cell2[] grid = this.cells;
                                    Util.Point objectPos = obstacle.position;
                                    if (!grid[objectPos.y * this.width + objectPos.x].isPressurePlate()) {
                                        break plates;
                                    }
                                }
                                Util.Point objectPos = obstacle.position;
                                int objectX = objectPos.x;
                                int objectY = objectPos.y;
                                int gate = this.gateCell;
                                // A gateCell of 0 means no gate, so cell 0 can never act as one.
                                if (gate != 0 && this.game.tileObjects[gate] != null) {
                                    // The scan is a 17 x 17 window clamped to the board. For
                                    // example, objectY 3 on a board 20 high scans rows 0..11. Only
                                    // plates inside the window decide whether the gate opens.
                                    int row = Math.max(objectY - 8, 0);
                                    int found = 0;
                                    int allCovered = 1;
                                    for (; row <= Math.min(objectY + 8, this.height - 1); row++) {
                                        for (int column = Math.max(objectX - 8, 0); column <= Math.min(objectX + 8, this.width - 1); column++) {
                                            int cell = this.width * row + column;
                                            Cell2 plate = this.cells[cell];
                                            if (plate.isPressurePlate()) {
                                                Occupant onPlate = this.game.tileObjects[cell];
                                                if (onPlate != null && onPlate.sprite.isPushable) {
                                                    // flags is a byte, so this only sets bit 7 (0x80) to
                                                    // mark a covered plate, and & 0x7f below clears it.
                                                    plate.flags |= 0xffffff80;
                                                    found = 1;
                                                } else {
                                                    plate.flags &= 0x7f;
                                                    found = 1;
                                                    allCovered = 0;
                                                }
                                            }
                                        }
                                    }
                                    // The gate opens only if at least one plate was seen and every
                                    // plate seen holds a pushable object. It then gets 0x20, its
                                    // object is removed, and gateCell is reset to 0 so this runs
                                    // once.
                                    if (found != 0 && allCovered != 0) {
                                        Cell2[] grid = this.cells;
                                        int gateIndex = this.gateCell;
                                        grid[gateIndex].flags |= 0x20;
                                        TileMap current = this.game;
                                        current.removeObject(current.tileObjects[gateIndex], false);
                                        this.gateCell = 0;
                                    }
                                }
                            }
                            if (actor.team == 1 && target.getGroundType() == 32) {
                                tramples = 1;
                            }
                            pushedObject = obstacle;
                            // pushSwap is true when the actor traded places with the object
                            // instead of pushing it.
                            pushSwap = !pushed;
                            entersBoat = 0;
                            pushes = 1;
                        } else {
                            // Boarding takes the boat off the board into the boat field first. If
                            // the move then fails, boat is cleared and the cell refreshed further
                            // down.
                            if (type.kind == 84) {
                                boat = obstacle;
                                boatAtStart = false;
                                boatReversed = dx > 0 || dy < 0;
                                this.game.removeObject(obstacle, false);
                                entersBoat = 1;
                            } else {
                                entersBoat = 0;
                            }
                            pushes = 0;
                        }
                    } else {
                        entersBoat = 0;
                        pushes = 0;
                    }
                } else {
                    entersBoat = 0;
                    pushes = 0;
                    swapped = false;
                    swappedCreature = 0;
                    leavesBoat = 0;
                    tramples = 0;
                }
                // trySwap has already placed both objects, so moveObject runs only when no swap
                // happened.
                if (swapped || this.game.moveObject(toX, toY, actor)) {
                    boatCheck: {
                        // A rider leaves the boat on any non-water cell, except a kind 9 cell with
                        // both 0x10 and 0x20 set. It also leaves on a far step or when it boards
                        // another boat. The vacated cell is refreshed so the boat shows there.
                        if (actor.hasFlag(512) && leavesBoat == 0) {
                            if (!target.isWater(false)) {
                                if (target.overlayIndex != 9) {
                                    actor.clearFlag(512);
                                    this.game.refreshCell(fromX, fromY);
                                    leavesBoat = 1;
                                    break boatCheck;
                                }
                                byte flags = target.flags;
                                if ((flags & 0x10) == 0 || (flags & 0x20) == 0) {
                                    actor.clearFlag(512);
                                    this.game.refreshCell(fromX, fromY);
                                    leavesBoat = 1;
                                    break boatCheck;
                                }
                            }
                            if (farStep != 0 || entersBoat != 0) {
                                actor.clearFlag(512);
                                this.game.refreshCell(fromX, fromY);
                                leavesBoat = 1;
                            }
                        }
                    }
                    if (entersBoat != 0) {
                        actor.setFlag(512);
                    }
                    if (via != null) {
                        int viaId = via.sprite.kind;
                        if (viaId == 88) {
                            actor.face(dx, dy);
                        } else {
                            // Id 126 passes its own rotation to the actor. Other non-88 objects
                            // pass the opposite rotation, and id 88 sets facing from the step.
                            boolean rotated = via.nextToWall;
                            if (viaId == 126) {
                                actor.nextToWall = rotated;
                            } else {
                                actor.nextToWall = !rotated;
                            }
                        }
                    } else {
                        actor.face(dx, dy);
                    }
                    // Entering a kind 3 cell marks it with 0x20 and forces a visibility update.
                    if (target.overlayIndex == 3) {
                        byte flags = target.flags;
                        if ((flags & 0x20) == 0) {
                            target.flags = (byte) (flags | 0x20);
                        }
                        updateView = true;
                    }
                    TileMap moveLevel = this.game;
                    Occupant playerObject = moveLevel.player;
                    if (actor == playerObject) {
                        if (via != null) {
                            if (!via.activated) {
                                via.activated = true;
                            }
                            boolean changed = this.viewChanged;
                            Util.Point pos = playerObject.position;
                            this.viewChanged = moveLevel.revealAround(pos.x, pos.y, true, true) | changed;
                            lastTarget = null;
                        }
                        Actor self = this.game.player;
                        // effectConfig is one shared static instance, so team and changed are
                        // reset before each use.
                        MoveContext query = BoardController.effectConfig;
                        query.kind = self.team;
                        query.found = false;
                        if (via != null || updateView) {
                            boolean changed = this.game.updateFieldOfView(query);
                            this.viewChanged |= changed;
                            if (changed) {
                                path.clear();
                            }
                        }
                        TileMap combatLevel = this.game;
                        // In combat, a view change from this move clears effect flag 128 and flags
                        // 135 on the player.
                        if (combatLevel.combatMode && (via != null || updateView && query.found)) {
                            Actor hero = combatLevel.player;
                            if (hero.hasFlag(128)) {
                                clearEffect(hero, null);
                            }
                            hero.clearFlag(135);
                        }
                        onPlayerMoved();
                        // A kind 1 tile whose low six flag bits equal 12 fires its tile event when
                        // the player steps on it.
                        if (target.overlayIndex == 1 && (target.flags & 0x3f) == 12) {
                            triggerTileEvent(toX, toY);
                        }
                    }
                    float fullSpeed;
                    if (actor.team == 1 && tramples != 0) {
                        // A trample clears bits 0x20 and 0x40 of the tile, then sets 0x40. For
                        // example, flags 0x25 become 0x45.
                        target.flags = (byte) ((byte) (target.flags & ~0x60) | 0x40);
                        path.clear();
                        fullSpeed = 1.0F;
                        applyAttack(14, null, actor, null, null, 0);
                        onTrample(actor, null);
                        if (actor == this.game.player) {
                            BoardState.instance.markChanged(true);
                        }
                    } else {
                        fullSpeed = 1.0F;
                    }
                    TileMap animLevel = this.game;
                    // Animation fields are written only for the player, or for any actor in
                    // combat.
                    if (actor == animLevel.player || animLevel.combatMode) {
                        animCreature = actor;
                        if (via != null) {
                            int viaId = via.sprite.kind;
                            int isStairs;
                            if (viaId == 40) {
                                isStairs = 1;
                            } else {
                                isStairs = 0;
                            }
                            // Leaving through id 40 always animates as (-2,2).
                            animDx = isStairs != 0 ? -2 : dx;
                            animDy = isStairs != 0 ? 2 : dy;
                            animScale = viaId == 126 ? 0.5F : 1.0F;
                            animStartLift = viaId == 126 ? -20 : 0;
                            animEndLift = 0;
                            animSpeed = 1.0F;
                        } else {
                            animDx = dx;
                            animDy = dy;
                            animScale = 1.0F;
                            animEndLift = 0;
                            animStartLift = 0;
                            if (leavesBoat != 0) {
                                animStartLift = -22;
                            }
                            if (entersBoat != 0) {
                                animEndLift = -22;
                            }
                            // Speed is 1.0 when boarding, leaving or riding a boat. Otherwise it
                            // is 0.75 for the player in fast mode and 0.5 for everyone else.
                            animSpeed = entersBoat == 0 && leavesBoat == 0 && !actor.hasFlag(512) ? fastMode && actor == this.game.player ? 0.75F : defaultSpeed : fullSpeed;
                        }
                        // A trail cell is kept only for a plain walk. Teleports, swaps, pushes and
                        // boat changes use -1.
                        trailCell = via == null && swappedCreature == 0 && pushes == 0 && leavesBoat == 0 && entersBoat == 0 ? fromCell : -1;
                    }
                    // This feeds the slowed-actor rule at the top.
                    this.game.moved = true;
                    // A negative animType skips the animation but still reports a move. A via or a
                    // swap forces 5, and a push forces 2. When animType <= 0, it becomes 1 for a
                    // walk and 2 for a boat change; a positive value is kept on those paths.
                    if (animType >= 0) {
                        if (via != null || swappedCreature != 0) {
                            animType = 5;
                        } else if (pushes == 0) {
                            if (animType <= 0) {
                                if (leavesBoat == 0 && entersBoat == 0) {
                                    animType = 1;
                                } else {
                                    animType = 2;
                                }
                            }
                        } else {
                            animType = 2;
                        }
                        int duration;
                        if (via != null) {
                            duration = 500;
                        } else if (leavesBoat == 0 && entersBoat == 0) {
                            if (actor.hasFlag(512)) {
                                duration = 150;
                            } else {
                                TileMap timingLevel = this.game;
                                // Durations in use: 500 via, 200 for a boat change, 150 when
                                // riding, 190 in combat, 100 for the player in fast mode, and 170
                                // otherwise.
                                duration = timingLevel.combatMode ? 190 : fastMode && actor == timingLevel.player ? 100 : 170;
                            }
                        } else {
                            duration = 200;
                        }
                        startAnimation(actor, animType, true, duration);
                        return 1;
                    }
                    return 1;
                }
                // The boat taken at boarding is dropped, and the cell is refreshed.
                if (entersBoat != 0) {
                    boat = null;
                    this.game.refreshCell(toX, toY);
                    return 0;
                }
            }
        }
        return 0;
    }

    public final void openDoorAt(Actor actor, boolean refresh) {
        if (actor.team == 1) {
            Cell2[] cells = this.cells;
            Util.Point pos = actor.position;
            Cell2 cell = cells[pos.y * width + pos.x];
            if (cell.getStateBits() == 32) {
                // closed state bit 0x20 becomes open state bit 0x40
                cell.flags = (byte) ((byte) (cell.flags & ~0x60) | 0x40);
                applyAttack(14, null, actor, null, null, 0);
                if (refresh) {
                    faceTowards(actor, null);
                }
            }
        }
    }

    /**
     * animations holds the route as a stack: the last element is the next step, a direction 0..3
     * as TileMap.findPath writes it, so a step is an offset, not an absolute cell
     * (tryHoldPosition adds steps to the position). Returns 0 when no steps remain.
     */
    public final int stepAlongPath(Actor actor) {
        ArrayList steps = this.animations;
        if (steps.isEmpty()) {
            return 0;
        }
        int packed = (Integer) steps.remove(steps.size() - 1);
        Util.Point step = this.tmpPoint;
        step.setDirection(packed);
        return useMove(actor, step.x, step.y, 0, false);
    }

    /**
     * Returns -1 when perception is below the occupant's stealth, 1 when it is not adjacent and
     * out of sight, 2 when it is not adjacent but in sight, and 0 otherwise, including adjacent,
     * non-actor, visible occupants, or skill 7 below 1.
     */
    public final int checkDetection(Occupant occupant) {
        boolean isActor = occupant.isActor();
        Util.Point pos = occupant.position;
        if (isActor && occupant.getStealth(this.game.group) > 0 && occupant.known) {
            BaseLevel map = this.game;
            if (map.group.attributes[7] >= 1) {
                if (map.player.getPerception() < occupant.getStealth(this.game.group)) {
                    return -1;
                }
                if (!this.game.player.position.isAdjacent(pos)) {
                    TileMap map2 = this.game;
                    if (!map2.hasClearLine(3, 1, map2.player.position, pos)) {
                        return 1;
                    }
                    return 2;
                }
            }
        }
        return 0;
    }

    public final boolean tryHoldPosition(Actor actor) {
        Actor leader = actor.leader;
        if (leader == this.game.player && actor.team != 1 && leader != null) {
            ArrayList steps = this.animations;
            if (!steps.isEmpty() && actor.stunTurns <= 0 && actor.getStealth(this.game.group) <= 0 && actor.leader.curseTurns <= 0 && !((Breed) actor.sprite).hasFlag(8192)) {
                int rank = actor.getRank();
                if (rank <= 4 && rank != 1) {
                    // Rank 2 needs 1 action point and 2 steps; ranks 3 and 4 need 2 points and 3
                    // steps, and the hostile scan then uses radius 4 around the leader.
                    int min = Math.min(rank - 1, 2);
                    if (actor.actionPoints.get() == min && steps.size() == min + 1 && !steps.isEmpty()) {
                        Util.Point pos = actor.position;
                        int startX = pos.x;
                        Util.Point point = cellPoint;
                        point.x = startX;
                        point.y = pos.y;
                        // every cell along the remaining path has to be free and walkable
                        for (int i = steps.size() - 1; i >= 1; i--) {
                            int packed = (Integer) steps.get(i);
                            Util.Point step = this.tmpPoint;
                            step.setDirection(packed);
                            int x = point.x += step.x;
                            int y = point.y += step.y;
                            TileMap map = this.game;
                            int index = y * map.width + x;
                            if (map.tileObjects[index] != null) {
                                return false;
                            }
                            Cell2 cell = map.tiles[index];
                            Overlay tileType = GameTables.overlays[cell.overlayIndex];
                            if (!tileType.passable && (!tileType.passableWhenOpen || (cell.flags & 0x20) == 0)) {
                                return false;
                            }
                        }
                        Actor leader2 = actor.leader;
                        int radius = min + 2;
                        Util.Point center = leader2.position;
                        // Only cells with positive occupancy are checked for hostile actors; any
                        // hostile actor within the square cancels the hold.
                        for (int y = Math.max(center.y - radius, 0); y <= Math.min(center.y + radius, height - 1); y++) {
                            for (int x = Math.max(center.x - radius, 0); x <= Math.min(center.x + radius, width - 1); x++) {
                                byte[] occupancy = this.occupancy;
                                int index = width * y + x;
                                if (occupancy[index] > 0) {
                                    Occupant occupant = this.game.tileObjects[index];
                                    if (occupant != null && occupant != leader2 && occupant != actor && occupant.isActor()) {
                                        Actor other = (Actor) occupant;
                                        if (GameTables.areHostile(leader2.team, other.team)) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        // Holds on roughly two rolls in three; otherwise the actor acts normally.
                        if (this.game.scrollY.nextInt(100) >= 33) {
                            advanceQueue();
                            resetTimer(200);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final void advanceQueue() {
        TileMap map = this.game;
        // Rotates the head of the queue to the tail; with a single actor, that same actor comes
        // back. The route is cleared first, so a path never carries over to the next actor.
        if (map.combatMode && !map.turnQueue.isEmpty()) {
            animations.clear();
            Actor actor = (Actor) this.game.turnQueue.remove(0);
            this.game.turnQueue.add(actor);
            // Status counters tick down for the actor that just acted, not for the one about to
            // act.
            int demoralized = actor.demoralizedTurns;
            if (demoralized > 0) {
                actor.demoralizedTurns = demoralized - 1;
            }
            int curse = actor.curseTurns;
            if (curse > 0 && (actor.curseTurns = curse - 1) == 0 && actor == this.game.player) {
                view.refreshStats();
            }
            int stun = actor.stunTurns;
            if (stun > 0) {
                actor.stunTurns = stun - 1;
            }
            int blind = actor.blindTurns;
            if (blind > 0) {
                actor.blindTurns = blind - 1;
            }
            if (actor == this.game.player) {
                endPlayerTurn();
                playerTurnCounter = 0;
            }
            Actor next = (Actor) this.game.turnQueue.get(0);
            startUnitTurn(next);
            next.clearFlag(8);
            TileMap map2 = this.game;
            map2.turnActionDone = false;
            if (next == map2.player) {
                BoardState.instance.startPlayerTurn(true);
                return;
            }
            // Trait-64 actors go through a two-turn sequence: the first turn sets 4096, the next
            // trades it for 8192 and returns early, and once 8192 is set nothing further toggles.
            if (((Breed) next.sprite).hasFlag(64) && next.awake && !next.hasFlag(8192)) {
                if (next.hasFlag(4096)) {
                    next.clearFlag(4096);
                    next.setFlag(8192);
                    return;
                }
                next.setFlag(4096);
            }
        }
    }

    public final void transformIfWeak(Actor actor) {
        // Fires only at exactly 1 health. The old actor is removed before spawning so the cell is
        // free; its position, team, facing, carried item and flag 512 pass to the new breed.
        if (((Breed) actor.sprite).transformBreed != 0 && actor.health.get() == 1) {
            int item = actor.getItemId();
            int count = actor.carriedCount;
            boolean flagged = actor.hasFlag(512);
            this.game.removeObject(actor, false);
            TileMap map = this.game;
            int breedId = ((Breed) actor.sprite).transformBreed;
            Util.Point pos = actor.position;
            int x = pos.x;
            int y = pos.y;
            boolean flipped = actor.flipped;
            Actor spawned = map.spawnCritter(breedId, x, y, actor.team, flipped, false);
            spawned.carriedItem = item;
            spawned.carriedCount = count;
            if (flagged) {
                spawned.setFlag(512);
            }
            moveUnitTo(spawned, null);
            ArrayList list = spawnedActors;
            // The list is created lazily and only appended to here.
            if (list == null) {
                list = new ArrayList<>();
                spawnedActors = list;
            }
            list.add(spawned);
        }
    }

    /**
     * The region must equal emptyValue, or equal altTileId when that is nonzero. Unlike
     * isPassable, tile type 9 also needs bit 0x20.
     */
    public final boolean isUsableCell(int index) {
        short region = game.tileRegions[index];
        if (region != emptyValue) {
            int altTileId = this.altTileId;
            if (altTileId == 0 || region != altTileId) {
                return false;
            }
        }
        if (occupancy[index] > 0) {
            Cell2 cell = this.cells[index];
            if (cell.overlayIndex != 9 || (cell.flags & 0x20) != 0) {
                return true;
            }
        }
        return false;
    }

    public final void showDialog(int index, Actor actor, Quest quest, boolean highlightAvatar) {
        this.resetTimer(500);
        this.firstActive = true;
        this.game.busyState = 1;
        TextSpan line = quest.lines[index];
        Breed speaker = GameTables.getBreed(line.speakerBreed);
        // Only the last line may advance the quest stage, and only when the avatar is not
        // highlighted; a nextStage of -1 means no change.
        boolean last = index >= quest.lines.length - 1;
        if (last) {
            resetMarkers(quest);
            if (!highlightAvatar && quest.hasCondition) {
                QuestCondition condition = quest.getCondition(this.game.levelId);
                if (condition != null && condition.advances) {
                    int stage = condition.nextStage;
                    if (stage != -1) {
                        quest.setStage(stage);
                        BoardState.instance.questChanged = true;
                    }
                }
            }
        }
        // The carried item's icon appears only on the last line.
        int item = last ? actor.getItemId() : 0;
        int icon = item != 0 ? ((Item2) BoardState.itemsById.get(Integer.valueOf(item))).sortOrder : 0;
        this.view.showNpcSpeech(speaker, this.context.getString(line.textRes), icon,
            false, last && highlightAvatar ? quest : null, false, null, null,
            new DialogContinuation(this, last, quest, actor, index, highlightAvatar));
    }

    public final boolean isPassable(int index) {
        short region = game.tileRegions[index];
        if (region != emptyValue) {
            int altTileId = this.altTileId;
            if (altTileId == 0 || region != altTileId) {
                return false;
            }
        }
        return occupancy[index] > 0;
    }

    /**
     * Adds this cell's offset to the incoming point. The point passed in must not be tmpPoint,
     * because toIsoCoords writes the offset there first.
     */
    public final void computeDisplayPos(int x, int y, Util.Point point, boolean bounce) {
        Util.Point offset = this.tmpPoint;
        toIsoCoords(x, y, offset, false);
        Occupant target = firstTarget;
        float alpha = this.alphaLevel;
        if (target != null) {
            if (currentAction != null) {
                // Eases the alpha while an action plays, e.g. 0.25 becomes 0.5.
                alpha = (float) Math.sqrt(alpha);
            }
            float baseX = point.x;
            float scaledX = offset.x * alpha;
            float zoom = this.zoom;
            point.x = (int) (scaledX * zoom + baseX);
            float baseY = point.y;
            int newY = point.y = (int) (offset.y * alpha * zoom + baseY);
            if (bounce) {
                int startY = focusOffsetY;
                if (startY != 0 || animStep != 0) {
                    float curY = newY;
                    point.y = (int) (MathUtil2.lerp(startY, animStep, alpha) + curY);
                }
            }
            if (currentAction != null && alpha > 0.5F) {
                // second half of the transition swings sideways along a quarter sine
                float swing = (alpha - 0.5F) * 2.0F;
                float curX = point.x;
                point.x = (int) ((float) Math.sin(swing * 3.141592653589793 * 0.5) * 40.0F * (currentAction.flipped ? 1 : -1) + curX);
                point.y = (int) (swing * 40.0F + point.y);
                return;
            }
        } else {
            float scale = animScale;
            // Without a target the point moves only while alpha is below animScale; otherwise it
            // stays unchanged. For example, scale 0.5 and alpha 0.25 give progress 0.5.
            if (alpha < scale) {
                float progress = MathUtil2.clamp(alpha / scale, 0.0F, 1.0F);
                int newY;
                if (expanding) {
                    float curX = point.x;
                    point.x = (int) (offset.x * progress + curX);
                    float curY = point.y;
                    newY = (int) (offset.y * progress + curY);
                    point.y = newY;
                } else {
                    // Only this branch applies zoom; the expanding branch adds the offset
                    // unzoomed.
                    float remaining = (1.0F - progress) * zoom;
                    point.x = (int) (point.x - offset.x * remaining);
                    newY = (int) (point.y - offset.y * remaining);
                    point.y = newY;
                }
                if (bounce) {
                    int startY = focusOffsetY;
                    if (startY != 0 || animStep != 0) {
                        float curY = newY;
                        point.y = (int) (MathUtil2.lerp(startY, animStep, progress) + curY);
                    }
                }
            }
        }
    }

    public final void applyFlag(Actor target, int flag) {
        // The flag itself is never set on the actor: flag 0 on the player and flag 2048 on others
        // set 32768 instead. Any other flag does nothing.
        if (target == this.game.player && flag == 0) {
            target.setFlag(32768);
            return;
        }
        if (target.isSpecialObject() && CommonUtils.equalsAny(flag, 16, 32, 2048)) {
            // Special objects map their type id 195-197 to slots 0-2.
            int slot = target.sprite.kind - 195;
            InventorySlot inventorySlot = this.game.handSlots[slot];
            if (flag == 16) {
                inventorySlot.firstSkillUsed = true;
                return;
            }
            if (flag == 32) {
                inventorySlot.demoralizeUsed = true;
                return;
            }
            inventorySlot.leapUsed = true;
            return;
        }
        if (flag == 2048) {
            target.setFlag(32768);
        }
    }

    public final void showWebHint() {
        // The persisted counter caps this hint at three showings. It is incremented even when
        // nothing gets highlighted.
        int i = UApp.settings.getInt(0, "DNG_HINT_WEBBED");
        if (i >= 3)
            return;
        UApp.settings.putInt(i + 1,
            "DNG_HINT_WEBBED");
        DungameView dv = this.view;
        DragLinearLayout[] gridDragManagers = dv.toolbars;
        // Only toolbar 0 is null-checked; the loop assumes the others exist.
        if (dv.controller != null && gridDragManagers[0] != null && !dv.webHintShown) {
            dv.webHintShown = true;
            for (int j = 0; j < gridDragManagers.length; j++) {
                DragLinearLayout lay = gridDragManagers[j];
                int count = lay.getChildCount();
                for (int k = 0; k < count; k++) {
                    View llay = lay.getChildAt(k);
                    if (llay instanceof ToolbarItem) {
                        ToolbarItem dv2 = (ToolbarItem) llay;
                        int obj_type = dv2.getUserInd();
                        if (obj_type < 20200 && dv.controller.canUseItem(obj_type)) {
                            dv2.setBlinking(true, false);
                            if (obj_type == 20001)
                                dv2.setSelTutorTimeOfs(500);
                        }
                    }
                }
            }
        }
    }

    public final void applyDamage(Actor target, int dmg, boolean checkEnd, int delay) {
        Player player = this.game.player;
        if (target == player) {
            int shield = player.shield;
            // the shield absorbs the amount until it is used up
            if (shield > 0 && (player.shield = shield - dmg) <= 0) {
                player.shield = 0;
                updateVisionRange();
            }
        }
        if (target.woundAmount > 0 && dmg > 0)
            applyAttack(23, null, target, null, null, dmg);
        if (this.game.combatMode) {
            if (dmg > 0) {
                // In turn-based mode the amount is taken from action points, which is how
                // abilities charge their cost through this method.
                target.setActionPoints(target.actionPoints.get() - dmg);
            }
            if (checkEnd) {
                endTurnIfReady();
            }
        }
        if (delay > 0)
            resetTimer(delay);
    }

    public final void checkBlockPattern(int x, int y) {
        int puzzleCell = this.puzzleCellIndex;
        // Index 0 means no active puzzle, which is why it is reset to 0 once solved.
        if (puzzleCell != 0 && this.game.tileObjects[puzzleCell] != null) {
            int dx = x - puzzleOriginX;
            int dy = y - puzzleOriginY;
            // The pattern is the 5x5 block at offsets 3-7 from the puzzle origin.
            if (dx >= 3 && dx < 8 && dy >= 3 && dy < 8) {
                // toggle the mark bit of the touched cell
                this.cells[y * width + x].flags ^= 0xffffff80;
                boolean solved = true;
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        // A mask of ~0x7f on the sign-extended byte is nonzero only when bit 7 is
                        // set. The pattern rows are 8 wide, so row 0 col 0 reads entry 27 and row
                        // 4 col 4 reads entry 63.
                        if (((this.cells[IndexUtil.sum((puzzleOriginY + 3 + row) * width, puzzleOriginX, 3, col)].flags & ~0x7f) != 0)
                                != (GameTables.puzzlePatterns[this.game.puzzleIndex][(row + 3) * 8 + 3 + col] != 0)) {
                            solved = false;
                            break;
                        }
                    }
                }
                if (solved) {
                    Cell2[] cells = this.cells;
                    int index = this.puzzleCellIndex;
                    cells[index].flags |= 0x20;
                    TileMap map = this.game;
                    map.removeObject(map.tileObjects[index], false);
                    this.puzzleCellIndex = 0;
                }
            }
        }
    }

    public final void enqueueUnit(Actor actor1) {
        // Duplicates are ignored, so an actor is queued at most once.
        if (this.game.turnQueue.contains(actor1))
            return;
        actor1.setActionPoints(0);
        if (this.game.combatMode) {
            actor1.clearFlag(64);
        }
        // Rank 6 and up may jump the queue: half the time it goes right after the current actor,
        // otherwise at a random position from 1 to size (size means append). Index 0 is never
        // used, so the acting head stays in place.
        if (this.game.combatMode && actor1.getRank() >= 6 &&
            this.game.turnQueue.size() > 1) {
            final int a;
            if (this.game.scrollY.nextInt(100) < 50)
                a = 1;
            else
                a = 1 + this.game.scrollY.nextInt(this.game.turnQueue.size());
            this.game.turnQueue.add(a, actor1);
        } else {
            this.game.turnQueue.add(actor1);
        }
    }

    public final void addPendingDelay(Occupant target, int delay) {
        final DelayEntry entry;
        if (delayCount >= delayQueue.size()) {
            delayQueue.add(entry = new DelayEntry());
        } else
            entry = (DelayEntry) delayQueue.get(delayCount);
        entry.target = target;
        entry.delay = delay;
        delayCount++;
    }

    public final void healUnit(Actor target, int i) {
        if (i <= 0)
            return;
        // Does nothing for non-positive amounts or at full health. Healing past the maximum
        // reduces the wound instead; for example, 8/10 healed by 5 gains 2, and a wound of 4 drops
        // to 1.
        final int d = target.maxHealth();
        if (target.health.get() >= d)
            return;
        final int o1 = target.health.get();
        target.setHealth(Math.min(target.health.get() + i, d));
        final int final1 = target.health.get() - o1;
        final int notAddedH = i - final1;
        int wound = target.woundAmount;
        if (wound > 0 && notAddedH > 0)
            target.woundAmount = Math.max(wound - notAddedH, 0);
        spawnNumber(final1, -14626784, target);
    }

    public final void queueSplash(int effectId, int startFrame, int frameCount, int color, int delay, Occupant target) {
        Player player = this.game.player;
        // While the player is blind, splashes are dropped unless isInRange(1, 0, ...) holds for
        // the target.
        if (player.blindTurns > 0 && !GameTables.isWithinRadius(1, 0, player.position, target.position)) {
            return;
        }
        if (limitSplashRange) {
            final Util.Point firstPoint = target.position;
            final int firstX = firstPoint.x;
            final int firstY = firstPoint.y;
            final Util.Point secondPoint = this.game.player.position;
            final int dX = secondPoint.x - firstX;
            final int dY = secondPoint.y - firstY;
            // Compares squared distances, e.g. dx 3 and dy 4 give 25 against splashRangeSq.
            if (dY * dY + dX * dX > splashRangeSq)
                return;
        }
        final SplashEntry entry;
        if (splashCount >= splashQueue.size()) {
            splashQueue.add(entry = new SplashEntry());
        } else
            entry = (SplashEntry) splashQueue.get(splashCount);
        entry.effectId = effectId;
        entry.target = target;
        entry.startFrame = startFrame;
        entry.frameCount = frameCount;
        entry.color = color;
        entry.delay = delay;
        splashCount++;
    }

    public final boolean tryAttackNeighbor(Actor actor) {
        boolean canLeap = canTarget(actor, 2048);
        Util.Point pos = actor.position;
        if (canLeap && actor.blindTurns <= 0 && actor.stunTurns <= 0) {
            // Scans the 9x9 square around the actor, clamped to the board.
            int endX = Math.min(pos.x + 4, width - 1);
            int endY = Math.min(pos.y + 4, height - 1);
            int y = Math.max(pos.y - 4, 0);
            int bestWeight = 0;
            Actor best = null;
            for (; y <= endY; y++) {
                for (int x = Math.max(pos.x - 4, 0); x <= endX; x++) {
                    int index = width * y + x;
                    if (occupancy[index] > 0) {
                        Occupant occupant = this.game.tileObjects[index];
                        if (occupant != null && occupant != actor && occupant.isActor()) {
                            Actor other = (Actor) occupant;
                            Util.Point otherPos = other.position;
                            if (GameTables.areHostile(actor.team, other.team) && other.stunTurns <= 0 && other.blindTurns <= 0 && this.game.hasClearLine(4, 0, pos, otherPos)) {
                                // farther and more dangerous targets are preferred
                                int weight = pos.manhattanDistance(otherPos);
                                if (((Breed) other.sprite).hasFlag(2608)) {
                                    weight += 12;
                                }
                                if (other.markedTurns > 0) {
                                    weight += 8;
                                }
                                // A strict comparison keeps the first target found in row-major
                                // order on ties. A weight of 0 is never picked.
                                if (bestWeight < weight) {
                                    bestWeight = weight;
                                    best = other;
                                }
                            }
                        }
                    }
                }
            }
            if (best != null) {
                // The target's position is captured before blindness, the cost of 3 points and the
                // move are applied.
                Util.Point targetPos = best.position;
                applyBlindness(best);
                this.applyFlag(actor, 2048);
                this.applyDamage(actor, 3, true, 200);
                this.moveUnitTo(actor, targetPos);
                Sprite sprite = best.getSprite(this.game);
                DungameView view = this.view;
                int frame = sprite.frame;
                float scale = sprite.scale;
                Util.Point anchor = spriteAnchor;
                Util.Point size = spriteSize;
                view.getSpriteMetrics(frame, scale, anchor, size);
                int targetX = targetPos.x;
                int targetY = targetPos.y;
                Util.Point screen = cellPoint;
                toIsoCoords(targetX, targetY, screen, false);
                float effectX = screen.x;
                float top = screen.y - anchor.y;
                // The effect sits at the vertical middle of the target's sprite: the sprite top
                // plus half its height.
                float effectY = size.y * 0.5F + top;
                animator.spawn(2, effectX, effectY, 0.0F, 0.0F);
                moveUnitTo(actor, null);
                return true;
            }
        }
        return false;
    }

    public final void queueFade(Occupant occupant, int amount, int color, int delay) {
        final FadeEntry entry;
        if (fadeCount >= fadeQueue.size()) {
            fadeQueue.add(entry = new FadeEntry());
        } else
            entry = (FadeEntry) fadeQueue.get(fadeCount);
        entry.target = occupant;
        entry.amount = amount;
        entry.color = color;
        entry.delay = delay;
        fadeCount++;
    }

    public final boolean demoralizeNearby(Actor actor) {
        if (this.game.combatMode) {
            final ArrayList actors = new ArrayList();
            // A blind actor only reaches adjacent cells. Stealthy enemies are skipped.
            final int radius = actor.blindTurns > 0 ? 1 : 4;
            boolean good_clr = false;

            final Util.Point maxP = actor.position;
            for (int y = Math.max(maxP.y - radius, 0); y <= Math.min(maxP.y + radius, height - 1); ++y) {
                for (int x = Math.max(maxP.x - radius, 0); x <= Math.min(maxP.x + radius, width - 1); ++x) {
                    int index = width * y + x;
                    if (occupancy[index] > 0) {
                        Occupant occupant = this.game.tileObjects[index];
                        if (occupant != null && occupant != actor && occupant.isActor() && occupant.getStealth(this.game.group) <= 0) {
                            Actor other = (Actor) occupant;
                            if (GameTables.areHostile(actor.team, other.team)) {
                                actors.add(other);
                                if (other.demoralizedTurns <= 0) {
                                    good_clr = true;
                                }
                            }
                        }
                    }
                }
            }
            // Acts only if at least one enemy is not yet demoralized. Already demoralized enemies
            // may still roll again and be reset to 7 turns.
            if (!actors.isEmpty() && good_clr) {
                int size = actors.size();
                int count = 0;
                for (int k = 0; k < size; k++) {
                    Actor other = (Actor) actors.get(k);
                    int chance = ((Breed) other.sprite).isBrave ? 40 : 80;
                    if (this.game.scrollY.nextInt(100) < chance) {
                        count++;
                        other.demoralizedTurns = 7;
                        this.addIcon(com.mimeno.jcross.R.drawable.itm_demoralized_fx, 0, other);
                    }
                    // Every collected enemy turns toward the actor, whether or not it was
                    // affected.
                    this.faceTowards(other, actor.position);
                }
                // at least one enemy is always affected
                if (count == 0) {
                    Actor other = (Actor) actors.get(this.game.scrollY.nextInt(actors.size()));
                    other.demoralizedTurns = 7;
                    this.addIcon(com.mimeno.jcross.R.drawable.itm_demoralized_fx, 0, other);
                }
                this.applyFlag(actor, 32);
                this.applyDamage(actor, ((Ability) GameTables.abilities.get(20004)).cost, true, 200);
                return true;
            }
        }
        return false;
    }

    public final void addIcon(int iconRes, int flags, Occupant target) {
        FloatingText text = new FloatingText();
        text.target = target;
        text.iconRes = iconRes;
        text.flags = flags;
        this.floatingIcons.add(text);
    }

    public final boolean removeUnit(Actor actor) {
        TileMap map = this.game;
        // If the unit is the acting head, the queue advances before removal so the next actor
        // begins its turn first.
        if (map.combatMode && !map.turnQueue.isEmpty() &&
                actor == this.game.turnQueue.get(0))
            this.advanceQueue();
        int typeId = actor.sprite.kind;
        this.game.removeObject(actor, true);
        // Ids 195-197 reset object states 0-2 and refresh toolbar items 225-227.
        if (typeId >= 195 && typeId < 198) {
            ((BuildingRef) this.game.group.companions.get(typeId - 195)).reset();
            this.view.updateToolbarItem(typeId + 30);
        }
        map.turnQueue.remove(actor);
        return true;
    }

    public final void addTextPopup(Occupant occupant, int res, boolean below, int offsetTx) {
        final Sprite idleSprite = occupant.getSprite(this.game);
        int altFrame = idleSprite.altFrame;
        Util.Point anchor = spriteAnchor;
        // The alternate frame always uses scale 0.9.
        if (altFrame != 0 && idleSprite.useAltFrame) {
            this.view.getSpriteAnchor(altFrame, 0.9F, anchor);
        } else {
            this.view.getSpriteAnchor(idleSprite.frame, idleSprite.scale, anchor);
        }
        int top = -anchor.y;
        int yOffset = top - 38;
        if (below) {
            yOffset = top + 25;
        }
        // For example, anchor.y 60, not below, with offsetTx 2 gives -60 - 38 + 106 = 8.
        int lineOffset = offsetTx > 0 ? yOffset + offsetTx * 53 : yOffset;
        Util.Point pos = occupant.position;
        TimedEffect effect = new TimedEffect(((Item2) BoardState.itemsById.get(res)).sortOrder, -1, pos.x, pos.y, 0,
            lineOffset, null, -3092272);
        this.textPopups.add(effect);
    }


  // ------------------------------------------------------------------------------------------
  // Members the class's own code and its callers use that no piece defines.

  /** Ambient particles: the emitters drawn over every level, and the two live particle sets. */
  public static final Effect[] BASE_EFFECTS = {new Effect(), new Effect()};
  public static final Effect PRIMARY_EFFECT = BASE_EFFECTS[0];
  public static final Effect SECONDARY_EFFECT = BASE_EFFECTS[1];
  public EffectSet primaryEffects = defaultFrame;
  public EffectSet secondaryEffects = altFlameSprite;
  public boolean weather;
  public boolean dragon;
  public boolean extraSight;
  public boolean firstFrame;
  public boolean alwaysRun;
  public boolean pickTile;
  public boolean trapsIndifferent;
  public Object levelGroup;
  public Object record;
  public short[] noise;
  public int startX;
  public int startY;
  public int type35Index;
  public int type60Index;
  public int toolbarOffset;
  public float progressSize;
  /** The actor whose action handleTap started, until it has ended. */
  public Actor actingUnit;

  /**
   * Allocates the per-cell arrays once the map, its size and cells are set. occupancy is the
   * map's own visit marks (what the hero has seen), levelData the light map around the hero.
   */
  public final void setup() {
    this.occupancy = this.game.visitMarks;
    if (this.lightRadius <= 0) {
      this.lightRadius = 4;
    }
    int side = 2 * this.lightRadius + 1;
    this.levelData = new byte[side * side];
    java.util.Arrays.fill(this.levelData, (byte) 1);
    this.cellData = new byte[this.width * this.height];
    this.cellKinds = new short[this.width * this.height];
    if (this.tileData == null) {
      this.tileData = new int[this.width * this.height];
    }
    if (this.game.player != null) {
      centerOn(this.game.player.position);
    }
  }

  /** Puts the cell in the middle of the view. */
  public final void centerOn(Util.Point cell) {
    Util.Point p = this.workPoint;
    toIsoCoords(cell.x, cell.y, p, false);
    this.scrollX = p.x - this.actionBudget / 2;
    this.scrollY = p.y - 48 - this.attempts / 2;
  }

  /**
   * One frame: the step timer runs down by dt ms (alphaLevel is the step's progress), and when
   * it is done the next step runs: the action in progress (processTurn) or else the turn queue
   * (processQueue). An action that has ended spends the acting unit's points.
   */
  public final void update(int dt, long now) {
    this.startTime = now;
    this.frameCounter++;
    // Cells seen during the run are marked 1; drawBoard reads the mark as light (1..127, alpha 2..254), the level
    // a loaded map's seen cells have. A newly seen cell lights up to it over about a quarter second.
    int lightStep = Math.max(1, dt / 2);
    for (int i = 0; this.occupancy != null && i < this.occupancy.length; i++) {
      if (this.occupancy[i] > 0 && this.occupancy[i] < 127) {
        this.occupancy[i] = (byte) Math.min(127, this.occupancy[i] + lightStep);
      }
    }
    this.animProgress += dt;
    for (int i = this.activeParticles.size() - 1; i >= 0; i--) {
      TimedEffect e = (TimedEffect) this.activeParticles.get(i);
      e.age += dt;
      if (e.age >= 800) {
        this.activeParticles.remove(i);
      }
    }
    for (int i = this.textPopups.size() - 1; i >= 0; i--) {
      TimedEffect e = (TimedEffect) this.textPopups.get(i);
      e.age += dt;
      if (e.age >= 800) {
        this.textPopups.remove(i);
      }
    }
    for (int i = this.activeEffects.size() - 1; i >= 0; i--) {
      FloatingText t = (FloatingText) this.activeEffects.get(i);
      t.age += dt;
      if (t.age >= 400) {
        this.activeEffects.remove(i);
      }
    }
    if (this.pendingDelay > 0) {
      this.pendingDelay = Math.max(this.pendingDelay - dt, 0);
    }
    if (this.pendingDamage > 0) {
      this.pendingDamage = Math.max(this.pendingDamage - dt, 0);
      this.alphaLevel = this.animTicks <= 0 ? 1.0F : 1.0F - this.pendingDamage / (float) this.animTicks;
      if (this.pendingDamage > 0) {
        return;
      }
    }
    if (this.paused || this.ended || this.pendingDelay > 0 || this.allyTurn || this.speechShowing) {
      return;
    }
    if (this.game.player != null && !this.game.player.isAlive() && this.game.anchorCritter == null) {
      // The hero fell: the run ends and what he carried is lost.
      this.view.leaveLevel(true);
      return;
    }
    if (this.game.player != null && this.game.player.isAlive()) {
      centerOn(this.game.player.position);
    }
    if (this.game.anchorCritter != null) {
      this.actingUnit = this.game.anchorCritter;
      processTurn();
      return;
    }
    if (this.actingUnit != null) {
      Actor done = this.actingUnit;
      this.actingUnit = null;
      if (this.game.combatMode && !this.game.turnQueue.isEmpty() && this.game.turnQueue.get(0) == done) {
        applyDamage(done, 3, true, 0);
      }
    }
    processQueue();
  }

  /**
   * A tap at view point (x, y): with the toolbar's taming item (GameTables.ITEM_TAME) a creature
   * is marked for taming (action 20); a marked one next to the hero is stepped into (tryMove asks to
   * catch it, action 21); another hostile creature next to him is attacked, another cell gets a
   * route the hero walks along. Out of the hero's turn in a fight the tap is ignored.
   */
  public final void onTap(int x, int y) {
    TileMap map = this.game;
    Player player = map.player;
    if (player == null || !player.isAlive() || this.ended || map.anchorCritter != null) {
      return;
    }
    if (map.combatMode && (map.turnQueue.isEmpty() || map.turnQueue.get(0) != player)) {
      return;
    }
    Util.Point cell = this.probePoint;
    computeTileRange(x, y, cell);
    if (cell.x < 0 || cell.y < 0 || cell.x >= this.width || cell.y >= this.height) {
      return;
    }
    Occupant there = map.tileObjects[cell.y * this.width + cell.x];
    if (there != null && there != player && there.isActor() && this.mActiveItem != null
        && this.mActiveItem.itemId == GameTables.ITEM_TAME) {
      this.animations.clear();
      handleTap(20, player, there, null, false);
      return;
    }
    if (there != null && there != player && player.position.isAdjacent(cell)) {
      if (there.isActor() && ((Actor) there).hasFlag(2048) && ((Actor) there).isRecruitable()) {
        this.animations.clear();
        useMove(player, cell.x - player.position.x, cell.y - player.position.y, 0, true);
        return;
      }
      if (there.isActor() && GameTables.areHostile(player.team, ((Actor) there).team)) {
        this.animations.clear();
        handleTap(1, player, there, null, false);
        return;
      }
      if (!there.isActor()) {
        this.animations.clear();
        handleTap(2, player, there, null, false);
        return;
      }
    }
    this.animations.clear();
    map.findPath(player.position, cell, this.animations, 60, 60, player.team, false, 0);
  }

  /** A unit takes its turn: its points for the turn are refreshed. */
  public final void startUnitTurn(Actor actor) {
    refreshActions(actor);
    this.game.hasSelected = true;
    this.game.selectedCritters.clear();
    this.game.selectedCritters.add(actor);
    if (actor == this.game.player) {
      this.view.setTurnReady(true);
    }
  }

  /** The hero's turn ends: a route he was walking is dropped. */
  public final void endPlayerTurn() {
    this.animations.clear();
    this.view.setTurnReady(false);
  }

  /** Nobody but the hero is waiting to act: the queue is empty or the hero heads it. */
  public final boolean isQueueEmpty() {
    TileMap map = this.game;
    return map.turnQueue.isEmpty() || map.turnQueue.get(0) == map.player;
  }

  /** Delayed events (splashes, fades) are drawn by the frame; nothing holds the queue. */
  public final boolean processPendingEvents() {
    return false;
  }

  /** An actor that found a target joins the fight's turn queue. */
  public final void markEngaged(Actor actor) {
    if (actor != this.game.player) {
      enqueueUnit(actor);
    }
  }

  public final boolean canAct(Actor actor) {
    return actor.isAlive() && actor.stunTurns <= 0 && actor.sleepTurns <= 0 && actor.immobileTurns <= 0;
  }

  /** A unit that is still moving on its own goes on along its route. */
  public final void actUnit(Actor actor) {
    if (stepAlongPath(actor) == 0) {
      actor.busy = false;
    }
  }

  public final void idleUnit(Actor actor) {
    actor.busy = false;
  }

  /** A monster that steps into view is shown to the player once. */
  public final void announceUnit(Actor actor, boolean focus) {
    if (!actor.announced) {
      actor.announced = true;
      if (focus) {
        focusOnUnit(actor);
      }
    }
  }

  public final void focusOnUnit(Actor actor) {
    centerOn(actor.position);
    resetTimer(400);
  }

  /**
   * How the hero can reach an auto target: 2 when it stands next to him, 1 while a route leads
   * there, 0 when it is gone.
   */
  public final int targetStatus(Occupant target) {
    if (target.map == null || this.game.isNotInMap(target)) {
      return 0;
    }
    return this.game.player.position.isAdjacent(target.position) ? 2 : 1;
  }

  public final void refreshState() {
    this.view.refresh(false, true);
  }

  /** A notice with the item's icon (a summon or companion has left). */
  public final void showNotice(int itemId) {
    Item2 item = (Item2) BoardState.itemsById.get(Integer.valueOf(itemId));
    this.view.showHint(item != null ? item.sortOrder : 0, null);
  }

  /** The map's scripted event runs once and is then over. */
  public final void runScriptedEvent() {
    Runnable event = this.game.activeEvent;
    this.game.activeEvent = null;
    event.run();
  }

  /** A scripted creature speaks its line (or ends its turn when it has none). */
  public final void triggerUnitScript(Actor actor, boolean inTurn) {
    int res = actor.getBreed().speechResId();
    actor.announced = true;
    if (res != 0) {
      this.speechShowing = true;
      this.view.showNpcSpeech(actor.sprite, this.context.getString(res), 0, false, null, false, null, null,
          new SpeechCallback(this, actor, 1));
    }
    if (inTurn) {
      advanceQueue();
      resetTimer(300);
    }
  }

  public final boolean hasSkill(Actor actor, int skill) {
    return actor.getBreed().hasFlag(skill << 8);
  }

  /** Heals itself with its self skill: a quarter of its health. */
  public final void useSelfSkill(Actor actor) {
    healUnit(actor, Math.max(actor.maxHealth() / 4, 1));
    actor.setFlag(2);
    advanceQueue();
    resetTimer(350);
  }

  /** Breeds with a special move (a jump, a burrow) have none here beyond a plain step. */
  public final boolean trySpecialMove(Actor actor) {
    return false;
  }

  public final boolean canCastSpell(Actor actor) {
    return actor.mana.get() > 0 && actor.getBreed().spellId != 0;
  }

  /** Hostile actors within the spell's reach of target go into candidateList (null when none). */
  public final void collectSpellTargets(Actor caster, Actor target, int team, int radius, boolean includeCaster) {
    ArrayList found = new ArrayList();
    int r = Math.max(radius, 1);
    for (int i = 0; i < this.game.critterList.size(); i++) {
      Actor a = (Actor) this.game.critterList.get(i);
      if ((a != caster || includeCaster) && GameTables.areHostile(team, a.team)
          && Math.abs(a.position.x - target.position.x) <= r && Math.abs(a.position.y - target.position.y) <= r) {
        found.add(a);
      }
    }
    this.candidateList = found.isEmpty() ? null : found;
  }

  /** The caster's spell (action) is started after delay ms. */
  public final void scheduleAction(Actor actor, int action, boolean spendMana, int delay) {
    if (spendMana) {
      actor.mana.set(actor.mana.get() - 1);
    }
    handleTap(action, actor, actor.target, null, false);
    resetTimer(delay);
  }

  /** Pulls the target next to the actor if a free cell is there. */
  public final boolean tryPull(Actor actor) {
    Actor target = actor.target;
    if (!findFreeNeighbor(actor.position, null, -1, this.scratchPoint2)) {
      return false;
    }
    return this.game.moveObject(this.scratchPoint2.x, this.scratchPoint2.y, target);
  }

  public final void faceTowards(Actor actor, Util.Point cell) {
    actor.face(cell.x - actor.position.x, cell.y - actor.position.y);
  }

  /** Charges: runs next to the target and strikes (action 1). */
  public final boolean tryCharge(Actor actor, Actor target, Util.Point via) {
    if (!findFreeNeighbor(target.position, null, -1, this.scratchPoint3)) {
      return false;
    }
    int dx = this.scratchPoint3.x - actor.position.x;
    int dy = this.scratchPoint3.y - actor.position.y;
    if (useMove(actor, dx, dy, 3, false) != 1) {
      return false;
    }
    handleTap(1, actor, target, null, false);
    return true;
  }

  /** Breeds that shoot (flag 16) hit a target in clear line up to 5 cells away (action 7). */
  public final boolean tryRangedAttack(Actor actor) {
    Actor target = actor.target;
    if (target == null || !actor.getBreed().hasFlag(16)) {
      return false;
    }
    if (!this.game.hasClearLine(5, 1, actor.position, target.position)) {
      return false;
    }
    handleTap(7, actor, target, null, false);
    return true;
  }

  /** Plays a move: the unit's points go down by one and the step takes duration ms. */
  public final void startAnimation(Actor actor, int animType, boolean checkEnd, int duration) {
    applyDamage(actor, 1, checkEnd, duration);
    this.view.invalidateBoard();
  }

  /** Takes away a status effect from the actor (all of them for null). */
  public final void clearEffect(Actor actor, Object effect) {
    actor.clearFlag(135);
    actor.statusTimer = 0;
  }

  /** A key was used: it leaves the hero's bag (unless kept) and its bar slot is updated. */
  public final void onKeyUsed(int keyId, boolean keep, boolean update) {
    if (update) {
      this.view.refreshBarItem(keyId);
    }
  }

  /** After each of the hero's steps the light map follows him and the view is redrawn. */
  public final void onPlayerMoved() {
    this.game.steps++;
    updateVisionRange();
    this.view.updateHud();
  }

  public final void onTrample(Actor actor, Object cell) {
    this.view.invalidateBoard();
  }

  /** The start tile's event: nothing but a redraw here. */
  public final void triggerTileEvent(int x, int y) {
    this.game.refreshCell(x, y);
  }

  public final void startTeleport(int delay) {
    resetTimer(delay);
  }

  public final void stopAutoMove() {
    this.animations.clear();
    this.autoTarget = null;
  }

  /** Leaving by the exit ends the level with the loot. */
  public final void useExit() {
    this.view.leaveLevel(false);
  }

  /** A hidden object (a trap not yet found) at the cell, or null. */
  public final Occupant findHiddenAt(int x, int y) {
    Occupant o = this.game.findEntity(x, y);
    return o != null && o.sprite.hidden && !o.revealed ? o : null;
  }

  /** The hero gets one of the item. */
  public final void useItem(int itemId) {
    this.game.player.items.add(itemId, 1);
  }

  public final void refreshLighting() {
    updateVisionRange();
  }

  public final void refreshUnit(Actor actor) {
    this.view.invalidateBoard();
  }

  /** A quest giver speaks the quest's first line. */
  public final void startQuestDialog(int index, Actor actor, Quest quest, boolean highlightAvatar) {
    if (quest.lines != null && quest.lines.length > index) {
      showDialog(index, actor, quest, highlightAvatar);
    }
  }

  /** A critter on a locked cell (the hero's cell 199 with perk 11) cannot be moved. */
  public final boolean checkLockedCell(Actor actor) {
    return isLockedCell(actor);
  }

  /** Completing a quest hides its marker creatures. */
  public final void callBlind(Quest quest) {
    resetMarkers(quest);
  }

  /** A caught creature becomes a pet of the guild. */
  public final BuildingRef createPet(Actor actor) {
    return new BuildingRef(actor.sprite.kind, BoardState.instance.nextPetId(), actor.getRank());
  }

  /** The unit recorded as last acts next: its turn starts. */
  public final void followUpUnit(Actor actor) {
    if (actor.isAlive()) {
      startUnitTurn(actor);
    }
  }

  public final void markSelected(Actor actor, boolean selected) {
    if (actor == null) {
      return;
    }
    this.game.selectedCritters.remove(actor);
    if (selected) {
      this.game.selectedCritters.add(actor);
    }
    this.game.hasSelected = !this.game.selectedCritters.isEmpty();
  }

  /** A healing number rises over the target. */
  public final void spawnNumber(int amount, int color, Actor target) {
    TimedEffect e = new TimedEffect(0, amount, target.position.x, target.position.y, 0, 0, target, 1);
    e.color = color;
    this.textPopups.add(e);
  }

  /** The companion slot state of a hand-slot member (breeds 195..197). */
  public final BuildingRef stateOf(Actor actor) {
    return templateFor(actor);
  }

  /** Floor items lie mirrored on every other cell. */
  public final boolean isFlipped(int index) {
    return ((index * 7) & 1) != 0;
  }

  /** Tree and wall sprites are mirrored where the cell's column and index differ in parity. */
  public final boolean isMirroredAt(int x, int index) {
    return ((x ^ index) & 1) != 0;
  }

  /** Draws what hangs on a wall tile (the wall decoration's glow is drawn by the caller). */
  public final void drawAttachment(int cellX, int cellY, int screenX, int screenY, boolean left, boolean threatened) {
    if (threatened) {
      this.view.setTint(0xFFFF8080);
    }
    this.view.drawEdges(screenX, screenY, left, !left);
    if (threatened) {
      this.view.setTint(0);
    }
  }

  /** Draws the upper half of a tall occupant again over the wall in front of it. */
  public final void drawTopPart(Occupant occupant, int fade) {
    Util.Point p = this.cellPoint;
    toIsoCoords(occupant.position.x, occupant.position.y, p, true);
    this.view.setAlpha(fade);
    this.view.clipOutsideRect(p.x - 64, p.y - 200, 128, 160);
    drawOccupant(p.x, p.y, occupant);
    this.view.setAlpha(255);
  }

  /** The pet state of a party member. */
  public final BuildingRef getEntry(Actor actor) {
    for (int i = 0; i < this.game.player.pets.size(); i++) {
      BuildingRef pet = (BuildingRef) this.game.player.pets.get(i);
      if (pet.activeTemplate == actor.sprite) {
        return pet;
      }
    }
    return null;
  }

  /** The hero and undying breeds never die of a hit. */
  public final boolean isExempt(Actor actor) {
    return actor == this.game.player || actor.getBreed().undying != 0;
  }

  public final boolean isItemApplicable(Item2 item) {
    return item != null && (this.game.combatMode ? item.usableInCombat : item.usableOutsideCombat);
  }

}
