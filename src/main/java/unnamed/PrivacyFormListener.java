package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.mimeno.jcross.UApp;

/** The privacy options form that an activity showed was closed: if ads may now be asked for, its banner is. */
public final class PrivacyFormListener implements ConsentForm.OnConsentFormDismissedListener {
    public final BaseActivity activity;

    public PrivacyFormListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (formError != null) UApp.instance.logEvent("privacy_form_error_" + formError.getErrorCode());
        if (activity.isFinishing()) return;
        if (UApp.instance.consentInfo != null && UApp.instance.consentInfo.canRequestAds()) activity.loadAd();
    }
}
