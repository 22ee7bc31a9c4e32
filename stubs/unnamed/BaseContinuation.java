package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by TraceHelper and by stand-ins FlowPayload, RestrictedContinuation; members as their callers use them.
public class BaseContinuation {
}
