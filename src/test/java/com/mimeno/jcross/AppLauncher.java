package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: the manifest's Application first, then its MAIN/LAUNCHER activity.
 * Prints the view tree and saves target/screens/&lt;Activity&gt;.png, and the dialog it opens (on the first
 * run the analytics question) to target/screens/&lt;Activity&gt;-dialog.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    // the app's web API: the stand-in server on this machine (the build points jcross.api_host at it)
    ujc.StandInServer.startLocal();
    Activity activity = start();
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getName());
    dump(root, "");
    save(root, activity.getClass().getSimpleName());
    // ShadowDialog keeps the most recently created dialog; the isShowing check skips one that was
    // already dismissed.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View dialogRoot = dialog.getWindow().getDecorView();
      System.out.println("== dialog");
      dump(dialogRoot, "");
      save(dialogRoot, activity.getClass().getSimpleName() + "-dialog");
    }
  }

  /** Resolves the launcher activity from the manifest and starts it. */
  public static Activity start() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
    // Takes the first match, so with several launcher activities the package manager's order
    // decides; an empty list throws.
    Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    // setup runs the lifecycle from create through resume and makes the window visible, so the
    // views are laid out before dump reads their bounds.
    return Robolectric.buildActivity(cls, intent).setup().visible().get();
  }

  static void dump(View v, String indent) {
    String id = "";
    if (v.getId() != View.NO_ID) {
      // An id without a resource entry name makes the lookup throw; it is then printed in hex.
      try {
        id = " #" + v.getResources().getResourceEntryName(v.getId());
      } catch (RuntimeException e) {
        id = " #0x" + Integer.toHexString(v.getId());
      }
    }
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    // Each line shows the class, the id, the bounds left,top,right,bottom relative to the parent,
    // a hidden mark for invisible or gone views, and a TextView's text; children indent two more
    // spaces.
    System.out.println(indent + v.getClass().getSimpleName() + id + " [" + v.getLeft() + "," + v.getTop() + ","
        + v.getRight() + "," + v.getBottom() + "]" + (v.getVisibility() == View.VISIBLE ? "" : " hidden") + text);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        dump(g.getChildAt(i), indent + "  ");
      }
    }
  }

  static void save(View root, String name) throws Exception {
    // Width and height are kept at least 1 because createBitmap rejects a zero size, as for a view
    // never laid out.
    int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    dir.mkdirs();
    File out = new File(dir, name + ".png");
    try (FileOutputStream s = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
    }
    System.out.println("saved " + out);
  }
}
