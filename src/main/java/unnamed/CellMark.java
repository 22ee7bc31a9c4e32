package unnamed;

/**
 * A tutorial step that points at one line: column x (y -1), row y (x -1), or none (both -1). It is
 * applied on the way to the next shown step.
 */
public final class CellMark extends GameState {
    public static final int TYPE = 46;
    public final int x;
    public final int y;

    public CellMark(int x, int y) {
        super(TYPE, 0);
        this.x = x;
        this.y = y;
    }
}
