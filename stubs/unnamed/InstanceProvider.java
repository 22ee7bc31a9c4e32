package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) that the first commit lacks; used by DelegatingHolder, LinkedHashMapFactory, MultiRoleAdapter; members as their callers use them.
public interface InstanceProvider {
    Object get();
}
