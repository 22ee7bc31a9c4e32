package unnamed;

/** A "more puzzles" row after a list: the fixed category it opens. */
public final class CategoryLink {
    public int category;
}
