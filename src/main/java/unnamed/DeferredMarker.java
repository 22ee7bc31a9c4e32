package unnamed;

/** An occupant whose drawing waits until its row is reached, with its fade. */
public class DeferredMarker {
    public Occupant occupant;
    public int fade;
}
