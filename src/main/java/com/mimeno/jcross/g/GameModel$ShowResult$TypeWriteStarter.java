package com.mimeno.jcross.g;

import android.app.Dialog;
import android.graphics.Bitmap;

import com.mimeno.views.AutoTitleText;

// Starts the picture animation and the type-written texts once the result dialog is showing.
class TypeWriteStarter implements Runnable {

    final ShowResult showResult;
    /** The open dialog. */
    final Dialog dialog;
    final PixelImageView pixelView;
    /** The image to animate. */
    final Bitmap bitmap;
    final AutoTitleText titleView;
    final AutoTitleText secondTitle;
    /** First text to be type-written. */
    final String firstText;
    /** Second text to be type-written after the first one is done. */
    final String secondText;

    TypeWriteStarter(ShowResult showResult, Dialog dialog, PixelImageView pixelView, Bitmap bitmap,
                     AutoTitleText titleView, AutoTitleText secondTitle,
                     String firstText, String secondText) {
        this.showResult = showResult;
        this.dialog = dialog;
        this.pixelView = pixelView;
        this.bitmap = bitmap;
        this.titleView = titleView;
        this.secondTitle = secondTitle;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public void run() {
        // Runs after a delay, so the level may have closed or the dialog been dismissed meanwhile;
        // then nothing is animated.
        if (showResult.game.gameBoard != null && dialog.isShowing()) {
            pixelView.animate(bitmap, 40, 2200);
            titleView.setLetterDuration(100);
            secondTitle.setLetterDuration(100);
            // Both titles are cleared first so typing starts from empty; the second stays blank
            // until the first finishes.
            titleView.setText("");
            secondTitle.setText("");
            titleView.setTypeWriteText(firstText);
            // The second title is started from TypeWriteCallback, not here.
            titleView.setListener(new TypeWriteCallback(this));
        }
    }

}
