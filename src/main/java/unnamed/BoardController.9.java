package unnamed;

import android.content.Context;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Per-level board state. Per-cell arrays are indexed width * y + x, and the anim, push, boat and
 * teleport fields carry the result of a move for the animation that follows.
 */
public final class BoardController {
    /**
     * Shared by every move, so its fields are reset before each use.
     */
    public static final VisibilityQuery VISIBILITY_QUERY;
    public static final Util.Point[] NEIGHBOR_OFFSETS;
    public boolean fastMode;
    public Creature animCreature;
    public GameObject pushedObject;
    public boolean pushSwap;
    public GameObject boat;
    public boolean inputLocked;
    public boolean boatAtStart;
    public boolean boatReversed;
    public int animDx;
    public int animDy;
    public int animStartLift;
    public int animEndLift;
    public float animSpeed;
    public GameObject teleportTarget;
    public Util.Point teleportExit;
    public GameObject teleportSource;
    public Creature selectedCreature;
    public boolean selectionShown;
    public Creature lastAttacker;
    public ArrayList pendingEffects;
    public boolean paused;
    public ActionData pendingAction;
    public byte[] savedFlags;
    public int pendingCount;
    public Level level;
    public int[] cellColors;
    public byte[] cellState;
    public Context context;
    public DungameView view;
    public float walkSpeed;
    public int frameCounter;
    public int width;
    public int tickCounter;
    public int height;
    public Tile[] tiles;
    /**
     * A value > 0 marks a cell a push may land on.
     */
    public byte[] reachable;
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
    public int scrollX;
    public int scrollY;
    public int turnCount;
    public boolean animating;
    /**
     * 0 means there is no gate.
     */
    public int gateCell;
    public boolean autoExit;
    public boolean waiting;
    public int stepCounter;
    public final ArrayList path = new ArrayList<>();
    /**
     * -1 means no trail cell.
     */
    public int trailCell = -1;
    public float animScale = 1.0F;
    public final ArrayList queuedEvents = new ArrayList<>();
    public boolean eventPending = false;
    public int eventCount = 0;

    // scratch points, reused instead of allocating per call
    public final Util.Point scratchPoint = new Util.Point();

    public final Util.Point scratchPoint2 = new Util.Point();

    public final Util.Point scratchPoint3 = new Util.Point();

