package unnamed;

// Stand-in for renamed library internals (unidentified library) used by Identifier; members as their callers use them.
public class IdentifierVisitor {
    public void accept(Object p0, String p1) {
    }
}
