package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProfileData; members as their callers use them.
public class ProfileDataBuilder {
    public ProfileDataBuilder() {
    }

    public ProfileDataBuilder(ProfileData p0) {
    }
}
