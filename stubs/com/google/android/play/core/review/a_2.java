// Stand-in for Play in-app review's ReviewManagerFactory (a(context) is create).
package com.google.android.play.core.review;

import android.content.Context;

public final class a_2 {
    private a_2() { }

    public static c2.a_2 a(Context context) { return new b(context); }
}
