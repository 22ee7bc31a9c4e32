package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest; members as their callers use them.
public class CollectionChecks {
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
