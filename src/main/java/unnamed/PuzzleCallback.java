package unnamed;

/** Called when the puzzle of an object is solved: the object opens. */
public class PuzzleCallback implements Runnable {
    public final BoardController controller;
    public final Occupant object;
    public final int puzzle;

    public PuzzleCallback(BoardController controller, Occupant object, int puzzle) {
        this.controller = controller;
        this.object = object;
        this.puzzle = puzzle;
    }

    @Override
    public void run() {
        object.activated = true;
        object.opened = true;
        controller.view.invalidateBoard();
    }
}
