package unnamed;

import com.google.android.libraries.ads.mobile.sdk.internal.signals.Signals;

/**
 * A handler for {@link Signals}.
 */
public interface SignalsConsumer {

  /**
   * Consumes the given {@link Signals}.
   */
  void accept(Signals signals);
}
