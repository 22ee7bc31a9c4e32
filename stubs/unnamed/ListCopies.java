package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage; members as their callers use them.
public class ListCopies {
    public static MessageList mutableCopy(MessageList p0) {
        return null;
    }
}
