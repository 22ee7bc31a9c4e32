/*
 * Holds the arguments for one of two dialog-button actions and runs that action when the dialog is
 * clicked. Each constructor fixes mode and stores title, location and description, plus three
 * untyped slots whose meaning depends on mode. onClick casts those slots back to the types that
 * constructor took. In mode 0 it builds a calendar edit intent and passes it to intentHost.c.a. In
 * mode 1 it calls TextFormatter.launch with an a22 built from all the stored values.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Dialog click listener that either opens the calendar editor for an event ({@code mode} 0)
 * or starts the ad's follow-up action ({@code mode} 1).
 */
public final class AddEventDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Begin time (Long) in mode 0, the b22 controller in mode 1.
     */
    public final Object firstArg;
    public final String title;
    public final String location;
    public final String description;
    /**
     * End time (Long) in mode 0, the Activity in mode 1.
     */
    public final Object secondArg;
    /**
     * The b02 host in mode 0, the s41 callback in mode 1.
     */
    public final Object thirdArg;

    public AddEventDialogListener(ads_mobile_sdk.b22 adController, String title, String location, String description, Activity activity, ads_mobile_sdk.s41 callback) {
        super();
        this.mode = 1;
        this.firstArg = adController;
        this.title = title;
        this.location = location;
        this.description = description;
        this.secondArg = activity;
        this.thirdArg = callback;
    }

    public AddEventDialogListener(String title, String location, String description, Long beginTime, Long endTime, ads_mobile_sdk.b02 intentHost) {
        super();
        this.mode = 0;
        this.title = title;
        this.location = location;
        this.description = description;
        this.firstArg = beginTime;
        this.secondArg = endTime;
        this.thirdArg = intentHost;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int currentMode = this.mode;
        Object third = this.thirdArg;
        Object second = this.secondArg;
        Object first = this.firstArg;
        switch (currentMode) {
            case 0:
                // Either time may be null. A null time leaves its extra out of the intent; it does
                // not fail.
                Long l = (Long) first;
                Long l2 = (Long) second;
                ads_mobile_sdk.b02 intentHost = (ads_mobile_sdk.b02) third;
                Intent intentSetData = new Intent("android.intent.action.EDIT").setData(CalendarContract.Events.CONTENT_URI);
                intentSetData.getClass();
                intentSetData.putExtra("title", this.title);
                intentSetData.putExtra("eventLocation", this.location);
                intentSetData.putExtra("description", this.description);
                if (l != null) {
                    intentSetData.putExtra("beginTime", l.longValue());
                }
                if (l2 != null) {
                    intentSetData.putExtra("endTime", l2.longValue());
                }
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000), which lets the intent
                // start an activity from a non-Activity context.
                intentSetData.setFlags(268435456);
                intentHost.c.a(intentSetData);
                break;
            default:
                ads_mobile_sdk.b22 adController = (ads_mobile_sdk.b22) first;
                Activity activity = (Activity) second;
                ads_mobile_sdk.s41 callback = (ads_mobile_sdk.s41) third;
                // The a22 receives every stored value. The null and 3 arguments match the
                // TextFormatter.launch call in SessionInitializer.
                TextFormatter.launch(adController.d, null, new ads_mobile_sdk.a22(adController, this.title, callback, this.location, this.description, activity, null), 3);
                break;
        }
    }
}
