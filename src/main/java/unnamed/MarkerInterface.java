/*
 * Declares no members of its own; it only extends Callable2 under another name.
 */
package unnamed;

public interface MarkerInterface extends Callable2 {
}
