// Stand-in for the User Messaging Platform's ConsentForm listener type (no form exists here).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
