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
}
