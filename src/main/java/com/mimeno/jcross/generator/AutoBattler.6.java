/*
 * Drives automatic play on a grid board whose cells, per-cell flags and objects are all stored
 * row-major at index width*y+x. Search methods scan a clipped window around a creature and return
 * the nearest reachable partner or target, and planPath routes the hero to the closest qualifying
 * cell and stores that route in candidates. Several effect lists are pooled: a counter marks how
 * many entries are live, and entries beyond it are overwritten instead of reallocated. Timing runs
 * through cooldown, cooldownMax and progress, which setTimer restarts; confirmAction can defer an
 * action until a listener dialog calls back.
 */
package com.mimeno.jcross.generator;

import android.content.Context;
import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoBattler {

    static final EffectQueue.EffectStyle[] indicatorSprites;
    static final EffectQueue.EffectStyle flashSpriteA;
    static final EffectQueue.EffectStyle defaultStyle;

    private static final Util.Point[] scratchPoints;

    GameData.Creature focusPiece;
    ArrayList chainedUnits;

    boolean flagged;
    private int buffCount;
    byte[] cellFlags;
    Util.Point cursorPoint;
    int[] cellIndex;
    float fadeAlpha;
    int firstExit;
    private boolean busy;
    boolean hasPendingPattern;
    int cooldownMax;
    float progress;
    private int counter;
    int candidateCount2;
    boolean trapsIndifferent;
    boolean alwaysRun;
    private boolean animating2;
    float offsetY;
    float cameraX;
    /**
     * Per-cell openness, using the same indexing as cells. Every search skips cells whose value is
     * zero or negative, and the hero's planner also uses it to test the four neighbours of a cell.
     */
    private byte[] cellFlags2;
    /**
     * Board cells indexed width*y+x, parallel to state.items. Their 0x10 and 0x20 bits are set and
     * cleared by the region and pattern checks.
     */
    private GameData.Cell[] cells;
    int cooldown;
    private boolean animating3;
    boolean isBusy;
    /**
     * Despite its name, matchPattern uses this as an index into state.items for the object removed
     * when the pattern matches; 0 means no such object.
     */
    int clickRadius;
    boolean blocked;
    /**
     * anchorX and anchorY are the top-left origin of the 8x8 area whose inner 5x5 block
     * matchPattern compares.
     */
    int anchorX;
    int anchorY;
    boolean flag;
    boolean autoMode;

    public GameData.BoardState state;
    private Context context;
    private BoardListener listener;
    private boolean paused;
    private int width;
    private int height;
    private EffectQueue.ShadowState effectState = new EffectQueue.ShadowState();
    private ArrayList floatingTexts = new ArrayList();
    private ArrayList highlights = new ArrayList();
    /**
     * candidateCount is the number of live ActionState records in candidateMoves; drawStatusRing
     * reuses slots below the list size before it adds new ones.
     */
    private ArrayList candidateMoves = new ArrayList();
    private int candidateCount = 0;
    /**
     * chainDepth counts live DelayedTint records in the same pooled way. iconList and buffCount
     * work like this for DungeonEvent records.
     */
    private ArrayList chainedMoves = new ArrayList();
    private int chainDepth = 0;
    private ArrayList iconList = new ArrayList();
    private static GameData.BoardState.MoveRecord animationCache;
    /**
     * cellTopLeft and centerPoint are shared output buffers handed to the listener. Their contents
     * are only valid right after the call that filled them.
     */
    Util.Point cellTopLeft = new Util.Point();
    Util.Point centerPoint = new Util.Point();

    /**
     * Shared scratch coordinate. planPath and findFreeNeighbor both overwrite it, so its value
     * never survives a call to either.
     */
    Util.Point scratchPoint = new Util.Point();

    Util.Point anchor = new Util.Point();

    float baseScale;

    /**
     * Holds the hero route from planPath, minus its first element. It is rewritten only when a
     * non-empty route is found.
     */
    ArrayList candidates = new ArrayList();

    private boolean hasPendingHighlight;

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

        /**
         * addFloatingText passes the tile's grid position in the dirX and dirY slots and a null
         * owner, so those texts never match a tile in addPopup's search.
         */
        public FloatingText(int icon, int posY, int dirX, int dirY, int offsetX, int offsetY, GameData.Tile owner, int color) {
            this.icon = icon;
            this.posY = posY;
            this.dirX = dirX;
            this.dirY = dirY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.color = color;
            this.owner = new WeakReference(owner);
        }
    }

    /**
     * A queued visual effect that holds its tile strongly. queueMove allocates a new one each time
     * instead of drawing from a pool.
     */
    static class Effect {
        GameData.Tile owner;
        int age;
        int x;
        int y;

        public Effect(GameData.Tile owner, int x, int y) {
            this.owner = owner;
            this.x = x;
            this.y = y;
        }
    }

    private static class ActionState {
        GameData.Tile cell;
        int count;
        int col;
        int row;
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

    enum ActionKind {
        ICO,
        ICO_BIG,
        BUFFS,
        REQUIRE_MP,
        REQUIRE_EP,
        CRITTER_HP,
        TAMEABLE,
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
     * Fills the next pooled DungeonEvent slot and advances buffCount, in the same pattern as
     * drawTargetMarker.
     */
    private void queueEffect(ActionKind kind, GameData.Tile tile, int x, int y, int level, int duration) {
        DungeonEvent event;
        if (buffCount >= iconList.size()) {
            event = new DungeonEvent();
            iconList.add(event);
        } else {
            event = (DungeonEvent) iconList.get(buffCount);
        }
        event.kind = kind;
        event.target = tile;
        event.x = x;
        event.y = y;
        event.level = level;
        event.duration = duration;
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
     * Stores the tile and its count/col/row in the next pooled ActionState and advances
     * candidateCount.
     */
    private void drawStatusRing(GameData.Tile tile, int count, int col, int row) {
        ActionState holder;
        if (candidateCount >= candidateMoves.size()) {
            holder = new ActionState();
            candidateMoves.add(holder);
        } else {
            holder = (ActionState) candidateMoves.get(candidateCount);
        }
        holder.cell = tile;
        holder.count = count;
        holder.col = col;
        holder.row = row;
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
}
