/*
 * Builds a request object by handing every constructor argument straight to its parent class and
 * adds no fields or behaviour of its own.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest;

import java.util.Optional;

public final class AdRequestImpl extends ads_mobile_sdk.ms {

    public AdRequestImpl(
            String adUnitId,
            ads_mobile_sdk.l2 searchRequest,
            ads_mobile_sdk.uz neighboringContentUrls,
            ads_mobile_sdk.fy3 location,
            Optional tagForChildDirectedTreatment,
            ads_mobile_sdk.y3 containerIdMap,
            ads_mobile_sdk.cn0 contentUrl,
            RequestConfig serverSideVerificationOptions,
            ads_mobile_sdk.qp2 pageSize,
            ads_mobile_sdk.nc3 requestAgentOverride,
            ads_mobile_sdk.tq2 mediationOverrideBytes,
            BaseRequest localRequest) {
        // The twelve arguments go up in exactly the order they arrive, so any reordering of the
        // parameters must be matched in the parent's constructor.
        super(
                adUnitId,
                searchRequest,
                neighboringContentUrls,
                location,
                tagForChildDirectedTreatment,
                containerIdMap,
                contentUrl,
                serverSideVerificationOptions,
                pageSize,
                requestAgentOverride,
                mediationOverrideBytes,
                localRequest);
    }
}
