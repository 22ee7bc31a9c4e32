/*
 * Handles clicks on the projects page and works on the shared BoardState.instance. Both buttons do
 * nothing while the page is busy or its screen refuses the click. Kind 0 opens a list dialog built
 * from board.activeSkills and records the choice. Any other kind reads an index from the clicked
 * view's tag, works out how many units may be invested, and opens a slider dialog whose OK button
 * calls board.invest. A selection, or an invest that returns true, ends in refreshPage, which
 * redraws the page parts in a fixed order.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;

/**
 * The projects page's buttons: 0 choose a project (while none is funded), 1 an investment row (the row's tag is its
 * index in BoardState.bonusPool): a slider dialog puts warehouse goods into the project. The page then shows the new
 * state. (The renamed original reached the same page through another set of names: Gui/GameActivity/Project/
 * DialogState/Dlg; it is written against the page's and BoardState's project members.)
 */
public final class ProjectsClickListener implements View.OnClickListener {
    public final Pages.PageProjects page;
    /**
     * 0 for the project chooser, any other value for an investment row.
     */
    public final int kind;

    public ProjectsClickListener(Pages.PageProjects page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // isClickAllowed is asked only when the page is not busy, because the || stops at the
        // first true.
        if (page.isBusy() || !page.screen.isClickAllowed(page, true)) {
            return;
        }
        final BoardState board = BoardState.instance;
        if (kind == 0) {
            // Once a project is funded, the chooser does not open.
            if (board.isProjectFunded()) {
                return;
            }
            final Booster[] projects = board.activeSkills;
            String[] names = new String[projects.length];
            for (int i = 0; i < projects.length; i++) {
                // Both numbers are shown one-based: index 1 at level 3 gives the name, then 2,
                // then the level text and 4 in brackets.
                names[i] = page.activity.getString(projects[i].nameRes) + " " + (i + 1) + " ("
                        + page.activity.getString(R.string.level) + " " + (projects[i].level + 1) + ")";
            }
            new AlertDialog.Builder(page.activity)
                    .setTitle(R.string.project)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row's position in names, and names follow activeSkills
                            // order, so it is also the index into activeSkills.
                            board.selectProject(which);
                            UApp.instance.logEvent("gu_project_" + which);
                            refreshPage();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            // The sound plays as soon as the dialog is shown, not when an item is picked.
            page.screen.playSound(R.raw.combat, true);
            return;
        }
        Object tag = v.getTag();
        // A row without an Integer tag does nothing, and so does any click while board.count is
        // -1.
        if (!(tag instanceof Integer) || board.count == -1) {
            return;
        }
        ResourceAmount span = BoardState.bonusPool[(Integer) tag];
        final Item2 item = (Item2) BoardState.activeItemsById.get(span.itemId);
        // Caps the amount at both what the project still needs and what the inventory holds:
        // target 50, stash 30 and inventory 12 give missing 20 and max 12.
        int missing = board.getInvestTarget(item) - board.stash.getCount(item.itemId);
        final int max = Math.min(board.inventory.getCount(item.itemId), missing);
        // A max of zero or less covers both a project that is already full and an empty inventory,
        // so no dialog opens.
        if (max < 1) {
            return;
        }
        final Dialog dialog = new Dialog(page.activity);
        CustomDialog.setupDialog(dialog, true, true);
        View dialogView = ((LayoutInflater) page.activity.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_buy, null);
        UApp.configureView(dialogView, false);
        ((TextView) dialogView.findViewById(R.id.tvName)).setText(item.buildName(page.activity, false, true));
        // Only the name, icon, count and slider stay visible; the description, buy and price lines
        // of this layout are hidden.
        dialogView.findViewById(R.id.tvDesc).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tvBuy).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tvPrice).setVisibility(View.GONE);
        ToolbarItem icon = (ToolbarItem) dialogView.findViewById(R.id.itm);
        icon.setImageResource(item.sortOrder);
        icon.setClickable(false);
        final TextView countView = (TextView) dialogView.findViewById(R.id.tvCount);
        // Sets a 60 dp minimum width in pixels, for example 120 px at density 2.0.
        countView.setMinWidth((int) (page.activity.getResources().getDisplayMetrics().density * 60.0F));
        final SliderController slider = new SliderController(page.activity, dialogView);
        slider.bind(max > 1, max, 1, max, false, new Runnable() {
            @Override
            public void run() {
                // Each time the runnable runs, it copies slider.progress into the count text.
                countView.setText(String.valueOf(slider.progress));
            }
        });
        // The count starts out showing max.
        countView.setText(String.valueOf(max));
        slider.seekBar.setThumb(page.activity.getResources().getDrawable(item.sortOrder));
        TextView okButton = (TextView) dialogView.findViewById(R.id.btnOk);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                dialog.dismiss();
                // The dialog closes first. At least one unit is invested even when progress reads
                // 0, and the sound and redraw follow only when invest returns true.
                if (board.invest(item.itemId, Math.max(slider.progress, 1))) {
                    page.screen.playSound(R.raw.deposit, true);
                    refreshPage();
                }
            }
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    private void refreshPage() {
        // Dialog callbacks can fire after the page has closed, so a closed page is left untouched.
        if (page.isClosed()) {
            return;
        }
        // Project state and level are updated before the invest rows, the progress text and the
        // current project view.
        page.updateProjectState();
        page.updateLevel();
        page.updateInvests(false);
        page.updateProgressText();
        page.refreshCurrentProject();
    }
}
