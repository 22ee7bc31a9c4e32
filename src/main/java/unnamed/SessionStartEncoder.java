/*
 * Encodes a session event with its event type fixed to SESSION_START, plus the event's session
 * data and application info, using one shared instance and fixed keys.
 */
package unnamed;

import java.io.IOException;

public final class SessionStartEncoder implements EventEncoder {
    public static final SessionStartEncoder INSTANCE = new SessionStartEncoder();
    public static final EncodedValueContext EVENT_TYPE_KEY = EncodedValueContext.of("eventType");
    public static final EncodedValueContext SESSION_DATA_KEY = EncodedValueContext.of("sessionData");
    public static final EncodedValueContext APPLICATION_INFO_KEY = EncodedValueContext.of("applicationInfo");

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        SessionEvent event = (SessionEvent) obj;
        EncoderContext context = (EncoderContext) obj2;
        // getClass serves as a null check, so a null event throws before anything is added to the
        // context.
        event.getClass();
        context.add(EVENT_TYPE_KEY, EventType.SESSION_START);
        context.add(SESSION_DATA_KEY, event.sessionData);
        context.add(APPLICATION_INFO_KEY, event.applicationInfo);
    }
}
