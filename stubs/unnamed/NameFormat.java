package unnamed;

// Stand-in for renamed library internals (ads) that the mixed classes reach: a string joiner.
public class NameFormat {
    public static String appendAndFinish(StringBuilder builder, String part, String end) {
        return builder.append(part).append(end).toString();
    }
}
