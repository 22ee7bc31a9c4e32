package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.mimeno.jcross.UApp;

/**
 * A consent form was closed. Kind 0: the privacy options form of the settings; kind 1: the consent form shown at the
 * start, after which the consent counts as gathered and the activity's banner is asked for again.
 */
public final class ConsentCallback implements ConsentForm.OnConsentFormDismissedListener {
    public final int kind;
    public final BaseActivity activity;

    public ConsentCallback(int kind) {
        this(kind, null);
    }

    public ConsentCallback(int kind, BaseActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (formError != null) UApp.instance.logEvent("consent_form_error_" + formError.getErrorCode());
        UApp app = UApp.instance;
        ConsentInformation info = app.consentInfo;
        if (info == null) return;
        app.privacyOptionsRequired = info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if (kind == 1) {
            app.consentGathered = true;
            if (activity != null && !activity.isFinishing() && info.canRequestAds()) activity.loadAd();
        }
    }
}
