package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import unnamed.AppBarButton;

/**
 * The start as Android runs it: the manifest's Application (UApp) loads the app data, then the
 * launcher activity (MainActivity) shows the title screen (intro background, menu buttons, app bar)
 * and, on the first run, the analytics question, answered here with its "No" button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void appStartsToTheTitleScreen() throws Exception {
    // the Application comes first and loads the app data without error
    assertTrue(RuntimeEnvironment.getApplication() instanceof UApp);
    UApp app = UApp.instance;
    assertNull("load error: " + app.loadError, app.loadError);
    assertEquals(1, UApp.initState);
    assertNotNull(app.library);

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
    for (int id : new int[] {R.id.action_about, R.id.action_stats, R.id.action_guild, R.id.action_settings}) {
      assertTrue(activity.findViewById(id) instanceof AppBarButton);
    }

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

    // the buttons' android:onClick handlers: About opens AboutActivity
    findByText(root, activity.getString(R.string.about)).performClick();
    assertEquals(AboutActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
