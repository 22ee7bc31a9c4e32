/*
 * Single-method contract mapping a SpanTextUtils value to any result object.
 */
package unnamed;

public interface ValueTransformer {
    Object transform(SpanTextUtils spanTextUtils);
}
