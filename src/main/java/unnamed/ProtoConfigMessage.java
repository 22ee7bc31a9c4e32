/*
 * Message class with an optional metadata field and a list of items, wired into ProtoBase through
 * dynamicMethod. The static block creates and registers the shared default instance, which
 * dynamicMethod hands out directly and through its factory and parser cases; the parser is built
 * on first request and then reused.
 */
package unnamed;

import java.util.List;

public final class ProtoConfigMessage extends ProtoBase {
    private int bitField0;

    private ConfigMetadata metadata;

    public final ConfigMetadata getMetadata() {
        // An unset metadata reads as ConfigMetadata's default instance instead of null.
        return this.metadata == null ? ConfigMetadata.getDefaultInstance() : this.metadata;
    }

    /**
     * Starts as the shared empty list; getItems returns this field itself, not a copy.
     */
    private ProtoList items = ObjectArrayList2.EMPTY_LIST;

    public final List getItems() {
        return this.items;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke) {
        // Cases are methodToInvoke minus one: 1 returns byte 1, 3 a RawMessageInfo over the
        // default instance, 4 a new empty message, 5 a factory, 6 the default instance and 7 the
        // parser; any other value, 2 included, throws NullPointerException through throw null.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = new Object[4];
                objArr[0] = "";
                objArr[1] = "";
                objArr[2] = ConfigItem.class;
                objArr[3] = "";
                ProtoConfigMessage instance = defaultInstance;
                return new RawMessageInfo(instance, "", objArr);
            case 3:
                return new ProtoConfigMessage();
            case 4:
                return new DefaultFactory(defaultInstance);
            case 5:
                return defaultInstance;
            case 6:
                // Lazily create the parser with double-checked locking
                MessageParser localParser = parser;
                // parser is volatile, so the unlocked first read sees a fully built parser, and
                // the second read inside the lock keeps two threads from each creating one.
                if (localParser == null) {
                    synchronized (ProtoConfigMessage.class) {
                        localParser = parser;
                        if (localParser == null) {
                            localParser = new LazyParser(defaultInstance);
                            parser = localParser;
                        }
                    }
                }
                return localParser;
            default:
                throw null;
        }
    }

    private static final ProtoConfigMessage defaultInstance;
    private static volatile MessageParser parser;
    static {
        ProtoConfigMessage instance = new ProtoConfigMessage();
        defaultInstance = instance;
        ProtoBase.registerDefaultInstance(ProtoConfigMessage.class, instance);
    }
}
