package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stand-in for a renamed Play services internal: the receiver that closes the "updating" dialog once a package is added.
public class PackageAddedReceiver extends BroadcastReceiver {
    public Context context;
    public final ItemSheet sheet;

    public PackageAddedReceiver(ItemSheet sheet) {
        this.sheet = sheet;
    }

    public void onReceive(Context p0, Intent p1) {
        if (sheet != null) {
            sheet.dismiss();
        }
    }
}
