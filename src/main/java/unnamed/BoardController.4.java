package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util.Point;

import java.util.ArrayList;

/**
 * Board state and drawing helpers. The scratch points are shared by many methods, so a caller must
 * not hold one across another call that writes it.
 */
public final class BoardController {

    public static final EffectSet defaultFrame;
    public static final Point[] directions;
    public boolean animating;
    public boolean paused;
    public int animStep;
    public boolean busy;
    public float animProgress;
    public int power;
    public int direction;
    public int frameIndex;
    public int focusOffsetY;
    public int bonusCount;
    public Occupant currentAction;
    public Point anchorPoint;
    public Occupant targetAction;
    public Actor lastActor;
    public Actor selectedUnit;
    public ArrayList candidateList;
    public int fadeAlpha;
    public BattleEffect activeEffect;
    public TileMap game;
    public int[] tileIds;
    public long startTime;
    public byte[] visibility;
    public int animTicks;
    public boolean redrawPending;
    public Context context;
    public int pendingDamage;
    public DungameView view;
    public float alphaLevel;
    public float scale;
    public boolean isHinted;
    public int emptyValue;
    public int width;
    public boolean allyTurn;
    public int levelIndex;
    public int height;
    public Cell2[] cells;
    public byte[] occupancy;
    public boolean active;
    public int scrollX;
    public int scrollY;
    public boolean glowDrawn;
    public boolean active2;
    public float zoomTarget;
    public int viewRange;
    public int depth;
    public boolean blinkFlag;
    public int visibleCount;
    public boolean ended;
    public int turnCount;
    public final ArrayList animations = new ArrayList<>();
    public int selectedIndex = -1;
    public float zoom = 1.0F;
    public final EffectRenderer animator2 = new EffectRenderer();
    public final Effect dirtyRegions = new Effect();
    public final ArrayList effectPool = new ArrayList<>();
    public boolean shaking = false;
    public int offsetLeft = 0;
    public int offsetTop = 0;
    public int offsetRight = 0;
    public int offsetBottom = 0;
    public final Point scratchPoint3b = new Point();
    public final ArrayList pendingEffects = new ArrayList<>();
    public int pendingCount = 0;
    public final Point anchorPoint2 = new Point();
    public final Point endPoint = new Point();
    public final Point scratchPoint = new Point();
    public final Point scratchPoint2 = new Point();
    public final Point scratchPoint3 = new Point();

    /**
     * Starts a timed pause and clears the pending damage fade state.
     * @param timer the pause length
     */
    public final void resetTimer(int timer) {
        animTicks = timer;
        pendingDamage = timer;
        alphaLevel = 0.0F;
        isHinted = false;
    }

    /**
     * Draws the pulsing light glow at screen position (sx0, sy0) for the cell (px, py).
     * With bDoNoApplyActions only the floor light is drawn.
     */
    public final void drawSpellGlow(int px, int py, int sx0, int sy0, boolean goingRight, boolean bDoNoApplyActions) {
        final int x = px;
        final int y = py;
        float r;
        float rx;
        int d;
        int d2x;
        int d2y;
        int ftime;
        int frame;
        float rxy;

        rx = fastWave(x, y);
        view.setBlendingModeAdd(true);

        if (!bDoNoApplyActions) {

            // Floor light position: 48 pixels toward the facing side. Its scale stays in [0.975,
            // 1] as the pulse runs.
            d = goingRight ? 1 : -1;
            d2x = 48 * d;

            r = 0.025f * rx + 0.975f;

            view.drawBitmapFlipped(R.drawable.lightmap_l, sx0 + d2x - 64 * r, sy0 - 230, 128 * r, 180 * r, !goingRight);

        }

        // d is set again because the block above may have been skipped.
        d = goingRight ? 1 : -1;
        d2x = 72 * d;

        // Floor light scale stays in [0.95, 1].
        rxy = 0.05f * rx + 0.95f;

        view.drawBitmapRect(R.drawable.lightmap_f, sx0 + d2x - 64, sy0 - 62, 128 * rxy, 64 * rxy);

        // Additive blending must be turned off before the sprite and effect are drawn in normal
        // mode.
        view.setBlendingModeAdd(false);
        glowDrawn = true;

        if (bDoNoApplyActions) return;

        d2x = 55 * d;
        view.drawSprite(sx0 + d2x, sy0 - 90, game.config.useAltSprite ? 19006 : 543, !goingRight);

        d2x = 55 * d;
        d2y = -132;
        // Per-cell time offset so neighbouring glows are out of step.
        ftime = (y * 3 + x) * 37;
        frame = 0;
        // The effect is drawn at full opacity, and the current fade is restored after it.
        if (active2 && fadeAlpha != 255)
            view.setFade(255);
        animator2.draw(view, defaultFrame, dirtyRegions.entries, sx0 + d2x, sy0 + d2y, ftime, frame);
        if (active2 && fadeAlpha != 255)
            view.setFade(fadeAlpha);
        active = true;
    }

