package unnamed;

import android.app.Dialog;
import android.graphics.Bitmap;

import com.mimeno.jcross.PixelImageView;
import com.mimeno.views.AutoTitleText;
import com.mimeno.views.TypeWriteTextView;

// Starts the picture animation and the type-written texts once the result dialog is showing.
// (From g/GameModel$ShowResult$TypeWriteStarter and its TypeWriteCallback.)
public final class ResultRevealTask implements Runnable {
    final ActionTask showResult;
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

    public ResultRevealTask(ActionTask showResult, Dialog dialog, PixelImageView pixelView, Bitmap bitmap,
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
        if (showResult.game.boardView != null && dialog.isShowing()) {
            animate(pixelView, bitmap, 40, 2200);
            titleView.setLetterDuration(100);
            secondTitle.setLetterDuration(100);
            // Both titles are cleared first so typing starts from empty; the second stays blank
            // until the first finishes.
            titleView.setText("");
            secondTitle.setText("");
            titleView.setTypeWriteText(firstText);
            // The second title is started from the listener, not here.
            titleView.setListener(new TypeWriteTextView.TypeWriteListener() {
                @Override
                public void onFinished() {
                    // The second text is started only once the first has finished typing.
                    secondTitle.setTypeWriteText(secondText);
                }
            });
        }
    }

    /** The pixel reveal: the picture starts as blocks of pixelSize and sharpens over duration ms. */
    static void animate(PixelImageView view, Bitmap bitmap, int pixelSize, int duration) {
        if (bitmap == null) return;
        int w = bitmap.getWidth() * pixelSize;
        int h = bitmap.getHeight() * pixelSize;
        // Capped so a large picture does not need a huge blocky copy.
        while (pixelSize > 1 && (long) w * h > 4_000_000L) {
            pixelSize /= 2;
            w = bitmap.getWidth() * pixelSize;
            h = bitmap.getHeight() * pixelSize;
        }
        view.bitmap = bitmap;
        view.pixelSize = pixelSize;
        view.pixelatedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.animDuration = duration;
        view.remainingTime = duration;
        view.lastFrameTime = System.currentTimeMillis();
        view.invalidate();
    }
}
