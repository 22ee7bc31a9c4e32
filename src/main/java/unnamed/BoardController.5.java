package unnamed;

import android.content.Context;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util$Point;

import java.util.ArrayList;

/**
 * Handles game logic, manages the game cycle.
 */
public final class BoardController {

    public static final EffectDef[] effectDefs;

    public static final EffectDef defaultEffectDef;

    public static final Util$Point[] directions;

    public boolean autoMode;

    public int pendingDelay;

    public boolean animating;

    public boolean gameOver;

    public int blinkPhase;

    public Util$Point anchorPoint;

    public Actor lastUnit;

    public boolean paused;

    public Actor selectedUnit;

    public ArrayList selectedGroup;

    public Ability currentAbility;

    public Item2 activeItem;

    public TileMap game;

    public int[] cellValues;

    public byte[] cellStates;

    public int turnCount;

    public boolean barsDirty;

    public Context context;

    public boolean itemsDirty;

    public DungameView view;

    public boolean expanding;

    public float animProgress;

    public int width;

    public boolean allyTurn;

    public int height;

    public int animTicks;

    public Cell2[] cells;

    public boolean awaitingInput;

    public boolean checkPending;

    public short[] cellKinds;

    public boolean cancelled;

    public boolean ended;

    public boolean blinkFlag;

    public boolean forceBit;

    public boolean isVibrating;

    public int lifeTime;

    public float animProgress2;

    public int drawRow;

    public int effectTicks;

    public boolean miniAnimating;

    public boolean animating2;

    public boolean animating3;

    public int bonusCount;

    public final ArrayList deferredActions = new ArrayList<>();

    public final Effect auraLayer = new Effect();

    public final EffectRenderer animator2 = new EffectRenderer();

    public final ArrayList activeParticles = new ArrayList<>();

    public boolean flashing = false;

    public int effectCount = 0;

    public final ArrayList animations = new ArrayList<>();

    public final ArrayList candidateList = new ArrayList<>();

    public final ArrayList fadePool = new ArrayList<>();

    /**
     * Reused output point, for example for findFreeNeighbor, so no Point is allocated per call.
     */
    public final Util$Point scratchPoint = new Util$Point();

    public final Util$Point scratchPoint2 = new Util$Point();

    public final Util$Point scratchPoint3 = new Util$Point();

