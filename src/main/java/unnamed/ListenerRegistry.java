package unnamed;

import java.util.concurrent.Executor;

public interface ListenerRegistry {
  void addListener(Executor executor, ChangeListener listener);

  void addCallback(final Executor executor, final TaskCallback callback);

  Result findRecord(String sql);

  default void onEvent(ResultStatus invalidationTracker) {}

  boolean isActive();

  void close();
}
