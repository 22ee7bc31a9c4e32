package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ConsoleStub and by stand-ins Command, pp; members as their callers use them.
public class ch {
}
