package unnamed;

import android.content.Context;

// Stand-in for a renamed Play services internal: the message of a connection status code (GoogleApiAvailability's dialogs).
public class ConnectionErrorMessages {
    public static String getMessage(Context context, int code) {
        switch (code) {
            case 1:
                return "Google Play services is missing.";
            case 2:
                return "Google Play services needs an update.";
            case 3:
                return "Google Play services is disabled.";
            case 18:
                return "Google Play services is updating.";
            default:
                return "Google Play services error " + code + ".";
        }
    }
}
