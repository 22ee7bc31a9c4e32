/*
 * Builds a transform query parameter by joining a TransformChain with a ListJoiner.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class TransformQuery {
    public static final Pattern WORD_PATTERN = Pattern.compile("(\\w+).*");

    public static String buildTransform(TransformChain transforms) {
        // An empty chain yields null rather than a bare "transform=".
        if (transforms.isEmpty()) {
            return null;
        }
        ListJoiner joiner = new ListJoiner("+", 8);
        ChainIterator iterator = transforms.listIterator(0);
        StringBuilder builder = new StringBuilder();
        joiner.write(builder, iterator);
        // The joiner, built with "+", writes the chain into builder, giving a result of the form
        // transform=a+b.
        return "transform=" + builder.toString();
    }
}
