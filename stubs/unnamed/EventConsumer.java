package unnamed;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class EventConsumer implements Consumer, BiConsumer {
    public EventConsumer() {
    }

    public EventConsumer(ErrorEvent p0) {
    }

    public void accept(Object p0) {
    }

    public void accept(Object p0, Object p1) {
    }
}
