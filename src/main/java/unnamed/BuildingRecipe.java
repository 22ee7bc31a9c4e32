package unnamed;

/**
 * What a building step costs: a building level, an upgrade (ItemDescriptor) or a market cycle.
 * duration is in seconds; exp is the guild experience it gives when done.
 */
public class BuildingRecipe {
    public final int id;
    public final int titleRes;
    public final int descRes;
    public ResourceAmount[] resources;
    public int duration;
    public int exp;
    /** The order in which the crew slots of a transport are filled. */
    public int[] order;
    /** Done at once, without a construction timer. */
    public boolean instant;
    public int[] linkedIds;
    public float iconScale = 1.0F;

    public BuildingRecipe(int id, int titleRes, int descRes, ResourceAmount... resources) {
        this.id = id;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.resources = resources;
    }

    public final BuildingRecipe setDuration(int seconds, int exp) {
        this.duration = seconds;
        this.exp = exp;
        return this;
    }

    /** Milliseconds a crew takes off the duration: 5% of it per crew member chosen. */
    public final int getTimeBonus(Building building, int[] crew) {
        int members = 0;
        if (crew != null) {
            for (int n : crew) {
                members += n;
            }
        }
        return (int) ((long) duration * 1000 * Math.min(members, 10) * 5 / 100);
    }
}
