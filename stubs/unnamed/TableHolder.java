package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CodepointTable; members as their callers use them.
public class TableHolder {
    public int position;
    public Object target;

    public int fieldOffset(int p0) {
        return 0;
    }
}
