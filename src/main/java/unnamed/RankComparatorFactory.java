package unnamed;

/**
 * Orders puzzles for the top lists: kind 6 by average quality, best first; equal ratings keep the
 * newer puzzle first.
 */
public final class RankComparatorFactory extends ComparatorNode {

    public RankComparatorFactory(int kind) {
        super(kind);
    }

    @Override
    public int compare(Object a, Object b) {
        BaseGame first = (BaseGame) a;
        BaseGame second = (BaseGame) b;
        int result = Float.compare(second.getScaleX(), first.getScaleX());
        if (result == 0 && first instanceof LibraryPuzzle && second instanceof LibraryPuzzle) {
            result = Integer.compare(((LibraryPuzzle) second).timestamp, ((LibraryPuzzle) first).timestamp);
        }
        return direction * result;
    }
}
