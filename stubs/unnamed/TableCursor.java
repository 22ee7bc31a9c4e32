package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ArrayIterator, CodepointTable and by stand-ins TableRef; members as their callers use them.
public interface TableCursor {
    int position = 0;
    Object target = null;

    int fieldOffset(int p0);
}
