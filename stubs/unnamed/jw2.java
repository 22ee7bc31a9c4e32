package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProfileData; members as their callers use them.
public class jw2 extends rx2 {
    public jw2() {
    }

    public jw2(ProfileData p0) {
    }
}