    /**
     * Runs one step of the current action and schedules the next step through resetTimer.
     * game.exitMapX selects the action and game.exitMapY holds the step (0 to 3, plus 4, 5 and 10,
     * which are only set here). A branch that returns has picked its own next step. Falling
     * through to the end finishes the action.
     */
    public final void processTurn() {
        final int phase = game.exitMapY;
        if (phase == 0) {
            final int action = game.exitMapX;
            if (action == 16) { // talk to an NPC
                final Actor actor = (Actor) game.anchorObject;
                // With a selection active the NPC gives only a fixed reply. It is the help line
                // for 1001/1000 actors when the biome has no exit and it is not the listed rescue
                // case, otherwise "...". The turn then ends.
                if (game.hasSelected) {
                    String s = "...";
                    if (CommonUtils.equalsAny(actor.actionId, 1001, 1000)) {
                        final CellBiome biome = game.biome;
                        if (!biome.hasExit && (!biome.rescueEgypt || actor.sprite.kind != 639)) {
                            s = context.getString(R.string.npc_speech_help);
                        }
                    }
                    view.showNpcSpeech(actor.sprite, s, 0, false, null, false, null, null, null);
                    endTurn(true, false);
                    return;
                }
                String speech = null;
                int resId = 0, item = 0;
                boolean waiting = false, needsItem = false, stepDone = false;
                Dialog2 questInfo = null;
                Quest toComplete = null, friendQuest = null;
                switch (actor.actionId) {
                    case 1002:
                        resId = actor.getBreed().dialogRes;
                        waiting = true;
                        break;
                    case 1003:
                        resId = actor.getBreed().dialogRes;
                        item = actor.getItemId();
                        break;
                    case 1007:
                        // Moves the NPC on to 1008, so the next talk asks for the breed's gift
                        // item.
                        actor.actionId = 1008;
                        resId = actor.getBreed().dialogRes;
                        waiting = true;
                        break;
                    case 1008:
                        item = actor.getBreed().giftItem;
                        // The gift item is used up before item is switched to the actor's own
                        // item. That switch makes the portrait show the reward rather than the
                        // payment.
                        if (item != 0 && game.player.inventory.hasItem(item)) {
                            useConsumable(item, false, true);
                            item = actor.getItemId();
                            resId = R.string.great_deal;
                        } else {
                            needsItem = true;
                            resId = R.string.you_dont_have_what_i_need;
                        }
                        waiting = needsItem;
                        break;
                    case 1009:
                        // Moves the NPC on to 1010, so later talks give the hint from
                        // findTargetCode.
                        actor.actionId = 1010;
                        resId = R.string.bot_advice_intro;
                        waiting = true;
                        break;
                    case 1010: {
                        final int level = BoardState.instance.findTargetCode();
                        // findTargetCode returns a level index when >= 0, or -2, -3 or -4 for the
                        // three advice lines. Any other negative value gets the no-information
                        // line.
                        if (level >= 0) {
                            speech = context.getString(R.string.something_interesting_on_level_s)
                                    .replace("%s", GameTables.levelName(level, 0));
                        } else if (level == -2) {
                            resId = R.string.keep_developing_guild;
                        } else if (level == -3) {
                            resId = R.string.keep_completing_quests;
                        } else if (level == -4) {
                            resId = R.string.keep_exploring_dungeon;
                        } else {
                            resId = R.string.i_dont_have_information;
                        }
                        waiting = true;
                        break;
                    }
                    case 1004:
                        item = actor.getItemId();
                        resId = R.string.you_caught_me;
                        break;
                    case 1001:
                        if (actor.getBreed().dialogRes != 0) {
                            resId = actor.getBreed().dialogRes;
                        } else {
                            final CellBiome biome = game.biome;
                            if (biome.rescueEgypt) {
                                resId = R.string.npc_rescue_egypt;
                            } else if (biome.hasExit) {
                                resId = R.string.where_is_exit;
                            } else {
                                resId = biome.isForest ? R.string.npc_speech_thanks_forest : R.string.npc_speech_thanks;
                            }
                        }
                        item = actor.getItemId();
                        break;
                    case 1005:
                    case 1006:
                        waiting = true;
                        break;
                    case 1000:
                        resId = R.string.succubus_speech;
                        break;
                    default:
                        // Action ids 1 to 999 are quest ids looked up in BoardState. Ids with no
                        // quest get no text, so they fall into the fallback speech below.
                        if (actor.actionId > 0 && actor.actionId <= 999) {
                            final BoardState state = BoardState.instance;
                            final Quest quest = state.getUnitById(actor.actionId);
                            if (quest != null) {
                                int requiredItem = 0;
                                if (quest.isAvailable(0, game.playerId)) {
                                    if (quest.hasLinked) {
                                        // A quest with a dialog script takes over the whole
                                        // conversation, so this method returns without scheduling
                                        // a step.
                                        if (quest.dialogScript != null) {
                                            startQuestDialog(0, actor, quest, false);
                                            return;
                                        }
                                        final QuestCondition qc = quest.findCondition(game.playerId);
                                        if (qc != null) {
                                            boolean accepted = true;
                                            // The required item is consumed up front when present.
                                            // Otherwise the condition is refused and the NPC
                                            // waits, naming the item.
                                            if (qc.requiredItem != 0) {
                                                if (game.player.inventory.hasItem(qc.requiredItem)) {
                                                    useConsumable(qc.requiredItem, false, true);
                                                } else {
                                                    requiredItem = qc.requiredItem;
                                                    accepted = false;
                                                    needsItem = true;
                                                    waiting = true;
                                                    resId = R.string.you_dont_have_what_i_need;
                                                }
                                            }
                                            if (accepted) {
                                                resId = actor.getBreed().dialogRes;
                                            }
                                            // The step is saved right after completion. When the
                                            // quest depends on this condition, only the step is
                                            // reported; otherwise the whole quest may complete
                                            // here.
                                            if (accepted && qc.completesStep && qc.itemIndex != -1) {
                                                quest.completeStep(qc.itemIndex);
                                                state.saveState();
                                                if (quest.dependsOn(qc)) {
                                                    stepDone = true;
                                                    toComplete = quest;
                                                } else if (quest.isComplete(0L)) {
                                                    toComplete = quest;
                                                    questInfo = new Dialog2();
                                                    BoardState.completeQuest(questInfo, quest);
                                                    state.applyTurnEffects(questInfo, false);
                                                    Achievements.unlockSpecialPuzzles(new MenuBuilder(context));
                                                }
                                            }
                                        } else {
                                            waiting = true;
                                        }
                                    } else {
                                        boolean interact = false;
                                        // While the building state is below the last slot, only
                                        // the progress text is shown. The quest advances only from
                                        // the last slot onward.
                                        if (quest.slots != null && quest.getBuildingState() < quest.slots.length - 1) {
                                            resId = quest.progressDialog;
                                        } else { // ready to advance
                                            interact = true;
                                            if ((actor.getBreed().questTarget == 0 || actor.extra > 0) && quest.requiredItem != 0) {
                                                if (game.player.inventory.hasItem(quest.requiredItem)) {
                                                    useConsumable(quest.requiredItem, false, true);
                                                } else {
                                                    requiredItem = quest.requiredItem;
                                                    interact = false;
                                                    needsItem = true;
                                                    waiting = true;
                                                    resId = R.string.you_dont_have_what_i_need;
                                                }
                                            }
                                        }

                                        // With a quest target, an actor whose extra is above 0
                                        // finishes through its own speech callback. Otherwise the
                                        // quest stays blocked while a target of that kind with
                                        // actionId 1102 is still on the map.
                                        if (interact && actor.getBreed().questTarget != 0) {
                                            if (actor.extra > 0) {
                                                final int dialogRes = actor.getBreed().dialogRes;
                                                final String text = dialogRes != 0 ? context.getString(dialogRes) : "...";
                                                endTurn(true, false);
                                                resetTimer(500);
                                                allyTurn = true;
                                                view.showNpcSpeech(actor.sprite, text, 0, false, null, false, null, null,
                                                        new SpeechCallback(this, actor, 0));
                                                return;
                                            }
                                            // the quest target is still waiting on the map
                                            final ArrayList objects = game.objects;
                                            final int size = objects.size();
                                            for (int index = 0; index < size; index++) {
                                                final Actor target = (Actor) objects.get(index);
                                                if (target.sprite.kind == actor.getBreed().questTarget && target.actionId == 1102) {
                                                    interact = false;
                                                    waiting = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (interact) {
                                            final BoardState bs = BoardState.instance;
                                            toComplete = quest;
                                            questInfo = new Dialog2();
                                            BoardState.completeQuest(questInfo, toComplete);
                                            bs.applyTurnEffects(questInfo, false);
                                            Achievements.unlockSpecialPuzzles(new MenuBuilder(context));
                                            if (toComplete.nextQuestId != 0) {
                                                friendQuest = bs.getUnitById(toComplete.nextQuestId);
                                                // The follow-up quest is looked up by id and
                                                // refreshed right away. A nonzero nextQuestId is
                                                // expected to resolve to a quest.
                                                friendQuest.refresh();
                                            }

                                            callBlind(toComplete);
                                        }
                                    }
                                } else if (quest.isOffered(0, game.playerId, true)) {
                                    if (quest.dialogScript != null) {
                                        startQuestDialog(0, actor, quest, true);
                                        return;
                                    }
                                    toComplete = quest;
                                }

                                // When the NPC is waiting, the portrait shows the missing item;
                                // requiredItem is 0 when none is missing, so no portrait is shown.
                                // Otherwise it shows the actor's own item.
                                item = !waiting ? actor.getItemId() : requiredItem;
                            }
                        }
                        break;
                }

                // Only kinds 444 and 536 with actions 1002, 1005 or 1003, and only 5% of the time.
                // A second roll then picks the line: below 25, below 60, or the rest.
                if (CommonUtils.equalsAny(actor.sprite.kind, 444, 536)
                        && CommonUtils.equalsAny(actor.actionId, 1002, 1005, 1003)
                        && game.rng.nextInt(100) < 5) {
                    final int chance = game.rng.nextInt(100);
                    resId = chance < 25 ? R.string.function_goat
                            : chance < 60 ? R.string.chemical_g
                                    : R.string.equation_g;
                }

                // A resource id yields the speech. With no text, a waiting NPC says "..." instead.
                // If there is also no quest to complete, the fallback text is used and waiting is
                // forced, so the turn ends rather than advancing to phase 1.
                if (speech == null) {
                    speech = resId != 0 ? context.getString(resId) : null;
                    if (waiting && resId == 0) {
                        speech = "...";
                    } else if (resId == 0 && toComplete == null) {
                        speech = "Something wrong.";
                        waiting = true;
                    }
                }

                final Item2 item2 = item == 0 ? null : (Item2) BoardState.activeItemsById.get(item);
                int portrait = 0;
                if (item2 != null) {
                    portrait = needsItem && item2.isBlocked() ? R.drawable.ic_question : item2.sortOrder;
                }

                // A waiting NPC only talks and ends the turn. Phase 1, where the NPC leaves, is
                // never scheduled for it.
                if (waiting) {
                    view.showNpcSpeech(actor.sprite, speech, portrait, needsItem, null, false, null, null, null);
                    endTurn(true, false);
                    return;
                }
                // Non-waiting NPCs move on to phase 1. The callback passed to the speech view
                // carries the actor along.
                resetTimer(500);
                allyTurn = true;
                game.exitMapY = 1;
                view.showNpcSpeech(actor.sprite, speech, portrait, needsItem, toComplete, stepDone, questInfo, friendQuest,
                        new DispatchRunnable(7, this, actor, false));
                return;
            }
            if (action == 13) {
                final Occupant anchor = game.anchorObject;
                // First visit to one of these pots marks it 1008 and always shows the ingredient
                // request. Later visits skip the request when the player holds the biome's
                // ingredient, so the use can go ahead in phase 2.
                if (!anchor.done && CommonUtils.equalsAny(anchor.sprite.kind, 85, 86, 87)) {
                    boolean offer = true;
                    if (game.anchorObject.actionId == 1008) {
                        if (game.player.inventory.hasItem(game.biome.biomeId)) {
                            offer = false;
                        }
                    } else {
                        game.anchorObject.actionId = 1008;
                    }
                    if (offer) {
                        final int ingredient = game.biome.biomeId;
                        final int icon = ((Item2) BoardState.activeItemsById.get(ingredient)).sortOrder;
                        final String potSpeech = context.getString(R.string.cauldron_dlg);
                        view.showNpcSpeech(game.anchorObject.sprite, potSpeech, icon, true, null, false, null, null, null);
                        endTurn(true, false);
                        return;
                    }
                }
            }

            // Base delay is 150 ms for action 9 and 120 ms otherwise. For the listed actions it
            // scales with the Chebyshev distance from the actor to entryPoint. For example, action
            // 7 at distance 3 gives 120 * 3 = 360, which the 0.66 cut makes 237. Action 24 at
            // distance 2 gives 240.
            final int current = game.exitMapX;
            int delay = current == 9 ? 150 : 120;
            if (CommonUtils.equalsAny(current, 7, 8, 24, 10, 12, 20)) {
                final int dx = Math.abs(game.entryPoint.x - game.anchorCritter.position.x);
                final int distance = Math.max(dx, Math.abs(game.entryPoint.y - game.anchorCritter.position.y));
                delay *= distance;
                if (game.exitMapX == 7 && distance > 1) {
                    delay = (int) (delay * 0.66F);
                }
            }
            game.exitMapY = 1;
            game.exitOrientation = 0;
            resetTimer(delay);
            return;
        }
        if (phase == 1) {
            final int action = game.exitMapX;
            if (action == 16) { // NPC leaves after talking
                final Actor questor = (Actor) game.anchorObject;
                final int actionId = questor.actionId;
                Quest quest = null;
                boolean triggered = false;
                boolean rescued = false;
                boolean spawnHelper = false;
                if (actionId == 1000) {
                    spawnHelper = true;
                } else if (actionId == 1008 || actionId == 1004) {
                    triggered = true;
                    rescued = true;
                } else if (actionId == 1001) {
                    BoardState.instance.stats.rescuedCount++;
                    triggered = true;
                    rescued = true;
                } else if (actionId == 1003) {
                    triggered = true;
                } else if (actionId > 0 && actionId <= 999) {
                    quest = BoardState.instance.getUnitById(actionId);
                    triggered = quest != null;
                }

                if (triggered) {
                    triggerTileEffects(questor, rescued, true);
                }
                // Breeds with endsGame are not removed. Their actionId is zeroed and the action
                // ends after a 60 ms wait.
                if (questor.getBreed().endsGame) {
                    questor.actionId = 0;
                    endTurn(true, true);
                    resetTimer(60);
                    return;
                }
                // Read before removeObject. The spawned helper's bonusValue later uses it, with -1
                // standing in when it is 0.
                final int otherId = questor.getItemId();
                drawAttackEffect(game.anchorObject, null);
                game.removeObject(game.anchorObject, true);

                if (quest != null && quest.helperSpawns != null) {
                    // Removes every critter with id quest.id + 2000, one per pass. The loop ends
                    // only once findCritterById no longer finds one.
                    while (true) {
                        final Actor helper = game.findCritterById(quest.id + 2000);
                        if (helper == null) {
                            break;
                        }
                        drawAttackEffect(helper, null);
                        game.removeObject(helper, true);
                    }
                }

                final Actor friendly = game.findCritterById(1005);
                if (friendly != null) {
                    drawAttackEffect(friendly, null);
                    game.removeObject(friendly, true);
                }

                if (spawnHelper) {
                    final CellBiome biome = game.biome;
                    final int kind = biome.rescueEgypt ? 649 : biome.isForest ? 350 : 284;
                    // The anchor has already been removed from the map, but game.anchorObject is
                    // only nulled after its position is read for the spawn.
                    final Util$Point ap = game.anchorObject.position;
                    final int x = ap.x;
                    final int y = ap.y;
                    final Util$Point cp = game.anchorCritter.position;
                    final int dx = cp.x - x;
                    final int dy = cp.y - y;
                    (selectedUnit = game.spawnCritter(kind, x, y, 2, dx < 0 || dy < 0, true)).bonusValue = otherId != 0 ? otherId : -1;
                    game.anchorObject = null;

                    final Actor player = game.player;
                    player.mood = 7;
                    addIcon(R.drawable.itm_demoralized_fx, 0, player);

                    game.exitMapY = 4;
                    resetTimer(350);
                    return;
                }
                game.anchorObject = null;
                game.exitMapY = 5;
                resetTimer(350);
                return;
            } else if (action == 2) { // pay
                final int coins = game.player.getCoins();
                final int cost = game.anchorObject.getCount(game.playerGroup);
                // Payment happens only when the player has enough coins. Otherwise nothing is
                // charged and the action continues as usual.
                if (coins >= cost) {
                    game.player.spend(coins - cost);
                    BoardState.instance.stats.goldGained += cost;
                    game.anchorObject.consume();
                    spawnParticle(cost, -13590796, game.anchorObject);
                    if (!game.anchorObject.isUnit()) {
                        final Occupant anchor = game.anchorObject;
                        gainGold(anchor.sprite.level * 5, anchor, true);
                    }
                }
            } else if (action == 6) {
                spawnParticle(game.biome.particleCount, -10641, game.anchorObject);
                final Util$Point pos = game.anchorObject.position;
                // Cells index row-major as y * width + x. When the mask matches, phase 1 skips the
                // particle-only path and shows the target arrow.
                if (cells[pos.y * width + pos.x].matchesMask(3, 7, 4)) {
                    drawTargetArrow(true);
                    game.exitMapY = 2;
                    resetTimer(120);
                    return;
                }
            } else if (action == 18) {
                final Util$Point pos = game.entryPoint;
                drawTargetArrow(cells[pos.y * width + pos.x].matchesMask(9, 7, 1));
                game.exitMapY = 2;
                resetTimer(120);
                return;
            } else if (action == 10) { // summon
                // Only one summoned critter at a time. With one already present, the action ends
                // at once.
                if (game.playerCritter != null) {
                    endTurn(false, false);
                    return;
                }
                game.initMapStats(game);
                final Util$Point pos = game.entryPoint;
                game.playerCritter = selectedUnit = game.spawnCritter(199, pos.x, pos.y, 1, game.player.flipped, false);
                // A pending spawnHex is handed to the new critter as moves once, then cleared.
                if (game.spawnHex > 0) {
                    game.playerCritter.setMoves(game.spawnHex);
                    game.spawnHex = 0;
                }
                view.refreshItemTransparency();
                markSelected(game.playerCritter, true);

                game.exitMapY = 4;
                resetTimer(350);
                return;
            } else if (CommonUtils.equalsAny(action, 1, 7)) { // melee
                if (game.anchorObject.isUnit()) {
                    final Actor anchor = (Actor) game.anchorObject;
                    boolean handled = false;
                    // A dodge is possible only for breeds with flag 128, on plain action 1 with no
                    // mapInfo or scriptData. The unit must lack status 1024, not be webbed or mad,
                    // and have a count of 0 or less. The chance is 30% for heroes and 20%
                    // otherwise.
                    if (anchor.getBreed().hasFlag(128) && game.exitMapX == 1
                            && game.mapInfo == null && game.scriptData == null
                            && !anchor.hasStatus(1024) && anchor.webTurns <= 0 && anchor.madnessTurns <= 0
                            && anchor.getCount(game.playerGroup) <= 0
                            && game.rng.nextInt(100) < (anchor.isHero() ? 30 : 20)) {
                        // dodge to a free neighbouring cell
                        final Util$Point freeNeighbor = scratchPoint;
                        // Units with status 512 may dodge only into a cell that isOpen(false)
                        // accepts. After a successful move the unit keeps its old facing.
                        if (findFreeNeighbor(anchor.position, null, -1, freeNeighbor)
                                && (!anchor.hasStatus(512) || cells[freeNeighbor.y * width + freeNeighbor.x].isOpen(false))) {
                            final int dx = freeNeighbor.x - anchor.position.x, dy = freeNeighbor.y - anchor.position.y;
                            final boolean oldFlip = anchor.flipped;
                            if (useMove(anchor, dx, dy, -1, false) == 1) {
                                applyDamage(anchor, 1, false, 0);
                                anchor.flipped = oldFlip;
                                handled = true;
                            }
                        }
                    }

                    final FamiliarGroup group = anchor == game.player ? game.playerGroup
                            : game.mapperCritter != null && anchor == game.mapperCritter ? game.altGroup : null;
                    if (!handled) {
                        final int damage = applyAttack(game.exitMapX, game.anchorCritter, anchor, game.mapInfo, game.scriptData, 0);
                        if (game.exitMapX == 1) {
                            // Attackers with flag 8 heal half the damage dealt, at least 1. For
                            // example, 7 gives 3 and 1 gives 1.
                            if (game.anchorCritter.getBreed().hasFlag(8) && damage >= 1) {
                                healUnit(game.anchorCritter, Math.max(damage / 2, 1));
                            }

                            if (game.anchorCritter.getCount(game.playerGroup) <= 0) {
                                // The counterattack roll is 10% when the target has a group and
                                // 20% otherwise. A separate 10% stun of the attacker needs an
                                // owned group.
                                boolean countered = anchor.isVisible()
                                        && game.rng.nextInt(100) < (group != null ? 10 : 20)
                                        && applyAttack(17, anchor, game.anchorCritter, null, null, 0) > 0;
                                if (group != null && group.isOwned() && game.anchorCritter.getPower() > 0
                                        && !game.anchorCritter.getBreed().isFixed && game.rng.nextInt(100) < 10) {
                                    final Actor critter = game.anchorCritter;
                                    critter.setHealth(critter.health.current() - game.anchorCritter.getDamage());
                                    game.anchorCritter.addStatus(1024);
                                    addIcon(R.drawable.itm_stun_no_bk, 0, game.anchorCritter);
                                    countered = true;
                                }
                                if (countered) {
                                    drawMoveEffect(game.anchorCritter, anchor);
                                }
                            }
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(action, 8, 15, 9)) {
                if (game.exitMapX == 9) { // one target after another
                    // Action 9 hits one target per call. exitOrientation, reset to 0 in phase 0,
                    // is the index into targets, and phase 1 repeats every 150 ms until every
                    // target has been handled.
                    final Occupant target = (Occupant) game.targets.get(game.exitOrientation);
                    if (target.isUnit()) {
                        final Actor critter = (Actor) target;
                        applyAttack(game.exitMapX, game.anchorCritter, critter, game.mapInfo, game.scriptData, 0);
                        // Only for the player with at least two group members: a 50% chance per
                        // target of double damage plus stun.
                        if (game.anchorCritter == game.player && game.playerGroup.size() >= 2 && critter.getPower() > 0
                                && !critter.getBreed().isFixed && game.rng.nextInt(100) < 50) {
                            critter.setHealth(critter.health.current() - critter.getDamage() * 2);
                            critter.addStatus(1024);
                            addIcon(R.drawable.itm_stun_no_bk, 0, critter);
                        }
                    }
                    drawMoveEffect(target, game.anchorCritter);
                    if (++game.exitOrientation < game.targets.size()) {
                        game.exitMapY = 1;
                        resetTimer(150);
                        return;
                    }
                } else {
                    // With allyCount 3, each non-player, non-fixed kind 2 target still at count 0
                    // or less after the hit goes mad for 3 turns.
                    final boolean madness = game.exitMapX == 8 && game.scriptData.allyCount == 3;
                    int total = 0;
                    final ArrayList targets = game.targets;
                    final int size = targets.size();
                    for (int index = 0; index < size; index++) {
                        final Occupant occupant = (Occupant) targets.get(index);
                        if (occupant.getCount(game.playerGroup) <= 0 && occupant.isUnit()) {
                            final Actor critter = (Actor) occupant;
                            // Action 15 never hits the actor that used it.
                            if (game.exitMapX != 15 || critter != game.anchorCritter) {
                                total += applyAttack(game.exitMapX, game.anchorCritter, critter, game.mapInfo, game.scriptData, 0);
                                if (madness && critter.getPower() > 0 && critter != game.player && !critter.getBreed().isFixed
                                        && critter.kind == 2 && critter.getCount(game.playerGroup) <= 0) {
                                    critter.madnessTurns = 3;
                                    addIcon(R.drawable.itm_madness_fx, 0, critter);
                                }
                            }
                        }
                    }
                    if (game.exitMapX == 8 && game.scriptData.allyCount == 11) {
                        if (game.anchorCritter == game.player && total >= 1) {
                            // Recovery is half the total damage, clamped to 1..25. For example, 60
                            // gives 25 and 3 gives 1.
                            applyRecovery(CommonUtils.clampInt(total / 2, 1, 25), 0, 0, 0, false, 0, false, false);
                        }
                        final ArrayList hit = game.targets;
                        final int hitCount = hit.size();
                        for (int index = 0; index < hitCount; index++) {
                            final Occupant occupant = (Occupant) hit.get(index);
                            if (occupant.isUnit()) {
                                final Actor critter = (Actor) occupant;
                                if (critter.getPower() > 0) {
                                    applyBlindness(critter);
                                }
                            }
                        }
                    }
                    if (CommonUtils.equalsAny(game.exitMapX, 8, 15)) {
                        drawRangeHighlights();
                    }
                }
            } else if (action == 24) { // heal the wounded, weakest first
                final ArrayList<Actor> wounded = new ArrayList<>();
                final ArrayList targets = game.targets;
                final int size = targets.size();
                for (int index = 0; index < size; index++) {
                    final Occupant occupant = (Occupant) targets.get(index);
                    if (!occupant.isUnit() || occupant.getCount(game.playerGroup) <= 0) {
                        continue;
                    }
                    wounded.add((Actor) occupant);
                }
                if (!wounded.isEmpty()) {
                    int amount = 15;
                    // Heals lowest count first with a budget of 15. For example, counts 4 and 20:
                    // the 4 is consumed with a particle of 4, leaving 11. The 20 then gets
                    // setCharges(11) with a particle of 11, and the loop stops.
                    while (!wounded.isEmpty()) {
                        final int count = wounded.size();
                        Actor weakest = null;
                        int minCount = 0;
                        for (int index = 0; index < count; index++) {
                            final Actor candidate = wounded.get(index);
                            final int value = candidate.getCount(game.playerGroup);
                            // The comparison is >=, so on equal counts the earlier entry in
                            // targets stays the pick.
                            if (weakest != null && value >= minCount) {
                                continue;
                            }
                            weakest = candidate;
                            minCount = value;
                        }
                        int rest;
                        // An exact match (amount == minCount) consumes the unit and leaves rest at
                        // 0, so the loop stops without visiting the others.
                        if (amount >= minCount) {
                            rest = amount - minCount;
                            weakest.consume();
                            amount = minCount;
                        } else {
                            weakest.setCharges(amount);
                            rest = 0;
                        }
                        spawnParticle(amount, -13590796, weakest);
                        if (rest <= 0) {
                            break;
                        }
                        wounded.remove(weakest);
                        amount = rest;
                    }
                }
                drawRangeHighlights();
            } else if (CommonUtils.equalsAny(action, 11, 12)) { // web
                if (game.anchorObject.isUnit()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.getCount(game.playerGroup) <= 0) {
                        // Web lasts 4 turns for action 12 and 2 for action 11. Webbing the player
                        // changes its vision range, so that is recomputed.
                        critter.webTurns = game.exitMapX == 12 ? 4 : 2;
                        addIcon(R.drawable.itm_spider_web, 0, critter);
                        if (critter == game.player) {
                            updateVisionRange();
                        }
                    }
                }
            } else if (action == 20 && game.anchorObject.isUnit()) {
                final Actor critter = (Actor) game.anchorObject;
                if (critter.isHero() && critter.getCount(game.playerGroup) <= 0 && removeUnit(critter)) {
                    critter.addStatus(2048);
                    addIcon(0, 2048, critter);
                }
            }
            final Occupant anchor = game.anchorObject;
            if (anchor != null) {
                final int current = game.exitMapX;
                // These actions draw their own effects or none, so the shared move effect is
                // skipped for them.
                if (current != 8 && current != 24 && current != 15 && current != 9 && current != 3 && current != 21
                        && current != 4 && current != 13) {
                    drawMoveEffect(anchor, game.anchorCritter);
                }
            }
            game.exitMapY = 2;
            resetTimer(120);
            return;
        }
        if (phase == 2) {
            final int action = game.exitMapX;
            if (action == 2) {
                if (CommonUtils.equalsAny(game.anchorObject.sprite.kind, 27, 30)) {
                    final Occupant anchor = game.anchorObject;
                    if (anchor.sprite.kind == 30) {
                        final Util$Point pos = anchor.position;
                        final Cell2 cell = cells[pos.y * width + pos.x];
                        // Sets both bits 0x20 and 0x40 of the cell flags.
                        cell.flags = (byte) ((byte) (cell.flags & ~0x60) | 0x60);
                    }
                    game.removeObject(anchor, false);
                } else {
                    final Occupant anchor = game.anchorObject;
                    final int kind = anchor.sprite.kind;
                    if (kind == 39) {
                        anchor.done = true;
                    } else {
                        if (CommonUtils.equalsAny(kind, 21, 37)) {
                            // Kinds 21 and 37 first try the attack path as action 3. The monster
                            // path runs only if the attack path did not take over.
                            game.exitMapX = 3;
                            if (runAttackAction(true)) {
                                return;
                            }
                        }
                        if (runMonsterAction(true)) {
                            return;
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(action, 4, 19)) {
                if (runMonsterAction(false)) {
                    return;
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 3, 5)) {
                if (runAttackAction(false)) {
                    return;
                }
            } else if (game.exitMapX == 21) { // tame
                if (game.anchorCritter == game.player && game.anchorObject.isUnit()) {
                    final Actor critter = (Actor) game.anchorObject;
                    // At most four pets. The ordinal is read before the add, so useItem gets 230
                    // plus the new pet's index.
                    if (critter.isHero() && game.player.pets.size() < 4 && !critter.done) {
                        final int petOrdinal = game.player.pets.size();
                        final ObjectState pet = createPet(critter);
                        game.player.pets.add(pet);
                        useItem(petOrdinal + 230);
                        view.rebuildBars();

                        final ObjectKind kind = (CreatureKind) critter.sprite;
                        final ActorStats stats = critter.stats;
                        final int bonus = stats.index;
                        final int level = kind.level;
                        // Gold is level * 5 up to level 4 and level * 4 above, plus the stats
                        // index. For example, level 3 with index 2 gives 17, and level 6 with
                        // index 0 gives 24.
                        gainGold(level * (level <= 4 ? 5 : 4) + bonus, critter, true);
                        registerPlacement(pet);
                        UApp.app.trackEvent("gu_pet_caught_" + pet.rank, false);
                        critter.done = true;
                        critter.setMoves(0);

                        pendingDelay = 1300;
                        animating = true;
                        game.exitMapY = 3;
                        resetTimer(400);
                        return;
                    }
                }
            } else if (game.exitMapX == 6) {
                final Util$Point pos = game.anchorObject.position;
                final Cell2 cell = cells[pos.y * width + pos.x];
                // Decided before the flag change and the removal below. A sinking cell ends the
                // sequence first, then moves the mover onto entryPoint.
                final boolean sink = cell.type == 3 && CommonUtils.equalsAny(cell.flags & 7, 3, 4);
                cell.flags |= 0x20;
                game.removeObject(game.anchorObject, false);
                if (sink) {
                    final Actor mover = game.anchorCritter;
                    final boolean isPlayer = mover == game.player;
                    final int dx = game.entryPoint.x - mover.position.x, dy = game.entryPoint.y - mover.position.y;

                    endTurn(true, true);
                    useMove(mover, dx, dy, 0, isPlayer);
                    return;
                }
            } else if (game.exitMapX == 18) {
                final Util$Point pos = game.entryPoint;
                final Cell2 cell = cells[pos.y * width + pos.x];
                final boolean crossing = game.anchorCritter == game.player && CommonUtils.equalsAny(cell.type, 8, 9);
                if (crossing || cell.type == 10) {
                    final byte flags = cell.flags;
                    // Bit 0x20 makes this a one-time trigger per cell. The sequence ends before
                    // the move so the move runs on its own.
                    if ((flags & 0x20) == 0) {
                        cell.flags = (byte) (flags | 0x20);
                        final Actor mover = game.anchorCritter;
                        final int dx = game.entryPoint.x - mover.position.x, dy = game.entryPoint.y - mover.position.y;

                        endTurn(true, true);
                        useMove(mover, dx, dy, 0, crossing);
                        if (cell.type == 9 && (cell.flags & 0x10) != 0) {
                            cell.setFlags((byte) 1, (byte) 18);
                        }
                        return;
                    }
                }
            } else if (game.exitMapX == 13) { // use an object
                final Occupant anchor = game.anchorObject;
                if (!anchor.done) {
                    final int kind = anchor.sprite.kind;
                    if (kind == 32) {
                        anchor.done = true;
                        final int linkId = anchor.actionId;
                        if (linkId == 1201) {
                            // Flipped objects open the cells left and right, the others the cells
                            // above and below, by clearing bit 0x80.
                            final int step = anchor.flipped ? 1 : width;
                            final int index = anchor.position.y * width + anchor.position.x;
                            if (cells[index + step].isOpen(true)) {
                                cells[index + step].flags &= 0x7f;
                            }
                            if (cells[index - step].isOpen(true)) {
                                cells[index - step].flags &= 0x7f;
                            }
                            gainGold(40, game.anchorObject, true);
                            game.timer = game.elevation - game.countActiveObjects();
                        } else {
                            final Occupant linked = game.findObject(33, linkId);
                            if (linked != null) {
                                final Util$Point pos = linked.position;
                                cells[pos.y * width + pos.x].flags |= 0x20;
                                game.removeObject(linked, false);
                            }
                        }
                    } else if (CommonUtils.equalsAny(kind, 38, 39)) {
                        game.anchorObject.done = true;
                    } else {
                        final Occupant used = game.anchorObject;
                        final int usedKind = used.sprite.kind;
                        if (usedKind == 48) {
                            used.done = true;
                            applyRecovery(0, 10, 0, 0, false, 0, false, false);
                        } else if (usedKind == 58) {
                            used.done = true;
                            applyRecovery(0, 0, 7, 0, false, 0, false, false);
                        } else if (usedKind == 95) {
                            used.done = true;
                            game.player.effectLevel = 100;
                            applyRecovery(0, 10, 0, 0, false, 0, false, false);
                            refreshLighting();
                        } else if (CommonUtils.equalsAny(usedKind, 85, 86, 87)) {
                            // Pots are usable only after the request marked them 1008. Without the
                            // ingredient the turn simply ends.
                            if (game.anchorObject.actionId == 1008) {
                                if (!game.player.inventory.hasItem(game.biome.biomeId)) {
                                    endTurn(true, false);
                                    return;
                                }
                                useConsumable(game.biome.biomeId, false, true);
                                final Occupant pot = game.anchorObject;
                                pot.done = true;
                                // Pots 85 and 86 also hit the user through applyAttack before
                                // their recovery. Pot 87 only restores.
                                if (CommonUtils.equalsAny(pot.sprite.kind, 85, 86)) {
                                    applyAttack(22, null, game.anchorCritter, null, null, 0);
                                }
                                final int potKind = game.anchorObject.sprite.kind;
                                if (potKind == 85) {
                                    applyRecovery(0, 20, 0, 128, false, 0, false, false);
                                    drawAttackEffect(game.anchorCritter, null);
                                } else if (potKind == 86) {
                                    applyRecovery(0, 0, 0, 1, false, 0, false, false);
                                } else if (potKind == 87) {
                                    applyRecovery(0, 0, 30, 0, false, 0, false, false);
                                }
                                drawMoveEffect(game.anchorCritter, game.anchorObject);
                            }
                        }
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 1, 7)) {
                if (game.anchorObject.isUnit()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.isAlive()) {
                        final Actor attacker = game.anchorCritter;
                        final int kind = attacker.kind;
                        // Trap results apply only to kind 2 targets hit by a kind 1 attacker or by
                        // a mad kind 2 attacker.
                        if ((kind == 1 || kind == 2 && attacker.madnessTurns > 0) && critter.kind == 2) {
                            handleTrapResult(critter, true);
                        }
                        // A locked-cell hit records the critter as lastCritter. Phase 3 then hands
                        // it to followUpUnit instead of refreshing it.
                        if (checkLockedCell(critter)) {
                            game.lastCritter = critter;
                        }
                        game.exitMapY = 3;
                        resetTimer(350);
                        return;
                    }
                    // A dead target may open a group choice. Step 10 then runs instead of step 3.
                    selectGroup(critter);
                    if (selectedGroup != null) {
                        game.exitMapY = 10;
                        resetTimer(350);
                        return;
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 8, 15, 9)) {
                // Cleared before the loop so the calls inside can raise them. The view is then
                // refreshed at most once for all targets.
                barsDirty = false;
                itemsDirty = false;
                int index = 0;
                // The list shrinks during the loop. After a remove, index is not advanced, so the
                // element shifted into this slot is examined next.
                while (index < game.targets.size()) {
                    final Occupant occupant = (Occupant) game.targets.get(index);
                    if (occupant.isUnit()) {
                        final Actor critter = (Actor) occupant;
                        if (!critter.isAlive()) {
                            game.targets.remove(index);
                            selectGroup(critter);
                            continue;
                        }
                        if (game.exitMapX != 15 || critter != game.anchorCritter) {
                            final Actor attacker = game.anchorCritter;
                            final int kind = attacker.kind;
                            if ((kind == 1 || kind == 2 && attacker.madnessTurns > 0) && critter.kind == 2) {
                                handleTrapResult(critter, false);
                            }
                        }
                        if (game.exitMapX != 15 && game.lastCritter == null && checkLockedCell(critter)) {
                            game.lastCritter = critter;
                        }
                    } else if (!occupant.sprite.isRemovable()) {
                        game.targets.remove(index);
                        continue;
                    }
                    index++;
                }
                if (itemsDirty) {
                    view.refreshItems(true);
                }
                if (barsDirty) {
                    view.rebuildBars();
                }
                if (CommonUtils.equalsAny(game.exitMapX, 8, 15)) {
                    if (game.exitMapX != 8 || game.scriptData.allyCount != 11) {
                        final Item2 script = game.scriptData;
                        final int type = script != null ? script.allyCount : 0;
                        final int[] kinds = GameTables.kinds;
                        // Script types 4 and 10 mark a 5x5 square around entryPoint, all others
                        // 3x3. Cells outside the board are skipped.
                        final int radius = CommonUtils.equalsAny(type, 4, 10) ? 2 : 1;
                        // mark the affected cells around the target point
                        for (int y = game.entryPoint.y - radius; y <= game.entryPoint.y + radius; y++) {
                            for (int x = game.entryPoint.x - radius; x <= game.entryPoint.x + radius; x++) {
                                if (x >= 0 && y >= 0 && x < width && y < height) {
                                    final Cell2 cell = cells[width * y + x];
                                    if (cell.type == 10) {
                                        final byte flags = cell.flags;
                                        if ((flags & 0x20) == 0) {
                                            cell.flags = (byte) (flags | 0x20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Step 3 runs only while targets survive the pruning above.
                if (!game.targets.isEmpty()) {
                    game.exitMapY = 3;
                    resetTimer(350);
                    return;
                }
                if (selectedGroup != null) {
                    game.exitMapY = 10;
                    resetTimer(350);
                    return;
                }
            }
        } else if (phase == 3) {
            if (CommonUtils.equalsAny(game.exitMapX, 3, 5)) {
                game.removeObject(game.anchorObject, false);
            } else if (game.exitMapX == 21) {
                if (game.anchorObject.isUnit()) {
                    refreshUnit((Actor) game.anchorObject);
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 1, 7)) {
                if (game.anchorObject.isUnit()) {
                    final Actor critter = (Actor) game.anchorObject;
                    if (critter.isAlive() && critter != game.lastCritter) {
                        refreshUnit(critter);
                    }
                }
            } else if (CommonUtils.equalsAny(game.exitMapX, 8, 15, 9)) {
                final ArrayList targets = game.targets;
                final int size = targets.size();
                for (int index = 0; index < size; index++) {
                    final Occupant occupant = (Occupant) targets.get(index);
                    if (occupant.isUnit()) {
                        final Actor critter = (Actor) occupant;
                        if (critter.isAlive() && critter != game.lastCritter) {
                            refreshUnit(critter);
                        }
                        continue;
                    }
                    if (occupant.sprite.isRemovable()) {
                        game.removeObject(occupant, false);
                    }
                }
            }
            // A recorded lastCritter ends the action without the usual delay and passes control to
            // followUpUnit.
            final Actor last = game.lastCritter;
            if (last != null) {
                endTurn(false, false);
                followUpUnit(last);
                return;
            }
        }
        endTurn(true, true);
        // Reached whenever a phase sets no follow-up step. The sequence ends and the next turn
        // waits 1000 ms while the player lives, or 60 ms once the player is dead.
        resetTimer(game.player.isAlive() ? 1000 : 60);
    }

    public final boolean hasTileFlag(int index) {
        // Tests bit 0x1000 of the kind at index. The index uses the same y * width + x layout as
        // cells.
        return (cellKinds[index] & 0x1000) != 0;
    }

}
