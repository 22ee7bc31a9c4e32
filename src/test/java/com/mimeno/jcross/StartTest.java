package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start as Android runs it: the manifest's Application (UApp) loads the app data, then the
 * launcher activity (MainActivity) shows the title screen and, on the first run, the analytics
 * question, answered here with its "No" button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void appStartsToTheTitleScreen() throws Exception {
    // the Application: one UApp object under all the names callers use, data loaded without error
    assertTrue(RuntimeEnvironment.getApplication() instanceof UApp);
    UApp app = UApp.instance;
    assertSame(RuntimeEnvironment.getApplication(), app);
    assertSame(app, UApp.app);
    assertSame(app, UApp.settings);
    assertNull("load error: " + app.loadError, app.loadError);
    assertEquals(1, UApp.initState);
    assertNotNull(app.library);
    // one configurable host: studio.example unless the build points it at the stand-in server
    assertEquals(System.getProperty("jcross.api_host", "studio.example"), UApp.apiHost());

    // the launcher activity and its title screen
    Activity activity = AppLauncher.start();
    assertTrue(activity instanceof MainActivity);
    View root = activity.findViewById(R.id.root);
    assertNotNull(root);
    assertTrue(activity.findViewById(R.id.imgBk) instanceof IntroParallaxView);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.userBtn).getVisibility());
    List<String> texts = new ArrayList<>();
    collectTexts(activity.getWindow().getDecorView(), texts);
    for (int res : new int[] {R.string.NewGame, R.string.adventurers_guild, R.string.about}) {
      assertTrue(texts + " lacks " + activity.getString(res), texts.contains(activity.getString(res)));
    }
    assertTrue(texts.contains("VIP"));

    // first run: the analytics question; "No" (ActionClickListener2 kind 5) stores the answer
    Dialog question = ShadowDialog.getLatestDialog();
    assertNotNull("no analytics question", question);
    assertTrue(question.isShowing());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the dialog's buttons take clicks after a second
    View no = findByText(question.getWindow().getDecorView(), activity.getString(R.string.No));
    assertNotNull(no);
    no.performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(app.getPrefBoolean("analytics_asked", false));
    assertFalse(app.getPrefBoolean("analytics", true));
    assertFalse(question.isShowing());
  }

  static void collectTexts(View v, List<String> out) {
    if (v instanceof TextView) {
      out.add(String.valueOf(((TextView) v).getText()));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        collectTexts(g.getChildAt(i), out);
      }
    }
  }

  static View findByText(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
      return v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View found = findByText(g.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
