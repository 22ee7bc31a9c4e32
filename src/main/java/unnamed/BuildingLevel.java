package unnamed;

/** One level of a building: its name, its sprite on the map, and what building it costs. */
public final class BuildingLevel extends BuildingRecipe {
    public final int nameRes;
    public final int spriteRes;
    /** Where the level's sprite and its badge sit, and the guild level it needs. */
    public float offsetX;
    public float offsetY;
    public float badgeOffsetX;
    public float badgeOffsetY;
    public int requiredLevel;

    public BuildingLevel(int nameRes, int spriteRes, int duration, int exp, ResourceAmount... resources) {
        super(0, nameRes, 0, resources);
        this.nameRes = nameRes;
        this.spriteRes = spriteRes;
        setDuration(duration, exp);
    }
}
