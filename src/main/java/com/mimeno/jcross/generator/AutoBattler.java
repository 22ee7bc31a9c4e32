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
import com.mimeno.jcross.generator.GameData;
import com.mimeno.util.Util;
import java.util.ArrayList;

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
    private GameModel.Cell[] cells;
    private int buffCount;
    private boolean finished;
    private int counter;
    private BoardView listener;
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
    public GameModel.GameState state;
    public float scale;
    public int boardWidth;
    public int boardHeight;
    public float speed;
    public int drawIndex;
    public ArrayList activeSprites = new ArrayList<>();
    int selectedIndex;
    boolean animating;
    ArrayList candidates = new ArrayList<>();
    int retryCount;
    int cellCount;
    long startTime;
    GameModel.Sprite current;
    Util.Point cellTopLeft;
    GameModel.Piece currentMob;
    int cooldown;
    boolean hasPendingPattern;
    GameModel.Sprite cursor;
    float baseScale;
    long animTick;
    Util.Point scratchPoint;
    Util.Point cursorPoint = new Util.Point();
    float displayScale;
    int waitTicks;
    float moveSpeed;
    float clickRadius;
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
    GameModel.Sprite cursorTarget;
    Util.Point hoverPoint = new Util.Point();
    int bubbleCount;
    boolean fastMode;
    Util.Point centerPoint = new Util.Point();
    GameModel.Selection cellRule;
    boolean flagged;
    GameModel.Piece focusPiece;
    GameData.ItemDef currentItem;
    ArrayList chainedUnits;
    byte[] cellFlags;
    int firstExit;
    int[] cellIndex;
    byte[] tileFlags;
    boolean blocked;
    boolean autoHint;
    boolean completed;
    GameModel.Sprite hoverCell;
    boolean dragging;
    /**
     * Starts at -1 instead of the int default of 0, so it does not begin by naming the first
     * index.
     */
    int activeIndex = -1;

    /**
     * Because this field is static, every AutoBattler instance shares the same StateFlags object.
     */
    private static GameModel.GameState.StateFlags animationCache = new GameModel.GameState.StateFlags();
    // Offsets to the four orthogonal neighbours
    private static final Util.Point[] neighborOffsets = new Util.Point[]{
            new Util.Point(-1, 0),
            new Util.Point(0, -1),
            new Util.Point(1, 0),
            new Util.Point(0, 1)};

    // -1: the player can't afford the sprite, 0: not applicable, 1: no path to it, 2: reachable
    private int evaluateMove(GameModel.Sprite sprite) {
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
                    GameModel.GameState st = this.state;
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
        GameModel.GameState st = this.state;
        if (st.activePiece != st.player) {
            return false;
        }

        GameModel.Sprite sprite = st.activeItem;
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

        GameModel.GameState st2 = this.state;
        st2.activeItem.isLocked = true;
        if (refreshNeeded) {
            st2.refresh();
        }

        // nextInt(100) < 50 accepts the values 0 to 49, so the minion spawn is tried on half of
        // the type-54 pickups. applyDelta always runs first, whatever the roll.
        if (this.state.activeItem.type.id == 54) {
            this.applyDelta(0, 8, 0, 0, 0, false, false);
            if (this.state.random.nextInt(100) < 50) {
                GameModel.GameState st3 = this.state;
                this.focusPiece = this.spawnMinion(349, st3.activeItem, st3.player);
                // If spawnMinion returns null, the method returns false with activeItem still set
                // and already locked.
                if (this.focusPiece != null) {
                    GameModel.GameState st4 = this.state;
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
    private boolean tryCloseRun(GameModel.Piece piece) {
        GameModel.Piece parent = piece.parent;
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
    private void spawnPiece(GameModel.Piece piece) {
        // A spawnItemId of 0 means the owner has nothing to drop, so the piece is left in place.
        if (piece.getOwner().spawnItemId == 0) {
            return;
        }

        GameModel.Sprite sprite;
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

}
