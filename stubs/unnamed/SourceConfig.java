package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by stand-ins ConfigAdapter; members as their callers use them.
public class SourceConfig {
}
