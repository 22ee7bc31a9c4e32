package unnamed;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.UApp;

/** The consent state is known: the consent form is shown where it is required, then the ads may start. */
public final class ConsentInfoListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        UApp.instance.consentChecked = true;
        if (activity.isFinishing()) return;
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentCallback(1, activity));
    }
}
