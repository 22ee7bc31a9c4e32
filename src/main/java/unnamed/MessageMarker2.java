/*
 * Marker interface extending MarkerBase that adds no members of its own.
 */
package unnamed;

public interface MessageMarker2 extends MarkerBase {}
