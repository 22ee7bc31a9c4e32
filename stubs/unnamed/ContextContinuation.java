package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by TraceHelper and by stand-ins FlowPayload; members as their callers use them.
public class ContextContinuation {
    public ContextContinuation() {
    }

    public ContextContinuation(pr p0, ServiceContainer p1) {
    }
}
