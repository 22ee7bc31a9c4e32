package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/** The author link of a puzzle menu: kind 0 lists the author's puzzles, kind 1 makes the author a favourite. */
public final class DialogClickListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final String author;
    public final int kind;

    public DialogClickListener(MA activity, Dialog dialog, String author, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.author = author;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (kind == 0) {
            activity.openSearch(5, author);
        } else {
            UApp.instance.library.addFavAuthor(author, true, true);
            activity.refreshList2();
        }
    }
}
