package unnamed;

/**
 * The score of a solved puzzle (ActionTask 2): what it was played as (game type, hint mode, size,
 * colour, kind, modes), the penalties for hints and mistakes with their ratios, the multiplier and
 * the points; points is what the guild credits for it (BoardState.buildDraft).
 */
public final class PuzzleScore {
    public double multiplier = 1.0;
    public int gameType;
    public int hintMode;
    public boolean monochrome;
    public boolean compactLayout;
    public int width;
    public int height;
    public boolean colored;
    public int kind;
    public int horizontalMode;
    public int verticalMode;
    public int hintPenalty;
    public int mistakePenalty;
    public double hintRatio;
    public double mistakeRatio;
    /** Points of the puzzle itself. */
    public int score;
    /** Guild points credited for it. */
    public int points;
}
