package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator; members as their callers use them.
public class StackRecovery {
    public static int LEVEL;
}
