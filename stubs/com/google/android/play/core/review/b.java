// Stand-in for Play in-app review's review manager: the Play Store is not here, so every review request fails.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class b implements c2.a_2 {
    public b(Context context) { }

    @Override
    public Task b() { return Task.unavailable(); }

    @Override
    public Task a(Activity activity, ReviewInfo reviewInfo) { return Task.unavailable(); }
}
