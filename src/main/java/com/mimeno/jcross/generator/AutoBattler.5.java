/*
 * Draws one board tile or creature per call and resolves the player's action on a target tile,
 * keeping the per-frame animation state in fields shared by both. resolveTargetAction picks the
 * next action code and timer, and may set focusPiece to a newly spawned creature. drawEntityAt
 * later reads that field, with the action code, scenario and progress, to shift, scale, tilt or
 * fade a sprite. drawEntityAt picks the sprite, computes the offset and scale through a chain of
 * labelled blocks, draws through the RenderCanvas listener, and then queues status icons and
 * effects. The Util.Point fields are scratch storage overwritten on every drawEntityAt call.
 */
package com.mimeno.jcross.generator;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoBattler {
    static final EffectQueue.Style[] styles;
    static final EffectQueue.Style indicatorSprites;
    static final EffectQueue.Style defaultStyle;
    private static GameModel.BoardState.MoveRecord animationCache;
    boolean animating;
    int moveCounter;
    int cursorIndex;
    GameModel.Creature currentMob;
    GameModel.Creature focusPiece;
    ArrayList chainedUnits;
    int stateMode;
    GameModel.Tile selectedTile;
    long animTick;
    int elapsed;
    private boolean suspended;
    int cooldown;
    float progress;
    private int dialogCode;
    private int counter;
    int candidateCount2;
    boolean trapsIndifferent;
    boolean autoMode;
    public GameModel.BoardState puzzle;
    private RenderCanvas listener;
    float zoom;
    private int width;
    private short[] cellCache;
    private boolean animating2;
    private boolean finished;
    boolean dirty;
    GameModel.Tile cursor;
    GameModel.Tile current;

    /**
     * A timed highlight on a tile. drawHighlighted compares x with a sprite id and y with a value,
     * and treats age as running from 0 to 400.
     */
    static class Effect {
        int age;
        GameModel.Tile owner;
        int x;
        int y;

        public Effect(GameModel.Tile owner, int x, int y) {
            this.owner = owner;
            this.x = x;
            this.y = y;
        }
    }
    /**
     * Kinds of status icon passed to queueEffect by drawEntityAt.
     */
    enum ActionKind {
        ICO,
        ICO_BIG,
        BUFFS,
        REQUIRE_MP,
        REQUIRE_EP,
        CRITTER_HP,
        TAMEABLE
    }

    // resolves the player's action on the target tile: claims its value, spawns a creature
    // from it or removes it, then schedules the next step
    private boolean resolveTargetAction(boolean fromPlayer) {
        // Returns false only when the target is removed on use; that path sets no action and no
        // timer. Every other path sets an action code and starts a timer.
        GameModel.BoardState state = puzzle;
        GameModel.Creature actor = state.clue;
        GameModel.Player player = state.goal;
        if (actor == player) {
            int targetKind = state.proc.definition.kind;
            // For target kinds 3 and 26, a roll of 0 to 19 out of 0 to 99 (20 in 100) skips normal
            // use and jumps to the spawn branch. Any other kind always goes on to the bonus test.
            if (targetKind != 3 && targetKind != 26 || state.rng.nextInt(100) >= 20) {
                // With bonus enabled, a kind-2 target also goes to the spawn branch on a roll
                // below 8, so 8 in 100.
                if (!puzzle.template.bonusEnabled || puzzle.proc.definition.kind != 2 || puzzle.rng.nextInt(100) >= 8) {
                    GameModel.Tile target = puzzle.proc;
                    GameModel.TileDef def = target.definition;
                    // A tile that is neither collectable nor usable only advances to action 3. The
                    // timer is 300 in scenario 3 and 350 otherwise.
                    if (!def.collectable && !def.usable) {
                        puzzle.action = 3;
                        setTimer(puzzle.scenario == 3 ? 300 : 350);
                        return true;
                    }
                    // A claim value of zero grants nothing and leaves the tile unlocked. It is
                    // still subject to the removeOnUse test below.
                    int value = target.claimValue();
                    if (value != 0) {
                        grantItem(value, 1);
                        GameModel.Tile claimed = puzzle.proc;
                        claimed.isLocked = true;
                        if (!claimed.definition.silent) {
                            addFloatingText(claimed, value, fromPlayer, false);
                        }
                        // Kind-7 tiles also apply a delta of 8 in the second slot once their value
                        // has been granted.
                        if (puzzle.proc.definition.kind == 7) {
                            applyDelta(0, 8, 0, 0, 0, false, false);
                        }
                    }
                    GameModel.Tile used = puzzle.proc;
                    if (used.definition.removeOnUse) {
                        puzzle.removeTile(used);
                        return false;
                    }
                    puzzle.action = 3;
                    setTimer(puzzle.scenario == 3 ? 300 : 350);
                    return true;
                }
            }
            // The tile is removed first but still read through puzzle.proc to find its kind and
            // position. proc is cleared only after the spawn.
            puzzle.removeTile(puzzle.proc);
            GameModel.Tile source = puzzle.proc;
            int sourceKind = source.definition.kind;
            // Spawn mapping: kind 2 gives 286, kind 3 gives 275, and anything else (kind 26 here)
            // gives 214.
            int spawnKind = sourceKind == 2 ? 286 : sourceKind == 3 ? 275 : 214;
            Util.Point from = source.position;
            int fromX = from.x;
            int fromY = from.y;
            Util.Point to = puzzle.clue.position;
            // The spawned creature faces from the removed tile toward the acting creature. It is
            // kept in focusPiece so drawEntityAt gives it the hop animation.
            focusPiece = puzzle.spawnCreature(spawnKind, fromX, fromY, GameModel.Tile.directionOf(to.x - fromX, to.y - fromY), 2);
            puzzle.proc = null;
            puzzle.action = 4;
            setTimer(350);
            return true;
        }
        // When the acting creature is not the player, nothing is claimed and the turn moves
        // straight to action 3.
        puzzle.action = 3;
        setTimer(puzzle.scenario == 3 ? 300 : 350);
        return true;
    }

    // scales a screen direction to unit length in the 64x32 cell metric
    private void normalize(Util.Point point) {
        int dx = point.x;
        // A zero vector is returned unchanged, since its length of 0 would make the scale
        // infinite.
        if (dx == 0 && point.y == 0) {
            return;
        }
        float n1 = dx / 64.0F;
        float n2 = point.y / 32.0F;
        // Example: (64, 32) gives n1 = 1 and n2 = 1 and scale ≈ 0.707, so the result is (45, 22)
        // after truncation toward zero.
        float scale = 1.0F / (float) Math.sqrt(n1 * n1 + n2 * n2);
        point.x = (int) ((scale * n1) * 64.0F);
        point.y = (int) ((scale * n2) * 32.0F);
    }
    private final EffectQueue effectQueue = new EffectQueue();
    /**
     * Its offset drives tint-1 effects in drawEntityAt. effectState drives tint-2 effects.
     */
    private EffectQueue.ShadowState fromEffect = new EffectQueue.ShadowState();
    private EffectQueue.ShadowState effectState = new EffectQueue.ShadowState();
    private ArrayList queuedEffects = new ArrayList<>();
    /**
     * Effect entries that drawHighlighted searches for the tile being drawn.
     */
    private ArrayList highlights = new ArrayList<>();
    /**
     * canActivate and the anchor fields are set together in drawEntityAt whenever the actor's aim
     * line is drawn.
     */
    private boolean canActivate = false;
    private int anchorA = 0;
    private int flashCount = 0;
    private int anchorC = 0;
    private int anchorD = 0;
    /**
     * Grid offset from the acting creature to its aim target, rewritten each time the actor is
     * drawn.
     */
    private Util.Point aimPoint = new Util.Point();
    private void drawHighlighted(GameModel.Tile tile, int spriteId, int value, int x, int y, int size) {
        // a highlighted tile is drawn enlarged around its centre, shrinking back as the highlight ages
        if (!highlights.isEmpty()) {
            Iterator iter = highlights.iterator();
            while (iter.hasNext()) {
                Effect effect = (Effect) iter.next();
                // Only the first matching effect is used. A value of 0 never matches on y.
                if (effect.owner == tile && (effect.x == spriteId || (value != 0 && effect.y == value))) {
                    // Example: age 0 gives swell = 0.5·size, so the sprite is drawn at 2·size. Age
                    // 200 gives 1.5·size, and age 400 gives the normal size. The origin moves back
                    // by swell so the sprite stays centred.
                    float fade = (1.0F - effect.age / 400.0F) * 0.5F;
                    float swell = fade * size;
                    float drawSize = size + 2.0F * swell;
                    listener.drawGlow(spriteId, x - swell, y - swell, drawSize, drawSize);
                    return;
                }
            }
        }
        listener.drawGlow(spriteId, x, y, size, size);
    }
    // shows a contextual hint the first few times a webbed trap image is on screen
    private void showWebHint() {
        // The preference counts how many times the hint has been shown. Stored values 0, 1 and 2
        // each show it once and increment, and from 3 on nothing happens.
        int shownCount = UApp.instance.getIntPref("DNG_HINT_WEBBED", 0);
        if (shownCount < 3) {
            UApp.instance.putIntPref("DNG_HINT_WEBBED", shownCount + 1);
            listener.clearScreen();
        }
    }
    /**
     * centerPoint and cellTopLeft are passed to listener.drawLine and their fields are read right
     * afterwards.
     */
    Util.Point cellTopLeft = new Util.Point();
    Util.Point centerPoint = new Util.Point();
    Util.Point scratchPoint = new Util.Point();
    Util.Point tempPoint = new Util.Point();
    Util.Point delta = new Util.Point();
    /**
     * Draws one tile at screen position (x, y). It works out the sprite, offset, scale, tilt and
     * alpha, then queues its status icons and effects.
     */
    private void drawEntityAt(GameModel.Tile tile, int x, int y) {
        boolean isStatic = tile.isStatic();
        int estatus;
        // A locked tile with nonzero speed uses speed as its fallback sprite. Otherwise level is
        // used, for example level for every unlocked tile.
        if (!tile.isLocked || (estatus = tile.definition.speed) == 0) {
            estatus = tile.definition.level;
        }
        GameModel.TileDef def = tile.definition;
        int estyle = def.offsetX;
        // the alternate sprite is used only while the player stands within reach of the tile,
        // or while the tile's cell matches the selected cell code
        chooseSprite: {
            if (estyle != 0) {
                Util.Point goalPos = puzzle.goal.position;
                int goalX = goalPos.x;
                Util.Point pos = tile.position;
                int tileX = pos.x;
                if (goalX >= tileX) {
                    int goalY = goalPos.y;
                    int tileY = pos.y;
                    if (goalY <= tileY) {
                        int reach = def.offsetY;
                        // The player must be right of the tile by at most reach and above it by at
                        // most reach. Example: tile (10, 10) with reach 2 accepts goal (11, 9) but
                        // rejects (9, 10).
                        if (goalX <= tileX + reach && goalY >= tileY - reach) {
                            break chooseSprite;
                        }
                    }
                }
                // For seeded tiles with a selection, the alternate sprite stays only if the cell
                // flag at y·width + x equals dialogCode, or equals a nonzero counter.
                if (!def.seeded || !puzzle.hasSelection) {
                    estyle = estatus;
                } else {
                    short[] cells = puzzle.cellFlags;
                    int index = pos.y * width + tileX;
                    if (dialogCode != cells[index]) {
                        if (counter == 0 || counter != cells[index]) {
                            estyle = estatus;
                        }
                    }
                }
            } else {
                estyle = estatus;
            }
        }
        float estrength = def.alpha;
        // Faint tiles are lifted. Example: alpha 0.5 raises the sprite by 8 pixels, and alpha 0.95
        // or more is not moved.
        if (estrength < 0.95F) {
            y -= (int) ((1.0F - estrength) * 16.0F);
        }
        if (tile == cursor || tile == current) {
            scratchPoint.x = x;
            scratchPoint.y = y;
            // The current tile takes the negated offset while animating, so it moves opposite to
            // the cursor.
            if (tile == current && animating) {
                applyOffset(scratchPoint, -moveCounter, -cursorIndex);
            } else {
                applyOffset(scratchPoint, moveCounter, cursorIndex);
            }
            x = scratchPoint.x;
            y = scratchPoint.y;
        }
        GameModel.Tile actor = puzzle.clue;
        float energy;
        int tilted;
        boolean tiltForward;
        int shrinking;
        int drawX;
        int drawY;
        // Leaving unscaled sets tilted, tiltForward and shrinking to 0. Leaving plain keeps tilted
        // and tiltForward and zeroes shrinking. Leaving resolved keeps all three.
        resolved: {
            plain: {
                unscaled: {
                    if (actor != null) {
                        if (tile == actor) {
                            int action = puzzle.action;
                            // The actor lunges only in actions 1 and 2, and never in scenarios 15
                            // or 16.
                            if (action == 1 || action == 2) {
                                int scenario = puzzle.scenario;
                                if (scenario != 15 && scenario != 16) {
                                    if (scenario == 9) {
                                        ArrayList history = puzzle.history;
                                        // Scenario 9 aims at the history entry for the current
                                        // step, clamped to the last entry.
                                        GameModel.Tile backHit = (GameModel.Tile) history.get(Math.min(puzzle.step, history.size() - 1));
                                        Util.Point hitPos = backHit.position;
                                        Util.Point actorPos = puzzle.clue.position;
                                        aimPoint.x = hitPos.x - actorPos.x;
                                        aimPoint.y = hitPos.y - actorPos.y;
                                    } else {
                                        Util.Point breaker = puzzle.breakerA;
                                        Util.Point actorPos = actor.position;
                                        aimPoint.x = breaker.x - actorPos.x;
                                        aimPoint.y = breaker.y - actorPos.y;
                                    }
                                    toScreenChecked(aimPoint.x, aimPoint.y, scratchPoint, false);
                                    // The aim line and anchors are skipped in scenarios 3, 21, 4
                                    // and 13. They are also skipped for action 2 in scenarios 7,
                                    // 8, 12 and 20.
                                    if (!Util.isOneOf4(puzzle.scenario, 3, 21, 4, 13)) {
                                        if (puzzle.action != 2 || !Util.isOneOf4(puzzle.scenario, 7, 8, 12, 20)) {
                                            anchorC = scratchPoint.x;
                                            anchorD = scratchPoint.y;
                                            listener.drawLine(estyle, tile.definition.scale, centerPoint, cellTopLeft);
                                            anchorA = x;
                                            flashCount = y - centerPoint.y + cellTopLeft.y / 3;
                                            canActivate = true;
                                        }
                                    }
                                    int currentAction = puzzle.action;
                                    if (currentAction == 1 || currentAction == 2 && Util.isOneOf4(puzzle.scenario, 3, 21, 4, 13)) {
                                        float extra = progress;
                                        // In these scenarios the lunge ramps from 0 to 2 over the
                                        // first 120 ticks after cooldown and then stops. In other
                                        // scenarios action 2 runs progress backwards, pulling the
                                        // actor back.
                                        if (Util.isOneOf5(puzzle.scenario, 7, 8, 10, 12, 20)) {
                                            if (elapsed - cooldown < 120) {
                                                extra = (elapsed - cooldown) / 120.0F * 2.0F;
                                            } else {
                                                extra = 0.0F;
                                            }
                                        } else if (puzzle.action == 2) {
                                            extra = 1.0F - extra;
                                        }
                                        GameModel.Tile target = puzzle.proc;
                                        // Example: progress 0.5 and a target with stepsPerFrame
                                        // give shift 0.15, so an aim vector of (45, 22) moves the
                                        // sprite by (6, 3).
                                        float shift = extra * (target != null && target.definition.stepsPerFrame ? 0.3F : 0.1F);
                                        // Only targets more than one cell away on an axis are
                                        // rescaled to unit length. Adjacent aims keep their raw
                                        // screen vector.
                                        if (Math.abs(aimPoint.x) > 1 || Math.abs(aimPoint.y) > 1) {
                                            normalize(scratchPoint);
                                        }
                                        drawX = (int) (scratchPoint.x * shift) + x;
                                        drawY = (int) (scratchPoint.y * shift) + y;
                                    } else {
                                        drawY = y;
                                        drawX = x;
                                    }
                                } else {
                                    drawY = y;
                                    drawX = x;
                                }
                            } else {
                                drawY = y;
                                drawX = x;
                            }
                        } else {
                            drawY = y;
                            drawX = x;
                        }
                        // tiles taking part in the current action are pushed toward or away from the actor
                        involved: {
                            // In scenario 9 the tile hit in the previous step (action 1) or the
                            // last history tile (action 2) always counts as involved.
                            if (puzzle.scenario == 9) {
                                if (puzzle.action == 1) {
                                    int step = puzzle.step;
                                    if (step > 0 && tile == puzzle.history.get(step - 1)) {
                                        break involved;
                                    }
                                }
                                if (puzzle.action == 2) {
                                    ArrayList history = puzzle.history;
                                    if (tile == history.get(history.size() - 1)) {
                                        break involved;
                                    }
                                }
                            }
                            int stage = puzzle.action;
                            // Other tiles move only during actions 2 and 3.
                            if (stage != 2 && stage != 3) {
                                energy = 1.0F;
                                break unscaled;
                            }
                            // The target counts unless the scenario is 16 or the tile is sticky.
                            // Other tiles count only in scenarios 8 and 15, or in scenario 9
                            // during action 3, and then only if they appear in history.
                            if (tile != puzzle.proc || puzzle.scenario == 16 || tile.definition.sticky) {
                                if (!Util.isOneOf2(puzzle.scenario, 8, 15)) {
                                    if (puzzle.scenario != 9 || puzzle.action != 3) {
                                        energy = 1.0F;
                                        break unscaled;
                                    }
                                }
                                if (!puzzle.history.contains(tile)) {
                                    energy = 1.0F;
                                    break unscaled;
                                }
                            }
                        }
                        // In scenarios 8 and 15 tiles are pushed away from breakerA, except a tile
                        // standing on it, which uses the actor as the origin.
                        if (Util.isOneOf2(puzzle.scenario, 8, 15) && !tile.position.sameAs(puzzle.breakerA)) {
                            Util.Point pos = tile.position;
                            Util.Point breaker = puzzle.breakerA;
                            delta.x = pos.x - breaker.x;
                            delta.y = pos.y - breaker.y;
                        } else {
                            Util.Point pos = tile.position;
                            Util.Point actorPos = puzzle.clue.position;
                            delta.x = pos.x - actorPos.x;
                            delta.y = pos.y - actorPos.y;
                        }
                        int phase = puzzle.action;
                        // A push happens in action 2, or in action 1 of scenario 9. In action 3
                        // the tile either shrinks, tilts or pulses. Other actions leave it as it
                        // is.
                        if (phase != 2 && (phase != 1 || puzzle.scenario != 9)) {
                            if (phase != 3) {
                                energy = 1.0F;
                            } else {
                                // In scenarios 3, 21 and 4 the tile slides back onto the actor and
                                // shrinks, reaching energy 0.2 at progress 1. It also fades
                                // through the shrinking flag.
                                if (Util.isOneOf3(puzzle.scenario, 3, 21, 4)) {
                                    toScreenChecked(delta.x, delta.y, scratchPoint, false);
                                    listener.drawLine(estyle, tile.definition.scale, centerPoint, cellTopLeft);
                                    float back = -scratchPoint.x;
                                    float t = progress;
                                    drawY += (int) ((-scratchPoint.y - centerPoint.y + cellTopLeft.y / 3) * t);
                                    drawX += (int) (back * t);
                                    energy = 1.0F - t * 0.8F;
                                    tilted = 0;
                                    tiltForward = false;
                                    shrinking = 1;
                                    break resolved;
                                }
                                if (tile != puzzle.cursorItem) {
                                    // Tilt goes forward when the tile lies right of or below its
                                    // origin on either axis.
                                    tiltForward = delta.x > 0 || delta.y > 0;
                                    energy = 1.0F;
                                    tilted = 1;
                                    break plain;
                                }
                                // Example: at progress 1, |sin(4.5π)| = 1, so the scale is 1.05 +
                                // 0.1 = 1.15.
                                float pulse = (float) Math.abs(Math.sin(progress * 3.141592653589793 * 4.5)) * 0.05F + 1.0F;
                                float grow = progress * 0.1F;
                                energy = pulse + grow;
                            }
                        } else if (puzzle.scenario != 15 || tile != puzzle.clue) {
                            toScreenChecked(delta.x, delta.y, scratchPoint, false);
                            if (Math.abs(delta.x) > 1 || Math.abs(delta.y) > 1) {
                                normalize(scratchPoint);
                            }
                            float swing = progress * 2.0F;
                            // Triangle wave that peaks at progress 0.5 with push 0.2. Progress
                            // 0.25 and 0.75 both give 0.1, and 0 and 1 give no push.
                            float push = (swing > 1.0F ? 2.0F - swing : swing) * 0.2F;
                            drawX += (int) (scratchPoint.x * push);
                            drawY += (int) (scratchPoint.y * push);
                            energy = 1.0F;
                        } else {
                            // In scenario 15 the actor itself grows instead, reaching 1.2 at
                            // progress 1.
                            float grow = progress * 0.2F;
                            energy = grow + 1.0F;
                        }
                    } else {
                        drawY = y;
                        drawX = x;
                        energy = 1.0F;
                    }
                }
                tilted = 0;
                tiltForward = false;
            }
            shrinking = 0;
        }
        // The marker is drawn at baseY, taken before the hop, so it stays on the ground while the
        // sprite jumps.
        float baseY = drawY;
        bounce: {
            if (tile == currentMob) {
                // The current mob always tilts, and its direction follows isMarked.
                tiltForward = tile.isMarked;
                tilted = 1;
            } else {
                if (tile != focusPiece) {
                    ArrayList chained = chainedUnits;
                    if (chained == null || !isStatic || !chained.contains(tile)) {
                        break bounce;
                    }
                }
                float t = progress;
                float swing = t * 2.0F;
                // The spawned focus piece, and static chained units, hop up to 24 pixels at
                // progress 0.5.
                drawY -= (int) ((swing > 1.0F ? 2.0F - swing : swing) * 32.0F * 0.75F);
                int kind = tile.definition.kind;
                // Kinds 195 to 197 also grow in from 0.2 to full scale as they hop.
                if (kind >= 195 && kind < 198) {
                    energy = 0.2F + t * 0.8F;
                }
            }
        }
        // Only non-selectable tiles draw a sprite, marker, glow or tint. Icons and effects below
        // are queued for every tile.
        if (!tile.definition.selectable) {
            int transparency;
            if (tilted == 0 && shrinking == 0) {
                transparency = 255;
            } else {
                // Tilting or shrinking tiles fade with progress. Example: 0.25 gives 191. Alpha is
                // reset to 255 after drawing.
                transparency = Util.clampInt((int) ((1.0F - progress) * 255.0F), 0, 255);
                if (transparency != 255) {
                    listener.setAlpha(transparency);
                }
            }
            GameModel.TileDef markerDef = tile.definition;
            if (markerDef.primary && shrinking == 0) {
                float alpha = markerDef.alpha;
                if (alpha < 0.95F) {
                    listener.drawPulse(529, drawX, baseY, (alpha + 0.5F) * 0.666F, false);
                } else {
                    listener.drawMarker(529, drawX, baseY);
                }
            }
            GameModel.TileDef glowDef = tile.definition;
            if (glowDef.fading && (!glowDef.spinning || !tile.isLocked)) {
                Util.Point pos = tile.position;
                // Each cell gets its own glow period between 400 and 699 ticks. Example: (2, 1)
                // gives (2 + 3)·11 % 300 + 400 = 455.
                int period = (pos.x + pos.y * 3) * 11 % 300 + 400;
                // Half a sine per period, so the halo swells from 0.96 to 1.0 of 200×100 and back,
                // and the offset keeps it centred.
                float pulse = (float) Math.abs(Math.sin((double) (animTick % period) / period * 3.141592653589793));
                listener.setBlendingModeAdd(true);
                float size = 0.04F * pulse + 0.96F;
                float offset = pulse * 0.015F;
                listener.drawGlow(ResourceIds.glowHalo, x - 100 - offset * 200.0F, y - 86 - offset * 100.0F, size * 200.0F, size * 100.0F);
                listener.setBlendingModeAdd(false);
            }
            if (tilted != 0) {
                float t = progress;
                float angle = 25.0F * t * (tiltForward ? 1 : -1);
                // The tilting sprite rotates up to 25 in either direction and sinks up to 32
                // pixels as progress reaches 1.
                drawY = (int) (drawY + t * 32.0F);
                listener.drawOverlay(estyle, drawX, drawY, tile.definition.scale, angle, tile.isMarked);
            } else {
                float px = drawX;
                float py = drawY;
                listener.drawPulse(estyle, px, py, tile.definition.scale * energy, tile.isMarked);
                // The style overlay is drawn only while unlocked, at 0.9 of energy rather than of
                // the definition's scale.
                if (!tile.isLocked) {
                    int style = tile.definition.style;
                    if (style != 0) {
                        listener.drawPulse(style, px, py, energy * 0.9F, tile.isMarked);
                    }
                }
            }
            if (transparency != 255) {
                listener.setAlpha(255);
            }
            GameModel.TileDef tintDef = tile.definition;
            int tint = tintDef.tintR;
            // The tint effect origin is mirrored on x for marked tiles. Tint 1 and tint 2 each set
            // their own flag once drawn.
            if (tint != 0 && (!tintDef.spinning || !tile.isLocked)) {
                Util.Point pos = tile.position;
                float seed = (pos.x + pos.y * 3) * 37;
                float offsetX = tintDef.tintG;
                float tileAlpha = tintDef.alpha;
                float effectX = x + offsetX * tileAlpha * (tile.isMarked ? -1 : 1);
                float effectY = y - tintDef.tintB * tileAlpha;
                if (tint == 1) {
                    effectQueue.draw(listener, indicatorSprites, fromEffect.offset, effectX, effectY, seed);
                    animating2 = true;
                } else if (tint == 2) {
                    effectQueue.draw(listener, defaultStyle, effectState.offset, effectX, effectY, seed);
                    finished = true;
                }
            }
        }
        // status icons above a creature, stacked by slot
        int slot;
        icons: {
            GameModel.Creature creature;
            // The cast relies on isStatic tiles being creatures. Each queued icon takes the next
            // slot, so their order fixes how they stack.
            if (isStatic && (creature = (GameModel.Creature) tile).hitPoints() > 0) {
                int hpIcon;
                // The player never gets the hit-point icon. When pickIcon returns 0, stacking
                // starts at slot 0.
                if (tile != puzzle.goal && (hpIcon = pickIcon(creature.hitPoints(), creature.getKind())) != 0) {
                    queueEffect(ActionKind.CRITTER_HP, tile, hpIcon, x, y, 0);
                    slot = 1;
                } else {
                    slot = 0;
                }
                if (creature.isTameable()) {
                    queueEffect(ActionKind.TAMEABLE, tile, 0, x, y, slot);
                    slot++;
                }
                // The low ten flag bits mean buffs. Bit 1024, just above them, gets its own icon.
                if ((creature.flags & 0x3ff) != 0) {
                    queueEffect(ActionKind.BUFFS, tile, 0, x, y, slot);
                    slot++;
                }
                if (creature.health > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoHealth, x, y, slot);
                    slot++;
                }
                if (creature.power > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoPower, x, y, slot);
                    slot++;
                }
                if (creature.range > 0) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoRange, x, y, slot);
                    slot++;
                }
                if (creature.hasFlag(1024)) {
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoFlagged, x, y, slot);
                    slot++;
                }
                if (tile == puzzle.goal) {
                    if (candidateCount2 > 0) {
                        queueEffect(ActionKind.ICO, tile, ResourceIds.icoPending, x, y, slot);
                        slot++;
                    }
                    // The waiting icon is left out when the cursor is on the player, or when it is
                    // the player's turn with no cursor, provided no actor or the player itself is
                    // acting.
                    if (cursor == puzzle.goal || isPlayerTurn() && cursor == null) {
                        GameModel.Creature turnActor = puzzle.clue;
                        if (turnActor == null || turnActor == puzzle.goal) {
                            break icons;
                        }
                    }
                    queueEffect(ActionKind.ICO, tile, ResourceIds.icoWaiting, x, y, slot);
                    slot++;
                } else if (creature.level == 0) {
                    int mark = creature.mark;
                    // Only non-player creatures at level 0 with a mark from 1 to 999 show the mark
                    // icon.
                    if (mark > 0 && mark < 1000) {
                        queueEffect(ActionKind.ICO_BIG, tile, ResourceIds.icoMark, x, y, slot);
                        slot++;
                    }
                }
            } else {
                slot = 0;
            }
        }
        // A pending delay shows a requirement icon on hidden tiles, or on creatures whose owner is
        // solved. Kind 30 shows the special icon instead when trapsIndifferent and autoMode are
        // both set.
        if (tile.getDelay(puzzle.document) > 0 && (tile.isHidden || isStatic && ((GameModel.Creature) tile).getOwner().solved)) {
            if (tile.definition.kind == 30 && trapsIndifferent && autoMode) {
                queueEffect(ActionKind.ICO_BIG, tile, ResourceIds.icoSpecial, x, y, slot);
            } else {
                queueEffect(ActionKind.REQUIRE_MP, tile, 0, x, y, slot);
            }
        } else if (tile.definition.kind == 28 && tile.isHidden) {
            // A hidden kind-28 tile shows the template's power requirement, unless it is the
            // target once the action has reached 2.
            if (tile != puzzle.proc || puzzle.action < 2) {
                queueEffect(ActionKind.REQUIRE_EP, tile, puzzle.template.power, x, y, slot);
            }
        }
        GameModel.TileDef effectDef = tile.definition;
        // Exclusive tiles queue their sprite as an effect at the animated position, except for the
        // player. Tiles flagged hideEffectWhenLocked are skipped while locked.
        if (effectDef.exclusive && tile != puzzle.goal && (!effectDef.hideEffectWhenLocked || !tile.isLocked)) {
            Util.Point pos = tile.position;
            addEffect(estyle, drawX, drawY, pos.x, pos.y, tile.isMarked, effectDef.scale, tile);
            GameModel.TileDef overlayDef = tile.definition;
            if (overlayDef.styleEffect && !tile.isLocked) {
                int style = overlayDef.style;
                if (style != 0) {
                    Util.Point overlayPos = tile.position;
                    addEffect(style, drawX, drawY, overlayPos.x, overlayPos.y, tile.isMarked, 0.9F, tile);
                }
            }
        }
    }

}
