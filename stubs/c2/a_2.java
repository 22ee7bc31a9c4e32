// Stand-in for Play in-app review's ReviewManager interface, under the short names the app calls.
package c2;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

public interface a_2 {
    /** requestReviewFlow */
    Task b();

    /** launchReviewFlow */
    Task a(Activity activity, ReviewInfo reviewInfo);
}
