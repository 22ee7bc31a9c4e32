/*
 * Drives a board's timed behaviour. advance is called with the elapsed time and a timestamp. It
 * counts down the action cooldown, ramps per-cell byte values toward 127, steps the effect queue
 * animations, ages floating texts and highlights, and calls stepAutoPlay when nothing else is
 * running. The returned bits tell the caller whether more frames are needed. placeBookmark spends
 * item 173 to record the session cursor in one of three slots, and applySlideOffset uses the
 * progress that advance computes, so advance must run before a frame is drawn.
 */
package com.mimeno.jcross.generator;

import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoBattler {

    static final EffectQueue.EffectStyle flashSpriteA;
    static final EffectQueue.EffectStyle defaultStyle;
    private static final Util.Point[] cellOffsets;

    float moveSpeed;
    GameData.Tile cursorTarget;
    GameData.Creature focusPiece;
    long animTick;
    int maxCooldown;
    int cooldown;
    float progress;
    boolean slidingIn;
    boolean flag;
    boolean isBusy;
    int candidateCount2;
    public GameData.BoardState state;
    private BoardListener listener;
    private int width;
    private int height;
    /**
     * One byte per cell in row-major order at width*y+x; values from 1 to 126 are stepped up to
     * 127 while dirty is set, and 0, 127 and negative values are left unchanged.
     */
    private byte[] cellFlags2;
    private boolean dirty;
    private boolean paused;
    private boolean finished;
    private boolean animating2;
    public int boardWidth;
    int cooldown2;
    public int boardHeight;
    GameData.Tile cursor;
    GameData.Tile current;
    private final EffectQueue effectQueue = new EffectQueue();
    private EffectQueue.ShadowState fromEffect = new EffectQueue.ShadowState();
    private EffectQueue.ShadowState effectState = new EffectQueue.ShadowState();

    /**
     * Holds FloatingText entries; each is dropped once its age reaches 800.
     */
    private ArrayList floatingTexts = new ArrayList();
    /**
     * Holds Effect entries; each is dropped once its age reaches 400.
     */
    private ArrayList highlights = new ArrayList();
    private int flashCount = 0;
    private int anchorC = 0;
    private int anchorD = 0;
    Util.Point anchor = new Util.Point();
    Util.Point delta = new Util.Point();

    static class FloatingText {
        int age;
        int amount;
        int zOrder;
        int parentIdx;
        int offsetY;
        int width;
        int height;
        int color;
        /**
         * Held weakly, so a floating text does not keep its tile reachable.
         */
        WeakReference owner;

        public FloatingText(int delta, int advance, int clamp, int clampMin, int width, int height, GameData.Tile owner, int ranges) {
            this.amount = delta;
            this.zOrder = advance;
            this.parentIdx = clamp;
            this.offsetY = clampMin;
            this.width = width;
            this.height = height;
            this.color = ranges;
            this.owner = new WeakReference(owner);
        }
    }

    static class Effect {
        int age;
        GameData.Tile owner;
        int x;
        int y;

        public Effect(GameData.Tile owner, int x, int y) {
            this.owner = owner;
            this.x = x;
            this.y = y;
        }
    }

    // Advances all timers and animations; returns a bit mask (1 and 2) of pending work.
    public int advance(int move, float intensity, long now) {
        // An empty board does no work and reports nothing pending.
        if (boardWidth <= 0 || boardHeight <= 0) return 0;
        animTick = now;

        // The cursor and current tiles are cleared only on the call where the cooldown runs out.
        if (cooldown > 0 && (cooldown -= move) <= 0) {
            cooldown = 0;
            cursor = null;
            current = null;
        }

        // Fraction of the cooldown already elapsed; for example, maxCooldown 200 and cooldown 50
        // give 0.75, and a zero maximum gives 0.
        progress = maxCooldown <= 0 ? 0.0f : (float)(maxCooldown - cooldown) / maxCooldown;

        // Auto play steps only when no cooldown is running and neither flag nor isBusy is set; if
        // the step starts a cooldown, bit 1 is set just below.
        if (cooldown == 0 && !flag && !isBusy) {
            stepAutoPlay();
        }

        int result = cooldown > 0 ? 1 : 0;

        if (dirty) {
            dirty = false;
            // The step size is at least 1; with intensity 1 and not paused it is 190, so every
            // cell reaches 127 in one call, while paused gives 90.
            int dt = Math.max((int)(127.0f * intensity * (paused ? 0.714f : 1.5f)), 1);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    byte f = cellFlags2[width * y + x];
                    if (f > 0 && f != 127) {
                        f = (byte)Math.min(f + dt, 127);
                        cellFlags2[width * y + x] = f;
                        // Any cell still short of 127 keeps dirty set for the next call.
                        if (f != 127) dirty = true;
                    }
                }
            }
            if (dirty) {
                result |= 2;
            } else {
                // paused is reset only once every cell has finished.
                paused = false;
            }
        }

        if (candidateCount2 > 0) {
            // The counter runs up from a positive value and parks at -1 once it reaches 1200,
            // which stops further ticking.
            if ((candidateCount2 += move) >= 1200) candidateCount2 = -1;
            result |= 2;
        }

        if (effectQueue.tick(move)) result |= 1;

        if (finished) {
            // fromEffect and effectState are each pushed and updated with their own style on every
            // call while their flag is set.
            effectQueue.push(fromEffect, move, flashSpriteA, fromEffect.alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            if (effectQueue.update(fromEffect, flashSpriteA, null, move)) {
                result |= 2;
            }
        }

        if (animating2) {
            effectQueue.push(effectState, move, defaultStyle, effectState.alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            if (effectQueue.update(effectState, defaultStyle, null, move)) {
                result |= 2;
            }
        }

        for (Iterator it = floatingTexts.iterator(); it.hasNext();) {
            FloatingText ft = (FloatingText)it.next();
            ft.age += move;
            if (ft.age >= 800) it.remove();
        }

        for (Iterator it = highlights.iterator(); it.hasNext();) {
            Effect eff = (Effect)it.next();
            eff.age += move;
            if (eff.age >= 400) it.remove();
        }

        if (!floatingTexts.isEmpty() || !highlights.isEmpty()) {
            result |= 1;
        }

        if (cooldown2 > 0) {
            if ((cooldown2 -= move) <= 0) cooldown2 = 0;
            else result |= 1;
        }

        return result;
    }

    boolean canStartAction() {
        // A new action needs no pending move on the state, no slide target and a playable board.
        return state.pendingMove == null && cursorTarget == null && isPlayable();
    }

    boolean isSettled() {
        return cooldown == 0 && isPlayable();
    }

    // Stores the current position in one of three bookmark slots, spending item 173.
    void placeBookmark(int slot) {
        // Slots outside 0 to 2 are ignored without notice, as are all the failed checks below,
        // which return before any item is spent.
        if (slot >= 0 && slot < 3) {
            if (state.locked) {
                return;
            }
            if (!GameState.instance.getCounter(20).isAtLeast(10)) {
                return;
            }
            if (!state.session.items.has(173)) {
                return;
            }
            Util.Point[] bookmarks = state.bookmarks;
            if (bookmarks != null) {
                if (bookmarks[slot] != null) {
                    return;
                }
                // A cursor position already stored in another slot is not stored twice.
                for (Util.Point point : bookmarks) {
                    if (point != null) {
                        int x = point.x;
                        Util.Point pos = state.session.cursorPos;
                        if (x == pos.x && point.y == pos.y) {
                            return;
                        }
                    }
                }
            }
            state.session.items.consume(173);
            // Adds one of item slot + 237, so slot 2 yields item 239.
            state.session.items.add(slot + 237, 1);
            GameData.BoardState boardState = state;
            // The slot array is created on the first bookmark.
            if (boardState.bookmarks == null) {
                boardState.bookmarks = new Util.Point[3];
            }
            boardState.bookmarks[slot] = new Util.Point(boardState.session.cursorPos);
            // The listener calls come after the state change, so they see the new bookmark.
            listener.onItemConsumed(173);
            listener.onProgressChanged();
            listener.refresh();
        }
    }

    // Shifts the point by the move delta according to the current slide progress.
    void applySlideOffset(Util.Point point, int cellX, int cellY) {
        // Overwrites the shared delta field, which every call reuses.
        getMoveDelta(cellX, cellY, delta, false);
        // While a slide target exists, the point moves linearly with progress across the whole
        // cooldown.
        if (cursorTarget != null) {
            float px = point.x;
            Util.Point d = delta;
            float dx = d.x;
            float t = progress;
            point.x = (int)(px + dx * t);
            point.y = (int)(point.y + d.y * t);
        } else {
            float t = progress;
            float limit = moveSpeed;
            // Otherwise the offset applies only during the first moveSpeed part of progress; after
            // that the point is left unchanged.
            if (t < limit) {
                if (slidingIn) {
                    // Sliding in moves the point forward along the delta; with moveSpeed 0.5 and
                    // progress 0.25, k is 0.5 and the point shifts by half the delta.
                    float k = Util.clamp(t / limit, 0.0f, 1.0f);
                    float px = point.x;
                    Util.Point d = delta;
                    point.x = (int)(px + d.x * k);
                    point.y = (int)(point.y + d.y * k);
                } else {
                    // Sliding out starts a full delta behind and closes in; the same numbers give
                    // k 0.5, so the point sits half the delta back.
                    float k = Util.clamp(1.0f - t / limit, 0.0f, 1.0f);
                    float px = point.x;
                    Util.Point d = delta;
                    point.x = (int)(px - d.x * k);
                    point.y = (int)(point.y - d.y * k);
                }
            }
        }
    }
}
