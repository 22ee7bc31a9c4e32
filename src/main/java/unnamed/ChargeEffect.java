package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An autonomous dungeon run: the hero fights the level's battle setup on his own while time
 * passes. progress counts the milliseconds run so far and is -1 once the run is complete.
 */
public class ChargeEffect extends BaseLevel {
    public boolean bonus;
    public int progress;
    /** Alias of progress read by the guild map: -1 when the run is complete. */
    public int state;
    public boolean alert;
    /** Companions taken along, one bit per companion slot. */
    public int slotMask;

    public ChargeEffect(int levelId, FamiliarGroup hero) {
        this.levelId = levelId;
        this.group = hero;
        initLayers();
    }

    @Override
    public final ChargeEffect getAutoRun() {
        return this;
    }

    public final ChargeEffect getCurrent() {
        return this;
    }

    /** Moves the run on by ms (BoardState.advance, with the guild's other timers); it completes after the battle setup's duration. */
    public final void advance(int ms) {
        if (progress == -1) {
            return;
        }
        int duration = biome.battleSetup.duration;
        if (bonus) {
            duration /= 2;
        }
        progress += ms;
        if (progress >= duration) {
            progress = -1;
            // The hero has cleared the level made from the run's seed: he carries its chest and his kills' loot.
            TileMap map = new TileMap(levelId, group);
            new LevelGenerator().generateWithRetry(map, seed);
            for (Occupant o : map.tileObjects) {
                if (o instanceof Actor && o != map.player) {
                    int loot = GameTables.rewardFor(levelId, o.sprite.kind);
                    if (loot > 0) player.items.add(loot, 1);
                } else if (o != null && !(o instanceof Actor) && o.itemId > 0) {
                    player.items.add(o.itemId, o.amount);
                }
            }
        }
        state = progress;
    }

    @Override
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(levelId);
        out.writeInt(seed);
        out.writeBoolean(bonus);
        out.writeInt(progress);
        out.writeInt(slotMask);
    }
}
