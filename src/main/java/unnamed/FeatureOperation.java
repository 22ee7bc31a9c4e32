/*
 * Runs one remote API call whose callback and required features come from a MethodSpec, and
 * reports the outcome through a CompletionListener. runOperation calls the callback with the
 * connected client. Failures end the listener's task with an exception. updateSuccessState records
 * the listener in the pending-call map and attaches a listener to its task.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class FeatureOperation extends ApiCall {
  public final MethodSpec methodSpec;
  public final CompletionListener taskSource;
  public final FieldNames notifier;

  public FeatureOperation(
      final int type,
      final MethodSpec methodSpec,
      final CompletionListener taskSource,
      final FieldNames notifier) {
    super(type);
    this.taskSource = taskSource;
    this.methodSpec = methodSpec;
    this.notifier = notifier;
    // Type 2 cannot be combined with auto-resolving missing features; if Check.fail returns, throw
    // null still ends construction with a NullPointerException.
    if (type == 2 && methodSpec.autoResolve) {
      Check.fail(
          "Best-effort write calls cannot pass methods that should auto-resolve missing features.");
      throw null;
    }
  }

  @Override
  public final boolean shouldAutoResolve(final ClientConnection request) {
    return methodSpec.autoResolve;
  }

  @Override
  public final Feature[] getRequiredFeatures(final ClientConnection request) {

    // The payload must hold a Feature array; anything else raises ClassCastException here.
    return (Feature[]) methodSpec.payload;
  }

  @Override
  public final void failWithStatus(final Status status) {
    // getClass only forces a null check; a null notifier throws NullPointerException.
    notifier.getClass();
    final ApiException e = ApiExceptions.fromStatus(status);
    taskSource.setException(e);
  }

  @Override
  public final void failWithException(final Exception exception) {
    taskSource.setException(exception);
  }

  @Override
  public final void runOperation(final ClientConnection request) {
    try {
      final CompletionListener taskSource = this.taskSource;
      try {
        final MethodSpec methodSpec = this.methodSpec;
        // The callback stored in the inner MethodSpec's payload receives the client and the
        // listener, which it is expected to complete.
        RemoteClient postReCaptchaPerTokenFn = request.client;
        ((BiCallback) ((MethodSpec) methodSpec.inner).payload).accept(postReCaptchaPerTokenFn, taskSource);
      } catch (DeadObjectException e) {
        // Caught before its superclass RemoteException and rethrown, so a lost connection reaches
        // the caller instead of only failing this task.
        throw e;
      } catch (final RemoteException e) {
        // Other remote failures become a Status, then an ApiException on the task.
        failWithStatus(ApiCall.toStatus(e));
      } catch (final RuntimeException e) {
        taskSource.setException(e);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public final void updateSuccessState(final PendingCalls state, final boolean autoResolve) {

    final Map map = state.calls;
    final CompletionListener taskSource = this.taskSource;
    // Keyed by listener, so adding the same listener again overwrites its earlier flag.
    map.put(taskSource, autoResolve);

    taskSource.task.addListener(
        new ItemSheet(
            state, 22, taskSource));
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
