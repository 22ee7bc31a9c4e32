// Stand-in for the support library's ActionBar: hands on to the platform ActionBar (b is hide).
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) { this.bar = bar; }

    public void b() { bar.hide(); }

    public void setCustomView(View view) { bar.setCustomView(view); }

    public void setDisplayOptions(int options, int mask) { bar.setDisplayOptions(options, mask); }
}
