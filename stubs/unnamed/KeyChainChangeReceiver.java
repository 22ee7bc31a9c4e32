package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stand-in for renamed library internals (androidx-work) used by ReceiverRegistrar, VariantHolder; members as their callers use them.
public class KeyChainChangeReceiver extends BroadcastReceiver {
    public KeyChainChangeReceiver() {
    }

    public KeyChainChangeReceiver(int p0) {
    }

    public void onReceive(Context p0, Intent p1) {
    }
}
