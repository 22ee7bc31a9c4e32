/*
 * Reads the default channel buffer size from a kotlinx.coroutines system property, passing 64 and
 * the bounds 1 to Integer.MAX_VALUE - 1.
 */
package unnamed;

public final class ChannelDefaults {
    public static final ChannelDefaults INSTANCE = new ChannelDefaults();
    public static final int DEFAULT_BUFFER = (int) ParentHolder.systemProp(
            "kotlinx.coroutines.channels.defaultBuffer", (long) 64, (long) 1, (long) Integer.MAX_VALUE - 1);
}
