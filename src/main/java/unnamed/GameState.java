package unnamed;

/**
 * One step of a tutorial script (GA.getTutorial). type selects what the step does: below 40 it
 * shows textRes in a hint dialog (type 2 also waits until the regions hold colour param), 40 and
 * above act on the board (40 scroll, 41 play moves, 42 paint regions with param, 43 panel colours,
 * 44 centre, 45 record progress param). flags hold the dialog and icon options.
 */
public class GameState {
    public int type;
    public int textRes;
    public int argRes;
    public int flags;
    /** Colour, drawable or counter of the step, depending on type. */
    public int param;
    public CellBounds[] regions;
    public TipOption tip;

    public GameState(int type, int textRes) {
        this(type, textRes, 0, 0, null);
    }

    public GameState(int type, int textRes, int flags, int param) {
        this(type, textRes, flags, param, null);
    }

    public GameState(int type, int textRes, int flags, int param, CellBounds[] regions) {
        this.type = type;
        this.textRes = textRes;
        this.flags = flags;
        this.param = param;
        this.regions = regions;
    }

    public GameState(int type, int textRes, TipOption tip, int flags, int param) {
        this(type, textRes, flags, param, null);
        this.tip = tip;
    }
}
