package unnamed;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mimeno.jcross.GA;

/**
 * A small multi-role holder; kind picks the role:
 * 21 the solve callback of saving in the editor (GA.onClickEdSave, GameClickListener 23): the
 *    puzzle is saved whatever the solver says, then the follow-up runs;
 * 23 a colour preset of PuzzleColors.presets: first is its name, second its colours;
 * 6  the product (and offer) of a purchase flow, read by ProductParams;
 * 22 the Play Games sign-in answer (PlayGamesHelper.connect): the callback learns whether the
 *    player is signed in.
 * payload and next are free slots of the other roles.
 */
public final class ColorPreset implements SolveCallback, OnCompleteListener {
    public final int kind;
    public Object first;
    public Object second;
    public Object payload;
    public ColorPreset next;
    public GA game;
    public Runnable callback;
    public Activity activity;
    public Object listener;
    public boolean flag;
    /** Role 6: the ProductInfo to buy and the offer token. */
    public Object product;
    public String offerToken;

    public ColorPreset() {
        this(0);
    }

    public ColorPreset(int kind) {
        this.kind = kind;
    }

    public ColorPreset(Object payload) {
        this(0);
        this.payload = payload;
    }

    /** Role 21. */
    public ColorPreset(GA game, int kind, Runnable callback) {
        this.kind = kind;
        this.game = game;
        this.callback = callback;
    }

    /** Role 23 (name, colours, unused flag) and role 22 (activity, ConnectCallback, unused flag). */
    public ColorPreset(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
        if (first instanceof Activity) activity = (Activity) first;
        listener = second;
    }

    @Override
    public void showSolveResult(HintFinder ws, int code, PuzzleInfo info) {
        if (kind != 21 || game == null) return;
        // the editor's picture changed since the last check: it is checked now, and saved either way
        game.cellPadding = game.historyIndex;
        if (ws.solution != null) game.lastSolveCode = code;
        game.saveGame(callback);
    }

    /** The billing library's role (CallbackConsumer 0): the pending request completes with this status. */
    public void complete(StatusResult result) {
        payload = result;
    }

    @Override
    public void onComplete(Task task) {
        if (kind == 22 && listener instanceof ConnectCallback) {
            ((ConnectCallback) listener).onConnected(task != null && task.isSuccessful());
        }
    }
}
