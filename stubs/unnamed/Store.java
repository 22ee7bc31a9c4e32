package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by RequestHolder and by stand-ins CoroutineRunner, Runner; members as their callers use them.
public class Store {
}
