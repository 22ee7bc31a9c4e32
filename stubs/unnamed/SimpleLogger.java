package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by LoggerHolder; members as their callers use them.
public class SimpleLogger {
    public SimpleLogger() {
    }

    public SimpleLogger(String p0) {
    }
}
