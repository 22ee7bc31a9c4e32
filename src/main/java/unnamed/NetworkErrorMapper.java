/*
 * Maps a network exception to an error status after logging it. Case 0 expects an
 * UnknownHostException and any other case a SocketException; each passes its own event id to
 * reporter.g_2 and builds an ms0 with code 13, so both cases end in the same status.
 */
package unnamed;

import java.net.SocketException;
import java.net.UnknownHostException;

public final class NetworkErrorMapper implements Function2 {
    public final int caseIndex;
    public final ads_mobile_sdk.sx2 reporter;

    public NetworkErrorMapper(final ads_mobile_sdk.sx2 reporter, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.reporter = reporter;
    }

    @Override
    public final Object apply(final Object o) {
        switch (caseIndex) {
            case 0:
                // The cast throws ClassCastException if the input does not match the case chosen
                // at construction.
                final UnknownHostException e = (UnknownHostException) o;
                this.reporter.g_2.b(ads_mobile_sdk.ir0.EVENT_ID_ORCAS_FETCHER_PROGRAM_UNKNOWN_HOST_EXCEPTION);
                final ErrorStatusBuilder x = ads_mobile_sdk.ms0.z();
                x.setCode(13);
                return (ads_mobile_sdk.ms0) x.build();
            default:
                final SocketException f = (SocketException) o;
                this.reporter.g_2.b(ads_mobile_sdk.ir0.EVENT_ID_ORCAS_FETCHER_PROGRAM_SOCKET_EXCEPTION);
                final ErrorStatusBuilder y = ads_mobile_sdk.ms0.z();
                y.setCode(13);
                return (ads_mobile_sdk.ms0) y.build();
        }
    }
}
