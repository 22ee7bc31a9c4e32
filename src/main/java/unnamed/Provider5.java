/*
 * Minimal supplier interface whose get() returns an untyped object.
 */
package unnamed;

public interface Provider5
{
    Object get();
}
