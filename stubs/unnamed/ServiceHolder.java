package unnamed;

// Stand-in for a renamed Firebase measurement internal: what holds the measurement services (TaskRunner 8).
public class ServiceHolder {
    public Object services;
}
