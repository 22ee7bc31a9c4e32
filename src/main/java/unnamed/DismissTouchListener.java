/*
 * Closes a popup on touch. Any touch clears GuildScreen.sLastTipTarget, dismisses the popup and
 * returns true so the event is consumed; mode is stored but not read here.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class DismissTouchListener implements View.OnTouchListener {
  public final int mode;
  public final PopupWindow popup;

  public DismissTouchListener(PopupWindow popup, int mode) {
    this.mode = mode;
    this.popup = popup;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    GuildScreen.sLastTipTarget = null;
    popup.dismiss();
    return true;
  }
}
