package unnamed;

// Stand-in for renamed library internals (cronet) used by RequestHolder and by stand-ins UrlBuilder; members as their callers use them.
public class HttpUrl extends RequestUrl {
}
