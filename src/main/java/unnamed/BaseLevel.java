package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The dungeon level the guild's hero is on: a TileMap for a manual run or a ChargeEffect for an
 * autonomous one. BoardState.activeDialog holds it while the run lasts.
 */
public abstract class BaseLevel {
    /** The main hero who entered. */
    public FamiliarGroup group;
    public Player player;
    public int levelId;
    public int seed;
    public int tilesetId;
    public CellBiome biome;
    /** The fight's turn counter. */
    public int tick;

    /** The map of a manual run, null for an autonomous one. */
    public TileMap getTileMap() {
        return null;
    }

    /** The autonomous run, null for a manual one. */
    public ChargeEffect getAutoRun() {
        return null;
    }

    public TileMap getMap() {
        return getTileMap();
    }

    public boolean isEditable() {
        return true;
    }

    /** Picks the biome of the level and its tile set. */
    public final void initLayers() {
        this.biome = GameTables.battleSetups[Math.max(0, Math.min(levelId, GameTables.battleSetups.length - 1))];
    }

    public abstract void save(DataOutputStream out) throws IOException;

    /** GA.getStatusText while a run is open: cells done in this run, and all of them. */
    public int getDoneCount() {
        return 0;
    }

    public int getTotalCount() {
        return 0;
    }

    /** The level is still being played (the player lives). */
    public boolean isActive() {
        return player == null || player.isAlive();
    }
}
