package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by Identifier; members as their callers use them.
public class IdentifierVisitor {
    public void accept(Object p0, String p1) {
    }
}
