/*
 * Function that, when cfg.f is true, schedules another RetryTask with a growing delay, and always
 * returns the RESULT_FAILURE_FETCHER_HTTP_RUNTIME_EXCEPTION constant whatever the argument.
 */
package unnamed;

public final class RetryBackoff implements Function2 {
    public final ads_mobile_sdk.m24 config;
    public final int attempt;

    public RetryBackoff(ads_mobile_sdk.m24 config, int attempt) {
        this.config = config;
        this.attempt = attempt;
    }

    @Override
    public final Object apply(Object arg) {
        ads_mobile_sdk.i24 response = (ads_mobile_sdk.i24) arg;

        ads_mobile_sdk.m24 cfg = this.config;
        if (cfg.f) {
            int attempt = this.attempt;
            // Scheduling stops once attempt reaches cfg.g_2. Example: cfg.h of 500 and attempt 3
            // give 500 × 8 = 4000.
            if (attempt < cfg.g_2) {
                // Exponential backoff: the base delay doubles with every attempt.
                cfg.e.schedule(cfg.h * (long) Math.pow(2.0d, attempt), new RetryTask(cfg, attempt));
            }
        }

        return ads_mobile_sdk.l24.RESULT_FAILURE_FETCHER_HTTP_RUNTIME_EXCEPTION;
    }
}
