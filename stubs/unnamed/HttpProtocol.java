package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class HttpProtocol {
    public static HttpProtocol H2_PRIOR_KNOWLEDGE;
    public static HttpProtocol HTTP_1_0;
    public static HttpProtocol HTTP_1_1;
    public static HttpProtocol HTTP_2;
    public static HttpProtocol QUIC;
    public static HttpProtocol SPDY_3;
}
