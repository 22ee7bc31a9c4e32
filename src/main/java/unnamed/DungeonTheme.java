package unnamed;

/**
 * Colours of a dungeon level's look: the floor tint, the fog and the light. GameTables.themes[1]
 * holds the theme of the current level's biome.
 */
public class DungeonTheme {
    public final int floorTint;
    public final int fogColor;
    public final int lightColor;

    public DungeonTheme(int floorTint, int fogColor, int lightColor) {
        this.floorTint = floorTint;
        this.fogColor = fogColor;
        this.lightColor = lightColor;
    }
}
