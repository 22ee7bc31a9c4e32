package unnamed;

/**
 * An endpoint of the app's web API: the HTTP method (0 GET, 1 POST) and the host followed by the
 * page path. UApp builds them from one configurable host.
 */
public final class ServerConfig {
    public final int method;
    public final String host;

    public ServerConfig(int method, String host) {
        this.method = method;
        this.host = host;
    }
}
