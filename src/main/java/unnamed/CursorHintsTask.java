/*
 * A Runnable that holds the two arrow and label pairs and their layer, and hands all five to the
 * game's positionCursorHints when it runs.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.views.DiagonalLine;

/** Places the two cursor hints ("hold to move", "hold to draw") once the hint layer is laid out. */
public final class CursorHintsTask implements Runnable {
    public final GA game;
    public final DiagonalLine arrow1;
    public final TextView text1;
    public final DiagonalLine arrow2;
    public final TextView text2;
    public final View layer;

    public CursorHintsTask(GA game, DiagonalLine arrow1, TextView text1, DiagonalLine arrow2, TextView text2, View layer) {
        this.game = game;
        this.arrow1 = arrow1;
        this.text1 = text1;
        this.arrow2 = arrow2;
        this.text2 = text2;
        this.layer = layer;
    }

    @Override
    public void run() {
        // With no board view yet, the task returns before touching the layer, so the layer keeps
        // whatever visibility it had.
        if (game.boardView == null) return;
        layer.setVisibility(View.VISIBLE);
        game.positionCursorHints(arrow1, text1, arrow2, text2, layer);
    }
}
