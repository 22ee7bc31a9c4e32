/*
 * Runs turn-based actions on a grid board: it starts an action for the acting creature after
 * checking and paying its cost, resolves damage between creatures, hands out gains to the player
 * and up to three checkpoint slots, and queues sprites and effects for display. Shared action
 * state lives in the BoardState held in battle (actor, target, hint, item, extras, lastCell).
 * startAction fills that state and then hands a step count to finishMove or sets a timer.
 * Selectors such as selectNeighbors, startChain and selectGroup first fill battle.extras and then
 * call startAction. The grid arrays board, values, cells and battle.items are all indexed as y *
 * width + x, and messages, sounds and visibility go through the BoardListener.
 */
package com.mimeno.jcross.generator;

import android.content.Context;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;
import java.util.ArrayList;

public class AutoBattler {
    private static GameModel.BoardState.Settings settings;
    /**
     * Relative cell offsets that startChain adds to battle.lastCell to visit neighbouring cells.
     */
    private static final Util.Point[] neighborOffsets;
    boolean animating;
    Util.Point cursor;
    GameModel.Creature selectedUnit;
    GameModel.Creature targetUnit;
    ArrayList targetList;
    boolean usingItem;
    GameModel.HintRecord pendingHint;
    GameState.ItemDef pendingItem;
    /**
     * While nonzero, startAction returns at once and no new action can begin.
     */
    int lockCount;
    private boolean shown;
    float zoom;
    boolean pathDirty;
    /**
     * Set to 1 the first time the player's HP falls to the low threshold in dealDamage, and never
     * raised again while it is nonzero.
     */
    int lowHpWarning;
    public GameModel.BoardState battle;
    boolean paused;
    int[] layout;
    private Context context;
    private BoardListener listener;
    private int width;
    private int height;
    float scale;
    private GameModel.Cell[] cells;
    /**
     * A cell is only looked up in battle.items when its entry here is greater than zero.
     */
    private byte[] board;
    int offsetX;
    /**
     * Per-cell flag words; hasFlag tests bit 4096 of them.
     */
    private short[] values;
    int offsetY;
    private int[] slots;
    int cellSize;
    private boolean dirty;
    /**
     * Time in milliseconds of the last run of throttleSave.
     */
    long lastSaveTime;
    private boolean finished;
    String title;
    private boolean locked;
    private boolean started;
    private boolean tutorial;
    private boolean soundEnabled;
    public int turn;
    /**
     * Number of entries in activeSprites that are in use; entries at this index and beyond are
     * kept for reuse by addSprite.
     */
    public int spriteCount;
    GameModel.Tile focusCell;
    /**
     * Path buffer filled by findPath in tryClearPoint and emptied at the start of every
     * startAction call.
     */
    ArrayList candidates = new ArrayList<>();
    private final EffectQueue effectQueue = new EffectQueue();
    private EffectQueue.Entry primaryEffect = new EffectQueue.Entry();
    private EffectQueue.Entry secondaryEffect = new EffectQueue.Entry();
    private ArrayList highlights = new ArrayList<>();
    public ArrayList activeSprites = new ArrayList<>();
    /**
     * spriteSize, spriteOffset, screenPos and direction are scratch points that drawCell
     * overwrites on every call, so their values only hold until the next call.
     */
    Util.Point spriteSize = new Util.Point();
    Util.Point spriteOffset = new Util.Point();
    Util.Point screenPos = new Util.Point();
    Util.Point direction = new Util.Point();

    /**
     * Pooled display record; addSprite overwrites every field, so stale values from an earlier use
     * never survive.
     */
    public static class SpriteEntry {
        int kind;
        int column;
        int row;
        GameModel.Tile cell;
        int value;
        int duration;
        boolean highlighted;
        float scale;
    }

    private static class ActionState {
        GameModel.Tile cell;
        int col;
        int rawDeltaX;
        int rawDeltaY;
    }

