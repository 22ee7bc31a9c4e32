package unnamed;

/** A new builder holding text and then more, for further appends. */
public final class Builders {
    private Builders() {
    }

    public static StringBuilder start(String text, String more) {
        return new StringBuilder(String.valueOf(text)).append(more);
    }
}
