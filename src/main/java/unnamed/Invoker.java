/*
 * Callable2 subtype that adds a single-argument invoke returning an Object.
 */
package unnamed;

public interface Invoker extends Callable2 {
    Object invoke(Object obj);
}
