// Stand-in for Play services' GoogleApiActivity, which shows resolution screens: here it closes at once, cancelled.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.os.Bundle;

public class GoogleApiActivity extends Activity {
    /** The intent flag key the code reads (unused here). */
    public static int b = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
