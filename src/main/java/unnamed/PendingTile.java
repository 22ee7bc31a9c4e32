package unnamed;

/** A mosaic cell flying to its place (GuildMosaicView's reveal animation): cell, elapsed ms (negative = delay), duration. */
public final class PendingTile {
    public int cellX;
    public int cellY;
    public int time;
    public int duration;
}
