/*
 * Singleton encoder that writes a RolloutsState's rolloutAssignments under the "assignments" key.
 * The first argument must be a RolloutsState and the second an EncoderContext, or the casts throw.
 */
package unnamed;

import java.io.IOException;

public final class AssignmentsEncoder implements EventEncoder {
    public static final AssignmentsEncoder INSTANCE = new AssignmentsEncoder();
    public static final EncodedValueContext ASSIGNMENTS_KEY = EncodedValueContext.of("assignments");

    @Override // unnamed.EventEncoder
    public final void encode(Object obj, Object obj2) throws IOException {
        EncoderContext encoderContext = (EncoderContext) obj2;
        encoderContext.add(ASSIGNMENTS_KEY, ((RolloutsState) ((RolloutsStateBase) obj)).rolloutAssignments);
    }
}
