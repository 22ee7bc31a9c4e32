package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by RequestHolder, VariantHolder and by stand-ins ComponentBundle, CoroutineRunner; members as their callers use them.
public class Dispatcher {
}
