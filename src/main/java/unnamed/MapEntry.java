package unnamed;

import java.util.ArrayList;

/**
 * An entry of the library's secondary lists: a series of downloaded puzzles (ids, counts, tags),
 * or a ranked row of an ordered list (FieldComparator, NodeIterator).
 */
public final class MapEntry {
    public int id;
    public String title;
    public String subtitle;
    public String author;
    public boolean colored;
    public final ArrayList puzzleIds = new ArrayList();
    public int total;
    public int solvedCount;
    /** Theme codes shown as tags, 0 for none. */
    public int tag1;
    public int tag2;
    public boolean isSeriesChapter;
    /** Id of the puzzle whose preview stands for the series, 0 for none. */
    public int libraryIndex;
    /** Name the series opens by (MA.selectMap). */
    public String mapName;
    public String name;
    public int order;
    public int score;
    public int scoreGroup;
    public int rankAsc;
    public int rankDesc;
    public MapEntry next;
    public MapEntry previous;
}
