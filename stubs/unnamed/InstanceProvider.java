package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by DelegatingHolder, MultiRoleAdapter and by 1 library file that nothing calls; members as their callers use them.
public interface InstanceProvider {
    Object get();
}
