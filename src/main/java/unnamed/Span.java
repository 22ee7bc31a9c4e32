package unnamed;

/** A run of equally coloured filled cells in one line of the board, from start to end inclusive. */
public final class Span {
    public int start;
    public int end;
    public int length;
    public int color;

    public Span(int start, int length, int color) {
        this.start = start;
        this.length = length;
        this.end = start + length - 1;
        this.color = color;
    }
}
