package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.d.DragLinearLayout;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Grid arrays are row-major, indexed as y * width + x. The scratch points are overwritten by each
 * user, so their values must not be kept across calls.
 */
public final class BoardController {
    public static final EffectSet sDefaultFrame;
    public static final Util.Point[] sNeighborOffsets;
    public Occupant pendingTarget;
    public int pendingDelay;
    public boolean animating;
    public boolean mIsAnchored;
    public int mSelectedToolbar;
    public boolean mIsPanning;
    public float animationSpeed;
    public int mViewWidth;
    public int mViewHeight;
    public Actor selectedUnit;
    public ArrayList candidateList;
    public boolean toolbarActive;
    public Ability mActiveSpell;
    public Item2 mActiveItem;
    public byte[] levelData;
    public TileMap game;
    public Occupant hoverTile;
    public int[] cellIndices;
    public byte[] cellData;
    public boolean barsDirty;
    public Context context;
    public int pendingDamage;
    public DungameView view;
    public float animProgress;
    public boolean mCritterSelected;
    public int frameCounter;
    public int width;
    public boolean paused;
    public int height;
    public int shakeOffset;
    public Cell4[] cells;
    public boolean finished;
    public byte[] occupancy;
    public boolean mInactiveFlag;
    public short[] cellKinds;
    public boolean mFadeFlag;
    public boolean mIsHidden;
    public boolean ended;
    public boolean autoMode;
    public boolean mTurnComplete;
    public float camX;
    public boolean mGameWon;
    public float camY;
    public int attackCount;
    public float animProgress2;
    public float drift;
    public boolean revealNearby;
    public boolean cancelled;
    public boolean mObjectivesMet;
    public final ArrayList animations = new ArrayList<>();
    public final EffectRenderer mParticles = new EffectRenderer();
    public final Effect mOverlay = new Effect();
    public final ArrayList mEffects = new ArrayList<>();
    public int mTileCount = 0;
    public int mHotRegionCount = 0;
    public final Util.Point scratchPoint = new Util.Point();
    public final Util.Point scratchPoint2 = new Util.Point();
    public final Util.Point scratchPoint3 = new Util.Point();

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
                if (target.breed.id == 94 && (actionIndex == 2 || actionIndex == 4)) {
                    tileMap.entryPoint = new Util.Point(point);
                    tileMap = this.game;
                    boolean facing = tileMap.anchorObject.facing;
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
                if (toolbarActive && CommonUtils.equalsAnyOfSeven(tileMap2.exitMapX, 1, 7, 8, 24, 10, 12, 20)) {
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
                int specialId = ((Breed) anchor.breed).specialId;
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
                tileMap4.anchorObject.facing = !tileMap4.anchorCritter.facing;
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
                        if (energy >= tileMap5.anchorObject.getCooldown(tileMap5.level)) {
                            if (!this.game.anchorObject.isActor()) {
                                break checks;
                            }
                            Actor targetActor = (Actor) this.game.anchorObject;
                            if (!((Breed) targetActor.breed).canSpecial || targetActor.hasFlagBit(16384)) {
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
                            || CommonUtils.equalsAnyOfSeven(action, 9, 5, 6, 13, 18, 19, 3)) {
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
                            if (item != null && !tileMap5.player.inventory.contains(item.itemId)) {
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
                                    Cell4[] cells = this.cells;
                                    Util.Point point = tileMap6.entryPoint;
                                    // entryPoint must lie inside the map, since the cell index is
                                    // y * width + x.
                                    if (cells[point.y * width + point.x].kind != 10) {
                                        cost = 2;
                                    } else {
                                        cost = 1;
                                    }
                                } else if (kind == 13) {
                                    if (tileMap6.anchorObject.breed.id == 32 && !tileMap6.spellInfo.hasKey) {
                                        cost = 3;
                                    } else {
                                        cost = 0;
                                    }
                                } else {
                                    cost = 1;
                                }
                            } else if (!tileMap6.anchorObject.breed.flying) {
                                cost = 0;
                            } else {
                                cost = 2;
                            }
                            // A cost of 0 never calls spendCurrency.
                            if (cost > 0 && !spendCurrency(cost)) {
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
                } else if (CommonUtils.equalsEither(action, 7, 11)) {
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
            } else if (!CommonUtils.equalsAnyOfThree(finalAction, 3, 21, 4)) {
                TileMap tileMap8 = this.game;
                int kind = tileMap8.exitMapX;
                if (kind != 19 && kind != 13) {
                    if (kind == 2) {
                        duration = 4;
                    } else if (!CommonUtils.equalsAnyOfSix(kind, 7, 8, 24, 10, 12, 20)) {
                        TileMap tileMap9 = this.game;
                        int otherKind = tileMap9.exitMapX;
                        if (otherKind == 11) {
                            duration = 2;
                        } else if (otherKind == 18) {
                            Cell4[] cells = this.cells;
                            Util.Point point = tileMap9.entryPoint;
                            if (cells[point.y * width + point.x].kind == 10) {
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
        Occupant linked = this.game.getMap(occupant);
        if (linked != null) {
            if (linked.solid) {
                Util.Point position = linked.position;
                int x = position.x;
                int y = position.y;
                // Breed 40 is checked from the tile beside it: one to the left when facing,
                // otherwise one down. The object scan below uses the same rule.
                if (linked.breed.id == 40) {
                    if (linked.facing) {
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
                        if (other.breed.id == 40) {
                            if (other.facing) {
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
                        int id = other.breed.id;
                        // The recursive call passes sealed as false, so a chain of solid doors is
                        // followed at most one level deep.
                        if (id == 32 && !other.solid || CommonUtils.equalsAnyOfThree(id, 40, 38, 39)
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
                    if (occupant != null && occupant != nucleus && occupant.getCooldown(current.level) <= 0
                            && (occupant.isActor() && GameTables.isOneAndTwo(nucleus.groupId, ((Actor) occupant).groupId)
                            || occupant.breed.isMoving())) {
                        this.game.containedObjects.add(occupant);
                    }
                }
            }
        }
        // handleTap ignores action 15 while another action is anchored or damage is pending, so
        // the group above can be collected with nothing started.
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
        if (n >= this.game.level.entries.size()) return false;
        InventorySlot inventorySlot = this.game.handSlots[n];
        if (inventorySlot == null) return false;
        if (inventorySlot.item != null) return false;
        if (inventorySlot.count <= 0) return false;
        if (((ObjectState)this.game.level.entries.get(n)).timer <= 0) return false;
        // Either the player's pack or the slot's reserve must have room.
        if (this.game.player.pack.remaining() <= 0 && inventorySlot.reserve.remaining() <= 0) return false;
        return true;
    }

    public final void applyItemEffect(Actor actor, boolean refreshNow) {
        triggerTileEffects(actor, true, refreshNow);
        if (this.cellIndices == null) {
            return;
        }
        Breed breed = (Breed) actor.breed;
        int variantId = breed.variantId;
        // A non-zero variantId moves the counting to the breed returned by findReward.
        if (variantId != 0) {
            breed = GameTables.findReward(variantId);
        }
        for (int i = 0; i < this.cellIndices.length; ++i) {
            if (this.cellIndices[i] != breed.id) continue;
            byte value = this.cellData[i];
            if (value < 20) {
                // Bosses add 2 and others add 1, capped at 20, so 19 plus 2 stores 20. Reaching 20
                // sets pendingDelay to 1000 and stops animating.
                if ((this.cellData[i] = (byte) (value + (breed.bossFlag ? 2 : 1))) > 20) {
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
            Breed breed = (Breed) actor.breed;
            int bonus = actor.stats.goldBonus;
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
        if (this.game.mapId == 26 && CommonUtils.equalsEither(actor.breed.id, 626, 643)
                && !BoardState.instance.getUnitById(70).hasMoreSteps()) {
            int id = actor.breed.id;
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
            int extraDrop = ((Breed) actor.breed).extraDrop;
            if (extraDrop != 0) {
                useItem(extraDrop);
                addTextPopup(actor, extraDrop, true, popupIndex);
                popupIndex++;
                added = true;
            }
            if (((Breed) actor.breed).bossFlag && CommonUtils.equalsEither(actor.typeId, 1100, 1101)) {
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
        if (CommonUtils.equalsEither(category, 4, 10)) {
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
                EffectRenderer renderer = this.mParticles;
                if (aroundActor) {
                    renderer.add(8, screen.x - w * 0.5F, screen.y - 0.5F * h - 48.0F, w, h);
                } else {
                    renderer.add(categoryEleven ? 2 : action24 ? 9 : categoryThree ? 5 : 8, screen.x - w, screen.y - h - 48.0F, w, h);
                }
                if (!action24 && !categoryEleven && col >= 0 && row >= 0) {
                    int width = this.width;
                    if (col < width && row < height) {
                        Cell4 cell4 = this.cells[width * row + col];
                        // Kind 10 cells without flag 0x20 get an extra mark, except for action 24
                        // and category 11.
                        if (cell4.kind == 10 && (cell4.flags & 0x20) == 0) {
                            float markWidth = size.x * 0.45F;
                            float markHeight = size.y * 0.45F;
                            renderer.add(0, screen.x, screen.y - 80, markWidth, markHeight);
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
                        if (occupant.getCooldown(this.game.level) <= 0) {
                            int id = occupant.breed.id;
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
        int result = this.tryMoveUnit(critter, x, y, moveType, interactive, null, null);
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
                if (CommonUtils.equalsAnyOfThree(this.cells[index].kind, 3, 8, 9)) {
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
                        BoardController state = dungameView.gameState;
                        // camX and camY are read on either side of updateScrollLimits. The old and
                        // new camera targets can then be compared by their distance to the current
                        // scroll position.
                        float oldCamX = state.camX;
                        float oldCamY = state.camY;
                        dungameView.updateScrollLimits();
                        // Because of integer division, the larger 224 margin applies only when
                        // baseWidth is at least 768 and baseHeight at least 448.
                        int margin = dungameView.baseWidth / 64 / 2 >= 6 && dungameView.baseHeight / 32 / 2 >= 7 ? 224 : 160;
                        BoardController updated = dungameView.gameState;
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
}
