package unnamed;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/**
 * The entries of a puzzle or author menu. The puzzle's name (MA.bindAuthorLink, its text in author): 0 opens its
 * translation, 1 searches the web for it. The author: 4 lists the author's puzzles, 2 and 3 move the favourite
 * author to the top or the bottom, 5 filters the list by the author.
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
            case 0:
                CommentDialogs.openTranslate(activity, author, false);
                return;
            case 1:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(author))));
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, author));
                    } catch (ActivityNotFoundException e2) {
                        // no browser
                    }
                }
                return;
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