    /**
     * Non-positive amounts do nothing. gainExperience returns the amount actually granted, which
     * may be smaller, and only that granted amount reaches the score and the popup. With immediate
     * the listener is made visible at once; otherwise the shown flag is set instead.
     */
    private void awardPoints(int amount2, GameModel.Tile tile, boolean bonus, boolean immediate) {
        if (amount2 <= 0) {
            return;
        }
        int realAmount = this.battle.document.gainExperience(amount2, true);
        if (realAmount > 0) {
            this.battle.goal.addScore(realAmount);
            if (tile != null) {
                addPopup(tile, realAmount, -8335232);
            }
            if (immediate) {
                this.listener.setVisible(true);
            } else {
                this.shown = true;
            }
        }
        // The bonus split uses the requested amount2, not realAmount, so the slots still gain even
        // when the player gained nothing.
        if (bonus) {
            distributeBonus(amount2);
        }
    }

    /**
     * Visits the three slots in order; slot i pairs battle.checkpoints[i] with document.abilities
     * entry i, so the two lists must line up. Example: amount 10 with a special boost becomes 150
     * * 10 / 100 = 15, and with no anchor becomes max(15 * 80 / 100, 1) = 12.
     */
    private void distributeBonus(int amount2) {
        if (amount2 <= 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            GameModel.BoardState boardState = this.battle;
            if (boardState.checkpoints[i] != null) {
                GameModel.Ability notebook = (GameModel.Ability) boardState.document.abilities.get(i);
                int amount3 = amount2;
                if (notebook.hasSpecialBoost()) {
                    amount3 = (150 * amount2) / 100;
                }
                if (this.battle.checkpoints[i].anchor == null) {
                    // The floor of 1 keeps a small positive amount from rounding down to zero; for
                    // example, 1 * 80 / 100 = 0 becomes 1.
                    amount3 = Math.max((amount3 * 80) / 100, 1);
                }
                if (amount3 > 0) {
                    int realAmount = notebook.addProgress(amount3, true);
                    if (realAmount <= 0) {
                        continue;
                    } else {
                        // Only the amount the ability really accepted is recorded in redoData, and
                        // a zero or negative result skips the slot entirely.
                        this.battle.checkpoints[i].redoData.add(realAmount);
                        GameModel.Creature mob = this.battle.checkpoints[i].anchor;
                        if (mob != null) {
                            addPopup(mob, realAmount, -8335232);
                        }
                    }
                }
            }
        }
    }

    /**
     * Precondition: cell.definition.kind is at least 190 and kind - 190 lies inside battle.notes;
     * otherwise the array access throws.
     */
    private GameModel.Ability findTool(GameModel.Tile cell) {
        return this.battle.notes[cell.definition.kind - 190];
    }

    private void showHelpMessage() {
        String string = this.context.getString(ResourceIds3.helpMessage);
        this.listener.onLog(string, ResourceIds.infoIcon);
    }

    /**
     * Claims the next slot in the sprite pool, overwrites every field of it and advances
     * spriteCount; nothing in this method ever shrinks the pool.
     */
    private void addSprite(int kind, int column, int row, int value, int duration, boolean highlighted, float scale,
            GameModel.Tile cell) {
        SpriteEntry entry;
        // Reuse pooled entries before allocating new ones
        if (this.spriteCount < this.activeSprites.size()) {
            entry = (SpriteEntry) this.activeSprites.get(this.spriteCount);
        } else {
            entry = new SpriteEntry();
            this.activeSprites.add(entry);
        }
        entry.kind = kind;
        entry.column = column;
        entry.row = row;
        entry.value = value;
        entry.duration = duration;
        entry.highlighted = highlighted;
        entry.scale = scale;
        entry.cell = cell;
        this.spriteCount++;
    }

    private int getFlags(int cellIndex) {
        // values holds shorts, so a flag word with bit 15 set comes back as a negative int through
        // sign extension.
        return this.values[cellIndex];
    }

    private void showStatusMessage(boolean positive) {
        String string = this.context.getString(ResourceIds3.statusMessage);
        // The same status text is logged in both cases; only the icon shows whether the outcome
        // was positive.
        this.listener.onLog(string, positive ? ResourceIds.positiveIcon : ResourceIds.negativeIcon);
    }

