/*
 * Runnable that packs many small deferred jobs into one class, choosing the job by type and
 * reading its inputs from the untyped fields number, first and second. What those fields mean
 * differs per type. Each constructor fixes type and fills some fields; the no-argument one creates
 * a save task whose fields the caller sets before run. run switches on type to do one of several
 * things: set a typeface, show a slider hint animation, rebind a building dialog row, post a
 * notification, enqueue an intent, forward a navigation event or error, write a save file, remove
 * a board object, or run a runnable when a predicate accepts number.
 */
package unnamed;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.impl.foreground.SystemForegroundService;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value without its own case, such as 11, runs the predicate
     * branch.
     */
    public final int type;
    /**
     * number, first and second are shared slots whose meaning depends on type; for type 3 they are
     * the save slot, the file name and the bytes to write.
     */
    public int number;
    public Object first;
    public Object second;

    public TaskRunnable(Object second, int number, Object first, int type) {
        this.type = type;
        this.second = second;
        this.number = number;
        this.first = first;
    }

    public TaskRunnable(Object first, Object second, int number, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    public TaskRunnable(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Error task: run puts the code and message into a Bundle under the keys errorCode and
     * errorMessage and passes it to the listener.
     */
    public TaskRunnable(int errorCode, String errorMessage, ads_mobile_sdk.o81 listener) {
        this.type = 10;
        this.number = errorCode;
        this.first = errorMessage;
        this.second = listener;
    }

    /**
     * Board task: the occupant may be removed depending on the hand slot at index n.
     */
    public TaskRunnable(BoardController boardController, Occupant occupant, int n) {
        this.type = 2;
        this.second = boardController;
        this.first = occupant;
        this.number = n;
    }

    /**
     * Type 11: runnable runs only if predicate accepts n.
     */
    public TaskRunnable(IndexPredicate predicate, int n, Runnable runnable) {
        this.type = 11;
        this.first = predicate;
        this.number = n;
        this.second = runnable;
    }

    // Save task; its fields are filled in by the caller.
    public TaskRunnable() {
        this.type = 3;
    }

    @Override
    public final void run() {
        switch (this.type) {
            default: {
                // second may be null, in which case a passing test does nothing.
                if (((IndexPredicate) this.first).test(this.number)) {
                    Runnable runnable = (Runnable) this.second;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                return;
            }
            case 10: {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", this.number);
                bundle.putString("errorMessage", (String) this.first);
                ((ads_mobile_sdk.o81) this.second).onError(bundle);
                return;
            }
            case 9: {
                ((SystemForegroundService) this.second).mNotificationManager.notify(this.number, (Notification) this.first);
                return;
            }
            case 8: {
                ((IntentDispatcher) this.first).enqueue((Intent) this.second, this.number);
                return;
            }
            case 7: {
                // the row click handlers of the building dialog are ToolbarActionListener's (owner: the dialog)
                BuildingDialog buildingDialog = ((ToolbarActionListener) this.second).owner;
                int shipType = this.number;
                // view stays null when no row's tag equals the ship type, and is passed on as
                // null.
                View view = null;
                // Find the view tagged with the selected ship type.
                for (int i = 0; i < buildingDialog.cityViews.length; ++i) {
                    Object tag = buildingDialog.cityViews[i].getTag();
                    // Tags that are not Integer are skipped.
                    if (tag instanceof Integer && (Integer) tag == shipType) {
                        view = buildingDialog.cityViews[i];
                        break;
                    }
                }
                // Rebinds the row, stores and validates the selection in the shared board state,
                // and then refreshes the dialog; the change listener runs last, so it sees the
                // updated state.
                buildingDialog.bindShipTypeView(view, (ShipType) this.first, false);
                BoardState state = BoardState.instance;
                state.selectedShip = shipType;
                state.validateShip();
                buildingDialog.refreshShipType();
                Runnable listener = buildingDialog.onChangeListener;
                if (listener != null) {
                    listener.run();
                }
                return;
            }
            case 6: {
                View view = (View) this.first;
                BuildingDialog buildingDialog = (BuildingDialog) this.second;
                // Nothing happens once the activity or dialog is gone or the hint is already
                // shown; because hintShown is set at the end, the hint animates at most once while
                // it stays set.
                if (buildingDialog.act == null) return;
                if (buildingDialog.dialog == null) return;
                if (buildingDialog.hintShown) return;
                // number indexes the slider that this hint belongs to.
                View track = buildingDialog.sliders[this.number];
                int distance = track.getWidth() - view.getWidth();
                // A track no wider than the hint leaves no room to slide, so the hint is left as
                // it was.
                if (distance <= 0) return;
                // 0 is View.VISIBLE.
                view.setVisibility(0);
                Util.Point point = ViewUtils.getScreenPosition(track, buildingDialog.contentView.findViewById(R.id.sliderHintHolder));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = point.x;
                // Places the hint at the track's on-screen position relative to the hint holder,
                // 2/5 of the track's height below its top; for example, a 50 px track at y 100
                // gives a top margin of 20 + 100 = 120.
                layoutParams.topMargin = track.getHeight() * 2 / 5 + point.y;
                view.requestLayout();
                // Slides across distance pixels, easing in and out over 2 seconds and repeating
                // indefinitely, since -1 is the infinite repeat count.
                Animation animation = new TranslateAnimation(0.0f, (float) distance, 0.0f, 0.0f);
                animation.setDuration(2000L);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setRepeatCount(-1);
                view.startAnimation(animation);
                buildingDialog.hintShown = true;
                return;
            }
            case 5: {
                BuildingDialog buildingDialog = ((ToolbarActionListener) this.second).owner;
                int index = this.number;
                buildingDialog.bindTrainCityView(buildingDialog.cityViews[index], (SpecialItem) this.first, false);
                BoardState state = BoardState.instance;
                // the selection changes only while the train (building 28) is idle
                if (!state.allies[28].isBusy()) {
                    state.selectedGroup = index;
                    state.validateTrain();
                }
                // The slots are refreshed and the listener runs even when a busy train kept the
                // old selection.
                buildingDialog.refreshTrainSlots();
                Runnable listener = buildingDialog.onChangeListener;
                if (listener != null) {
                    listener.run();
                }
                return;
            }
            case 4: {
                BuildingDialog buildingDialog = ((ToolbarActionListener) this.second).owner;
                int index = this.number;
                buildingDialog.bindCityView(buildingDialog.cityViews[index], (City) this.first, false, index);
                BoardState state = BoardState.instance;
                // the selection changes only while the caravan (building 18) is idle
                if (!state.allies[18].isBusy()) {
                    state.selectedCity = index;
                    state.validateCaravan();
                }
                // As with the train, refresh and listener happen even when the caravan is busy.
                buildingDialog.refreshCaravanSlots();
                Runnable listener = buildingDialog.onChangeListener;
                if (listener != null) {
                    listener.run();
                }
                return;
            }
            case 3: {
                String name = (String) this.first;
                try {
                    // Write to a temporary file first, then move it over the target.
                    String tempName = name + "." + new Random().nextInt(65536) + ".savetmp";
                    File file = new File(UApp.instance.getFilesDir(), tempName);
                    OutputStream stream = new FileOutputStream(file);
                    try {
                        stream.write((byte[]) this.second);
                    }
                    finally {
                        // Closing in finally releases the stream even if the write fails.
                        stream.close();
                    }
                    UApp.replaceFile(file, new File(UApp.instance.getFilesDir(), name));
                    // The slot number is stored only after the replace succeeds; any exception
                    // skips this step and is only printed.
                    UApp.instance.saveInt(this.number, "LAST_GUILD_SLOT");
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                return;
            }
            case 2: {
                Occupant occupant = (Occupant) this.first;
                // an object of kind 93 is used up (taken off the map) when the hand slot holds one
                TileMap map = ((BoardController) this.second).game;
                // Both conditions must hold; otherwise the object stays on the map.
                if (occupant.sprite.kind == 93 && map.handSlots[this.number].count >= 1) {
                    map.removeObject(occupant, false);
                }
                return;
            }
            case 1: {
                ((NavigationEventRelay) this.second).callback.onNavigationEvent(this.number, (Bundle) this.first);
                return;
            }
            case 0: {
                ((TextView) this.first).setTypeface((Typeface) this.second, this.number);
                return;
            }
        }
    }
}
