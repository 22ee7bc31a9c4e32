package unnamed;

/**
 * The world a loot result came from (its mosaic): the world index and the replay depth. The guild
 * state's imprint (GameImprint, BoardState.saveState) is one: the mosaic being laid and its progress.
 */
public class GuildWorldInfo {
    public int world;
    public int depth;
}
