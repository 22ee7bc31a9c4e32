/*
 * Declares the three hooks of a job-based service: handling an intent, deciding from flags whether
 * to reschedule, and stopping a job.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobServiceCallbacks {
    void onHandleIntent(Intent intent);
    boolean shouldRescheduleJob(int flags);
    void onStopJob(JobParameters jobParams);
}
