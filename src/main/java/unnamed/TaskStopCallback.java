/*
 * Lifecycle callback that registers itself with its host and, on stop, stops every listener still
 * reachable through its weak references and then empties the list.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class TaskStopCallback extends LifecycleCallbackBase {
	
    public final ArrayList callbacks = new ArrayList();
    
    public TaskStopCallback(LifecycleHost host) {
       super(host);
       // Registers under the key "TaskOnStopCallback" so the host delivers onStop here.
       host.addCallback("TaskOnStopCallback", this);
    }

    @Override
    public final void onStop() {
       ArrayList callbacks = this.callbacks;
       // Entries whose listener has been garbage collected are skipped, and the list is cleared so
       // each listener is stopped at most once.
       synchronized(callbacks) {
          for (Object entry : callbacks) {
             StoppableListener listener = (StoppableListener)((WeakReference)entry).get();
             if (listener != null) {
                listener.stop();
             }
          }

          callbacks.clear();
       }
    }
 }
