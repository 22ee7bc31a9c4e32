/*
 * Task that, when run, asks the client's measurement service for user properties matching the
 * stored origin, name and internal flag, and sends the results to the stored callback. If the task
 * fails instead, the callback receives null.
 */
package unnamed;

public final class UserPropertiesFetcher extends AbstractTask {
    public final String appOrigin;
    public final String propertyName;
    public final boolean includeInternal;
    public final PropertyCallback callback;
    public final MeasurementClient client;

    public UserPropertiesFetcher(MeasurementClient client, String appOrigin,
                                 String propertyName, boolean includeInternal,
                                 PropertyCallback callback) {
        super(client, true);
        this.appOrigin = appOrigin;
        this.propertyName = propertyName;
        this.includeInternal = includeInternal;
        this.callback = callback;
        this.client = client;
    }

    @Override
    public final void execute() {
        MeasurementService service = this.client.service;
        // The service must already be present on the client when execute runs.
        ScriptHelpers.checkNotNull(service);
        service.getUserProperties(this.appOrigin, this.propertyName,
                this.includeInternal, this.callback);
    }

    @Override
    public final void fail() {
        this.callback.deliver(null);
    }
}
