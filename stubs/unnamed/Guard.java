package unnamed;

// Stand-in for a renamed Firebase measurement internal: a null check.
public final class Guard {
    public static <T> T require(T value) {
        if (value == null) {
            throw new IllegalStateException("Component not created");
        }
        return value;
    }
}
