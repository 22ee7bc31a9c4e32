/*
 * Runs one of five measurement-service queries, chosen by an int, and sends the answer to a
 * BundleReceiver. The task keeps the host so that execute can read host.service when it runs.
 * execute hands the callback to the chosen query, while onUnavailable answers the same callback
 * with null.
 */
package unnamed;

public final class AnalyticsCallTask extends AbstractTask {
    /**
     * Selects the query: 0 is the GMP app id, 1 the cached app instance id, 2 an event id, 3 the
     * current screen name, and any other value the current screen class.
     */
    public final int kind;
    public final BundleReceiver callback;
    public final MeasurementHost host;

    public AnalyticsCallTask(MeasurementHost host, BundleReceiver callback, int kind) {
        super(host, true);
        this.kind = kind;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public final void execute() {
        switch (kind) {
            case 0:
                {
                    // host.service is read when the task runs, not when it is built, and
                    // checkNotNull guards it, so the service must be set by the time execute is
                    // called.
                    MeasurementService service = this.host.service;
                    ScriptHelpers.checkNotNull(service);
                    service.getGmpAppId(callback);
                    return;
                }
            case 1:
                {
                    MeasurementService service = this.host.service;
                    ScriptHelpers.checkNotNull(service);
                    service.getCachedAppInstanceId(callback);
                    return;
                }
            case 2:
                {
                    MeasurementService service = this.host.service;
                    ScriptHelpers.checkNotNull(service);
                    service.generateEventId(callback);
                    return;
                }
            case 3:
                {
                    MeasurementService service = this.host.service;
                    ScriptHelpers.checkNotNull(service);
                    service.getCurrentScreenName(callback);
                    return;
                }
            default:
                {
                    MeasurementService service = this.host.service;
                    ScriptHelpers.checkNotNull(service);
                    service.getCurrentScreenClass(callback);
                    return;
                }
        }
    }

    @Override
    public final void onUnavailable() {
        int kind = this.kind;
        BundleReceiver callback = this.callback;
        // Every kind gets the same reply, a null delivery, so the callback still hears back when
        // no query ran.
        switch (kind) {
            case 0:
                callback.deliver(null);
                return;
            case 1:
                callback.deliver(null);
                return;
            case 2:
                callback.deliver(null);
                return;
            case 3:
                callback.deliver(null);
                return;
            default:
                callback.deliver(null);
                return;
        }
    }
}
