/*
 * Listens for system broadcasts and forwards each one to the game screen: kind 0 refreshes the
 * clock, and any other kind passes the intent on for the battery reading.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimeno.jcross.GA;

/** The side bar's clock (kind 0, TIME_TICK) and battery level (kind 1, BATTERY_CHANGED). */
public final class StatusReceiver extends BroadcastReceiver {
    public final GA game;
    public final int kind;

    public StatusReceiver(GA game, int kind) {
        this.game = game;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the game has no board view are dropped.
        if (game.boardView == null) return;
        if (kind == 0) {
            game.updateClock();
        } else {
            game.updateBattery(intent);
        }
    }
}
