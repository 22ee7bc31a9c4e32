package unnamed;

// Stand-in for renamed library internals (unidentified library) used by LoggerHolder and by stand-ins ConfiguredLogger; members as their callers use them.
public class LoggerConfig {
    public Object handler;
    public Object level;
    public Object names;
}
