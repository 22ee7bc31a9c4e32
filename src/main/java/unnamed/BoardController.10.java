package unnamed;
import android.content.Context;
import android.view.View;

import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DragLinearLayout;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util$Point;

import java.util.ArrayList;

/**
 * Holds the board state for one dungeon game and runs its turn queue, movement checks, effect
 * queues and display offsets; the cells, occupancy and region arrays are row-major, so a cell is
 * at y * width + x.
 */
public final class BoardController {
    public static final EffectSet defaultFrame;
    public static final Util$Point[] directions;
    public int bossIndex;
    public boolean ended;
    public int rowCount;
    public int focusOffsetY;
    public int animStep;
    public float animScale;
    public Occupant firstTarget;
    public Occupant currentAction;
    public ArrayList spawnedActors;
    public TileMap game;
    public int[] cellIndices;
    public byte[] cellData;
    public Context context;
    public DungameView view;
    public float alphaLevel;
    public boolean expanding;
    public float camX;
    public int emptyValue;
    public int width;
    public boolean firstActive;
    public int altTileId;
    public int height;
    public int playerTurnCounter;
    public Cell2[] cells;
    public byte[] occupancy;
    public short[] cellKinds;
    public boolean blinkFlag;
    public boolean allyTurn;
    public int scrollX;
    public boolean blinkPhase;
    public int scrollY;
    public boolean flashing;
    public float animProgress;
    public boolean limitSplashRange;
    public int actionBudget;
    public float transitionProgress;
    public int attempts;
    public float drift;
    public int splashRangeSq;
    public int puzzleCellIndex;
    public boolean dragging;
    public int labelCount;
    public boolean selectionDirty;
    public int puzzleOriginX;
    public boolean cameraDirty;
    public int puzzleOriginY;
    public int blinkEffectOffsetX;
    public long timestamp;
    public int blinkEffectOffsetY;
    public final ArrayList pathSteps = new ArrayList<>();
    public float zoom = 1.0F;
    public final EffectRenderer effectRenderer = new EffectRenderer();
    public final ParticleSet particles = new ParticleSet();
    public final ParticleSet effects = new ParticleSet();
    public final ArrayList textPopups = new ArrayList<>();
    public final ArrayList floatingIcons = new ArrayList<>();
    public boolean checkPending = false;
    public int pendingDelay = 0;
    public int effectCount = 0;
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
    /**
     * Shared scratch points: tmpPoint is overwritten by stepAlongPath, tryHoldPosition and
     * computeDisplayPos, and cellPoint by tryHoldPosition and tryAttackNeighbor, so a caller must
     * not hold one across these calls.
     */
    public final Util$Point spriteSize = new Util$Point();
    public final Util$Point spriteAnchor = new Util$Point();
    public final Util$Point cellPoint = new Util$Point();
    public final Util$Point auxPoint = new Util$Point();
    public final Util$Point tmpPoint = new Util$Point();

    public final void openDoorAt(Actor actor, boolean refresh) {
        if (actor.team == 1) {
            Cell2[] cells = this.cells;
            Util$Point pos = actor.pos;
            Cell2 cell = cells[pos.y * width + pos.x];
            if (cell.getStateBits() == 32) {
                // closed state bit 0x20 becomes open state bit 0x40
                cell.flags = (byte) ((byte) (cell.flags & ~0x60) | 0x40);
                applyAttack(14, null, actor, null, null, 0);
                if (refresh) {
                    turnToward(actor, null);
                }
            }
        }
    }

    /**
     * pathSteps is used as a stack: the last element is the next step. Each step is a packed
     * offset, not an absolute cell (tryHoldPosition adds steps to the position). Returns 0 when no
     * steps remain.
     */
    public final int stepAlongPath(Actor actor) {
        ArrayList steps = this.pathSteps;
        if (steps.isEmpty()) {
            return 0;
        }
        int packed = (Integer) steps.remove(steps.size() - 1);
        Util$Point step = this.tmpPoint;
        step.unpack(packed);
        return moveActor(actor, step.x, step.y, 0, false);
    }

