/*
 * Handles automated turns on a grid board. It keeps scratch state for candidate moves, chains,
 * highlights and particle effects. On a given step it may score a sprite as a target, use up the
 * player's active item, end a run early, or replace a piece with the item its owner drops. All the
 * instance methods read and change the shared GameModel.GameState in state. Steps that act end by
 * calling setTimer so the next step waits. Items created by spawnPiece are collected in
 * chainedUnits. The static EffectStyle tables give the particle effects, each tied to a drawable
 * id.
 */
package com.mimeno.jcross.generator;

import android.content.Context;
import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.game.model.Item;
import com.mimeno.jcross.game.model.Progress;
import com.mimeno.jcross.game.model.Quest;
import com.mimeno.jcross.ui.GameActivity;
import com.mimeno.util.Util;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class AutoBattler {
    private final EffectQueue effectQueue = new EffectQueue();
    private EffectQueue.ShadowState fromEffect = new EffectQueue.ShadowState();
    private EffectQueue.ShadowState effectState = new EffectQueue.ShadowState();
    /**
     * These lists are raw ArrayList types, so their element type is not checked; code that reads
     * them must cast to the type it expects.
     */
    private ArrayList floatingTexts = new ArrayList<>();
    private ArrayList highlights = new ArrayList<>();
    private int anchorA = 0;
    private int flashCount = 0;
    private Util.Point aimPoint = new Util.Point();
    private ArrayList candidateMoves = new ArrayList<>();
    private int candidateCount = 0;
    private ArrayList chainedMoves = new ArrayList<>();
    private int chainDepth = 0;
    private ArrayList iconList = new ArrayList<>();
    private int dialogCode;
    private int width;
    private int height;
    private GameData.Cell[] cells;
    private int buffCount;
    private boolean finished;
    private int counter;
    private BoardListener listener;
    private boolean dirty;
    private byte[] cellMarks;
    private short[] cellCounts;
    private int[] cellValues;
    private boolean hintShown;
    private boolean paused;
    private boolean transitioning;
    private boolean hasPendingHighlight;
    private boolean moving;
    private boolean fading;
    private boolean canActivate = false;
    private int anchorC = 0;
    private int anchorD = 0;
    private Context context;

    /**
     * The order of entries matters because a style is picked by its index in this array. The two
     * drop styles (particleDropA and particleDropB) have the same numbers and differ only in
     * drawable and in variant, 4 versus 5. The last entry repeats that pattern with particleDrop
     * and variant 4, but its second float is 1.2F instead of 1.8F. The two rise styles are
     * identical apart from their drawable.
     */
    static final EffectQueue.EffectStyle[] indicatorSprites = new EffectQueue.EffectStyle[]{
            (new EffectQueue.EffectStyle(0, DrawableIds.particleBurst, 15, 4,
                    1.0F,
                    2.0F,
                    25.0F,
                    60.0F,
                    11.0F,
                    9.0F,
                    0.4F,
                    350,
                    240, true, 20.0F, 0.9F, false, 0.0F, 60.0F))
                    .withSize(50, 50).withVariant(1),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleBurst, 15, 4,
                    0.8F,
                    2.0F,
                    25.0F,
                    50.0F,
                    3.0F,
                    4.0F,
                    0.0F,
                    400,
                    240, true, 70.0F, 0.9F, false, 0.0F, 150.0F)),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleDropA, 7, 4,
                    0.8F,
                    1.8F,
                    20.0F,
                    50.0F,
                    17.0F,
                    8.0F,
                    0.9F,
                    130,
                    110, true, 20.0F, 0.99F, false, 0.0F, -80.0F)).withVariant(4),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleDropB, 7, 4,
                    0.8F,
                    1.8F,
                    20.0F,
                    50.0F,
                    17.0F,
                    8.0F,
                    0.9F,
                    130,
                    110, true, 20.0F, 0.99F, false, 0.0F, -80.0F)).withVariant(5),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleRise, 4, 5,
                    1.2F,
                    4.0F,
                    20.0F,
                    50.0F,
                    3.0F,
                    4.0F,
                    0.0F,
                    400, 240,
                    true, 20.0F,
                    0.9F,
                    false, 0.0F, 80.0F)),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleRiseAlt, 4, 5,
                    1.2F,
                    4.0F,
                    20.0F,
                    50.0F,
                    3.0F,
                    4.0F,
                    0.0F,
                    400, 240,
                    true, 20.0F,
                    0.9F,
                    false, 0.0F, 80.0F)),
            (new EffectQueue.EffectStyle(0, DrawableIds.particleDrop, 7, 4,
                    0.8F,
                    1.2F,
                    20.0F,
                    50.0F,
                    17.0F,
                    8.0F,
                    0.9F,
                    130,
                    110, true, 20.0F, 0.99F, false, 0.0F, -80.0F)).withVariant(4)};

    /**
     * Built from a single particleDrop style with extra offsets layered on through withOffsets.
     */
    static final EffectQueue.EffectStyle flashSpriteA =
            (new EffectQueue.EffectStyle(0, DrawableIds.particleDrop, 10, 0, 0.8F, 0.7F, 0.5F,
                    0.5F,
                    8.0F,
                    5.0F,
                    0.0F, 200, 255,
                    true,
                    0.0F, 0.0F, false, -5.0F, -10.0F)).withOffsets(-6.0F, 12.0F, -28.0F, -8.0F
    );
    /**
     * The builder calls return the configured style, so offsets, size and drift are all set before
     * the value is stored in the final field.
     */
    static final EffectQueue.EffectStyle defaultStyle =
            (new EffectQueue.EffectStyle(0, DrawableIds.particleFlash, 5, 0, 3.0F, 0.5F, 35.0F,
                    25.0F,
                    3.0F,
                    3.0F,
                    0.0F, 300, 255,
                    true, 0.0F, 0.9F, true, 5.0F, 0.0F)).withOffsets(-3.0F, 6.0F, -3.0F, -8.0F).withSize(80, 30).withDrift(-10.0F, -3.0F);
    public GameData.BoardState state;
    public float scale;
    public int boardWidth;
    public int boardHeight;
    public float speed;
    public int drawIndex;
    public ArrayList activeSprites = new ArrayList<>();
    int selectedIndex = -1;
    boolean animating;
    ArrayList candidates = new ArrayList<>();
    int retryCount;
    int cellCount;
    long startTime;
    GameData.Tile current;
    /**
     * centerPoint and cellTopLeft are passed to listener.drawLine and their fields are read right
     * afterwards.
     */
    Util.Point cellTopLeft = new Util.Point();
    GameData.Creature currentMob;
    int cooldown;
    boolean hasPendingPattern;
    GameData.Tile cursor;
    float baseScale;
    long animTick;
    /**
     * Shared scratch for screen coordinates and for the free cell found by findFreeNeighbor, so
     * each use overwrites the last.
     */
    Util.Point scratchPoint = new Util.Point();
    Util.Point cursorPoint = new Util.Point();
    float displayScale;
    int waitTicks;
    float moveSpeed;
    int clickRadius;
    float cameraX;
    float cameraY;
    float offsetY;
    int bubbleX;
    Util.Point endPoint = new Util.Point();
    boolean alwaysRun;
    Util.Point anchor = new Util.Point();
    int anchorX;
    int anchorY;
    int moveCounter;
    int cursorIndex;
    boolean isBusy;
    Util.Point delta = new Util.Point();
    float progress;
    String lastHintKey;
    boolean autoMode;
    boolean trapsIndifferent;
    GameData.Tile cursorTarget;
    Util.Point hoverPoint = new Util.Point();
    int bubbleCount;
    boolean fastMode;
    Util.Point centerPoint = new Util.Point();
    GameData.Selection cellRule;
    boolean flagged;
    GameData.Creature focusPiece;
    GameState.ItemDef currentItem;
    ArrayList chainedUnits;
    byte[] cellFlags;
    int firstExit;
    int[] cellIndex;
    byte[] tileFlags;
    boolean blocked;
    boolean autoHint;
    boolean completed;
    GameData.Tile hoverCell;
    boolean dragging;
    /**
     * Starts at -1 instead of the int default of 0, so it does not begin by naming the first
     * index.
     */
    int activeIndex = -1;

    /**
     * Because this field is static, every AutoBattler instance shares the same MoveRecord object.
     */
    private static GameData.BoardState.MoveRecord animationCache = new GameData.BoardState.MoveRecord();
    // Offsets to the four orthogonal neighbours
    private static final Util.Point[] neighborOffsets = new Util.Point[]{
            new Util.Point(-1, 0),
            new Util.Point(0, -1),
            new Util.Point(1, 0),
            new Util.Point(0, 1)};
    boolean started;
    int turnNumber;
    int moveCount;
    GameData.Tile hoverTile;
    GameData.Creature targetCreature;
    GameData.Scheme pendingScheme;
    GameState.ItemDef pendingItem;
    byte[] visibility;
    int visibilityCount;
    GameData.Tile pressedTile;
    float shakeAmount;
    int[] counts;
    Util.Point touchCell;
    byte[] marks;
    float offset;
    int frame;
    private short[] distances;
    private int[] path;
    int pathLength;
    private boolean loaded;
    private boolean scrolling;
    private boolean zooming;
    boolean redraw;
    public int viewX;
    /**
     * Set to 1300 together with fastMode when a pet is caught.
     */
    int cooldown2;
    public int viewY;
    public float zoom;
    boolean moved;
    GameData.Tile dragTile;
    GameData.Tile dropTile;
    ArrayList animations = new ArrayList<>();
    public ArrayList messages = new ArrayList<>();
    private Util.Point tmpPoint = new Util.Point();
    private int timer = 0;
    private int timerLimit = 0;
    private ArrayList pendingMoves = new ArrayList<>();
    private static GameData.BoardState.Config sharedConfig;
    private static final Util.Point[] presetPoints;
    int turnCounter;
    /**
     * When set, the next step moves the goal with a zero delta toward this entity and
     * pendingTargetPoint, then clears both.
     */
    GameData.Tile pendingTarget;
    Util.Point pendingTargetPoint;
    /**
     * Set when the goal is defeated and removed on the following step, so defeat takes two steps:
     * one to schedule, one to remove.
     */
    GameData.Creature pendingRemoval;
    boolean flag;
    private int pendingCount;
    GameState.Session session;
    /**
     * Square grid of (2 * reachRange + 1) squared flags centred on the goal, filled by
     * buildReachMask.
     */
    byte[] reachMask;
    int reachRange;
    boolean turnIdle;
    boolean revealed;
    boolean settled;
    /**
     * Parallel to kindProgress: kindProgress[i] counts progress for the kind id in
     * trackedKinds[i].
     */
    int[] trackedKinds;
    byte[] kindProgress;
    float progressValue;
    float targetValue;
    private byte[] cellFlags2;
    private boolean stopped;
    private boolean locked;
    private boolean busy;
    Util.Point workPoint = new Util.Point();
    Util.Point sparePoint = new Util.Point();
    /**
     * True when movedObject left its cell by swapping places with the mover rather than being
     * pushed forward.
     */
    boolean movedBySwap;
    /**
     * Animation offset for movingObject: the step offset for plain steps, (1, -1) when entering a
     * gate and (-2, 2) when leaving one.
     */
    int animDx;
    int animDy;
    float animSpeed;
    /**
     * Exit tile of a pending linked teleport, set together with movingObject before delayNext
     * defers the jump.
     */
    GameData.Tile teleportTarget;
    /**
     * Stays null unless the cell in front of the exit tile was taken and findFreeSpot supplied
     * another spot.
     */
    Util.Point teleportDest;
    GameData.Creature activeCreature;
    private int pendingSteps;
    GameData.Skill currentSkill;
    byte[] savedVisibility;
    int actionPhase;
    int idleTurns;
    boolean digEnabled;
    boolean digAllowed;
    int[] tileCounts;
    Util.Point lastTouch;
    byte[] explored;
    float dragOffset;
    float dragScale;
    int floodLevel;
    private int[] queue;
    private boolean needsRedraw;
    private boolean initialized;
    private boolean levelDone;
    private boolean levelFailed;
    private boolean restarting;
    boolean quickExit;
    private boolean autoSave;
    public int offsetX;
    GameData.Tile movingObject;
    GameData.Tile movedObject;
    /**
     * Flat index of the start cell for a plain step, or -1 for gate exits, ally swaps, pushes and
     * teleports.
     */
    int animFromIndex = -1;
    private PathSearch.Finder pathFinder = new PathSearch.Finder();
    private ArrayList pendingActions = new ArrayList<>();
    Util.Point touchStart = new Util.Point();
    Util.Point touchCurrent = new Util.Point();
    Util.Point dragAnchor = new Util.Point();
    /**
     * Scratch output of findFreeSpot; it is copied into teleportDest so later searches don't
     * change the destination.
     */
    Util.Point teleportPoint = new Util.Point();
    Util.Point targetPoint = new Util.Point();
    /**
     * Reused by followPath for each unpacked step, so it is overwritten on the next call.
     */
    Util.Point stepPoint = new Util.Point();
    static final EffectQueue.Style[] styles;
    static final EffectQueue.EffectStyle indicatorStyle;
    int stateMode;
    GameData.Tile selectedTile;
    int elapsed;
    private boolean suspended;
    int candidateCount2;
    public GameData.BoardState puzzle;
    private short[] cellCache;
    private boolean animating2;
    private ArrayList queuedEffects = new ArrayList<>();
    Util.Point tempPoint = new Util.Point();

    private static final Util.Point[] scratchPoints;
    float fadeAlpha;
    int cooldownMax;
    private boolean animating3;
    private static GameData.BoardState.Settings settings;
    Util.Point cursorPos;
    GameData.Creature selectedUnit;
    GameData.Creature targetUnit;
    ArrayList targetList;
    boolean usingItem;
    GameData.HintRecord pendingHint;
    /**
     * While nonzero, startAction returns at once and no new action can begin.
     */
    int lockCount;
    private boolean shown;
    boolean pathDirty;
    /**
     * Set to 1 the first time the player's HP falls to the low threshold in dealDamage, and never
     * raised again while it is nonzero.
     */
    int lowHpWarning;
    public GameData.BoardState battle;
    int[] layout;
    /**
     * A cell is only looked up in battle.items when its entry here is greater than zero.
     */
    private byte[] board;
    /**
     * Per-cell flag words; hasFlag tests bit 4096 of them.
     */
    private short[] values;
    private int[] slots;
    int cellSize;
    /**
     * Time in milliseconds of the last run of throttleSave.
     */
    long lastSaveTime;
    String title;
    private boolean tutorial;
    private boolean soundEnabled;
    public int turn;
    /**
     * Number of entries in activeSprites that are in use; entries at this index and beyond are
     * kept for reuse by addSprite.
     */
    public int spriteCount;
    GameData.Tile focusCell;
    private EffectQueue.Entry primaryEffect = new EffectQueue.Entry();
    private EffectQueue.Entry secondaryEffect = new EffectQueue.Entry();
    /**
     * spriteSize, spriteOffset, screenPos and direction are scratch points that drawCell
     * overwrites on every call, so their values only hold until the next call.
     */
    Util.Point spriteSize = new Util.Point();
    Util.Point spriteOffset = new Util.Point();
    Util.Point screenPos = new Util.Point();
    Util.Point direction = new Util.Point();
    /**
     * Shared by every instance; movePlayer sets its force and creature fields in place before each
     * reveal call.
     */
    private static GameData.Level.RevealParams revealParams;
    float animScale;
    GameData.Entity selectedEntity;
    Util.Point selectedCell;
    ArrayList spawned;
    boolean targeting;
    GameData.Ability targetAbility;
    Item targetItem;
    /**
     * Square mask of side 2 * targetRadius + 1 centred on the player, read by isInTargetRange; a
     * cell counts as in range when its byte is 1 or more.
     */
    byte[] targetMask;
    int targetRadius;
    GameData.Entity targetEntity;
    /**
     * When zero, isThreatened always reports false.
     */
    private int threatCheck;
    int turnCount;
    public GameData.Level level;
    boolean autoMove;
    Util.Point moveTarget;
    float fadeTime;
    private GameData.Tile[] cellTiles;
    int stepCount;
    int score;
    private boolean mapChanged;
    String statusText;
    private boolean autoReveal;
    boolean waiting;
    boolean showGrid;
    GameData.Entity hoverEntity;
    public int selection;
    GameData.Entity pressedEntity;
    /**
     * Holds packed relative steps as Integers, read from the last element to the first, so the
     * last element is the first step taken.
     */
    ArrayList pathList = new ArrayList<>();
    private final ParticleSystem particles = new ParticleSystem();
    private int shakeX = 0;
    private int shakeY = 0;
    private static final Util.Point[] cellOffsets;
    int maxCooldown;
    boolean slidingIn;
	private static final Util.Point[] EMPTY_POINTS;
	/**
	 * Spin of the projectile: 120 ticks give 90 degrees for thrown items, 30 degrees for shard
	 * bursts.
	 */
	int rotationTicks;
	/**
	 * Floor sprite per low-nibble variant of type 1 cells.
	 */
	private int[] cellCounts2;
	private static final Util.Point[] DIRECTIONS;
	Util.Point targetCell;
	GameData.HintRecord currentHint;
	int slotCount;
	float scrollX;
	float scrollY;
	public float density;
	private boolean lightChanged;
	long lastTime;
	private boolean lightUpdated;
	String titleText;
	private boolean zoomed;
	private boolean fineSteps;
	boolean slotsHidden;
	private boolean hintRevealed;
	public int viewWidth;
	int popupTime;
	public int viewHeight;
	boolean popupSlide;
	public float viewScale;
	int popupY;
	float popupHeight;
    static final EffectQueue.EffectType[] PARTICLE_TYPES;
    static final EffectQueue.EffectType MAIN_PARTICLE;
    static final EffectQueue.EffectType EXTRA_PARTICLE;
    float animProgress;
    GameData.GameObject focusObject;
    Util.Point focusPoint;
    GameData.Creature lastSpawned;
    /**
     * Raw lists; their element types are fixed only by the code that fills them.
     */
    ArrayList visibleObjects;
    boolean inputLocked;
    GameData.Action pendingAction;
    boolean perk14Unlocked;
    boolean pickTile;
    int[] palette;
    Util.Point touchPoint;
    byte[] shades;
    /**
     * Index of the first object whose def id is 35. The value 0 stands for none seen yet, and
     * initLevel's scan relies on that.
     */
    int firstKind35Index;
    int firstKind60Index;
    int startX;
    int startY;
    String levelKey;
    private boolean particlesEnabled;
    private boolean extraParticlesEnabled;
    private boolean perk12Unlocked;
    boolean cleared;
    int frameCount;
    GameData.GameObject selectedObject;
    GameData.GameObject targetObject;
    private boolean activatable = false;

    // -1: the player can't afford the sprite, 0: not applicable, 1: no path to it, 2: reachable
    private int evaluateMove(GameData.Tile sprite) {
        // The sprite must be usable and have a positive cost against the current document; if
        // either fails, the result is 0 with no further checks.
        if (sprite.isUsable() && sprite.getCost(this.state.document) > 0) {
            if (!sprite.active) {
                return 0;
            } else {
                // When the document's stat 7 is below 1, the result is 0 before energy is looked
                // at. An unaffordable sprite therefore gives 0 here, not -1.
                if (this.state.document.getStat(7) < 1) {
                    return 0;
                }

                if (this.state.player.getEnergy() < sprite.getCost(this.state.document)) {
                    return -1;
                }

                // A sprite on the player's own cell counts as not applicable, not reachable, even
                // when its cost can be paid.
                if (this.state.player.position.sameAs(sprite.position)) {
                    return 0;
                } else {
                    GameData.BoardState st = this.state;
                    // Only a failed canMoveAlong check gives 1. For example, with energy 5, cost
                    // 3, different positions and an open path, the result is 2.
                    if (!st.canMoveAlong(st.player.position, sprite.position, 3, 1)) {
                        return 1;
                    }

                    return 2;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns true only when the type-54 branch spawns a minion and moves to phase 4. In every
     * other case it returns false, even after the item has been consumed and locked. activeItem is
     * dereferenced with no null check, so it must be set whenever the player is the active piece.
     */
    private boolean trySpecialAction(boolean force) {
        GameData.BoardState st = this.state;
        if (st.activePiece != st.player) {
            return false;
        }

        GameData.Tile sprite = st.activeItem;
        if (!(sprite.type.pickable && !sprite.isLocked)) {
            return false;
        }

        // isEnabled is read before isLocked is set below, so whether refresh runs depends on the
        // item's state before it is locked.
        boolean refreshNeeded = sprite.isEnabled(st);

        // A nonzero value grants one unit of that item type and shows floating text for it,
        // passing the caller's force flag through.
        int potionType = this.state.activeItem.getValue();
        if (potionType != 0) {
            this.grantItem(potionType, 1);
            this.addFloatingText(this.state.activeItem, potionType, force, false);
        }

        GameData.BoardState st2 = this.state;
        st2.activeItem.isLocked = true;
        if (refreshNeeded) {
            st2.refresh();
        }

        // nextInt(100) < 50 accepts the values 0 to 49, so the minion spawn is tried on half of
        // the type-54 pickups. applyDelta always runs first, whatever the roll.
        if (this.state.activeItem.type.id == 54) {
            this.applyDelta(0, 8, 0, 0, 0, false, false);
            if (this.state.random.nextInt(100) < 50) {
                GameData.BoardState st3 = this.state;
                this.focusPiece = this.spawnMinion(349, st3.activeItem, st3.player);
                // If spawnMinion returns null, the method returns false with activeItem still set
                // and already locked.
                if (this.focusPiece != null) {
                    GameData.BoardState st4 = this.state;
                    st4.activeItem = null;
                    st4.phase = 4;
                    this.setTimer(350);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every guard must pass before it advances the turn queue and waits 200. Any failed guard
     * returns false and changes nothing.
     */
    private boolean tryCloseRun(GameData.Creature piece) {
        GameData.Creature parent = piece.parent;
        if (parent != this.state.player) {
            return false;
        }

        if (piece.level == 1) {
            return false;
        }

        // The run can end early only while candidates holds at least one entry.
        if (!(parent != null && !this.candidates.isEmpty())) {
            return false;
        }
        else if (piece.health > 0) {
            return false;
        }
        else if (piece.getCost(this.state.document) > 0) {
            return false;
        }
        else if (piece.parent.range > 0) {
            return false;
        }
        else {
            // Speeds above 4 and a speed of exactly 1 are rejected. Speed 2 gives min 1, which
            // needs tag bits of 1 and exactly 2 candidates. Speed 3 or 4 gives min 2, which needs
            // tag bits of 2 and exactly 3 candidates.
            int u = piece.getSpeed();
            if (u > 4 || u == 1) {
                return false;
            }
            else {
                int min = Math.min(u - 1, 2);
                if (piece.getTagBits() == min && this.candidates.size() == min + 1) {
                    if (!this.isPathClear(piece, true)) {
                        return false;
                    }
                    else if (this.hasNearbyMatch(piece.parent, piece, min + 2)) {
                        return false;
                    } else if (this.state.random.nextInt(100) < 33) {
                        return false;
                    } else {
                        this.advanceTurnQueue();
                        this.setTimer(200);
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    // Replaces the piece with the item its owner drops
    private void spawnPiece(GameData.Creature piece) {
        // A spawnItemId of 0 means the owner has nothing to drop, so the piece is left in place.
        if (piece.getOwner().spawnItemId == 0) {
            return;
        }

        GameData.Tile sprite;
        int group;
        int mark;

        // Only status bits equal to 1 lead to a swap. Any other value returns with the piece
        // untouched.
        switch (piece.getStatusBits()) {
            case 1:
                // Group and mark are saved before the piece is removed, then copied onto the new
                // item so it keeps them. Position, team and level are read from the piece when the
                // item is spawned.
                group = piece.getGroup();
                mark = piece.mark;
                this.state.removeObject(piece);
                sprite = this.state.spawnItem(piece.getOwner().spawnItemId, piece.position.x, piece.position.y, piece.team, piece.level);
                sprite.setGroup(group);
                sprite.mark = mark;
                this.showCellLabel(sprite, null);
                // chainedUnits stays null until the first item is spawned here, so any code that
                // reads it must allow for null.
                if (this.chainedUnits == null) {
                    this.chainedUnits = new ArrayList<>();
                }

                this.chainedUnits.add(sprite);
                break;
        }
    }

    /**
     * A tile with a target cell; delay is never set in the constructor, so it starts at 0.
     */
    static class PendingTile {
        int delay;
        GameData.Tile tile;
        int x;
        int y;

        public PendingTile(GameData.Tile tile, int x, int y) {
            this.tile = tile;
            this.x = x;
            this.y = y;
        }
    }

    private static class ActionState {
        GameData.Tile cell;
        int col;
        int rawDeltaX;
        int rawDeltaY;
        int row;
        int rowEnd;
        int count;
		int value;
    }

    /**
     * Advances the current action of the battle through its phases.
     */
    private void advanceState() {
        // The phase is read once up front; branches that change scoreB return right away, so one
        // call never runs two phases.
        int phase = this.state.scoreB;
        String message = null;
        if (phase == 0) {
            int action = this.state.scoreA;
            // Action 16 is an interaction with the creature in activeItem, and the creature's mark
            // picks the outcome. 1002 fails with the owner's text, 1003 gives the owner's text and
            // a reward, 1004 and 1001 give a fixed message and a reward, 1005 and 1006 fail
            // silently, 1000 shows a dialog message, and 1 to 999 name a quest.
            if (action == 16) {
                GameData.Creature creature = (GameData.Creature) this.state.activeItem;
                String placeholder = "...";
                // With hasSelection set, only a dialog is shown and the board is cleared. The text
                // is the unavailable message for marks 1000 and 1001 and "..." for all others, and
                // scoreB stays 0.
                if (this.state.hasSelection) {
                    String text = Util.isOneOf2(creature.mark, 1001, 1000) ? this.context.getString(ResourceIds.npcUnavailable) : placeholder;
                    this.listener.showDialog(creature.definition.iconId, text, 0, null, null, null, null);
                    this.clearBoard(true, false);
                    return;
                }
                // Every branch below assigns msg, reward, quest, page, nextQuest and failed, so
                // the code after the chain reads them without defaults. msg is a string resource
                // id and reward an item id, where 0 means none; a non-zero failed means show a
                // dialog and stop.
                int mark = creature.mark;
                int msg;
                GameState.ChapterEntry quest;
                GameState.CauldronRecipe page;
                GameState.ChapterEntry nextQuest;
                int reward;
                int failed;
                if (mark != 1002) {
                    if (mark == 1003) {
                        msg = creature.getOwner().nameRes;
                        reward = creature.getValue();
                        quest = null;
                        page = null;
                        nextQuest = null;
                        failed = 0;
                    } else if (mark == 1004) {
                        msg = ResourceIds.npcBackgroundMessage;
                        reward = creature.getValue();
                        quest = null;
                        page = null;
                        nextQuest = null;
                        failed = 0;
                    } else if (mark != 1001) {
                        if (Util.isOneOf2(mark, 1005, 1006)) {
                            quest = null;
                            page = null;
                            nextQuest = null;
                            msg = 0;
                            reward = 0;
                            failed = 1;
                        } else if (mark == 1000) {
                            msg = ResourceIds.npcDialogMessage;
                            quest = null;
                            page = null;
                            nextQuest = null;
                            reward = 0;
                            failed = 0;
                        } else if (mark > 0 && mark < 1000 && (quest = GameState.instance.findQuest(mark)) != null) {
                            // A usable quest is offered here; if canUse is false the else branch
                            // tries tryBuy instead.
                            if (quest.canUse(0, this.state.profile)) {
                                int proceed;
                                // A quest with requiredIds only shows its priceStep text until all
                                // but one are bought. With 3 required and 1 bought, 1 < 2 holds,
                                // so the message is shown and nothing proceeds.
                                if (quest.requiredIds != null && quest.boughtTotal() < quest.requiredIds.length - 1) {
                                    msg = quest.priceStep;
                                    proceed = 0;
                                    failed = 0;
                                } else if (creature.getOwner().ownerId == 0 || creature.radius > 0) {
                                    int requiredItem = quest.priceLimit;
                                    if (requiredItem != 0) {
                                        if (!this.state.goal.inventory.isAvailable(requiredItem)) {
                                            msg = ResourceIds.requiredItemMissing;
                                            proceed = 0;
                                            failed = 1;
                                        } else {
                                            // The required item is used up here, before the page
                                            // opens in the proceed block below.
                                            this.useItem(quest.priceLimit, false, true);
                                            msg = 0;
                                            proceed = 1;
                                            failed = 0;
                                        }
                                    } else {
                                        msg = 0;
                                        proceed = 1;
                                        failed = 0;
                                    }
                                } else {
                                    msg = 0;
                                    proceed = 1;
                                    failed = 0;
                                }
                                // A labelled block, so the follower scan can leave it with break
                                // and skip the refusal that follows the loop.
                                checkOwner:
                                {
                                    // Applies only to creatures whose owner has an ownerId. A
                                    // positive radius shows the owner's text and spawns followers
                                    // when the dialog closes; otherwise an existing follower
                                    // refuses the quest.
                                    if (proceed != 0 && creature.getOwner().ownerId != 0) {
                                        if (creature.radius > 0) {
                                            int ownerMsg = creature.getOwner().nameRes;
                                            String text = ownerMsg != 0 ? this.context.getString(ownerMsg) : placeholder;
                                            // The board is cleared, the timer armed and isBusy
                                            // raised before the dialog opens, so the battle waits
                                            // until the callback runs.
                                            this.clearBoard(true, false);
                                            this.setTimer(500);
                                            this.isBusy = true;
                                            this.listener.showDialog(creature.definition.iconId, text, 0, null, null, null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (AutoBattler.this.state == null) {
                                                        return;
                                                    }
                                                    AutoBattler.this.isBusy = false;
                                                    AutoBattler.this.resetTimers();
                                                    AutoBattler.this.setTimer(600);
                                                    // The followers are spawned with mark 1102, the same
                                                    // mark the scan below looks for. That scan is how a
                                                    // second visit finds them.
                                                    AutoBattler.this.spawnChildren(creature, AutoBattler.this.state.goal, 2, 2, 1102, true);
                                                    AutoBattler.this.listener.reset();
                                                }
                                            });
                                            return;
                                        }
                                        // the owner's follower is already on the board
                                        Iterator iterator = this.state.clueList.iterator();
                                        GameData.Tile clue;
                                        // The do-while ends normally only when it finds a clue
                                        // whose type equals the owner's ownerId and whose mark is
                                        // 1102. That sets failed with no message, which shows
                                        // "..." later; running out of clues breaks out and keeps
                                        // proceed.
                                        do {
                                            if (!iterator.hasNext()) {
                                                break checkOwner;
                                            }
                                            clue = (GameData.Creature) iterator.next();
                                        } while (clue.definition.type != creature.getOwner().ownerId || clue.mark != 1102);
                                        proceed = 0;
                                        failed = 1;
                                    }
                                }
                                // Proceeding opens the quest page, and a non-zero rank names the
                                // next quest, which receives applyDefault.
                                if (proceed != 0) {
                                    page = GameState.instance.openPage(quest, this.context);
                                    int rank = quest.rank;
                                    if (rank != 0) {
                                        nextQuest = GameState.instance.findQuest(rank);
                                        nextQuest.applyDefault();
                                    } else {
                                        nextQuest = null;
                                    }
                                    // With bonusIds set, level-0 creatures marked quest.id + 2000
                                    // are re-marked 1003. For quest 12 that is mark 2012, and
                                    // their next interaction then takes the owner-text-and-reward
                                    // branch.
                                    if (quest.bonusIds != null) {
                                        for (GameData.Creature ally : (ArrayList<GameData.Creature>) this.state.clueList) {
                                            if (ally.mark == quest.id + 2000 && ally.level == 0) {
                                                ally.mark = 1003;
                                            }
                                        }
                                    }
                                } else {
                                    quest = null;
                                    page = null;
                                    nextQuest = null;
                                }
                            } else {
                                // A successful tryBuy keeps the quest with no page. A failed one
                                // nulls the quest, and with msg 0 that later becomes the
                                // "Something wrong." failure.
                                if (quest.tryBuy(0, this.state.profile, true)) {
                                    page = null;
                                } else {
                                    quest = null;
                                    page = null;
                                }
                                nextQuest = null;
                                msg = 0;
                                failed = 0;
                            }
                            // A reward is given only when the interaction did not fail.
                            if (failed == 0) {
                                reward = creature.getValue();
                            } else {
                                reward = 0;
                            }
                        } else {
                            quest = null;
                            page = null;
                            nextQuest = null;
                            msg = 0;
                            reward = 0;
                            failed = 0;
                        }
                    } else {
                        if (this.state.layout.wide) {
                            msg = ResourceIds.exitMessageWide;
                        } else {
                            msg = ResourceIds.exitMessage;
                        }
                        reward = creature.getValue();
                        quest = null;
                        page = null;
                        nextQuest = null;
                        failed = 0;
                    }
                } else {
                    msg = creature.getOwner().nameRes;
                    quest = null;
                    page = null;
                    nextQuest = null;
                    reward = 0;
                    failed = 1;
                }

                if (msg != 0) {
                    message = this.context.getString(msg);
                }

                // A failure with no message shows "...". A success with neither a message nor a
                // quest is turned into a failure so that a dialog is still shown.
                if (failed != 0 && msg == 0) {
                    message = "...";
                } else if (msg == 0 && quest == null) {
                    message = "Something wrong.";
                    failed = 1;
                }

                if (failed != 0) {
                    this.listener.showDialog(creature.definition.iconId, message, 0, null, null, null, null);
                    this.clearBoard(true, false);
                    return;
                }

                // The dialog shows the skillName of the reward item looked up by id, or 0 when
                // there is no reward.
                int skill = reward == 0 ? 0
                        : ((GameState.ItemDef) GameState.itemsById.get(Integer.valueOf(reward))).skillName;
                // On success the phase moves to 1 before the dialog opens, and isBusy holds the
                // battle until the callback clears it.
                this.setTimer(500);
                this.isBusy = true;
                this.state.scoreB = 1;
                this.listener.showDialog(creature.definition.iconId, message, skill, quest, page, nextQuest, new Runnable() {
                    @Override
                    public void run() {
                        if (AutoBattler.this.state == null) {
                            return;
                        }
                        AutoBattler.this.isBusy = false;
                        AutoBattler.this.resetTimers();
                        // After the dialog closes, an unlisted creature ends the action through
                        // clearBoard(true, true). Otherwise the battle resumes after a delay of
                        // 600.
                        if (AutoBattler.this.state.isUnlisted(creature)) {
                            AutoBattler.this.clearBoard(true, true);
                            return;
                        }
                        AutoBattler.this.setTimer(600);
                        AutoBattler.this.listener.reset();
                    }
                });
                return;
            }

            // For every other action, the base per-cell duration is 150 for action 9 and 120
            // otherwise.
            int animationDuration;
            if (action == 9) {
                animationDuration = 150;
            } else {
                animationDuration = 120;
            }

            // Moving actions scale that duration by the Chebyshev distance from the actor to
            // lastCell. Action 7 over 3 cells gives 120*3 = 360, then 360*0.66 = 237.6, which
            // truncates to 237.
            if (Util.isOneOf5(action, 7, 8, 10, 12, 20)) {
                int distance = Math.abs(this.state.lastCell.x - this.state.activeClue.position.x);
                distance = Math.max(distance, Math.abs(this.state.lastCell.y - this.state.activeClue.position.y));
                animationDuration *= distance;
                if (this.state.scoreA == 7 && distance > 1) {
                    animationDuration = (int) (animationDuration * 0.66F);
                }
            }

            // scoreC is reset because action 9 uses it in phase 1 as its index into extras.
            this.state.scoreB = 1;
            this.state.scoreC = 0;
            this.setTimer(animationDuration);
            return;
        }

        // Phase 1 applies the action; for action 16 this happens after the dialog's callback has
        // resumed the battle.
        if (phase == 1) {
            int action = this.state.scoreA;
            // Mark 1000 spawns a talk item without recording. Marks 1004 and 1001 are recorded as
            // consumed, with 1001 also counting a used hint. Marks 1003 and a valid quest mark are
            // recorded but not consumed, and any other mark is not recorded.
            if (action == 16) {
                GameData.Creature creature = (GameData.Creature) this.state.activeItem;
                int mark = creature.mark;
                int record;
                boolean consumed;
                int talk;
                if (mark == 1000) {
                    record = 0;
                    consumed = false;
                    talk = 1;
                } else {
                    if (mark != 1004) {
                        if (mark != 1001) {
                            record = mark == 1003 || mark > 0 && mark < 1000 && GameState.instance.findQuest(mark) != null ? 1 : 0;
                            consumed = false;
                        } else {
                            GameState.instance.stats.hintsUsed++;
                            record = 1;
                            consumed = true;
                        }
                    } else {
                        record = 1;
                        consumed = true;
                    }
                    talk = 0;
                }

                if (record != 0) {
                    this.recordDecision(creature, consumed, true, true);
                }

                // When the owner skips its turn, the creature stays on the board with its mark
                // reset to 0, and the action ends after a short delay of 60.
                if (creature.getOwner().skipTurn) {
                    creature.mark = 0;
                    this.clearBoard(true, true);
                    this.setTimer(60);
                    return;
                }

                // Otherwise the creature is removed, along with any clue found by findClue(0,
                // 1005).
                this.showCellLabel(this.state.activeItem, null);
                this.state.removeObject(this.state.activeItem);
                GameData.Creature extra = this.state.findClue(0, 1005);
                if (extra != null) {
                    this.showCellLabel(extra, null);
                    this.state.removeObject(extra);
                }

                // The talk item is 350 on wide layouts and 284 otherwise. It is spawned at the
                // creature's cell and faces the actor through isNegative of the offset toward it.
                // activeItem's position is read here before activeItem is set to null, so these
                // steps must keep this order.
                if (talk != 0) {
                    int item = this.state.layout.wide ? 350 : 284;
                    Util.Point from = this.state.activeItem.position;
                    int fromX = from.x;
                    int fromY = from.y;
                    Util.Point to = this.state.activeClue.position;
                    this.focusPiece = this.state.spawnItem(item, fromX, fromY, GameData.Tile.isNegative(to.x - fromX, to.y - fromY), 2);
                    this.state.activeItem = null;
                    this.applyStatus(this.state.goal);
                    this.state.scoreB = 4;
                    this.setTimer(350);
                } else {
                    // Phases 4 and 5 set here are not among the cases this method branches on.
                    this.state.activeItem = null;
                    this.state.scoreB = 5;
                    this.setTimer(350);
                }
                return;
            }

            // A labelled block, so a successful dodge can skip the damage code and still reach the
            // drawing step after it.
            afterAction:
            {
                // Action 2 is a purchase, and getDelay(document) serves as the price. With 50
                // coins and a price of 30, 20 remain and coinsSpent grows by 30. When coins are
                // short nothing is deducted, and the flow still goes on to phase 2.
                if (action == 2) {
                    int coins = this.state.goal.getCoins();
                    if (coins >= this.state.activeItem.getDelay(this.state.document)) {
                        int cost = this.state.activeItem.getDelay(this.state.document);
                        this.state.goal.setCoins(coins - cost);
                        GameState.instance.stats.coinsSpent += cost;
                        GameData.Tile tile = this.state.activeItem;
                        tile.purchased = true;
                        if (tile.isStatic()) {
                            ((GameData.Creature) this.state.activeItem).applyFlags(12288);
                        }
                        this.addPopup(this.state.activeItem, cost, -13590796);
                        // Only non-static purchases award points, at five times the definition's
                        // baseScore.
                        if (!this.state.activeItem.isStatic()) {
                            GameData.Tile bought = this.state.activeItem;
                            this.awardPoints(bought.definition.baseScore * 5, bought, true, true);
                        }
                    }
                } else if (action == 6) {
                    this.addPopup(this.state.activeItem, this.state.layout.rewardValue, -10641);
                } else if (action == 18) {
                    Util.Point cell = this.state.lastCell;
                    this.toScreenChecked(cell.x, cell.y, this.scratchPoint, false);
                    Util.Point last = this.state.lastCell;
                    Util.Point origin = this.state.activeClue.position;
                    this.toScreenChecked(last.x - origin.x, last.y - origin.y, this.delta, false);
                    float dx = this.delta.x * 0.45F;
                    float dy = this.delta.y * 0.45F;
                    this.effectQueue.add(0, this.scratchPoint.x, this.scratchPoint.y - 80, dx, dy, 0.0F);
                } else {
                    // Action 10 places anchor item 199 at lastCell once; if an anchorTile already
                    // exists, the board is cleared instead. A positive cursorIndex moves into the
                    // anchor's status bits and is then reset to 0.
                    if (action == 10) {
                        if (this.state.anchorTile != null) {
                            this.clearBoard(false, false);
                            return;
                        }
                        this.state.updateStartStats();
                        Util.Point cell = this.state.lastCell;
                        this.state.anchorTile = this.focusPiece = this.state.spawnItem(199, cell.x, cell.y, this.state.goal.isMarked, 1);
                        int cursor = this.state.cursorIndex;
                        if (cursor > 0) {
                            this.state.anchorTile.setStatusBits(cursor);
                            this.state.cursorIndex = 0;
                        }
                        this.listener.flush();
                        this.state.scoreB = 4;
                        this.setTimer(350);
                        return;
                    }

                    // Actions 1 and 7 hit a creature target; a target that is not static gets no
                    // damage here.
                    if (Util.isOneOf2(action, 1, 7)) {
                        if (this.state.activeItem.isStatic()) {
                            GameData.Creature target = (GameData.Creature) this.state.activeItem;
                            if (target.getOwner().hasBits(128)) {
                                // the target may dodge to a free neighbouring cell
                                if (this.state.scoreA == 1 && this.state.lastAction == null && this.state.colorScheme == null
                                        && !target.hasFlag(1024) && target.range <= 0 && target.health <= 0
                                        && target.getDelay(this.state.document) <= 0
                                        && this.state.random.nextInt(100) < (target.isRangeB() ? 30 : 20)
                                        && this.findFreeNeighbor(target.position, this.scratchPoint)) {
                                    // A dodge needs plain action 1 with no lastAction or
                                    // colorScheme, and a target without flag 1024 that is not
                                    // rooted (range 0 or less), not stunned (health 0 or less) and
                                    // has no delay. The chance is 30 if isRangeB and 20 otherwise,
                                    // and findFreeNeighbor writes the free cell into scratchPoint.
                                    int deltaX = this.scratchPoint.x - target.position.x;
                                    int deltaY = this.scratchPoint.y - target.position.y;
                                    boolean marked = target.isMarked;
                                    // isMarked is saved before the move and restored after it, so
                                    // the dodge leaves the target's marked state as it was.
                                    if (this.tryMoveToward(target, deltaX, deltaY, -1, false) == 1) {
                                        this.finishMove(target, 1, false, 0);
                                        target.isMarked = marked;
                                        break afterAction;
                                    }
                                }
                            }

                            // dealDamage returns the damage dealt. On action 1, an actor whose owner
                            // has bit 8 adds half of it as progress, at least 1: damage 5 gives 2
                            // and damage 1 gives 1.
                            int damage = this.dealDamage(this.state.scoreA, this.state.activeClue, target, this.state.lastAction, this.state.colorScheme, true);
                            if (this.state.scoreA == 1) {
                                if (this.state.activeClue.getOwner().hasBits(8) && damage >= 1) {
                                    int bonus = Math.max(damage / 2, 1);
                                    this.addProgress(this.state.activeClue, bonus);
                                }
                                // When the actor has no delay and the target can upgrade, there is
                                // a 20 in 100 chance, or 10 when the target is the goal, of a
                                // counter hit of kind 17 back at the actor. The actor is
                                // redrawn only if that counter dealt damage.
                                if (this.state.activeClue.getDelay(this.state.document) <= 0 && target.canUpgrade()) {
                                    int roll = this.state.random.nextInt(100);
                                    if (roll < (target != this.state.goal ? 20 : 10)
                                            && this.dealDamage(17, target, this.state.activeClue, null, null, true) > 0) {
                                        this.drawCell(this.state.activeClue, target);
                                    }
                                }
                            }
                        }
                    } else if (Util.isOneOf3(this.state.scoreA, 8, 15, 9)) {
                        // Action 9 handles one entry of extras per call, at index scoreC, and
                        // repeats phase 1 with a delay of 150 until all are done. With 3 extras
                        // that is three calls with scoreC 0, 1 and 2.
                        int current = this.state.scoreA;
                        if (current == 9) {
                            GameData.Tile tile = (GameData.Tile) this.state.extras.get(this.state.scoreC);
                            if (tile.isStatic()) {
                                GameData.Creature unit = (GameData.Creature) tile;
                                this.dealDamage(this.state.scoreA, this.state.activeClue, unit, this.state.lastAction, this.state.colorScheme, true);
                                // When the goal is the actor and the document has at least 2 tags
                                // of kind 2, a ranged, unguarded unit is weakened half the time.
                                // It loses twice its speed from its tag bits and gets flag 1024,
                                // which also blocks the dodge above.
                                if (this.state.activeClue == this.state.goal && this.state.document.countTags(2) >= 2
                                        && unit.getRange() > 0 && !unit.getOwner().guarded
                                        && this.state.random.nextInt(100) < 50) {
                                    unit.setTagBits(unit.getTagBits() - unit.getSpeed() * 2);
                                    unit.addFlags(1024);
                                    this.queueMove(unit, DrawableIds.effectWeakened, 0);
                                }
                            }
                            this.drawCell(tile, this.state.activeClue);
                            if (++this.state.scoreC < this.state.extras.size()) {
                                this.state.scoreB = 1;
                                this.setTimer(150);
                                return;
                            }
                        } else {
                            // Actions 8 and 15 hit every static extra with no delay, and 15 skips
                            // the actor itself. Variant 3 of action 8 also stuns level-2 ranged,
                            // unguarded, non-goal units by setting health to 3.
                            boolean specialVariant = current == 8 && this.state.colorScheme.variant == 3;
                            for (GameData.Tile tile : (ArrayList<GameData.Tile>) this.state.extras) {
                                if (tile.getDelay(this.state.document) > 0 || !tile.isStatic()) {
                                    continue;
                                }
                                GameData.Creature unit = (GameData.Creature) tile;
                                int kind = this.state.scoreA;
                                if (kind == 15 && unit == this.state.activeClue) {
                                    continue;
                                }
                                this.dealDamage(kind, this.state.activeClue, unit, this.state.lastAction, this.state.colorScheme, true);
                                if (specialVariant && unit.getRange() > 0 && unit != this.state.goal && !unit.getOwner().guarded
                                        && unit.level == 2 && unit.getDelay(this.state.document) <= 0) {
                                    unit.health = 3;
                                    this.queueMove(unit, DrawableIds.effectStunned, 0);
                                }
                            }

                            // Particles cover a square around lastCell: radius 1 gives 3x3 cells.
                            // Variant 4 of action 8 uses radius 2, or 5x5 cells, and measures from
                            // the actor while skipping the actor's own cell.
                            if (Util.isOneOf2(this.state.scoreA, 8, 15)) {
                                boolean centered = this.state.scoreA == 8 && this.state.colorScheme.variant == 4;
                                int radius = centered ? 2 : 1;
                                for (int y = this.state.lastCell.y - radius; y <= this.state.lastCell.y + radius; y++) {
                                    for (int x = this.state.lastCell.x - radius; x <= this.state.lastCell.x + radius; x++) {
                                        if (centered) {
                                            Util.Point origin = this.state.activeClue.position;
                                            if (x == origin.x && y == origin.y) {
                                                continue;
                                            }
                                        }
                                        this.toScreenChecked(x, y, this.scratchPoint, false);
                                        this.toScreenChecked(x - (centered ? this.state.activeClue.position : this.state.lastCell).x,
                                                y - (centered ? this.state.activeClue.position : this.state.lastCell).y, this.delta, false);
                                        // Particles move at 0.65 of the offset and start one
                                        // offset back, or half an offset when centred, 48 pixels
                                        // above the cell.
                                        float dx = this.delta.x * 0.65F;
                                        float dy = this.delta.y * 0.65F;
                                        if (centered) {
                                            this.effectQueue.add(6, this.scratchPoint.x - 0.5F * dx, this.scratchPoint.y - 0.5F * dy - 48.0F, dx, dy,
                                                    0.0F);
                                        } else {
                                            int iconId = specialVariant ? 3 : 6;
                                            this.effectQueue.add(iconId, this.scratchPoint.x - dx, this.scratchPoint.y - dy - 48.0F, dx, dy, 0.0F);
                                        }
                                        // Particles are emitted even for cells outside the board,
                                        // but the cell array is read only after this bounds check.
                                        // Type-10 cells without bit 0x20 add an extra spark.
                                        if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
                                            GameData.Cell cell = this.cells[this.width * y + x];
                                            if (cell.type == 10 && (cell.value & 0x20) == 0) {
                                                float sparkX = this.delta.x * 0.45F;
                                                float sparkY = this.delta.y * 0.45F;
                                                this.effectQueue.add(0, this.scratchPoint.x, this.scratchPoint.y - 80, sparkX, sparkY, 0.0F);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (Util.isOneOf2(this.state.scoreA, 11, 12)) {
                        // Actions 11 and 12 root a target that has no delay, with a range of 2 or
                        // 4 for action 12. Rooting the goal shows the web hint.
                        if (this.state.activeItem.isStatic()) {
                            GameData.Creature target = (GameData.Creature) this.state.activeItem;
                            if (target.getDelay(this.state.document) <= 0) {
                                target.range = this.state.scoreA != 12 ? 2 : 4;
                                this.queueMove(target, DrawableIds.effectRooted, 0);
                                if (target == this.state.goal) {
                                    this.showWebHint();
                                }
                            }
                        }
                    } else {
                        // Action 20 gives flag 2048 to a friendly isRangeB target with no delay.
                        if (this.state.scoreA == 20 && this.state.activeItem.isStatic()) {
                            GameData.Creature target = (GameData.Creature) this.state.activeItem;
                            if (target.isRangeB() && target.getDelay(this.state.document) <= 0 && this.isFriendly(target)) {
                                target.addFlags(2048);
                                this.queueMove(target, 0, 2048);
                            }
                        }
                    }
                }
            }

            // The single target is redrawn after the action. Action 9 already drew its tiles one
            // by one, and the other listed actions are skipped here.
            if (this.state.activeItem != null && !Util.isOneOf8(this.state.scoreA, 8, 15, 9, 3, 21, 4, 13, 18)) {
                this.drawCell(this.state.activeItem, this.state.activeClue);
            }
            // Every phase-1 path that does not return above moves to phase 2 after a delay of 120.
            this.state.scoreB = 2;
            this.setTimer(120);
            return;
        }

        if (phase == 2) {
            int action = this.state.scoreA;
            // A bought item of type 27 or 30 is removed from the board. Type 30 first sets bits
            // 0x20 and 0x40 of its cell and keeps the other bits.
            if (action == 2) {
                if (Util.isOneOf2(this.state.activeItem.definition.type, 27, 30)) {
                    GameData.Tile tile = this.state.activeItem;
                    if (tile.definition.type == 30) {
                        Util.Point pos = tile.position;
                        GameData.Cell cell = this.cells[pos.y * this.width + pos.x];
                        cell.value = (byte) ((byte) (cell.value & ~0x60) | 0x60);
                    }
                    this.state.removeObject(tile);
                } else {
                    GameData.Tile tile = this.state.activeItem;
                    int type = tile.definition.type;
                    if (type == 39) {
                        tile.isLocked = true;
                    } else {
                        // Types 21 and 37 switch the action to 3 and end this call if
                        // updateTurn(true) reports true; the rest fall through to
                        // trySpecialAction(true).
                        if (Util.isOneOf2(type, 21, 37)) {
                            this.state.scoreA = 3;
                            if (this.updateTurn(true)) {
                                return;
                            }
                        }
                        if (this.trySpecialAction(true)) {
                            return;
                        }
                    }
                }
            } else if (Util.isOneOf2(action, 4, 19)) {
                if (this.trySpecialAction(false)) {
                    return;
                }
            } else if (Util.isOneOf2(this.state.scoreA, 3, 5)) {
                if (this.updateTurn(false)) {
                    return;
                }
            } else {
                int current = this.state.scoreA;
                // A pet is caught only by the goal, only if it is isRangeB and not locked, and
                // only while the party has fewer than 4 members. slot is the party size before the
                // add, so a party of 2 grants item 232.
                if (current == 21) {
                    if (this.state.activeClue == this.state.goal && this.state.activeItem.isStatic()) {
                        GameData.Creature pet = (GameData.Creature) this.state.activeItem;
                        if (pet.isRangeB() && this.state.goal.party.size() < 4 && !pet.isLocked) {
                            int slot = this.state.goal.party.size();
                            GameData.Ability ability = this.findTool(pet);
                            this.state.goal.party.add(ability);
                            this.grantItem(slot + 230, 1);
                            this.awardPoints(pet.getCost(), pet, true, true);
                            this.recordStat(ability);
                            UApp.instance.logEventFlags("gu_pet_caught_" + ability.difficulty, false, true);
                            pet.isLocked = true;
                            pet.setStatusBits(0);
                            this.cooldown2 = 1300;
                            this.fastMode = true;
                            this.state.scoreB = 3;
                            this.setTimer(400);
                            return;
                        }
                    }
                } else if (current == 6) {
                    Util.Point pos = this.state.activeItem.position;
                    GameData.Cell cell = this.cells[pos.y * this.width + pos.x];
                    boolean isGoalTile = cell.matchesMasked(3, 15, 3);
                    cell.value |= 0x20;
                    this.state.removeObject(this.state.activeItem);
                    if (isGoalTile) {
                        GameData.Creature mover = this.state.activeClue;
                        boolean isGoal = mover == this.state.goal;
                        Util.Point last = this.state.lastCell;
                        int deltaX = last.x - mover.position.x;
                        int deltaY = last.y - mover.position.y;
                        this.clearBoard(true, true);
                        this.tryMoveToward(mover, deltaX, deltaY, 0, isGoal);
                        return;
                    }
                } else if (current == 18) {
                    // Action 18 triggers on a type 8 or 9 cell when the goal acts, or on any
                    // type-10 cell. Bit 0x20 is set the first time, so a later hit on the same
                    // cell does not move the actor again.
                    Util.Point last = this.state.lastCell;
                    GameData.Cell cell = this.cells[last.y * this.width + last.x];
                    boolean byGoal;
                    if (this.state.activeClue == this.state.goal && Util.isOneOf2(cell.type, 8, 9)) {
                        byGoal = true;
                    } else {
                        byGoal = false;
                    }
                    if (byGoal || cell.type == 10) {
                        byte value = cell.value;
                        if ((value & 0x20) == 0) {
                            cell.value = (byte) (value | 0x20);
                            GameData.Creature mover = this.state.activeClue;
                            Util.Point target = this.state.lastCell;
                            int deltaX = target.x - mover.position.x;
                            int deltaY = target.y - mover.position.y;
                            this.clearBoard(true, true);
                            this.tryMoveToward(mover, deltaX, deltaY, 0, byGoal);
                            return;
                        }
                    }
                } else if (current == 13) {
                    GameData.Tile tile = this.state.activeItem;
                    if (!tile.isLocked) {
                        int type = tile.definition.type;
                        if (type == 32) {
                            tile.isLocked = true;
                            GameData.Tile linked = this.state.findObject(33, tile.mark);
                            if (linked != null) {
                                Util.Point pos = linked.position;
                                this.cells[pos.y * this.width + pos.x].value |= 0x20;
                                this.state.removeObject(linked);
                            }
                        } else if (Util.isOneOf2(type, 38, 39)) {
                            this.state.activeItem.isLocked = true;
                        } else {
                            GameData.Tile item = this.state.activeItem;
                            int itemType = item.definition.type;
                            if (itemType == 48) {
                                item.isLocked = true;
                                this.applyDelta(0, 10, 0, 0, 0, false, false);
                            } else if (itemType == 58) {
                                item.isLocked = true;
                                this.applyDelta(0, 0, 7, 0, 0, false, false);
                            }
                        }
                    }
                } else if (Util.isOneOf2(current, 1, 7)) {
                    if (this.state.activeItem.isStatic()) {
                        GameData.Creature pawn = (GameData.Creature) this.state.activeItem;
                        if (pawn.isEmpty()) {
                            this.handleChainedMove(this.state.activeClue, pawn, true);
                            if (this.isSpecialTile(pawn)) {
                                this.state.cursorItem = pawn;
                            }
                            this.state.scoreB = 3;
                            this.setTimer(350);
                            return;
                        }
                        this.spawnPiece(pawn);
                        if (this.chainedUnits != null) {
                            this.state.scoreB = 10;
                            this.setTimer(350);
                            return;
                        }
                    }
                } else if (Util.isOneOf3(this.state.scoreA, 8, 15, 9)) {
                    // Both flags are cleared so that after the loop they reflect only what this
                    // loop's calls set.
                    this.hintShown = false;
                    this.hasPendingHighlight = false;
                    int index = 0;
                    // The index is not advanced after a removal, because the next entry shifts
                    // into the freed slot. With extras [A, B] and A non-empty, A is removed and B
                    // is examined next at index 0.
                    while (index < this.state.extras.size()) {
                        GameData.Tile tile = (GameData.Tile) this.state.extras.get(index);
                        if (tile.isStatic()) {
                            GameData.Creature pawn = (GameData.Creature) tile;
                            if (!pawn.isEmpty()) {
                                this.state.extras.remove(index);
                                this.spawnPiece(pawn);
                                continue;
                            }
                            // Action 15 does not chain from the actor onto itself, and only the
                            // first special tile becomes cursorItem.
                            if (this.state.scoreA != 15 || pawn != this.state.activeClue) {
                                this.handleChainedMove(this.state.activeClue, pawn, false);
                            }
                            if (this.state.scoreA != 15 && this.state.cursorItem == null && this.isSpecialTile(pawn)) {
                                this.state.cursorItem = pawn;
                            }
                        } else if (!tile.definition.isAlive()) {
                            this.state.extras.remove(index);
                            continue;
                        }
                        index++;
                    }

                    if (this.hasPendingHighlight) {
                        this.listener.setVisible(true);
                    }

                    if (this.hintShown) {
                        this.listener.pause();
                    }

                    // Type-10 cells in the same square as the phase-1 sparks get bit 0x20, which
                    // stops them sparking on later hits.
                    if (Util.isOneOf2(this.state.scoreA, 8, 15)) {
                        int radius;
                        if (this.state.scoreA == 8 && this.state.colorScheme.variant == 4) {
                            radius = 2;
                        } else {
                            radius = 1;
                        }
                        for (int y = this.state.lastCell.y - radius; y <= this.state.lastCell.y + radius; y++) {
                            for (int x = this.state.lastCell.x - radius; x <= this.state.lastCell.x + radius; x++) {
                                if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
                                    GameData.Cell cell = this.cells[this.width * y + x];
                                    if (cell.type == 10) {
                                        byte value = cell.value;
                                        if ((value & 0x20) == 0) {
                                            cell.value = (byte) (value | 0x20);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Extras that are left are the empty pawns and the live non-static tiles,
                    // which phase 3 removes after a delay of 350.
                    if (!this.state.extras.isEmpty()) {
                        this.state.scoreB = 3;
                        this.setTimer(350);
                        return;
                    }

                    if (this.chainedUnits != null) {
                        this.state.scoreB = 10;
                        this.setTimer(350);
                        return;
                    }
                }
            }
        } else if (phase == 3) {
            if (Util.isOneOf2(this.state.scoreA, 3, 5)) {
                this.state.removeObject(this.state.activeItem);
            } else {
                int current = this.state.scoreA;
                if (current == 21) {
                    if (this.state.activeItem.isStatic()) {
                        this.removePiece((GameData.Creature) this.state.activeItem);
                    }
                } else if (Util.isOneOf2(current, 1, 7)) {
                    if (this.state.activeItem.isStatic()) {
                        GameData.Creature pawn = (GameData.Creature) this.state.activeItem;
                        if (pawn.isEmpty() && pawn != this.state.cursorItem) {
                            this.removePiece(pawn);
                        }
                    }
                } else if (Util.isOneOf3(this.state.scoreA, 8, 15, 9)) {
                    for (GameData.Tile target : (ArrayList<GameData.Tile>) this.state.extras) {
                        if (target.isStatic()) {
                            GameData.Creature pawn = (GameData.Creature) target;
                            if (pawn.isEmpty() && pawn != this.state.cursorItem) {
                                this.removePiece(pawn);
                            }
                            continue;
                        }
                        if (target.definition.isAlive()) {
                            this.state.removeObject(target);
                        }
                    }
                }
            }

            // With a cursorItem pending, the board is cleared without the final delay and
            // selectGroup continues the turn.
            GameData.Creature selected = this.state.cursorItem;
            if (selected != null) {
                this.clearBoard(false, false);
                this.selectGroup(selected);
                return;
            }
        }

        // Every path that did not return ends here, including phases other than 0 to 3 such as 4,
        // 5 and 10. The wait is 1000 when the goal isEmpty and 60 otherwise.
        this.clearBoard(true, true);
        this.setTimer(this.state.goal.isEmpty() ? 1000 : 60);
    }

    /**
     * True when the cell's flag equals dialogCode, or equals counter when counter is nonzero, when
     * cellFlags2 is positive and when the cell is not type 9 unless bit 32 of its value is set;
     * e.g. type 9 with value 48 passes, while type 9 with value 16 fails.
     */
    private boolean isTileSelectable(int index)
    {
        short cellValue = state.cellFlags[index];
        if (cellValue == dialogCode || (counter != 0 && cellValue == counter))
        {
            if (cellFlags2[index] > 0)
            {
                GameData.Cell cell = cells[index];
                if (cell.type != 9 || (cell.value & 32) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs one step of the automatic turn sequence: player first, then queued creatures.
    private void stepAutoPlay()
    {
        // While busy, a step does nothing, so repeated timer calls cannot overlap an action in
        // progress.
        if (busy) return;
        if (state.activeClue != null)
        {
            advanceState();
            return;
        }
        // Per-step scratch state; clearing it here keeps a previous step's chain from leaking into
        // this one.
        focusPiece = null;
        chainedUnits = null;
        if (pendingRemoval != null)
        {
            removePiece(pendingRemoval);
            pendingRemoval = null;
            // The longer 1000 delay applies only while the goal is still defeated, giving the
            // defeat a pause before the next step.
            setTimer(state.goal.isDefeated() ? 1000 : 60);
            return;
        }
        if (state.goal.isDefeated())
        {
            // A listed goal is queued for removal after 350; an unlisted one is simply hidden.
            if (!state.isUnlisted(state.goal))
            {
                pendingRemoval = state.goal;
                setTimer(350);
            }
            else
                hide();
            return;
        }
        if (pendingTarget != null)
        {
            tryMoveCreature(state.goal, 0, 0, 0, false, pendingTarget, pendingTargetPoint);
            listener.setControls(true, true);
            pendingTarget = null;
            return;
        }
        if (refreshConnections()) return;
        // The finish check runs only without a selection and only until finished becomes true,
        // after which the highlight is shown once.
        if (!state.hasSelection && !finished)
        {
            checkFinished();
            if (finished)
            {
                listener.setHighlight(true);
                return;
            }
        }
        // True only on the first loop pass; once a queued creature has been handled it turns
        // false, so turnIdle is set only when the player's turn comes straight away.
        boolean awaitingTrigger = true;
        // Each pass either returns after starting an action or advances the queue and loops to the
        // next actor.
        while (true)
        {
            if (isWinReady()) continue;
            if (isPlayerTurn())
            {
                if (state.hasSelection)
                {
                    GameData.Creature deferred = null;
                    GameData.Creature triggerCandidate = null;
                    GameData.Creature adviserTurn = null;
                    // Each eligible actor is marked visited, so it is weighed once; the priority
                    // is an unfinished owner action, then a range-B actor, then the last eligible
                    // actor for a hint.
                    for (GameData.Creature actor : (ArrayList<GameData.Creature>) state.pendingList)
                    {
                        if (actor == state.goal || actor.getDelay(state.document) <= 0 || actor.visited) continue;
                        actor.visited = true;
                        if (actor.isRangeB()) triggerCandidate = actor;
                        if (actor.getOwner().actionCode != 0 && !actor.getOwner().actionDone)
                        {
                            adviserTurn = deferred = actor;
                        }
                        else adviserTurn = actor;
                    }
                    if (deferred != null)
                    {
                        confirmAction(deferred, false);
                        candidates.clear();
                        return;
                    }
                    if (triggerCandidate != null)
                    {
                        maybeShowHelp();
                        candidates.clear();
                        return;
                    }
                    if (adviserTurn != null)
                    {
                        showHint(adviserTurn);
                        candidates.clear();
                        return;
                    }
                }
                // A non-empty path means the player is mid-route; a hovered cell rated tier 2
                // takes precedence and starts action 2 instead.
                if (!candidates.isEmpty())
                {
                    if (state.hasSelection && hoverCell != null)
                    {
                        int tier = evaluateMove(hoverCell);
                        if (tier == 2)
                        {
                            startAction(2, state.goal, hoverCell, null, false);
                            hoverCell = null;
                            return;
                        }
                        // A tier of zero or less drops the hover so it is not re-evaluated on
                        // later steps.
                        if (tier <= 0) hoverCell = null;
                    }
                    replayLastMove(state.goal);
                }
                else turnIdle = awaitingTrigger;
                return;
            }
            // Outside the player's turn the acting creature is always the head of pendingList.
            GameData.Creature actor = (GameData.Creature) state.pendingList.get(0);
            if (actor.getOwner().actionDone)
            {
                confirmAction(actor, true);
                return;
            }
            if (actor.target == null)
            {
                nextInQueue();
            }
            else
            {
                // A chain attack needs alert, a chain-type owner, range and health at or below
                // zero; it only takes effect when collectChain produced units.
                if (actor.alertLevel > 0 && actor.getOwner().chainType != 0 && isInRange(actor) && actor.health <= 0)
                {
                    GameData.Creature target = actor.target;
                    int faction = actor.faction;
                    collectChain(actor, target, faction, faction, 0, false);
                    if (chainedUnits != null)
                    {
                        finishMove(actor, 3, true, 350);
                        return;
                    }
                }
                // Ability 16 casts only when the actor lacks status 2.
                if (hasAbility(actor, 16) && !actor.hasStatus(2) && actor.health <= 0)
                {
                    castSpell(actor);
                    return;
                }
                if (hasAbility(actor, 32))
                {
                    GameData.Creature target = actor.target;
                    // A leap needs an unrooted target within reach 4 and canLeap to agree; the
                    // move is animated right away.
                    if (target.rootTurns <= 0 && GameData.withinReach(actor.position, target.position, 4, 0) && actor.health <= 0 && canLeap(actor))
                    {
                        jumpTo(actor, actor.target.position);
                        animateMove(actor, null);
                        return;
                    }
                }
                // Adjacency outranks ranged options: action 1 is started before charges are
                // considered.
                if (actor.position.isAdjacent(actor.target.position))
                {
                    startAction(1, actor, actor.target, null, false);
                    return;
                }
                if (actor.rangedCharges > 0)
                {
                    // Style 191 uses action 11, aimed at the goal when it is unstunned, more than
                    // 2 away and reachable along a line with arguments 3 and 2; otherwise it is
                    // aimed at findAltTarget's choice.
                    if (actor.getOwner().attackStyle == 191)
                    {
                        if (actor.health <= 0)
                        {
                            GameData.Creature target = actor.target;
                            if (target == state.goal && target.stunTurns == 0 && actor.position.distanceTo(target.position) > 2 && state.canMoveAlong(actor.position, actor.target.position, 3, 2))
                            {
                                startAction(11, actor, actor.target, null, false);
                                return;
                            }
                            GameData.Creature altTarget = findAltTarget(actor);
                            if (altTarget != null)
                            {
                                startAction(11, actor, altTarget, null, false);
                                return;
                            }
                        }
                    }
                    else
                    {
                        GameData.RangeBonus bonus;
                        int range;
                        // Kind 198 takes its range from the board's range bonus when one exists;
                        // every other actor uses 4.
                        if (actor.encounter.kindId == 198 && (bonus = state.rangeBonus) != null)
                        {
                            range = bonus.getRange();
                        }
                        else
                        {
                            range = 4;
                        }
                        if (state.canMoveAlong(actor.position, actor.target.position, range, 1))
                        {
                            startAction(7, actor, actor.target, null, false);
                            return;
                        }
                    }
                }
                // Trait 4 pulls the target: the delta from the target's position to a free spot
                // near the actor is applied to the target. It costs 3 tag points and waits 190
                // before the next step.
                if (actor.getOwner().hasTrait(4) && actor.position.distanceTo(actor.target.position) > 3)
                {
                    GameData.Creature target = actor.target;
                    if (target.stunTurns == 0 && state.canMoveAlong(actor.position, target.position, 7, 2) && findFreeSpot(actor.position, scratchPoint))
                    {
                        Util.Point from = actor.target.position;
                        int dx = scratchPoint.x - from.x;
                        int dy = scratchPoint.y - from.y;
                        Util.Point start = new Util.Point(from);
                        if (tryMoveToward(actor.target, dx, dy, -1, false) == 1)
                        {
                            candidates.clear();
                            finishMove(actor, 3, true, 190);
                            // The first animation starts from the copied origin, since the
                            // target's position has already changed; the second call passes null.
                            animateMove(actor.target, start);
                            animateMove(actor.target, null);
                            return;
                        }
                    }
                }
                // The stun check comes after the ability branches above, so a stunned actor can
                // still use them; here it only yields its turn with a 200 delay.
                if (actor.stunTurns > 0)
                {
                    nextInQueue();
                    setTimer(200);
                    return;
                }
                // Trait 2 charges toward a free spot beside the target when it is more than 3 away
                // and a line of length 5 is open.
                if (actor.getOwner().hasTrait(2) && actor.position.distanceTo(actor.target.position) > 3 && state.canMoveAlong(actor.position, actor.target.position, 5, 1) && findFreeSpot(actor.target.position, scratchPoint))
                {
                    Util.Point from = actor.position;
                    int dx = scratchPoint.x - from.x;
                    int dy = scratchPoint.y - from.y;
                    Util.Point start = new Util.Point(from);
                    if (tryMoveToward(actor, dx, dy, 3, false) == 1)
                    {
                        candidates.clear();
                        animateMove(actor, start);
                        animateMove(actor, null);
                        return;
                    }
                }
                if (candidates.isEmpty())
                {
                    // The path is computed only when the buffer is empty; an actor with positive
                    // health passes -1 instead of its own faction.
                    state.findPath(actor.position, actor.target.position, candidates, true, 20, 20, actor.health > 0 ? -1 : actor.faction, true, 0);
                }
                if (!candidates.isEmpty())
                {
                    if (handleBeforeMove(actor)) return;
                    if (replayLastMove(actor) != 0) return;
                    // Trait 1 dodges to a free spot beside the target once it is within reach 2,
                    // after the path replay has declined to move.
                    if (actor.getOwner().hasTrait(1) && GameData.withinReach(actor.position, actor.target.position, 2, 0) && findFreeSpot(actor.target.position, scratchPoint))
                    {
                        Util.Point from = actor.position;
                        int dx = scratchPoint.x - from.x;
                        int dy = scratchPoint.y - from.y;
                        Util.Point start = new Util.Point(from);
                        if (tryMoveToward(actor, dx, dy, 3, false) == 1)
                        {
                            candidates.clear();
                            animateMove(actor, start);
                            animateMove(actor, null);
                            return;
                        }
                    }
                }
                // Reached when no branch acted; the queue advances and the loop continues with the
                // next actor.
                nextInQueue();
            }
            awaitingTrigger = false;
        }
    }

    /**
     * Same flag test as isTileSelectable but without the cell-type condition.
     */
    private boolean isTileFree(int index)
    {
        short cellValue = state.cellFlags[index];
        if (cellValue == dialogCode || (counter != 0 && cellValue == counter)) return cellFlags2[index] > 0;
        return false;
    }

    private boolean isSpecialTile(GameData.Creature creature)
    {
        return creature.encounter.kindId == 199 && GameState.instance.getSkill(7).isUnlocked(11);
    }

    /**
     * Only values 16 and 32 from range-A creatures count; the slot index is kindId - 195, so kind
     * 197 maps to checkpoints[2]; 16 sets flagged and 32 sets dirty.
     */
    private void recordTileEvent(GameData.Creature creature, int value)
    {
        if (creature.isRangeA() && Util.isOneOf2(value, 16, 32))
        {
            int idx = creature.encounter.kindId - 195;
            GameData.BoardState.SpawnSlot box = state.checkpoints[idx];
            if (value == 16) box.flagged = true; else box.dirty = true;
        }
    }

    /**
     * Checks the four orthogonal neighbours, skipping off-board ones, for a static entity whose
     * faction pairs with this creature's; overwrites scratchPoint.
     */
    private boolean hasAdjacentMatch(GameData.Creature creature)
    {
        for (int dir = 0; dir < 4; ++dir)
        {
            scratchPoint.copyFrom(creature.position);
            scratchPoint.step(dir);
            if (scratchPoint.x >= 0 && scratchPoint.y >= 0 && scratchPoint.x < width && scratchPoint.y < height)
            {
                int cellIdx = scratchPoint.y * width + scratchPoint.x;
                if (cellFlags2[cellIdx] > 0)
                {
                    GameData.Tile entity = state.items[cellIdx];
                    if (entity != null && entity.isStatic())
                    {
                        GameData.Creature other = (GameData.Creature) entity;
                        if (GameData.isPair(creature.faction, other.faction)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cost is taken from tag bits only while a selection exists; e.g. tag 5 with cost 3 leaves 2.
     * A delay of zero schedules no timer.
     */
    private void finishMove(GameData.Creature creature, int cost, boolean full, int delay)
    {
        if (state.hasSelection)
        {
            creature.setTagBits(creature.getTagBits() - cost);
            if (full) isWinReady();
        }
        if (delay > 0) setTimer(delay);
    }

    private void handleChainedMove(GameData.Creature source, GameData.Creature target, boolean flag)
    {
        int role = source.faction;
        // Applies only when the source has faction 1, or faction 2 with positive health, and the
        // target has faction 2.
        if (!(role == 1 || (role == 2 && source.health > 0)) || target.faction != 2) return;
        advanceProgress(target, flag);
    }

    /**
     * For range 2: sz is 5, the mask holds 25 bytes, and the offset (dx 1, dy -1) lands at (−1 +
     * 2) * 5 + (1 + 2) = 8. The centre and off-board cells stay 0.
     */
    private void buildReachMask(int range)
    {
        reachRange = range;
        int sz = range * 2 + 1;
        reachMask = new byte[sz * sz];
        for (int j = -range; j <= range; ++j)
        {
            for (int i = -range; i <= range; ++i)
            {
                if (j == 0 && i == 0) continue;
                scratchPoint.x = state.goal.position.x + i;
                scratchPoint.y = state.goal.position.y + j;
                if (scratchPoint.x < 0 || scratchPoint.y < 0 || scratchPoint.x >= width || scratchPoint.y >= height) continue;
                int idx = scratchPoint.y * width + scratchPoint.x;
                if (cellFlags2[idx] > 0 && state.canMoveAlong(state.goal.position, scratchPoint, range, 1))
                    reachMask[(j + range) * sz + (i + range)] = 1;
            }
        }
    }

    private void advanceProgress(GameData.Creature unit, boolean bonus)
    {
        recordDecision(unit, true, true, bonus);
        if (trackedKinds == null) return;
        // A nonzero kind2 redirects progress to that kind's description instead of the owner's.
        GameData.Encounter desc = unit.getOwner().kind2 != 0 ? GameData.critterDescOf(unit.getOwner().kind2) : unit.getOwner();
        for (int idx = 0; idx < trackedKinds.length; ++idx)
        {
            if (trackedKinds[idx] != desc.kindId) continue;
            // Hidden-flag kinds gain 2 per event; e.g. 18 becomes 20, which hits the cap, sets
            // cooldown2 to 1000 and clears fastMode.
            int gain = desc.flagHidden ? 2 : 1;
            byte current = kindProgress[idx];
            if (current < 20)
            {
                kindProgress[idx] = (byte) (current + gain);
                if (kindProgress[idx] == 20)
                {
                    cooldown2 = 1000;
                    fastMode = false;
                }
            }
            // Only the first matching tracked kind is credited.
            break;
        }
    }

    private void recordDecision(GameData.Creature unit, boolean fullCharge, boolean playSfx, boolean logEntry)
    {
        if (fullCharge)
        {
            int pts = unit.getCost();
            if (pts > 0) awardPoints(pts, unit, playSfx, logEntry);
        }
        // A nonzero charge cost is added to the goal's count and marks the unit activated;
        // hidden-flag units of type 1100 or 1101 add a further 222.
        int regen = unit.chargeCost();
        if (regen != 0)
        {
            state.goal.animating.addToCount(regen, 1);
            unit.activated = true;
            addFloatingText(unit, regen, true, false);
            if (unit.getOwner().flagHidden && Util.isOneOf2(unit.typeId, 1100, 1101))
            {
                state.goal.animating.addToCount(222, 1);
                addFloatingText(unit, 222, true, true);
            }
            // Without a log entry the commit is skipped and hintShown records that a charge
            // occurred.
            if (logEntry) listener.commit(); else hintShown = true;
        }
    }

    private void insertIntoQueue(GameData.Creature creature)
    {
        // Duplicates are ignored, and tag bits are reset for every newly queued creature.
        if (state.pendingList.contains(creature)) return;
        creature.setTagBits(0);
        if (!state.hasSelection || creature.getSpeed() < 6 || state.pendingList.size() <= 1)
        {
            state.pendingList.add(creature);
            return;
        }
        // Fast creatures (speed 6 or more) with a selection and at least two queued go to index 1,
        // or with a 50 percent roll to 1 plus a random offset below the size; with 4 queued that
        // gives 1 to 4. Index 0 is never used, so the current actor stays at the head.
        int pos = 1;
        if (state.colMarks.nextInt(100) >= 50) pos += state.colMarks.nextInt(state.pendingList.size());
        state.pendingList.add(pos, creature);
    }

    private int tryMoveToward(GameData.Creature mover, int dx, int dy, int arg, boolean flag)
    {
        int result = tryMoveCreature(mover, dx, dy, arg, flag, null, null);
        // A result below 1 drops the cached path, since the route it was following is no longer
        // valid.
        if (result < 1) candidates.clear();
        else if (result == 1 && mover == state.goal)
        {
            int idx = state.goal.position.y * width + state.goal.position.x;
            boolean mined = false;
            // On tile types 3, 8 or 9 the goal counts as mined unless all four neighbours have
            // cellFlags2 above 1.
            if (Util.isOneOf3(cells[idx].type, 3, 8, 9)) mined = !(cellFlags2[idx - 1] > 1 && cellFlags2[idx + 1] > 1 && cellFlags2[idx - width] > 1 && cellFlags2[idx + width] > 1);
            listener.setLocked(mined);
        }
        return result;
    }

    /**
     * Heals rather than scoring: hp is clamped to the max, so hp 8, max 10 and amount 5 ends at 10
     * with a popup of 2. Returns false for a non-positive amount or a full creature.
     */
    private boolean addProgress(GameData.Creature creature, int amount)
    {
        if (amount <= 0) return false;
        int cap = creature.getMaxHp();
        if (creature.getHp() >= cap) return false;
        int before = creature.getHp();
        creature.setHp(Math.min(creature.getHp() + amount, cap));
        addPopup(creature, creature.getHp() - before, -14626784);
        return true;
    }

    /**
     * Moves a creature by the given offset, or out of the given gate when one is passed.
     * Returns 1 when it moved, -1 when an action was started instead and 0 when nothing happened.
     */
    private int tryMoveCreature(GameData.Creature applySkill, int playerDx, int playerDy, int mapIndex, boolean checkWin,
            GameData.Tile selectedCritter, Util.Point moveDest) {
        // A zero offset means no move unless a gate is given, because a gate supplies its own
        // offset.
        if (playerDx == 0 && playerDy == 0 && selectedCritter == null) {
            return 0;
        }
        Util.Point currentPos = applySkill.position;
        int currentY = currentPos.y;
        int currentX = currentPos.x;
        int currentIndex = currentY * width + currentX;
        int destX;
        int destY;
        if (selectedCritter != null) {
            // The offset is recomputed from the gate's position, not the creature's: gate at (5,3)
            // and destination (6,3) give (1,0).
            if (moveDest != null) {
                destX = moveDest.x;
                destY = moveDest.y;
                Util.Point critterPos = selectedCritter.position;
                playerDx = destX - critterPos.x;
                playerDy = destY - critterPos.y;
            } else {
                // step out on the open side of the gate
                boolean isFromLeft = selectedCritter.definition.kind == 40;
                boolean isMarked = selectedCritter.isMarked;
                // A marked kind-40 gate gives (-1,0) and an unmarked one (0,1); for other kinds a
                // marked gate gives (1,0) and an unmarked one (0,-1).
                if (isMarked) {
                    playerDx = isFromLeft ? -1 : 1;
                } else {
                    playerDx = 0;
                }
                if (isMarked) {
                    playerDy = 0;
                } else {
                    playerDy = isFromLeft ? 1 : -1;
                }
                Util.Point critterPos = selectedCritter.position;
                destX = critterPos.x + playerDx;
                destY = critterPos.y + playerDy;
            }
        } else {
            destX = currentX + playerDx;
            destY = currentY + playerDy;
        }
        // Off-board destinations end here, so every flat index computed below is inside the
        // arrays.
        if (destX < 0 || destY < 0 || destX >= width || destY >= height) {
            return 0;
        }
        int destIndex = width * destY + destX;
        GameData.Cell destCellData = cells[destIndex];
        GameData.Tile targetItem = state.items[destIndex];
        boolean swappedAlly;
        boolean dug;
        boolean swapped;
        boolean pushed;
        // Only ordinary steps reach the interaction checks; a gate exit goes straight to the move.
        if (selectedCritter == null) {
            // While range is positive the creature can still attack, talk or start some actions,
            // but every path that would step it onto the cell ends at the hasPlayer check below
            // with 0.
            boolean hasPlayer = applySkill.range > 0;
            // Only the hero gets the full set of interactions; other creatures can only start
            // action 18 on type-10 cells or use passages.
            if (applySkill == state.goal) {
                if (!hasPlayer) {
                    byte type = destCellData.type;
                    // The hero never steps onto a type-5 cell. If its low nibble is 2 or 3 and bit
                    // 0x20 is clear, item 222 is needed and bit 0x20 is set once it is used, so
                    // the key is asked for only once. Otherwise, outside battle mode, the level
                    // ends at once when quickExit is set, or the listener is asked to show the
                    // exit.
                    if (type == 5) {
                        if (Util.isEither(destCellData.value & 0xf, 2, 3) && (destCellData.value & 0x20) == 0) {
                            applySkill.updateNegative(playerDx, playerDy);
                            if (state.goal.inventory.useItem(222)) {
                                destCellData.value |= 0x20;
                                onItemUsed(222, false, true);
                                finishMove(applySkill, 4, true, 300);
                                state.refresh();
                                return -1;
                            }
                            showKeyRequired(true);
                            return 0;
                        }
                        if (!state.battleMode) {
                            if (quickExit) {
                                finishLevel();
                            } else {
                                listener.showExit(false);
                            }
                        }
                        return 0;
                    }
                    // The cell is stored in state.targetCell before action 18 starts; bit 0x20 set
                    // on the cell skips this branch.
                    if (targetItem == null && Util.isOneOf(type, 8, 9, 10) && (destCellData.value & 0x20) == 0) {
                        state.targetCell = new Util.Point(destX, destY);
                        doAction(18, applySkill, null, null, true);
                        return -1;
                    }
                    // On surface 32 an empty cell may spawn a kind-30 tile instead of being dug:
                    // with a chance of 25, rolls 0 to 24 of nextInt(100) spawn. An existing
                    // kind-30 tile is removed and dug only when digging is enabled, allowed and
                    // the tile is activated. When dug is set, the cell bits are changed and action
                    // 14 runs after the move.
                    if (destCellData.getSurface() == 32) {
                        if (targetItem == null) {
                            int chance = GameData.spawnChances[state.profile.getLevel(4)];
                            if (state.random.nextInt(100) < chance) {
                                targetItem = state.spawn(30, destX, destY, false);
                                dug = false;
                            } else {
                                dug = true;
                            }
                        } else if (targetItem.definition.kind != 30 || !digEnabled || !digAllowed || !targetItem.activated) {
                            dug = false;
                        } else {
                            state.remove(targetItem);
                            targetItem = null;
                            dug = true;
                        }
                    } else {
                        dug = false;
                    }
                } else {
                    dug = false;
                }
                // Whatever is left on the cell is handled in a fixed order: threatening tiles,
                // kind 28, kinds 29 and 53, creatures, passages, pickups, containers, linked
                // gates, then switches. Each started action returns -1 so the caller knows the
                // step became an action.
                if (targetItem != null && !dug) {
                    // The first bump only activates and reveals an inactive threatening tile; a
                    // later bump starts action 2.
                    if (targetItem.getThreat(state.profile) > 0) {
                        clearHighlights();
                        applySkill.updateNegative(playerDx, playerDy);
                        if (!targetItem.activated) {
                            targetItem.activated = true;
                            finishMove(applySkill, 4, true, 300);
                            revealObject(targetItem);
                            return -1;
                        }
                        doAction(2, applySkill, targetItem, null, true);
                        return -1;
                    }
                    int kind = targetItem.definition.kind;
                    // Kind 28 also needs one bump to activate. After that it starts action 6,
                    // unless its own cell matches (3, 15, 3) while hasPlayer is set.
                    if (kind == 28) {
                        applySkill.updateNegative(playerDx, playerDy);
                        if (!targetItem.activated) {
                            targetItem.activated = true;
                            finishMove(applySkill, 4, true, 300);
                            return -1;
                        }
                        Util.Point itemPos = targetItem.position;
                        if (cells[itemPos.y * width + itemPos.x].matches(3, 15, 3) && hasPlayer) {
                            return 0;
                        }
                        doAction(6, applySkill, targetItem, null, true);
                        return -1;
                    }
                    if (Util.isEither(kind, 29, 53)) {
                        // Kind 53 uses item 222 and sets bit 0x20 on the destination cell; kind 29
                        // uses item 167. If the inventory lacks the item, the prompt gets
                        // needsKey.
                        boolean needsKey = targetItem.definition.kind == 53;
                        applySkill.updateNegative(playerDx, playerDy);
                        int itemId = needsKey ? 222 : 167;
                        if (state.goal.inventory.useItem(itemId)) {
                            state.remove(targetItem);
                            if (needsKey) {
                                destCellData.value |= 0x20;
                            }
                            onItemUsed(itemId, false, true);
                            finishMove(applySkill, 4, true, 300);
                            return -1;
                        }
                        showKeyRequired(needsKey);
                        return 0;
                    }
                    if (targetItem.isCreature()) {
                        final GameData.Creature other = (GameData.Creature) targetItem;
                        int team = other.team;
                        // A team-1 creature trades places with the mover, except while hasPlayer.
                        // It faces the opposite way, gets animation 5, and is recorded so that the
                        // mover's own animation becomes 5 with no start index.
                        if (team == 1) {
                            if (!hasPlayer) {
                                swapped = state.swap(applySkill, other);
                                if (!swapped) {
                                    return 0;
                                }
                                other.updateNegative(-playerDx, -playerDy);
                                movedObject = other;
                                movedBySwap = true;
                                finishMove(other, 5, false, 0);
                                swappedAlly = true;
                            } else {
                                swapped = false;
                                swappedAlly = false;
                            }
                        } else {
                            if (team == 0) {
                                int linkId = other.linkId;
                                // A team-0 creature with linkId 0 blocks the step; any other
                                // linkId starts a talk action.
                                if (linkId == 0) {
                                    return 0;
                                }
                                if (linkId >= 2000 && linkId < 3000) {
                                    // talk to the linked creature of the same team instead, if there is one
                                    int targetId = linkId - 2000;
                                    GameData.Tile talkTarget = targetItem;
                                    Iterator iterator = state.creatures.iterator();
                                    while (iterator.hasNext()) {
                                        GameData.Creature candidate = (GameData.Creature) iterator.next();
                                        if (candidate.linkId == targetId && candidate.team == 0) {
                                            talkTarget = candidate;
                                            break;
                                        }
                                    }
                                    doAction(16, applySkill, talkTarget, null, true);
                                    return -1;
                                }
                                doAction(16, applySkill, targetItem, null, true);
                                return -1;
                            }
                            // In battle, an allied creature that is friendly, has flag 2048 and
                            // fits in a party below 4 is recruited: with positive range through
                            // action 21 at once, otherwise after a confirmation prompt. Any other
                            // allied creature gets action 1.
                            if (state.battleMode && GameData.areAllied(applySkill.team, team)) {
                                if (other.isFriendly() && other.hasFlag(2048) && state.goal.party.size() < 4) {
                                    if (other.range > 0) {
                                        doAction(21, applySkill, targetItem, null, true);
                                    } else {
                                        String text = UApp.localizeText(context.getString(ResourceIds3.confirmInteract));
                                        listener.showPrompt(text, new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clearing flag 2048 first means the next bump on
                                                // this creature goes straight to action 1 without
                                                // prompting again.
                                                other.clearFlag(2048);
                                                AutoBattler.this.doAction(1, applySkill, other, null, true);
                                                AutoBattler.this.listener.clearLayer();
                                            }
                                        });
                                    }
                                } else {
                                    doAction(1, applySkill, targetItem, null, true);
                                }
                                return -1;
                            }
                            swapped = false;
                            swappedAlly = false;
                        }
                    } else {
                        GameData.EntityType definition = targetItem.definition;
                        // Passages start action 5, pickups action 3, and unopened containers
                        // action 19 when locked or 4 otherwise; opened containers block the step.
                        if (definition.isPassage) {
                            doAction(5, applySkill, targetItem, null, true);
                            return -1;
                        }
                        if (definition.isPickup) {
                            doAction(3, applySkill, targetItem, null, true);
                            return -1;
                        }
                        if (definition.isContainer) {
                            if (!targetItem.opened) {
                                doAction(definition.isLocked ? 19 : 4, applySkill, targetItem, null, true);
                                return -1;
                            }
                            return 0;
                        }
                        int defKind = definition.kind;
                        // Either a kind-40 tile or an opened kind-38/39 tile is a linked teleport.
                        // It is refused in battle mode, while hasPlayer is set, or when linkId is
                        // 0.
                        if (defKind == 40 || Util.isEither(defKind, 38, 39) && targetItem.opened) {
                            if (state.battleMode || hasPlayer || targetItem.linkId == 0) {
                                return 0;
                            }
                            if (targetItem.definition.kind == 40) {
                                // a gate can only be entered from its open side
                                if (targetItem.isMarked ? playerDx != 1 || playerDy != 0 : playerDx != 0 || playerDy != -1) {
                                    return 0;
                                }
                                if (!targetItem.opened) {
                                    targetItem.opened = true;
                                }
                            }
                            applySkill.updateNegative(playerDx, playerDy);
                            candidates.clear();
                            GameData.Tile exit;
                            // A gate leads to the kind-38/39 tile with the same linkId, and such a
                            // tile leads back to the kind-40 tile.
                            if (targetItem.definition.kind == 40) {
                                exit = state.findLinkedPair(38, 39, targetItem.linkId);
                            } else {
                                exit = state.findLinked(40, targetItem.linkId);
                            }
                            if (exit == null) {
                                return 0;
                            }
                            boolean exitIsGate = exit.definition.kind == 40;
                            boolean exitMarked = exit.isMarked;
                            // These are the same step-out rules used for gate exits above: a
                            // marked gate at (4,4) gives a landing cell of (3,4).
                            int exitDx = exitMarked ? exitIsGate ? -1 : 1 : 0;
                            int exitDy = exitMarked ? 0 : exitIsGate ? 1 : -1;
                            Util.Point exitPos = exit.position;
                            int exitX = exitPos.x + exitDx;
                            int exitY = exitPos.y + exitDy;
                            teleportDest = null;
                            // A gate whose landing cell is taken refuses the jump; other exits
                            // search for a free spot, starting from the exit tile's position.
                            if (!state.isFree(exitX, exitY)) {
                                if (exitIsGate) {
                                    return 0;
                                }
                                if (!findFreeSpot(exitIsGate ? new Util.Point(exitX, exitY) : exit.position, teleportPoint)) {
                                    return 0;
                                }
                                teleportDest = new Util.Point(teleportPoint);
                            }
                            // The creature is not moved here: the fields record the jump, and
                            // delayNext(500) leaves it to later code.
                            teleportTarget = exit;
                            movingObject = applySkill;
                            boolean enteredGate = targetItem.definition.kind == 40;
                            animDx = enteredGate ? 1 : playerDx;
                            animDy = enteredGate ? -1 : playerDy;
                            animFromIndex = -1;
                            animSpeed = 1.0F;
                            delayNext(500);
                            return -1;
                        }
                        GameData.EntityType switchDefinition = targetItem.definition;
                        // An unopened switch starts action 13 for kinds 32, 38, 39, 48 and 58, and
                        // returns -1 without an action for other kinds. Kinds 48 and 58 are inert
                        // in battle mode, and opened switches block.
                        if (switchDefinition.isSwitch) {
                            if (!targetItem.opened && (!state.battleMode || !Util.isEither(switchDefinition.kind, 48, 58))) {
                                if (Util.isAnyOf(targetItem.definition.kind, 32, 38, 39, 48, 58)) {
                                    doAction(13, applySkill, targetItem, null, true);
                                }
                                return -1;
                            }
                            return 0;
                        }
                        swapped = false;
                        swappedAlly = false;
                    }
                } else {
                    swapped = false;
                    swappedAlly = false;
                }
            } else {
                // Non-hero creatures can only start action 18 on unhandled type-10 cells and use
                // passages; the final flag false is passed to doAction instead of true.
                if (!hasPlayer && targetItem == null && destCellData.type == 10 && (destCellData.value & 0x20) == 0) {
                    state.targetCell = new Util.Point(destX, destY);
                    doAction(18, applySkill, null, null, false);
                    return -1;
                }
                if (targetItem != null && targetItem.definition.isPassage) {
                    doAction(5, applySkill, targetItem, null, false);
                    return -1;
                }
                swapped = false;
                swappedAlly = false;
                dug = false;
            }
            // Reached only when no action was started; a positive range stops the creature from
            // entering the cell.
            if (hasPlayer) {
                return 0;
            }
            // Only single orthogonal steps push. The tile goes two cells beyond the mover: a mover
            // at (2,2) with dx 1 pushes the tile to (4,2). If the push fails, the mover swaps with
            // the tile instead, and the step fails only when that swap fails too.
            if (!swapped && targetItem != null && targetItem.definition.pushable) {
                if (Math.abs(playerDx) > 1 || Math.abs(playerDy) > 1 || playerDx != 0 && playerDy != 0) {
                    return 0;
                }
                Util.Point pos = applySkill.position;
                int pushX = pos.x + playerDx * 2;
                int pushY = pos.y + playerDy * 2;
                boolean moved = false;
                if (pushX >= 0 && pushY >= 0 && pushX < width && pushY < height) {
                    int pushIndex = width * pushY + pushX;
                    GameData.Cell pushCell = cells[pushIndex];
                    // When the hero pushes onto an empty surface-32 cell, the same spawn roll as
                    // for digging may place a kind-30 tile there and end the step.
                    if (applySkill == state.goal && pushCell.getSurface() == 32) {
                        if (state.items[pushIndex] == null) {
                            int chance = GameData.spawnChances[state.profile.getLevel(4)];
                            if (state.random.nextInt(100) < chance) {
                                state.spawn(30, pushX, pushY, false);
                                return 0;
                            }
                        }
                    }
                    if (visibility[pushIndex] > 0) {
                        byte pushType = pushCell.type;
                        boolean blocked = false;
                        // A type-3 cell takes the tile only when its bit 0x20 is set and all four
                        // neighbours are visible.
                        if (pushType == 3) {
                            if ((pushCell.value & 0x20) == 0 || visibility[pushIndex + 1] <= 0 || visibility[pushIndex - 1] <= 0
                                    || visibility[pushIndex + width] <= 0 || visibility[pushIndex - width] <= 0) {
                                blocked = true;
                            }
                        }
                        if (!blocked) {
                            // A kind-59 tile with linkId 1 can't be pushed by a non-hero while
                            // floodLevel is nonzero onto type-3 or type-8 cells or cells matching
                            // (1, 31, 17).
                            if (applySkill == state.goal || targetItem.definition.kind != 59 || targetItem.linkId != 1 || floodLevel == 0
                                    || pushType != 3 && pushType != 8 && !pushCell.matches(1, 31, 17)) {
                                moved = state.tryMove(targetItem, pushX, pushY);
                            }
                        }
                    }
                }
                if (!moved) {
                    swapped = state.swap(applySkill, targetItem);
                    if (!swapped) {
                        return 0;
                    }
                }
                // Triggers fire at the tile's new position when either the cell it left or the
                // cell it reached is a trigger.
                if (!destCellData.isTrigger()) {
                    Util.Point itemPos = targetItem.position;
                    if (cells[itemPos.y * width + itemPos.x].isTrigger()) {
                        Util.Point triggerPos = targetItem.position;
                        triggerAt(triggerPos.x, triggerPos.y);
                    }
                } else {
                    Util.Point triggerPos = targetItem.position;
                    triggerAt(triggerPos.x, triggerPos.y);
                }
                // A hero pushing a tile out of a surface-32 cell digs that cell after moving into
                // it.
                if (applySkill == state.goal && destCellData.getSurface() == 32) {
                    dug = true;
                }
                movedObject = targetItem;
                movedBySwap = !moved;
                pushed = true;
            } else {
                pushed = false;
            }
        } else {
            swapped = false;
            pushed = false;
            swappedAlly = false;
            dug = false;
        }
        // A swap already placed the mover, so tryMove runs only when no swap happened.
        if (!swapped && !state.tryMove(applySkill, destX, destY)) {
            return 0;
        }
        if (selectedCritter != null) {
            // Leaving a gate sets isMarked to the opposite of the gate's flag; a plain step
            // updates facing from the offset instead.
            applySkill.isMarked = !selectedCritter.isMarked;
        } else {
            applySkill.updateNegative(playerDx, playerDy);
        }
        // Stepping on a type-3 cell sets its bit 0x20 and forces the collection check below.
        if (destCellData.type == 3) {
            byte value = destCellData.value;
            if ((value & 0x20) == 0) {
                destCellData.value = (byte) (value | 0x20);
            }
            checkWin = true;
        }
        int animation = 2;
        if (applySkill == state.goal) {
            if (selectedCritter != null) {
                // After a gate exit the gate is opened, visibility is recomputed and lastTouch is
                // cleared.
                if (!selectedCritter.opened) {
                    selectedCritter.opened = true;
                }
                needsRedraw |= state.updateVisibility(true);
                lastTouch = null;
            }
            GameData.BoardState.MoveRecord record = animationCache;
            record.changed = false;
            // collectAt runs only after a gate exit or when checkWin is set; in battle mode, flag
            // 3 is cleared after a gate exit or when the collection changed something.
            if (selectedCritter != null || checkWin) {
                record.creature = state.goal;
                needsRedraw |= state.collectAt(record);
            }
            if (state.battleMode && (selectedCritter != null || checkWin && animationCache.changed)) {
                state.goal.clearFlag(3);
            }
            afterHeroMove();
            if (dug) {
                // Bits 0x20 and 0x40 are cleared and 0x40 is set, so 0x25 becomes 0x45.
                destCellData.value = (byte) ((byte) (destCellData.value & ~0x60) | 0x40);
                candidates.clear();
                applyAction(14, null, applySkill, null, null, true);
                GameActivity.instance.updateControls(true);
                listener.refresh();
                updateFacing(applySkill, null);
            } else if (destCellData.isRevealing()) {
                revealAt(destX, destY);
            }
        }
        GameData.BoardState current = state;
        GameData.Hero hero = current.goal;
        // Animation fields are filled for the hero, and for every creature in battle mode. A plain
        // step runs at speed 0.5, or 0.75 for the hero in fast mode.
        if (applySkill == hero || current.battleMode) {
            movingObject = applySkill;
            if (selectedCritter != null) {
                boolean fromGate = selectedCritter.definition.kind == 40;
                animDx = fromGate ? -2 : playerDx;
                animDy = fromGate ? 2 : playerDy;
                animSpeed = 1.0F;
            } else {
                animDx = playerDx;
                animDy = playerDy;
                animSpeed = fastMode && applySkill == hero ? 0.75F : 0.5F;
            }
            animFromIndex = selectedCritter == null && !swappedAlly && !pushed ? currentIndex : -1;
        }
        // A negative mapIndex skips finishMove. Gate exits and ally swaps use animation 5, pushes
        // keep 2, and other steps use mapIndex, with 0 becoming 1. The duration is 500 for gate
        // exits, 190 in battle, 100 for the hero in fast mode and 170 otherwise.
        if (mapIndex >= 0) {
            if (selectedCritter != null || swappedAlly) {
                animation = 5;
            } else if (!pushed) {
                animation = mapIndex > 0 ? mapIndex : 1;
            }
            int duration;
            if (selectedCritter != null) {
                duration = 500;
            } else if (current.battleMode) {
                duration = 190;
            } else if (fastMode && applySkill == hero) {
                duration = 100;
            } else {
                duration = 170;
            }
            finishMove(applySkill, animation, true, duration);
        }
        return 1;
    }

    /**
     * Sets markers to null only when every slot is null; one remaining point keeps the array.
     * markers must not be null when this runs.
     */
    private void clearMarkersIfEmpty() {
        Util.Point[] markers = state.markers;
        for (Util.Point point : markers) {
            if (point != null) {
                return;
            }
        }
        state.markers = null;
    }

    /**
     * Pops the last packed point, so points come out in reverse order of adding, and passes the
     * unpacked coordinates to tryStep. An empty list returns 0.
     */
    private int followPath(GameData.Creature creature) {
        if (this.candidates.isEmpty()) {
            return 0;
        }
        ArrayList candidates = this.candidates;
        int packed = (Integer) candidates.remove(candidates.size() - 1);
        stepPoint.unpack(packed);
        Util.Point point = stepPoint;
        return tryStep(creature, point.x, point.y, 0, false);
    }

    /**
     * Only in battle mode, this scans a 9-by-9 square around the creature, clipped to the board,
     * and checks only visible cells. It collects other creatures with no threat that are allied
     * with its team. If at least one of them is not stunned, each answers with a chance of 40, or
     * 80 when not timid, and all of them turn toward the creature. The creature then takes state
     * 32 and plays the animation of skill 20004; otherwise it returns false and nothing changes.
     */
    private boolean alertNearby(GameData.Creature creature) {
        boolean battle = state.battleMode;
        int alerted = 0;
        if (!battle) {
            return false;
        }
        ArrayList list = new ArrayList<>();
        boolean anyAwake = false;
        // A creature at (1,1) scans x and y from 0 to 5, because the lower bound is clipped to 0.
        for (int y = Math.max(creature.position.y - 4, 0); y <= Math.min(creature.position.y + 4, height - 1); y++) {
            for (int x = Math.max(creature.position.x - 4, 0); x <= Math.min(creature.position.x + 4, width - 1); x++) {
                if (visibility[y * width + x] > 0) {
                    GameData.Tile tile = state.items[width * y + x];
                    if (tile != null && tile != creature && tile.isCreature() && tile.getThreat(state.profile) <= 0) {
                        GameData.Creature other = (GameData.Creature) tile;
                        if (GameData.areAllied(creature.team, other.team)) {
                            list.add(other);
                            if (other.stunTurns <= 0) {
                                anyAwake = true;
                            }
                        }
                    }
                }
            }
        }
        if (!list.isEmpty() && anyAwake) {
            for (GameData.Creature other : (ArrayList<GameData.Creature>) list) {
                int chance = other.getCreatureType().timid ? 40 : 80;
                if (state.random.nextInt(100) < chance) {
                    alerted++;
                    alert(other);
                }
                updateFacing(other, creature);
            }
            // at least one of them always answers
            if (alerted == 0) {
                alert((GameData.Creature) list.get(state.random.nextInt(list.size())));
            }
            setCreatureState(creature, 32);
            finishMove(creature, ((GameData.Skill) GameData.skills.get(20004)).animation, true, 200);
            return true;
        }
        return false;
    }

    private void refillActionPoints(GameData.Creature creature) {
        int speed = creature.getSpeed();
        // Points carried over add to speed but are capped at speed + 1: speed 3 with 2 points left
        // gives min(5, 4) = 4. Flag 1024 is cleared whenever the result is positive.
        creature.setActionPoints(Math.min(creature.getActionPoints() + speed, speed + 1));
        if (creature.getActionPoints() > 0) {
            creature.clearFlag(1024);
        }
    }

    private void removeCreature(GameData.Creature creature) {
        GameData.BoardState board = state;
        // When the active creature is removed in battle, the turn moves on first, while it is
        // still at the head of turnOrder.
        if (board.battleMode && !board.turnOrder.isEmpty() && creature == state.turnOrder.get(0)) {
            nextTurn();
        }
        int kind = creature.definition.kind;
        state.remove(creature);
        // Kinds 195 to 197 increment profile counters 0 to 2, and the listener is told kind + 30,
        // which is 225 to 227.
        if (kind >= 195 && kind < 198) {
            ((GameData.Counter) state.profile.counters.get(kind - 195)).add(1);
            BoardListener current = listener;
            kind += 30;
            current.onCounterChanged(kind);
        }
    }

    /**
     * Runs only in battle mode with a non-empty order. It moves the head of turnOrder to the tail,
     * then ticks down that creature's stun, range and slow counters by one, never below zero. The
     * new head then gets its action points refilled.
     */
    private void nextTurn() {
        GameData.BoardState board = state;
        if (!board.battleMode) {
            return;
        }
        if (board.turnOrder.isEmpty()) {
            return;
        }
        candidates.clear();
        GameData.Creature creature = (GameData.Creature) state.turnOrder.remove(0);
        state.turnOrder.add(creature);
        int stun = creature.stunTurns;
        if (stun > 0) {
            creature.stunTurns = stun - 1;
        }
        int range = creature.range;
        // The decrement happens only for a positive range, and the listener is notified only when
        // the hero's range reaches exactly 0.
        if (range > 0 && (creature.range = range - 1) == 0 && creature == state.goal) {
            listener.onEffectEnded();
        }
        int slow = creature.slowTurns;
        if (slow > 0) {
            creature.slowTurns = slow - 1;
        }
        // The end of the hero's turn clears highlights and resets idleTurns.
        if (creature == state.goal) {
            clearHighlights();
            idleTurns = 0;
        }
        GameData.Creature next = (GameData.Creature) state.turnOrder.get(0);
        refillActionPoints(next);
        if (next == state.goal) {
            GameActivity.instance.updateControls(true);
        } else if (next.getCreatureType().hasTrait(64) && next.visible && !next.hasFlag(8192)) {
            if (next.hasFlag(4096)) {
                next.clearFlag(4096);
                next.setFlag(8192);
            } else {
                next.setFlag(4096);
            }
        }
    }

    /**
     * A timed highlight on a tile. drawHighlighted compares x with a sprite id and y with a value,
     * and treats age as running from 0 to 400.
     */
    static class Effect {
        int age;
        GameData.Tile owner;
        int x;
        int y;

        public Effect(GameData.Tile owner, int x, int y) {
            this.owner = owner;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Kinds of status icon passed to queueEffect by drawEntityAt.
     */
    enum ActionKind {
        ICO,
        ICO_BIG,
        BUFFS,
        REQUIRE_MP,
        REQUIRE_EP,
        CRITTER_HP,
        TAMEABLE
    }

    // resolves the player's action on the target tile: claims its value, spawns a creature
    // from it or removes it, then schedules the next step
    private boolean resolveTargetAction(boolean fromPlayer) {
        // Returns false only when the target is removed on use; that path sets no action and no
        // timer. Every other path sets an action code and starts a timer.
        GameData.BoardState state = puzzle;
        GameData.Creature actor = state.clue;
        GameData.Player player = state.goal;
        if (actor == player) {
            int targetKind = state.proc.definition.kind;
            // For target kinds 3 and 26, a roll of 0 to 19 out of 0 to 99 (20 in 100) skips normal
            // use and jumps to the spawn branch. Any other kind always goes on to the bonus test.
            if (targetKind != 3 && targetKind != 26 || state.rng.nextInt(100) >= 20) {
                // With bonus enabled, a kind-2 target also goes to the spawn branch on a roll
                // below 8, so 8 in 100.
                if (!puzzle.template.bonusEnabled || puzzle.proc.definition.kind != 2 || puzzle.rng.nextInt(100) >= 8) {
                    GameData.Tile target = puzzle.proc;
                    GameData.TileDef def = target.definition;
                    // A tile that is neither collectable nor usable only advances to action 3. The
                    // timer is 300 in scenario 3 and 350 otherwise.
                    if (!def.collectable && !def.usable) {
                        puzzle.action = 3;
                        setTimer(puzzle.scenario == 3 ? 300 : 350);
                        return true;
                    }
                    // A claim value of zero grants nothing and leaves the tile unlocked. It is
                    // still subject to the removeOnUse test below.
                    int value = target.claimValue();
                    if (value != 0) {
                        grantItem(value, 1);
                        GameData.Tile claimed = puzzle.proc;
                        claimed.isLocked = true;
                        if (!claimed.definition.silent) {
                            addFloatingText(claimed, value, fromPlayer, false);
                        }
                        // Kind-7 tiles also apply a delta of 8 in the second slot once their value
                        // has been granted.
                        if (puzzle.proc.definition.kind == 7) {
                            applyDelta(0, 8, 0, 0, 0, false, false);
                        }
                    }
                    GameData.Tile used = puzzle.proc;
                    if (used.definition.removeOnUse) {
                        puzzle.removeTile(used);
                        return false;
                    }
                    puzzle.action = 3;
                    setTimer(puzzle.scenario == 3 ? 300 : 350);
                    return true;
                }
            }
            // The tile is removed first but still read through puzzle.proc to find its kind and
            // position. proc is cleared only after the spawn.
            puzzle.removeTile(puzzle.proc);
            GameData.Tile source = puzzle.proc;
            int sourceKind = source.definition.kind;
            // Spawn mapping: kind 2 gives 286, kind 3 gives 275, and anything else (kind 26 here)
            // gives 214.
            int spawnKind = sourceKind == 2 ? 286 : sourceKind == 3 ? 275 : 214;
            Util.Point from = source.position;
            int fromX = from.x;
            int fromY = from.y;
            Util.Point to = puzzle.clue.position;
            // The spawned creature faces from the removed tile toward the acting creature. It is
            // kept in focusPiece so drawEntityAt gives it the hop animation.
            focusPiece = puzzle.spawnCreature(spawnKind, fromX, fromY, GameData.Tile.directionOf(to.x - fromX, to.y - fromY), 2);
            puzzle.proc = null;
            puzzle.action = 4;
            setTimer(350);
            return true;
        }
        // When the acting creature is not the player, nothing is claimed and the turn moves
        // straight to action 3.
        puzzle.action = 3;
        setTimer(puzzle.scenario == 3 ? 300 : 350);
        return true;
    }

    // scales a screen direction to unit length in the 64x32 cell metric
    private void normalize(Util.Point point) {
        int dx = point.x;
        // A zero vector is returned unchanged, since its length of 0 would make the scale
        // infinite.
        if (dx == 0 && point.y == 0) {
            return;
        }
        float n1 = dx / 64.0F;
        float n2 = point.y / 32.0F;
        // Example: (64, 32) gives n1 = 1 and n2 = 1 and scale ≈ 0.707, so the result is (45, 22)
        // after truncation toward zero.
        float scale = 1.0F / (float) Math.sqrt(n1 * n1 + n2 * n2);
        point.x = (int) ((scale * n1) * 64.0F);
        point.y = (int) ((scale * n2) * 32.0F);
    }

    private void drawHighlighted(GameData.Tile tile, int spriteId, int value, int x, int y, int size) {
        // a highlighted tile is drawn enlarged around its centre, shrinking back as the highlight ages
        if (!highlights.isEmpty()) {
            Iterator iter = highlights.iterator();
            while (iter.hasNext()) {
                Effect effect = (Effect) iter.next();
                // Only the first matching effect is used. A value of 0 never matches on y.
                if (effect.owner == tile && (effect.x == spriteId || (value != 0 && effect.y == value))) {
                    // Example: age 0 gives swell = 0.5·size, so the sprite is drawn at 2·size. Age
                    // 200 gives 1.5·size, and age 400 gives the normal size. The origin moves back
                    // by swell so the sprite stays centred.
                    float fade = (1.0F - effect.age / 400.0F) * 0.5F;
                    float swell = fade * size;
                    float drawSize = size + 2.0F * swell;
                    listener.drawGlow(spriteId, x - swell, y - swell, drawSize, drawSize);
                    return;
                }
            }
        }
        listener.drawGlow(spriteId, x, y, size, size);
    }

    // shows a contextual hint the first few times a webbed trap image is on screen
    private void showWebHint() {
        // The preference counts how many times the hint has been shown. Stored values 0, 1 and 2
        // each show it once and increment, and from 3 on nothing happens.
        int shownCount = UApp.instance.getIntPref("DNG_HINT_WEBBED", 0);
        if (shownCount < 3) {
            UApp.instance.putIntPref("DNG_HINT_WEBBED", shownCount + 1);
            listener.clearScreen();
        }
    }

    /**
     * Draws one tile at screen position (x, y). It works out the sprite, offset, scale, tilt and
     * alpha, then queues its status icons and effects.
     */
    private void drawEntityAt(GameData.Tile tile, int x, int y) {
        boolean isStatic = tile.isStatic();
        int estatus;
        // A locked tile with nonzero speed uses speed as its fallback sprite. Otherwise level is
        // used, for example level for every unlocked tile.
        if (!tile.isLocked || (estatus = tile.definition.speed) == 0) {
            estatus = tile.definition.level;
        }
        GameData.TileDef def = tile.definition;
        int estyle = def.offsetX;
        // the alternate sprite is used only while the player stands within reach of the tile,
        // or while the tile's cell matches the selected cell code
        chooseSprite: {
            if (estyle != 0) {
                Util.Point goalPos = puzzle.goal.position;
                int goalX = goalPos.x;
                Util.Point pos = tile.position;
                int tileX = pos.x;
                if (goalX >= tileX) {
                    int goalY = goalPos.y;
                    int tileY = pos.y;
                    if (goalY <= tileY) {
                        int reach = def.offsetY;
                        // The player must be right of the tile by at most reach and above it by at
                        // most reach. Example: tile (10, 10) with reach 2 accepts goal (11, 9) but
                        // rejects (9, 10).
                        if (goalX <= tileX + reach && goalY >= tileY - reach) {
                            break chooseSprite;
                        }
                    }
                }
                // For seeded tiles with a selection, the alternate sprite stays only if the cell
                // flag at y·width + x equals dialogCode, or equals a nonzero counter.
                if (!def.seeded || !puzzle.hasSelection) {
                    estyle = estatus;
                } else {
                    short[] cells = puzzle.cellFlags;
                    int index = pos.y * width + tileX;
                    if (dialogCode != cells[index]) {
                        if (counter == 0 || counter != cells[index]) {
                            estyle = estatus;
                        }
                    }
                }
            } else {
                estyle = estatus;
            }
        }
        float estrength = def.alpha;
        // Faint tiles are lifted. Example: alpha 0.5 raises the sprite by 8 pixels, and alpha 0.95
        // or more is not moved.
        if (estrength < 0.95F) {
            y -= (int) ((1.0F - estrength) * 16.0F);
        }
        if (tile == cursor || tile == current) {
            scratchPoint.x = x;
            scratchPoint.y = y;
            // The current tile takes the negated offset while animating, so it moves opposite to
            // the cursor.
            if (tile == current && animating) {
                applyOffset(scratchPoint, -moveCounter, -cursorIndex);
            } else {
                applyOffset(scratchPoint, moveCounter, cursorIndex);
            }
            x = scratchPoint.x;
            y = scratchPoint.y;
        }
        GameData.Tile actor = puzzle.clue;
        float energy;
        int tilted;
        boolean tiltForward;
        int shrinking;
        int drawX;
        int drawY;
        // Leaving unscaled sets tilted, tiltForward and shrinking to 0. Leaving plain keeps tilted
        // and tiltForward and zeroes shrinking. Leaving resolved keeps all three.
        resolved: {
            plain: {
                unscaled: {
                    if (actor != null) {
                        if (tile == actor) {
                            int action = puzzle.action;
                            // The actor lunges only in actions 1 and 2, and never in scenarios 15
                            // or 16.
                            if (action == 1 || action == 2) {
                                int scenario = puzzle.scenario;
                                if (scenario != 15 && scenario != 16) {
                                    if (scenario == 9) {
                                        ArrayList history = puzzle.history;
                                        // Scenario 9 aims at the history entry for the current
                                        // step, clamped to the last entry.
                                        GameData.Tile backHit = (GameData.Tile) history.get(Math.min(puzzle.step, history.size() - 1));
                                        Util.Point hitPos = backHit.position;
                                        Util.Point actorPos = puzzle.clue.position;
                                        aimPoint.x = hitPos.x - actorPos.x;
                                        aimPoint.y = hitPos.y - actorPos.y;
                                    } else {
                                        Util.Point breaker = puzzle.breakerA;
                                        Util.Point actorPos = actor.position;
                                        aimPoint.x = breaker.x - actorPos.x;
                                        aimPoint.y = breaker.y - actorPos.y;
                                    }
                                    toScreenChecked(aimPoint.x, aimPoint.y, scratchPoint, false);
                                    // The aim line and anchors are skipped in scenarios 3, 21, 4
                                    // and 13. They are also skipped for action 2 in scenarios 7,
                                    // 8, 12 and 20.
                                    if (!Util.isOneOf4(puzzle.scenario, 3, 21, 4, 13)) {
                                        if (puzzle.action != 2 || !Util.isOneOf4(puzzle.scenario, 7, 8, 12, 20)) {
                                            anchorC = scratchPoint.x;
                                            anchorD = scratchPoint.y;
                                            listener.drawLine(estyle, tile.definition.scale, centerPoint, cellTopLeft);
                                            anchorA = x;
                                            flashCount = y - centerPoint.y + cellTopLeft.y / 3;
                                            canActivate = true;
                                        }
                                    }
                                    int currentAction = puzzle.action;
                                    if (currentAction == 1 || currentAction == 2 && Util.isOneOf4(puzzle.scenario, 3, 21, 4, 13)) {
                                        float extra = progress;
                                        // In these scenarios the lunge ramps from 0 to 2 over the
                                        // first 120 ticks after cooldown and then stops. In other
                                        // scenarios action 2 runs progress backwards, pulling the
                                        // actor back.
                                        if (Util.isOneOf5(puzzle.scenario, 7, 8, 10, 12, 20)) {
                                            if (elapsed - cooldown < 120) {
                                                extra = (elapsed - cooldown) / 120.0F * 2.0F;
                                            } else {
                                                extra = 0.0F;
                                            }
                                        } else if (puzzle.action == 2) {
                                            extra = 1.0F - extra;
                                        }
                                        GameData.Tile target = puzzle.proc;
                                        // Example: progress 0.5 and a target with stepsPerFrame
                                        // give shift 0.15, so an aim vector of (45, 22) moves the
                                        // sprite by (6, 3).
                                        float shift = extra * (target != null && target.definition.stepsPerFrame ? 0.3F : 0.1F);
                                        // Only targets more than one cell away on an axis are
                                        // rescaled to unit length. Adjacent aims keep their raw
                                        // screen vector.
                                        if (Math.abs(aimPoint.x) > 1 || Math.abs(aimPoint.y) > 1) {
                                            normalize(scratchPoint);
                                        }
                                        drawX = (int) (scratchPoint.x * shift) + x;
                                        drawY = (int) (scratchPoint.y * shift) + y;
                                    } else {
                                        drawY = y;
                                        drawX = x;
                                    }
                                } else {
                                    drawY = y;
                                    drawX = x;
                                }
                            } else {
                                drawY = y;
                                drawX = x;
                            }
                        } else {
                            drawY = y;
                            drawX = x;
                        }
                        // tiles taking part in the current action are pushed toward or away from the actor
                        involved: {
                            // In scenario 9 the tile hit in the previous step (action 1) or the
                            // last history tile (action 2) always counts as involved.
                            if (puzzle.scenario == 9) {
                                if (puzzle.action == 1) {
                                    int step = puzzle.step;
                                    if (step > 0 && tile == puzzle.history.get(step - 1)) {
                                        break involved;
                                    }
                                }
                                if (puzzle.action == 2) {
                                    ArrayList history = puzzle.history;
                                    if (tile == history.get(history.size() - 1)) {
                                        break involved;
                                    }
                                }
                            }
                            int stage = puzzle.action;
                            // Other tiles move only during actions 2 and 3.
                            if (stage != 2 && stage != 3) {
                                energy = 1.0F;
                                break unscaled;
                            }
                            // The target counts unless the scenario is 16 or the tile is sticky.
                            // Other tiles count only in scenarios 8 and 15, or in scenario 9
                            // during action 3, and then only if they appear in history.
                            if (tile != puzzle.proc || puzzle.scenario == 16 || tile.definition.sticky) {
                                if (!Util.isOneOf2(puzzle.scenario, 8, 15)) {
                                    if (puzzle.scenario != 9 || puzzle.action != 3) {
                                        energy = 1.0F;
                                        break unscaled;
                                    }
                                }
                                if (!puzzle.history.contains(tile)) {
                                    energy = 1.0F;
                                    break unscaled;
                                }
                            }
                        }
                        // In scenarios 8 and 15 tiles are pushed away from breakerA, except a tile
                        // standing on it, which uses the actor as the origin.
                        if (Util.isOneOf2(puzzle.scenario, 8, 15) && !tile.position.sameAs(puzzle.breakerA)) {
                            Util.Point pos = tile.position;
                            Util.Point breaker = puzzle.breakerA;
                            delta.x = pos.x - breaker.x;
                            delta.y = pos.y - breaker.y;
                        } else {
                            Util.Point pos = tile.position;
                            Util.Point actorPos = puzzle.clue.position;
                            delta.x = pos.x - actorPos.x;
                            delta.y = pos.y - actorPos.y;
                        }
                        int phase = puzzle.action;
                        // A push happens in action 2, or in action 1 of scenario 9. In action 3
                        // the tile either shrinks, tilts or pulses. Other actions leave it as it
                        // is.
                        if (phase != 2 && (phase != 1 || puzzle.scenario != 9)) {
                            if (phase != 3) {
                                energy = 1.0F;
                            } else {
                                // In scenarios 3, 21 and 4 the tile slides back onto the actor and
                                // shrinks, reaching energy 0.2 at progress 1. It also fades
                                // through the shrinking flag.
                                if (Util.isOneOf3(puzzle.scenario, 3, 21, 4)) {
                                    toScreenChecked(delta.x, delta.y, scratchPoint, false);
                                    listener.drawLine(estyle, tile.definition.scale, centerPoint, cellTopLeft);
                                    float back = -scratchPoint.x;
                                    float t = progress;
                                    drawY += (int) ((-scratchPoint.y - centerPoint.y + cellTopLeft.y / 3) * t);
                                    drawX += (int) (back * t);
                                    energy = 1.0F - t * 0.8F;
                                    tilted = 0;
                                    tiltForward = false;
                                    shrinking = 1;
                                    break resolved;
                                }
                                if (tile != puzzle.cursorItem) {
                                    // Tilt goes forward when the tile lies right of or below its
                                    // origin on either axis.
                                    tiltForward = delta.x > 0 || delta.y > 0;
                                    energy = 1.0F;
                                    tilted = 1;
                                    break plain;
                                }
                                // Example: at progress 1, |sin(4.5π)| = 1, so the scale is 1.05 +
                                // 0.1 = 1.15.
                                float pulse = (float) Math.abs(Math.sin(progress * 3.141592653589793 * 4.5)) * 0.05F + 1.0F;
                                float grow = progress * 0.1F;
                                energy = pulse + grow;
                            }
                        } else if (puzzle.scenario != 15 || tile != puzzle.clue) {
                            toScreenChecked(delta.x, delta.y, scratchPoint, false);
                            if (Math.abs(delta.x) > 1 || Math.abs(delta.y) > 1) {
                                normalize(scratchPoint);
                            }
                            float swing = progress * 2.0F;
                            // Triangle wave that peaks at progress 0.5 with push 0.2. Progress
                            // 0.25 and 0.75 both give 0.1, and 0 and 1 give no push.
                            float push = (swing > 1.0F ? 2.0F - swing : swing) * 0.2F;
                            drawX += (int) (scratchPoint.x * push);
                            drawY += (int) (scratchPoint.y * push);
                            energy = 1.0F;
                        } else {
                            // In scenario 15 the actor itself grows instead, reaching 1.2 at
                            // progress 1.
                            float grow = progress * 0.2F;
                            energy = grow + 1.0F;
                        }
                    } else {
                        drawY = y;
                        drawX = x;
                        energy = 1.0F;
                    }
                }
                tilted = 0;
                tiltForward = false;
            }
            shrinking = 0;
        }
        // The marker is drawn at baseY, taken before the hop, so it stays on the ground while the
        // sprite jumps.
        float baseY = drawY;
        bounce: {
            if (tile == currentMob) {
                // The current mob always tilts, and its direction follows isMarked.
                tiltForward = tile.isMarked;
                tilted = 1;
            } else {
                if (tile != focusPiece) {
                    ArrayList chained = chainedUnits;
                    if (chained == null || !isStatic || !chained.contains(tile)) {
                        break bounce;
                    }
                }
                float t = progress;
                float swing = t * 2.0F;
                // The spawned focus piece, and static chained units, hop up to 24 pixels at
                // progress 0.5.
                drawY -= (int) ((swing > 1.0F ? 2.0F - swing : swing) * 32.0F * 0.75F);
                int kind = tile.definition.kind;
                // Kinds 195 to 197 also grow in from 0.2 to full scale as they hop.
                if (kind >= 195 && kind < 198) {
                    energy = 0.2F + t * 0.8F;
                }
            }
        }
        // Only non-selectable tiles draw a sprite, marker, glow or tint. Icons and effects below
        // are queued for every tile.
        if (!tile.definition.selectable) {
            int transparency;
            if (tilted == 0 && shrinking == 0) {
                transparency = 255;
            } else {
                // Tilting or shrinking tiles fade with progress. Example: 0.25 gives 191. Alpha is
                // reset to 255 after drawing.
                transparency = Util.clampInt((int) ((1.0F - progress) * 255.0F), 0, 255);
                if (transparency != 255) {
                    listener.setAlpha(transparency);
                }
            }
            GameData.TileDef markerDef = tile.definition;
            if (markerDef.primary && shrinking == 0) {
                float alpha = markerDef.alpha;
                if (alpha < 0.95F) {
                    listener.drawPulse(529, drawX, baseY, (alpha + 0.5F) * 0.666F, false);
                } else {
                    listener.drawMarker(529, drawX, baseY);
                }
            }
            GameData.TileDef glowDef = tile.definition;
            if (glowDef.fading && (!glowDef.spinning || !tile.isLocked)) {
                Util.Point pos = tile.position;
                // Each cell gets its own glow period between 400 and 699 ticks. Example: (2, 1)
                // gives (2 + 3)·11 % 300 + 400 = 455.
                int period = (pos.x + pos.y * 3) * 11 % 300 + 400;
                // Half a sine per period, so the halo swells from 0.96 to 1.0 of 200×100 and back,
                // and the offset keeps it centred.
                float pulse = (float) Math.abs(Math.sin((double) (animTick % period) / period * 3.141592653589793));
                listener.setBlendingModeAdd(true);
                float size = 0.04F * pulse + 0.96F;
                float offset = pulse * 0.015F;
                listener.drawGlow(ResourceIds.glowHalo, x - 100 - offset * 200.0F, y - 86 - offset * 100.0F, size * 200.0F, size * 100.0F);
                listener.setBlendingModeAdd(false);
            }
            if (tilted != 0) {
                float t = progress;
                float angle = 25.0F * t * (tiltForward ? 1 : -1);
                // The tilting sprite rotates up to 25 in either direction and sinks up to 32
                // pixels as progress reaches 1.
                drawY = (int) (drawY + t * 32.0F);
                listener.drawOverlay(estyle, drawX, drawY, tile.definition.scale, angle, tile.isMarked);
            } else {
                float px = drawX;
                float py = drawY;
                listener.drawPulse(estyle, px, py, tile.definition.scale * energy, tile.isMarked);
                // The style overlay is drawn only while unlocked, at 0.9 of energy rather than of
                // the definition's scale.
                if (!tile.isLocked) {
                    int style = tile.definition.style;
                    if (style != 0) {
                        listener.drawPulse(style, px, py, energy * 0.9F, tile.isMarked);
                    }
                }
            }
            if (transparency != 255) {
                listener.setAlpha(255);
            }
            GameData.TileDef tintDef = tile.definition;
            int tint = tintDef.tintR;
            // The tint effect origin is mirrored on x for marked tiles. Tint 1 and tint 2 each set
            // their own flag once drawn.
            if (tint != 0 && (!tintDef.spinning || !tile.isLocked)) {
                Util.Point pos = tile.position;
                float seed = (pos.x + pos.y * 3) * 37;
                float offsetX = tintDef.tintG;
                float tileAlpha = tintDef.alpha;
                float effectX = x + offsetX * tileAlpha * (tile.isMarked ? -1 : 1);
                float effectY = y - tintDef.tintB * tileAlpha;
                if (tint == 1) {
                    effectQueue.draw(listener, indicatorStyle, fromEffect.offset, effectX, effectY, seed);
                    animating2 = true;
                } else if (tint == 2) {
                    effectQueue.draw(listener, defaultStyle, effectState.offset, effectX, effectY, seed);
                    finished = true;
                }
            }
        }
        // status icons above a creature, stacked by slot
        int slot;
        icons: {
            GameData.Creature creature;
            // The cast relies on isStatic tiles being creatures. Each queued icon takes the next
            // slot, so their order fixes how they stack.
            if (isStatic && (creature = (GameData.Creature) tile).hitPoints() > 0) {
                int hpIcon;
                // The player never gets the hit-point icon. When pickIcon returns 0, stacking
                // starts at slot 0.
                if (tile != puzzle.goal && (hpIcon = pickIcon(creature.hitPoints(), creature.getKind())) != 0) {
                    queueEffect(ActionKind.CRITTER_HP, tile, hpIcon, x, y, 0);
                    slot = 1;
                } else {
                    slot = 0;
                }
                if (creature.isTameable()) {
                    queueEffect(ActionKind.TAMEABLE, tile, 0, x, y, slot);
                    slot++;
                }
                // The low ten flag bits mean buffs. Bit 1024, just above them, gets its own icon.
                if ((creature.flags & 0x3ff) != 0) {
                    queueEffect(ActionKind.BUFFS, tile, 0, x, y, slot);
                    slot++;
                }
                if (creature.health > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoHealth, x, y, slot);
                    slot++;
                }
                if (creature.power > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoPower, x, y, slot);
                    slot++;
                }
                if (creature.range > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoRange, x, y, slot);
                    slot++;
                }
                if (creature.hasFlag(1024)) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoFlagged, x, y, slot);
                    slot++;
                }
                if (tile == puzzle.goal) {
                    if (candidateCount2 > 0) {
                        queueEffect(ActionKind.ICO, tile, ResourceIds.icoPending, x, y, slot);
                        slot++;
                    }
                    // The waiting icon is left out when the cursor is on the player, or when it is
                    // the player's turn with no cursor, provided no actor or the player itself is
                    // acting.
                    if (cursor == puzzle.goal || isPlayerTurn() && cursor == null) {
                        GameData.Creature turnActor = puzzle.clue;
                        if (turnActor == null || turnActor == puzzle.goal) {
                            break icons;
                        }
                    }
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoWaiting, x, y, slot);
                    slot++;
                } else if (creature.level == 0) {
                    int mark = creature.mark;
                    // Only non-player creatures at level 0 with a mark from 1 to 999 show the mark
                    // icon.
                    if (mark > 0 && mark < 1000) {
                        queueEffect(ActionKind.ICO_BIG, tile, ResourceIds.icoMark, x, y, slot);
                        slot++;
                    }
                }
            } else {
                slot = 0;
            }
        }
        // A pending delay shows a requirement icon on hidden tiles, or on creatures whose owner is
        // solved. Kind 30 shows the special icon instead when trapsIndifferent and autoMode are
        // both set.
        if (tile.getDelay(puzzle.document) > 0 && (tile.isHidden || isStatic && ((GameData.Creature) tile).getOwner().solved)) {
            if (tile.definition.kind == 30 && trapsIndifferent && autoMode) {
                queueEffect(ActionKind.ICO_BIG, tile, ResourceIds.icoSpecial, x, y, slot);
            } else {
                queueEffect(ActionKind.REQUIRE_MP, tile, 0, x, y, slot);
            }
        } else if (tile.definition.kind == 28 && tile.isHidden) {
            // A hidden kind-28 tile shows the template's power requirement, unless it is the
            // target once the action has reached 2.
            if (tile != puzzle.proc || puzzle.action < 2) {
                queueEffect(ActionKind.REQUIRE_EP, tile, puzzle.template.power, x, y, slot);
            }
        }
        GameData.TileDef effectDef = tile.definition;
        // Exclusive tiles queue their sprite as an effect at the animated position, except for the
        // player. Tiles flagged hideEffectWhenLocked are skipped while locked.
        if (effectDef.exclusive && tile != puzzle.goal && (!effectDef.hideEffectWhenLocked || !tile.isLocked)) {
            Util.Point pos = tile.position;
            addEffect(estyle, drawX, drawY, pos.x, pos.y, tile.isMarked, effectDef.scale, tile);
            GameData.TileDef overlayDef = tile.definition;
            if (overlayDef.styleEffect && !tile.isLocked) {
                int style = overlayDef.style;
                if (style != 0) {
                    Util.Point overlayPos = tile.position;
                    addEffect(style, drawX, drawY, overlayPos.x, overlayPos.y, tile.isMarked, 0.9F, tile);
                }
            }
        }
    }

    /**
     * A rising text or icon. owner is held weakly so that a queued popup does not keep its tile
     * alive, and addPopup matches new popups against it by identity.
     */
    static class FloatingText {
        int icon;
        int age;
        int posY;
        WeakReference owner;
        int offsetY;
        int dirY;
        int dirX;
        int offsetX;
        int color;
        int amount;
        int zOrder;
        int parentIdx;
        int width;
        int height;

        public FloatingText(int delta, int advance, int clamp, int clampMin, int width, int height, GameData.Tile owner, int ranges) {
            this.amount = delta;
            this.zOrder = advance;
            this.parentIdx = clamp;
            this.offsetY = clampMin;
            this.width = width;
            this.height = height;
            this.color = ranges;
            this.owner = new WeakReference(owner);
        }
    }

    private static class DelayedTint {
        GameData.Tile target;
        int value;
    }

    static class DungeonEvent {
        GameData.Tile target;
        ActionKind kind;
        int level;
        int duration;
        int y;
        int x;
    }

    /**
     * Looks at every half cell in a 17x17 window (radius 8) clipped to the board. Each one gets
     * its 0x10 bit set if it holds a weighted object and cleared otherwise. When the window has at
     * least one half cell and all of them are weighted, the object at firstExit is removed and
     * firstExit drops to 0, so this runs at most once per exit. Example: y=3 on a 20-high board
     * scans rows 0 through 11.
     */
    private void updateRegionFlags(int x, int y) {
        int exit = this.firstExit;
        if (exit != 0 && state.items[exit] != null) {
            int allClear = 1;
            int any = 0;
            int yy = Math.max(y - 8, 0);
            while (yy <= Math.min(y + 8, this.height - 1)) {
                int xx = Math.max(x - 8, 0);
                while (xx <= Math.min(x + 8, this.width - 1)) {
                    int idx = (this.width * yy) + xx;
                    GameData.Cell cell = this.cells[idx];
                    if (cell.isHalf()) {
                        GameData.Tile tile = state.items[idx];
                        if (tile != null && tile.definition.weighted) {
                            cell.value |= 0x10;
                            any = 1;
                        } else {
                            cell.value &= ~0x10;
                            any = 1;
                            allClear = 0;
                        }
                    }
                    xx++;
                }
                yy++;
            }
            // The "any" test stops a window with no half cells at all from counting as all clear.
            if (any != 0 && allClear != 0) {
                GameData.Cell[] cellArr = this.cells;
                cellArr[exit].value |= 0x20;
                state.removeObject(state.items[exit]);
                this.firstExit = 0;
            }
        }
    }

    private void clearBoard(boolean resetStats, boolean notifyListener) {
        // This must be read before activeClue is nulled on the next line. Otherwise the comparison
        // with the hero would always be false.
        boolean wasEmpty = state.activeClue == state.goal;
        state.activeClue = null;
        state.activeItem = null;
        state.extras.clear();
        state.cursorItem = null;
        this.focusPiece = null;
        this.chainedUnits = null;
        if (resetStats) {
            // The lock is bumped only when stats are being reset and the active clue was the hero
            // itself.
            if (wasEmpty) {
                GameState.instance.bumpLock(true);
            }
        }
        if (notifyListener) {
            this.listener.flush();
        }
    }

    /**
     * Reacts to a click inside the inner 5x5 block, which sits at offsets 3 to 7 from the anchor.
     * It toggles that cell's 0x10 bit and then compares the whole block with rows and columns 3 to
     * 7 of the 8-wide mask for state.difficulty2. Example: anchor (10,4) and click (14,9) give
     * dx=4 and dy=5, which is accepted. Block cell row 0, col 0 is board cell (13,7), checked
     * against mask index 27.
     */
    private void matchPattern(int x, int y) {
        int exit = this.clickRadius;
        if (exit != 0 && state.items[exit] != null) {
            int dx = x - this.anchorX;
            int dy = y - this.anchorY;
            if (dx >= 3 && dx < 8 && dy >= 3 && dy < 8) {
                cells[(this.width * y) + x].value ^= 0x10;
                int matched = 1;
                // compare the 5x5 area against the current shape mask
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        int pos = (this.anchorY + 3 + row) * this.width + this.anchorX + 3 + col;
                        boolean isTrue1 = (cells[pos].value & 0x10) != 0;
                        boolean isTrue2 = GameData.shapeMasks[state.difficulty2][(row + 3) * 8 + (3 + col)] != 0;
                        if (isTrue1 != isTrue2) {
                            matched = 0;
                            // The break only leaves the column loop. Later rows are still
                            // compared, but matched stays 0 once it has been cleared.
                            break;
                        }
                    }
                }
                if (matched != 0) {
                    GameData.Cell[] cellArr = cells;
                    cellArr[exit].value |= 0x20;
                    state.removeObject(state.items[exit]);
                    clickRadius = 0;
                }
            }
        }
    }

    /**
     * Records a tile/value pair in the next pooled slot. The list only grows when chainDepth
     * reaches its size, and slots past chainDepth hold stale data that the next call overwrites.
     */
    private void drawTargetMarker(GameData.Tile tile, int value) {
        DelayedTint holder;
        if (chainDepth >= chainedMoves.size()) {
            holder = new DelayedTint();
            chainedMoves.add(holder);
        } else {
            holder = (DelayedTint) chainedMoves.get(chainDepth);
        }
        holder.target = tile;
        holder.value = value;
        chainDepth++;
    }

    /**
     * Searches a square of radius 7, or 12 while a selection is active, for the creature with the
     * shortest findPath length. Ties are broken by the lower priority. It returns null for the
     * hero, when the creature's own cell is closed, or when nothing qualifies. A positive health
     * is treated as isRanged. That allows level 1 or 2 candidates, passes -1 as findPath's level
     * argument, and reduces priority modulo 7.
     */
    private GameData.Creature findAttackTarget(GameData.Creature creature) {
        GameData.Hero hero = state.goal;
        if (creature == hero) {
            return null;
        }

        GameData.Creature best = null;
        if (cellFlags2[creature.position.y * width + creature.position.x] <= 0) {
            return null;
        }

        boolean isRanged = creature.health > 0;

        int range = 7;
        if (state.hasSelection) {
            range = 12;
        }

        int right = Math.min(creature.position.x + range, width - 1);
        int bottom = Math.min(creature.position.y + range, height - 1);

        int topBorder = Math.max(creature.position.y - range, 0);

        int bestScore = 2147483647;
        int bestDelay = 2147483647;

        int y = topBorder;
        while (y <= bottom) {
            int x = Math.max(creature.position.x - range, 0);
            while (x <= right) {
                int idx = width * y + x;
                if (cellFlags2[idx] > 0) {
                    GameData.Tile tile = state.items[idx];
                    if (tile != null && tile != creature && tile.isStatic()) {
                        int delay = tile.getDelay(state.document);
                        if (delay <= 0) {
                            // Every open, static, ready tile in range is cast to Creature. A
                            // static tile of another type would make this cast throw.
                            GameData.Creature candidate = (GameData.Creature) tile;
                            boolean immuneSelf = creature.level == 1 && candidate.hasFlag(2048);
                            if (!immuneSelf) {
                                if (GameData.isPair(creature.level, candidate.level) || (isRanged && Util.isOneOf2(candidate.level, 1, 2))) {
                                    int pathLen = state.findPath(creature.position, candidate.position,
                                            null, true, state.hasSelection ? 20 : 13, 20,
                                            isRanged ? -1 : creature.level, true, 0);
                                    // A pathLen of 0 means no path within the limits, so the
                                    // candidate is ignored.
                                    if (pathLen != 0) {
                                        int priority;
                                        if (isRanged) {
                                            priority = candidate.getStatusBits() % 7;
                                        } else {
                                            priority = candidate.getStatusBits();
                                        }
                                        // Example: A at path 5 with priority 9 and B at path 5
                                        // with priority 3 gives B. For a ranged creature, status
                                        // bits 9 become priority 2.
                                        if (bestScore > pathLen || bestScore == pathLen && bestDelay > priority) {
                                            bestScore = pathLen;
                                            bestDelay = priority;
                                            best = candidate;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                x++;
            }
            y++;
        }

        return best;
    }

    /**
     * Fills the next pooled Indicator slot and advances buffCount, in the same pattern as
     * drawTargetMarker.
     */
    private void queueEffect(ActionKind kind, GameData.Tile tile, int value, int x, int y, int row) {
        Indicator event;
        if (buffCount >= iconList.size()) {
            event = new Indicator();
            iconList.add(event);
        } else {
            event = (Indicator) iconList.get(buffCount);
        }
        event.kind = IndicatorKind.valueOf(kind.name());
        event.tile = tile;
        event.value = value;
        event.x = x;
        event.y = y;
        event.row = row;
        buffCount++;
    }

    /**
     * Only non-ranged creatures (health not above 0) on an open cell qualify, and only when
     * pendingList is non-empty. The result is the parent of a hidden pending creature of the same
     * level that is at most 5 cells away on each axis. The parent with the shortest path wins, and
     * ties go to lower status bits.
     */
    private GameData.Creature findLinkedTarget(GameData.Creature creature) {
        GameData.Hero hero = state.goal;
        if (creature == hero) {
            return null;
        }

        if (state.pendingList.isEmpty()) {
            return null;
        }

        if (cellFlags2[creature.position.y * width + creature.position.x] <= 0) {
            return null;
        }

        if (creature.health > 0) {
            return null;
        }

        GameData.Creature best = null;
        int bestScore = 2147483647;
        int bestDelay = 2147483647;

        Iterator iter = state.pendingList.iterator();
        while (iter.hasNext()) {
            GameData.Creature candidate = (GameData.Creature) iter.next();
            if (candidate == creature) {
                continue;
            }

            if (candidate.level != creature.level) {
                continue;
            }

            if (candidate.parent == null) {
                continue;
            }

            if (!candidate.hidden) {
                continue;
            }

            // too far away
            if (Math.abs(candidate.position.x - creature.position.x) > 5 || Math.abs(candidate.position.y - creature.position.y) > 5) {
                continue;
            }

            GameData.Creature parent = candidate.parent;
            // The path goes to the candidate's parent, not to the candidate, and has a larger
            // limit of 26.
            int pathLen = state.findPath(creature.position, parent.position, null, true, 26, 26,
                    creature.level, true, 0);
            if (pathLen == 0) {
                continue;
            }

            if (bestScore > pathLen || bestScore == pathLen && bestDelay > parent.getStatusBits()) {
                bestDelay = parent.getStatusBits();
                best = parent;
                bestScore = pathLen;
            }
        }

        return best;
    }

    /**
     * Stores the tile and its screen x/y and shade in the next pooled PendingDraw and advances
     * candidateCount.
     */
    private void drawStatusRing(GameData.Tile tile, int x, int y, int shade) {
        PendingDraw holder;
        if (candidateCount >= candidateMoves.size()) {
            holder = new PendingDraw();
            candidateMoves.add(holder);
        } else {
            holder = (PendingDraw) candidateMoves.get(candidateCount);
        }
        holder.tile = tile;
        holder.x = x;
        holder.y = y;
        holder.shade = shade;
        candidateCount++;
    }

    /**
     * Unlike findAttackTarget, this does not check whether the creature's own cell is open and
     * does not stop for the hero. It accepts only idle partners: same-pair level, no range, no
     * health, no cooldown, no adjacent match, and not the creature's own parent.
     */
    private GameData.Creature findNearbyTarget(GameData.Creature creature) {
        // Search region (+/-3 tiles)
        int right = Math.min(creature.position.x + 3, width - 1);
        int bottom = Math.min(creature.position.y + 3, height - 1);

        int topBorder = Math.max(creature.position.y - 3, 0);

        GameData.Creature best = null;
        int bestScore = 2147483647;

        int y = topBorder;
        while (y <= bottom) {
            int x = Math.max(creature.position.x - 3, 0);
            while (x <= right) {
                int idx = width * y + x;
                if (cellFlags2[idx] > 0) {
                    GameData.Tile tile = state.items[idx];
                    if (tile != null && tile != creature && tile.isStatic()) {
                        int delay = tile.getDelay(state.document);
                        if (delay <= 0) {
                            GameData.Creature candidate = (GameData.Creature) tile;
                            if (candidate != creature.parent) {
                                if (GameData.isPair(creature.level, candidate.level)) {
                                    if (candidate.range <= 0) {
                                        if (candidate.health <= 0) {
                                            if (candidate.cooldown <= 0 && !hasAdjacentMatch(candidate)) {
                                                if (state.canMoveAlong(creature.position, candidate.position, 3, 2)) {
                                                    int dist = creature.position.manhattanDistance(candidate.position);
                                                    // Strict comparison on Manhattan distance, so of two
                                                    // equally near partners the first one in the
                                                    // row-major scan is kept.
                                                    if (bestScore > dist) {
                                                        bestScore = dist;
                                                        best = candidate;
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
                x++;
            }
            y++;
        }

        return best;
    }

    private void queueMove(GameData.Tile tile, int x, int y) {
        highlights.add(new Effect(tile, x, y));
    }

    /**
     * Scans every interior cell for cells that are open, touch the hero's colour group, and
     * qualify as targets. It keeps the shortest route that findPath returns, trying with no colour
     * first and then with a colour taken from the cell or a neighbour. The result is 0 while a
     * selection is active.
     */
    private int planPath() {
        if (state.hasSelection) {
            return 0;
        }

        boolean flag167 = state.goal.history.hasFlag(167);
        boolean flag222 = state.goal.history.hasFlag(222);
        // Clearing the low ten bits keeps only the group part of the hero cell's flags, which
        // touchesGroup compares against.
        int baseColor = state.cellFlags[state.goal.position.y * width + state.goal.position.x] & ~0x3ff;
        ArrayList path = new ArrayList();
        ArrayList bestPath = null;
        int bestSteps = 2147483647;

        // Starting at 1 and stopping before the last row and column keeps the idx-1, idx+1 and
        // idx±width lookups below inside the board.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int idx = width * y + x;
                if (cellFlags2[idx] > 0 && state.touchesGroup(x, y, baseColor)) {
                    GameData.Tile tile = state.items[idx];
                    // a cell of type 3, 8 or 9 that is not open on all four sides is a target unless its object excludes it
                    boolean reachable = false;
                    if (Util.isOneOf3(cells[idx].type, 3, 8, 9)
                            && !(cellFlags2[idx - 1] > 0 && cellFlags2[idx + 1] > 0
                            && cellFlags2[idx - width] > 0 && cellFlags2[idx + width] > 0)) {
                        if (tile == null) {
                            reachable = true;
                        } else {
                            int kind = tile.definition.kind;
                            reachable = (kind != 29 || flag167) && (kind != 53 || flag222) && kind != 33;
                        }
                    }
                    // By operator precedence, the cell still becomes a target in three cases. Its
                    // mask matches (5,15,2) while flag 222 is set. Or its object is enabled and
                    // not kind 53. Or its object is kind 32, 38, 39 or 40 and not locked.
                    if (!reachable) {
                        boolean skip = (tile == null || (!tile.isEnabled(state) || tile.definition.kind == 53)
                                && (!Util.isOneOf4(tile.definition.kind, 32, 38, 39, 40) || tile.isLocked))
                                && (!cells[idx].matchesMasked(5, 15, 2) || !flag222);
                        reachable = !skip;
                    }
                    if (reachable) {
                        this.scratchPoint.x = x;
                        this.scratchPoint.y = y;
                        int steps = state.findPath(state.goal.position, this.scratchPoint, path, true, 200, 200, -2, true, 0);
                        if (steps == 0) {
                            int color = 0;
                            if (Util.isOneOf2(cells[idx].type, 3, 8)) {
                                // Each assignment runs inside its condition, so color ends up as
                                // the first non-zero flag of an open neighbour, checked left,
                                // right, up, then down. If the down neighbour is open but zero,
                                // color stays 0 and no retry happens.
                                if (cellFlags2[idx - 1] <= 0 || (color = state.cellFlags[idx - 1]) == 0) {
                                    if (cellFlags2[idx + 1] <= 0 || (color = state.cellFlags[idx + 1]) == 0) {
                                        if (cellFlags2[idx - width] <= 0 || (color = state.cellFlags[idx - width]) == 0) {
                                            if (cellFlags2[idx + width] > 0) {
                                                color = state.cellFlags[idx + width];
                                            } else {
                                                color = 0;
                                            }
                                        }
                                    }
                                }
                            } else {
                                color = state.cellFlags[idx];
                            }

                            if (color != 0) {
                                steps = state.findPath(state.goal.position, this.scratchPoint, path, true, 200, 200, -2, true, color);
                            }
                        }

                        // path is reused by every findPath call, so the best route is copied out.
                        // Strict comparison keeps the first of two equal-length routes.
                        if (steps != 0 && bestSteps > steps) {
                            if (bestPath == null) {
                                bestPath = new ArrayList();
                            } else {
                                bestPath.clear();
                            }
                            bestPath.addAll(path);
                            bestSteps = steps;
                        }
                    }
                }
            }
        }

        // 1: a route longer than 8 steps was stored, -1: a shorter one, 0: none found
        if (bestPath == null) {
            return 0;
        } else if (!bestPath.isEmpty()) {
            // The first element is dropped. A two-element route becomes one step and returns -1
            // after candidates are filled, while a one-element route returns -1 and leaves
            // candidates unchanged.
            bestPath.remove(0);
            if (bestPath.size() == 0) {
                return -1;
            }
            candidates.clear();
            candidates.addAll(bestPath);
            this.flag = false;

            // Example: a stored route of 10 elements keeps 9 after the removal, which is more than
            // 8, so autoMode is set and 1 is returned. A route of 9 keeps 8 and returns -1 with
            // candidates still filled.
            if (candidates.size() <= 8) {
                return -1;
            }
            this.autoMode = true;
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Asks the listener to show a hint, then queues an item icon above or below the tile. A hidden
     * type with a non-zero style uses that style at scale 0.9; every other type uses its own level
     * and scale. The item id must exist in itemsById, because the looked-up value is dereferenced
     * with no check.
     */
    private void addFloatingText(GameData.Tile tile, int itemId, boolean below, boolean extraLine) {
        GameData.EntityType type = tile.definition;
        if (type.style != 0 && type.hidden) {
            listener.showHint(type.style, 0.9f, centerPoint);
        } else {
            listener.showHint(type.level, type.scale, centerPoint);
        }
        // offsetY is worked out from centerPoint.y as it stands after showHint. Example: y=40
        // gives -78 above the tile, -15 below it, and 53 more when extraLine is set.
        int offsetY = -centerPoint.y - (below ? -25 : 38);
        if (extraLine) {
            offsetY += 53;
        }
        floatingTexts.add(new FloatingText(((GameState.ItemDef) GameState.itemsById.get(Integer.valueOf(itemId))).icon, 0,
                tile.position.x, tile.position.y, 0, offsetY, null, -3092272));
    }

    private void moveTowards(GameData.Creature creature, Util.Point target) {
        int dx = target.x - creature.position.x;
        int dy = target.y - creature.position.y;
        if (dx != 0 || dy != 0) {
            // An adjacent target is passed straight to the creature as a step. A farther target is
            // first turned into a point in anchor, and the creature's mark depends on whether that
            // point's x is negative.
            if (creature.position.isAdjacent(target)) {
                creature.updateNegative(dx, dy);
            } else {
                toScreenChecked(dx, dy, anchor, false);
                creature.isMarked = anchor.x < 0;
            }
        }
    }

    /**
     * Places a text popup 38 units above the point the listener returns, then pushes it down so it
     * does not overlap the newest popup that already exists for the same tile.
     */
    private void addPopup(GameData.Tile tile, int posY, int color) {
        listener.drawLine(tile.definition.level, tile.definition.scale, centerPoint, cellTopLeft);
        centerPoint.x = 0;
        centerPoint.y = -centerPoint.y - 38;
        adjustPopup(tile, centerPoint);

        // keep clear of the newest popup already shown for the same tile
        for (int i = floatingTexts.size() - 1; i >= 0; i--) {
            FloatingText existing = (FloatingText) floatingTexts.get(i);
            if (tile == existing.owner.get()) {
                // An older popup rises 80 units over 800 age units. Example: offsetY -60 at age
                // 400 has its top at -60-40+32 = -68, so a new popup at -78 is moved down to -68.
                float progress = existing.age / 800.0f;
                int topY = ((int) (existing.offsetY - progress * 80.0f)) + 32;
                if (centerPoint.y < topY) {
                    centerPoint.y = topY;
                }
                break;
            }
        }

        floatingTexts.add(new FloatingText(0, posY, tile.position.x,
                tile.position.y, centerPoint.x, centerPoint.y, tile, color));
    }

    /**
     * When the owner has a title, the action waits for the dialog. A 500 timer runs and isBusy
     * blocks other work until the callback. Without a title, an unconfirmed call does nothing.
     */
    private void confirmAction(GameData.Creature creature, boolean confirmed) {
        if (creature.getOwner().titleResId != 0) {
            setTimer(500);
            isBusy = true;
            listener.showDialog(creature.definition.level,
                    context.getString(creature.getOwner().titleResId), 0,
                    null, null, null, new Runnable() {
                        @Override
                        public void run() {
                            // The callback can run after the board has been torn down, so a null
                            // state ends it before any field is touched.
                            if (AutoBattler.this.state == null) {
                                return;
                            }
                            AutoBattler.this.isBusy = false;
                            AutoBattler.this.resetTimers();
                            AutoBattler.this.listener.clearLayer();
                            if (confirmed) {
                                // The creature may have left the board while the dialog was open.
                                // In that case the action is skipped and no new timer is started.
                                if (!AutoBattler.this.state.isUnlisted(creature)) {
                                    AutoBattler.this.performAction(creature);
                                }
                            } else {
                                AutoBattler.this.setTimer(350);
                            }
                        }
                    });
        } else if (confirmed) {
            performAction(creature);
        }
    }

    /**
     * The label is shown while the creature is still on the board, and it is removed before the
     * 350 timer starts.
     */
    private void performAction(GameData.Creature creature) {
        showCellLabel(creature, null);
        removePiece(creature);
        setTimer(350);
    }

    /**
     * Unlike setTimer, this leaves cooldownMax at its previous value.
     */
    private void resetTimers() {
        this.flag = false;
        this.progress = 0.0f;
        this.cooldown = 0;
    }

    /**
     * Draws up to 20 random directions and records the ones already tried in a 4-bit mask. It
     * returns the first blank neighbour, returns false as soon as all four (mask 15) have failed,
     * and also returns false when the draws run out. result is written only on success.
     */
    private boolean findFreeNeighbor(Util.Point origin, Util.Point result) {
        int used = 0;
        for (int k = 0; k < 20; k++) {
            int randDir = state.colMarks.nextInt(4);
            int bit = 1 << randDir;
            if ((used & bit) == 0) {
                scratchPoint.setDirection(randDir);
                scratchPoint.x += origin.x;
                scratchPoint.y += origin.y;
                if (state.isBlankPoint(scratchPoint)) {
                    result.copyFrom(scratchPoint);
                    return true;
                }
                used |= bit;
                if (used == 15) return false;
            }
        }
        return false;
    }

    /**
     * The drawable id goes in the Effect's x slot and 0 in its y slot.
     */
    private void applyStatus(GameData.Creature creature) {
        creature.power = 7;
        queueMove(creature, DrawableIds.statusIcon, 0);
    }

    /**
     * Chooses one of four sprite ids by the parity of x and y, which makes a repeating 2x2
     * pattern. Example: (2,3) has odd y and even x, which gives 1045.
     */
    private int directionSprite(int x, int y) {
        if ((y & 1) == 0) {
            return (x & 1) == 0 ? 1043 : 1042;
        }
        return (x & 1) == 0 ? 1045 : 1044;
    }

    /**
     * Counts the ability's difficulty, then finds or inserts the history entry for its kind. The
     * entry's col is incremented and the difficulty's bit is ORed into its kind byte.
     */
    private void recordStat(GameData.Ability ability) {
        if (ability.difficulty < GameState.instance.stats.counts.length) {
            GameState.instance.stats.counts[ability.difficulty]++;
        }

        GameState.SlotInfo found = null;
        for (Object o : GameState.instance.history) {
            GameState.SlotInfo entry = (GameState.SlotInfo) o;
            if (entry.itemId == ability.type.kind) {
                found = entry;
                break;
            }
        }

        if (found == null) {
            // insert the new entry in the order given by the kind groups
            int pos = 0;
            if (!GameState.instance.history.isEmpty()) {
                for (int[] group : GameData.kindGroups) {
                    boolean brk = false;
                    for (int i : group) {
                        if (i == ability.type.kind) {
                            brk = true;
                            break;
                        } else if (i == ((GameState.SlotInfo) GameState.instance.history.get(pos)).itemId) {
                            pos++;
                            if (pos >= GameState.instance.history.size()) {
                                brk = true;
                                break;
                            }
                        }
                    }
                    if (brk) break;
                }
            }

            found = new GameState.SlotInfo();
            GameState.instance.history.add(pos, found);
        }

        found.itemId = ability.type.kind;
        found.col = found.col + 1;
        found.kind = (byte) ((byte) (1 << ability.difficulty) | found.kind);
    }

    /**
     * Randomises i by up to ±base: base is i/5 from 15 up, 3 for 12 to 14, and 2 below that. The
     * result is never less than 1. Example: i=20 gives base 4 and a result from 16 to 24, and i=1
     * would reach -1 but is clamped to 1.
     */
    private int rollDelay(int i) {
        int base = i >= 15 ? i / 5 : i >= 12 ? 3 : 2;
        int delay = i + state.colMarks.nextInt(base * 2 + 1) - base;
        return Math.max(delay, 1);
    }

    /**
     * Restarts the timer. The same value goes into cooldown and cooldownMax so that progress can
     * be measured against the full duration.
     */
    private void setTimer(int i) {
        this.cooldown = i;
        this.cooldownMax = i;
        this.progress = 0.0f;
        flag = false;
    }

    /**
     * Pooled display record; addSprite overwrites every field, so stale values from an earlier use
     * never survive.
     */
    public static class SpriteEntry {
        int kind;
        int column;
        int row;
        GameData.Tile cell;
        int value;
        int duration;
        boolean highlighted;
        float scale;
    }

    /**
     * Non-positive amounts do nothing. gainExperience returns the amount actually granted, which
     * may be smaller, and only that granted amount reaches the score and the popup. With immediate
     * the listener is made visible at once; otherwise the shown flag is set instead.
     */
    private void awardPoints(int amount2, GameData.Tile tile, boolean bonus, boolean immediate) {
        if (amount2 <= 0) {
            return;
        }
        int realAmount = this.battle.document.gainExperience(amount2, true);
        if (realAmount > 0) {
            this.battle.goal.addScore(realAmount);
            if (tile != null) {
                addPopup(tile, realAmount, -8335232);
            }
            if (immediate) {
                this.listener.setVisible(true);
            } else {
                this.shown = true;
            }
        }
        // The bonus split uses the requested amount2, not realAmount, so the slots still gain even
        // when the player gained nothing.
        if (bonus) {
            distributeBonus(amount2);
        }
    }

    /**
     * Visits the three slots in order; slot i pairs battle.checkpoints[i] with document.abilities
     * entry i, so the two lists must line up. Example: amount 10 with a special boost becomes 150
     * * 10 / 100 = 15, and with no anchor becomes max(15 * 80 / 100, 1) = 12.
     */
    private void distributeBonus(int amount2) {
        if (amount2 <= 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            GameData.BoardState boardState = this.battle;
            if (boardState.checkpoints[i] != null) {
                GameData.Ability notebook = (GameData.Ability) boardState.document.abilities.get(i);
                int amount3 = amount2;
                if (notebook.hasSpecialBoost()) {
                    amount3 = (150 * amount2) / 100;
                }
                if (this.battle.checkpoints[i].anchor == null) {
                    // The floor of 1 keeps a small positive amount from rounding down to zero; for
                    // example, 1 * 80 / 100 = 0 becomes 1.
                    amount3 = Math.max((amount3 * 80) / 100, 1);
                }
                if (amount3 > 0) {
                    int realAmount = notebook.addProgress(amount3, true);
                    if (realAmount <= 0) {
                        continue;
                    } else {
                        // Only the amount the ability really accepted is recorded in redoData, and
                        // a zero or negative result skips the slot entirely.
                        this.battle.checkpoints[i].redoData.add(realAmount);
                        GameData.Creature mob = this.battle.checkpoints[i].anchor;
                        if (mob != null) {
                            addPopup(mob, realAmount, -8335232);
                        }
                    }
                }
            }
        }
    }

    /**
     * Precondition: cell.definition.kind is at least 190 and kind - 190 lies inside battle.notes;
     * otherwise the array access throws.
     */
    private GameData.Ability findTool(GameData.Tile cell) {
        return this.battle.notes[cell.definition.kind - 190];
    }

    private void showHelpMessage() {
        String string = this.context.getString(ResourceIds3.helpMessage);
        this.listener.onLog(string, ResourceIds.infoIcon);
    }

    /**
     * Claims the next slot in the sprite pool, overwrites every field of it and advances
     * spriteCount; nothing in this method ever shrinks the pool.
     */
    private void addSprite(int kind, int column, int row, int value, int duration, boolean highlighted, float scale,
            GameData.Tile cell) {
        SpriteEntry entry;
        // Reuse pooled entries before allocating new ones
        if (this.spriteCount < this.activeSprites.size()) {
            entry = (SpriteEntry) this.activeSprites.get(this.spriteCount);
        } else {
            entry = new SpriteEntry();
            this.activeSprites.add(entry);
        }
        entry.kind = kind;
        entry.column = column;
        entry.row = row;
        entry.value = value;
        entry.duration = duration;
        entry.highlighted = highlighted;
        entry.scale = scale;
        entry.cell = cell;
        this.spriteCount++;
    }

    private int getFlags(int cellIndex) {
        // values holds shorts, so a flag word with bit 15 set comes back as a negative int through
        // sign extension.
        return this.values[cellIndex];
    }

    private void showStatusMessage(boolean positive) {
        String string = this.context.getString(ResourceIds3.statusMessage);
        // The same status text is logged in both cases; only the icon shows whether the outcome
        // was positive.
        this.listener.onLog(string, positive ? ResourceIds.positiveIcon : ResourceIds.negativeIcon);
    }

    /**
     * Returns the HP actually removed from the victim. A victim whose delay is positive takes
     * nothing and the method returns 0. Action 17 deals a small random amount that can never kill.
     * All other actions roll against a base value that depends on the action, then may turn into a
     * critical hit before defense is subtracted. Lethal hits can still be cut down to leave 1 HP.
     */
    private int dealDamage(int action, GameData.Creature attacker, GameData.Creature victim, GameData.HintRecord hint,
            GameState.ItemDef item, boolean showPopup) {
        if (victim.getDelay(this.battle.document) > 0) {
            return 0;
        }
        int damage;
        boolean critical;
        if (action == 17) {
            damage = this.battle.random.nextInRange(3, 5);
            // Caps the roll at a quarter of max HP, with a floor of 1; for example, maxHp 8 gives
            // a cap of 2, so a roll of 4 becomes 2.
            int max = Math.max(victim.getMaxHp() / 4, 1);
            if (damage >= max) {
                damage = max;
            }
            // Always leaves at least 1 HP: with hp 2 the damage becomes 1, and with hp 0 it
            // becomes 0.
            if (damage >= victim.getHp()) {
                damage = Math.max(victim.getHp() - 1, 0);
            }
            critical = false;
        } else {
            int max;
            if (action == 14) {
                // Action 14 ignores the attacker and uses the rule value, raised to at least 5.
                max = Math.max(this.battle.rules.fixedDamage, 5);
            } else if (Util.isOneOf2(action, 8, 15)) {
                // Action 8 with an item of mode 3 halves the attack, but never below 1.
                if (action == 8 && item != null && item.mode == 3) {
                    max = Math.max(attacker.getAttack() / 2, 1);
                } else {
                    // Actions 8 and 15 otherwise use attack + 2 with a floor of 8; for action 8,
                    // the player or companion gains 3 more when its own document
                    // (companionDocument for the companion) has skill 3 at level 3 or higher.
                    max = Math.max(attacker.getAttack() + 2, 8);
                    if (action == 8) {
                        GameData.BoardState state = this.battle;
                        if ((attacker == state.goal || attacker == state.companion)
                                && (attacker == state.companion ? state.companionDocument : state.document).getSkillLevel(3) >= 3) {
                            max += 3;
                        }
                    }
                }
            } else {
                max = attacker.getAttack();
            }
            int rolled = rollDelay(max);
            // bonusPercent only matters when the hit is critical; each branch below resets it to
            // baseBonus unless a stronger bonus applies.
            int bonusPercent = 50;
            int baseBonus;
            // Item 143 used in action 7 by the player or companion with skill 3 at level 3 or
            // higher always becomes critical with a 50 percent bonus.
            if (action == 7 && item != null && item.id == 143 && attacker != null) {
                GameData.BoardState state = this.battle;
                if ((attacker == state.goal || attacker == state.companion)
                        && (attacker == state.companion ? state.companionDocument : state.document).getSkillLevel(3) >= 3) {
                    critical = true;
                    baseBonus = 50;
                } else {
                    critical = false;
                    baseBonus = 0;
                }
            } else {
                critical = false;
                baseBonus = 0;
            }
            if (hint != null) {
                GameData.BoardState state = this.battle;
                // For attackers other than the player, a hint never adds criticals, but a critical
                // already set by the item check above is kept.
                if (attacker != state.goal) {
                    bonusPercent = baseBonus;
                } else {
                    int hintId = hint.id;
                    // Hint 20002 is always critical and doubles the roll when skill 1 is at level
                    // 2 or higher; hint 20003 is critical only with skill 2 at level 3 or higher,
                    // keeping the 50 percent bonus.
                    if (hintId != 20002) {
                        if (hintId == 20003 && state.document.getSkillLevel(2) >= 3) {
                            critical = true;
                        } else {
                            bonusPercent = baseBonus;
                        }
                    } else {
                        if (state.document.getSkillLevel(1) >= 2) {
                            bonusPercent = 100;
                        }
                        critical = true;
                    }
                }
            } else if (action != 1 && action != 7) {
                bonusPercent = baseBonus;
            } else {
                boolean ownSide;
                if (attacker != null) {
                    GameData.BoardState state = this.battle;
                    ownSide = attacker == state.goal || attacker == state.companion;
                } else {
                    ownSide = false;
                }
                // Chance in percent of a critical hit
                int chance = ownSide && GameState.instance.isSkillActive(28) ? 10 : 5;
                // A draw below the chance means a critical hit: 5 percent normally, or 10 percent
                // for the player's side while skill 28 is active. Own-side criticals double the
                // roll, while others keep the 50 percent default.
                if (this.battle.random.nextInt(100) >= chance) {
                    bonusPercent = baseBonus;
                } else {
                    if (ownSide) {
                        bonusPercent = 100;
                    }
                    critical = true;
                }
            }
            // Example: a critical roll of 6 with a 50 percent bonus gives max(6 * 150 / 100, 2) =
            // 9; against defense 4 that is 5. The floor is 2 for criticals and 1 otherwise, so
            // this branch always deals at least 1.
            damage = Math.max((critical ? Math.max(rolled * (bonusPercent + 100) / 100, 2) : rolled) - victim.getDefense(),
                    critical ? 2 : 1);
        }
        if (damage > 0) {
            int hp = victim.getHp();
            if (damage >= hp) {
                // A lethal hit leaves 1 HP when the template is undying, or when a hostile victim
                // carries a tool that the document protects and the attacker has no charges left.
                if (victim.getTemplate().undying != 0) {
                    damage = Math.max(hp - 1, 0);
                } else if (victim.hasTool() && !isFriendly(victim) && attacker.charges <= 0) {
                    GameData.Ability tool = findTool(victim);
                    if (this.battle.document.protects(tool)) {
                        damage = Math.max(hp - 1, 0);
                    }
                }
            }
            victim.setHp(hp - damage);
            if (showPopup) {
                addPopup(victim, damage, critical ? -5177344 : -3193566);
            }
            GameData.Creature player = this.battle.goal;
            if (victim == player) {
                // At 0 HP the player is revived only while item 123 is held and applyHintDelta
                // accepts it; the item is then consumed with the bonus refund check and the
                // listener is told.
                if (player.getHp() <= 0) {
                    if (this.battle.goal.history.contains(123)
                            && applyHintDelta((GameState.ItemDef) GameState.itemsById.get(123), 2, false, false)) {
                        useItem(123, true, true);
                        this.listener.onRevive();
                        addFloatingText(this.battle.goal, 123, true, false);
                    }
                } else if (this.lowHpWarning == 0
                        && this.battle.goal.getHp() <= Math.min(this.battle.goal.getMaxHp() / 3, 15)) {
                    this.lowHpWarning = 1;
                }
            }
        }
        return damage;
    }

    private boolean hasFlag(int cellIndex) {
        return (this.values[cellIndex] & 4096) != 0;
    }

    private void showLowFundsMessage() {
        String string = this.context.getString(ResourceIds3.lowFundsMessage);
        this.listener.onLog(string, ResourceIds.coinIcon);
    }

    /**
     * Runs the pending task at most once every 180000 ms (three minutes). The timestamp is taken
     * after the task finishes, so the time the task itself takes does not count toward the next
     * interval.
     */
    private void throttleSave() {
        if (System.currentTimeMillis() < this.lastSaveTime + 180000L) {
            return;
        }
        GameState.instance.runPendingTask();
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Returns 0 when nothing was done: the index is out of 0..2, there are no anchors, the slot is
     * empty, a selection is active, or the move fails. It returns -1 when a path of at most 8
     * cells was found, and 1 after moving to the point and clearing its slot.
     */
    private int tryClearPoint(int point) {
        if (point < 0 || point >= 3) {
            return 0;
        }
        GameData.BoardState boardState = this.battle;
        Util.Point[] pointArr = boardState.anchors;
        if (pointArr == null) {
            return 0;
        }
        Util.Point clearing = pointArr[point];
        if (clearing == null) {
            return 0;
        }
        if (boardState.hasSelection) {
            return 0;
        }
        int found = boardState.findPath(boardState.goal.position, clearing, this.candidates, true, 200, 200, -2, true, 0);
        // findPath has just refilled candidates, so the cached path flag is reset here.
        this.pathDirty = false;
        if (found > 0 && this.candidates.size() <= 8) {
            return -1;
        }
        if (!moveTo(this.battle.anchors[point], true)) {
            return 0;
        }
        this.battle.anchors[point] = null;
        releaseEmptyTargets();
        return 1;
    }

    private void showTipMessage() {
        // Joins the two strings with a blank line and shows them as a dialog rather than a log
        // line.
        String s = this.context.getString(ResourceIds3.tipMessage) + "\n\n" + this.context.getString(ResourceIds3.tipDetails);
        this.listener.onDialog(s, ResourceIds.infoIcon);
    }

    /**
     * Records the action in battle, checks that the player can pay for it and takes payment, then
     * either sets a timer or hands a step count to finishMove. Every failed check calls clearBoard
     * and returns, so an aborted action never leaves a half-set actor behind. candidates is
     * cleared even when an action is already running.
     */
    private void startAction(int action, GameData.Creature actor, GameData.Tile target, GameData.HintRecord hint,
            boolean showMessages) {
        this.candidates.clear();
        GameData.BoardState state = this.battle;
        if (state.actor != null || this.lockCount != 0) {
            return;
        }
        state.actionType = action;
        state.actor = actor;
        state.target = target;
        if (target != null) {
            state.lastCell = target.position;
        }
        state.stage = 0;
        state.progress = 0;
        state.route = null;
        this.targetUnit = null;
        this.targetList = null;
        state.hint = hint;
        state.item = null;
        // Action 16 is only valid for the player acting on a static target; anything else aborts.
        if (action == 16 && (actor != state.goal || target == null || !target.isStatic())) {
            clearBoard(false, false);
            return;
        }
        state = this.battle;
        GameData.Creature current = state.actor;
        if (current == state.goal) {
            // While an item or hint is being used, the pending hint takes precedence over the
            // pending item, and if neither is set the action is cancelled.
            if (this.usingItem && Util.isOneOf6(state.actionType, 1, 7, 8, 10, 12, 20)) {
                GameData.HintRecord pending = this.pendingHint;
                if (pending != null) {
                    this.battle.hint = pending;
                } else {
                    GameState.ItemDef item = this.pendingItem;
                    if (item == null) {
                        clearSelection();
                        clearBoard(false, false);
                        return;
                    }
                    this.battle.item = item;
                }
            }
            clearSelection();
        } else if (state.actionType == 7 && current.getTemplate().itemId != 0) {
            this.battle.item = (GameState.ItemDef) GameState.itemsById.get(this.battle.actor.getTemplate().itemId);
        }
        // This runs before any cost check, so it also happens for actions that abort below.
        moveTowards(this.battle.actor, this.battle.lastCell);
        state = this.battle;
        int type = state.actionType;
        int steps = 1;
        if (type == 16) {
            // The target's flip is set to the opposite of the actor's.
            state.target.flipped = !state.actor.flipped;
        }
        if (state.actor == state.goal) {
            // Action 2 needs the player's best score to reach the target's delay, otherwise it is
            // refused with the tip message.
            if (type == 2) {
                int gems = state.goal.getBestScore();
                if (gems < this.battle.target.getDelay(this.battle.document)) {
                    if (showMessages) {
                        showTipMessage();
                    }
                    clearBoard(false, false);
                    return;
                }
            } else if (Util.isOneOf7(type, 1, 7, 8, 10, 12, 20, 21) || Util.isOneOf6(this.battle.actionType, 9, 5, 6, 13, 18, 19)) {
                state = this.battle;
                GameData.HintRecord record = state.hint;
                if (record != null) {
                    // Hint costs are checked with canAfford before chargeCost deducts them,
                    // because chargeCost itself never checks.
                    if (!canAfford(record, showMessages)) {
                        clearBoard(false, false);
                        return;
                    }
                    chargeCost(this.battle.hint);
                } else {
                    GameState.ItemDef item = state.item;
                    // An item action is only allowed while the player still holds that item in
                    // history.
                    if (item != null && !state.goal.history.contains(item.id)) {
                        clearBoard(false, false);
                        return;
                    }
                    state = this.battle;
                    int currentType = state.actionType;
                    int cost;
                    // Coin costs: action 6 uses the rule cost, 19 costs 4, 18 costs 1 on a cell of
                    // type 10 and 2 elsewhere, 13 costs 3 against kind 32 and nothing otherwise,
                    // and all others cost 1.
                    if (currentType == 6) {
                        cost = state.rules.spellCost;
                    } else if (currentType == 19) {
                        cost = 4;
                    } else if (currentType == 18) {
                        Util.Point cell = state.lastCell;
                        if (this.cells[cell.y * this.width + cell.x].type != 10) {
                            cost = 2;
                        } else {
                            cost = 1;
                        }
                    } else if (currentType == 13) {
                        if (state.target.definition.kind == 32) {
                            cost = 3;
                        } else {
                            cost = 0;
                        }
                    } else {
                        cost = 1;
                    }
                    if (cost > 0 && !spendCoins(cost)) {
                        if (showMessages) {
                            showLowFundsMessage();
                        }
                        clearBoard(false, false);
                        return;
                    }
                    GameState.ItemDef used = this.battle.item;
                    // The item is consumed only after the coins have been paid, so a failed
                    // payment keeps it.
                    if (used != null) {
                        useItem(used.id, false, true);
                        if (this.battle.actionType == 10) {
                            this.listener.onEvent(168);
                        }
                    }
                }
            }
        } else if (Util.isOneOf2(type, 7, 11)) {
            // Non-player actors spend one action for types 7 and 11; the count never goes below
            // zero.
            GameData.Creature acting = this.battle.actor;
            int left = acting.actionsLeft;
            if (left > 0) {
                acting.actionsLeft = left - 1;
            }
        }
        state = this.battle;
        type = state.actionType;
        // Action 16 and action 15 only set a timer, with 15 also entering stage 1; every other
        // action goes through finishMove.
        if (type == 16) {
            setTimer(120);
        } else if (type == 15) {
            state.stage = 1;
            setTimer(50);
        } else {
            GameData.HintRecord record = state.hint;
            // Step counts: a hint supplies its own; types 3, 21 and 4 take 3; types 19, 13, 2, 7,
            // 8, 10, 12 and 20 take 4; type 11 takes 2; type 18 takes 3 except on a cell of type
            // 10, where it keeps the default 1; all others take 3.
            if (record != null) {
                steps = record.steps;
            } else if (!Util.isOneOf3(type, 3, 21, 4)) {
                state = this.battle;
                int currentType = state.actionType;
                if (currentType != 19 && currentType != 13) {
                    if (currentType == 2) {
                        state.target.isStatic();
                        steps = 4;
                    } else if (!Util.isOneOf5(currentType, 7, 8, 10, 12, 20)) {
                        state = this.battle;
                        int nextType = state.actionType;
                        if (nextType == 11) {
                            steps = 2;
                        } else if (nextType == 18) {
                            Util.Point cell = state.lastCell;
                            if (this.cells[cell.y * this.width + cell.x].type != 10) {
                                steps = 3;
                            }
                        } else {
                            steps = 3;
                        }
                    } else {
                        steps = 4;
                    }
                } else {
                    steps = 4;
                }
            } else {
                steps = 3;
            }
            finishMove(this.battle.actor, steps, false, 120);
        }
    }

    /**
     * Returns true for everything except skills 16 and 32 on a mob for which isRangeA holds. Those
     * use checkpoint slot definition.kind - 195: skill 16 needs the slot to be unflagged, and
     * skill 32 needs it not to be dirty.
     */
    private boolean isUsable(GameData.Creature mob, int skill) {
        boolean available = true;
        if (!mob.isRangeA() || !Util.isOneOf2(skill, 16, 32)) {
            return true;
        }
        GameData.GameItem item = mob.definition;
        int index = item.kind - 195;
        GameData.BoardState.Checkpoint cp = this.battle.checkpoints[index];
        if (skill == 16) {
            available = true ^ cp.flagged;
        } else if (cp.dirty) {
            available = false;
        }
        return available;
    }

    /**
     * hpBonus is checked against getTimer and defBonus against the best score. The timer check
     * runs first, so only the low-funds message appears when both fail. The exit flag only
     * controls whether a message is shown.
     */
    private boolean canAfford(GameData.HintRecord rule, boolean exit) {
        if (rule.hpBonus > 0 && this.battle.goal.getTimer() < rule.hpBonus) {
            if (exit) {
                showLowFundsMessage();
            }
            return false;
        } else if (rule.defBonus <= 0 || this.battle.goal.getBestScore() >= rule.defBonus) {
            return true;
        } else {
            if (exit) {
                showTipMessage();
            }
            return false;
        }
    }

    /**
     * The scan covers a square around start2 clipped to the grid, with radius 2 when the pending
     * item has mode 4 and 1 otherwise, so pendingItem must not be null. Ready static or stackable
     * neighbours go into extras, and at least one static neighbour whose level pairs with the
     * selection is needed to start action 8.
     */
    private boolean selectNeighbors(GameData.Creature selection, Util.Point start2) {
        boolean rangeBased;
        byte twoRange;
        if (this.pendingItem.mode == 4) {
            rangeBased = true;
        } else {
            rangeBased = false;
        }
        this.battle.lastCell = new Util.Point(start2);
        this.battle.extras.clear();
        if (rangeBased) {
            twoRange = 2;
        } else {
            twoRange = 1;
        }
        boolean foundMatch = false;
        for (int y = Math.max(this.battle.lastCell.y - twoRange, 0); y <= Math.min(this.battle.lastCell.y + twoRange, this.height - 1); y++) {
            for (int x = Math.max(this.battle.lastCell.x - twoRange, 0); x <= Math.min(this.battle.lastCell.x + twoRange, this.width - 1); x++) {
                if (this.board[(this.width * y) + x] > 0) {
                    GameData.Tile neighbor = this.battle.items[(this.width * y) + x];
                    if (neighbor != null) {
                        if (neighbor == selection) {
                            // With radius 1, finding the selection itself inside the square
                            // cancels the whole selection.
                            if (!rangeBased) {
                                return false;
                            }
                        } else if (neighbor.getDelay(this.battle.document) <= 0 && (neighbor.isStatic() || neighbor.definition.isStackable())) {
                            this.battle.extras.add(neighbor);
                            if (neighbor.isStatic() && GameData.isPair(selection.level, ((GameData.Creature) neighbor).level)) {
                                foundMatch = true;
                            }
                        }
                    }
                }
            }
        }
        if (!foundMatch) {
            return false;
        }
        startAction(8, selection, null, null, true);
        return true;
    }

    /**
     * Adds the item with the given duration to the player's history and pauses the listener.
     */
    private void grantItem(int itemId, int duration) {
        this.battle.goal.history.add(itemId, duration);
        this.listener.pause();
    }

    /**
     * Deducts without checking for enough funds; callers such as startAction run canAfford first.
     * defBonus is also added to the spent statistic.
     */
    private void chargeCost(GameData.HintRecord rule) {
        if (rule.hpBonus > 0) {
            this.battle.goal.setTimer(this.battle.goal.getTimer() - rule.hpBonus);
        }
        if (rule.defBonus > 0) {
            this.battle.goal.setBestScore(this.battle.goal.getBestScore() - rule.defBonus);
            GameState.instance.stats.spent += rule.defBonus;
        }
    }

    /**
     * Needs an active selection. It gathers ready neighbours at neighborOffsets around the
     * attacker, keeping static level pairs and stackables, and needs at least one pair before it
     * starts action 9 with the given record as hint.
     */
    private boolean startChain(GameData.Creature attacker, GameData.HintRecord record) {
        GameData.BoardState boardState = this.battle;
        if (!boardState.hasSelection) {
            return false;
        }
        boardState.lastCell = attacker.position;
        this.battle.extras.clear();
        boolean foundPair = false;
        for (Util.Point offset : neighborOffsets) {
            // Unlike the clipped loops elsewhere, these offsets are not bounded against the grid,
            // so lastCell plus every offset has to be a valid cell index.
            GameData.Tile neighbor = this.battle.items[((this.width * (this.battle.lastCell.y + offset.y)) + this.battle.lastCell.x) + offset.x];
            if (neighbor == null || neighbor == attacker || neighbor.getDelay(this.battle.document) > 0) {
                continue;
            }
            if (neighbor.isStatic() && GameData.isPair(attacker.level, ((GameData.Creature) neighbor).level)) {
                this.battle.extras.add(neighbor);
                foundPair = true;
            } else if (neighbor.definition.isStackable()) {
                this.battle.extras.add(neighbor);
            }
        }
        if (!foundPair) {
            return false;
        }
        startAction(9, attacker, null, record, true);
        return true;
    }

    /**
     * Deducts only when the balance covers the amount: with 3 held and 4 asked, it returns false
     * and the balance stays 3.
     */
    private boolean spendCoins(int amount2) {
        if (this.battle.goal.getTimer() < amount2) {
            return false;
        }
        this.battle.goal.setTimer(this.battle.goal.getTimer() - amount2);
        return true;
    }

    /**
     * extras always starts with the selection itself, so action 15 starts even when no neighbour
     * qualifies; no messages are shown.
     */
    private void selectGroup(GameData.Creature selection) {
        this.battle.lastCell = selection.position;
        this.battle.extras.clear();
        this.battle.extras.add(selection);
        for (int y = Math.max(this.battle.lastCell.y - 1, 0); y <= Math.min(this.battle.lastCell.y + 1, this.height - 1); y++) {
            for (int x = Math.max(this.battle.lastCell.x - 1, 0); x <= Math.min(this.battle.lastCell.x + 1, this.width - 1); x++) {
                if (this.board[(this.width * y) + x] > 0) {
                    GameData.Tile neighbor = this.battle.items[(this.width * y) + x];
                    if (!(neighbor == null || neighbor == selection || neighbor.getDelay(this.battle.document) > 0)) {
                        if (neighbor.isStatic() && GameData.isPair(selection.level, ((GameData.Creature) neighbor).level)) {
                            this.battle.extras.add(neighbor);
                        } else if (neighbor.definition.isStackable()) {
                            this.battle.extras.add(neighbor);
                        }
                    }
                }
            }
        }
        startAction(15, selection, null, null, false);
    }

    /**
     * Returns 3 normally. It returns 4 when the item was really removed, the refund is requested,
     * the item is refundable and skill 4 has level 2; in that case item 224 is granted once. With
     * immediate the sound plays, and a refund also pauses the listener.
     */
    private int useItem(int itemId, boolean bonus, boolean immediate) {
        int bonus2 = 3;
        if (this.battle.goal.history.remove(itemId) && bonus
                && ((GameState.ItemDef) GameState.itemsById.get(itemId)).refundable
                && GameState.instance.getSkill(4).hasLevel(2)) {
            this.battle.goal.history.add(224, 1);
            bonus2 = 4;
        }
        if (immediate) {
            this.listener.onSound(itemId);
            if (bonus2 == 4) {
                this.listener.pause();
            }
        }
        return bonus2;
    }

    /**
     * Spawns effect 2 at the vertical centre of the item's sprite, computed as screenPos.y -
     * spriteOffset.y + spriteSize.y * 0.5.
     */
    private void drawCell(GameData.Tile item, GameData.Creature selection) {
        this.listener.onHighlight(item.definition.level, item.definition.scale, this.spriteOffset, this.spriteSize);
        toScreenChecked(item.position.x, item.position.y, this.screenPos, false);
        float dx = 0.0f;
        float dy = 0.0f;
        if (selection != null) {
            toScreenChecked(item.position.x - selection.position.x, item.position.y - selection.position.y, this.direction, false);
            Util.Point delta = this.direction;
            // A converted delta that is more than one unit in taxicab length, such as (1, 1), is
            // normalized first; the result is then scaled by 0.65 to give the effect's drift.
            if (Math.abs(delta.x) + Math.abs(delta.y) > 1) {
                normalize(delta);
            }
            dx = delta.x * 0.65f;
            dy = delta.y * 0.65f;
        }
        this.effectQueue.add(2, this.screenPos.x, this.screenPos.y - this.spriteOffset.y + this.spriteSize.y * 0.5f, dx, dy, 0.0f);
    }

    // In battle, alerts every visible creature of the same faction within 4 cells.
    private boolean callAllies(GameData.Creature creature) {
        // Outside a battle nothing is alerted and no effect or animation plays.
        if (!level.inBattle) {
            return false;
        }
        // The 9x9 window is clamped to the board, and it includes the creature's own cell, so the
        // caller is given the status too when its cell is visible.
        for (int row = Math.max(creature.pos.y - 4, 0); row <= Math.min(creature.pos.y + 4, height - 1); row++) {
            for (int col = Math.max(creature.pos.x - 4, 0); col <= Math.min(creature.pos.x + 4, width - 1); col++) {
                if (visibility[row * width + col] > 0) {
                    GameData.Entity entity = level.grid[width * row + col];
                    if (entity != null && entity.isCreature()) {
                        GameData.Creature other = (GameData.Creature) entity;
                        if (creature.faction == other.faction) {
                            other.addStatus(2);
                            showPuff(other, null);
                        }
                    }
                }
            }
        }
        addEffect(creature, 16);
        startAnimation(creature, 3, true, 200);
        return true;
    }

    // Restores the player's health, mana and shield and applies a status; with dryRun only
    // reports whether anything would change.
    private boolean restorePlayer(int hp, int mana, int shield, int status, int anim, boolean delayed,
            boolean dryRun) {
        // changed stays true only when a new status is applied; otherwise it falls back to whether
        // any pool was topped up.
        boolean changed = true;
        boolean restored = false;
        if (hp > 0) {
            int maxHp = level.player.getMaxHp();
            // A pool that is already full is skipped, so a full-health player gains nothing from
            // hp. Example: 95 of 100 hp with hp = 10 sets 100 and shows a gain of 5.
            if (level.player.getHp() < maxHp) {
                if (!dryRun) {
                    int before = level.player.getHp();
                    GameData.Creature player = level.player;
                    player.setHp(Math.min(player.getHp() + hp, maxHp));
                    int gained = level.player.getHp() - before;
                    showAmount(level.player, gained, -14626784);
                }
                // Set even in a dry run, so the dry run reports exactly what a real call would
                // change without touching the player.
                restored = true;
            }
        }
        if (mana > 0) {
            int maxMana = level.player.getMaxMana();
            if (level.player.getMana() < maxMana) {
                if (!dryRun) {
                    int before = level.player.getMana();
                    GameData.Creature player = level.player;
                    player.setMana(Math.min(player.getMana() + mana, maxMana));
                    int gained = level.player.getMana() - before;
                    showAmount(level.player, gained, -10641);
                }
                restored = true;
            }
        }
        if (shield > 0) {
            int current = level.player.getShield();
            int max = level.player.getMaxShield();
            if (current < max) {
                if (!dryRun) {
                    // Capped at the missing amount: shield 10 of 25 with a restore of 30 gains 15.
                    int gained = Math.min(shield, max - current);
                    level.player.setShield(current + gained);
                    showAmount(level.player, gained, -13590796);
                }
                restored = true;
            }
        }
        // A zero status, or one the player already has, never counts as a change by itself.
        if (status != 0 && !level.player.hasStatus(status)) {
            if (!dryRun) {
                level.player.addStatus(status);
                showStatus(level.player, 0, status);
            }
        } else {
            changed = restored;
        }
        // The animation plays only when something actually changed; a delayed animation waits 200
        // before it starts.
        if (changed && !dryRun) {
            startAnimation(level.player, anim, delayed, delayed ? 200 : 0);
        }
        return changed;
    }

    // Emits a puff particle centred on the entity's sprite.
    private void showPuff(GameData.Entity entity, Util.Point point) {
        // A null point means the puff appears at the entity's own cell.
        if (point == null) {
            point = entity.pos;
        }
        listener.measureSprite(entity.type.width, entity.type.height, spriteOffset, spriteSize);
        cellToScreen(point.x, point.y, tmpPoint, false);
        // The vertical position is the cell's screen point, moved up by the sprite offset and back
        // down by half the sprite height, which puts the puff at the sprite's middle.
        particles.emit(2, tmpPoint.x, tmpPoint.y - spriteOffset.y + spriteSize.y * 0.5F, 0.0F, 0.0F, 0.0F);
    }

    private boolean applyItem(Item item, int anim, boolean delayed, boolean dryRun) {
        // Maps the item's restore fields and status onto restorePlayer, so with dryRun true this
        // only tells whether using the item would have any effect.
        return restorePlayer(item.hpRestore, item.manaRestore, item.shieldRestore, item.statusEffect, anim,
                delayed, dryRun);
    }

    // Shifts the label of a door so that it does not overlap the surrounding walls.
    private void adjustLabelPosition(GameData.Entity entity, Util.Point point) {
        // Only entities with type id 27 or 28 are moved; the point is changed in place.
        if (Util.equalsAny(entity.type.id, 27, 28)) {
            Util.Point pos = entity.pos;
            // When the tile matches that pattern the label moves 42 down; otherwise it moves 18 up
            // and 20 away to the right if the left neighbour tile is of type 2 or 7, or 20 to the
            // left if not.
            if (cellTiles[pos.y * width + pos.x].matches(3, 15, 3)) {
                point.y += 42;
            } else {
                boolean wallOnLeft = pos.x > 0 && Util.equalsAny(cellTiles[pos.y * width + pos.x - 1].type, 2, 7);
                point.x += wallOnLeft ? 20 : -20;
                point.y -= 18;
            }
        }
    }

    private void cancelTargeting() {
        // The listener hears about the end of targeting only when targeting was active, while
        // targetEntity is cleared in every case.
        if (targeting) {
            targeting = false;
            targetAbility = null;
            targetItem = null;
            targetMask = null;
            listener.onTargetingEnd();
        }
        targetEntity = null;
    }

    private boolean canCast(GameData.Creature creature, int action) {
        // Requires both that the creature's kind supports the action and that the creature can
        // perform it now.
        return creature.getKind().supports(action) && canPerform(creature, action);
    }

    // Spawns up to three minions of the summoner's kind next to the given creature.
    private void summonMinions(GameData.Creature summoner, GameData.Creature near, int spawnMode, int range,
            int tag, boolean withModifier) {
        // Reset first so a caller sees null when no minion could be placed.
        spawned = null;
        // Stops after three minions, when the summoner runs out of charges, or when no free cell
        // is found near the target; each minion spent costs one charge.
        for (int count = 0; count < 3 && summoner.charges > 0 && findFreeCell(near.pos, 2, 4, range, tmpPoint);
                count++) {
            int summonType = summoner.getKind().summonType;
            GameData.Creature minion = level.spawn(summonType, tmpPoint.x, tmpPoint.y, false, spawnMode);
            // Every minion is turned to face the creature it was summoned next to.
            faceTowards(minion, near.pos);
            minion.tag = tag;
            if (withModifier) {
                // A zero default modifier means the minion is left unmodified.
                int modifier = GameData.getDefaultModifier(minion.type.id);
                if (modifier != 0) {
                    minion.applyModifier(modifier);
                }
            }
            showPuff(minion, null);
            if (spawned == null) {
                spawned = new ArrayList<>();
            }
            spawned.add(minion);
            summoner.charges--;
        }
    }

    // Passes the turn on once the current creature has no moves left.
    private boolean checkTurnOver() {
        if (!level.inBattle) {
            return false;
        }
        if (level.turnOrder.isEmpty()) {
            return false;
        }
        // The head of turnOrder is the creature whose turn it is; once its moves reach zero the
        // turn passes on.
        if (((GameData.Creature) level.turnOrder.get(0)).getMovesLeft() <= 0) {
            nextTurn();
            return true;
        }
        return false;
    }

    // Walks the stored path from the creature's position and checks every step is walkable.
    private boolean isPathClear(GameData.Creature creature, boolean skipLast) {
        if (pathList.isEmpty()) {
            return false;
        }
        // Starts from the creature's cell and adds each step offset in turn, so every cell along
        // the route is tested, not only the destination.
        tmpPoint.set(creature.pos);
        // With skipLast the element at index 0, the final step, is left out of the check.
        for (int index = pathList.size() - 1; index >= (skipLast ? 1 : 0); index--) {
            int packed = (Integer) pathList.get(index);
            stepPoint.unpack(packed);
            tmpPoint.x += stepPoint.x;
            tmpPoint.y += stepPoint.y;
            if (!level.isWalkable(tmpPoint.x, tmpPoint.y)) {
                return false;
            }
        }
        return true;
    }

    private GameData.Creature spawnNear(int kind, GameData.Entity entity, GameData.Creature near) {
        // First looks for a free cell next to the entity, then for one around the other creature;
        // with neither, nothing is spawned and null is returned.
        if (!findFreeCellNear(entity.pos, tmpPoint) && !findFreeCell(near.pos, 2, 4, 2, tmpPoint)) {
            return null;
        }
        GameData.Creature creature = level.spawn(kind, tmpPoint.x, tmpPoint.y, false, 2);
        faceTowards(creature, near.pos);
        showPuff(creature, null);
        return creature;
    }

    // Starts or ends a battle depending on whether any creature has an opponent;
    // returns true when a battle has just started.
    private boolean updateBattle() {
        boolean result = false;
        boolean battle = false;
        // Every non-player creature gets a fresh target; any opponent found alerts both sides, and
        // alerts the target too unless it is the player.
        for (GameData.Creature creature : (ArrayList<GameData.Creature>) level.creatures) {
            if (creature == level.player) {
                continue;
            }
            GameData.Creature opponent = findOpponent(creature);
            creature.target = opponent;
            creature.hasTarget = opponent != null;
            if (opponent != null) {
                alert(creature);
                GameData.Creature target = creature.target;
                if (target != level.player) {
                    alert(target);
                }
                battle = true;
            }
        }
        // Reads the flag before it is updated, so this extra search for opponents runs only while
        // a battle is already going on.
        if (level.inBattle) {
            for (GameData.Creature creature : (ArrayList<GameData.Creature>) level.creatures) {
                // The assignment inside the condition stores the opponent as a side effect;
                // creatures that already have a target keep it.
                if (creature == level.player || creature.target != null
                        || (creature.target = findOpponentInBattle(creature)) == null) {
                    continue;
                }
                alert(creature);
                battle = true;
            }
        }
        // From here on, only a change between battle and no battle does anything, so repeated
        // calls in the same state return false.
        if (level.inBattle != battle) {
            boolean started;
            level.inBattle = battle;
            if (!battle) {
                pathList.clear();
                level.turnOrder.clear();
                GameData.Creature guard = null;
                // Clears the per-battle state of every creature so the next battle starts from
                // zero.
                for (GameData.Creature creature : (ArrayList<GameData.Creature>) level.creatures) {
                    creature.target = null;
                    creature.clearStatus(1027);
                    creature.hitsTaken = 0;
                    creature.turnsWaited = 0;
                    creature.bonusMoves = 0;
                }
                GameData.Creature familiar = level.familiar;
                if (familiar != null) {
                    showPuff(familiar, null);
                    // Dismissing the familiar gives one item 168 back and keeps its current hp in
                    // level.familiarHp.
                    giveItem(168, 1);
                    level.familiarHp = level.familiar.getHp();
                    level.remove(level.familiar);
                    level.familiar = null;
                    listener.refreshSlot(168);
                }
                GameData.Creature escort = level.escort;
                if (escort != null) {
                    showPuff(escort, null);
                    level.remove(level.escort);
                    level.escort = null;
                    level.escortData = null;
                }
                // Each companion's hp and experience are saved in its slot before its creature is
                // removed, and slot numbers 225 to 227 are refreshed.
                for (int slot = 0; slot < 3; slot++) {
                    GameData.Level.CompanionSlot companion = level.companions[slot];
                    if (companion != null) {
                        GameData.Creature creature = companion.creature;
                        if (creature != null) {
                            companion.hp = creature.getHp();
                            companion.experience = companion.creature.experience;
                            showPuff(companion.creature, null);
                            level.remove(companion.creature);
                            companion.creature = null;
                            listener.refreshSlot(slot + 225);
                        }
                    }
                }
                listener.onBattleEnd();
                Quest quest = Progress.findActiveQuest(1, level.id);
                if (quest != null) {
                    int rewardType;
                    int bossTag;
                    // The first-stage boss applies while the quest is not completed; the
                    // second-stage boss applies only while the needed item is missing, or when no
                    // item is needed.
                    if (quest.bossTag != 0 && !quest.isCompleted()) {
                        rewardType = quest.rewardType;
                        bossTag = quest.bossTag;
                    } else if (quest.altBossTag != 0 && quest.isSecondStage()) {
                        int needed = quest.neededItem;
                        if (needed == 0 || !level.player.inventory.has(needed)) {
                            rewardType = quest.altRewardType;
                            bossTag = quest.altBossTag;
                        } else {
                            rewardType = 0;
                            bossTag = 0;
                        }
                    } else {
                        rewardType = 0;
                        bossTag = 0;
                    }
                    if (bossTag != 0) {
                        boolean bossPresent = false;
                        boolean rewardPresent = false;
                        // A unique creature with the boss tag, a creature of the reward type
                        // tagged with the quest id, or a guard tagged 1002 are what this loop
                        // looks for.
                        for (GameData.Creature creature : (ArrayList<GameData.Creature>) level.creatures) {
                            if (creature.getKind().unique && creature.tag == bossTag) {
                                bossPresent = true;
                                continue;
                            }
                            int typeId = creature.type.id;
                            if (typeId == rewardType && creature.tag == quest.id) {
                                rewardPresent = true;
                                continue;
                            }
                            int guardType = quest.guardType;
                            if (guardType != 0 && typeId == guardType && creature.tag == 1002) {
                                guard = creature;
                            }
                        }
                        // Neither the boss nor its reward is on the map: put the quest target back.
                        if (!bossPresent && !rewardPresent) {
                            // The guard and its marker entities are removed only when a guard was
                            // found, and the quest target is placed again either way.
                            if (guard != null) {
                                level.remove(guard);
                                GameData.Creature marker = level.findCreature(0, 1006);
                                if (marker != null) {
                                    level.remove(marker);
                                }
                                int markerType = quest.markerType;
                                if (markerType != 0) {
                                    GameData.Entity entity = level.findEntity(markerType, 1200);
                                    if (entity != null) {
                                        level.remove(entity);
                                    }
                                }
                            }
                            placeQuestTarget(rewardType, quest.id);
                        }
                    }
                }
                // Runs only when a battle ends; the start branch below does not call it.
                updateState();
                started = false;
            } else {
                pathList.clear();
                // The player is added to the order, then every entry gets its moves reset and a
                // new initiative before sorting.
                level.turnOrder.add(level.player);
                for (GameData.Creature creature : (ArrayList<GameData.Creature>) level.turnOrder) {
                    creature.setSpentMoves(0);
                    // Agility plus the kind's bonus, times ten, plus 0 to 29 at random: agility 5
                    // and bonus 1 gives a value from 60 to 89.
                    creature.initiative = (creature.getAgility() + creature.getKind().initiativeBonus) * 10
                            + level.random.nextInt(30);
                }
                // After sorting, the head of the order is the first creature to act.
                Collections.sort(level.turnOrder, new GameData.Creature.InitiativeComparator());
                startTurn((GameData.Creature) level.turnOrder.get(0));
                scheduleTurn(250);
                started = true;
            }
            // Both transitions drop any active targeting, refresh the HUD and clear the busy flag.
            cancelTargeting();
            listener.refreshHud();
            listener.setBusy(false);
            result = started;
        }
        return result;
    }

    private boolean isPlayerBelowHalf() {
        // Rounds the half up: with a maximum of 7 the threshold is 4, so the player counts as
        // below half at 3 hp or less.
        return level.player.getHp() < (level.player.getMaxHp() + 1) / 2;
    }

    // Checks for a visible creature hostile to the given one within the radius.
    private boolean hasHostileNear(GameData.Creature creature, GameData.Creature ignored, int radius) {
        // Scans a square of side 2 * radius + 1, clamped to the board, over visible cells only,
        // and returns at the first hostile creature found.
        for (int row = Math.max(creature.pos.y - radius, 0); row <= Math.min(creature.pos.y + radius, height - 1);
                row++) {
            for (int col = Math.max(creature.pos.x - radius, 0); col <= Math.min(creature.pos.x + radius, width - 1);
                    col++) {
                if (visibility[row * width + col] > 0) {
                    GameData.Entity entity = level.grid[width * row + col];
                    // Both the creature itself and the ignored creature are left out.
                    if (entity != null && entity != creature && entity != ignored && entity.isCreature()) {
                        GameData.Creature other = (GameData.Creature) entity;
                        if (GameData.areHostile(creature.faction, other.faction)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Marks visible objects within two cells of the player as revealed.
    private void revealNearby() {
        if (!autoReveal) {
            return;
        }
        // Covers the 5x5 square around the player, clamped to the board.
        for (int row = Math.max(level.player.pos.y - 2, 0); row <= Math.min(level.player.pos.y + 2, height - 1);
                row++) {
            for (int col = Math.max(level.player.pos.x - 2, 0);
                    col <= Math.min(level.player.pos.x + 2, width - 1); col++) {
                if (visibility[row * width + col] > 0) {
                    GameData.Entity entity = level.grid[width * row + col];
                    if (entity != null && !entity.isCreature() && !entity.revealed
                            && (entity.scoreFor(level.difficulty) > 0 || entity.type.id == 28)) {
                        entity.revealed = true;
                    }
                }
            }
        }
    }

    private boolean isBelowHalf(GameData.Creature creature) {
        // Rounds the half down: with a maximum of 7 a creature counts at 3 hp or less, and with 10
        // at 5 hp or less.
        return creature.getHp() <= creature.getMaxHp() / 2;
    }

    private boolean movePlayer(Util.Point point, boolean allowNearby) {
        // The old path is cleared even when the move is then refused.
        pathList.clear();
        if (level.inBattle) {
            return false;
        }
        Util.Point pos = level.player.pos;
        if (pos.x == point.x && pos.y == point.y) {
            return false;
        }
        // When the player's cell cannot be left, the move is refused unless allowNearby is set, in
        // which case the target becomes a free cell near the requested one.
        if (!level.canLeave(pos.x, pos.y)) {
            if (!allowNearby) {
                return false;
            }
            if (!findFreeCellNear(point, tmpPoint)) {
                return false;
            }
            point = tmpPoint;
        }
        if (!level.findPath(level.player, point.x, point.y)) {
            return false;
        }
        // mapChanged accumulates, so a change recorded earlier is never cleared here.
        boolean changed = mapChanged |= level.updateVisibility(true);
        moveTarget = null;
        GameData.Level.RevealParams params = revealParams;
        params.force = false;
        params.creature = level.player;
        mapChanged = changed | level.reveal(params);
        moved = true;
        revealNearby();
        startAnimation(level.player, 5, true, 170);
        listener.invalidate(true, true);
        return true;
    }

    // Shows a short explanation the first few times the player meets a boss, door, trap, chest or page.
    private void showFirstHint(GameData.Entity entity) {
        // Any creature qualifies, but among objects only the listed type ids get a hint.
        if (!entity.isCreature() && !Util.equalsAnyOf(entity.type.id, 27, 39, 30, 15, 55, 21, 37)) {
            return;
        }
        String key;
        if (entity.isCreature()) {
            key = "HINT_MP_BOSS";
        } else if (Util.equalsAny(entity.type.id, 27, 39)) {
            key = "HINT_MP_DOOR";
        } else {
            int typeId = entity.type.id;
            if (typeId == 30) {
                key = "HINT_MP_TRAP";
            } else if (typeId != 15 && typeId != 55) {
                key = "HINT_MP_CHEST";
            } else {
                key = "HINT_MP_PAGE";
            }
        }
        // Each key has its own counter in app storage, so every kind of hint is shown at most
        // three times.
        int shown = UApp.instance.getInt(key, 0);
        if (shown < 3) {
            shown++;
            UApp.instance.putInt(key, shown);
            StringBuilder builder = new StringBuilder();
            int textId;
            if (entity.isCreature()) {
                textId = ResourceIds3.hintBoss;
            } else {
                int typeId = entity.type.id;
                textId = typeId == 30 ? ResourceIds3.hintTrap
                        : typeId != 15 && typeId != 55 ? ResourceIds3.hintLocked : ResourceIds3.hintPage;
            }
            String message = builder.append(context.getString(textId)).append("\n\n")
                    .append(context.getString(ResourceIds3.hintFooter)).toString();
            listener.showHint(message, ResourceIds.hintIcon);
        }
    }

    // The target mask is a square of side 2 * radius + 1 centred on the player.
    private boolean isInTargetRange(Util.Point point) {
        if (targeting) {
            byte[] mask = targetMask;
            if (mask != null) {
                int x = point.x;
                Util.Point pos = level.player.pos;
                int radius = targetRadius;
                // The point must lie inside the square first, or the mask index would fall outside
                // the array.
                if (x >= pos.x - radius && x <= pos.x + radius) {
                    int y = point.y;
                    if (y >= pos.y - radius && y <= pos.y + radius
                            && mask[(y - pos.y + radius) * (radius * 2 + 1) + (x - pos.x + radius)] >= 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void maybeShowHelp() {
        // The help is shown only while the tutorial has been shown fewer than three times.
        if (Progress.tutorial.getShownCount() < 3) {
            listener.showHelp();
        }
    }

    // Checks the cells to the right and above the given one for a danger.
    private boolean isThreatened(int x, int y) {
        if (threatCheck == 0) {
            return false;
        }
        // Only cells to the right, above, and above-right of the given cell are checked, and each
        // offset is guarded by a bounds test so the index stays inside the row-major array.
        int index = y * width + x;
        if (x < width - 1) {
            int right = index + 1;
            // A tile of type 8 next to the cell extends the check one cell further in the same
            // direction.
            if (isDangerCell(right) || cellTiles[right].type == 8 && x < width - 2 && isFarDangerCell(index + 2)) {
                return true;
            }
        }
        if (y >= 1) {
            if (isDangerCell(index - width)) {
                return true;
            }
            if (cellTiles[index - width].type == 8 && y >= 2 && isFarDangerCell(index - width * 2)) {
                return true;
            }
        }
        if (y >= 1 && x < width - 1 && isFarDangerCell(index - width + 1)) {
            return true;
        }
        if (y >= 2 && x < width - 2 && isFarDangerCell(index - width * 2 + 2)) {
            return true;
        }
        if (y >= 3 && x < width - 3) {
            if (isFarDangerCell(index - width * 3 + 3)) {
                return true;
            }
            // Across a type 8 tile at this diagonal offset, the check reaches one cell higher and
            // one cell further right.
            if (cellTiles[index - width * 3 + 3].type == 8) {
                if (y >= 4 && isFarDangerCell(index - width * 4 + 3)) {
                    return true;
                }
                if (x < width - 4 && isFarDangerCell(index - width * 3 + 4)) {
                    return true;
                }
            }
        }
        if (y >= 2 && x < width - 1) {
            if (isFarDangerCell(index - width * 2 + 1)) {
                return true;
            }
            // A tile of type 3 extends the check one row further up in this column, and one cell
            // further right in the later row check.
            if (cellTiles[index - width * 2 + 1].type == 3 && y >= 3 && isFarDangerCell(index - width * 3 + 1)) {
                return true;
            }
        }
        if (y >= 3 && x < width - 2 && isFarDangerCell(index - width * 3 + 2)) {
            return true;
        }
        if (y >= 1 && x < width - 2) {
            if (isFarDangerCell(index - width + 2)) {
                return true;
            }
            if (cellTiles[index - width + 2].type == 3 && x < width - 3 && isFarDangerCell(index - width + 3)) {
                return true;
            }
        }
        if (y < 2) {
            return false;
        }
        return x < width - 3 && isFarDangerCell(index - width * 2 + 3);
    }

    boolean isPlayerTurn() {
        if (level.inBattle) {
            // In battle it is the player's turn only when the player is at the head of turnOrder;
            // outside battle it always is.
            if (level.turnOrder.get(0) != level.player) {
                return false;
            }
        }
        return true;
    }

    boolean canAct() {
        // The player can act only when the board is not locked, the player is not moving, and it
        // is the player's turn.
        return !locked && !level.player.isMoving() && isPlayerTurn();
    }

    // Advances all timers and animations; returns a bit mask (1 and 2) of pending work.
    public int advance(int move, float intensity, long now) {
        // An empty board does no work and reports nothing pending.
        if (boardWidth <= 0 || boardHeight <= 0) return 0;
        animTick = now;

        // The cursor and current tiles are cleared only on the call where the cooldown runs out.
        if (cooldown > 0 && (cooldown -= move) <= 0) {
            cooldown = 0;
            cursor = null;
            current = null;
        }

        // Fraction of the cooldown already elapsed; for example, cooldownMax 200 and cooldown 50
        // give 0.75, and a zero maximum gives 0.
        progress = cooldownMax <= 0 ? 0.0f : (float)(cooldownMax - cooldown) / cooldownMax;

        // Auto play steps only when no cooldown is running and neither flag nor isBusy is set; if
        // the step starts a cooldown, bit 1 is set just below.
        if (cooldown == 0 && !flag && !isBusy) {
            stepAutoPlay();
        }

        int result = cooldown > 0 ? 1 : 0;

        if (dirty) {
            dirty = false;
            // The step size is at least 1; with intensity 1 and not paused it is 190, so every
            // cell reaches 127 in one call, while paused gives 90.
            int dt = Math.max((int)(127.0f * intensity * (paused ? 0.714f : 1.5f)), 1);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    byte f = cellFlags2[width * y + x];
                    if (f > 0 && f != 127) {
                        f = (byte)Math.min(f + dt, 127);
                        cellFlags2[width * y + x] = f;
                        // Any cell still short of 127 keeps dirty set for the next call.
                        if (f != 127) dirty = true;
                    }
                }
            }
            if (dirty) {
                result |= 2;
            } else {
                // paused is reset only once every cell has finished.
                paused = false;
            }
        }

        if (candidateCount2 > 0) {
            // The counter runs up from a positive value and parks at -1 once it reaches 1200,
            // which stops further ticking.
            if ((candidateCount2 += move) >= 1200) candidateCount2 = -1;
            result |= 2;
        }

        if (effectQueue.tick(move)) result |= 1;

        if (finished) {
            // fromEffect and effectState are each pushed and updated with their own style on every
            // call while their flag is set.
            effectQueue.push(fromEffect, move, flashSpriteA, fromEffect.alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            if (effectQueue.update(fromEffect, flashSpriteA, null, move)) {
                result |= 2;
            }
        }

        if (animating2) {
            effectQueue.push(effectState, move, defaultStyle, effectState.alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            if (effectQueue.update(effectState, defaultStyle, null, move)) {
                result |= 2;
            }
        }

        for (Iterator it = floatingTexts.iterator(); it.hasNext();) {
            FloatingText ft = (FloatingText)it.next();
            ft.age += move;
            if (ft.age >= 800) it.remove();
        }

        for (Iterator it = highlights.iterator(); it.hasNext();) {
            Effect eff = (Effect)it.next();
            eff.age += move;
            if (eff.age >= 400) it.remove();
        }

        if (!floatingTexts.isEmpty() || !highlights.isEmpty()) {
            result |= 1;
        }

        if (cooldown2 > 0) {
            if ((cooldown2 -= move) <= 0) cooldown2 = 0;
            else result |= 1;
        }

        return result;
    }

    boolean canStartAction() {
        // A new action needs no pending move on the state, no slide target and a playable board.
        return state.pendingMove == null && cursorTarget == null && isPlayable();
    }

    boolean isSettled() {
        return cooldown == 0 && isPlayable();
    }

    // Stores the current position in one of three bookmark slots, spending item 173.
    void placeBookmark(int slot) {
        // Slots outside 0 to 2 are ignored without notice, as are all the failed checks below,
        // which return before any item is spent.
        if (slot >= 0 && slot < 3) {
            if (state.locked) {
                return;
            }
            if (!GameState.instance.getCounter(20).isAtLeast(10)) {
                return;
            }
            if (!state.session.items.has(173)) {
                return;
            }
            Util.Point[] bookmarks = state.bookmarks;
            if (bookmarks != null) {
                if (bookmarks[slot] != null) {
                    return;
                }
                // A cursor position already stored in another slot is not stored twice.
                for (Util.Point point : bookmarks) {
                    if (point != null) {
                        int x = point.x;
                        Util.Point pos = state.session.cursorPos;
                        if (x == pos.x && point.y == pos.y) {
                            return;
                        }
                    }
                }
            }
            state.session.items.consume(173);
            // Adds one of item slot + 237, so slot 2 yields item 239.
            state.session.items.add(slot + 237, 1);
            GameData.BoardState boardState = state;
            // The slot array is created on the first bookmark.
            if (boardState.bookmarks == null) {
                boardState.bookmarks = new Util.Point[3];
            }
            boardState.bookmarks[slot] = new Util.Point(boardState.session.cursorPos);
            // The listener calls come after the state change, so they see the new bookmark.
            listener.onItemConsumed(173);
            listener.onProgressChanged();
            listener.refresh();
        }
    }

    // Shifts the point by the move delta according to the current slide progress.
    void applySlideOffset(Util.Point point, int cellX, int cellY) {
        // Overwrites the shared delta field, which every call reuses.
        getMoveDelta(cellX, cellY, delta, false);
        // While a slide target exists, the point moves linearly with progress across the whole
        // cooldown.
        if (cursorTarget != null) {
            float px = point.x;
            Util.Point d = delta;
            float dx = d.x;
            float t = progress;
            point.x = (int)(px + dx * t);
            point.y = (int)(point.y + d.y * t);
        } else {
            float t = progress;
            float limit = moveSpeed;
            // Otherwise the offset applies only during the first moveSpeed part of progress; after
            // that the point is left unchanged.
            if (t < limit) {
                if (slidingIn) {
                    // Sliding in moves the point forward along the delta; with moveSpeed 0.5 and
                    // progress 0.25, k is 0.5 and the point shifts by half the delta.
                    float k = Util.clamp(t / limit, 0.0f, 1.0f);
                    float px = point.x;
                    Util.Point d = delta;
                    point.x = (int)(px + d.x * k);
                    point.y = (int)(point.y + d.y * k);
                } else {
                    // Sliding out starts a full delta behind and closes in; the same numbers give
                    // k 0.5, so the point sits half the delta back.
                    float k = Util.clamp(1.0f - t / limit, 0.0f, 1.0f);
                    float px = point.x;
                    Util.Point d = delta;
                    point.x = (int)(px - d.x * k);
                    point.y = (int)(point.y - d.y * k);
                }
            }
        }
    }

	/**
	 * Entity draw held back with its screen position and grey shade; render flushes candidateMoves
	 * entries 0 to candidateCount-1, switching the tint to shade first.
	 */
	private static class PendingDraw {
		GameData.Tile tile;
		int x;
		int y;
		int shade;
	}

	/**
	 * One entry of iconList; only the first buffCount entries are drawn. x and y are the screen
	 * anchor, row stacks the icon 37 px higher per row, and value is a drawable id for ICO,
	 * ICO_BIG and CRITTER_HP but the printed number for REQUIRE_EP.
	 */
	static class Indicator {
		IndicatorKind kind;
		GameData.Tile tile;
		int value;
		int x;
		int y;
		int row;
	}

	/**
	 * Chooses which branch of the indicator loop in render draws an Indicator.
	 */
	enum IndicatorKind {
		ICO,
		ICO_BIG,
		BUFFS,
		REQUIRE_MP,
		REQUIRE_EP,
		CRITTER_HP,
		TAMEABLE
	}

	/**
	 * Draws the whole frame; the per-frame counters are zeroed here, so any queue entries left
	 * from an earlier frame are ignored.
	 */
	public void render() {
		this.animating2 = false;
		this.finished = false;

		if (this.boardWidth > 0 && this.boardHeight > 0) {
			this.drawIndex = 0;
			this.candidateCount = 0;
			this.chainDepth = 0;
			this.buffCount = 0;
			// Example: moveSpeed 10, progress 4 gives true; at progress 5 the cursor goes back to
			// its stored cell.
			this.hasPendingPattern = this.cursor != null && this.selectedIndex != -1 && this.progress < this.moveSpeed * 0.5f;
			this.dialogCode = 0;
			this.counter = 0;

			Util.Point goalPos = this.state.goal.position;
			// For goal cells of type 3 or 8 the codes come from neighbours whose type has
			// flagLong; left is tried before above, right before below.
			if (Util.oneOf2(this.cells[goalPos.y * this.width + goalPos.x].type, 3, 8)) {
				int goalX = goalPos.x;
				int goalY = goalPos.y;
				// codes of linked neighbours: left or above first, then right or below
				if (goalX > 0 && GameData.optionSpecs[this.cells[goalY * this.width + goalX - 1].type].flagLong) {
					this.dialogCode = this.state.cellFlags[goalY * this.width + goalX - 1];
				}
				else if (goalY > 0 && GameData.optionSpecs[this.cells[(goalY - 1) * this.width + goalX].type].flagLong) {
					this.dialogCode = this.state.cellFlags[(goalY - 1) * this.width + goalX];
				}

				if (goalX < this.width - 1 && GameData.optionSpecs[this.cells[goalY * this.width + goalX + 1].type].flagLong) {
					this.counter = this.state.cellFlags[goalY * this.width + goalX + 1];
				}
				else if (goalY < this.height - 1 && GameData.optionSpecs[this.cells[(goalY + 1) * this.width + goalX].type].flagLong) {
					this.counter = this.state.cellFlags[(goalY + 1) * this.width + goalX];
				}

				// Moves a lone right/below code into dialogCode, so a non-zero counter afterwards
				// always means both sides had one.
				if (this.dialogCode == 0 && this.counter != 0) {
					this.dialogCode = this.counter;
					this.counter = 0;
				}
			}
			else {
				this.dialogCode = this.state.cellFlags[goalPos.y * this.width + goalPos.x];
			}

			// Screen corners to cells: the margins (two rows up, two columns right, four columns
			// left) keep tiles that only partly overlap the screen in the walk. Example: top-left
			// (10,3), top-right column 20 and bottom-left column 4 give startCol 10, startRow 1,
			// rowLength 12 and diagonals 10.
			this.toCell(0, 0, this.endPoint);
			int startCol = this.endPoint.x;
			int startRow = this.endPoint.y - 2;
			this.toCell(this.boardWidth, 0, this.endPoint);
			int endCol = this.endPoint.x + 2;
			this.toCell(0, this.boardHeight, this.endPoint);
			int bottomCol = this.endPoint.x - 4;
			this.listener.setTint(-1);
			this.canActivate = false;
			int diagonals = startCol - bottomCol;
			int rowLength = endCol - startCol;
			// shade caches the last grey level sent to setTint so the tint is only changed when it
			// differs; -1 is opaque white.
			int shade = 255;
			int tint = -1;

			// pass 0: floor layer, pass 1: walls, doors and objects
			for (int pass = 0; pass < 2; ++pass) {
				// walk the visible cells diagonal by diagonal
				for (int diag = 0; diag <= diagonals; diag++) {
					for (int half = 0; half < 2; half++) {
						// Chained entries are drawn before the next half-diagonal's cells, so
						// those cells paint over them.
						if (pass == 1 && this.chainDepth > 0) {
							for (int n = this.chainDepth - 1; n >= 0; --n) {
								DelayedTint action = (DelayedTint) this.chainedMoves.get(n);
								Util.Point actionPos = action.target.position;
								this.toScreenChecked(actionPos.x, actionPos.y, this.scratchPoint, true);
								int actionX = this.scratchPoint.x;
								int actionY = this.scratchPoint.y;
								int value = action.value;

								if (shade != value) {
									// Packs a grey level into opaque ARGB; value 200 becomes
									// 0xFFC8C8C8.
									tint = value << 16 | 0xff000000 | value << 8 | value;
									this.listener.setTint(tint);
									shade = value;
								}

								this.drawEntityAt(action.target, actionX, actionY);
							}

							this.chainDepth = 0;
						}

						for (int step = 0; step <= rowLength; step++) {
							// Each step moves one cell right and one down along a diagonal, and
							// half 1 moves one column left to cover the interleaved diagonal.
							// Example: startCol 10, startRow 1, diag 2, step 0, half 1 gives cell
							// (7,3).
							int cx = startCol - diag + step - half;
							int cy = startRow + diag + step;
							// Cells with negative coordinates are skipped, but once x or y passes
							// the board edge the rest of the row can only grow, so the loop
							// breaks.
							if (cx >= 0 && cy >= 0) {
								if (cx >= this.width) {
									break;
								}
								if (cy >= this.height) {
									break;
								}
								int index = this.width * cy + cx;
								GameData.Cell cell = this.cells[index];
								byte light = this.cellFlags2[index];
								// Empty cells (type 0) and unlit cells are never drawn, even as
								// floor.
								if (cell.type != 0 && light > 0) {
									this.toScreenChecked(cx, cy, this.scratchPoint, true);
									int sx = this.scratchPoint.x;
									int sy = this.scratchPoint.y;
									// Screen-space cull with wide margins, most below, so tall
									// sprites anchored off-screen still show.
									if (sx >= -144 && sx <= this.boardWidth + 144 && sy >= -32 && sy <= this.boardHeight + 290) {
										int cellShade = light * 2;

										// Light 127 doubles to 254; raising it to 255 lets full
										// light give exactly white.
										if (cellShade == 254) {
											cellShade = 255;
										}

										if (shade != cellShade) {
											tint = cellShade << 16 | 0xff000000 | cellShade << 8 | cellShade;
											this.listener.setTint(tint);
											shade = cellShade;
										}

										byte type = cell.type;
										GameData.TileType tileType = GameData.optionSpecs[type];
										GameData.Tile tile = this.state.items[index];

										if (pass == 0) {
											// Floor sprites are anchored 28 px below the cell's
											// screen point.
											int floorY = sy + 28;
											floor: {
												if (type == 1) {
													int variant = cell.variant & 0xf;
													if (Util.oneOf2(variant, 14, 15)) {
														// The full variant 30 (low nibble 14) uses sprite
														// 3098 instead of the table entry.
														int sprite = cell.variant == 30 ? 3098 : this.cellCounts2[variant];
														this.listener.showSprite(sprite, sx, floorY, this.hasFlag(index));
													}
													else if (variant == 13) {
														this.listener.drawMarker(this.directionSprite(cx, cy), sx, sy + 13);
													}
													else if (variant == 2) {
														// Variant 2 is mirrored when the cell on its left is
														// type 4.
														boolean mirrored = cx > 0 && this.cells[index - 1].type == 4;
														this.listener.showSprite(this.cellCounts2[variant], sx, floorY, mirrored);
													}
													else if (variant == 12) {
														// Bits 0x20 and 0x10 pick the look: 0x20 without
														// 0x10 gives the plain base; with 0x10 a marker
														// replaces the base, dimmed by a fixed colour while
														// its zero check holds. Without 0x20, cells in the
														// pattern window take an overlay from the pattern
														// table.
														byte bits = cell.variant;
														int overlay;
														boolean drawBase;
														if ((bits & 0x20) != 0) {
															if ((bits & 0x10) == 0) {
																overlay = -1;
																drawBase = true;
															}
															else {
																boolean inactive = this.firstExit == 0;
																if (inactive) {
																	this.listener.setTint(Util.mulColor(tint, -24416));
																}
																this.listener.drawMarker(1047, sx, floorY);
																if (inactive) {
																	this.listener.setTint(tint);
																}
																overlay = -1;
																drawBase = false;
															}
														}
														else {
															int patternX = cx - this.anchorX;
															int patternY = cy - this.anchorY;
															if (patternX < 0 || patternX >= 8 || patternY < 0 || patternY >= 8) {
																overlay = -1;
																drawBase = true;
															}
															else if ((bits & 0x10) == 0) {
																// Pattern values 1 to 5 become overlay sprites 20 to
																// 24 (value 3 gives 22); any other value means no
																// overlay.
																overlay = GameData.patterns[this.state.patternIndex][patternY * 8 + patternX];
																if (overlay >= 1 && overlay <= 5) {
																	overlay += 19;
																}
																else {
																	overlay = -1;
																}
																drawBase = true;
															}
															else {
																boolean inactive = this.clickRadius == 0;
																if (inactive) {
																	this.listener.setTint(Util.mulColor(tint, -24416));
																}
																this.listener.drawMarker(1047, sx, floorY);
																if (inactive) {
																	this.listener.setTint(tint);
																}
																overlay = -1;
																drawBase = false;
															}
														}
														if (drawBase) {
															this.listener.drawMarker(this.cellCounts2[variant], sx, floorY);
														}
														if (overlay != -1) {
															this.listener.drawMarker(overlay, sx, floorY);
														}
													}
													else {
														this.listener.drawMarker(this.cellCounts2[variant], sx, floorY);
													}

													// Overlay 96 is tested before 64; when neither
													// matches, a tile with id 30 still gets its own
													// overlay, and darkMode picks the alternate sprite
													// of each.
													int overlayBits = cell.getOverlay();
													if (overlayBits != 0) {
														int sprite;
														if (overlayBits == 96) {
															sprite = this.state.layout.darkMode ? 3103 : 10;
														}
														else if (overlayBits == 64) {
															sprite = this.state.layout.darkMode ? 3102 : 9;
														}
														else if (tile != null && tile.info.id == 30) {
															sprite = this.state.layout.darkMode ? 3101 : 8;
														}
														else {
															sprite = -1;
														}
														if (sprite != -1) {
															this.listener.drawMarker(sprite, sx, floorY);
														}
													}
												}
												else if (type == 4) {
													// Variant 2 draws no floor, 1 draws a direction
													// marker, 3 and 4 map to sprites 18 and 19, and the
													// rest use sprite 2.
													byte variant = cell.variant;
													if (variant != 2) {
														if (variant == 1) {
															this.listener.drawMarker(this.directionSprite(cx, cy), sx, floorY);
														}
														else {
															this.listener.showSprite(variant == 3 ? 18 : variant == 4 ? 19 : 2, sx, floorY, this.hasFlag(index));
														}
													}
												}
												else if (type == 5 && Util.oneOf2(cell.variant & 0xf, 1, 2)
														|| cell.type == 3 && Util.oneOf2(cell.variant & 0xf, 2, 3)) {
													this.listener.showSprite(3081, sx, floorY, this.hasFlag(index));
												}
												else {
													int floorSprite = tileType.floorSprite;
													if (floorSprite != -1) {
														// Type 2 floor shows only next to lit ground: when
														// left, below and below-left are all lit, or when a
														// lit left or lower neighbour is type 7, 8 or 9.
														// break floor stops it being drawn twice.
														if (cell.type == 2) {
															if (cx != 0 && cy != this.height - 1) {
																// The check above keeps index-1 and index+width
																// inside the board.
																if (this.cellFlags2[index - 1] > 0 && this.cellFlags2[index + this.width] > 0
																		&& this.cellFlags2[this.width + index - 1] > 0) {
																	this.listener.drawMarker(tileType.floorSprite, sx, floorY);
																	break floor;
																}
															}
															if (cx > 0 && this.cellFlags2[index - 1] > 0 && Util.oneOf3(this.cells[index - 1].type, 7, 8, 9)) {
																this.listener.drawMarker(tileType.floorSprite, sx, floorY);
																break floor;
															}
															if (cy < this.height - 1 && this.cellFlags2[index + this.width] > 0
																	&& Util.oneOf3(this.cells[index + this.width].type, 7, 8, 9)) {
																this.listener.drawMarker(tileType.floorSprite, sx, floorY);
															}
														}
														else if (tileType.mirrorable) {
															this.listener.showSprite(floorSprite, sx, floorY, this.hasFlag(index));
														}
														else {
															this.listener.drawMarker(floorSprite, sx, floorY);
														}
													}
												}
											}

											if (this.state.markers != null) {
												for (int m = 0; m < this.state.markers.length; m++) {
													Util.Point marker = this.state.markers[m];
													if (marker != null && marker.x == cx && marker.y == cy) {
														// Each marker slot m is tinted with its own colour
														// from markerColors, and the cell tint is restored
														// afterwards.
														this.listener.setTint(Util.mulColor(tint, GameData.markerColors[m]));
														this.listener.drawMarker(25, sx, floorY);
														this.listener.setTint(tint);
													}
												}
											}

											if (this.autoHint) {
												byte[] area = this.reachMask;
												if (area != null) {
													Util.Point goal = this.state.goal.position;
													int radius = this.reachRange;
													// Example: radius 2, goal (5,5), cell (6,4) reads
													// area[(4-5+2)*5 + (6-5+2)] = area[8]; the bounds
													// tests keep the index inside the grid.
													if (cx >= goal.x - radius && cx <= goal.x + radius
															&& cy >= goal.y - radius && cy <= goal.y + radius
															&& area[(cy - goal.y + radius) * (radius * 2 + 1) + (cx - goal.x + radius)] >= 1) {
														this.listener.drawMarker(11, sx, floorY);
													}
												}
											}

											// Tiles marked onFloor get their status ring in the
											// floor pass, others in pass 1, so the ring lands
											// under or over walls.
											if (tile != null && tile.info.onFloor) {
												this.drawStatusRing(tile, sx, sy, cellShade);
											}
										}
										else {
											if (this.hasPendingPattern) {
												if (index == this.selectedIndex) {
													tile = this.cursor;
												}
												else if (tile == this.cursor) {
													tile = null;
												}
											}

											// Only highlightable types are highlighted, and only
											// when hasAdjacentThreat reports a threat near the
											// cell.
											boolean highlighted = tileType.highlightable && this.hasAdjacentThreat(cx, cy);

											if (type == 2) {
												// Neighbours outside the board count as type 0, and
												// the short-circuit && keeps cellFlags2 from being
												// read for them.
												byte left = cx > 0 ? this.cells[index - 1].type : 0;
												byte right = cx < this.width - 1 ? this.cells[index + 1].type : 0;
												byte up = cy > 0 ? this.cells[index - this.width].type : 0;
												byte down = cy < this.height - 1 ? this.cells[this.width + index].type : 0;
												boolean doorHorizontal = left == 7 || right == 7;
												boolean doorVertical = up == 7 || down == 7;
												// A side connects when the neighbour is a wall, door
												// or type 5 and is either lit or a door runs across
												// the other axis.
												boolean wallLeft = Util.oneOf3(left, 2, 3, 5) && (this.cellFlags2[index - 1] > 0 || doorVertical);
												boolean wallRight = Util.oneOf3(right, 2, 3, 5) && (this.cellFlags2[index + 1] > 0 || doorVertical);
												boolean wallUp = Util.oneOf3(up, 2, 3, 5) && (this.cellFlags2[index - this.width] > 0 || doorHorizontal);
												boolean wallDown = Util.oneOf3(down, 2, 3, 5) && (this.cellFlags2[this.width + index] > 0 || doorHorizontal);
												// True when the wall continues left, or right with
												// nothing below; it picks the orientation of plain
												// pieces and decor.
												boolean facing = wallLeft || (!wallDown && wallRight);

												byte variant = cell.variant;
												GameData.WallDecor decor;
												// Only variants 1 to 15 have decor; 17 and others
												// are plain walls.
												if (variant > 0 && variant <= 15) {
													decor = GameData.wallDecors[variant];
												}
												else {
													decor = null;
												}

												// Up-right corner first; variant 17 uses a separate
												// pair of corner sprites, switching to the second
												// when the right or upper neighbour passes isOf(2,
												// 9).
												if (decor == null || !decor.replacesWall) {
													boolean drawn;
													if (wallRight && wallUp) {
														int sprite;
														if (variant == 17) {
															if ((cx >= this.width - 1 || !this.cells[index + 1].isOf(2, 9))
																	&& (cy <= 0 || !this.cells[index - this.width].isOf(2, 9))) {
																sprite = highlighted ? 566 : 565;
															}
															else {
																sprite = highlighted ? 568 : 567;
															}
														}
														else {
															sprite = highlighted ? 523 : 517;
														}
														this.listener.drawMarker(sprite, sx, sy);
														drawn = true;
													}
													else {
														drawn = false;
													}
													// The down-right and up-left pieces are skipped for
													// a full four-way junction.
													if (!wallLeft || !wallDown || !wallRight || !wallUp) {
														if (wallRight && wallDown) {
															this.listener.drawMarker(highlighted ? 520 : 514, sx, sy);
															drawn = true;
														}
														if (wallLeft && wallUp) {
															this.listener.drawMarker(highlighted ? 521 : 515, sx, sy);
															drawn = true;
														}
													}
													if (wallLeft && wallDown) {
														this.listener.drawMarker(highlighted ? 522 : 516, sx, sy);
													}
													else if (!drawn) {
														this.listener.drawMarker(facing ? highlighted ? 518 : 512 : highlighted ? 519 : 513, sx, sy);
													}
												}

												// Decor shows when alwaysShown, or when the cell in
												// front is lit: the one below when facing, else the
												// one on the left.
												if (decor != null && (decor.alwaysShown || (facing ? cy < this.height - 1 && this.cellFlags2[this.width + index] > 0
														: cx > 0 && this.cellFlags2[index - 1] > 0))) {
													if (cell.variant == 1) {
														// pulsing wall lamp with light cone, glow and flame effect
														int seed = cx + cy * 3;
														int period = seed * 11 % 300 + 400;
														float pulse = (float) Math.abs(Math.sin((double) (this.animTick % period) / period
																* 3.141592653589793));
														int side = facing ? 1 : -1;
														// Cone and glow are drawn additively, and additive
														// mode is switched off before the solid flame
														// sprite.
														this.listener.setBlendingModeAdd(true);
														if (!highlighted) {
															// The cone scale stays in 0.975..1.0 and the glow
															// scale in 0.95..1.0, so the pulse is subtle.
															float coneScale = 0.025F * pulse + 0.975F;
															this.listener.drawStretched(DrawableIds.lampLight, side * 48 + sx - 64.0F * coneScale, sy - 230,
																	coneScale * 128.0F, coneScale * 180.0F, !facing);
														}
														float glowScale = pulse * 0.05F + 0.95F;
														this.listener.drawGlow(DrawableIds.lampGlow, sx - 64 + side * 72, sy - 62, glowScale * 128.0F,
																glowScale * 64.0F);
														this.listener.setBlendingModeAdd(false);
														if (!highlighted) {
															// side (+1 or -1) mirrors the flame offset and cone
															// to the wall's facing side.
															this.listener.showSprite(530, side * 55 + sx, sy - 90, !facing);
															this.effectQueue.spawn(this.listener, flashSpriteA, this.fromEffect.layer, side * 55 + sx,
																	sy - 132, seed * 37);
															this.finished = true;
														}
													}
													else if (highlighted) {
														// A highlightSprite of 0 means no highlighted look;
														// with no mirrored sprite the plain one is flipped
														// instead.
														int sprite = decor.highlightSprite;
														if (sprite != 0) {
															int mirroredSprite = decor.highlightMirroredSprite;
															if (mirroredSprite != 0) {
																this.listener.drawMarker(facing ? sprite : mirroredSprite, sx, sy);
															}
															else {
																this.listener.showSprite(sprite, sx, sy, !facing);
															}
														}
													}
													else {
														int mirroredSprite = decor.mirroredSprite;
														if (mirroredSprite != 0) {
															this.listener.drawMarker(facing ? decor.sprite : mirroredSprite, sx, sy);
														}
														else {
															this.listener.showSprite(decor.sprite, sx, sy, !facing);
														}
													}
												}
											}
											else if (type == 3) {
												Util.Point goal = this.state.goal.position;
												boolean notGoal = !(cx == goal.x && cy == goal.y);
												byte bits = cell.variant;
												// Low nibble is the door kind, bit 0x20 means open;
												// doors are mirrored unless the left neighbour is a
												// wall or type 7.
												int doorKind = bits & 0xf;
												boolean open = (bits & 0x20) != 0;
												boolean mirrored = !(cx > 0 && Util.oneOf2(this.cells[index - 1].type, 2, 7));
												// Kind 3 is drawn at 0.9 scale and only while
												// closed; other kinds are skipped on the goal's own
												// cell.
												if (doorKind == 3) {
													if (!open) {
														this.listener.drawScaled(3110, sx, sy, 0.9F, mirrored);
														this.addEffect(3110, sx, sy, cx, cy, mirrored, 0.9F, null);
													}
												}
												else if (notGoal) {
													boolean faded;
													int sprite;
													if (tile != null) {
														// Tiles with these ids replace the door sprite; any
														// other tile except the goal fades the door to half
														// alpha.
														if (Util.oneOf7(tile.info.id, 27, 28, 29, 33, 35, 60, 53)) {
															sprite = tile.info.sprite;
															faded = false;
														}
														else if (tile != this.state.goal) {
															sprite = -1;
															faded = true;
														}
														else {
															sprite = -1;
															faded = false;
														}
													}
													else {
														sprite = -1;
														faded = false;
													}
													// Highlighted doors lose their frame, and kind 2
													// never has one; alpha 128 set here stays on until
													// after the door sprite.
													if (!highlighted) {
														if (faded) {
															this.listener.setAlpha(128);
														}
														if (doorKind != 2) {
															this.listener.drawMarker(mirrored ? 525 : 524, sx, sy);
														}
													}
													if (sprite == -1) {
														if (doorKind == 2) {
															sprite = open ? 6657 : 6656;
														}
														else if (open) {
															sprite = highlighted ? 533 : 532;
														}
														else if (doorKind == 1) {
															sprite = 556;
														}
														else {
															sprite = 531;
														}
													}
													// A faded door is not drawn at all while
													// highlighted, which also means alpha was never
													// lowered.
													if (!faded || !highlighted) {
														this.listener.showSprite(sprite, sx, sy, mirrored);
														if (faded) {
															this.listener.setAlpha(255);
														}
													}
													// Open highlighted doors register no effect.
													if (!highlighted || !open) {
														this.addEffect(sprite, sx, sy, cx, cy, mirrored, 1.0F, null);
													}
												}
											}
											else if (type == 7) {
												// Packed flags: 0x2000 picks the alt sprites, 0x1000
												// mirrors, bits 9-12 give x offset minus 7 and bits
												// 3-6 y offset minus 8. Example 0x0A48: x offset 5-7
												// = -2, y offset 9-8 = 1, no alt, no mirror.
												int flags = this.getFlags(index);
												int sprite = (flags & 0x2000) != 0 ? highlighted ? tileType.altHighlightSprite : tileType.altSprite
														: highlighted ? tileType.highlightSprite : tileType.sprite;
												this.listener.showSprite(sprite, (flags >>> 9 & 0xf) + sx - 7, (0xf & flags >>> 3) + sy - 8,
														(flags & 0x1000) != 0);
											}
											else if (type == 1) {
												// Marker 548 goes 32 px up when the up-right
												// diagonal cell passes isOf(2, 16) and neither the
												// cell above nor the one to the right has an
												// adjacent threat.
												if (cx < this.width - 1 && cy > 0) {
													int aboveRow = cy - 1;
													if (this.cells[this.width * aboveRow + cx + 1].isOf(2, 16)) {
														boolean threatAbove = this.hasAdjacentThreat(cx, aboveRow);
														boolean threatRight = this.hasAdjacentThreat(cx + 1, cy);
														if (!threatAbove && !threatRight) {
															this.listener.drawMarker(548, sx, sy - 32);
														}
													}
												}
												byte variant = cell.variant;
												if (variant == 17) {
													boolean mirrored = cx <= 0 || !Util.oneOf2(this.cells[index - 1].type, 2, 7);
													this.listener.showSprite(564, sx, sy, mirrored);
												}
												else if ((variant & 0x1f) == 28) {
													// Shifting sy here also lowers the tile entity and
													// status ring drawn for this cell below.
													sy += 5;
												}
											}
											else if (type == 5) {
												int kind = cell.variant & 0xf;
												if (kind == 1) {
													boolean flipX;
													boolean flipY;
													// Flips follow the first type 1 neighbour found:
													// left gives flipX, right flipY, above both, none
													// neither.
													if (cx <= 0 || this.cells[index - 1].type != 1) {
														if (cx < this.width - 1 && this.cells[index + 1].type == 1) {
															flipX = false;
															flipY = true;
														}
														else if (cy <= 0 || this.cells[index - this.width].type != 1) {
															flipX = false;
															flipY = false;
														}
														else {
															flipX = true;
															flipY = true;
														}
													}
													else {
														flipX = true;
														flipY = false;
													}
													this.listener.animateTo(3096, sx, sy, flipX, flipY, 3.0F);
												}
												else {
													int sprite;
													int dx;
													boolean mirrored;
													int dy;
													if (Util.oneOf2(kind, 2, 3)) {
														// Mirrored when either horizontal neighbour is type
														// 1 or 10; kind 3 is also shifted 8 px to its side
														// and 4 px down.
														mirrored = cx > 0 && Util.oneOf2(this.cells[index - 1].type, 1, 10)
																|| cx < this.width - 1 && Util.oneOf2(this.cells[index + 1].type, 1, 10);
														if ((cell.variant & 0x20) != 0) {
															sprite = 6657;
														}
														else {
															sprite = 6656;
														}
														if (kind == 3) {
															dx = (mirrored ? -1 : 1) * 8;
															dy = 4;
														}
														else {
															dy = 0;
															dx = 0;
														}
													}
													else {
														mirrored = cx > 0 && this.cells[index - 1].type == 1;
														sprite = highlighted ? tileType.highlightSprite : tileType.sprite;
														dx = 0;
														dy = 0;
													}
													int drawX = dx + sx;
													int drawY = dy + sy;
													this.listener.showSprite(sprite, drawX, drawY, mirrored);
													this.addEffect(sprite, drawX, drawY, cx, cy, mirrored, 1.0F, null);
												}
											}
											else if (type == 6) {
												int code = this.dialogCode;
												// Highlighted only when exactly one code was found
												// (counter 0) and this cell's own flag equals it.
												if (code != 0 && this.counter == 0 && this.state.cellFlags[index] == code) {
													this.listener.drawMarker(tileType.highlightSprite, sx, sy);
													Util.Point goal = this.state.goal.position;
													int goalX = goal.x;
													// faded cover while the goal is outside the 3x3 area below-left of this cell
													if (goalX < cx || goal.y > cy || goalX > cx + 2 || goal.y < cy - 2) {
														this.listener.setAlpha(128);
														this.listener.drawMarker(tileType.sprite, sx, sy);
														this.listener.setAlpha(255);
													}
												}
												else {
													this.listener.drawMarker(tileType.sprite, sx, sy);
												}
											}
											else if (Util.oneOf3(type, 8, 9, 10)) {
												boolean open = (cell.variant & 0x20) != 0;
												int sprite;
												// Open cells use one shared sprite and register no
												// effect; type 10 never uses its highlight sprite.
												if (open) {
													sprite = 3080;
												}
												else if (cell.type == 10) {
													sprite = tileType.sprite;
												}
												else if (highlighted) {
													sprite = tileType.highlightSprite;
												}
												else {
													sprite = tileType.sprite;
												}
												boolean mirrored = this.hasFlag(index);
												this.listener.showSprite(sprite, sx, sy, mirrored);
												if (!open) {
													this.addEffect(sprite, sx, sy, cx, cy, mirrored, 1.0F, null);
												}
											}

											if (tile != null) {
												// Large tiles draw at their anchor cell only when
												// size for their orientation is at most 1; the cell
												// whose y is one less than the anchor's draws the
												// target marker.
												if (tile.info.isLarge()) {
													Util.Point tilePos = tile.position;
													if (tilePos.x == cx && tilePos.y == cy) {
														if ((tile.mirrored ? tile.info.mirroredSize : tile.info.size) <= 1) {
															this.drawEntityAt(tile, sx, sy);
														}
													}
													else if (tilePos.x == cx && tilePos.y == cy + 1) {
														this.drawTargetMarker(tile, cellShade);
													}
												}
												else {
													GameData.TileInfo info = tile.info;
													// Tile id 40 shows only when the cell in front is
													// lit: the left one when mirrored, otherwise the one
													// below.
													if (info.id == 40) {
														boolean mirrored = tile.mirrored;
														if (mirrored ? cx > 0 && this.cellFlags2[index - 1] > 0
																: cy < this.height - 1 && this.cellFlags2[this.width + index] > 0) {
															int sprite = highlighted ? info.highlightSprite : info.sprite;
															this.listener.drawScaled(sprite, sx, sy, info.scale, mirrored);
															Util.Point tilePos = tile.position;
															this.addEffect(sprite, sx, sy, tilePos.x, tilePos.y, tile.mirrored, tile.info.scale, tile);
														}
													}
													else if (!info.onFloor) {
														this.drawStatusRing(tile, sx, sy, cellShade);
													}
												}
											}
										}
									}
								}
							}
						}

						// Flushed after every half-diagonal in pass 1 so these entities paint over
						// what was already drawn.
						if (pass == 1 && this.candidateCount > 0) {
							for (int n = 0; n < this.candidateCount; n++) {
								PendingDraw draw = (PendingDraw) this.candidateMoves.get(n);
								int drawShade = draw.shade;
								if (shade != drawShade) {
									tint = drawShade << 16 | 0xff000000 | drawShade << 8 | drawShade;
									this.listener.setTint(tint);
									shade = drawShade;
								}
								this.drawEntityAt(draw.tile, draw.x, draw.y);
							}
							this.candidateCount = 0;
						}
					}
				}

				if (pass == 0) {
					// First cursor marker, drawn at alpha 210 after the floor pass so walls and
					// objects cover it.
					if (this.blocked) {
						Util.Point cursorCell = this.cursorPoint;
						if (cursorCell != null) {
							this.toScreenChecked(cursorCell.x, cursorCell.y, this.scratchPoint, true);
							this.listener.setAlpha(210);
							this.listener.drawMarker(13, this.scratchPoint.x, this.scratchPoint.y + 28);
							this.listener.setAlpha(255);
						}
					}
					// Entries queued during the floor pass are drawn before any wall or object.
					if (this.candidateCount > 0) {
						for (int n = 0; n < this.candidateCount; n++) {
							PendingDraw draw = (PendingDraw) this.candidateMoves.get(n);
							int drawShade = draw.shade;
							if (shade != drawShade) {
								tint = drawShade << 16 | 0xff000000 | drawShade << 8 | drawShade;
								this.listener.setTint(tint);
								shade = drawShade;
							}
							this.drawEntityAt(draw.tile, draw.x, draw.y);
						}
						this.candidateCount = 0;
					}
				}
			}

			this.chainDepth = 0;
			this.listener.setTint(-1);

			// Second, fainter marker over everything, so the cursor still shows where walls or
			// objects hide the first one.
			if (this.blocked) {
				Util.Point cursorCell = this.cursorPoint;
				if (cursorCell != null) {
					this.toScreenChecked(cursorCell.x, cursorCell.y, this.scratchPoint, true);
					this.listener.setAlpha(128);
					this.listener.drawMarker(13, this.scratchPoint.x, this.scratchPoint.y + 28);
					this.listener.setAlpha(255);
				}
			}

			// flying item or projectile of the current action
			projectile: {
				if (this.canActivate) {
					float t = this.progress;
					if (this.state.activationMode == 2) {
						// Activation mode 2 plays the flight backwards.
						t = 1.0f - t;
					}

					if (Util.oneOf5(this.state.scoreA, 7, 8, 10, 12, 20)) {
						// Thrown item path: needs a colorScheme whose status is not 4; otherwise
						// control falls through to the generic modes below.
						if (this.state.colorScheme != null && this.state.colorScheme.status != 4) {
							boolean spinning = this.state.colorScheme.id == 205;
							int throwMode = this.state.scoreA;
							float arcHeight = throwMode == 7 ? 0.15F : 0.2F;
							float spin = this.rotationTicks / 120.0F;
							int deltaX = this.anchorC;
							boolean leftward = deltaX < 0;
							// Spinning items turn 5 degrees over the flight when thrown straight
							// up or down (deltaX 0), else 25; others turn rotationTicks/120*90
							// degrees. Leftward throws negate the turn.
							float turn = (spinning ? deltaX == 0 ? 5 : 25 : spin * 90.0F) * (leftward ? -1.0F : 1.0F);
							float baseAngle;
							if (spinning) {
								if (deltaX == 0) {
									if (this.anchorD < 0) {
										baseAngle = 45.0F;
									}
									else {
										baseAngle = -135.0F;
									}
								}
								else {
									int deltaY = this.anchorD;
									// Example deltaX 3, deltaY 4: asin(0.8) is about 53.13
									// degrees, so baseAngle is about -108.13.
									baseAngle = -55.0F - (float) (Math.asin(deltaY / Math.sqrt(deltaX * deltaX + deltaY * deltaY)) * 180.0
											/ 3.141592653589793);
								}
							}
							else if (throwMode == 10) {
								baseAngle = 0.0F;
							}
							else {
								baseAngle = 90.0F;
							}
							float angle = -turn + (!leftward ? -baseAngle : baseAngle);
							float startX = this.anchorA;
							int dx = this.anchorC;
							// The arc lift is proportional to horizontal distance: dx 200 with
							// arcHeight 0.2 gives a lift of 40 * (1 - curve(2t-1)) px.
							float drawY = this.flashCount + this.anchorD * t + -Math.abs(dx) * (1.0F - Util.curve(2.0F * t - 1.0F)) * arcHeight;
							this.listener.drawArc(this.state.colorScheme.sprite, startX + dx * t, drawY, 28.0F, 28.0F, angle + t * turn, leftward);
							break projectile;
						}
					}

					int actionMode = this.state.scoreA;
					// Mode 8 draws a 3x3 burst spreading 64 px per column and 32 px per row at
					// t=1, each shard growing from 28 px to 49 px.
					if (actionMode == 8) {
						Util.Point aim = this.aimPoint;
						int aimX = aim.x;
						float baseAngle = aimX < 0 ? 60.0F : aim.y > 0 ? -60.0F : 0.0F;
						float turn = this.rotationTicks / 120.0F * 30.0F * (aimX >= 0 && aim.y >= 0 ? 1 : -1);
						float centerX = this.anchorA + this.anchorC * t;
						float centerY = this.flashCount + this.anchorD * t;
						float size = (0.75F * t + 1.0F) * 28.0F;
						this.listener.setAlpha(180);

						for (int row = -1; row <= 1; ++row) {
							for (int col = -1; col <= 1; ++col) {
								this.listener.drawSprite2(DrawableIds.shard, centerX + col * 64 * t, centerY + row * 32 * t, size, size,
										row * 80 + baseAngle + col * 50 + t * turn);
							}
						}

						this.listener.setAlpha(255);
					}
					else {
						boolean single = actionMode == 7;
						boolean special;
						if (actionMode != 6) {
							special = this.state.lastAction != null && this.state.lastAction.effectId == 20002;
						}
						else {
							special = true;
						}
						// straight paths get no arc and no rotation; orbit paths rotate the whole
						// offset around the start point.
						boolean straight = special || actionMode == 2 || actionMode == 11;
						boolean orbit = this.state.lastAction != null && this.state.lastAction.effectId == 20003;
						Util.Point aim = this.aimPoint;
						int aimX = aim.x;
						boolean flipX = aimX < 0 || aim.y < 0;
						int aimY = aim.y;
						boolean flipY = aimY < 0 || aimX > 0;
						float baseAngle;
						if (straight) {
							baseAngle = 0.0F;
						}
						else if (orbit) {
							baseAngle = -10.0F;
						}
						else {
							// Aim left gives 60 degrees, aim down -60, otherwise 0; the turn is
							// positive only when both aim components are non-negative.
							baseAngle = aimX < 0 ? 60 : aimY > 0 ? -60 : 0;
						}
						float turn;
						if (straight) {
							turn = 0.0F;
						}
						else if (orbit) {
							turn = 30.0F;
						}
						else {
							turn = 60 * (aimX >= 0 && aimY >= 0 ? 1 : -1);
						}
						float arcHeight = single ? 0.07F : 0.2F;
						// Example t 0.35: steps 3, faint copies at 0 and 0.1 and an opaque one at
						// 0.35. Below 0.2 only the opaque copy is drawn.
						int steps = Math.max((int) (t / 0.1F), 1);

						if (!single) {
							int tintMode = this.state.scoreA;
							this.listener.setTint(tintMode == 2 ? -9073688
									: tintMode == 11 ? -6250360 : !special && this.state.lastAction == null ? -4210188 : -31454);
						}

						// faint trail copies every 0.1 of progress, the last one opaque
						for (int s = 0; s < steps; s++) {
							boolean last = s == steps - 1;
							float stepT = last ? t : s * 0.1F;
							float originX = this.anchorA;
							float originY = this.flashCount;
							float drawX;
							float drawY;
							float angle;

							if (orbit) {
								angle = baseAngle + stepT * turn;
								// Rotates the offset (dx, dy) by angle about the start point.
								double radians = (float) (angle * 3.141592653589793 / 180.0);
								float sin = (float) Math.sin(radians);
								float cos = (float) Math.cos(radians);
								int dx = this.anchorC;
								int dy = this.anchorD;
								drawX = originX + (dx * cos - dy * sin);
								drawY = originY + (dx * sin + dy * cos);
							}
							else {
								int dx = this.anchorC;
								drawX = originX + dx * stepT;
								drawY = originY + this.anchorD * stepT;
								if (!straight) {
									drawY += -Math.abs(dx) * (1.0F - Util.curve(2.0F * stepT - 1.0F)) * arcHeight;
									angle = baseAngle + stepT * turn;
								}
								else {
									angle = baseAngle;
								}
							}

							this.listener.setAlpha(last ? 255 : 50);

							if (single) {
								this.listener.drawSprite2(DrawableIds.shard, drawX, drawY, 28.0F, 28.0F, angle);
							}
							else {
								this.listener.drawBar(straight ? DrawableIds.boltStraight : DrawableIds.bolt, drawX, drawY, angle, flipX, flipY);
							}
						}

						if (!single) {
							this.listener.setTint(-1);
						}
					}
				}
			}

			// Effects are drawn after the board and projectile and before indicators, in screen
			// space via the negated camera.
			this.effectQueue.draw(this.listener, 0, -this.cameraX, -this.cameraY);

			// icons and numbers above tiles
			for (int n = 0; n < this.buffCount; n++) {
				Indicator indicator = (Indicator) this.iconList.get(n);
				GameData.Tile owner = indicator.tile;
				GameData.TileInfo info = owner.info;
				this.listener.measureSprite(info.sprite, info.scale, this.centerPoint);
				int x = indicator.x;
				int iconX = x - 18;
				// The icon sits 44 px above the owner's sprite height as written into centerPoint
				// by measureSprite, plus 37 px per stacked row.
				int iconY = indicator.y - this.centerPoint.y - 44 - indicator.row * 37;
				IndicatorKind kind = indicator.kind;

				if (kind == IndicatorKind.ICO) {
					this.drawHighlighted(owner, indicator.value, 0, iconX, iconY, 36);
				}
				else if (kind == IndicatorKind.ICO_BIG) {
					this.drawHighlighted(owner, indicator.value, 0, x - 21, iconY - 3, 42);
				}
				else if (kind == IndicatorKind.BUFFS) {
					GameData.Creature creature = (GameData.Creature) owner;
					int count;
					// Example: with low 10 bits of effectFlags at 3 or more, count 2 becomes 1 and
					// the row shifts left 18 px to centre two 36 px icons.
					if ((creature.effectFlags & 0x3ff) >= 3) {
						count = 2;
					}
					else {
						count = 1;
					}
					if (count > 1) {
						count--;
						iconX -= count * 36 / 2;
					}
					if (creature.hasBuff(1)) {
						this.drawHighlighted(owner, DrawableIds.buffFirst, 1, iconX, iconY, 36);
						// The second buff icon moves right only when the first one was drawn.
						iconX += 36;
					}
					if (creature.hasBuff(2)) {
						this.drawHighlighted(owner, DrawableIds.buffSecond, 2, iconX, iconY, 36);
					}
				}
				else if (kind == IndicatorKind.TAMEABLE) {
					GameData.Creature creature = (GameData.Creature) owner;
					// Tinted by the tier colour of the tool returned by findTool for this
					// creature.
					this.listener.setTint(GameData.tierColors[this.findTool(creature).tier]);
					this.drawHighlighted(owner, creature.hasBuff(2048) ? creature.tameCount > 0 ? DrawableIds.tamedActive : DrawableIds.tamed
							: this.isFriendly(creature) ? DrawableIds.tameableFriendly : DrawableIds.tameable, 2048, x - 21, iconY - 3, 42);
					this.listener.setTint(-1);
				}
				else if (kind == IndicatorKind.REQUIRE_MP) {
					// centerPoint is reused as the in/out point for adjustPopup; its measured
					// value is no longer needed.
					this.centerPoint.x = iconX;
					this.centerPoint.y = iconY;
					this.adjustPopup(owner, this.centerPoint);
					boolean isCreature = owner.isCreature();
					boolean hideIcon = isCreature && ((GameData.Creature) owner).hidesMpIcon();
					if (!hideIcon) {
						int icon = isCreature && ((GameData.Creature) owner).getSpec().altMpIcon ? DrawableIds.mpIconAlt : DrawableIds.mpIcon;
						this.listener.drawGlow(icon, this.centerPoint.x, this.centerPoint.y, 36.0F, 36.0F);
					}
					if (owner.showsCost) {
						int cost = owner.getMpCost(this.state.player);
						if (cost > 0) {
							this.listener.setTextColor(-13590796);
							// When the icon is hidden the cost label drops 36 px into the icon's
							// place.
							this.listener.drawLabel(String.valueOf(cost), this.centerPoint.x + 18,
									this.centerPoint.y - 6 + (hideIcon ? 36 : 0), true);
						}
					}
				}
				else if (kind == IndicatorKind.REQUIRE_EP) {
					this.centerPoint.x = iconX;
					this.centerPoint.y = iconY;
					this.adjustPopup(owner, this.centerPoint);
					this.listener.drawGlow(DrawableIds.epIcon, this.centerPoint.x, this.centerPoint.y, 36.0F, 36.0F);
					this.listener.setTextColor(-10641);
					this.listener.drawLabel(String.valueOf(indicator.value), this.centerPoint.x + 18, this.centerPoint.y - 6, true);
				}
				else if (kind == IndicatorKind.CRITTER_HP) {
					this.listener.drawGlow(indicator.value, iconX, iconY, 38.0F, 38.0F);
				}
			}

			if (this.state.layout.darkMode) {
				this.listener.setTint(-2145378272);
			}

			int screenH = this.boardHeight;
			int screenW = this.boardWidth;

			// Portrait screens draw the vignette rotated 90 degrees around the centre with swapped
			// extents; landscape stretches it over the full screen.
			if (screenH > screenW) {
				float halfW = screenW / 2.0F;
				float halfH = screenH / 2.0F;
				this.listener.drawSprite2(DrawableIds.vignette, halfW, halfH, halfH, halfW, 90.0F);
			}
			else {
				this.listener.drawGlow(DrawableIds.vignette, 0.0F, 0.0F, screenW, screenH);
			}

			if (this.state.layout.darkMode) {
				this.listener.setTint(-1);
			}

			// rising popups, following their owner while it still exists
			for (FloatingText text : (ArrayList<FloatingText>) this.floatingTexts) {
				GameData.Tile owner = (GameData.Tile) text.owner.get();

				if (owner != null) {
					Util.Point ownerPos = owner.position;
					text.dirX = ownerPos.x;
					text.dirY = ownerPos.y;
				}

				this.toScreenChecked(text.dirX, text.dirY, this.scratchPoint, true);
				// Age 640 gives 0.8, so the popup has risen 64 px and alpha is (1 - 0.2/0.4) * 255
				// = 127.
				float age = text.age / 800.0f;
				float x = this.scratchPoint.x + text.offsetX;
				float y = this.scratchPoint.y + text.offsetY - 80.0f * age;

				if (text.icon != 0) {
					int alpha;

					if (age > 0.6f) {
						alpha = Util.clamp((int) ((1.0f - (age - 0.6f) / 0.4f) * 255.0f), 0, 255);
						this.listener.setAlpha(alpha);
					}
					else {
						alpha = 255;
					}

					this.listener.drawGlow(text.icon, x - 25.0f, y, 50.0f, 50.0f);

					// Alpha is restored before the label, so the number does not fade with the
					// icon.
					if (alpha != 255) {
						this.listener.setAlpha(255);
					}
				}

				if (text.posY > 0) {
					this.listener.setTextColor(text.color);
					this.listener.drawLabel(String.valueOf(text.posY), x, y, true);
				}
			}
		}
	}

	/**
	 * Sprite hit record: posX, scale and flag go to listener.confirmAction, and dx and amount are
	 * subtracted from the tap before testing; on a hit, cell, cellX and cellY become the tapped
	 * tile.
	 */
	public static class Candidate
	{
		int posX;
		int dx;
		int amount;
		GameData.Tile cell;
		int cellX;
		int cellY;
		boolean flag;
		float scale;
	}

	// x and y are screen coordinates of the tap
	void handleTap(int x, int y)
	{
		// An old path is dropped only on the player's turn; the tap itself is still ignored unless
		// isIdle.
		if (!candidates.isEmpty() && isPlayerTurn())
		{
			candidates.clear();
		}
		if (!isIdle())
		{
			return;
		}
		String hintm = null;
		hoverCell = null;
		// -1 marks that no sprite was hit, which sends the code below to the screen-to-cell
		// fallback.
		endPoint.x = -1;
		boolean pickTile = this.blocked;
		GameData.Tile otile;
		// The labelled block lets a sprite hit break out past the otile = null line, keeping the
		// sprite's tile.
		findTile:
		{
			// outside pick-tile mode, sprites drawn on top are hit-tested first
			if (!pickTile)
			{
				for (int i = drawIndex - 1; i >= 0; i--)
				{
					Candidate c = (Candidate) activeSprites.get(i);
					if (listener.confirmAction(c.posX, x - c.dx, y - c.amount, c.scale, c.flag))
					{
						otile = c.cell;
						endPoint.x = c.cellX;
						endPoint.y = c.cellY;
						break findTile;
					}
				}
			}
			otile = null;
		}

		if (endPoint.x == -1)
		{
			toCell(x, y, endPoint);
			// Cells off the board leave otile null, but endPoint keeps the coordinates and is
			// still handed to findPath.
			if (endPoint.x >= 0 && endPoint.y >= 0 && endPoint.x < width && endPoint.y < height)
			{
				otile = state.items[endPoint.y * width + endPoint.x];
			}
		}

		// in pick-tile mode the first tap on a cell only marks it
		if (blocked)
		{
			// A tap on a new cell only moves the marker; a second tap on the same cell falls
			// through and acts.
			if (cursorPoint == null || cursorPoint.x != endPoint.x || cursorPoint.y != endPoint.y)
			{
				cursorPoint = new Util.Point(endPoint);
				return;
			}
		}

		if (autoHint)
		{
			if (slotCount != 0) return;

			// Kinds 6 and 7 aim at cells, not creatures: 7 casts at once, while 6 records lastCell
			// and starts action 10 unless an anchor tile already exists.
			if (currentItem != null && Util.isOneOf2(currentItem.effectKind, 6, 7))
			{
				if (isInRange(endPoint) && state.canTarget(endPoint.x, endPoint.y))
				{
					if (currentItem.effectKind == 7)
					{
						castSpell(currentItem, new Util.Point(endPoint));
						clearSelection();
					}
					else
					{
						if (state.anchorTile != null)
						{
							clearSelection();
							return;
						}
						state.lastCell = new Util.Point(endPoint);
						startAction(10, state.goal, null, null, true);
					}
				}
				return;
			}

			// Tapping a creature with positive danger cancels both targeting and the planned path.
			if (otile != null && otile.isCreature() && otile.dangerTo(state.document) > 0)
			{
				candidates.clear();
				clearSelection();
				showHelpMessage();
				return;
			}

			if (currentItem != null)
			{
				if (!isInRange(endPoint))
				{
					return;
				}

				if (Util.isOneOf3(currentItem.effectKind, 2, 3, 4))
				{
					selectNeighbors(state.goal, endPoint);
					return;
				}

				// Creature-targeted kinds need GameData.isPair on the two levels; otherwise the
				// tap does nothing.
				if (otile != null && otile.isCreature())
				{
					GameData.Creature creature = (GameData.Creature) otile;
					if (!GameData.isPair(state.goal.level, creature.level))
					{
						return;
					}
					int kind = currentItem.effectKind;
					if (kind == 1)
					{
						if (!state.goal.pos.sameAs(otile.pos))
						{
							startAction(7, state.goal, otile, null, true);
						}
					}
					else if (kind == 5)
					{
						if ((!state.goal.pos.sameAs(otile.pos) || creature.isPet()) && creature.task == 0
								&& (!creature.isPet() || creature.hasFlag(2048)))
						{
							startAction(12, state.goal, otile, null, true);
						}
					}
					else if (kind == 8 && creature.isPet() && isFriendly(creature) && !creature.hasFlag(2048)
							&& state.goal.followers.size() < 4)
					{
						GameData.Ability ability = getAbility(creature);
						if (!state.document.hasAbility(ability))
						{
							hintm = GameState.formatLevelTitle(context, GameData.levelDefs[15].level, ability.rank + 1);
						}
						if (ability.rank >= 2 && currentItem.id != 236)
						{
							hintm = (hintm == null ? "" : hintm + "\n\n") + context.getString(ResourceIds3.abilityMaxRank);
						}
						if (hintm != null)
						{
							listener.showText(hintm, currentItem.titleId);
							clearSelection();
							return;
						}
						startAction(20, state.goal, otile, null, true);
					}
				}
				// With an item armed, the tap always ends here; only an armed hint (currentItem
				// null) falls through to movement.
				return;
			}
		}

		int state2;
		if (otile != null)
		{
			// A result of 2 with no pending slots acts on the tile at once, -1 shows a tip, and
			// anything else continues to pathfinding.
			state2 = evaluateMove(otile);
			if (state2 == 2 && slotCount == 0)
			{
				startAction(2, state.goal, otile, null, false);
				return;
			}
			if (state2 == -1)
			{
				showTipMessage();
				return;
			}
		}
		else
		{
			state2 = 0;
		}

		// hoverCell is set only when a route exists and the tile evaluated to something other than
		// 0.
		if (state.findPath(state.goal.pos, endPoint, candidates, true, 45, 45, -1, false, 0) != 0 && state2 != 0)
		{
			hoverCell = otile;
		}

		// flagged needs no selection, plus either alwaysRun with skill 13 above zero or a route of
		// at least 13 entries.
		flagged = !state.hasSelection && ((alwaysRun && state.document.skillLevel(13) > 0) || candidates.size() >= 13);
		flag = false;
	}

	public void drawStatusBar(int screenWidth, int bottom)
	{
		listener.setAlpha(255);
		if (popupTime > 0)
		{
			int image = this.popupSlide ? ResourceIds.bannerSlide : ResourceIds.bannerPulse;
			listener.getImageSize(image, cellTopLeft);
			float imageHeight = this.popupHeight;
			// Width keeps the image's aspect ratio at popupHeight: a 200x50 image at height 25
			// becomes 100 wide.
			float imageWidth = cellTopLeft.x * imageHeight / cellTopLeft.y;
			float progress = (float) popupTime / (popupSlide ? 1300 : 1000);
			float offset;
			boolean flip;
			if (popupSlide)
			{
				// Slide banner: while remaining is above 0.7 it moves from a full width away to 0,
				// flipped; then it rests at 0.2 width and, below 0.4, eases back out. At remaining
				// 0.85 the eased input is 0.5.
				float remaining = 1.0F - progress;
				if (remaining > 0.7F)
				{
					offset = (1.0F - Util.smoothStep(1.0F - (remaining - 0.7F) / 0.3F)) * imageWidth;
					flip = true;
				}
				else
				{
					offset = (remaining < 0.4F ? Util.smoothStep(1.0F - remaining / 0.4F) * imageWidth : 0.0F) + 0.2F * imageWidth;
					flip = false;
				}
			}
			else
			{
				// |sin(progress*4π)| peaks four times over progress 0 to 1, so the banner swells
				// up to 10% four times.
				float pulse = (float) Math.abs(Math.sin(progress * 3.141592653589793 * 4.0)) * 0.1F + 1.0F;
				imageHeight *= pulse;
				imageWidth *= pulse;
				offset = 0.0F;
				flip = false;
			}
			// Right edge sits 3 dp from the screen edge; the bottom stays at popupY + popupHeight,
			// so the pulse grows upward.
			listener.drawPart(image, screenWidth - (int) (density * 3.0F) + offset - imageWidth,
					popupY + this.popupHeight - imageHeight, imageWidth, imageHeight, flip);
		}

		float scale = density;
		int textY = bottom - (int) (10.0F * scale);
		int iconY = textY - (int) (23.0F * scale);
		int iconSize = (int) (30.0F * scale);
		int textOffset = (int) (3.0F * scale) + iconSize;
		int columnWidth = (int) (scale * 70.0F);
		if (!slotsHidden || state.hasSelection)
		{
			int slots = state.goal.slotTotal();
			// count is slots plus five cells, four of them extras at negative index; the row width
			// (slots+4)*step + slotSize spans them all for centering.
			int count = slots + 5;
			int slotSize = (int) (15.0F * density);
			int inset = (int) (2.0F * density);
			int step = (int) (density * 16.0F);
			int slotY = textY - iconSize - slotSize;
			int slotX = (screenWidth - ((slots + 4) * step + slotSize)) / 2;
			// Without a selection the row is drawn at alpha 112 and each slot shrinks by inset on
			// every side; alpha is restored after the loop.
			if (!state.hasSelection)
			{
				listener.setAlpha(112);
				slotX += inset;
				slotY += inset;
				slotSize -= inset * 2;
			}
			int filled;
			if (state.hasSelection)
			{
				filled = state.goal.slotsFilled();
			}
			else
			{
				filled = 0;
			}
			// the first four slots are the extra ones, filled from the right
			for (int i = 0; i < count; i++)
			{
				int index = i - 4;
				// Regular slots are full when index < filled, so filled 2 lights slots 0 and 1; an
				// extra slot is full only when filled is at or below its negative index.
				boolean full = index < 0 ? index >= filled : index < filled;
				int slotImage = index < 0
						? (full ? ResourceIds.slotExtraFull : ResourceIds.slotExtraEmpty)
						: (full ? ResourceIds.slotFull : ResourceIds.slotEmpty);
				float size = slotSize;
				listener.drawGlow(slotImage, step * i + slotX, slotY, size, size);
			}
			if (!state.hasSelection)
			{
				listener.setAlpha(255);
			}
		}

		listener.setTextColor(-3092272);
		// Four gauges of columnWidth each are centered; each one draws a fill ratio with two
		// fractional constants and its value label to the right of the icon.
		int columnX = (screenWidth - columnWidth * 4) / 2;
		float top = iconY;
		float size = iconSize;
		listener.drawTile(ResourceIds.healthBar, ResourceIds.healthBarBack, columnX, top, size, size,
				(float) state.goal.health() / state.goal.maxHealth(), 0.1875F, 0.21875F);
		float labelY = textY;
		listener.drawLabel(String.valueOf(state.goal.health()), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		float manaRatio = (float) state.goal.mana() / state.goal.maxMana();
		listener.drawTile(ResourceIds.manaBar, ResourceIds.manaBarBack, columnX, top, size, size,
				manaRatio, 0.15625F, 0.15625F);
		listener.drawLabel(String.valueOf(state.goal.mana()), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		int stamina = state.goal.stamina();
		listener.drawTile(ResourceIds.staminaBar, ResourceIds.staminaBarBack, columnX, top, size, size,
				(float) stamina / state.goal.maxStamina(), 0.171875F, 0.3125F);
		listener.drawLabel(String.valueOf(stamina), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		int total = state.progressTotal;
		// Both values guard total 0; percent is clamped, so 7 of 20 shows 35%.
		float ratio = total == 0 ? 0.0F : (float) state.progressDone / total;
		int percent = Util.clamp(total == 0 ? 0 : state.progressDone * 100 / total, 0, 100);
		listener.drawShadow(state.hero.icon, columnX, top, size, size, ratio, 0.28125F, 0.21875F);
		listener.drawLabel(String.valueOf(percent) + "%", columnX + textOffset, labelY, false);

		listener.setTextColor(-2143272896);
		listener.drawLabel(titleText, screenWidth / 2, 44.0F, true);
		listener.setTextColor(-1);
	}

	boolean activateItem(GameState.ItemDef item)
	{
		if (!isSettled())
		{
			return false;
		}
		// The move is finished with a 200 delay only when consumeItem reports the item used.
		boolean used = GameState.instance.consumeItem(item, false);
		if (used)
		{
			finishMove(state.goal, 4, true, 200);
		}
		return used;
	}

	int onItemChosen(int id)
	{
		if (!candidates.isEmpty() && isPlayerTurn())
		{
			candidates.clear();
		}
		if (!isSettled())
		{
			return 0;
		}
		// The previous targeting is captured before clearSelection, so choosing the same targeted
		// hint or item again returns 2 with targeting off, acting as a toggle.
		boolean targeting = autoHint;
		GameData.HintRecord previousHint = targeting ? currentHint : null;
		GameState.ItemDef previousItem = targeting ? currentItem : null;
		clearSelection();

		// ids from 20000 up are hints and option toggles, the rest are items
		if (id >= 20000)
		{
			if (id == 20200)
			{
				// The toggled option is saved to settings; resetting cursorPoint stops an old
				// marker confirming a tap.
				boolean value = blocked ^= true;
				UApp.settings.putBoolean("DNG_PICK_TILE", value);
				this.cursorPoint = null;
				return 2;
			}
			if (id == 20201)
			{
				boolean value = alwaysRun ^= true;
				UApp.settings.putBoolean("DNG_ALWAYS_RUN", value);
				return 2;
			}
			if (id == 20202)
			{
				boolean value = trapsIndifferent ^= true;
				UApp.settings.putBoolean("DNG_TRAPS_INDIF", value);
				return 2;
			}
			GameData.HintRecord hint = (GameData.HintRecord) GameData.hintsById.get(id);
			if (hint != null && hint.isAvailable(state.document))
			{
				if (state.hasSelection ? !hint.usableWithSelection : !hint.usableWithoutSelection)
				{
					return 0;
				}
				if (!canAfford(hint, true))
				{
					return 0;
				}
				if (hint.targeted)
				{
					if (previousHint == hint)
					{
						return 2;
					}
					autoHint = true;
					currentHint = hint;
					currentItem = null;
					return 5;
				}
				if (id == 20001)
				{
					advanceTurnQueue();
					setTimer(200);
					return 2;
				}
				if (id == 20005)
				{
					if (!applyDelta(0, hint.manaAmount, 0, 0, hint.cost, true, false))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
				if (id == 20006)
				{
					if (!isHealthLow())
					{
						return 0;
					}
					int base = hint.healthAmount;
					int spread = hint.healthSpread;
					// Healing is base plus 0..spread inclusive, so base 10 with spread 5 gives 10
					// to 15.
					if (!applyDelta(spread > 0 ? base + state.random.nextInt(spread + 1) : base, 0, 0, 0, hint.cost, true, false))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
				if (id == 20003)
				{
					return startChain(state.goal, hint) ? 2 : 0;
				}
				if (id == 20004)
				{
					if (!scareNearbyUnits(state.goal))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
			}
			return 0;
		}

		GameState.ItemDef item = (GameState.ItemDef) GameState.itemsById.get(id);
		if (item == null)
		{
			return 0;
		}
		if (state.hasSelection ? !item.usableWithSelection : !item.usableWithoutSelection)
		{
			return 0;
		}
		if (!state.goal.inventory.has(id))
		{
			return 0;
		}
		if (item.targeted)
		{
			if (previousItem == item)
			{
				return 2;
			}
			int kind = item.effectKind;
			if (kind == 6 && state.anchorTile != null)
			{
				return 0;
			}
			if (kind == 7 && !canCast(item))
			{
				return 0;
			}
			// Targeted items other than kinds 0 and 7 need at least 1 mana before targeting
			// starts.
			if (!Util.isOneOf2(item.effectKind, 0, 7) && state.goal.mana() < 1)
			{
				showLowFundsMessage();
				return 0;
			}
			autoHint = true;
			currentItem = item;
			currentHint = null;
			// The reach mask uses radius 3 for kind 7 and the document's move range otherwise.
			buildReachMask(item.effectKind == 7 ? 3 : state.document.moveRange());
			return 5;
		}
		// Free items: 173 plans a path, 237 to 239 clear marker id-237, 185 places a marker;
		// result 1 consumes the item, -1 returns 2 without consuming.
		if (item.healthCost <= 0 && item.manaCost <= 0 && item.staminaCost <= 0 && item.goldCost == 0)
		{
			if (id == 173)
			{
				int result = planPath();
				if (result == 1)
				{
					return useItem(id, false, false);
				}
				return result == -1 ? 2 : 0;
			}
			if (id >= 237 && id < 240)
			{
				int result = tryClearPoint(id - 237);
				if (result == 1)
				{
					return useItem(id, false, false);
				}
				return result == -1 ? 2 : 0;
			}
			if (id == 185)
			{
				if (canPlaceMarker())
				{
					return useItem(id, false, false);
				}
				return 0;
			}
			return 1;
		}
		if (applyHintDelta(item, 2, true, false))
		{
			int used = useItem(id, true, false);
			if (item.id == 219)
			{
				// Item 219 also refreshes lighting; |= keeps an earlier pending change from being
				// lost.
				lightChanged |= state.refresh();
				lightUpdated = true;
			}
			return used;
		}
		return 0;
	}

	void useRevealItem(boolean confirm)
	{
		// Works only with no selection, no earlier reveal and slots shown; with confirm true it
		// only asks, and the item is taken on a later call with false.
		if (!state.hasSelection && !hintRevealed && !slotsHidden)
		{
			if (!state.goal.inventory.has(173))
			{
				return;
			}
			if (confirm)
			{
				listener.askConfirm(true);
				return;
			}
			state.goal.inventory.remove(173);
			listener.onItemUsed(173);
			reveal();
		}
	}

	public void release()
	{
		context = null;
		state = null;
		listener = null;
	}

	void removeMarker(int index)
	{
		// Marker index 0..2 maps to item 237+index; removing it swaps that item for one item 173
		// and clears the marker.
		if (index >= 0 && index < 3)
		{
			if (state.hasSelection)
			{
				return;
			}
			Util.Point[] markers = state.markers;
			if (markers != null && markers[index] != null)
			{
				int itemId = index + 237;
				if (!state.goal.inventory.has(itemId))
				{
					return;
				}
				state.goal.inventory.remove(itemId);
				state.goal.inventory.add(173, 1);
				state.markers[index] = null;
				releaseEmptyTargets();
				listener.onItemUsed(itemId);
				listener.invalidatePanel();
				listener.invalidateBoard();
			}
		}
	}

	void reveal()
	{
		// Runs onReveal at most once; hintRevealed is never reset here.
		if (hintRevealed)
		{
			return;
		}
		listener.onReveal();
		hintRevealed = true;
	}

	// image for the fraction value/max, in eighths or in quarters
	int getFillImage(int value, int max)
	{
		// Returns 0 when value is 0 or less, max or more, or the step leaves the image range.
		if (value > 0 && value < max)
		{
			boolean fine = this.fineSteps;
			int step = 3;
			if (fine)
			{
				if (max == 3)
				{
					if (value == 2)
					{
						step = 5;
					}
				}
				else
				{
					// Below 8 this floors with a minimum of 1 (3 of 5 gives 24/5 = 4); from 8 up
					// it rounds up (5 of 16 gives 39/16+1 = 3).
					int scaled = value * 8;
					if (max < 8)
					{
						step = Math.max(scaled / max, 1);
					}
					else
					{
						step = (scaled - 1) / max + 1;
					}
				}
				if (step <= 7)
				{
					switch (step)
					{
						case 1:
							return ResourceIds.fineFill1;
						case 2:
							return ResourceIds.fineFill2;
						case 3:
							return ResourceIds.fineFill3;
						case 4:
							return ResourceIds.fineFill4;
						case 5:
							return ResourceIds.fineFill5;
						case 6:
							return ResourceIds.fineFill6;
						case 7:
							return ResourceIds.fineFill7;
						default:
							break;
					}
				}
			}
			else
			{
				int coarse;
				if (max == 3)
				{
					if (value == 2)
					{
						// With max 3, value 1 stays at 3 in fine mode and 1 in coarse mode, while
						// value 2 maps to 5 and 3, so thirds stay even.
						coarse = 3;
					}
					else
					{
						coarse = 1;
					}
				}
				else
				{
					// Rounds up to quarters: 3 of 8 gives 11/8+1 = 2.
					coarse = (value * 4 - 1) / max + 1;
				}
				if (coarse <= 3)
				{
					return coarse == 1 ? ResourceIds.coarseFill1 : coarse == 2 ? ResourceIds.coarseFill2 : ResourceIds.coarseFill3;
				}
			}
		}
		return 0;
	}

	// converts screen coordinates to isometric cell coordinates, rounding toward negative infinity
	void toCell(int x, int y, Util.Point point)
	{
		int sx = x + (int) scrollX + 65;
		// y is doubled to undo the 2:1 isometric squash, then the two 128-wide diagonal axes come
		// from difference and sum; with no scroll, tap (0,0) gives diff -139 and sum 269, so cell
		// (-1,1).
		int sy = (y + (int) scrollY + 102) * 2;
		int diff = sx - sy;
		point.x = (diff < 0 ? diff - 127 : diff) / 128 + 1;
		int sum = sx + sy;
		point.y = (sum < 0 ? sum - 127 : sum) / 128 - 1;
	}

	public void setViewport(int viewWidth, int viewHeight, float viewScale)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.viewScale = viewScale;
	}

	// picks a random explored free cell at the given distance from center that is reachable from it
	boolean findRandomCell(Util.Point center, int minDist, int maxDist, int limit, Util.Point out)
	{
		// Up to 150 random tries in a square of half-size maxDist; a point counts if either offset
		// reaches minDist, so the area is a square ring.
		if (maxDist >= 1 && maxDist >= minDist)
		{
			for (int attempt = 0; attempt < 150; attempt++)
			{
				Util.Rand random = state.random;
				int span = maxDist * 2 + 1;
				int dx = random.nextInt(span) - maxDist;
				int dy = state.random.nextInt(span) - maxDist;
				if (Math.abs(dx) >= minDist || Math.abs(dy) >= minDist)
				{
					int cx = dx + center.x;
					int cy = dy + center.y;
					if (cx > 0 && cy > 0)
					{
						int rowWidth = width;
						// Border cells are excluded and the cell must be explored and free; out is
						// written before the path check, so after false it may hold a rejected
						// cell.
						if (cx < rowWidth - 1 && cy < height - 1 && explored[rowWidth * cy + cx] > 0 && state.isFree(cx, cy))
						{
							out.set(cx, cy);
							// The route is searched from the candidate back to center, with limit
							// passed through to findPath.
							if (state.findPath(out, center, null, true, 9, 20, limit, true, 0) > 0)
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

    /**
     * Caches the board size, cells and colour tables from the state, scans the objects and the
     * entrance, and prepares per-object values and particles. The listener is stored before
     * onGuardianChanged is called, so a board that already has a guardian kind reports it at once.
     */
    public void initLevel(Context ctx, GameData.BoardState state, BoardListener listener, float scale) {
        this.context = ctx;
        this.state = state;
        this.listener = listener;
        this.scale = scale;
        int group = GameData.groupOf(state.difficulty);
        this.palette = GameData.GROUP_PALETTES[group];
        this.shades = GameState.Defs.GROUP_SHADES[group];
        this.width = this.state.width;
        this.height = this.state.height;
        this.cells = this.state.cells;
        this.cellFlags2 = this.state.cellShades;
        // Builds a key such as the difficulty key, a dash, then the level number (for example
        // "key-7").
        this.levelKey = GameData.difficultyKey(this.state.difficulty) + "-" + this.state.number;
        int[] defaultColors = GameData.DEFAULT_COLORS;
        // Copying here means the accent override below never writes into the shared default array.
        this.cellCounts2 = Arrays.copyOf(defaultColors, defaultColors.length);
        int accentColor = this.state.options.accentColor;
        // An accent colour of 0 means none was chosen, so the default in slot 1 stays.
        if (accentColor != 0) {
            this.cellCounts2[1] = accentColor;
        }
        this.dirty = true;
        this.perk12Unlocked = this.state.profile.getPerk(12) > 0;
        // Records the first index of def ids 35 and 60, skipping null slots. The loop ends early
        // once both indices are non-zero.
        for (int index = 0; index < this.state.objectCount; index++) {
            GameData.GameObject object = this.state.objects[index];
            if (object != null) {
                if (this.firstKind35Index == 0 && object.def.id == 35) {
                    this.firstKind35Index = index;
                }
                if (this.firstKind60Index == 0 && object.def.id == 60) {
                    this.firstKind60Index = index;
                }
                if (this.firstKind35Index != 0 && this.firstKind60Index != 0) {
                    break;
                }
            }
        }
        // locate the first entrance cell, scanning row by row
        search:
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                if (this.cells[this.width * row + col].isEntrance()) {
                    this.startX = col;
                    this.startY = row;
                    break search;
                }
            }
        }
        this.cellCounts = new short[this.state.objectCount];
        // Seeded from the level number, so a given level always yields the same sequence. For
        // level 0 the seed is 1001 * 69069 = 69138069. Each value is shifted right by 15 without
        // sign and then cast to short.
        Util.Rand rand = new Util.Rand((this.state.number + 1001) * 69069);
        for (int index = 0; index < this.state.objectCount; index++) {
            this.cellCounts[index] = (short) (rand.next() >>> 15);
        }
        // Seeded from the clock, unlike the board values above, so particle motion differs each
        // time a level is played.
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        this.effectQueue.init(PARTICLE_TYPES, 1.0F, random);
        this.particlesEnabled = true;
        this.extraParticlesEnabled = this.state.options.extraParticles;
        // run the particle simulation ahead so the level starts with particles in place
        for (int time = 0; time < 500; time += 30) {
            this.effectQueue.emit(this.fromEffect, 30, MAIN_PARTICLE, this.fromEffect.density, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            this.effectQueue.update(this.fromEffect, MAIN_PARTICLE, null, 30);
            if (this.state.options.extraParticles) {
                this.effectQueue.emit(this.effectState, 30, EXTRA_PARTICLE, this.effectState.density, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                this.effectQueue.update(this.effectState, EXTRA_PARTICLE, null, 30);
            }
        }
        // Player preferences read once per level. Traps default to indifferent and running
        // defaults to on.
        this.blocked = UApp.app.getPrefBoolean("DNG_PICK_TILE", false);
        this.alwaysRun = UApp.app.getPrefBoolean("DNG_ALWAYS_RUN", true);
        this.trapsIndifferent = UApp.app.getPrefBoolean("DNG_TRAPS_INDIF", true);
        this.perk14Unlocked = this.state.profile.getPerk(14) > 0;
        GameData.GuardianKind guardianKind = this.state.guardianKind;
        if (guardianKind != null) {
            this.listener.onGuardianChanged(guardianKind);
        }
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Places a creature of typeId on a free cell found around the player and faces it toward the
     * player. It then sets its lifetime to duration and waits 350 ms. Returns false, with nothing
     * spawned, when findFreeCell finds no cell.
     */
    boolean summonCreature(int typeId, int duration) {
        if (!findFreeCell(state.player.position, 2, 3, -1, tmpPoint)) {
            return false;
        }
        GameData.Creature creature = state.spawnCreature(typeId, tmpPoint.x, tmpPoint.y, false, 0);
        lastSpawned = creature;
        turnTowards(creature, state.player.position);
        creature.duration = duration;
        onObjectSpawned(creature, null);
        // Requested only after spawning, so the new creature's appearance is part of the wait.
        waitFor(350);
        return true;
    }

    /**
     * Pet abilities map to slots by id minus 225, so ability 226 is slot 1. The answer is false
     * when the slot is outside the profile's pet list, empty, already has a live creature or has
     * no stored HP. It is also false when the profile reports no availability. Otherwise one
     * charge must remain, either on the player or on the slot itself.
     */
    boolean canSummonPet(GameState.Ability ability) {
        int slotIndex = ability.id - 225;
        if (slotIndex >= 0 && slotIndex < state.profile.pets.size()) {
            GameData.BoardState.PetSlot slot = state.petSlots[slotIndex];
            if (slot == null) {
                return false;
            }
            if (slot.creature != null) {
                return false;
            }
            if (slot.storedHp <= 0) {
                return false;
            }
            if (((GameData.PetInfo) state.profile.pets.get(slotIndex)).available <= 0) {
                return false;
            }
            return state.player.summonCharges.get() > 0 || slot.charges.get() > 0;
        }
        return false;
    }

    /**
     * Allows only one guardian at a time. The kind comes from the profile via pickGuardian, where
     * -1 means no kind can be chosen. The kind is stored and applied, and the listener is told,
     * before creature type 198 is spawned.
     */
    boolean summonGuardian() {
        if (state.guardian != null) {
            return false;
        }
        int kindIndex = GameState.Defs.pickGuardian(state.profile);
        if (kindIndex == -1) {
            return false;
        }
        // Uses different search arguments from summonCreature; a failure here leaves guardianKind
        // unchanged.
        if (!findFreeCell(state.player.position, 2, 4, 2, tmpPoint)) {
            return false;
        }
        state.guardianKind = GameState.Defs.GUARDIANS[kindIndex];
        state.applyGuardianKind();
        listener.onGuardianChanged(state.guardianKind);
        state.guardian = lastSpawned = state.spawnCreature(198, tmpPoint.x, tmpPoint.y, false, 1);
        turnTowards(state.guardian, state.player.position);
        onObjectSpawned(state.guardian, null);
        animateCreature(state.player, 3, true, 350);
        return true;
    }

    /**
     * Sets cleared once state.countRemaining() reaches 0. It is never reset, so later calls return
     * at once.
     */
    void checkCleared() {
        if (cleared) {
            return;
        }
        if (state.countRemaining() == 0) {
            cleared = true;
        }
    }

    /**
     * Places the pet at the given point with the HP and saved state kept in its slot. It empties
     * the stored HP so the slot reads as in use, and spends one charge. The player's summon
     * charges are spent before the slot's own.
     */
    boolean summonPet(GameState.Ability ability, Util.Point point) {
        boolean available = canSummonPet(ability);
        int index = 0;
        if (!available) {
            return false;
        }
        if (!state.player.abilities.contains(ability.id)) {
            return false;
        }
        int abilityId = ability.id;
        int slotIndex = abilityId - 225;
        GameData.BoardState.PetSlot slot = state.petSlots[slotIndex];
        // Runs before slot.creature is assigned below, so releasing the slot cannot clear the new
        // creature.
        state.releasePet(slotIndex);
        turnTowards(state.player, point);
        // The creature type is the ability id minus 30; ability 226, for example, spawns type 196.
        // The pet faces the same way as the player.
        GameData.Creature creature = state.spawnCreature(abilityId - 30, point.x, point.y, state.player.facingLeft, 1);
        lastSpawned = creature;
        slot.creature = creature;
        creature.setHp(slot.storedHp);
        slot.storedHp = 0;
        slot.creature.savedState = slot.savedState;
        if (state.player.summonCharges.get() > 0) {
            state.player.summonCharges.add(-1);
        } else {
            slot.charges.add(-1);
        }
        ((GameData.PetInfo) state.profile.pets.get(slotIndex)).addSummons(1);
        advanceTime(20);
        // Refreshes at most three pet buttons, ids 225 to 227, since charges and slot state have
        // changed.
        int buttonCount = Math.min(state.profile.pets.size(), 3);
        for (; index < buttonCount; index++) {
            listener.updateActionButton(index + 225);
        }
        listener.onActionUsed(ability.id);
        listener.invalidate();
        onObjectSpawned(slot.creature, null);
        animateCreature(state.player, 3, true, 350);
        return true;
    }

    // isometric projection of a cell, optionally relative to the camera
    void cellToScreen(int col, int row, Util.Point point, boolean relative) {
        int x = point.x = (col + row) * 64;
        int y = point.y = (row - col) * 32;
        if (relative) {
            point.x = (int) (x - cameraX);
            point.y = (int) (y - cameraY);
        }
    }

    /**
     * Ids of 20000 and above are looked up in GameData.ACTIONS and all others in
     * GameState.ABILITIES. Each must be allowed for the current indoor or outdoor setting. An
     * unknown action id returns false.
     */
    boolean isActionAvailable(int actionId) {
        if (actionId >= 20000) {
            GameData.Action action = (GameData.Action) GameData.ACTIONS.get(actionId);
            if (action == null) {
                return false;
            }
            if (state.outdoors ? !action.allowedOutdoors : !action.allowedIndoors) {
                return false;
            }
            // Actions 20005 and 20006 need mana or hp below full (a dry run of restorePlayer), and
            // 20006 also needs hasTarget(). Other actions pass once the setting check succeeds.
            if (actionId == 20005) {
                if (!restorePlayer(0, 1, 0, 0, 0, true, true)) {
                    return false;
                }
            } else if (actionId == 20006) {
                if (!hasTarget()) {
                    return false;
                }
                if (!restorePlayer(1, 0, 0, 0, 0, true, true)) {
                    return false;
                }
            }
        } else {
            GameState.Ability ability = (GameState.Ability) GameState.ABILITIES.get(actionId);
            GameData.BoardState board = state;
            if (board.outdoors ? !ability.allowedOutdoors : !ability.allowedIndoors) {
                return false;
            }
            int category = ability.category;
            // Category 6 is blocked while a spell is active. Category 7 is the pet category
            // checked through canSummonPet.
            if (category == 6 && board.activeSpell != null) {
                return false;
            }
            if (category == 7 && !canSummonPet(ability)) {
                return false;
            }
            // The cost check runs only for abilities that have some MP, EP, HP or item cost.
            if ((ability.mpCost > 0 || ability.epCost > 0 || ability.hpCost > 0 || ability.itemCost != 0)
                    && !canAffordAbility(ability, 0, true, true)) {
                return false;
            }
            // Ability 185 is refused while a guardian exists, which matches summonGuardian's
            // one-guardian rule.
            if (ability.id == 185 && state.guardian != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks the board uses for drawing, dialogs, HUD and button updates, and for
     * level-complete, game-over and guardian notices. The class draws and reports only through
     * this interface.
     */
    public interface BoardListener {
        void showMessage(String text, int duration);

        void drawIcon(int icon, float x, float y, boolean highlighted);

        void drawSpriteFrame(int sprite, int frame, float x, float y, float width, float height, float angle, float scaleX, float scaleY);

        void restoreState();

        void setClipEnabled(boolean enabled);

        void drawSpriteRect(int sprite, float left, float top, float right, float bottom, boolean flipped);

        void setPaused(boolean paused);

        void drawLine(int color, float thickness, Util.Point from, Util.Point to);

        void drawSpriteFlipped(int sprite, float x, float y, float scale, boolean flipX, boolean flipY);

        void drawSpriteTransformed(int sprite, float x, float y, float width, float height, float angle, float pivotX, float pivotY);

        void saveState();

        void drawSpriteScaled(int sprite, float x, float y, boolean flipX, boolean flipY, float scale);

        void drawSpriteRotated(int sprite, float x, float y, float scale, float angle, boolean flipped);

        void onLevelComplete();

        void onGameOver();

        void drawSpriteAt(int sprite, float scale, Util.Point position);

        void showToast(String text, int duration);

        void fillRect(int color, float left, float top, float right, float bottom);

        void invalidate();

        void setControlsVisible(boolean visible, boolean animate);

        void drawSprite(int sprite, float x, float y);

        void drawSpriteSized(int sprite, float x, float y, float size, boolean flipped);

        void drawGradient(boolean vertical, float left, float top, float right, float bottom, float startAlpha, float endAlpha, float scale);

        void beginFrame();

        void endFrame();

        void drawSpriteAtPoint(int sprite, Util.Point position);

        void onGuardianChanged(GameData.GuardianKind kind);

        void onStateChanged();

        void drawSpriteWithAngle(int sprite, float x, float y, float width, float height, float angle, boolean flipped);

        void setBusy(boolean busy);

        void updateActionButton(int actionId);

        void setAlpha(int alpha);

        void setBlendingModeAdd(boolean add);

        void setTextColor(int color);

        void setTint(int color);

        void drawText(String text, float x, float y, boolean centered);

        void setHudVisible(boolean visible);

        void drawSpriteScaledRotated(int sprite, float x, float y, float scaleX, float scaleY, float angle);

        void onActionUsed(int actionId);

        void showDialog(int kind, String title, int icon, GameState.Cost cost, GameState.Item item,
                GameState.Cost altCost, Runnable onConfirm);

        boolean drawCell(int col, int row, int kind, float alpha, boolean highlighted);

        void confirm(String text, Runnable onConfirm);
    }

    /**
     * Data for one hit: grid position, target, damage, timing, a critical flag and progress.
     */
    public static class HitInfo {
        int x;
        int y;
        int kind;
        GameData.GameObject target;
        int damage;
        int time;
        boolean critical;
        float progress;
    }

    /**
     * A delayed effect at a grid position. Its timing comes from delay, duration and elapsed.
     */
    static class PendingEffect {
        int elapsed;
        int type;
        int x;
        int y;
        int value;
        int delay;
        int duration;
        int color;
        WeakReference sourceRef;

        public PendingEffect(int type, int x, int y, int value, int delay, int duration, GameData.GameObject source, int color) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.value = value;
            this.delay = delay;
            this.duration = duration;
            this.color = color;
            // A weak reference, so a queued effect does not keep a removed source object alive.
            this.sourceRef = new WeakReference<>(source);
        }
    }

    /**
     * Ties a value and colour to an object, with an age counter starting at 0.
     */
    static class ObjectMark {
        int age;
        GameData.GameObject target;
        int value;
        int color;

        public ObjectMark(GameData.GameObject target, int value, int color) {
            this.target = target;
            this.value = value;
            this.color = color;
        }
    }

    /**
     * A possible target with its position and a score.
     */
    private static class TargetCandidate {
        GameData.GameObject target;
        int x;
        int y;
        int score;
    }

    private static class ObjectWeight {
        GameData.GameObject target;
        int weight;
    }

    /**
     * One entry of the info display; kind selects how value and width are read.
     */
    static class InfoLine {
        InfoKind kind;
        GameData.GameObject target;
        int x;
        int y;
        int width;
        int value;
    }

    enum InfoKind {
        ICO,
        ICO_BIG,
        BUFFS,
        REQUIRE_MP,
        REQUIRE_EP,
        CRITTER_HP,
        TAMEABLE
    }

}
