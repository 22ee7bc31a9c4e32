package unnamed;

import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * Deferred steps of the library screen. Kind 0 runs when the guild screen hands control back and
 * refreshes the list; kind 2 runs after the first layout of a start and updates the progress
 * line; kinds 3 and 4 show the pinned-filter and green-list hints once, with their close buttons.
 */
public final class ClickListener implements Runnable, View.OnClickListener {
    public final MA activity;
    public final int kind;

    public ClickListener(MA activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MA activity = this.activity;
        switch (kind) {
            case 0:
                activity.refreshList2();
                break;
            case 2:
                activity.updateProgressAndCount();
                break;
            case 3:
            case 4: {
                View holder = activity.findViewById(kind == 3 ? R.id.pinFilterHintHolder : R.id.greenFilterHintHolder);
                holder.setVisibility(View.VISIBLE);
                activity.findViewById(kind == 3 ? R.id.pinFilterHintClose : R.id.greenFilterHintClose)
                        .setOnClickListener(this);
                break;
            }
        }
    }

    /** The close button of a hint hides it for good. */
    @Override
    public void onClick(View v) {
        activity.findViewById(kind == 3 ? R.id.pinFilterHintHolder : R.id.greenFilterHintHolder).setVisibility(View.GONE);
        UApp.instance.putBoolean(kind == 3 ? "PIN_FILTER_HINT_SHOWN" : "GREEN_FILTER_HINT_SHOWN", true);
    }
}
