package unnamed;

// Stand-in for a renamed Firebase measurement internal: what holds the measurement services (TaskRunner 8).
public class ServiceHolder {
    public Object services;
    /** What compresses the uploads (HttpTask type 6). */
    public final Engine engine = new Engine();

    public static class Engine {
        public final Compressor compressor = new Compressor();
    }
}
