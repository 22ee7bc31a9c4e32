package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines / datastore) that the mixed classes reach: the options a
// CoroutineRunner is built with (RequestHolder 5).
public class Options {
}
