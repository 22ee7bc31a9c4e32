// Stand-in for AndroidX AppCompat's Toolbar: the platform Toolbar with the parts the code reaches (a menu view, K action view, G providers).
package androidx.appcompat.widget;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ToolbarActionView;

public class Toolbar extends android.widget.Toolbar {
    public ActionMenuView a;
    public ToolbarActionView K;
    public final MenuProviders G = new MenuProviders();

    public Toolbar(Context context) { super(context); }

    public static final class MenuProviders {
        public final CopyOnWriteArrayList b = new CopyOnWriteArrayList();
    }
}
