// Stand-in for the support library's MenuItemCompat: hands on to the platform MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, View view) { return item.setActionView(view); }
}
