/*
 * Callback contract for a full-screen ad activity: implementers must handle creation and
 * destruction, while pause, resume, stop, configuration changes and the impression, click, dismiss
 * and shown events default to doing nothing.
 */
package unnamed;

import android.content.res.Configuration;

import com.google.android.libraries.ads.mobile.sdk.common.AdActivity;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface AdActivityListener {
    void onActivityCreated(AdActivity activity);

    void onDestroy();

    default void onPause() {
    }

    default void onResume() {
    }

    default void onStop() {
    }

    /**
     * By default an error is absorbed and the unit value is returned at once, without touching the
     * continuation.
     */
    default Object handleError(FullScreenContentError fullScreenContentError, SuspendCallback continuation) {
        return UnitValue.INSTANCE;
    }

    default void onConfigurationChanged(Configuration configuration) {
    }

    default void onAdImpression() {
    }

    default void onAdClicked() {
    }

    default void onAdDismissed() {
    }

    default void onAdShown() {
    }
}
