/*
 * Runnable that performs one guild screen update, chosen by the kind fixed at construction, so
 * each posted instance does one job. Jobs include scrolling, refreshing adapters and tabs, closing
 * the dungeon or showing a dialog. Kinds 6, 5 and 4 form a ladder: 6 refreshes only the inventory
 * list, 5 also refreshes tabs and office state, and 4 also redraws the map. Any kind outside 0 to
 * 8 refreshes both adapters and the tip view.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mimeno.jcross.R;

import java.util.ArrayList;

/** The guild screen's delayed and posted tasks (kinds 0..8; callers also name it UiUpdateTask). */
public final class DelayedHint implements Runnable {

    public final int kind;
    public final GuildScreen screen;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                screen.updateScrollHint();
                return;

            case 1:
                screen.scroll.scrollTo(0, 0);
                return;

            case 2:
                // The window is changed only while the dialog is still showing and the activity is
                // not finishing, because a delayed task can run after either has gone.
                if (screen.dialog != null && screen.dialog.isShowing() && screen.activity != null && !screen.activity.isFinishing()) {
                    Window w = screen.dialog.getWindow();
                    if (w != null) {
                        WindowManager.LayoutParams lp = w.getAttributes();
                        if (lp != null) {
                            // Swaps the window animation style once the dialog is up;
                            // setAttributes is what applies the changed params to the window.
                            lp.windowAnimations = R.style.MyAnimation_DlgAppearStatic;
                            w.setAttributes(lp);
                        }
                    }
                }
                return;

            case 3:
                if (screen.dungeonView != null) {
                    // The markup in the dungeon task text is applied to the span builder before
                    // the dialog shows it.
                    SpannableStringBuilder ss = new SpannableStringBuilder(screen.activity.getString(R.string.dungeon_tasks));
                    SpanTextUtils.applyMarkup(screen.activity, ss);
                    CustomDialog.showDecoratedDialog(screen.activity, ss, false, null, false, false, false, 0, null, false, R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
                }
                return;

            case 4:
                screen.inventoryAdapter.notifyDataSetChanged();
                screen.refreshTabs(false);
                screen.refreshOfficeOpen();
                screen.mapView.invalidate();
                return;

            case 5:
                screen.inventoryAdapter.notifyDataSetChanged();
                screen.refreshTabs(false);
                screen.refreshOfficeOpen();
                return;

            case 6:
                screen.inventoryAdapter.notifyDataSetChanged();
                return;

            case 7:
                screen.closeDungeon(false);
                return;

            case 8:
                // The quest lookup runs only while the screen is still built and its map is shown.
                if (screen.activity != null && screen.dialog != null && screen.rootView != null && screen.mapShown) {
                    screen.findChapterQuests(false, true);
                }
                return;

            default:
                screen.inventoryAdapter.notifyDataSetChanged();
                screen.depositoryAdapter.notifyDataSetChanged();
                // The tip view stays hidden while the game cache has no entries.
                screen.tipView.setVisibility(Game2.instance.cache.entries.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public DelayedHint(GuildScreen root, int type) {
        kind = type;
        screen = root;
    }
}
