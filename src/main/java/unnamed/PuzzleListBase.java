/*
 * Abstract span-text base whose subclasses must supply an IdRequirement through getSolver.
 */
package unnamed;

public abstract class PuzzleListBase extends SpanTextUtils {
    public abstract IdRequirement getSolver();
}
