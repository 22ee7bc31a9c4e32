package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by RequestHolder, VariantHolder and by stand-ins ComponentBundle, CoroutineRunner; members as their callers use them.
public class Dispatcher {
}
