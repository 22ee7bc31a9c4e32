/*
 * Runs an automatic turn-based board, one step per call. stepAutoPlay picks the player's or the
 * head queued creature's next action, then either starts it or advances the queue. Helpers test
 * tiles through state.cellFlags, cellFlags2 and cells, all indexed as y * width + x. They also
 * reorder state.pendingList and award points, healing and per-kind progress. Every method shares
 * the candidates path buffer and scratchPoint, so a helper that writes scratchPoint overwrites any
 * value another helper left there.
 */
package com.mimeno.jcross.generator;

import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;
import java.util.ArrayList;

public class AutoBattler
{
    private static GameModel.BoardState.Config sharedConfig;
    private static final Util.Point[] presetPoints;

    boolean blocked;
    int turnCounter;
    float baseScale;
    /**
     * When set, the next step moves the goal with a zero delta toward this entity and
     * pendingTargetPoint, then clears both.
     */
    GameModel.Entity pendingTarget;
    Util.Point pendingTargetPoint;
    /**
     * Set when the goal is defeated and removed on the following step, so defeat takes two steps:
     * one to schedule, one to remove.
     */
    GameModel.Creature pendingRemoval;
    GameModel.Creature focusPiece;
    /**
     * Reset to null at the start of every step; a non-null value after collectChain means a chain
     * was found.
     */
    ArrayList chainedUnits;
    boolean flag;
    private int pendingCount;
    GameState.Session session;
    /**
     * Square grid of (2 * reachRange + 1) squared flags centred on the goal, filled by
     * buildReachMask.
     */
    byte[] reachMask;
    int reachRange;
    GameModel.Entity hoverCell;
    private boolean hintShown;
    boolean turnIdle;
    private int dialogCode;
    private int counter;
    boolean revealed;
    public GameModel.BoardState state;
    boolean settled;
    /**
     * Parallel to kindProgress: kindProgress[i] counts progress for the kind id in
     * trackedKinds[i].
     */
    int[] trackedKinds;
    Util.Point cursorPoint;
    byte[] kindProgress;
    float progressValue;
    private BoardListener listener;
    float targetValue;
    private int width;
    private int height;
    private GameModel.Cell[] cells;
    private byte[] cellFlags2;
    private short[] cellCounts;
    private boolean stopped;
    private boolean locked;
    boolean finished;
    private boolean busy;
    public int viewX;
    int cooldown2;
    public int viewY;
    boolean fastMode;
    public float speed;
    GameModel.Entity cursor;
    /**
     * Path buffer filled by state.findPath and replayed across steps; clearing it forces the next
     * step to compute a fresh path.
     */
    ArrayList candidates = new ArrayList<>();
    int selectedIndex = -1;
    public ArrayList activeSprites = new ArrayList<>();
    private int anchorA = 0;
    private Util.Point aimPoint = new Util.Point();
    private ArrayList candidateMoves = new ArrayList<>();
    private int candidateCount = 0;
    private ArrayList chainedMoves = new ArrayList<>();
    private int chainDepth = 0;
    private ArrayList iconList = new ArrayList<>();
    Util.Point workPoint = new Util.Point();
    Util.Point sparePoint = new Util.Point();
    Util.Point scratchPoint = new Util.Point();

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
                GameModel.Cell cell = cells[index];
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
            tryMoveCell(state.goal, 0, 0, 0, false, pendingTarget, pendingTargetPoint);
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
                    GameModel.Creature deferred = null;
                    GameModel.Creature triggerCandidate = null;
                    GameModel.Creature adviserTurn = null;
                    // Each eligible actor is marked visited, so it is weighed once; the priority
                    // is an unfinished owner action, then a range-B actor, then the last eligible
                    // actor for a hint.
                    for (GameModel.Creature actor : (ArrayList<GameModel.Creature>) state.pendingList)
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
            GameModel.Creature actor = (GameModel.Creature) state.pendingList.get(0);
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
                    GameModel.Creature target = actor.target;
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
                    GameModel.Creature target = actor.target;
                    // A leap needs an unrooted target within reach 4 and canLeap to agree; the
                    // move is animated right away.
                    if (target.rootTurns <= 0 && GameModel.withinReach(actor.position, target.position, 4, 0) && actor.health <= 0 && canLeap(actor))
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
                            GameModel.Creature target = actor.target;
                            if (target == state.goal && target.stunTurns == 0 && actor.position.distanceTo(target.position) > 2 && state.canMoveAlong(actor.position, actor.target.position, 3, 2))
                            {
                                startAction(11, actor, actor.target, null, false);
                                return;
                            }
                            GameModel.Creature altTarget = findAltTarget(actor);
                            if (altTarget != null)
                            {
                                startAction(11, actor, altTarget, null, false);
                                return;
                            }
                        }
                    }
                    else
                    {
                        GameModel.RangeBonus bonus;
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
                    GameModel.Creature target = actor.target;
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
                    if (actor.getOwner().hasTrait(1) && GameModel.withinReach(actor.position, actor.target.position, 2, 0) && findFreeSpot(actor.target.position, scratchPoint))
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

    private boolean isSpecialTile(GameModel.Creature creature)
    {
        return creature.encounter.kindId == 199 && GameState.instance.getSkill(7).isUnlocked(11);
    }

    /**
     * Only values 16 and 32 from range-A creatures count; the slot index is kindId - 195, so kind
     * 197 maps to checkpoints[2]; 16 sets flagged and 32 sets dirty.
     */
    private void recordTileEvent(GameModel.Creature creature, int value)
    {
        if (creature.isRangeA() && Util.isOneOf2(value, 16, 32))
        {
            int idx = creature.encounter.kindId - 195;
            GameModel.BoardState.SpawnSlot box = state.checkpoints[idx];
            if (value == 16) box.flagged = true; else box.dirty = true;
        }
    }

    /**
     * Checks the four orthogonal neighbours, skipping off-board ones, for a static entity whose
     * faction pairs with this creature's; overwrites scratchPoint.
     */
    private boolean hasAdjacentMatch(GameModel.Creature creature)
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
                    GameModel.Entity entity = state.items[cellIdx];
                    if (entity != null && entity.isStatic())
                    {
                        GameModel.Creature other = (GameModel.Creature) entity;
                        if (GameModel.isPair(creature.faction, other.faction)) return true;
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
    private void finishMove(GameModel.Creature creature, int cost, boolean full, int delay)
    {
        if (state.hasSelection)
        {
            creature.setTagBits(creature.getTagBits() - cost);
            if (full) isWinReady();
        }
        if (delay > 0) setTimer(delay);
    }

    private void handleChainedMove(GameModel.Creature source, GameModel.Creature target, boolean flag)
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

    private void advanceProgress(GameModel.Creature unit, boolean bonus)
    {
        recordDecision(unit, true, true, bonus);
        if (trackedKinds == null) return;
        // A nonzero kind2 redirects progress to that kind's description instead of the owner's.
        GameModel.Encounter desc = unit.getOwner().kind2 != 0 ? GameModel.critterDescOf(unit.getOwner().kind2) : unit.getOwner();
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

    private void recordDecision(GameModel.Creature unit, boolean fullCharge, boolean playSfx, boolean logEntry)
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

    private void insertIntoQueue(GameModel.Creature creature)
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

    private int tryMoveToward(GameModel.Creature mover, int dx, int dy, int arg, boolean flag)
    {
        int result = tryMoveCell(mover, dx, dy, arg, flag, null, null);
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
    private boolean addProgress(GameModel.Creature creature, int amount)
    {
        if (amount <= 0) return false;
        int cap = creature.getMaxHp();
        if (creature.getHp() >= cap) return false;
        int before = creature.getHp();
        creature.setHp(Math.min(creature.getHp() + amount, cap));
        addPopup(creature, creature.getHp() - before, -14626784);
        return true;
    }

}
