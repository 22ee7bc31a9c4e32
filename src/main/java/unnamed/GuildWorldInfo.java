package unnamed;

/** The dungeon world a loot result came from (its mosaic): the world index and the replay depth. */
public final class GuildWorldInfo {
    public int world;
    public int depth;
}