    /**
     * Returns -1 when perception is below the occupant's stealth, 1 when it is not adjacent and
     * out of sight, 2 when it is not adjacent but in sight, and 0 otherwise, including adjacent,
     * non-actor, visible occupants, or skill 7 below 1.
     */
    public final int checkDetection(Occupant occupant) {
        boolean isActor = occupant.isActor();
        Util$Point pos = occupant.pos;
        if (isActor && occupant.getStealth(this.game.state) > 0 && occupant.known) {
            GameMapBase map = this.game;
            if (map.state.skillLevels[7] >= 1) {
                if (map.player.getPerception() < occupant.getStealth(this.game.state)) {
                    return -1;
                }
                if (!this.game.player.pos.isAdjacent(pos)) {
                    TileMap map2 = this.game;
                    if (!map2.hasLineOfSight(3, 1, map2.player.pos, pos)) {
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
            ArrayList steps = this.pathSteps;
            if (!steps.isEmpty() && actor.stunTurns <= 0 && actor.getStealth(this.game.state) <= 0 && actor.leader.curseTurns <= 0 && !((Breed) actor.type).hasTrait(8192)) {
                int rank = actor.getRank();
                if (rank <= 4 && rank != 1) {
                    // Rank 2 needs 1 action point and 2 steps; ranks 3 and 4 need 2 points and 3
                    // steps, and the hostile scan then uses radius 4 around the leader.
                    int min = Math.min(rank - 1, 2);
                    if (actor.actionPoints.get() == min && steps.size() == min + 1 && !steps.isEmpty()) {
                        Util$Point pos = actor.pos;
                        int startX = pos.x;
                        Util$Point point = cellPoint;
                        point.x = startX;
                        point.y = pos.y;
                        // every cell along the remaining path has to be free and walkable
                        for (int i = steps.size() - 1; i >= 1; i--) {
                            int packed = (Integer) steps.get(i);
                            Util$Point step = this.tmpPoint;
                            step.unpack(packed);
                            int x = point.x += step.x;
                            int y = point.y += step.y;
                            TileMap map = this.game;
                            int index = y * map.width + x;
                            if (map.occupants[index] != null) {
                                return false;
                            }
                            Cell2 cell = map.cells[index];
                            TileType tileType = GameTables.tileTypes[cell.type];
                            if (!tileType.passable && (!tileType.passableWhenOpen || (cell.flags & 0x20) == 0)) {
                                return false;
                            }
                        }
                        Actor leader2 = actor.leader;
                        int radius = min + 2;
                        Util$Point center = leader2.pos;
                        // Only cells with positive occupancy are checked for hostile actors; any
                        // hostile actor within the square cancels the hold.
                        for (int y = Math.max(center.y - radius, 0); y <= Math.min(center.y + radius, height - 1); y++) {
                            for (int x = Math.max(center.x - radius, 0); x <= Math.min(center.x + radius, width - 1); x++) {
                                byte[] occupancy = this.occupancy;
                                int index = width * y + x;
                                if (occupancy[index] > 0) {
                                    Occupant occupant = this.game.occupants[index];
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
                        if (this.game.random.nextInt(100) >= 33) {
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
        // back. pathSteps is cleared first, so a path never carries over to the next actor.
        if (map.turnBased && !map.turnQueue.isEmpty()) {
            pathSteps.clear();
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
            beginTurn(next);
            next.clearFlag(8);
            TileMap map2 = this.game;
            map2.turnActionDone = false;
            if (next == map2.player) {
                BoardState.instance.startPlayerTurn(true);
                return;
            }
            // Trait-64 actors go through a two-turn sequence: the first turn sets 4096, the next
            // trades it for 8192 and returns early, and once 8192 is set nothing further toggles.
            if (((Breed) next.type).hasTrait(64) && next.awake && !next.hasFlag(8192)) {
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
        if (((Breed) actor.type).transformBreed != 0 && actor.health.get() == 1) {
            int item = actor.getCarriedItem();
            int count = actor.carriedCount;
            boolean flagged = actor.hasFlag(512);
            this.game.removeOccupant(actor, false);
            TileMap map = this.game;
            int breedId = ((Breed) actor.type).transformBreed;
            Util$Point pos = actor.pos;
            int x = pos.x;
            int y = pos.y;
            boolean flipped = actor.flipped;
            Actor spawned = map.spawnActor(breedId, x, y, actor.team, flipped, false);
            spawned.carriedItem = item;
            spawned.carriedCount = count;
            if (flagged) {
                spawned.setFlag(512);
            }
            placeActorSprite(spawned, null);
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
        short region = game.regionIds[index];
        if (region != emptyValue) {
            int altTileId = this.altTileId;
            if (altTileId == 0 || region != altTileId) {
                return false;
            }
        }
        if (occupancy[index] > 0) {
            Cell2 cell = this.cells[index];
            if (cell.type != 9 || (cell.flags & 0x20) != 0) {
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
                QuestCondition condition = quest.getCondition(this.game.mapId);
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
        int item = last ? actor.getCarriedItem() : 0;
        int icon = item != 0 ? ((Item2) BoardState.items.get(Integer.valueOf(item))).iconRes : 0;
        this.view.showDialog(speaker, this.context.getString(line.textRes), icon,
            false, last && highlightAvatar ? quest : null, false, null, null,
            new DialogContinuation(this, last, quest, actor, index, highlightAvatar));
    }

    public final boolean isPassable(int index) {
        short region = game.regionIds[index];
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
    public final void computeDisplayPos(int x, int y, Util$Point point, boolean bounce) {
        Util$Point offset = this.tmpPoint;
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
        if (target.isSpecialObject() && MathUtil2.isAnyOf(flag, 16, 32, 2048)) {
            // Special objects map their type id 195-197 to slots 0-2.
            int slot = target.type.id - 195;
            InventorySlot inventorySlot = this.game.slots[slot];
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
        if (dv.actionHandler != null && gridDragManagers[0] != null && !dv.webHintShown) {
            dv.webHintShown = true;
            for (int j = 0; j < gridDragManagers.length; j++) {
                DragLinearLayout lay = gridDragManagers[j];
                int count = lay.getChildCount();
                for (int k = 0; k < count; k++) {
                    View llay = lay.getChildAt(k);
                    if (llay instanceof ToolbarItem) {
                        ToolbarItem dv2 = (ToolbarItem) llay;
                        int obj_type = dv2.getUserInd();
                        if (obj_type < 20200 && dv.actionHandler.canPerform(obj_type)) {
                            dv2.setHighlighted(true, false);
                            if (obj_type == 20001)
                                dv2.setSelTutorTimeOfs(500);
                        }
                    }
                }
            }
        }
    }

    public final void applyDamage(Actor target, int dmg, boolean checkEnd, int delay) {
        PlayerActor player = this.game.player;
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
        if (this.game.turnBased) {
            if (dmg > 0) {
                // In turn-based mode the amount is taken from action points, which is how
                // abilities charge their cost through this method.
                target.setActionPoints(target.actionPoints.get() - dmg);
            }
            if (checkEnd) {
                checkTurnEnd();
            }
        }
        if (delay > 0)
            resetTimer(delay);
    }

    public final void checkBlockPattern(int x, int y) {
        int puzzleCell = this.puzzleCellIndex;
        // Index 0 means no active puzzle, which is why it is reset to 0 once solved.
        if (puzzleCell != 0 && this.game.occupants[puzzleCell] != null) {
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
                    map.removeOccupant(map.occupants[index], false);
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
        if (this.game.turnBased) {
            actor1.clearFlag(64);
        }
        // Rank 6 and up may jump the queue: half the time it goes right after the current actor,
        // otherwise at a random position from 1 to size (size means append). Index 0 is never
        // used, so the acting head stays in place.
        if (this.game.turnBased && actor1.getRank() >= 6 &&
            this.game.turnQueue.size() > 1) {
            final int a;
            if (this.game.random.nextInt(100) < 50)
                a = 1;
            else
                a = 1 + this.game.random.nextInt(this.game.turnQueue.size());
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
        final int d = target.getMaxHealth();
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
        PlayerActor player = this.game.player;
        // While the player is blind, splashes are dropped unless isInRange(1, 0, ...) holds for
        // the target.
        if (player.blindTurns > 0 && !GameTables.isInRange(1, 0, player.pos, target.pos)) {
            return;
        }
        if (limitSplashRange) {
            final Util$Point firstPoint = target.pos;
            final int firstX = firstPoint.x;
            final int firstY = firstPoint.y;
            final Util$Point secondPoint = this.game.player.pos;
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
        Util$Point pos = actor.pos;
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
                        Occupant occupant = this.game.occupants[index];
                        if (occupant != null && occupant != actor && occupant.isActor()) {
                            Actor other = (Actor) occupant;
                            Util$Point otherPos = other.pos;
                            if (GameTables.areHostile(actor.team, other.team) && other.stunTurns <= 0 && other.blindTurns <= 0 && this.game.hasLineOfSight(4, 0, pos, otherPos)) {
                                // farther and more dangerous targets are preferred
                                int weight = pos.distance(otherPos);
                                if (((Breed) other.type).hasTrait(2608)) {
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
                Util$Point targetPos = best.pos;
                applyBlindness(best);
                this.applyFlag(actor, 2048);
                this.applyDamage(actor, 3, true, 200);
                this.moveUnitTo(actor, targetPos);
                Sprite sprite = best.getSprite(this.game);
                DungameView view = this.view;
                int frame = sprite.frame;
                float scale = sprite.scale;
                Util$Point anchor = spriteAnchor;
                Util$Point size = spriteSize;
                view.getSpriteMetrics(frame, scale, anchor, size);
                int targetX = targetPos.x;
                int targetY = targetPos.y;
                Util$Point screen = cellPoint;
                toIsoCoords(targetX, targetY, screen, false);
                float effectX = screen.x;
                float top = screen.y - anchor.y;
                // The effect sits at the vertical middle of the target's sprite: the sprite top
                // plus half its height.
                float effectY = size.y * 0.5F + top;
                effectRenderer.spawn(2, effectX, effectY, 0.0F, 0.0F);
                placeActorSprite(actor, null);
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
        if (this.game.turnBased) {
            final ArrayList actors = new ArrayList();
            // A blind actor only reaches adjacent cells. Stealthy enemies are skipped.
            final int radius = actor.blindTurns > 0 ? 1 : 4;
            boolean good_clr = false;

            final Util$Point maxP = actor.pos;
            for (int y = Math.max(maxP.y - radius, 0); y <= Math.min(maxP.y + radius, height - 1); ++y) {
                for (int x = Math.max(maxP.x - radius, 0); x <= Math.min(maxP.x + radius, width - 1); ++x) {
                    int index = width * y + x;
                    if (occupancy[index] > 0) {
                        Occupant occupant = this.game.occupants[index];
                        if (occupant != null && occupant != actor && occupant.isActor() && occupant.getStealth(this.game.state) <= 0) {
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
                    int chance = ((Breed) other.type).isBrave ? 40 : 80;
                    if (this.game.random.nextInt(100) < chance) {
                        count++;
                        other.demoralizedTurns = 7;
                        this.addIcon(com.mimeno.jcross.R.drawable.itm_demoralized_fx, 0, other);
                    }
                    // Every collected enemy turns toward the actor, whether or not it was
                    // affected.
                    this.turnToward(other, actor);
                }
                // at least one enemy is always affected
                if (count == 0) {
                    Actor other = (Actor) actors.get(this.game.random.nextInt(actors.size()));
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

    public final void removeUnit(Actor actor) {
        TileMap map = this.game;
        // If the unit is the acting head, the queue advances before removal so the next actor
        // begins its turn first.
        if (map.turnBased && !map.turnQueue.isEmpty() &&
                actor == this.game.turnQueue.get(0))
            this.advanceQueue();
        int typeId = actor.type.id;
        this.game.removeOccupant(actor, true);
        // Ids 195-197 reset object states 0-2 and refresh toolbar items 225-227.
        if (typeId >= 195 && typeId < 198) {
            ((ObjectState) this.game.state.objectStates.get(typeId - 195)).reset();
            this.view.updateToolbarItem(typeId + 30);
        }
    }

    public final void addTextPopup(Occupant occupant, int res, boolean below, int offsetTx) {
        final Sprite idleSprite = occupant.getSprite(this.game);
        int altFrame = idleSprite.altFrame;
        Util$Point anchor = spriteAnchor;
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
        Util$Point pos = occupant.pos;
        TimedEffect effect = new TimedEffect(((Item2) BoardState.items.get(res)).iconRes, -1, pos.x, pos.y, 0,
            lineOffset, null, -3092272);
        this.textPopups.add(effect);
    }
}
