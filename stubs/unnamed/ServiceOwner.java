package unnamed;

// Stand-in for a renamed Firebase measurement internal: a component that holds the measurement services
// (HttpTask type 7 reads them as AppServices).
public class ServiceOwner {
    public Object services;
}
