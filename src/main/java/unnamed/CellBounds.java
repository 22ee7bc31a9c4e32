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

    /**
     * A run along one line: pos and length along it, thickness across (0 for an arrow). A column
     * run (column true) has x = line and height = length; a row run has y = line and width = length.
     */
    public CellBounds(boolean column, int pos, int line, int length, int thickness) {
        if (column) {
            this.x = line;
            this.y = pos;
            this.width = thickness;
            this.height = length;
        } else {
            this.x = pos;
            this.y = line;
            this.width = length;
            this.height = thickness;
        }
    }
}
