package unnamed;

import java.util.ArrayList;

/**
 * Result of sending ratings: kind 2 for a batch (payload is the form the rates were attached to),
 * kind 3 for one rate (payload is the PendingRate). Accepted rates stop being pending; any other
 * outcome detaches them, so the next send takes them again.
 */
public final class ResponseCallback extends ResultCallback2 {
    public final PuzzleLibrary library;
    public final int kind;
    public final Object payload;

    public ResponseCallback(PuzzleLibrary library, int kind, Object payload) {
        this.library = library;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        ArrayList rates = library.lastRates;
        boolean changed = false;
        for (int i = 0; i < rates.size(); i++) {
            PendingRate rate = (PendingRate) rates.get(i);
            if (kind == 3 ? rate != payload : rate.params != payload) {
                continue;
            }
            rate.params = null;
            if (result == NetTask.STATUS_OK) {
                rate.pending = false;
                changed = true;
            }
        }
        if (changed) {
            library.saveLastRates();
        }
    }
}
