/*
 * Runs the turn-based board logic for a level: moving the player along a computed path, starting
 * and ending battles, healing from items, summoning creatures, showing first-time hints and
 * checking cells for nearby danger. The tile array, the visibility bytes and level.grid all use
 * one row-major index, row * width + col, and several methods scan a square window clamped to the
 * board over them. Battle state lives in level.inBattle and level.turnOrder, whose head is the
 * creature acting now; updateBattle builds or clears that order, and checkTurnOver, isPlayerTurn
 * and canAct read it. Visual feedback goes through the particle system and the BoardListener. The
 * Point fields tmpPoint, stepPoint, spriteOffset and spriteSize are reused scratch storage, so a
 * call that fills one can overwrite a value another method still holds.
 */
package com.mimeno.jcross.generator;

import android.content.Context;

import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.game.model.Item;
import com.mimeno.jcross.game.model.Progress;
import com.mimeno.jcross.game.model.Quest;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.Collections;

public class AutoBattler {
    static final ParticleSystem.EffectStyle defaultStyle;
    /**
     * Shared by every instance; movePlayer sets its force and creature fields in place before each
     * reveal call.
     */
    private static GameData.Level.RevealParams revealParams;
    private static final Util.Point[] neighborOffsets;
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
    boolean paused;
    public GameData.Level level;
    boolean autoMove;
    Util.Point moveTarget;
    private Context context;
    private BoardListener listener;
    float fadeTime;
    private int width;
    private int height;
    private GameData.Tile[] cells;
    int stepCount;
    /**
     * One byte per cell in the shared row-major layout; a value above zero marks a visible cell,
     * and the neighbourhood scans skip every other cell.
     */
    private byte[] visibility;
    int score;
    private boolean mapChanged;
    private boolean moved;
    String statusText;
    private boolean autoReveal;
    boolean redraw;
    private boolean locked;
    public int offsetX;
    int timer;
    public int offsetY;
    boolean waiting;
    public float zoom;
    int frame;
    float progress;
    boolean showGrid;
    GameData.Entity hoverEntity;
    public int selection;
    GameData.Entity pressedEntity;
    /**
     * Holds packed relative steps as Integers, read from the last element to the first, so the
     * last element is the first step taken.
     */
    ArrayList path = new ArrayList<>();
    int selectedIndex = -1;
    private final ParticleSystem particles = new ParticleSystem();
    private ArrayList floatingTexts = new ArrayList<>();
    private ArrayList highlights = new ArrayList<>();
    public ArrayList activeSprites = new ArrayList<>();
    private int shakeX = 0;
    private int shakeY = 0;
    Util.Point spriteSize = new Util.Point();
    Util.Point spriteOffset = new Util.Point();
    /**
     * Scratch points reused across methods; findFreeCell and findFreeCellNear write their result
     * into tmpPoint, which is read straight after.
     */
    Util.Point scratchPoint = new Util.Point();
    Util.Point tmpPoint = new Util.Point();
    Util.Point stepPoint = new Util.Point();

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
            if (cells[pos.y * width + pos.x].matches(3, 15, 3)) {
                point.y += 42;
            } else {
                boolean wallOnLeft = pos.x > 0 && Util.equalsAny(cells[pos.y * width + pos.x - 1].type, 2, 7);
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
        if (path.isEmpty()) {
            return false;
        }
        // Starts from the creature's cell and adds each step offset in turn, so every cell along
        // the route is tested, not only the destination.
        tmpPoint.set(creature.pos);
        // With skipLast the element at index 0, the final step, is left out of the check.
        for (int index = path.size() - 1; index >= (skipLast ? 1 : 0); index--) {
            int packed = (Integer) path.get(index);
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
                path.clear();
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
                path.clear();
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
        path.clear();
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
            if (isDangerCell(right) || cells[right].type == 8 && x < width - 2 && isFarDangerCell(index + 2)) {
                return true;
            }
        }
        if (y >= 1) {
            if (isDangerCell(index - width)) {
                return true;
            }
            if (cells[index - width].type == 8 && y >= 2 && isFarDangerCell(index - width * 2)) {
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
            if (cells[index - width * 3 + 3].type == 8) {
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
            if (cells[index - width * 2 + 1].type == 3 && y >= 3 && isFarDangerCell(index - width * 3 + 1)) {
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
            if (cells[index - width + 2].type == 3 && x < width - 3 && isFarDangerCell(index - width + 3)) {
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
}
