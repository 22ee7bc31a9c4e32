/*
 * Runs a turn-based board battle whose shared state sits in a GameData.Battle record. advanceState
 * is a phase machine: state.scoreA holds the action kind, state.scoreB the phase and state.scoreC
 * a counter. Each call handles one phase, writes the next phase into scoreB and arms setTimer with
 * a delay before returning. Phase 0 opens an interaction dialog or times the move animation, phase
 * 1 applies the effect, phase 2 resolves its results and phase 3 removes what is left. The board
 * is a width by height array of cells indexed width*y+x, and the listener and effectQueue receive
 * the visible side effects.
 */
package com.mimeno.jcross.generator;

import android.content.Context;

import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the board, view and animation state for one battle, and steps the current action through
 * advanceState.
 */
public class AutoBattler {

    static final EffectQueue.EffectStyle defaultStyle;
    boolean started;
    int turnNumber;
    int moveCount;
    float progress;
    GameData.Tile hoverTile;
    Util.Point hoverCell;
    GameData.Creature targetCreature;
    /**
     * Set to the item spawned by a talk interaction or to the anchor tile placed by action 10.
     */
    GameData.Creature focusPiece;
    /**
     * When not null after a hit in phase 2, the battle moves to phase 10 instead of finishing the
     * action.
     */
    ArrayList chainedUnits;
    boolean autoMode;
    GameData.Scheme pendingScheme;
    GameState.ItemDef pendingItem;
    byte[] visibility;
    int visibilityCount;
    GameData.Tile pressedTile;
    private boolean hintShown;
    private boolean hasPendingHighlight;
    float shakeAmount;
    /**
     * Set to true while a dialog is waiting for its callback, which sets it back to false.
     */
    boolean isBusy;
    boolean finished;
    /**
     * Dialog callbacks return at once when this is null, so clearing it while a dialog is open
     * makes their continuation do nothing.
     */
    public GameData.Battle state;
    int[] counts;
    Util.Point touchCell;
    byte[] marks;
    private Context context;
    private BattleListener listener;
    public float scale;
    float offset;
    private int width;
    private int height;
    /**
     * Board cells in row-major order: the cell at column x and row y sits at index width*y+x,
     * which is why every lookup checks that x lies in 0..width-1 and y in 0..height-1 first.
     */
    private GameData.Cell[] cells;
    private byte[] cellFlags;
    int frame;
    private short[] distances;
    private int[] path;
    int pathLength;
    private boolean loaded;
    private boolean paused;
    private boolean scrolling;
    private boolean zooming;
    boolean redraw;
    private boolean dragging;
    public int viewX;
    /**
     * Set to 1300 together with fastMode when a pet is caught.
     */
    int cooldown2;
    public int viewY;
    boolean fastMode;
    public float zoom;
    boolean moved;
    GameData.Tile dragTile;
    GameData.Tile dropTile;
    ArrayList animations = new ArrayList<>();
    int selectedIndex = -1;
    /**
     * Receives particle effects as a kind index, a screen start point, a velocity and a trailing
     * zero.
     */
    private final EffectQueue effectQueue = new EffectQueue();
    private EffectQueue.ShadowState effectState = new EffectQueue.ShadowState();
    private ArrayList floatingTexts = new ArrayList<>();
    public ArrayList messages = new ArrayList<>();
    private Util.Point tmpPoint = new Util.Point();
    private int timer = 0;
    private int timerLimit = 0;
    private ArrayList pendingMoves = new ArrayList<>();
    /**
     * Shared scratch for screen coordinates and for the free cell found by findFreeNeighbor, so
     * each use overwrites the last.
     */
    Util.Point scratchPoint = new Util.Point();
    /**
     * Holds a cell offset turned into screen units, which gives particles their velocity.
     */
    Util.Point delta = new Util.Point();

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
        int row;
        int rowEnd;
        int col;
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

                            // reveal returns the damage dealt. On action 1, an actor whose owner
                            // has bit 8 adds half of it as progress, at least 1: damage 5 gives 2
                            // and damage 1 gives 1.
                            int damage = this.reveal(this.state.scoreA, this.state.activeClue, target, this.state.lastAction, this.state.colorScheme, true);
                            if (this.state.scoreA == 1) {
                                if (this.state.activeClue.getOwner().hasBits(8) && damage >= 1) {
                                    int bonus = Math.max(damage / 2, 1);
                                    this.addProgress(this.state.activeClue, bonus);
                                }
                                // When the actor has no delay and the target can upgrade, there is
                                // a 20 in 100 chance, or 10 when the target is the goal, of a
                                // counter reveal of kind 17 back at the actor. The actor is
                                // redrawn only if that counter dealt damage.
                                if (this.state.activeClue.getDelay(this.state.document) <= 0 && target.canUpgrade()) {
                                    int roll = this.state.random.nextInt(100);
                                    if (roll < (target != this.state.goal ? 20 : 10)
                                            && this.reveal(17, target, this.state.activeClue, null, null, true) > 0) {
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
                                this.reveal(this.state.scoreA, this.state.activeClue, unit, this.state.lastAction, this.state.colorScheme, true);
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
                                this.reveal(kind, this.state.activeClue, unit, this.state.lastAction, this.state.colorScheme, true);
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
}
