package unnamed;

/** A technology a building can research: learned once its resources were paid and its time ran. */
public final class Tech {
    public final int id;
    public final int nameRes;
    public final int descRes;
    public final ResourceAmount[] resources;
    public boolean learned;

    public Tech(int id, int nameRes, int descRes, ResourceAmount... resources) {
        this.id = id;
        this.nameRes = nameRes;
        this.descRes = descRes;
        this.resources = resources;
    }

    /** A tech that needs another learned first (0: none), and one not shown in the lists. */
    public int requiredTech;
    public boolean hidden;
    /** Research time (s) and experience it gives. */
    public int duration = 600;
    public int exp = 10;

    public String getName(android.content.Context context) {
        return context.getString(nameRes);
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The research as a recipe: its cost, time and experience (the dialog's progress and build button read it). */
    public BuildingRecipe asRecipe() {
        BuildingRecipe r = new BuildingRecipe(id, nameRes, descRes, resources);
        r.duration = duration;
        r.exp = exp;
        return r;
    }
}
