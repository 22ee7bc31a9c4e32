/*
 * Fluent builder that produces a SignalRequestConfig; copy, reset and both setters return a
 * builder for chaining.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.signal.SignalRequest;

public interface SignatureRequestBuilder {
    SignatureRequestBuilder copy();

    SignatureRequestBuilder setRequest(SignalRequest request);

    SignatureRequestBuilder setRequestCopy(SignalRequest requestCopy);

    SignatureRequestBuilder reset();

    SignalRequestConfig build();
}
