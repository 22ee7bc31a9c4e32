package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProfileData and by stand-ins jw2; members as their callers use them.
public class rx2 {
}
