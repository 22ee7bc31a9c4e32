package unnamed;

/** Finishes a builder: appends the parts and returns the text. */
public final class BuilderUtil {
    private BuilderUtil() {
    }

    public static String finish(StringBuilder builder, Object text, String suffix) {
        return builder.append(text).append(suffix).toString();
    }
}
