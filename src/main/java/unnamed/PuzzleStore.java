/*
 * An empty puzzle class with no fields or methods.
 */
package unnamed;

public class PuzzleStore {
}
