/*
 * Adapts MeasurementApi onto MeasurementClient. Writes are queued as tasks on the client and
 * return at once. Each string request queues a StringQueryTask with a fresh BlockingResult and
 * blocks the caller until the value arrives or the wait times out. The long, int, list and map
 * queries call the client directly on the caller's thread.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public final class MeasurementBridge implements MeasurementApi {
    public final MeasurementClient measurement;

    public MeasurementBridge(MeasurementClient measurement) {
        this.measurement = measurement;
    }

    @Override
    public final void logEvent(String eventName, String origin, Bundle bundle) {
        MeasurementClient client = this.measurement;
        // Null start and end times make the task use its own timestamp and elapsed time; both
        // flags are passed as true.
        client.enqueue(new LogEventTask(client, null, null, eventName, origin, bundle, true, true));
    }

    @Override
    public final String requestStringKind3() {
        BlockingResult result = new BlockingResult();
        this.measurement.enqueue(new StringQueryTask(this.measurement, result, 3));
        // Blocks for at most 500 ms; whatever the wait yields is passed through valueAs as a
        // String.
        return ((String)BlockingResult.valueAs(String.class, result.await(500L)));
    }

    @Override
    public final String requestStringKind4() {
        BlockingResult result = new BlockingResult();
        this.measurement.enqueue(new StringQueryTask(this.measurement, result, 4));
        return ((String)BlockingResult.valueAs(String.class, result.await(500L)));
    }

    @Override
    public final void submitBundle(Bundle bundle) {
        MeasurementClient client = this.measurement;
        client.enqueue(new BundleTask(client, bundle));
    }

    @Override
    public final void submitStringKind1(String value) {
        MeasurementClient client = this.measurement;
        client.enqueue(new StringTask(client, value, 1));
    }

    @Override
    public final void submitStringKind0(String value) {
        MeasurementClient client = this.measurement;
        client.enqueue(new StringTask(client, value, 0));
    }

    @Override
    public final long queryLong() {
        // Not queued, so the answer comes straight from the client with no timeout.
        return this.measurement.queryLong();
    }

    @Override
    public final void submitEntry(String first, String second, Bundle bundle) {
        MeasurementClient client = this.measurement;
        client.enqueue(new EntryTask(client, first, second, bundle));
    }

    @Override
    public final List queryList(String first, String second) {
        return this.measurement.queryList(first, second);
    }

    @Override
    public final int queryInt(String value) {
        return this.measurement.queryInt(value);
    }

    @Override
    public final String requestStringKind1() {
        BlockingResult result = new BlockingResult();
        this.measurement.enqueue(new StringQueryTask(this.measurement, result, 1));
        // Kind 1 waits only 50 ms, while the other string requests wait 500 ms.
        return ((String)BlockingResult.valueAs(String.class, result.await(50L)));
    }

    @Override
    public final String requestStringKind0() {
        BlockingResult result = new BlockingResult();
        this.measurement.enqueue(new StringQueryTask(this.measurement, result, 0));
        return ((String)BlockingResult.valueAs(String.class, result.await(500L)));
    }

    @Override
    public final Map queryMap(String first, String second, boolean flag) {
        return this.measurement.queryMap(first, second, flag);
    }
}
