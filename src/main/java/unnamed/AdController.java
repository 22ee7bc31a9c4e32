/*
 * Declares an ad controller's operations: creating or loading an ad, with or without a view and
 * activity, forwarding input events and reporting its ad unit id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.InputEvent;
import android.view.View;

public interface AdController {

    Result createDefaultAd();
    Result createAdWithView(Context context, String id, View container, Activity activity);
    Result createAdWithContext(Context context);
    void onInputEvent(InputEvent event);
    Result loadAdWithView(Context context, String id, View adView, Activity owner);
    String getAdUnitId();
}
