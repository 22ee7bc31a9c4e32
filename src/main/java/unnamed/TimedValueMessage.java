/*
 * Protobuf-style message with an id, label, description, timestamp, ratio and score, whose
 * presence is tracked in bitField0. Setters set a field's bit and store the value, clear methods
 * drop the bit and restore the default, and the has methods test the bits. ProtoBase reaches
 * instances, builders, message info and the parser through dynamicMethod, and newBuilder starts
 * from the registered default instance.
 */
package unnamed;

public final class TimedValueMessage extends ProtoBase {
    private static final TimedValueMessage DEFAULT_INSTANCE;
    /**
     * Presence bits: 1 id, 2 label, 4 description, 8 timestamp, 16 ratio, 32 score.
     */
    private int bitField0;
    private long id;
    private String label = "";
    private String description = "";
    private long timestamp;
    private float ratio;
    private double score;
    private static volatile MessageParser PARSER;

    static {
        TimedValueMessage timedValueMessage = new TimedValueMessage();
        DEFAULT_INSTANCE = timedValueMessage;
        ProtoBase.registerDefaultInstance(TimedValueMessage.class, timedValueMessage);
    }

    public static TimedValueMessageBuilder newBuilder() {
        // createBuilder comes from the default instance, and its result is cast to the message's
        // own builder type.
        return (TimedValueMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void setId(long value) {
        this.bitField0 |= 1;
        this.id = value;
    }

    public final void setLabel(String value) {
        // getClass makes a null label throw a NullPointerException before any bit or field
        // changes.
        value.getClass();
        this.bitField0 |= 2;
        this.label = value;
    }

    public final void setDescription(String value) {
        // Unlike setLabel, no null check is made here.
        this.bitField0 |= 4;
        this.description = value;
    }

    public final void clearDescription() {
        // -5 is every bit except 4, so only the description bit is cleared; the text is reset to
        // the default instance's description.
        this.bitField0 &= -5;
        this.description = DEFAULT_INSTANCE.description;
    }

    public final void setTimestamp(long value) {
        this.bitField0 |= 8;
        this.timestamp = value;
    }

    public final void clearTimestamp() {
        // -9 clears just bit 8 and the timestamp goes back to 0.
        this.bitField0 &= -9;
        this.timestamp = 0L;
    }

    public final void setScore(double value) {
        this.bitField0 |= 32;
        this.score = value;
    }

    public final void clearScore() {
        // -33 clears just bit 32 and the score goes back to 0.0.
        this.bitField0 &= -33;
        this.score = 0.0d;
    }

    public final boolean hasId() {
        return (this.bitField0 & 1) != 0;
    }

    public final long getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean hasDescription() {
        return (this.bitField0 & 4) != 0;
    }

    public final String getDescription() {
        return this.description;
    }

    public final boolean hasTimestamp() {
        return (this.bitField0 & 8) != 0;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean hasRatio() {
        return (this.bitField0 & 16) != 0;
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final boolean hasScore() {
        return (this.bitField0 & 32) != 0;
    }

    public final double getScore() {
        return this.score;
    }

    @Override
    public final Object dynamicMethod(int method) {
        // Same scheme as the other messages: codes are shifted down by one, code 1 returns byte 1,
        // and code 2 or an unknown code throws a NullPointerException through throw null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                // The message info gets the default instance plus empty strings for its descriptor
                // text and its seven field entries.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", ""});
            case 3:
                return new TimedValueMessage();
            case 4:
                return new TimedValueMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking on the volatile PARSER ensures one shared parser is
                // created and published fully built.
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (TimedValueMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new LazyParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
