/*
 * Abstract span-text base whose subclasses must supply an IdRequirement through getSolver.
 */
package unnamed;

public abstract class PuzzleBase extends SpanTextUtils {
    public abstract IdRequirement getSolver();
}
