package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (kotlin-coroutines) used by ComponentHolder; members as their callers use them.
public interface ComponentResolver {
    DeferredProvider getDeferred(DependencyKey p0);

    Object getInstance(Class p0);

    Object getInstanceByKey(DependencyKey p0);

    Provider4 getProvider(Class p0);

    Provider4 getProvider(DependencyKey p0);

    Provider4 getProviderOfSet(DependencyKey p0);

    Set getSet(DependencyKey p0);
}
