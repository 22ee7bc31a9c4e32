package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HermeticOverrides, MultiRoleAdapter; members as their callers use them.
public final class NamedToken {
    public final String name;
    public final int kind;

    public NamedToken(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }
}
