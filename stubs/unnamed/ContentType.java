package unnamed;

// Stand-in for renamed library internals (guava) used by HermeticOverrides; members as their callers use them.
import java.util.regex.Pattern;

public final class ContentType {
    public static final Pattern typeSubtypePattern = Pattern.compile("([^/\\s;]+)/([^/\\s;]+)");
    public static final Pattern parameterPattern = Pattern.compile("\\s*;\\s*(?:([^=\\s;]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s;]*)))?");
    public final String value;
    public final String[] parameters;

    public ContentType(String value, String[] parameters) {
        this.value = value;
        this.parameters = parameters;
    }
}
