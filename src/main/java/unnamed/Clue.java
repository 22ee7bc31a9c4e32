package unnamed;

/** One clue number: the length of a run and its palette colour index. */
public final class Clue {
    public int length;
    public int color;

    public Clue() {
    }

    public Clue(int length, int color) {
        this.length = length;
        this.color = color;
    }
}
