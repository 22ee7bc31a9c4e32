/*
 * Queued task that logs one event through the measurement client's service. A non-null startTime
 * or endTime overrides the task's inherited timestamp or elapsedTime.
 */
package unnamed;

import android.os.Bundle;

public final class LogEventTask extends AbstractTask {
    public final MeasurementClient measurement;
    public final String eventName;
    public final String origin;
    public final Bundle params;
    public final boolean highPriority;
    public final boolean internal;
    public final Long startTime;
    public final Long endTime;

    public LogEventTask(
            MeasurementClient measurement,
            Long startTime,
            Long endTime,
            String eventName,
            String origin,
            Bundle params,
            boolean highPriority,
            boolean internal) {
        super(measurement, true);
        this.measurement = measurement;
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventName = eventName;
        this.origin = origin;
        this.params = params;
        this.highPriority = highPriority;
        this.internal = internal;
    }

    @Override
    public final void execute() {
        Long startTimeVal = this.startTime;
        // A null startTime falls back to the inherited timestamp; a startTime of 1500L gives 1500.
        long nowMillis = startTimeVal == null ? this.timestamp : (long) startTimeVal;
        Long endTimeVal = this.endTime;
        // Same rule for endTime, which falls back to the inherited elapsedTime when null.
        long exceptionVal = endTimeVal == null ? this.elapsedTime : (long) endTimeVal;
        // The service is read when the task runs, not when it is built, and must be non-null by
        // then.
        MeasurementService service = this.measurement.service;
        ScriptHelpers.checkNotNull(service);
        service.logEventWithElapsedTime(
                this.eventName, this.origin, this.params, this.highPriority, this.internal, nowMillis, exceptionVal);
    }
}
