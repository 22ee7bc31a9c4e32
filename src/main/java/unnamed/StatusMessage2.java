/*
 * Holds three enum-like int fields, kind, priority and level, with a presence bitField. It answers
 * the same numbered dynamicMethod requests as ConfigMessage. Its schema info pairs each field with
 * a verifier from EnumVerifiers. The getters translate stored raw numbers into 1-based codes and
 * fall back to 1 for values they do not recognise.
 */
package unnamed;

public final class StatusMessage2 extends ProtoBase {
    private static volatile MessageParser parser;
    private int bitField;
    private int kind;
    private int priority;
    private int level;
    private static final StatusMessage2 defaultInstance = new StatusMessage2();

    @Override // unnamed.ProtoBase
    public final Object dynamicMethod(int i) {
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 2) {
                if (i2 != 3) {
                    if (i2 != 4) {
                        if (i2 != 5) {
                            if (i2 == 6) {
                                MessageParser messageParser = parser;
                                if (messageParser == null) {
                                    synchronized (StatusMessage2.class) {
                                        messageParser = parser;
                                        if (messageParser == null) {
                                            messageParser = new LazyParser(defaultInstance);
                                            parser = messageParser;
                                        }
                                    }
                                }
                                return messageParser;
                            }
                            throw null;
                        }
                        return defaultInstance;
                    }
                    // Unlike ConfigMessage, the builder request returns a DefaultFactory wrapping
                    // the default instance rather than a message-specific builder class.
                    return new DefaultFactory(defaultInstance);
                }
                return new StatusMessage2();
            }
            StatusMessage2 statusMessage2 = defaultInstance;
            Object[] objArr = {"", "", EnumVerifiers.KIND_VERIFIER, "", EnumVerifiers.PRIORITY_VERIFIER, "", EnumVerifiers.LEVEL_VERIFIER};
            return new RawMessageInfo(statusMessage2, "", objArr);
        }
        return (byte) 1;
    }

    public final int getKind() {
        // The raw value goes through FontFamilyParser.toKind, and a result of 0 is replaced by 1,
        // so this getter never returns 0.
        int value = FontFamilyParser.toKind(this.kind);
        return value == 0 ? 1 : value;
    }

    public final int getPriority() {
        // Raw 0 maps to 1, 1 to 2 and 2 to 3. Any other raw value, such as 7, first becomes 0 and
        // is then returned as 1, the same as raw 0.
        int i = this.priority;
        int i2;
        if (i != 0) {
            i2 = 2;
            if (i != 1) {
                if (i != 2) {
                    i2 = 0;
                } else {
                    i2 = 3;
                }
            }
        } else {
            i2 = 1;
        }
        if (i2 == 0) {
            return 1;
        }
        return i2;
    }

    public final int getLevel() {
        // Uses the same mapping as getPriority: raw 0, 1 and 2 give 1, 2 and 3, and anything else
        // gives 1.
        int i = this.level;
        int i2;
        if (i != 0) {
            i2 = 2;
            if (i != 1) {
                if (i != 2) {
                    i2 = 0;
                } else {
                    i2 = 3;
                }
            }
        } else {
            i2 = 1;
        }
        if (i2 == 0) {
            return 1;
        }
        return i2;
    }

    static {
        ProtoBase.registerDefaultInstance(StatusMessage2.class, defaultInstance);
    }
}
