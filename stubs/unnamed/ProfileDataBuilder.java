package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ProfileDataBuilder {
    public ProfileDataBuilder() {
    }

    public ProfileDataBuilder(ProfileData p0) {
    }
}