    // shows a mental power hint for this kind of object, at most three times per hint key
    public final void showPowerHint(GameObject object) {
        // Only creatures and the listed type ids get a hint. Each key keeps its own counter in
        // preferences and is shown while the count is below 3.
        if (object.isCreature() || IntChecks.oneOf9(object.type.id, 27, 39, 30, 15, 55, 110, 21, 37, 94)) {
            String key;
            if (object.isCreature()) {
                key = "HINT_MP_BOSS";
            } else if (IntChecks.oneOf2(object.type.id, 27, 39)) {
                key = "HINT_MP_DOOR";
            } else {
                int id = object.type.id;
                if (id == 30) {
                    key = "HINT_MP_TRAP";
                } else if (IntChecks.oneOf3(id, 15, 55, 110)) {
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
                if (object.isCreature()) {
                    resId = com.mimeno.jcross.R.string.mp_hint_boss;
                } else {
                    int id = object.type.id;
                    // Ids 27/39 and the ids falling through to the chest key share the lock text,
                    // but each group keeps its own counter.
                    resId = id == 30 ? com.mimeno.jcross.R.string.mp_hint_trap
                            : IntChecks.oneOf3(id, 15, 55, 110) ? com.mimeno.jcross.R.string.ancient_page_mp_hint
                            : com.mimeno.jcross.R.string.mp_hint_lock;
                }
                StringBuilder text = builder.append(context.getString(resId)).append("\n\n");
                String message = TextUtil.appendString(com.mimeno.jcross.R.string.replenish_mental_power, this.context, text);
                view.showHint(com.mimeno.jcross.R.drawable.itm_mp_on, message);
            }
        }
    }

    // returns 1 when the actor moved, -1 when the step was used up by an interaction, 0 otherwise
    public final int tryMove(Creature actor, int dx, int dy, int animType, boolean updateView, GameObject via, Util.Point exit) {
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
                ObjectType viaType = via.type;
                if (exit != null) {
                    int viaId = viaType.id;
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
                    int viaId = viaType.id;
                    if (viaId == 88) {
                        int baseX = viaPos.x + 1;
                        int baseY = viaPos.y - 1;
                        int rotated = via.rotated ? 1 : 0;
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
                        boolean reversed = IntChecks.oneOf2(viaId, 40, 126);
                        boolean rotated = via.rotated;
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
                Tile target = this.tiles[toCell];
                Level state = this.level;
                GameObject obstacle = state.objects[toCell];
                float defaultSpeed = 0.5F;
                ArrayList path = this.path;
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
                            byte kind = target.kind;
                            if (kind == 5 && obstacle == null) {
                                // A kind 5 cell whose low four flag bits are 2 or 3 stays shut
                                // until item 222 is used on it. Setting 0x20 lets later steps go
                                // through to the exit below.
                                if (IntChecks.oneOf2(target.flags & 0xf, 2, 3) && (target.flags & 0x20) == 0) {
                                    actor.face(dx, dy);
                                    if (this.level.player.inventory.consume(222)) {
                                        target.flags |= 0x20;
                                        onKeyUsed(222, false, true);
                                        startAnimation(actor, 4, true, 300);
                                        Level current = this.level;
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
                                if (!this.level.combatMode) {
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
                            if (obstacle == null && IntChecks.oneOf3(kind, 8, 9, 10) && (target.flags & 0x20) == 0) {
                                Level current = this.level;
                                if (current.settings.puzzleMode) {
                                    return -1;
                                }
                                current.targetCell = new Util.Point(toX, toY);
                                performAction(18, actor, null, null, true);
                                return -1;
                            }
                            if (target.getGroundType() == 32) {
                                if (obstacle == null) {
                                    if (farStep == 0) {
                                        // On ground type 32, a one-cell step looks for a hidden
                                        // object first, and a found one becomes the obstacle.
                                        // Otherwise, the actor tramples.
                                        GameObject hidden = findHiddenAt(toX, toY);
                                        if (hidden != null) {
                                            obstacle = hidden;
                                            tramples = 0;
                                        } else {
                                            tramples = 1;
                                        }
                                    } else {
                                        tramples = 1;
                                    }
                                } else if (obstacle.type.id == 30 && trapSense && trapSenseActive && obstacle.revealed) {
                                    this.level.removeObject(obstacle, false);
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
                                if (this.level.settings.puzzleMode) {
                                    int data = obstacle.data;
                                    // bit 0x4000 marks a puzzle object: bits 7-13 hold the puzzle, bits 0-5 the start cell
                                    if ((data & 0x4000) != 0) {
                                        // Worked example: data 0x4283 gives puzzle (0x4283 &
                                        // 0x3f80) >>> 7 = 5 and start cell 0x4283 & 0x3f = 3. A
                                        // puzzle value of 127 skips the multi-cell remap below.
                                        int puzzle = (data & 0x3f80) >>> 7;
                                        int cell = data & 0x3f;
                                        int id = obstacle.type.id;
                                        // Id 33 never opens a puzzle here. The ids in the list
                                        // open one only while that puzzle's solvedCount is below
                                        // 1. Every other marked object opens one every time.
                                        if (id != 33 && (!IntChecks.oneOf6(id, 32, 38, 40, 88, 126, 84) || GameSession.current.puzzles[puzzle].solvedCount < 1)) {
                                            if (puzzle != 127 && (obstacle.data & 0x40) != 0 && obstacle.type.isMultiCell()) {
                                                ObjectType type;
                                                int swapAxes;
                                                if (obstacle.rotated && (type = obstacle.type).width != type.height) {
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
                                                ObjectType shape = obstacle.type;
                                                byte shapeWidth = shape.width;
                                                if (column >= shapeWidth || line < 0 || line >= shape.height) {
                                                    return -1;
                                                }
                                                cell = GridMath.cellIndex(line, shapeWidth, column, cell);
                                            }
                                            actor.face(dx, dy);
                                            this.view.openPuzzle(obstacle.type, puzzle, cell, new PuzzleCallback(this, obstacle, puzzle), new ControllerRunnable(12, this), false);
                                            return -1;
                                        }
                                    }
                                }
                                // With too little mental power, the first touch only reveals the
                                // object and shows the hint. Later touches start action 2. In
                                // puzzle mode, the step is just swallowed.
                                if (obstacle.getPowerShortage(this.level.mentalPower) > 0) {
                                    stopAutoMove();
                                    actor.face(dx, dy);
                                    if (this.level.settings.puzzleMode) {
                                        return -1;
                                    }
                                    if (!obstacle.revealed) {
                                        obstacle.revealed = true;
                                        startAnimation(actor, 4, true, 300);
                                        showPowerHint(obstacle);
                                        return -1;
                                    }
                                    performAction(2, actor, obstacle, null, true);
                                    return -1;
                                }
                                int id = obstacle.type.id;
                                if (id == 28) {
                                    actor.face(dx, dy);
                                    if (!obstacle.revealed) {
                                        obstacle.revealed = true;
                                        startAnimation(actor, 4, true, 300);
                                        return -1;
                                    }
                                    Tile base = this.tiles[obstaclePos.y * this.width + obstaclePos.x];
                                    // A busy player is refused when this object's own cell has
                                    // kind 3 with low flag bits 3 or 4.
                                    if (base.kind == 3 && IntChecks.oneOf2(base.flags & 7, 3, 4) && busy != 0) {
                                        return 0;
                                    }
                                    performAction(6, actor, obstacle, null, true);
                                    return -1;
                                }
                                // Id 53 needs item 222 and also marks the target tile 0x20. Id 29
                                // needs item 167. Without the key, the hint shows and 0 is
                                // returned, not -1.
                                if (IntChecks.oneOf2(id, 29, 53)) {
                                    int emerald;
                                    if (obstacle.type.id == 53) {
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
                                    if (this.level.player.inventory.consume(keyId)) {
                                        this.level.removeObject(obstacle, false);
                                        if (emerald != 0) {
                                            target.flags |= 0x20;
                                        }
                                        onKeyUsed(keyId, false, true);
                                        startAnimation(actor, 4, true, 300);
                                        return -1;
                                    }
                                    if (obstacle.type.id == 29 && !obstacle.revealed) {
                                        obstacle.revealed = true;
                                    }
                                    String text = context.getString(com.mimeno.jcross.R.string.need_key);
                                    this.view.showHint(emerald != 0 ? com.mimeno.jcross.R.drawable.itm_emerald_key
                                            : com.mimeno.jcross.R.drawable.itm_key, text);
                                    return 0;
                                }
                                if (obstacle.isCreature()) {
                                    Creature other = (Creature) obstacle;
                                    int team = other.team;
                                    if (team == 1) {
                                        if (busy == 0) {
                                            swapped = this.level.trySwap(actor, other);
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
                                            if ((!actorInBoat || !otherInBoat) && (actorInBoat && !this.tiles[this.width * toY + toX].isWater(false)
                                                    || otherInBoat && !this.tiles[this.width * fromY + fromX].isWater(false))) {
                                                boat = new GameObject((ObjectType) ObjectTypes.registry.get(84));
                                                GameObject boatObject;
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
                                                Level current = this.level;
                                                Util.Point pos = boatObject.position;
                                                boatObject.rotated = current.isRotatedAt(pos.x, pos.y);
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
                                                ArrayList creatures = this.level.creatures;
                                                int size = creatures.size();
                                                int index = 0;
                                                Creature linked;
                                                do {
                                                    if (index >= size) {
                                                        performAction(16, actor, obstacle, null, true);
                                                        return -1;
                                                    }
                                                    Object entry = creatures.get(index);
                                                    index++;
                                                    linked = (Creature) entry;
                                                } while (linked.data != linkedId || linked.team != 0);
                                                obstacle = linked;
                                            }
                                            performAction(16, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        if (this.level.combatMode && ObjectTypes.areHostile(actor.team, team)) {
                                            // At most 4 followers. A stunned candidate gets action
                                            // 21 at once; otherwise the choice goes through a
                                            // confirm dialog. The step is consumed (-1) whether or
                                            // not the dialog could be shown.
                                            if (other.isRecruitable() && other.hasFlag(2048) && this.level.player.followers.size() < 4) {
                                                if (other.stunTurns > 0) {
                                                    performAction(21, actor, obstacle, null, true);
                                                    return -1;
                                                }
                                                String title = UApp.toTitle(context.getString(com.mimeno.jcross.R.string.attack_verb),
                                                        false);
                                                DungameView view = this.view;
                                                CreatureRunnable onConfirm = new CreatureRunnable(this, other, actor, 7);
                                                Dialogs dialogs = view.dialogs;
                                                if (dialogs != null && dialogs.canShow(view, true)) {
                                                    Dialogs.showConfirm(view.host, title, 0, false, onConfirm);
                                                    return -1;
                                                }
                                                return -1;
                                            }
                                            performAction(1, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        swappedCreature = 0;
                                        leavesBoat = 0;
                                        swapped = false;
                                    }
                                } else {
                                    ObjectType type = obstacle.type;
                                    // The checks run in this order, so an object with several of
                                    // these properties takes the first matching action.
                                    if (type.actsOnTouch) {
                                        if (this.level.settings.puzzleMode) {
                                            return -1;
                                        }
                                        performAction(5, actor, obstacle, null, true);
                                        return -1;
                                    }
                                    if (type.isContainer) {
                                        if (this.level.settings.puzzleMode) {
                                            return -1;
                                        }
                                        performAction(3, actor, obstacle, null, true);
                                        return -1;
                                    }
                                    if (type.isOpenable) {
                                        if (this.level.settings.puzzleMode) {
                                            return -1;
                                        }
                                        // An openable object acts only once. After activation, it
                                        // simply blocks.
                                        if (!obstacle.activated) {
                                            performAction(type.opensAlt ? 19 : 4, actor, obstacle, null, true);
                                            return -1;
                                        }
                                        return 0;
                                    }
                                    if (IntChecks.oneOf3(type.id, 40, 88, 126) || IntChecks.oneOf2(obstacle.type.id, 38, 39) && obstacle.activated) {
                                        if (!this.level.combatMode && busy == 0 && obstacle.data != 0) {
                                            if (IntChecks.oneOf2(obstacle.type.id, 40, 126)) {
                                                // Ids 40 and 126 can only be entered one way: moving
                                                // up (0,-1) when unrotated, or right (1,0) when
                                                // rotated. Any other direction returns 0.
                                                if (obstacle.rotated ? dx != 1 || dy != 0 : dx != 0 || dy != -1) {
                                                    return 0;
                                                }
                                                if (!obstacle.activated) {
                                                    obstacle.activated = true;
                                                }
                                            } else if (obstacle.type.id == 88 && !obstacle.activated) {
                                                obstacle.activated = true;
                                            }
                                            actor.face(dx, dy);
                                            path.clear();
                                            GameObject linked = this.level.findLinked(obstacle);
                                            if (linked == null) {
                                                return 0;
                                            }
                                            Util.Point linkedPos = linked.position;
                                            boolean reversed = IntChecks.oneOf2(linked.type.id, 40, 126);
                                            int isPortal;
                                            if (linked.type.id == 88) {
                                                isPortal = 1;
                                            } else {
                                                isPortal = 0;
                                            }
                                            boolean rotated = linked.rotated;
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
                                            if (!this.level.isFree(exitX, exitY)) {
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
                                                if (!findFreeSpot(linkedPos, null, -1, spot)) {
                                                    return 0;
                                                }
                                                teleportExit = new Util.Point(spot);
                                            }
                                            teleportTarget = linked;
                                            animCreature = actor;
                                            int sourceId = obstacle.type.id;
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
                                    ObjectType usable = obstacle.type;
                                    if (usable.isUsable) {
                                        if (!obstacle.activated) {
                                            Level current = this.level;
                                            // In puzzle mode, only ids 32 and 38 can be used.
                                            if (current.combatMode && usable.blockedInCombat || current.settings.puzzleMode && !IntChecks.oneOf2(usable.id, 32, 38)) {
                                                return 0;
                                            }
                                            performAction(13, actor, obstacle, null, true);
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
                            if (obstacle == null && target.kind == 10 && (target.flags & 0x20) == 0) {
                                state.targetCell = new Util.Point(toX, toY);
                                performAction(18, actor, null, null, false);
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
                        if (obstacle != null && tramples == 0 && obstacle.type.actsOnTouch) {
                            performAction(5, actor, obstacle, null, false);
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
                        ObjectType type = obstacle.type;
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
                                        Tile pushTile = this.tiles[pushCell];
                                        if (actor == this.level.player
                                                && (pushTile.getGroundType() == 32 && this.level.objects[pushCell] == null && findHiddenAt(pushX, pushY) != null)) {
                                            return 0;
                                        }
                                        byte[] reachable = this.reachable;
                                        // The push cell must be marked reachable (> 0). A kind 3
                                        // cell also needs flag 0x20 and all four orthogonal
                                        // neighbours reachable.
                                        if (reachable[pushCell] > 0) {
                                            byte kind = pushTile.kind;
                                            if (kind == 3) {
                                                if ((pushTile.flags & 0x20) == 0 || reachable[pushCell + 1] <= 0 || reachable[pushCell - 1] <= 0) {
                                                    pushed = false;
                                                    break pushCheck;
                                                }
                                                int stride = this.width;
                                                if (reachable[pushCell + stride] <= 0 || reachable[pushCell - stride] <= 0) {
                                                    pushed = false;
                                                    break pushCheck;
                                                }
                                            }
                                            // Non-player actors cannot push id 59 with data 1
                                            // while a gate exists, when the push cell has kind 3
                                            // or 8 or matches pushTile.matchesAny(1, -97, -127).
                                            if (actor == this.level.player || (obstacle.type.id != 59 || obstacle.data != 1 || this.gateCell == 0
                                                    || kind != 3 && kind != 8 && !pushTile.matchesAny(1, -97, -127))) {
                                                pushed = this.level.moveObject(pushX, pushY, obstacle);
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
                                if (actor.hasFlag(512) && !this.tiles[toCell].isWater(false)) {
                                    return 0;
                                }
                                swapped = this.level.trySwap(actor, obstacle);
                                if (!swapped) {
                                    return 0;
                                }
                            }
                            // pressure plates near the pushed object open the gate once all of them are covered
                            plates: {
                                if (!target.isPressurePlate()) {
                                    Tile[] grid = this.tiles;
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
                                if (gate != 0 && this.level.objects[gate] != null) {
                                    // The scan is a 17 x 17 window clamped to the board. For
                                    // example, objectY 3 on a board 20 high scans rows 0..11. Only
                                    // plates inside the window decide whether the gate opens.
                                    int row = Math.max(objectY - 8, 0);
                                    int found = 0;
                                    int allCovered = 1;
                                    for (; row <= Math.min(objectY + 8, this.height - 1); row++) {
                                        for (int column = Math.max(objectX - 8, 0); column <= Math.min(objectX + 8, this.width - 1); column++) {
                                            int cell = this.width * row + column;
                                            Tile plate = this.tiles[cell];
                                            if (plate.isPressurePlate()) {
                                                GameObject onPlate = this.level.objects[cell];
                                                if (onPlate != null && onPlate.type.isPushable) {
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
                                        Tile[] grid = this.tiles;
                                        int gateIndex = this.gateCell;
                                        grid[gateIndex].flags |= 0x20;
                                        Level current = this.level;
                                        current.removeObject(current.objects[gateIndex], false);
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
                            if (type.id == 84) {
                                boat = obstacle;
                                boatAtStart = false;
                                boatReversed = dx > 0 || dy < 0;
                                this.level.removeObject(obstacle, false);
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
                if (swapped || this.level.moveObject(toX, toY, actor)) {
                    boatCheck: {
                        // A rider leaves the boat on any non-water cell, except a kind 9 cell with
                        // both 0x10 and 0x20 set. It also leaves on a far step or when it boards
                        // another boat. The vacated cell is refreshed so the boat shows there.
                        if (actor.hasFlag(512) && leavesBoat == 0) {
                            if (!target.isWater(false)) {
                                if (target.kind != 9) {
                                    actor.clearFlag(512);
                                    this.level.refreshCell(fromX, fromY);
                                    leavesBoat = 1;
                                    break boatCheck;
                                }
                                byte flags = target.flags;
                                if ((flags & 0x10) == 0 || (flags & 0x20) == 0) {
                                    actor.clearFlag(512);
                                    this.level.refreshCell(fromX, fromY);
                                    leavesBoat = 1;
                                    break boatCheck;
                                }
                            }
                            if (farStep != 0 || entersBoat != 0) {
                                actor.clearFlag(512);
                                this.level.refreshCell(fromX, fromY);
                                leavesBoat = 1;
                            }
                        }
                    }
                    if (entersBoat != 0) {
                        actor.setFlag(512);
                    }
                    if (via != null) {
                        int viaId = via.type.id;
                        if (viaId == 88) {
                            actor.face(dx, dy);
                        } else {
                            // Id 126 passes its own rotation to the actor. Other non-88 objects
                            // pass the opposite rotation, and id 88 sets facing from the step.
                            boolean rotated = via.rotated;
                            if (viaId == 126) {
                                actor.rotated = rotated;
                            } else {
                                actor.rotated = !rotated;
                            }
                        }
                    } else {
                        actor.face(dx, dy);
                    }
                    // Entering a kind 3 cell marks it with 0x20 and forces a visibility update.
                    if (target.kind == 3) {
                        byte flags = target.flags;
                        if ((flags & 0x20) == 0) {
                            target.flags = (byte) (flags | 0x20);
                        }
                        updateView = true;
                    }
                    Level moveLevel = this.level;
                    GameObject playerObject = moveLevel.player;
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
                        Creature self = this.level.player;
                        // VISIBILITY_QUERY is one shared static instance, so team and changed are
                        // reset before each use.
                        VisibilityQuery query = BoardController.VISIBILITY_QUERY;
                        query.team = self.team;
                        query.changed = false;
                        if (via != null || updateView) {
                            boolean changed = this.level.updateVisibility(query);
                            this.viewChanged |= changed;
                            if (changed) {
                                path.clear();
                            }
                        }
                        Level combatLevel = this.level;
                        // In combat, a view change from this move clears effect flag 128 and flags
                        // 135 on the player.
                        if (combatLevel.combatMode && (via != null || updateView && query.changed)) {
                            Creature hero = combatLevel.player;
                            if (hero.hasFlag(128)) {
                                clearEffect(hero, null);
                            }
                            hero.clearFlag(135);
                        }
                        onPlayerMoved();
                        // A kind 1 tile whose low six flag bits equal 12 fires its tile event when
                        // the player steps on it.
                        if (target.kind == 1 && (target.flags & 0x3f) == 12) {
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
                        performCreatureAction(14, null, actor, null, null, 0);
                        onTrample(actor, null);
                        if (actor == this.level.player) {
                            GameSession.current.setChanged(true);
                        }
                    } else {
                        fullSpeed = 1.0F;
                    }
                    Level animLevel = this.level;
                    // Animation fields are written only for the player, or for any actor in
                    // combat.
                    if (actor == animLevel.player || animLevel.combatMode) {
                        animCreature = actor;
                        if (via != null) {
                            int viaId = via.type.id;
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
                            animSpeed = entersBoat == 0 && leavesBoat == 0 && !actor.hasFlag(512) ? fastMode && actor == this.level.player ? 0.75F : defaultSpeed : fullSpeed;
                        }
                        // A trail cell is kept only for a plain walk. Teleports, swaps, pushes and
                        // boat changes use -1.
                        trailCell = via == null && swappedCreature == 0 && pushes == 0 && leavesBoat == 0 && entersBoat == 0 ? fromCell : -1;
                    }
                    // This feeds the slowed-actor rule at the top.
                    this.level.moved = true;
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
                                Level timingLevel = this.level;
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
                    this.level.refreshCell(toX, toY);
                    return 0;
                }
            }
        }
        return 0;
    }
}
