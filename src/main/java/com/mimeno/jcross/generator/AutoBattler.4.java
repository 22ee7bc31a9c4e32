/*
 * Resolves one step of a creature on a grid board and runs the battle turn cycle. tryMoveCreature
 * works out a destination from an offset or from a gate tile, then reacts to what stands there: it
 * may start an action through doAction, use an inventory item, teleport through linked tiles, push
 * or swap, and finally move the creature and fill the animation fields. The hero (state.goal) also
 * gets digging, key use, collection and visibility refresh. nextTurn rotates state.turnOrder,
 * ticks down per-creature counters and refills action points for the next creature. Cells, items
 * and visibility are flat arrays indexed y * width + x.
 */
package com.mimeno.jcross.generator;

import android.content.Context;

import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ui.GameActivity;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoBattler {
    /**
     * Shared record for the hero's collectAt calls; tryMoveCreature resets its changed flag before
     * each use, and it must already hold a record whenever the hero moves.
     */
    private static GameData.BoardState.MoveRecord animationCache;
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
    GameActivity.Item currentItem;
    byte[] savedVisibility;
    int actionPhase;
    int turnNumber;
    private boolean dragging;
    boolean paused;
    int idleTurns;
    boolean digEnabled;
    boolean digAllowed;
    public GameData.BoardState state;
    int[] tileCounts;
    Util.Point lastTouch;
    byte[] explored;
    private Context context;
    float dragOffset;
    private Listener listener;
    public float scale;
    float dragScale;
    private int width;
    private int height;
    private GameData.Cell[] cells;
    private byte[] visibility;
    int floodLevel;
    private short[] distances;
    private int[] queue;
    private boolean needsRedraw;
    private boolean initialized;
    private boolean levelDone;
    private boolean levelFailed;
    private boolean restarting;
    boolean quickExit;
    private boolean autoSave;
    public int offsetX;
    public int offsetY;
    public float zoom;
    boolean fastMode;
    GameData.Tile movingObject;
    GameData.Tile movedObject;
    /**
     * Packed points used as a stack: followPath pops from the end, and the list is cleared before
     * teleports, digging and at every new turn.
     */
    ArrayList candidates = new ArrayList<>();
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

    private static class ActionState {
        GameData.Tile cell;
        int row;
        int col;
        int count;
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
            Listener current = listener;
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
}
