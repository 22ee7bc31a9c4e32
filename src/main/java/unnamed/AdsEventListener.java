/*
 * Contract for a listener that is bound to an EventSource by initialize and gated by canHandle and
 * isReady. It then receives selected items, requests and state changes through the callback set on
 * it, and reset clears it.
 */
package unnamed;

import android.content.Context;

public interface AdsEventListener {
    void initialize(final Context context, final EventSource source);
    boolean canHandle(final EventItem item);
    boolean isReady();
    void setCallback(final EventCallback callback);
    boolean onItemSelected(final EventItem item);
    boolean onRequestReceived(final EventRequest request);
    void onStateChanged(final EventSource source, final boolean state);
    void reset();
}
