/*
 * Defines an ad pipeline stage that must fetch an ad and may also handle a response; both calls
 * take a SuspendContinuation and return an Object.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.net.MalformedURLException;

public interface AdResponseHandler extends AdPipelineStage {

    /**
     * The default ignores every argument and returns VoidResult.INSTANCE at once, so implementers
     * override it only when they react to responses.
     */
    default Object onResponse(ads_mobile_sdk.i11 response, ResponseInfo responseInfo, SuspendContinuation continuation) {
        return VoidResult.INSTANCE;
    }

    Object fetchAd(
            ads_mobile_sdk.uh3 adRequest,
            ads_mobile_sdk.l2 adResponseConfig,
            ResponseInfo responseInfo,
            SuspendContinuation continuation
    ) throws MalformedURLException;
}
