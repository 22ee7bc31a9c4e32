package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.mimeno.jcross.GA;

/** The preview's fullscreen button and a tap on its picture: the picture alone over the whole screen. */
public final class PreviewFullscreenListener implements View.OnClickListener {
    public final GA game;
    public final Bitmap screenshot;
    public final FullscreenDialog owner;

    public PreviewFullscreenListener(GA game, Bitmap screenshot, FullscreenDialog owner) {
        this.game = game;
        this.screenshot = screenshot;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (screenshot == null) return;
        if (owner != null) owner.dismiss();
        GA.showPreviewDialog(game, game.gameState, screenshot);
    }
}
