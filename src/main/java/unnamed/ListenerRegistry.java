/*
 * Implementers must supply only isActive and close; the other methods default to doing nothing,
 * and findRecord returns null.
 */
package unnamed;

import java.util.concurrent.Executor;

public interface ListenerRegistry {
  default void addListener(Executor executor, Command listener) {}

  default void addCallback(final Executor executor, final TerminationCallback callback) {}

  default Result findRecord(String sql) { return null; }

  default void onEvent(ResultStatus invalidationTracker) {}

  boolean isActive();

  void close();
}
