package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder and by stand-ins ComponentInternal; members as their callers use them.
public class ConfigStore {
}
