package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ChannelIterator; members as their callers use them.
public class StackRecovery {
    public static int LEVEL;
}
