package unnamed;

/** A badge drawn over an occupant: its kind (type), value, row in the stack and screen point. */
public class OverlayItem {
    public Occupant owner;
    public int type;
    public int value;
    public int row;
    public int x;
    public int y;
}
