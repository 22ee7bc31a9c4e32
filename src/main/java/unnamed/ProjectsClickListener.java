package unnamed;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.LimitedLinearLayout;

/**
 * action 0 upgrades the current project or opens project selection. Any other action opens the
 * invest dialog for the item index held in the view's tag.
 */
public final class ProjectsClickListener implements View.OnClickListener {
    public final int action;
    public final Pages.PageProjects page;

    public ProjectsClickListener(Pages.PageProjects page, int action) {
        this.action = action;
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        int upgraded = 0;
        Pages.PageProjects page = this.page;
        switch (action) {
            case 0:
                // Clicks are ignored while the page is busy or the gui is not ready.
                if (!page.isBusy() && page.gui.checkReady(page, true)) {
                    BoardState board = BoardState.instance;
                    if (board.isAvailable() && board.bonusLevel == -1) {
                        GameActivity activity = page.activity;
                        Project project = board.getCurrentProject();
                        // The availability and bonusLevel checks are repeated here, and a
                        // completed or missing project skips the upgrade but still refreshes the
                        // page.
                        if (project != null && !project.isCompleted() && board.isAvailable() && board.bonusLevel == -1) {
                            project.level++;
                            UApp app = UApp.instance;
                            // The key uses the level after the increment. For example, project 4
                            // going from level 2 gives "gu_proj_4_3".
                            String key = "gu_proj_" + project.id + "_" + project.level;
                            app.logEvent(board.getUserKey(), key, "d");
                            board.selectedSlot = -1;
                            board.progress.setValue(0);
                            // bonusLevel 0 closes the -1 gate above, so further clicks go to the
                            // selection branch until the level is reset elsewhere.
                            board.bonusLevel = 0;
                            board.recalculate();
                            // The state is saved before the sync task is queued, so the sync sees
                            // the new level.
                            board.save(true);
                            TaskQueue.post(new SyncTask(activity), true);
                            upgraded = 1;
                        }
                        page.updateProjectState();
                        page.updateLevel();
                        page.updateProgressText();
                        page.refreshCurrentProject();
                        page.refreshCompletedProjects();
                        if (upgraded != 0) {
                            // The sound plays only when an upgrade actually happened.
                            page.gui.playSound(R.raw.combat, true);
                        }
                    } else {
                        // No active project yet: show the project selection dialog
                        DialogState state = new DialogState(3);
                        GameActivity activity = page.activity;
                        Gui gui = page.gui;
                        ProjectsRefresher listener = page.tickRunnable;
                        state.activity = activity;
                        state.listener = listener;
                        state.gui = gui;
                        Dialog dialog = new Dialog((GameActivity) state.activity);
                        state.dialog = dialog;
                        CustomDialog.setupDialog(dialog, true, true);
                        LimitedLinearLayout layout = (LimitedLinearLayout) ((Gui) state.gui).inflater
                                .inflate(R.layout.guild_dlg_classes, null);
                        state.layout = layout;
                        UApp.applyFonts(layout, false);
                        CustomDialog.fitToScreen((GameActivity) state.activity, (LimitedLinearLayout) state.layout);
                        ((TextView) ((LimitedLinearLayout) state.layout).findViewById(R.id.tvName)).setText(R.string.projects);
                        // The hint is shown only when there is no active project, and the same
                        // flag tells fillClasses to offer a choice.
                        boolean hasProject = board.hasActiveProject();
                        boolean choosing = !hasProject;
                        if (!hasProject) {
                            TextView descView = (TextView) ((LimitedLinearLayout) state.layout).findViewById(R.id.tvDesc);
                            descView.setText(R.string.choose_proj_hint);
                            descView.setVisibility(0);
                        }
                        ViewGroup holder = (ViewGroup) ((LimitedLinearLayout) state.layout).findViewById(R.id.classesHolder);
                        DialogState.fillClasses((GameActivity) state.activity, choosing, false, holder, (Gui) state.gui, state,
                                (Dialog) state.dialog, (ProjectsRefresher) state.listener);
                        UApp.instance.trackDialog((GameActivity) state.activity);
                        ((Dialog) state.dialog).setOnDismissListener(new StateDismissListener(10, state));
                        BaseActivity.enableSoundFxReqByPref((LimitedLinearLayout) state.layout);
                        ((Dialog) state.dialog).setContentView((LimitedLinearLayout) state.layout);
                        ((Dialog) state.dialog).show();
                    }
                }
                return;
            default:
                if (!page.isBusy() && page.gui.checkReady(page, true)) {
                    Object tag = view.getTag();
                    // A view without an Integer tag does nothing.
                    if (tag instanceof Integer) {
                        int itemIndex = (Integer) tag;
                        Dlg dlg = new Dlg(0);
                        GameActivity activity = page.activity;
                        Gui gui = page.gui;
                        ProjectsRefresher refresher = page.buyRunnable;
                        dlg.activity = activity;
                        dlg.itemIndex = itemIndex;
                        dlg.bonus = BoardState.PROJECT_ITEMS[itemIndex];
                        BoardState board = BoardState.instance;
                        // freeSpace is capacity minus current progress. Nothing opens without a
                        // current project or with no room left.
                        if (board.getCurrentProject() != null && (dlg.freeSpace = board.getCapacity() - board.progress.getValue()) > 0) {
                            ItemInfo info = (ItemInfo) BoardState.ITEM_INFOS.get(((ProjectItem) dlg.bonus).resourceId);
                            // Integer division drops any remainder. For example, 25 owned at a
                            // cost of 4 with 5 free gives min(6, 5) = 5. The dialog opens only if
                            // at least one unit fits.
                            if ((dlg.max = Math.min(board.inventory.getCount(((ProjectItem) dlg.bonus).resourceId)
                                    / ((ProjectItem) dlg.bonus).getUnitCost(), dlg.freeSpace)) >= 1) {
                                dlg.value = 1;
                                Dialog dialog = new Dialog((GameActivity) dlg.activity);
                                CustomDialog.setupDialog(dialog, true, true);
                                View dialogView = ((LayoutInflater) ((GameActivity) dlg.activity).getSystemService("layout_inflater"))
                                        .inflate(R.layout.guild_dlg_buy, null);
                                UApp.applyFonts(dialogView, false);
                                BaseActivity.enableSoundFxReqByPref(dialogView);
                                TextView nameView = (TextView) dialogView.findViewById(R.id.tvName);
                                String name = info.buildName((GameActivity) dlg.activity, false, true);
                                int iconRes = info.iconRes;
                                nameView.setText(name);
                                // 8 is View.GONE, so the description, buy label and price are
                                // hidden.
                                dialogView.findViewById(R.id.tvDesc).setVisibility(8);
                                dialogView.findViewById(R.id.tvBuy).setVisibility(8);
                                dialogView.findViewById(R.id.tvPrice).setVisibility(8);
                                TextView okButton = (TextView) dialogView.findViewById(R.id.btnOk);
                                okButton.setText(R.string.invest);
                                dlg.itm = (ToolbarItem) dialogView.findViewById(R.id.itm);
                                TextView countView = (TextView) dialogView.findViewById(R.id.tvCount);
                                dlg.tvCount = countView;
                                // 60dp is converted to pixels with the display density, for
                                // example 150px at density 2.5.
                                countView.setMinWidth((int) (((GameActivity) dlg.activity).getResources().getDisplayMetrics().density * 60.0F));
                                ((ToolbarItem) dlg.itm).setImageResource(iconRes);
                                ((ToolbarItem) dlg.itm).setClickable(false);
                                SliderController slider = new SliderController((GameActivity) dlg.activity, dialogView);
                                dlg.slider = slider;
                                int max = dlg.max;
                                // The slider range is 1..max and it starts at 1. It is enabled
                                // only when more than one unit can be chosen.
                                slider.bind(max > 1, dlg.value, 1, max, false, new SliderCallback(8, dlg));
                                dlg.showSizeLabel();
                                ((SliderController) dlg.slider).seekBar.setThumb(((GameActivity) dlg.activity).getResources().getDrawable(iconRes));
                                gui.playSound(R.raw.coins2, false);
                                okButton.setOnClickListener(new BuyClickListener(dlg, dialog, refresher, gui, 2));
                                dialogView.findViewById(R.id.btnCancel).setOnClickListener(new DismissListener2(dialog, 13));
                                UApp.instance.trackDialog((GameActivity) dlg.activity);
                                dialog.setOnDismissListener(new DismissAction(7));
                                dialog.setContentView(dialogView);
                                dialog.show();
                            }
                        }
                    }
                }
                return;
        }
    }
}
