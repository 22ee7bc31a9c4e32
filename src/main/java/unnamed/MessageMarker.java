/*
 * Marker subtype of BaseMessage that adds no members of its own.
 */
package unnamed;

public interface MessageMarker extends BaseMessage {
}
