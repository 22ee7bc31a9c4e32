package unnamed;

/** A number or icon rising above an occupant for a moment (age in ms, gone at 800). */
public class FloatingText {
    public Occupant owner;
    public Occupant target;
    public int frameId;
    public int iconRes;
    public int stage;
    public int flags;
    public int age;
}
