/*
 * Static helpers that register broadcast receivers with explicit flags, plus a zero-length
 * Duration.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.Duration;

public abstract class ReceiverRegistrar {
  public static Intent registerReceiverWithFlags(
      Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    // Returns the first matching sticky broadcast or null; the null scheduler runs onReceive on
    // the main thread.
    return context.registerReceiver(receiver, filter, /* broadcastPermission= */ null,
        /* scheduler= */ null, flags);
  }

  public static Duration zeroDuration() {
    return Duration.ofSeconds(0);
  }
  public static void registerExportedReceiver(
          Context context, KeyChainChangeReceiver receiver, IntentFilter filter) {
    // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
  }

  public static void registerPermissionReceiver(
          Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    String sPlayProcessPermission =
            "com.google.android.finsky.permission" + "." + "PLAY_BILLING_LIBRARY_BROADCAST";
    // Only senders holding the permission named above can deliver broadcasts to this receiver.
    context.registerReceiver(receiver, filter, sPlayProcessPermission, null, flags);
  }
}
