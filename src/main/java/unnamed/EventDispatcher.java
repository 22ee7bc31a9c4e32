/*
 * Event sink that can also dispatch an event together with its arguments.
 */
package unnamed;

public interface EventDispatcher extends EventSink
{
    void dispatch(final Event event, final EventArgs args);
}
