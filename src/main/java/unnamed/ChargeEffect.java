package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An autonomous dungeon run: the hero fights the level's battle setup on his own while time
 * passes. progress counts the seconds run so far and is -1 once the run is complete.
 */
public class ChargeEffect extends BaseLevel {
    public boolean bonus;
    public int progress;
    /** Alias of progress read by the guild map: -1 when the run is complete. */
    public int state;
    public boolean alert;
    /** Companions taken along, one bit per companion slot. */
    public int slotMask;
    public long startTime;

    public ChargeEffect(int levelId, FamiliarGroup hero) {
        this.levelId = levelId;
        this.group = hero;
        this.startTime = System.currentTimeMillis();
        initLayers();
    }

    @Override
    public final ChargeEffect getAutoRun() {
        return this;
    }

    public final ChargeEffect getCurrent() {
        return this;
    }

    /** Advances the run to the given time; the run completes after the battle setup's duration. */
    public final void update(long now) {
        if (progress == -1) {
            return;
        }
        int duration = biome.battleSetup.duration;
        if (bonus) {
            duration /= 2;
        }
        progress = (int) ((now - startTime) / 1000L);
        if (progress >= duration) {
            progress = -1;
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
        out.writeLong(startTime);
    }
}
