package unnamed;

/** An occupant drawn a second time over the map at cell (x, y), fading by fade. */
public class QueuedEffect {
    public Occupant occupant;
    public int x;
    public int y;
    public int fade;
}