    /**
     * Returns the HP actually removed from the victim. A victim whose delay is positive takes
     * nothing and the method returns 0. Action 17 deals a small random amount that can never kill.
     * All other actions roll against a base value that depends on the action, then may turn into a
     * critical hit before defense is subtracted. Lethal hits can still be cut down to leave 1 HP.
     */
    private int dealDamage(int action, GameModel.Creature attacker, GameModel.Creature victim, GameModel.HintRecord hint,
            GameState.ItemDef item, boolean showPopup) {
        if (victim.getDelay(this.battle.document) > 0) {
            return 0;
        }
        int damage;
        boolean critical;
        if (action == 17) {
            damage = this.battle.random.nextInRange(3, 5);
            // Caps the roll at a quarter of max HP, with a floor of 1; for example, maxHp 8 gives
            // a cap of 2, so a roll of 4 becomes 2.
            int max = Math.max(victim.getMaxHp() / 4, 1);
            if (damage >= max) {
                damage = max;
            }
            // Always leaves at least 1 HP: with hp 2 the damage becomes 1, and with hp 0 it
            // becomes 0.
            if (damage >= victim.getHp()) {
                damage = Math.max(victim.getHp() - 1, 0);
            }
            critical = false;
        } else {
            int max;
            if (action == 14) {
                // Action 14 ignores the attacker and uses the rule value, raised to at least 5.
                max = Math.max(this.battle.rules.fixedDamage, 5);
            } else if (Util.isOneOf2(action, 8, 15)) {
                // Action 8 with an item of mode 3 halves the attack, but never below 1.
                if (action == 8 && item != null && item.mode == 3) {
                    max = Math.max(attacker.getAttack() / 2, 1);
                } else {
                    // Actions 8 and 15 otherwise use attack + 2 with a floor of 8; for action 8,
                    // the player or companion gains 3 more when its own document
                    // (companionDocument for the companion) has skill 3 at level 3 or higher.
                    max = Math.max(attacker.getAttack() + 2, 8);
                    if (action == 8) {
                        GameModel.BoardState state = this.battle;
                        if ((attacker == state.goal || attacker == state.companion)
                                && (attacker == state.companion ? state.companionDocument : state.document).getSkillLevel(3) >= 3) {
                            max += 3;
                        }
                    }
                }
            } else {
                max = attacker.getAttack();
            }
            int rolled = rollDelay(max);
            // bonusPercent only matters when the hit is critical; each branch below resets it to
            // baseBonus unless a stronger bonus applies.
            int bonusPercent = 50;
            int baseBonus;
            // Item 143 used in action 7 by the player or companion with skill 3 at level 3 or
            // higher always becomes critical with a 50 percent bonus.
            if (action == 7 && item != null && item.id == 143 && attacker != null) {
                GameModel.BoardState state = this.battle;
                if ((attacker == state.goal || attacker == state.companion)
                        && (attacker == state.companion ? state.companionDocument : state.document).getSkillLevel(3) >= 3) {
                    critical = true;
                    baseBonus = 50;
                } else {
                    critical = false;
                    baseBonus = 0;
                }
            } else {
                critical = false;
                baseBonus = 0;
            }
            if (hint != null) {
                GameModel.BoardState state = this.battle;
                // For attackers other than the player, a hint never adds criticals, but a critical
                // already set by the item check above is kept.
                if (attacker != state.goal) {
                    bonusPercent = baseBonus;
                } else {
                    int hintId = hint.id;
                    // Hint 20002 is always critical and doubles the roll when skill 1 is at level
                    // 2 or higher; hint 20003 is critical only with skill 2 at level 3 or higher,
                    // keeping the 50 percent bonus.
                    if (hintId != 20002) {
                        if (hintId == 20003 && state.document.getSkillLevel(2) >= 3) {
                            critical = true;
                        } else {
                            bonusPercent = baseBonus;
                        }
                    } else {
                        if (state.document.getSkillLevel(1) >= 2) {
                            bonusPercent = 100;
                        }
                        critical = true;
                    }
                }
            } else if (action != 1 && action != 7) {
                bonusPercent = baseBonus;
            } else {
                boolean ownSide;
                if (attacker != null) {
                    GameModel.BoardState state = this.battle;
                    ownSide = attacker == state.goal || attacker == state.companion;
                } else {
                    ownSide = false;
                }
                // Chance in percent of a critical hit
                int chance = ownSide && GameState.instance.isSkillActive(28) ? 10 : 5;
                // A draw below the chance means a critical hit: 5 percent normally, or 10 percent
                // for the player's side while skill 28 is active. Own-side criticals double the
                // roll, while others keep the 50 percent default.
                if (this.battle.random.nextInt(100) >= chance) {
                    bonusPercent = baseBonus;
                } else {
                    if (ownSide) {
                        bonusPercent = 100;
                    }
                    critical = true;
                }
            }
            // Example: a critical roll of 6 with a 50 percent bonus gives max(6 * 150 / 100, 2) =
            // 9; against defense 4 that is 5. The floor is 2 for criticals and 1 otherwise, so
            // this branch always deals at least 1.
            damage = Math.max((critical ? Math.max(rolled * (bonusPercent + 100) / 100, 2) : rolled) - victim.getDefense(),
                    critical ? 2 : 1);
        }
        if (damage > 0) {
            int hp = victim.getHp();
            if (damage >= hp) {
                // A lethal hit leaves 1 HP when the template is undying, or when a hostile victim
                // carries a tool that the document protects and the attacker has no charges left.
                if (victim.getTemplate().undying != 0) {
                    damage = Math.max(hp - 1, 0);
                } else if (victim.hasTool() && !isFriendly(victim) && attacker.charges <= 0) {
                    GameModel.Ability tool = findTool(victim);
                    if (this.battle.document.protects(tool)) {
                        damage = Math.max(hp - 1, 0);
                    }
                }
            }
            victim.setHp(hp - damage);
            if (showPopup) {
                addPopup(victim, damage, critical ? -5177344 : -3193566);
            }
            GameModel.Creature player = this.battle.goal;
            if (victim == player) {
                // At 0 HP the player is revived only while item 123 is held and applyHintDelta
                // accepts it; the item is then consumed with the bonus refund check and the
                // listener is told.
                if (player.getHp() <= 0) {
                    if (this.battle.goal.history.contains(123)
                            && applyHintDelta((GameState.ItemDef) GameState.itemsById.get(123), 2, false, false)) {
                        useItem(123, true, true);
                        this.listener.onRevive();
                        addFloatingText(this.battle.goal, 123, true, false);
                    }
                } else if (this.lowHpWarning == 0
                        && this.battle.goal.getHp() <= Math.min(this.battle.goal.getMaxHp() / 3, 15)) {
                    this.lowHpWarning = 1;
                }
            }
        }
        return damage;
    }

