/*
 * Handles the outcome of the in-app review info request: when the task succeeded and the activity
 * is still open, it starts the review flow with the returned info.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.mimeno.jcross.GA;

/** The in-app review request (GA): once the review info is there, the review flow starts. */
public final class ReviewFlowListener implements OnCompleteListener {
    final GA game;
    final ReviewManager reviewManager;

    public ReviewFlowListener(GA game, ReviewManager reviewManager) {
        this.game = game;
        this.reviewManager = reviewManager;
    }

    @Override
    public void onComplete(Task task) {
        // A null or failed task, or a finishing activity, ends here quietly, since the flow needs
        // a live activity.
        if (task == null || !task.isSuccessful() || game.isFinishing()) return;
        Object info = task.getResult();
        // The result is type-checked because the listener takes a raw Task.
        if (info instanceof ReviewInfo) reviewManager.launchReviewFlow(game, (ReviewInfo) info);
    }
}
