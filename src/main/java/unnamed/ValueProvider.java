package unnamed;

public interface ValueProvider {
    abstract Object getValue();
}
