package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder, MultiTypeHolder; members as their callers use them.
public class AppSettings {
}
