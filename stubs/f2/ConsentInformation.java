// Stand-in for the User Messaging Platform's internal consent state (f2): consent not required, ads may be requested.
package f2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentRequestParameters;

public final class ConsentInformation implements com.google.android.ump.ConsentInformation {
    ConsentInformation() { }

    @Override
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { onSuccess.onConsentInfoUpdateSuccess(); }
        });
    }

    @Override
    public boolean canRequestAds() { return true; }

    @Override
    public boolean isConsentFormAvailable() { return false; }

    @Override
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() { return PrivacyOptionsRequirementStatus.NOT_REQUIRED; }
}
