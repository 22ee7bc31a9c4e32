package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest; members as their callers use them.
public class CacheSettings {
}
