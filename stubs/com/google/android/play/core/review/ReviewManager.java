// Stand-in for Play in-app review's ReviewManager interface.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task requestReviewFlow();

    Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
