// Stand-in for Play in-app review's ReviewManagerFactory: the Play Store is not here, so every review request fails.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() { }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task requestReviewFlow() { return Task.unavailable(); }

            @Override
            public Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo) { return Task.unavailable(); }
        };
    }
}
