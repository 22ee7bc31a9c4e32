package unnamed;

/** Small layout arithmetic (PixelImageView). */
public final class Geometry {
    private Geometry() {
    }

    /** Where content of size content starts inside container when placed at 1/divisor of the free room, after padding. */
    public static int centerStart(int container, int content, int divisor, int padding) {
        return (container - content) / divisor + padding;
    }
}
