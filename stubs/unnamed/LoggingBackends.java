package unnamed;

// Stand-in for renamed library internals (unidentified library) used by LoggerHolder; members as their callers use them.
public class LoggingBackends {
    public static Object current;
}
