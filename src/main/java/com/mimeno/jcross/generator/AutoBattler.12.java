/*
 * Drives a turn-based board of creatures and objects: it sets up a level from a
 * GameData.BoardState, decides which actions and abilities are usable, and spawns summoned
 * creatures, pets and a guardian near the player. initLevel must run first, because it stores the
 * state, listener and board arrays that every other method reads. Drawing, messages and button
 * refreshes go out through the BoardListener, while spawning and stat changes go into the shared
 * BoardState. Timing and animation are requested through waitFor, advanceTime and animateCreature
 * after each spawn.
 */
package com.mimeno.jcross.generator;

import android.content.Context;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.game.GameState;
import com.mimeno.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class AutoBattler {
    static final EffectQueue.EffectType[] PARTICLE_TYPES;
    static final EffectQueue.EffectType MAIN_PARTICLE;
    static final EffectQueue.EffectType EXTRA_PARTICLE;
    /**
     * Shared scratch storage, so it belongs to the class rather than to any one board.
     */
    private static final Util.Point[] scratchPoints;
    boolean animating;
    int turnCount;
    int moveCount;
    float animProgress;
    GameData.GameObject focusObject;
    Util.Point focusCell;
    GameData.Creature activeCreature;
    GameData.Creature lastSpawned;
    /**
     * Raw lists; their element types are fixed only by the code that fills them.
     */
    ArrayList visibleObjects;
    boolean inputLocked;
    GameData.Action pendingAction;
    boolean alwaysRun;
    boolean trapsIndifferent;
    boolean perk14Unlocked;
    public GameData.BoardState state;
    boolean pickTile;
    int[] palette;
    Util.Point touchPoint;
    byte[] shades;
    float cameraX;
    private Context context;
    float cameraY;
    private BoardListener listener;
    public float scale;
    private int width;
    private int height;
    private GameData.Cell[] cells;
    /**
     * Index of the first object whose def id is 35. The value 0 stands for none seen yet, and
     * initLevel's scan relies on that.
     */
    int firstKind35Index;
    private byte[] cellFlags2;
    int firstKind60Index;
    private short[] cellCounts;
    int startX;
    /**
     * Despite its name, holds a per-level copy of GameData.DEFAULT_COLORS, with slot 1 replaced by
     * a non-zero accent colour.
     */
    private int[] cellCounts2;
    int startY;
    private boolean dirty;
    long startTime;
    private boolean paused;
    String levelKey;
    private boolean particlesEnabled;
    private boolean extraParticlesEnabled;
    private boolean perk12Unlocked;
    boolean cleared;
    private boolean suspended;
    public int boardWidth;
    public int boardHeight;
    public float speed;
    int frameCount;
    boolean dragging;
    GameData.GameObject selectedObject;
    GameData.GameObject targetObject;
    ArrayList pendingActions = new ArrayList<>();
    /**
     * -1 means nothing is selected.
     */
    int selectedIndex = -1;
    private final EffectQueue effectQueue = new EffectQueue();
    /**
     * Two independent particle states, one for MAIN_PARTICLE and one for EXTRA_PARTICLE. Both are
     * advanced by the same effectQueue.
     */
    private EffectQueue.EffectState fromEffect = new EffectQueue.EffectState();
    private EffectQueue.EffectState effectState = new EffectQueue.EffectState();
    private ArrayList floatingTexts = new ArrayList<>();
    private ArrayList highlights = new ArrayList<>();
    private boolean activatable = false;
    Util.Point tmpPoint = new Util.Point();

    /**
     * Caches the board size, cells and colour tables from the state, scans the objects and the
     * entrance, and prepares per-object values and particles. The listener is stored before
     * onGuardianChanged is called, so a board that already has a guardian kind reports it at once.
     */
    public void initLevel(Context ctx, GameData.BoardState state, BoardListener listener, float scale) {
        this.context = ctx;
        this.state = state;
        this.listener = listener;
        this.scale = scale;
        int group = GameData.groupOf(state.difficulty);
        this.palette = GameData.GROUP_PALETTES[group];
        this.shades = GameState.Defs.GROUP_SHADES[group];
        this.width = this.state.width;
        this.height = this.state.height;
        this.cells = this.state.cells;
        this.cellFlags2 = this.state.cellFlags;
        // Builds a key such as the difficulty key, a dash, then the level number (for example
        // "key-7").
        this.levelKey = GameData.difficultyKey(this.state.difficulty) + "-" + this.state.number;
        int[] defaultColors = GameData.DEFAULT_COLORS;
        // Copying here means the accent override below never writes into the shared default array.
        this.cellCounts2 = Arrays.copyOf(defaultColors, defaultColors.length);
        int accentColor = this.state.options.accentColor;
        // An accent colour of 0 means none was chosen, so the default in slot 1 stays.
        if (accentColor != 0) {
            this.cellCounts2[1] = accentColor;
        }
        this.dirty = true;
        this.perk12Unlocked = this.state.profile.getPerk(12) > 0;
        // Records the first index of def ids 35 and 60, skipping null slots. The loop ends early
        // once both indices are non-zero.
        for (int index = 0; index < this.state.objectCount; index++) {
            GameData.GameObject object = this.state.objects[index];
            if (object != null) {
                if (this.firstKind35Index == 0 && object.def.id == 35) {
                    this.firstKind35Index = index;
                }
                if (this.firstKind60Index == 0 && object.def.id == 60) {
                    this.firstKind60Index = index;
                }
                if (this.firstKind35Index != 0 && this.firstKind60Index != 0) {
                    break;
                }
            }
        }
        // locate the first entrance cell, scanning row by row
        search:
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                if (this.cells[this.width * row + col].isEntrance()) {
                    this.startX = col;
                    this.startY = row;
                    break search;
                }
            }
        }
        this.cellCounts = new short[this.state.objectCount];
        // Seeded from the level number, so a given level always yields the same sequence. For
        // level 0 the seed is 1001 * 69069 = 69138069. Each value is shifted right by 15 without
        // sign and then cast to short.
        Util.Rand rand = new Util.Rand((this.state.number + 1001) * 69069);
        for (int index = 0; index < this.state.objectCount; index++) {
            this.cellCounts[index] = (short) (rand.next() >>> 15);
        }
        // Seeded from the clock, unlike the board values above, so particle motion differs each
        // time a level is played.
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        this.effectQueue.init(PARTICLE_TYPES, 1.0F, random);
        this.particlesEnabled = true;
        this.extraParticlesEnabled = this.state.options.extraParticles;
        // run the particle simulation ahead so the level starts with particles in place
        for (int time = 0; time < 500; time += 30) {
            this.effectQueue.emit(this.fromEffect, 30, MAIN_PARTICLE, this.fromEffect.density, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            this.effectQueue.update(this.fromEffect, MAIN_PARTICLE, null, 30);
            if (this.state.options.extraParticles) {
                this.effectQueue.emit(this.effectState, 30, EXTRA_PARTICLE, this.effectState.density, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                this.effectQueue.update(this.effectState, EXTRA_PARTICLE, null, 30);
            }
        }
        // Player preferences read once per level. Traps default to indifferent and running
        // defaults to on.
        this.pickTile = UApp.app.getPrefBoolean("DNG_PICK_TILE", false);
        this.alwaysRun = UApp.app.getPrefBoolean("DNG_ALWAYS_RUN", true);
        this.trapsIndifferent = UApp.app.getPrefBoolean("DNG_TRAPS_INDIF", true);
        this.perk14Unlocked = this.state.profile.getPerk(14) > 0;
        GameData.GuardianKind guardianKind = this.state.guardianKind;
        if (guardianKind != null) {
            this.listener.onGuardianChanged(guardianKind);
        }
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Places a creature of typeId on a free cell found around the player and faces it toward the
     * player. It then sets its lifetime to duration and waits 350 ms. Returns false, with nothing
     * spawned, when findFreeCell finds no cell.
     */
    boolean summonCreature(int typeId, int duration) {
        if (!findFreeCell(state.player.position, 2, 3, -1, tmpPoint)) {
            return false;
        }
        GameData.Creature creature = state.spawnCreature(typeId, tmpPoint.x, tmpPoint.y, false, 0);
        lastSpawned = creature;
        turnTowards(creature, state.player.position);
        creature.duration = duration;
        onObjectSpawned(creature, null);
        // Requested only after spawning, so the new creature's appearance is part of the wait.
        waitFor(350);
        return true;
    }

    /**
     * Pet abilities map to slots by id minus 225, so ability 226 is slot 1. The answer is false
     * when the slot is outside the profile's pet list, empty, already has a live creature or has
     * no stored HP. It is also false when the profile reports no availability. Otherwise one
     * charge must remain, either on the player or on the slot itself.
     */
    boolean canSummonPet(GameState.Ability ability) {
        int slotIndex = ability.id - 225;
        if (slotIndex >= 0 && slotIndex < state.profile.pets.size()) {
            GameData.BoardState.PetSlot slot = state.petSlots[slotIndex];
            if (slot == null) {
                return false;
            }
            if (slot.creature != null) {
                return false;
            }
            if (slot.storedHp <= 0) {
                return false;
            }
            if (((GameData.PetInfo) state.profile.pets.get(slotIndex)).available <= 0) {
                return false;
            }
            return state.player.summonCharges.get() > 0 || slot.charges.get() > 0;
        }
        return false;
    }

    /**
     * Allows only one guardian at a time. The kind comes from the profile via pickGuardian, where
     * -1 means no kind can be chosen. The kind is stored and applied, and the listener is told,
     * before creature type 198 is spawned.
     */
    boolean summonGuardian() {
        if (state.guardian != null) {
            return false;
        }
        int kindIndex = GameState.Defs.pickGuardian(state.profile);
        if (kindIndex == -1) {
            return false;
        }
        // Uses different search arguments from summonCreature; a failure here leaves guardianKind
        // unchanged.
        if (!findFreeCell(state.player.position, 2, 4, 2, tmpPoint)) {
            return false;
        }
        state.guardianKind = GameState.Defs.GUARDIANS[kindIndex];
        state.applyGuardianKind();
        listener.onGuardianChanged(state.guardianKind);
        state.guardian = lastSpawned = state.spawnCreature(198, tmpPoint.x, tmpPoint.y, false, 1);
        turnTowards(state.guardian, state.player.position);
        onObjectSpawned(state.guardian, null);
        animateCreature(state.player, 3, true, 350);
        return true;
    }

    /**
     * Sets cleared once state.countRemaining() reaches 0. It is never reset, so later calls return
     * at once.
     */
    void checkCleared() {
        if (cleared) {
            return;
        }
        if (state.countRemaining() == 0) {
            cleared = true;
        }
    }

    /**
     * Places the pet at the given point with the HP and saved state kept in its slot. It empties
     * the stored HP so the slot reads as in use, and spends one charge. The player's summon
     * charges are spent before the slot's own.
     */
    boolean summonPet(GameState.Ability ability, Util.Point point) {
        boolean available = canSummonPet(ability);
        int index = 0;
        if (!available) {
            return false;
        }
        if (!state.player.abilities.contains(ability.id)) {
            return false;
        }
        int abilityId = ability.id;
        int slotIndex = abilityId - 225;
        GameData.BoardState.PetSlot slot = state.petSlots[slotIndex];
        // Runs before slot.creature is assigned below, so releasing the slot cannot clear the new
        // creature.
        state.releasePet(slotIndex);
        turnTowards(state.player, point);
        // The creature type is the ability id minus 30; ability 226, for example, spawns type 196.
        // The pet faces the same way as the player.
        GameData.Creature creature = state.spawnCreature(abilityId - 30, point.x, point.y, state.player.facingLeft, 1);
        lastSpawned = creature;
        slot.creature = creature;
        creature.setHp(slot.storedHp);
        slot.storedHp = 0;
        slot.creature.savedState = slot.savedState;
        if (state.player.summonCharges.get() > 0) {
            state.player.summonCharges.add(-1);
        } else {
            slot.charges.add(-1);
        }
        ((GameData.PetInfo) state.profile.pets.get(slotIndex)).addSummons(1);
        advanceTime(20);
        // Refreshes at most three pet buttons, ids 225 to 227, since charges and slot state have
        // changed.
        int buttonCount = Math.min(state.profile.pets.size(), 3);
        for (; index < buttonCount; index++) {
            listener.updateActionButton(index + 225);
        }
        listener.onActionUsed(ability.id);
        listener.invalidate();
        onObjectSpawned(slot.creature, null);
        animateCreature(state.player, 3, true, 350);
        return true;
    }

    // isometric projection of a cell, optionally relative to the camera
    void cellToScreen(int col, int row, Util.Point point, boolean relative) {
        int x = point.x = (col + row) * 64;
        int y = point.y = (row - col) * 32;
        if (relative) {
            point.x = (int) (x - cameraX);
            point.y = (int) (y - cameraY);
        }
    }

    /**
     * Ids of 20000 and above are looked up in GameData.ACTIONS and all others in
     * GameState.ABILITIES. Each must be allowed for the current indoor or outdoor setting. An
     * unknown action id returns false.
     */
    boolean isActionAvailable(int actionId) {
        if (actionId >= 20000) {
            GameData.Action action = (GameData.Action) GameData.ACTIONS.get(actionId);
            if (action == null) {
                return false;
            }
            if (state.outdoors ? !action.allowedOutdoors : !action.allowedIndoors) {
                return false;
            }
            // Actions 20005 and 20006 have their own cost checks, and 20006 also needs
            // hasTarget(). Other actions pass once the setting check succeeds.
            if (actionId == 20005) {
                if (!canAfford(0, 1, 0, 0, 0, true, true)) {
                    return false;
                }
            } else if (actionId == 20006) {
                if (!hasTarget()) {
                    return false;
                }
                if (!canAfford(1, 0, 0, 0, 0, true, true)) {
                    return false;
                }
            }
        } else {
            GameState.Ability ability = (GameState.Ability) GameState.ABILITIES.get(actionId);
            GameData.BoardState board = state;
            if (board.outdoors ? !ability.allowedOutdoors : !ability.allowedIndoors) {
                return false;
            }
            int category = ability.category;
            // Category 6 is blocked while a spell is active. Category 7 is the pet category
            // checked through canSummonPet.
            if (category == 6 && board.activeSpell != null) {
                return false;
            }
            if (category == 7 && !canSummonPet(ability)) {
                return false;
            }
            // The cost check runs only for abilities that have some MP, EP, HP or item cost.
            if ((ability.mpCost > 0 || ability.epCost > 0 || ability.hpCost > 0 || ability.itemCost != 0)
                    && !canAffordAbility(ability, 0, true, true)) {
                return false;
            }
            // Ability 185 is refused while a guardian exists, which matches summonGuardian's
            // one-guardian rule.
            if (ability.id == 185 && state.guardian != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks the board uses for drawing, dialogs, HUD and button updates, and for
     * level-complete, game-over and guardian notices. The class draws and reports only through
     * this interface.
     */
    public interface BoardListener {
        void showMessage(String text, int duration);

        void drawIcon(int icon, float x, float y, boolean highlighted);

        void drawSpriteFrame(int sprite, int frame, float x, float y, float width, float height, float angle, float scaleX, float scaleY);

        void restoreState();

        void setClipEnabled(boolean enabled);

        void drawSpriteRect(int sprite, float left, float top, float right, float bottom, boolean flipped);

        void setPaused(boolean paused);

        void drawLine(int color, float thickness, Util.Point from, Util.Point to);

        void drawSpriteFlipped(int sprite, float x, float y, float scale, boolean flipX, boolean flipY);

        void drawSpriteTransformed(int sprite, float x, float y, float width, float height, float angle, float pivotX, float pivotY);

        void saveState();

        void drawSpriteScaled(int sprite, float x, float y, boolean flipX, boolean flipY, float scale);

        void drawSpriteRotated(int sprite, float x, float y, float scale, float angle, boolean flipped);

        void onLevelComplete();

        void onGameOver();

        void drawSpriteAt(int sprite, float scale, Util.Point position);

        void showToast(String text, int duration);

        void fillRect(int color, float left, float top, float right, float bottom);

        void invalidate();

        void setControlsVisible(boolean visible, boolean animate);

        void drawSprite(int sprite, float x, float y);

        void drawSpriteSized(int sprite, float x, float y, float size, boolean flipped);

        void drawGradient(boolean vertical, float left, float top, float right, float bottom, float startAlpha, float endAlpha, float scale);

        void beginFrame();

        void endFrame();

        void drawSpriteAtPoint(int sprite, Util.Point position);

        void onGuardianChanged(GameData.GuardianKind kind);

        void onStateChanged();

        void drawSpriteWithAngle(int sprite, float x, float y, float width, float height, float angle, boolean flipped);

        void setBusy(boolean busy);

        void updateActionButton(int actionId);

        void setAlpha(int alpha);

        void setBlendingModeAdd(boolean add);

        void setTextColor(int color);

        void setTint(int color);

        void drawText(String text, float x, float y, boolean centered);

        void setHudVisible(boolean visible);

        void drawSpriteScaledRotated(int sprite, float x, float y, float scaleX, float scaleY, float angle);

        void onActionUsed(int actionId);

        void showDialog(int kind, String title, int icon, GameState.Cost cost, GameState.Item item,
                GameState.Cost altCost, Runnable onConfirm);

        boolean drawCell(int col, int row, int kind, float alpha, boolean highlighted);

        void confirm(String text, Runnable onConfirm);
    }

    /**
     * Data for one hit: grid position, target, damage, timing, a critical flag and progress.
     */
    public static class HitInfo {
        int x;
        int y;
        int kind;
        GameData.GameObject target;
        int damage;
        int time;
        boolean critical;
        float progress;
    }

    /**
     * A delayed effect at a grid position. Its timing comes from delay, duration and elapsed.
     */
    static class PendingEffect {
        int elapsed;
        int type;
        int x;
        int y;
        int value;
        int delay;
        int duration;
        int color;
        WeakReference sourceRef;

        public PendingEffect(int type, int x, int y, int value, int delay, int duration, GameData.GameObject source, int color) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.value = value;
            this.delay = delay;
            this.duration = duration;
            this.color = color;
            // A weak reference, so a queued effect does not keep a removed source object alive.
            this.sourceRef = new WeakReference<>(source);
        }
    }

    /**
     * Ties a value and colour to an object, with an age counter starting at 0.
     */
    static class ObjectMark {
        int age;
        GameData.GameObject target;
        int value;
        int color;

        public ObjectMark(GameData.GameObject target, int value, int color) {
            this.target = target;
            this.value = value;
            this.color = color;
        }
    }

    /**
     * A possible target with its position and a score.
     */
    private static class TargetCandidate {
        GameData.GameObject target;
        int x;
        int y;
        int score;
    }

    private static class ObjectWeight {
        GameData.GameObject target;
        int weight;
    }

    /**
     * One entry of the info display; kind selects how value and width are read.
     */
    static class InfoLine {
        InfoKind kind;
        GameData.GameObject target;
        int x;
        int y;
        int width;
        int value;
    }

    enum InfoKind {
        ICO,
        ICO_BIG,
        BUFFS,
        REQUIRE_MP,
        REQUIRE_EP,
        CRITTER_HP,
        TAMEABLE
    }
}
