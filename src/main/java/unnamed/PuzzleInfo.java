package unnamed;

/**
 * A puzzle's name line (BaseGame.fillInfo: name, extra) and the rating of its picture by
 * Grid.analyze: kind (3 trivial, 8 true nonogram, 9 symmetric, 10 some coloring, 11 much coloring,
 * 12 mosaic), coverage in percent of cells solvable line by line alone, hasDetails when a large
 * board is mostly coloring, tooMany when it has too many 1-1-1 patterns.
 */
public class PuzzleInfo {
    public String name;
    public String extra;
    public int kind;
    public int coverage;
    public boolean hasDetails;
    public boolean tooMany;
}
