package unnamed;

import android.content.Context;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public final class BoardController {
    public static final EffectSet defaultFrame;
    public static final EffectSet altFlameSprite;
    public static final Util.Point[] directions;
    public Creature selectedUnit;
    public Entity selectedObject;
    public boolean selectionLocked;
    public Entity pendingTarget;
    public boolean delayPending;
    public boolean inputBlocked;
    public boolean touchActive;
    public int scrollX;
    public int scrollY;
    public int moveCount;
    public int actionBudget;
    public Entity queuedTarget;
    public Util.Point queuedTargetPoint;
    public Entity hoverTarget;
    public Creature pendingUnit;
    public boolean advanceAnimation;
    public Creature spawnedUnit;
    public ArrayList candidateList;
    public boolean isHinted;
    public Dungeon game;
    public Entity autoTarget;
    public int[] tileData;
    public byte[] fogData;
    public int frameCounter;
    public Context context;
    public DungameView view;
    public float camX;
    public float scale;
    public boolean idleTurn;
    public int width;
    public boolean speechShowing;
    public int height;
    public int turnCounter;
    public TileInfo[] tileInfo;
    public boolean dialogOpen;
    public byte[] visibility;
    public short[] distances;
    public boolean scrollLocked;
    public boolean layoutDirty;
    public boolean allyTurn;
    public boolean autoMove;
    public Util.Point focusPoint;
    public int focusIndex;
    public boolean showGrid;
    public int turnNumber;
    public boolean hintShown;
    public float animProgress;
    public boolean fastMode;
    public int offsetX;
    public int offsetY;
    public int tileSize;
    public boolean redraw;
    public boolean levelCleared;
    public int bonusTurns;
    public boolean paused;
    public int cursorX;
    public long lastSaveTime;
    public int cursorY;
    public final ArrayList animations = new ArrayList<>();
    public float zoom = 1.0F;
    public final ArrayList activeEffects = new ArrayList<>();
    public int effectCount = 0;
    public int bonusCount = 0;
    public final ArrayList deferredActions = new ArrayList<>();
    public int ghostUsed = 0;
    /**
     * Reusable points that avoid allocation. scratchPoint receives the free or landing cell found
     * by searches in processTurn.
     */
    public final Util.Point cellPoint = new Util.Point();
    public final Util.Point scratchPoint = new Util.Point();
    public final Util.Point scratchPoint2 = new Util.Point();
    public final Util.Point scratchPoint3 = new Util.Point();

    public final void processTurn() {
        if (!paused) {
            Dungeon game = this.game;
            if (game.activeEvent != null) {
                runScriptedEvent();
                return;
            }
            Creature foundTarget = null;
            spawnedUnit = null;
            candidateList = null;
            Creature pending = pendingUnit;
            if (pending != null) {
                // Team-2 units are announced before they act or idle.
                if (pending.team == 2) {
                    announceUnit(pending, true);
                }
                // A unit that cannot act idles, with a longer wait (1000) for the player than for
                // others (60).
                boolean ready = canAct(pendingUnit);
                Creature current = pendingUnit;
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
            Dungeon dungeon = this.game;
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
            ArrayList creatures = dungeon.creatures;
            int count = creatures.size();
            int index = 0;
            while (index < count) {
                Object item = creatures.get(index);
                index++;
                Creature creature = (Creature) item;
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
            ArrayList creatures2 = this.game.creatures;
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
                Creature creature = (Creature) item;
                // A team-2 creature that is no longer busy and whose health has dropped to or
                // below its speech threshold shows its line. It shows "..." when it has no speech
                // resource, and an item icon only when it carries an item.
                if (((CreatureType) creature.type).speechHealth > 0 && creature.team == 2 && !creature.isActive()
                        && creature.health.get() <= ((CreatureType) creature.type).speechHealth) {
                    path.clear();
                    int speechRes = ((CreatureType) creature.type).speechResId();
                    String speech = speechRes == 0 ? "..." : this.context.getString(speechRes);
                    int itemId = creature.carriedItemId();
                    int icon = itemId != 0 ? ((ItemDef) App.items.get(Integer.valueOf(itemId))).iconId : noIcon;
                    resetTimer(500);
                    this.speechShowing = true;
                    this.view.showSpeech(creature.type, speech, icon, false, null, false, null, null,
                            new SpeechCallback(this, creature, 1));
                    return;
                }
            }
            Entity queued = queuedTarget;
            Dungeon dungeon2 = this.game;
            if (queued != null) {
                // A queued player action takes priority over all creature AI and is consumed once.
                performPlayerAction(dungeon2.player, 0, 0, 0, false, queued, queuedTargetPoint);
                this.view.refresh(true, true);
                queuedTarget = null;
                return;
            }
            // Each visible creature picks the nearest reachable hostile as its target.
            ArrayList creatures3 = dungeon2.creatures;
            int count3 = creatures3.size();
            boolean engaged = false;
            int index3 = 0;
            while (index3 < count3) {
                Object item = creatures3.get(index3);
                index3++;
                Creature creature = (Creature) item;
                Dungeon current = this.game;
                Player player = current.player;
                if (creature == player) {
                    continue;
                }
                if (creature != player) {
                    byte[] visibility = this.visibility;
                    Util.Point pos = creature.pos;
                    int posY = pos.y;
                    int width = this.width;
                    int posX = pos.x;
                    // A creature standing on a cell that is not visible gets no target at all, and
                    // neither do creatures outside the visible area.
                    if (visibility[posY * width + posX] <= 0) {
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
                        if (current.inCombat && fearful == 0) {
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
                                if (this.visibility[cell] > 0) {
                                    Entity entity = this.game.grid[cell];
                                    if (entity != null && entity != creature && entity.isCreature()
                                            && entity.statusAt(this.game.tick) <= 0) {
                                        Creature other = (Creature) entity;
                                        // Team-1 creatures never pick creatures that have flag
                                        // 2048.
                                        if (creature.team != 1 || !other.hasFlag(2048)) {
                                            // Non-hostile creatures are considered only by a
                                            // confused creature, and then only if they are on team
                                            // 1 or 2.
                                            if (!Geometry.isHostile(creature.team, other.team)) {
                                                if (confused == 0) {
                                                    continue;
                                                }
                                                if (!CommonUtils.equalsAny(other.team, 1, 2)) {
                                                    continue;
                                                }
                                            }
                                            Dungeon pathGame = this.game;
                                            // The path search limit is 20 in combat without fear,
                                            // else 13. Team -1 is passed while confused. A
                                            // distance of 0 means unreachable, and such creatures
                                            // are skipped.
                                            int distance = pathGame.findPath(creature.pos, other.pos, null,
                                                    pathGame.inCombat && fearful == 0 ? 20 : 13, 20,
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
                    if (((CreatureType) creature.type).isScripted && creature.team == 1) {
                        byte[] visibility = this.visibility;
                        Util.Point pos = creature.pos;
                        if (visibility[pos.y * this.width + pos.x] > 0) {
                            Dungeon nearGame = this.game;
                            Util.Point playerPos = nearGame.player.pos;
                            if (Geometry.isWithin(nearGame.inCombat ? 12 : 7, 0, pos, playerPos)) {
                                markEngaged(creature);
                                engaged = true;
                            }
                        }
                    }
                } else {
                    markEngaged(creature);
                    Creature target = creature.target;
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
            Dungeon combatGame = this.game;
            if (combatGame.inCombat) {
                ArrayList creatures4 = combatGame.creatures;
                int count4 = creatures4.size();
                int index4 = 0;
                while (index4 < count4) {
                    Object item = creatures4.get(index4);
                    index4++;
                    Creature creature = (Creature) item;
                    Dungeon current = this.game;
                    Player player = current.player;
                    if (creature == player) {
                        continue;
                    }
                    Creature target = creature.target;
                    Util.Point pos = creature.pos;
                    if (target == null) {
                        Creature leaderTarget;
                        // A creature may borrow a target only if it is visible, a turn order
                        // exists, and it is neither confused nor afraid.
                        if (creature == player || current.turnOrder.isEmpty() || this.visibility[pos.y * this.width + pos.x] <= 0
                                || creature.confusedTurns > 0 || creature.fearTurns > 0) {
                            leaderTarget = null;
                        } else {
                            ArrayList order = this.game.turnOrder;
                            int orderSize = order.size();
                            leaderTarget = null;
                            int orderIndex = 0;
                            int bestDistance = Integer.MAX_VALUE;
                            int bestHealth = Integer.MAX_VALUE;
                            while (orderIndex < orderSize) {
                                Object entry = order.get(orderIndex);
                                orderIndex++;
                                Creature ally = (Creature) entry;
                                if (ally != creature) {
                                    int team = ally.team;
                                    Util.Point allyPos = ally.pos;
                                    // An ally qualifies if it is on the same team, found its own
                                    // target, is not afraid, and stands within 5 cells on both
                                    // axes.
                                    if (team == creature.team && ally.target != null && ally.hasTarget && ally.fearTurns <= 0
                                            && Math.abs(allyPos.x - pos.x) <= 5
                                            && Math.abs(allyPos.y - pos.y) <= 5) {
                                        Creature allyTarget = ally.target;
                                        Dungeon pathGame = this.game;
                                        Util.Point targetPos = allyTarget.pos;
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
            Dungeon state = this.game;
            boolean wasInCombat = state.inCombat;
            Util.Point point = scratchPoint;
            // Entering or leaving combat takes the whole call. Nobody acts until the next call.
            if (wasInCombat != engaged) {
                state.inCombat = engaged;
                if (engaged) {
                    // Combat starts: roll initiative and sort the turn order.
                    path.clear();
                    Dungeon board = this.game;
                    // The player joins the turn order only when combat starts, so the player is
                    // rolled and sorted along with the creatures already in it.
                    board.turnOrder.add(board.player);
                    ArrayList order = this.game.turnOrder;
                    int orderSize = order.size();
                    int orderIndex = 0;
                    while (orderIndex < orderSize) {
                        Object entry = order.get(orderIndex);
                        orderIndex++;
                        Creature member = (Creature) entry;
                        member.setAction(0);
                        // Initiative is (agility + initiativeBonus + 3 if flag 64) * 10 plus a
                        // roll of 0..29. For example, agility 4, bonus 1 and flag 64 give 80 plus
                        // the roll, so 80..109. The roll is smaller than three points of the
                        // bracket, so it can outweigh at most a two-point stat gap.
                        int hasteBonus = member.hasFlag(64) ? 3 : 0;
                        int base = (member.agility() + ((CreatureType) member.type).initiativeBonus + hasteBonus) * 10;
                        member.initiative = this.game.random.nextInt(30) + base;
                    }
                    Collections.sort(this.game.turnOrder, new CreatureComparator(1));
                    ArrayList sorted = this.game.turnOrder;
                    int sortedSize = sorted.size();
                    int sortedIndex = 0;
                    while (sortedIndex < sortedSize) {
                        Object entry = sorted.get(sortedIndex);
                        sortedIndex++;
                        ((Creature) entry).clearFlag(64);
                    }
                    // The first creature in the sorted order begins, and roundStarted is cleared
                    // for the new round.
                    startUnitTurn((Creature) this.game.turnOrder.get(0));
                    this.game.roundStarted = false;
                    resetTimer(250);
                } else {
                    // Combat ends: reset creature states and return temporary units.
                    path.clear();
                    this.game.turnOrder.clear();
                    ArrayList all = this.game.creatures;
                    int allCount = all.size();
                    int allIndex = 0;
                    while (allIndex < allCount) {
                        Object entry = all.get(allIndex);
                        allIndex++;
                        Creature member = (Creature) entry;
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
                            playEffect(23, null, member, null, null, 100);
                        }
                    }
                    Dungeon board = this.game;
                    Creature playerUnit = board.player;
                    if (playerUnit.statusTimer < 0) {
                        playerUnit.statusTimer = 0;
                    }
                    Creature summon = board.summon;
                    if (summon != null && !summon.isActive()) {
                        Dungeon summonGame = this.game;
                        // summonReady is read before the summon is moved and removed and is set
                        // again afterwards if it was true. This way those steps cannot leave it
                        // false.
                        boolean summonReady = summonGame.summonReady;
                        moveUnitTo(summonGame.summon, null);
                        Dungeon healthGame = this.game;
                        // The summon's current health is stored before removal so it can be
                        // restored the next time it appears.
                        healthGame.summonHealth = healthGame.summon.health.get();
                        Dungeon removeGame = this.game;
                        removeGame.removeEntity(removeGame.summon, true);
                        Dungeon resetGame = this.game;
                        resetGame.summon = null;
                        if (summonReady) {
                            resetGame.summonReady = true;
                        }
                        showNotice(168);
                        this.view.updateHud();
                        this.view.updateSlot(168);
                    }
                    Creature pet = this.game.pet;
                    if (pet != null && !pet.isActive()) {
                        moveUnitTo(this.game.pet, null);
                        Dungeon petGame = this.game;
                        petGame.removeEntity(petGame.pet, true);
                        Dungeon clearGame = this.game;
                        clearGame.pet = null;
                        clearGame.petData = null;
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        CompanionSlot companion = this.game.companions[slot];
                        if (companion != null) {
                            Creature member = companion.creature;
                            if (member != null && !member.isActive()) {
                                // Health and ability charges are copied back into the slot before
                                // the creature leaves the board. The slot is then emptied and its
                                // HUD entry (225 + slot) refreshed.
                                companion.health = companion.creature.health.get();
                                Creature companionUnit = companion.creature;
                                companion.charges = companionUnit.abilityCharges;
                                moveUnitTo(companionUnit, null);
                                this.game.removeEntity(companion.creature, true);
                                companion.creature = null;
                                this.view.updateSlot(slot + 225);
                            }
                        }
                    }
                    this.view.updateCompanions();
                    Quest quest = App.instance.findQuest(1, this.game.levelId);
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
                            if (requiredItem == 0 || !this.game.player.bag.hasItem(requiredItem)) {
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
                            ArrayList questCreatures = this.game.creatures;
                            int questCount = questCreatures.size();
                            Entity replaceable = null;
                            int hasTagged = 0;
                            int hasKind = 0;
                            int questIndex = 0;
                            while (questIndex < questCount) {
                                Object entry = questCreatures.get(questIndex);
                                questIndex++;
                                Entity entity = (Creature) entry;
                                EntityType type;
                                EntityType entityType = type = entity.type;
                                // The quest target already exists if there is a static creature
                                // carrying targetTag, or a creature of targetKind tagged with the
                                // quest id. Either case blocks a new spawn.
                                if (((CreatureType) type).isStatic && entity.tag == targetTag) {
                                    hasTagged = 1;
                                    continue;
                                }
                                int typeId = entityType.id;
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
                                    this.game.removeEntity(replaceable, true);
                                    Creature marker = this.game.findByKind(1006);
                                    if (marker != null) {
                                        this.game.removeEntity(marker, true);
                                    }
                                    int extraKind = quest.extraKind;
                                    if (extraKind != 0) {
                                        Entity extra = this.game.findEntity(extraKind, 1200);
                                        if (extra != null) {
                                            this.game.removeEntity(extra, true);
                                        }
                                    }
                                }
                                if (findFreeCellNear(3, -1, this.game.player.pos, point)) {
                                    Creature spawned = this.game.spawnCreature(targetKind, point.x, point.y, 0, false, false);
                                    spawnedUnit = spawned;
                                    faceTowards(spawned, this.game.player.pos);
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
                        App.instance.save();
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
                Dungeon current = this.game;
                if (queueEmpty) {
                    if (current.inCombat) {
                        ArrayList order = current.turnOrder;
                        int orderSize = order.size();
                        Creature speaker = null;
                        Creature boss = null;
                        Creature last = null;
                        int orderIndex = 0;
                        while (orderIndex < orderSize) {
                            Object entry = order.get(orderIndex);
                            orderIndex++;
                            Creature member = (Creature) entry;
                            DungeonBase base = this.game;
                            // The first creature with a speech resource that is neither scripted
                            // nor speech-health driven is taken as speaker. Any later one is
                            // skipped before announced is set, so it stays unannounced and speaks
                            // on a later call.
                            if (member == base.player || member.statusAt(base.tick) <= 0 || member.announced) {
                                continue;
                            }
                            if (((CreatureType) member.type).speechResId() != 0) {
                                CreatureType memberType = (CreatureType) member.type;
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
                            if (App.instance.tutorial.getCount() < 3) {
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
                        if (this.game.inCombat) {
                            // A pending auto target with status 2 triggers action 2 instead of a
                            // step. A status of 0 or less drops it.
                            Entity autoTarget = this.autoTarget;
                            if (autoTarget != null) {
                                int status = targetStatus(autoTarget);
                                if (status == 2) {
                                    performAction(2, this.game.player, this.autoTarget, null, false);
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
                                Dungeon controllerGame = controller.game;
                                if (!controllerGame.inCombat && App.instance.pendingLevel != null && view.pendingPrompt != null
                                        && !controllerGame.config.suppressPrompt && !view.promptShown) {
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
                Creature actor = (Creature) current.turnOrder.get(0);
                EntityType actorType = actor.type;
                Util.Point pos = actor.pos;
                CreatureType creatureType = (CreatureType) actorType;
                if (creatureType.isScripted) {
                    if (actorType.id == 646) {
                        Quest quest = App.instance.getQuest(62);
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
                    finishUnitTurn();
                } else {
                    // A spell is scheduled only when there is mana, a spell, castability, no
                    // confusion and at least one collected target.
                    if (actor.mana > 0 && creatureType.spellId != 0 && canCastSpell(actor) && actor.confusedTurns <= 0) {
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
                        Creature target = actor.target;
                        if (target.immobileTurns <= 0) {
                            Util.Point targetPos = target.pos;
                            // A pull needs the target to be mobile and within 4 cells, or 1 cell
                            // while afraid.
                            if (Geometry.isWithin(actor.fearTurns > 0 ? 1 : 4, 0, pos, targetPos) && actor.confusedTurns <= 0
                                    && tryPull(actor)) {
                                faceTowards(actor, actor.target.pos);
                                moveUnitTo(actor, null);
                                return;
                            }
                        }
                    }
                    if (pos.isAdjacent(actor.target.pos)) {
                        performAction(1, actor, actor.target, null, false);
                        return;
                    }
                    if (trySpecialMove(actor)) {
                        return;
                    }
                    if (actor.abilityCharges > 0 && actor.fearTurns <= 0) {
                        EntityType type;
                        EntityType baseType = type = actor.type;
                        if (((CreatureType) type).specialKind == 191) {
                            if (actor.confusedTurns <= 0) {
                                Creature target = actor.target;
                                // Action 11 aims at the player first if the player is awake, more
                                // than 2 cells away and in clear line.
                                if (target == this.game.player && target.sleepTurns == 0 && pos.distanceTo(target.pos) > 2
                                        && this.game.hasClearLine(3, 2, pos, actor.target.pos)) {
                                    performAction(11, actor, actor.target, null, false);
                                    return;
                                }
                                // Otherwise look for a nearby hostile that has none of its own enemies next to it.
                                int maxX = Math.min(pos.x + 3, this.width - 1);
                                int maxY = Math.min(pos.y + 3, height - 1);
                                int row = Math.max(pos.y - 3, 0);
                                Creature bestVictim = null;
                                int bestDistance = Integer.MAX_VALUE;
                                for (; row <= maxY; row++) {
                                    candidates: for (int col = Math.max(pos.x - 3, 0); col <= maxX; col++) {
                                        int cell = this.width * row + col;
                                        if (this.visibility[cell] > 0) {
                                            Entity entity = this.game.grid[cell];
                                            if (entity != null && entity != actor && entity.isCreature()
                                                    && entity.statusAt(this.game.tick) <= 0) {
                                                Creature other = (Creature) entity;
                                                Util.Point otherPos = other.pos;
                                                // A victim must not be the current target, must be
                                                // hostile and must have no sleep, confusion, fear or
                                                // ability charges.
                                                if (other != actor.target && Geometry.isHostile(actor.team, other.team)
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
                                                                    if (this.visibility[neighbour] > 0) {
                                                                        Entity near = this.game.grid[neighbour];
                                                                        if (near != null && near.isCreature()) {
                                                                            Creature nearCreature = (Creature) near;
                                                                            if (Geometry.isHostile(other.team, nearCreature.team)) {
                                                                                continue candidates;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (this.game.hasClearLine(3, 2, pos, otherPos)) {
                                                        int distance = pos.distanceTo(otherPos);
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
                                    performAction(11, actor, bestVictim, null, false);
                                    return;
                                }
                            }
                        } else {
                            PetData petData;
                            int range;
                            if (baseType.id == 198 && (petData = this.game.petData) != null) {
                                // Type 198 with pet data uses stats[3] + 3 as its range. For
                                // example, a value of 2 gives 5. Others use 4.
                                range = petData.stats[3] + 3;
                            } else {
                                range = 4;
                            }
                            if (this.game.hasClearLine(range, 1, pos, actor.target.pos)) {
                                performAction(7, actor, actor.target, null, false);
                                return;
                            }
                        }
                    }
                    if (((CreatureType) actor.type).hasTrait(4) && actor.fearTurns <= 0 && pos.distanceTo(actor.target.pos) > 3
                            && actor.target.statusAt(this.game.tick) <= 0) {
                        Creature target = actor.target;
                        if (target.sleepTurns == 0 && !((CreatureType) target.type).isStatic
                                && this.game.hasClearLine(7, 2, pos, target.pos) && tryCharge(actor, actor.target, null)) {
                            return;
                        }
                    }
                    // Precedence makes this sleepTurns > 0 || (fearTurns > 0 && roundStarted). A
                    // sleeping unit always passes its turn, while a frightened one passes only
                    // after the round has started.
                    if (actor.sleepTurns > 0 || actor.fearTurns > 0 && this.game.roundStarted) {
                        finishUnitTurn();
                        resetTimer(200);
                        return;
                    }
                    if (((CreatureType) actor.type).hasTrait(2) && actor.fearTurns <= 0
                            && (pos.distanceTo(actor.target.pos) > 3 && (this.game.hasClearLine(5, 1, pos, actor.target.pos)
                                    && findLandingCell(actor.target.pos, null, -1, point)))) {
                        int dx = point.x - pos.x;
                        int dy = point.y - pos.y;
                        Util.Point start = new Util.Point(pos);
                        if (moveUnitBy(actor, dx, dy, 3, false) == 1) {
                            path.clear();
                            moveUnitTo(actor, start);
                            moveUnitTo(actor, null);
                            return;
                        }
                    }
                    // A route is searched only when none is stored, so an existing route is reused
                    // across calls.
                    if (path.isEmpty()) {
                        this.game.findPath(pos, actor.target.pos, path, 20, 20, actor.confusedTurns > 0 ? -1 : actor.team, true, 0);
                    }
                    if (!path.isEmpty()) {
                        // When neither a ranged attack nor a step succeeds, a unit with trait 1
                        // may hop next to a target within 2 cells before ending its turn.
                        if (tryRangedAttack(actor) || stepAlongPath(actor) != 0) {
                            return;
                        }
                        if (((CreatureType) actor.type).hasTrait(1) && actor.fearTurns <= 0
                                && (Geometry.isWithin(2, 0, pos, actor.target.pos) && findLandingCell(actor.target.pos, null, -1, point))) {
                            int dx = point.x - pos.x;
                            int dy = point.y - pos.y;
                            Util.Point start = new Util.Point(pos);
                            if (moveUnitBy(actor, dx, dy, 3, false) == 1) {
                                path.clear();
                                moveUnitTo(actor, start);
                                moveUnitTo(actor, null);
                                return;
                            }
                        }
                    }
                    finishUnitTurn();
                }
                firstPass = false;
            }
        }
    }
}
