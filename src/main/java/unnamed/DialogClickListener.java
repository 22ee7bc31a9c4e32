package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/**
 * The author entries of a puzzle or author menu: 0 and 4 list the author's puzzles, 1 makes the
 * author a favourite, 2 and 3 move the favourite author to the top or the bottom, 5 filters the
 * list by the author.
 */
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
        PuzzleLibrary library = UApp.instance.library;
        switch (kind) {
            case 1:
                library.addFavAuthor(author, true, true);
                break;
            case 2:
                library.moveFavAuthor(0, author);
                break;
            case 3:
                library.moveFavAuthor(library.favAuthors.size(), author);
                break;
            default:
                activity.openSearch(5, author);
                return;
        }
        activity.refreshList2();
    }
}
