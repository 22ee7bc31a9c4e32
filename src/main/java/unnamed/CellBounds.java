package unnamed;

/** A rectangle of board cells; width or height may be negative for a move backwards. */
public final class CellBounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public CellBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
