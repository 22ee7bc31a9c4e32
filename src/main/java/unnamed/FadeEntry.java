package unnamed;

/** A colour fade over a target, by amount, after delay ms. */
public class FadeEntry {
    public Occupant target;
    public int color;
    public int amount;
    public int delay;
}
