package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class Futures {
    public static Result immediate(Command p0) {
        return null;
    }
}
