package unnamed;

/** A building level or upgrade under construction: what it builds and how long it has run (ms). */
public final class ConstructionTask {
    public final BuildingRecipe recipe;
    public final long startTime;
    public long elapsed;

    public ConstructionTask(BuildingRecipe recipe, long startTime) {
        this.recipe = recipe;
        this.startTime = startTime;
    }

    public final boolean isDone() {
        return elapsed >= recipe.duration * 1000L;
    }

    public final int remainingMillis() {
        return (int) Math.max(recipe.duration * 1000L - elapsed, 0);
    }
}
