/*
 * Writes a DroppedEventsInfo into an EncoderContext as two tagged fields: the dropped-event count
 * under tag 1 and the reason under tag 3. The static block builds one EncodedValueContext per
 * field, each with a FieldTag annotation map. Every encode call then reuses these two descriptors.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class DroppedEventEncoder implements EventEncoder {
    public static final DroppedEventEncoder instance = new DroppedEventEncoder();
    public static final EncodedValueContext eventsDroppedCountField;
    public static final EncodedValueContext reasonField;

    static {
        FieldTagImpl countTag = new FieldTagImpl(1);
        HashMap countAnnotations = new HashMap<>();
        countAnnotations.put(FieldTag.class, countTag);
        // The annotation map is copied and wrapped read-only, so later changes to countAnnotations
        // do not reach the descriptor.
        eventsDroppedCountField = new EncodedValueContext("eventsDroppedCount", Collections.unmodifiableMap(new HashMap<>(countAnnotations)));
        FieldTagImpl reasonTag = new FieldTagImpl(3);
        HashMap reasonAnnotations = new HashMap<>();
        reasonAnnotations.put(FieldTag.class, reasonTag);
        reasonField = new EncodedValueContext("reason", Collections.unmodifiableMap(new HashMap<>(reasonAnnotations)));
    }

    @Override
    public final void encode(Object value, Object output) throws IOException {
        // Both casts fix the accepted types; any other value or output type throws
        // ClassCastException here.
        DroppedEventsInfo info = (DroppedEventsInfo) value;
        EncoderContext context = (EncoderContext) output;
        // The count is written before the reason.
        context.addNumber(eventsDroppedCountField, info.eventsDroppedCount);
        context.addObject(reasonField, info.reason);
    }
}
