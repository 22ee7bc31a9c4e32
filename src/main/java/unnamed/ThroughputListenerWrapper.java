/*
 * Wraps a Cronet throughput listener and passes each observation and each executor request
 * straight to the delegate. Equality and hashing use the delegate, so two wrappers around the same
 * listener compare equal.
 */
package unnamed;

import java.util.concurrent.Executor;

import org.chromium.net.NetworkQualityThroughputListener;

public final class ThroughputListenerWrapper extends NetworkQualityThroughputListener {
    public final NetworkQualityThroughputListener delegate;

    public final void onThroughputObservation(int throughput, long observationTime, int source) {
        this.delegate.onThroughputObservation(throughput, observationTime, source);
    }

    public final Executor getExecutor() {
        return this.delegate.getExecutor();
    }

    public final boolean equals(Object other) {
        boolean result;
        check:
        {
            if (other != null && other instanceof ThroughputListenerWrapper) {
                NetworkQualityThroughputListener otherDelegate = ((ThroughputListenerWrapper) other).delegate;
                if (this.delegate.equals(otherDelegate)) {
                    result = true;
                    break check;
                }
            }

            result = false;
        }

        return result;
    }

    public final int hashCode() {
        return this.delegate.hashCode();
    }

    public ThroughputListenerWrapper(NetworkQualityThroughputListener delegate) {
        // The delegate must be non-null, because its executor is read for the superclass before
        // the field is set.
        super(delegate.getExecutor());
        this.delegate = delegate;
    }
}
