package unnamed;

// Stand-in for renamed library internals (unidentified library) used by EmptyContext and by stand-ins ContextElements; members as their callers use them.
public interface Element extends CoroutineContextMap {
    default Object fold(Object p0, FlowPayload p1) { return null; }

    default Element get(Key p0) { return null; }

    default Object get(Object p0) { return null; }

    default ServiceContainer plus(ServiceContainer p0) { return null; }
}
