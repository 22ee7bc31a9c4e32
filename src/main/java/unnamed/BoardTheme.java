package unnamed;

/**
 * A look of the board: six style numbers (margins: background picture, block style, font and
 * three more), six colours and the cross-number type (mode). viewHeight and dpi are the board
 * snapshot's extra values. Stored in preferences as its toString form.
 */
public final class BoardTheme {
    public int[] margins = new int[6];
    /** Colours: four theme colours, then the row and column tint (0 for none). */
    public int[] palette = new int[6];
    public int viewHeight;
    public int dpi;
    public int mode;

    public BoardTheme() {
    }

    /** From the twelve numbers: six styles and six colours. */
    public BoardTheme(int[] values) {
        System.arraycopy(values, 0, margins, 0, 6);
        System.arraycopy(values, 6, palette, 0, 6);
    }

    /** Copies every value; without all the cross-number type is kept. */
    public void copyFrom(BoardTheme o, boolean all) {
        margins = o.margins.clone();
        palette = o.palette.clone();
        viewHeight = o.viewHeight;
        dpi = o.dpi;
        if (all) mode = o.mode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int v : margins) sb.append(v).append(',');
        for (int v : palette) sb.append(v).append(',');
        return sb.append(mode).toString();
    }

    /** Reads the toString form; false leaves the theme unchanged. */
    public boolean parse(String s) {
        if (s == null) return false;
        String[] parts = s.split(",");
        if (parts.length < 12) return false;
        int[] v = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        BoardTheme t = new BoardTheme(v);
        t.mode = parts.length > 12 ? v[12] : 0;
        t.viewHeight = viewHeight;
        t.dpi = dpi;
        copyFrom(t, true);
        return true;
    }
}
