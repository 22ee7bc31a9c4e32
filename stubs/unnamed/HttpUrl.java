package unnamed;

// Stand-in for renamed library internals (cronet) that the mixed classes reach; members as their callers use them.
public class HttpUrl extends RequestUrl {
}