    private boolean hasFlag(int cellIndex) {
        return (this.values[cellIndex] & 4096) != 0;
    }

    private void showLowFundsMessage() {
        String string = this.context.getString(ResourceIds3.lowFundsMessage);
        this.listener.onLog(string, ResourceIds.coinIcon);
    }

    /**
     * Runs the pending task at most once every 180000 ms (three minutes). The timestamp is taken
     * after the task finishes, so the time the task itself takes does not count toward the next
     * interval.
     */
    private void throttleSave() {
        if (System.currentTimeMillis() < this.lastSaveTime + 180000L) {
            return;
        }
        GameState.instance.runPendingTask();
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Returns 0 when nothing was done: the index is out of 0..2, there are no anchors, the slot is
     * empty, a selection is active, or the move fails. It returns -1 when a path of at most 8
     * cells was found, and 1 after moving to the point and clearing its slot.
     */
    private int tryClearPoint(int point) {
        if (point < 0 || point >= 3) {
            return 0;
        }
        GameModel.BoardState boardState = this.battle;
        Util.Point[] pointArr = boardState.anchors;
        if (pointArr == null) {
            return 0;
        }
        Util.Point clearing = pointArr[point];
        if (clearing == null) {
            return 0;
        }
        if (boardState.hasSelection) {
            return 0;
        }
        int found = boardState.findPath(boardState.goal.position, clearing, this.candidates, true, 200, 200, -2, true, 0);
        // findPath has just refilled candidates, so the cached path flag is reset here.
        this.pathDirty = false;
        if (found > 0 && this.candidates.size() <= 8) {
            return -1;
        }
        if (!moveTo(this.battle.anchors[point], true)) {
            return 0;
        }
        this.battle.anchors[point] = null;
        releaseEmptyTargets();
        return 1;
    }

    private void showTipMessage() {
        // Joins the two strings with a blank line and shows them as a dialog rather than a log
        // line.
        String s = this.context.getString(ResourceIds3.tipMessage) + "\n\n" + this.context.getString(ResourceIds3.tipDetails);
        this.listener.onDialog(s, ResourceIds.infoIcon);
    }

    /**
     * Records the action in battle, checks that the player can pay for it and takes payment, then
     * either sets a timer or hands a step count to finishMove. Every failed check calls clearBoard
     * and returns, so an aborted action never leaves a half-set actor behind. candidates is
     * cleared even when an action is already running.
     */
    private void startAction(int action, GameModel.Creature actor, GameModel.Tile target, GameModel.HintRecord hint,
            boolean showMessages) {
        this.candidates.clear();
        GameModel.BoardState state = this.battle;
        if (state.actor != null || this.lockCount != 0) {
            return;
        }
        state.actionType = action;
        state.actor = actor;
        state.target = target;
        if (target != null) {
            state.lastCell = target.position;
        }
        state.stage = 0;
        state.progress = 0;
        state.route = null;
        this.targetUnit = null;
        this.targetList = null;
        state.hint = hint;
        state.item = null;
        // Action 16 is only valid for the player acting on a static target; anything else aborts.
        if (action == 16 && (actor != state.goal || target == null || !target.isStatic())) {
            clearBoard(false, false);
            return;
        }
        state = this.battle;
        GameModel.Creature current = state.actor;
        if (current == state.goal) {
            // While an item or hint is being used, the pending hint takes precedence over the
            // pending item, and if neither is set the action is cancelled.
            if (this.usingItem && Util.isOneOf6(state.actionType, 1, 7, 8, 10, 12, 20)) {
                GameModel.HintRecord pending = this.pendingHint;
                if (pending != null) {
                    this.battle.hint = pending;
                } else {
                    GameState.ItemDef item = this.pendingItem;
                    if (item == null) {
                        clearSelection();
                        clearBoard(false, false);
                        return;
                    }
                    this.battle.item = item;
                }
            }
            clearSelection();
        } else if (state.actionType == 7 && current.getTemplate().itemId != 0) {
            this.battle.item = (GameState.ItemDef) GameState.itemsById.get(this.battle.actor.getTemplate().itemId);
        }
        // This runs before any cost check, so it also happens for actions that abort below.
        moveTowards(this.battle.actor, this.battle.lastCell);
        state = this.battle;
        int type = state.actionType;
        int steps = 1;
        if (type == 16) {
            // The target's flip is set to the opposite of the actor's.
            state.target.flipped = !state.actor.flipped;
        }
        if (state.actor == state.goal) {
            // Action 2 needs the player's best score to reach the target's delay, otherwise it is
            // refused with the tip message.
            if (type == 2) {
                int gems = state.goal.getBestScore();
                if (gems < this.battle.target.getDelay(this.battle.document)) {
                    if (showMessages) {
                        showTipMessage();
                    }
                    clearBoard(false, false);
                    return;
                }
            } else if (Util.isOneOf7(type, 1, 7, 8, 10, 12, 20, 21) || Util.isOneOf6(this.battle.actionType, 9, 5, 6, 13, 18, 19)) {
                state = this.battle;
                GameModel.HintRecord record = state.hint;
                if (record != null) {
                    // Hint costs are checked with canAfford before chargeCost deducts them,
                    // because chargeCost itself never checks.
                    if (!canAfford(record, showMessages)) {
                        clearBoard(false, false);
                        return;
                    }
                    chargeCost(this.battle.hint);
                } else {
                    GameState.ItemDef item = state.item;
                    // An item action is only allowed while the player still holds that item in
                    // history.
                    if (item != null && !state.goal.history.contains(item.id)) {
                        clearBoard(false, false);
                        return;
                    }
                    state = this.battle;
                    int currentType = state.actionType;
                    int cost;
                    // Coin costs: action 6 uses the rule cost, 19 costs 4, 18 costs 1 on a cell of
                    // type 10 and 2 elsewhere, 13 costs 3 against kind 32 and nothing otherwise,
                    // and all others cost 1.
                    if (currentType == 6) {
                        cost = state.rules.spellCost;
                    } else if (currentType == 19) {
                        cost = 4;
                    } else if (currentType == 18) {
                        Util.Point cell = state.lastCell;
                        if (this.cells[cell.y * this.width + cell.x].type != 10) {
                            cost = 2;
                        } else {
                            cost = 1;
                        }
                    } else if (currentType == 13) {
                        if (state.target.definition.kind == 32) {
                            cost = 3;
                        } else {
                            cost = 0;
                        }
                    } else {
                        cost = 1;
                    }
                    if (cost > 0 && !spendCoins(cost)) {
                        if (showMessages) {
                            showLowFundsMessage();
                        }
                        clearBoard(false, false);
                        return;
                    }
                    GameState.ItemDef used = this.battle.item;
                    // The item is consumed only after the coins have been paid, so a failed
                    // payment keeps it.
                    if (used != null) {
                        useItem(used.id, false, true);
                        if (this.battle.actionType == 10) {
                            this.listener.onEvent(168);
                        }
                    }
                }
            }
        } else if (Util.isOneOf2(type, 7, 11)) {
            // Non-player actors spend one action for types 7 and 11; the count never goes below
            // zero.
            GameModel.Creature acting = this.battle.actor;
            int left = acting.actionsLeft;
            if (left > 0) {
                acting.actionsLeft = left - 1;
            }
        }
        state = this.battle;
        type = state.actionType;
        // Action 16 and action 15 only set a timer, with 15 also entering stage 1; every other
        // action goes through finishMove.
        if (type == 16) {
            setTimer(120);
        } else if (type == 15) {
            state.stage = 1;
            setTimer(50);
        } else {
            GameModel.HintRecord record = state.hint;
            // Step counts: a hint supplies its own; types 3, 21 and 4 take 3; types 19, 13, 2, 7,
            // 8, 10, 12 and 20 take 4; type 11 takes 2; type 18 takes 3 except on a cell of type
            // 10, where it keeps the default 1; all others take 3.
            if (record != null) {
                steps = record.steps;
            } else if (!Util.isOneOf3(type, 3, 21, 4)) {
                state = this.battle;
                int currentType = state.actionType;
                if (currentType != 19 && currentType != 13) {
                    if (currentType == 2) {
                        state.target.isStatic();
                        steps = 4;
                    } else if (!Util.isOneOf5(currentType, 7, 8, 10, 12, 20)) {
                        state = this.battle;
                        int nextType = state.actionType;
                        if (nextType == 11) {
                            steps = 2;
                        } else if (nextType == 18) {
                            Util.Point cell = state.lastCell;
                            if (this.cells[cell.y * this.width + cell.x].type != 10) {
                                steps = 3;
                            }
                        } else {
                            steps = 3;
                        }
                    } else {
                        steps = 4;
                    }
                } else {
                    steps = 4;
                }
            } else {
                steps = 3;
            }
            finishMove(this.battle.actor, steps, false, 120);
        }
    }

    /**
     * Returns true for everything except skills 16 and 32 on a mob for which isRangeA holds. Those
     * use checkpoint slot definition.kind - 195: skill 16 needs the slot to be unflagged, and
     * skill 32 needs it not to be dirty.
     */
    private boolean isUsable(GameModel.Creature mob, int skill) {
        boolean available = true;
        if (!mob.isRangeA() || !Util.isOneOf2(skill, 16, 32)) {
            return true;
        }
        GameModel.GameItem item = mob.definition;
        int index = item.kind - 195;
        GameModel.BoardState.Checkpoint cp = this.battle.checkpoints[index];
        if (skill == 16) {
            available = true ^ cp.flagged;
        } else if (cp.dirty) {
            available = false;
        }
        return available;
    }

    /**
     * hpBonus is checked against getTimer and defBonus against the best score. The timer check
     * runs first, so only the low-funds message appears when both fail. The exit flag only
     * controls whether a message is shown.
     */
    private boolean canAfford(GameModel.HintRecord rule, boolean exit) {
        if (rule.hpBonus > 0 && this.battle.goal.getTimer() < rule.hpBonus) {
            if (exit) {
                showLowFundsMessage();
            }
            return false;
        } else if (rule.defBonus <= 0 || this.battle.goal.getBestScore() >= rule.defBonus) {
            return true;
        } else {
            if (exit) {
                showTipMessage();
            }
            return false;
        }
    }

    /**
     * The scan covers a square around start2 clipped to the grid, with radius 2 when the pending
     * item has mode 4 and 1 otherwise, so pendingItem must not be null. Ready static or stackable
     * neighbours go into extras, and at least one static neighbour whose level pairs with the
     * selection is needed to start action 8.
     */
    private boolean selectNeighbors(GameModel.Creature selection, Util.Point start2) {
        boolean rangeBased;
        byte twoRange;
        if (this.pendingItem.mode == 4) {
            rangeBased = true;
        } else {
            rangeBased = false;
        }
        this.battle.lastCell = new Util.Point(start2);
        this.battle.extras.clear();
        if (rangeBased) {
            twoRange = 2;
        } else {
            twoRange = 1;
        }
        boolean foundMatch = false;
        for (int y = Math.max(this.battle.lastCell.y - twoRange, 0); y <= Math.min(this.battle.lastCell.y + twoRange, this.height - 1); y++) {
            for (int x = Math.max(this.battle.lastCell.x - twoRange, 0); x <= Math.min(this.battle.lastCell.x + twoRange, this.width - 1); x++) {
                if (this.board[(this.width * y) + x] > 0) {
                    GameModel.Tile neighbor = this.battle.items[(this.width * y) + x];
                    if (neighbor != null) {
                        if (neighbor == selection) {
                            // With radius 1, finding the selection itself inside the square
                            // cancels the whole selection.
                            if (!rangeBased) {
                                return false;
                            }
                        } else if (neighbor.getDelay(this.battle.document) <= 0 && (neighbor.isStatic() || neighbor.definition.isStackable())) {
                            this.battle.extras.add(neighbor);
                            if (neighbor.isStatic() && GameModel.isPair(selection.level, ((GameModel.Creature) neighbor).level)) {
                                foundMatch = true;
                            }
                        }
                    }
                }
            }
        }
        if (!foundMatch) {
            return false;
        }
        startAction(8, selection, null, null, true);
        return true;
    }

    /**
     * Adds the item with the given duration to the player's history and pauses the listener.
     */
    private void grantItem(int itemId, int duration) {
        this.battle.goal.history.add(itemId, duration);
        this.listener.pause();
    }

    /**
     * Deducts without checking for enough funds; callers such as startAction run canAfford first.
     * defBonus is also added to the spent statistic.
     */
    private void chargeCost(GameModel.HintRecord rule) {
        if (rule.hpBonus > 0) {
            this.battle.goal.setTimer(this.battle.goal.getTimer() - rule.hpBonus);
        }
        if (rule.defBonus > 0) {
            this.battle.goal.setBestScore(this.battle.goal.getBestScore() - rule.defBonus);
            GameState.instance.stats.spent += rule.defBonus;
        }
    }

    /**
     * Needs an active selection. It gathers ready neighbours at neighborOffsets around the
     * attacker, keeping static level pairs and stackables, and needs at least one pair before it
     * starts action 9 with the given record as hint.
     */
    private boolean startChain(GameModel.Creature attacker, GameModel.HintRecord record) {
        GameModel.BoardState boardState = this.battle;
        if (!boardState.hasSelection) {
            return false;
        }
        boardState.lastCell = attacker.position;
        this.battle.extras.clear();
        boolean foundPair = false;
        for (Util.Point offset : neighborOffsets) {
            // Unlike the clipped loops elsewhere, these offsets are not bounded against the grid,
            // so lastCell plus every offset has to be a valid cell index.
            GameModel.Tile neighbor = this.battle.items[((this.width * (this.battle.lastCell.y + offset.y)) + this.battle.lastCell.x) + offset.x];
            if (neighbor == null || neighbor == attacker || neighbor.getDelay(this.battle.document) > 0) {
                continue;
            }
            if (neighbor.isStatic() && GameModel.isPair(attacker.level, ((GameModel.Creature) neighbor).level)) {
                this.battle.extras.add(neighbor);
                foundPair = true;
            } else if (neighbor.definition.isStackable()) {
                this.battle.extras.add(neighbor);
            }
        }
        if (!foundPair) {
            return false;
        }
        startAction(9, attacker, null, record, true);
        return true;
    }

    /**
     * Deducts only when the balance covers the amount: with 3 held and 4 asked, it returns false
     * and the balance stays 3.
     */
    private boolean spendCoins(int amount2) {
        if (this.battle.goal.getTimer() < amount2) {
            return false;
        }
        this.battle.goal.setTimer(this.battle.goal.getTimer() - amount2);
        return true;
    }

    /**
     * extras always starts with the selection itself, so action 15 starts even when no neighbour
     * qualifies; no messages are shown.
     */
    private void selectGroup(GameModel.Creature selection) {
        this.battle.lastCell = selection.position;
        this.battle.extras.clear();
        this.battle.extras.add(selection);
        for (int y = Math.max(this.battle.lastCell.y - 1, 0); y <= Math.min(this.battle.lastCell.y + 1, this.height - 1); y++) {
            for (int x = Math.max(this.battle.lastCell.x - 1, 0); x <= Math.min(this.battle.lastCell.x + 1, this.width - 1); x++) {
                if (this.board[(this.width * y) + x] > 0) {
                    GameModel.Tile neighbor = this.battle.items[(this.width * y) + x];
                    if (!(neighbor == null || neighbor == selection || neighbor.getDelay(this.battle.document) > 0)) {
                        if (neighbor.isStatic() && GameModel.isPair(selection.level, ((GameModel.Creature) neighbor).level)) {
                            this.battle.extras.add(neighbor);
                        } else if (neighbor.definition.isStackable()) {
                            this.battle.extras.add(neighbor);
                        }
                    }
                }
            }
        }
        startAction(15, selection, null, null, false);
    }

    /**
     * Returns 3 normally. It returns 4 when the item was really removed, the refund is requested,
     * the item is refundable and skill 4 has level 2; in that case item 224 is granted once. With
     * immediate the sound plays, and a refund also pauses the listener.
     */
    private int useItem(int itemId, boolean bonus, boolean immediate) {
        int bonus2 = 3;
        if (this.battle.goal.history.remove(itemId) && bonus
                && ((GameState.ItemDef) GameState.itemsById.get(itemId)).refundable
                && GameState.instance.getSkill(4).hasLevel(2)) {
            this.battle.goal.history.add(224, 1);
            bonus2 = 4;
        }
        if (immediate) {
            this.listener.onSound(itemId);
            if (bonus2 == 4) {
                this.listener.pause();
            }
        }
        return bonus2;
    }

    /**
     * Spawns effect 2 at the vertical centre of the item's sprite, computed as screenPos.y -
     * spriteOffset.y + spriteSize.y * 0.5.
     */
    private void drawCell(GameModel.Tile item, GameModel.Creature selection) {
        this.listener.onHighlight(item.definition.level, item.definition.scale, this.spriteOffset, this.spriteSize);
        toScreenChecked(item.position.x, item.position.y, this.screenPos, false);
        float dx = 0.0f;
        float dy = 0.0f;
        if (selection != null) {
            toScreenChecked(item.position.x - selection.position.x, item.position.y - selection.position.y, this.direction, false);
            Util.Point delta = this.direction;
            // A converted delta that is more than one unit in taxicab length, such as (1, 1), is
            // normalized first; the result is then scaled by 0.65 to give the effect's drift.
            if (Math.abs(delta.x) + Math.abs(delta.y) > 1) {
                normalize(delta);
            }
            dx = delta.x * 0.65f;
            dy = delta.y * 0.65f;
        }
        this.effectQueue.add(2, this.screenPos.x, this.screenPos.y - this.spriteOffset.y + this.spriteSize.y * 0.5f, dx, dy, 0.0f);
    }
}
