package com.mimeno.jcross.g;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

// Dialog for the game result; behavior depends on whether a puzzle is loaded
// (in which case touches pass through to the rating widgets, otherwise a touch closes it).
class ResultDialog extends Dialog {

    final boolean passTouchesToContent;

    ResultDialog(Context context, boolean passTouchesToContent) {
        super(context);
        this.passTouchesToContent = passTouchesToContent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a puzzle loaded, the rating widgets need touches, so normal dialog handling
        // applies.
        if (passTouchesToContent) {
            return super.onTouchEvent(event);
        }

        // Otherwise any touch closes the dialog, and the event is reported as unconsumed.
        dismiss();
        return false;
    }

}
