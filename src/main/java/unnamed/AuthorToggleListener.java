/*
 * Handles a tap on an author menu's favourite or trash button: it flips that button's flag,
 * updates the library, swaps the button's icon and refreshes the activity's list. Turning one flag
 * on sets the other flag false, but only the tapped button's icon is redrawn.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The favourite (kind 0) and trash (kind 1) buttons of an author menu. Each flips its own flag;
 * setting one clears the other, since an author is never in both lists.
 */
public final class AuthorToggleListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final AtomicBoolean state;
    public final AtomicBoolean other;
    public final String author;
    public final int kind;

    public AuthorToggleListener(MA activity, Dialog dialog, AtomicBoolean state, AtomicBoolean other, String author, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.state = state;
        this.other = other;
        this.author = author;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        PuzzleLibrary library = UApp.instance.library;
        // The flag is flipped before the library call, so each tap alternates the state.
        boolean on = !state.get();
        state.set(on);
        if (kind == 0) {
            if (on) {
                library.addFavAuthor(author, true, true);
                other.set(false);
            } else {
                // Clearing a favourite only calls touchRecentAuthor here.
                library.touchRecentAuthor(author);
            }
            ((ImageView) v).setImageResource(on ? R.drawable.ic_sakura_on : R.drawable.ic_sakura_off);
        } else {
            if (on) {
                library.touchRecentAuthor(author);
                // The isTrashAuthor check keeps duplicates out. A new entry goes to the front of
                // trashAuthors and into trashAuthorMap, so the list and the map stay in step
                // before saving.
                if (!library.isTrashAuthor(author)) {
                    AuthorEntry entry = new AuthorEntry(author);
                    library.trashAuthors.add(0, entry);
                    library.trashAuthorMap.put(author, entry);
                    library.saveTrashAuthors();
                }
                other.set(false);
            } else {
                library.restoreAuthor(author, true);
            }
            ((ImageView) v).setImageResource(on ? R.drawable.ic_trash_btn : R.drawable.ic_trash_off);
        }
        // The list is refreshed after every tap, whichever button it was.
        activity.refreshList2();
    }
}
