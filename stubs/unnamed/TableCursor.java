package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CodepointTable and by stand-ins TableRef and by 1 library file that nothing calls; members as their callers use them.
public interface TableCursor {
    int position = 0;
    Object target = null;

    int fieldOffset(int p0);
}