    /**
     * Shows the dialog telling the player that the mental power is not enough.
     */
    public final void showMentalPowerDialog() {
        StringBuilder builder = new StringBuilder()
                .append(context.getString(R.string.not_enough_mental_power)).append("\n\n");
        String infoText = TextHelper.appendString(R.string.replenish_mental_power, context, builder);

        DungameView vGameView = view;

        if (vGameView.guildScreen != null && vGameView.guildScreen.isTooSoon(vGameView, true)) {
            LayoutInflater inflater = (LayoutInflater) vGameView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.guild_dlg_prod_no_spc, null);

            TextView textView = (TextView) v.findViewById(R.id.textMessage);
            textView.setText(infoText);

            ImageView iconBottom = (ImageView) v.findViewById(R.id.iconBottom);
            iconBottom.setImageResource(R.drawable.itm_mp_on);
            iconBottom.setVisibility(View.VISIBLE);

            TextView insertCoinsButton = (TextView) v.findViewById(R.id.btnConvToExp);
            insertCoinsButton.setText(R.string.solve);

            Dialog dialog = CustomDialog.showDecoratedDialog(
                vGameView.activity,
                null,
                false,
                null,
                false,
                false,
                false,
                0,
                v,
                false,
                0,
                false,
                true,
                false,
                "drawable/guildbar");

            insertCoinsButton.setOnClickListener(new ActionClickListener(vGameView, 6, dialog));
        }
    }

    /**
     * Ends the current action (of either a critter or the player) and resets the last target.
     */
    public final void endTurn(boolean bCheckSearchableCritter, boolean bMarkContainerAsOpened) {
        // Reset all the cursor-browsing variables.

        boolean bPlayerSearch = game.anchorCritter == game.player;
        game.anchorCritter = null;
        game.anchorObject = null;
        game.containedObjects.clear();
        game.lastCritter = null;
        selectedUnit = null;
        candidateList = null;

        if (bCheckSearchableCritter) {
            BoardState sp = BoardState.instance;
            if (bPlayerSearch)
                sp.markChanged(true);

        }

        if (bMarkContainerAsOpened)
            view.refreshItemTransparency();
    }

    /**
     * Returns false if there are not enough resources; with flag set, the player is told which one.
     */
    public final boolean canAfford(Ability power2, boolean flag) {
        int energyCost = power2.energyCost;
        int manaCost = power2.manaCost;

        // Energy is checked first; when it is short the mana shortage is not reported. Zero or
        // negative costs are never checked.
        if (energyCost > 0) {
            if (game.player.energyPool.current() < energyCost) {
                if (flag) {
                    String message = context.getString(R.string.not_enough_energy);
                    view.showHintMessage(R.drawable.itm_ep_on, message);
                }
                return false;
            }
        }

        if (manaCost > 0) {
            if (game.player.getMana() < manaCost) {
                if (flag) {
                     showMentalPowerDialog();
                }
                return false;
            }
        }

        return true;
    }

    public final void tryUseSkill(boolean bCheckOnly) {
        if (game.hasSelected || ended || blinkFlag)
            return;

        // Nothing happens unless the player holds item 173.
        if (!game.player.inventory.hasItem(173))
            return;

        // The check-only mode just asks through the leave dialog; the other mode ends the combat.
        if (bCheckOnly) {
            view.showLeaveDialog(true);
        } else {
            game.player.inventory.addItem(173, 1);
            view.refreshBarItem(173);
            finishCombat();
        }
    }

    public final void payCost(Ability power2) {
        int energyCost = power2.energyCost;
        int manaCost = power2.manaCost;

         // Nothing here checks the pools, so without an earlier canAfford they can go below zero.
         if (energyCost > 0) {
             game.player.energyPool.setCurrent(game.player.energyPool.current() - energyCost);
        }

        if (manaCost > 0) {
             game.player.setMana(game.player.getMana() - manaCost);
             BoardState sp = BoardState.instance;
             // Only mana adds to the spent statistic; energy is not counted.
             sp.stats.mentalPowerSpent += manaCost;
        }
    }

    /**
     * Moves the critter by one step towards the location, or only turns it to face there.
     */
    public final void moveUnitTo(Actor critter, Point location) {
        int dx = location.x - critter.position.x;
        int dy = location.y - critter.position.y;

        if (dx == 0 && dy == 0) return;

        // When the location is not within reach the critter only turns to face it and keeps its
        // cell.
        if (!critter.position.isWithin(location)) {
            // Uses scratchPoint2 so that a caller's target held in scratchPoint is not
            // overwritten.
            final Point snew = scratchPoint2;
            toIsoCoords(dx, dy, snew, false);
            // Screen x is (dx + dy) * 64, so the critter is mirrored exactly when dx + dy < 0.
            boolean goingRight = snew.x < 0;
            critter.mirrored = goingRight;
        } else
            critter.moveBy(dx, dy);
    }

    /**
     * Velocity is 0.45 of the raw screen offset from the anchor critter to the entry point, with
     * no normalizing: a cell offset of (1, 0) maps to (64, -32) and gives (28.8, -14.4). Needs
     * game.anchorCritter to be set.
     */
    public final void drawTargetArrow(boolean bSpecial) {
        Point sposAnhCr = scratchPoint;
        toIsoCoords(game.entryPoint.x, game.entryPoint.y, sposAnhCr, false);
        int dx = game.entryPoint.x - game.anchorCritter.position.x;
        int dy = game.entryPoint.y - game.anchorCritter.position.y;

        Point sposAnhTg = scratchPoint3;
        toIsoCoords(dx, dy, sposAnhTg, false);

        float f = 0.45f;
        final float vcx = sposAnhTg.x * f;
        final float vcy = sposAnhTg.y * f;

        animator2.addEffect(
            bSpecial ? 2 : 0,
            sposAnhCr.x, sposAnhCr.y - 80,
            vcx, vcy);
    }

    public final void handleTrapResult(Actor critter, boolean flag) {
        // Look up the phrase the critter says, if any.
        final int npcTextId = ((Breed) critter.sprite).getTextResId();

        // Without a phrase the critter is handled at once.
        if (npcTextId == 0) {
            if (flag) {
                drawAttackEffect(critter, null);
                removeUnit(critter);
                resetTimer(350);
            }
            return;
        }

        // Waits longer than the direct path, 500 against 350, while the speech is shown.
        resetTimer(500);

        allyTurn = true;
        // The action is deferred until the speech is closed.
        view.showNpcSpeech(critter.sprite, context.getString(npcTextId), 0, false, null, false, null, null,
            new DeferredTask3(this, flag, critter));
    }

    public final void drawMoveEffect(Occupant cp, Occupant tg) {

        Point tmp;

        Sprite app = cp.resolveSprite(game);

        view.getScaledSpriteSizes(app.size, app.opacity, endPoint, anchorPoint2);

        final Point sposAnh = scratchPoint;
        toIsoCoords(cp.position.x, cp.position.y, sposAnh, false);

        int tix, tiy;
        float f;
        float vcx, vcy;

        tmp = scratchPoint3;

        f = 0.65f;

        float BJC_B_Y_OFS;
        // The effect drifts away from the target, if there is one.
        if (tg != null) {
            tix = cp.position.x - tg.position.x;
            tiy = cp.position.y - tg.position.y;

            // Any non-zero cell offset maps to at least 32 pixels here, so only a target on the
            // same cell skips normalizing. That case keeps a zero velocity.
            toIsoCoords(tix, tiy, tmp, false);

            if (Math.abs(tmp.x) + Math.abs(tmp.y) > 1)
                normalizeVector(tmp);

            vcx = tmp.x * f;
            vcy = tmp.y * f;
        } else {
            vcx = 0;
            vcy = 0;
        }

        BJC_B_Y_OFS = anchorPoint2.y * 0.5f + (float) (sposAnh.y - endPoint.y);
        animator2.addEffect(4, sposAnh.x, BJC_B_Y_OFS, vcx, vcy);
    }

    /**
     * Finishes the combat once: closes the leave dialog, hides the finish buttons and shows the result.
     */
    public final void finishCombat() {
        // One-shot: a second call does nothing, and ended is set even when no dialog was active.
        if (ended)
            return;

        final DungameView vGameView = view;
        final BoardState sp = BoardState.instance;
        if (sp.activeDialog != null) {
            Dialog2 doneState = null;

            if (vGameView.leaveDialog != null) {
                vGameView.leaveDialog.dismiss();
                vGameView.leaveDialog = null;
            }

            if (vGameView.completeButton != null) {
                vGameView.completeButton.setVisibility(View.GONE);
                vGameView.completeCollapsedButton.setVisibility(View.GONE);
            }

            GuildScreen c = vGameView.guildScreen;
            if (c.session.activeLevel != null) {
                if (c.session.activeLevel.getChannel() != null) {
                    // Level 100 is shown as a guild combat and passes 4 to the loot dialog instead
                    // of 10.
                    boolean bGuildCombat = c.session.activeLevel.levelId == 100;

                    Dialog2 result = sp.resolveTurn(c.activity);

                    if (result == null) {
                        c.activity.getHandler().post(new UiUpdateTask(c, 7));
                    } else {
                        new GuildLootDialog().show(c.activity, bGuildCombat ? 4 : 10, null, result, new GuildDismissListener(c, bGuildCombat, 0));
                        doneState = result;
                    }
                }
            }

            if (doneState != null) {
                vGameView.rebuildAllBars(false);

                // The combat sound is replayed only when the result is neither finished nor
                // failed.
                if (!doneState.finished && !doneState.failed) {
                    vGameView.guildScreen.playSound(R.raw.combat, true);
                }
            }
        }

        ended = true;
    }

    public final void drawAttackEffect(Occupant cp, Point sposAnh) {
        if (sposAnh == null)
            sposAnh = cp.position;

        Sprite app = cp.resolveSprite(game);

        view.getScaledSpriteSizes(app.size, app.opacity, endPoint, anchorPoint2);

        final Point spos = scratchPoint;

        toIsoCoords(sposAnh.x, sposAnh.y, spos, false);

        float BJC_B_Y_OFS = spos.y - endPoint.y;
        BJC_B_Y_OFS = anchorPoint2.y * 0.5f + BJC_B_Y_OFS;

        animator2.addEffect(4, spos.x, BJC_B_Y_OFS, 0, 0);
    }

    /**
     * Returns the visibility fraction for the given distance; small values are snapped to 0 or 0.125.
     */
    public final float quantizeProgress(float mapTick) {
        float per;

        // Distance 1 or less gives 1. With viewRange 8, distance 8 gives 1/8 = 0.125 and distance
        // 9 gives 0. With viewRange 40, distance 38 gives 0.075, raised to 0.125, and distance 40
        // gives 0.025, dropped to 0.
        per = Math.min(viewRange + 1 - mapTick, viewRange);
        per = Math.max(per, 0);
        per = per / viewRange;

        if (per > 0 && per < 0.125f)
            if (per < 0.03125f) {
                per = 0.0f;
            } else
                per = 0.125f;

        return per;
    }

    public final void applyTileOffset(Occupant client, Point sposAnh) {
        final Sprite bj = client.sprite;
        final Point spos = client.position;

        int ofs0x, ofs0y, w;

        if (CommonUtils.equalsAny(bj.kind, 27, 28, 29)) {
            // Row-major index of the client's cell.
            w = spos.y * width + spos.x;

            final Cell2 tb = cells[w];

            if (tb.matches(3, 7, 3)) {
                ofs0y = 60;
                sposAnh.y += ofs0y;
            } else if (tb.matches(3, 7, 4)) {
                ofs0y = 14;
                sposAnh.y += ofs0y;
            } else {
                ofs0x = 20;

                boolean bTurn = isAdjacentOpen(spos.x, spos.y * width + spos.x);

                if (bTurn) ofs0x = -ofs0x;

                sposAnh.x += ofs0x;

            }
        } else if (client.sprite.kind == 94)
            sposAnh.x += (client.mirrored ? -1 : 1) * 50;
    }

    /**
     * Spawns up to three minions of the leader around the dead critter, one move each.
     */
    public final void spawnMinions(Actor leader, Actor deadCritter, int status, int groupId, boolean bGiveItem) {
        Actor critter;
        // sposFreeSq shares scratchPoint with drawAttackEffect, so it is only valid until that
        // call; the next round fills it again.
        Point sposFreeSq = scratchPoint;
        // Reset so that afterwards the list holds only this call's spawns, or stays null when
        // there were none.
        candidateList = null;

        // At most three spawns. Each one costs the leader a move, and the first cell that cannot
        // be found ends the loop.
        for (int i = 0; i < 3; i++) {
            if (leader.movesLeft <= 0)
                break;

            if (!findRandomTarget(4, -3, deadCritter.position, sposFreeSq))
                break;

            critter = game.spawnCritter(((Breed) leader.sprite).spawnId, sposFreeSq.x, sposFreeSq.y, status, false, false);
            moveUnitTo(critter, deadCritter.position);

            critter.groupId = groupId;
            if (bGiveItem) {
                int item = GameTables.rewardFor(game.mapLevel, critter.sprite.kind);
                // A reward of 0 leaves the critter's variant unchanged.
                if (item != 0)
                    critter.variant = item;
            }

            // Create the enemy appear effect.
            drawAttackEffect(critter, null);

            ArrayList spawnedCritters = candidateList;
            if (spawnedCritters == null)
                candidateList = spawnedCritters = new ArrayList<>();

            spawnedCritters.add(critter);

            leader.movesLeft--; // Each successful spawn takes up a move.
        }
    }

    // Pulse value in [0, 1] for the cell, with a period of 400..699 ticks.
    public final float fastWave(final int x, final int y) {
        final int MAGIC_NUMBER = 0xb;
        // Example: x = 2, y = 1 gives (3 + 2) * 11 = 55, so the pulse repeats every 455 ticks.
        int q = ((y * 3 + x) * MAGIC_NUMBER) % 300;
        int w = 400;
        q += w;
        return (float) Math.abs(Math.sin((double) (startTime % q) / q * Math.PI));
    }

    // Converts cell offsets to isometric screen offsets, optionally minus the scroll position.
    public final void toIsoCoords(int x, int y, Point wpt, boolean bWorldCoords) {
        // A step of one in x moves the screen point by (64, -32) and one in y by (64, 32). So (2,
        // 1) maps to (192, -32) before any scroll is taken off.
        int sx = (x + y) * 64;
        int sy = (y - x) * 32;
        wpt.x = sx;
        wpt.y = sy;

        if (bWorldCoords) {
            wpt.x = sx - scrollX;
            wpt.y = sy - scrollY;
        }
    }

    /**
     * Like {@link #fastWave}, with a period of 500..899 ticks.
     */
    public final float slowWave(final int x, final int y) {
        final int MAGIC_NUMBER = 0xb;
        // Example: x = 2, y = 1 gives 55 % 400 + 500 = 555 ticks.
        int q = ((y * 3 + x) * MAGIC_NUMBER) % 400;
        int w = 500;
        q += w;
        return (float) Math.abs(Math.sin((double) (startTime % q) / q * Math.PI));
    }

    /**
     * Checks the cells to the right of and above (x, y) for a threat in reach; cells of kind 8 and 3
     * let the check look one cell further.
     */
    public final boolean isCellThreatened(int x, int y) {

        // With emptyValue 0 no cell is ever threatened.
        if (emptyValue == 0) {
            return false;
        }

        final int cxColRt = width - 1; // Right limit of column
        final int offset = y * width + x;

        int prox;

        // Only cells to the right and above are looked at. Every index is guarded by the x and y
        // bounds in its own test.
        if (x < cxColRt) {
            prox = offset + 1;
            if (isUsableCell(prox) || (cells[prox].kind == 8 && (x < cxColRt - 1 && isPassable(offset + 2)))) {
                return true;
            }
        }

        if (y >= 1) {
            prox = offset - width;
            if (isUsableCell(prox)) {
                return true;
            }
            if (cells[prox].kind == 8 && (y >= 2 && isPassable(offset - width * 2))) {
                return true;
            }
        }

        if (y >= 1 && x < cxColRt) {
            prox = offset - width + 1;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 2 && x < cxColRt - 1) {
            prox = offset - width * 2 + 2;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 3 && x < cxColRt - 2) {
            prox = offset - width * 3 + 3;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[offset - width * 3 + 3].kind == 8) {
                    if (y >= 4 && (isPassable(offset - width * 4 + 3))) {
                        return true;
                    }
                    if ((x < cxColRt - 3) && (isPassable(offset - width * 3 + 4))) {
                        return true;
                    }
                }
            }
        }

        if (y >= 2 && x < cxColRt) {
            prox = offset - width * 2 + 1;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[prox].kind == 3) {
                    if ((y >= 3) && isPassable(offset - width * 3 + 1)) {
                        return true;
                    }
                }
            }
        }

        if (y >= 3 && x < cxColRt - 1) {
            prox = offset - width * 3 + 2;
            if (isPassable(prox)) {
                return true;
            }
        }

        if (y >= 1 && x < cxColRt - 1) {
            prox = offset - width + 2;
            if (isPassable(prox)) {
                return true;
            } else {
                if (cells[prox].kind == 3) {
                    if (x < cxColRt - 2 && isPassable(offset - width + 3)) {
                        return true;
                    }
                }
            }
        }

        if (y >= 2 && x < cxColRt - 2) {
            prox = offset - width * 2 + 3;
            if (isPassable(prox)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks random neighbouring cells of sposAnhCr (each direction once) until one is walkable and,
     * if sposAnhTg is given, reachable from it.
     */
    public final boolean findFreeNeighbor(Point sposAnhCr, Point sposAnhTg, int distance, Point destSq) {
        // Repeated directions still use up one of the 20 draws, so the loop can end before all
        // four neighbours are tried.
        final int RETRIES_NUM = 20;
        Point s = scratchPoint;

        int checked = 0;
        for (int i = 0; i < RETRIES_NUM; i++) {
            int dir = game.random.nextInt(4);

            int mask = (1 << dir);
            if ((checked & mask) != 0)
                continue;

            // destSq may be this same scratch point. That works because s is fully rewritten each
            // round and only copied out on success; on failure it holds the last rejected cell.
            s.setDirection(dir);

            s.x += sposAnhCr.x;
            s.y += sposAnhCr.y;

            if ((game.isWalkable(s.x, s.y)) && (sposAnhTg == null || game.findPath(s, sposAnhTg, null, 9, 20, distance, true, 0) > 0)) {
                destSq.x = s.x;
                destSq.y = s.y;
                return true;
            }

            checked |= mask;

            if (checked == 0xf) break;

        }
        return false;
    }

    /**
     * Handles the object the player has just opened; returns true if a monster came out of it.
     */
    public final boolean runMonsterAction(boolean bMap2) {
        if (game.anchorCritter == game.player) {
            Occupant cpAnhTg = game.anchorObject;
            if (cpAnhTg.sprite.reset && !cpAnhTg.handled) {

                boolean bExhaust = cpAnhTg.checkTrigger(game);

                // Read before any spawn, because the contents go either to the spawned monster or
                // to the player, never to both.
                int page2 = game.anchorObject.getAmount();

                Actor critter2;

                Point sposFreeSq = scratchPoint;
                // Kind 94 sometimes releases creature 605 instead of its content.
                if (game.anchorObject.sprite.kind == 94 && game.random.nextInt(100) < 20) {
                    if (findFreeNeighbor(game.entryPoint, game.player.position, -3, sposFreeSq)
                            || findFreeNeighbor(game.anchorObject.position, game.player.position, -3, sposFreeSq)
                            || findFreeNeighbor(game.player.position, null, -1, sposFreeSq)
                            || findRandomTarget(4, -3, game.player.position, sposFreeSq)) {
                        critter2 = game.spawnCritter(605, sposFreeSq.x, sposFreeSq.y, 2, false, false);
                        moveUnitTo(critter2, game.player.position);
                        // The monster carries the contents; -1 stands for none.
                        critter2.variant = page2 != 0 ? page2 : -1;
                        critter2.addStatus(64);
                    } else {
                        critter2 = null;
                    }
                } else {
                    critter2 = null;
                }

                if (page2 != 0 && critter2 == null) {
                    useItem(page2);
                    view.rebuildBars();
                    addTextPopup(game.anchorObject, page2, bMap2, 0);
                }

                // Marked so the same object is not processed again by a later call.
                game.anchorObject.handled = true;
                if (bExhaust)
                    game.remainingCapacity = game.elevation - game.countActiveObjects();

                // anchorObject is cleared here, so the kind checks below run only when no monster
                // came out.
                if (critter2 != null) {
                    // A new monster was spawned.
                    selectedUnit = critter2;
                    game.anchorObject = null;
                    game.turnPhase = 4;

                    resetTimer(350);
                    return true;
                }

                int kind = game.anchorObject.sprite.kind;
                if (kind == 54) {
                    applyRecovery(0, 8, 0, 0, false, 0, false, false);
                    // 50 percent chance of a second spawn, which also ends the handling with a
                    // true result.
                    if (game.random.nextInt(100) < 50) {
                        Occupant cpAnh = game.anchorObject;
                        Occupant cpPl = game.player;
                        Actor critter3;
                        if (findFreeNeighbor(cpAnh.position, null, -1, sposFreeSq)
                                || findRandomTarget(4, -3, cpPl.position, sposFreeSq)) {
                            critter3 = game.spawnCritter(349, sposFreeSq.x, sposFreeSq.y, 2, false, false);
                            moveUnitTo(critter3, cpPl.position);
                            drawAttackEffect(critter3, null);
                        } else {
                            critter3 = null;
                        }
                        selectedUnit = critter3;
                        if (critter3 != null) {
                            game.anchorObject = null;
                            game.turnPhase = 4;
                            resetTimer(350);
                            return true;
                        }
                    }
                } else if (kind == 124) {
                    applyRecovery(0, 0, 5, 0, false, 0, false, false);
                }
            }
        }

        return false;
    }

    /**
     * Looks up to 150 times for a random cell around position, at least two cells away, that is
     * walkable, off the border and reachable from position.
     */
    public final boolean findRandomTarget(int maxDistToAvoid, int preferredDist, Point position, Point result) {
        // The first test is covered by the second, so any maxDistToAvoid below 2 fails at once.
        if (maxDistToAvoid < 1 || maxDistToAvoid < 2) {
            return false;
        }
        for (int j = 0x0; j < 0x96; j++) {
            // Offsets lie in [-maxDistToAvoid, maxDistToAvoid]. With 4 that is a 9 by 9 square, of
            // which the inner 3 by 3 is skipped below, leaving 72 candidates for 150 draws.
            int x = game.random.nextInt(maxDistToAvoid * 2 + 1) - maxDistToAvoid;
            int y = game.random.nextInt(maxDistToAvoid * 2 + 1) - maxDistToAvoid;

            // Skip the cells right next to the position.
            if (Math.abs(x) >= 2 || Math.abs(y) >= 2) {
            } else {
                continue;
            }

            x += position.x;
            y += position.y;

            // At least one cell from every border.
            if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1) {
                continue;
            }

            if (!(occupancy[y * width + x] > 0 && game.isWalkable(x, y))) {
                continue;
            }

            // result is written before the path check, so after a failed search it holds the last
            // rejected cell.
            result.x = x;
            result.y = y;

            // The cell must still be connected by a path.
            if (!(game.findPath(result, position, null, 9, 20, preferredDist, true, 0) > 0)) {
                continue;
            }
            return true;
        }
        return false;
    }

    public final void resetTurnState() {
        // Clears the flags set by resetTimer and handleTrapResult, then asks for a redraw.
        allyTurn = false;
        pendingDamage = 0;
        alphaLevel = 0;
        isHinted = false;
        view.invalidate();
    }

    public final ObjectState templateFor(Occupant cp) {
        // Only valid for sprite kinds 190 and up; a lower kind gives a negative index and throws.
        return game.critterProtos[cp.sprite.kind - 190];
    }

}
