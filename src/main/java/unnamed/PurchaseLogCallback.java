package unnamed;

import app.gfx.Logger;

/** The answer to a purchase log post: the purchase was handled before, so a failed post is only noted in the log. */
public final class PurchaseLogCallback extends ResultCallback2 {
    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        if (result != NetTask.STATUS_OK) Logger.log("purchase log not sent: " + result + " " + text);
    }
}
