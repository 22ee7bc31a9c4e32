// Stand-in for the User Messaging Platform's internal consent-information factory (f2): one consent state per process.
package f2;

import android.content.Context;

public final class ConsentDialogs {
    private static ConsentInformation instance;

    private ConsentDialogs() { }

    public static synchronized ConsentInformation create(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }
}
