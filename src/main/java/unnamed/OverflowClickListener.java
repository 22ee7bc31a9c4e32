package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.g.PageOffice;

import java.util.ArrayList;

/**
 * The office's no-room dialog: its button (DialogClickHandler kind 1 of the original) closes the dialog and collects
 * again, turning what does not fit into experience.
 */
public final class OverflowClickListener implements View.OnClickListener {
    public final PageOffice page;
    public final Dialog dialog;
    public final boolean autoCollectAll;
    public final ArrayList whichTasks;

    public OverflowClickListener(PageOffice page, Dialog dialog, boolean autoCollectAll, ArrayList whichTasks) {
        this.page = page;
        this.dialog = dialog;
        this.autoCollectAll = autoCollectAll;
        this.whichTasks = whichTasks;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        page.collectProducts(false, !autoCollectAll, false, whichTasks);
    }
}
