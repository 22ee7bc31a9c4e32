package unnamed;

/** Keeps a target drawn in place for delay ms. */
public class DelayEntry {
    public Occupant target;
    public int delay;
}
