package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.UApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Closing the author dialog: its request stops, its list stops following the avatar downloads, and a
 * changed favourite or hidden state of the author is kept (adding a favourite takes the author out of the
 * hidden ones; unhiding forgets the hiding).
 */
public final class AuthorDialogDismissListener implements DialogInterface.OnDismissListener {
    public final boolean topOnly;
    public final AtomicBoolean favorite, trashed;
    public final boolean wasFavorite, wasTrashed;
    public final String author;
    public final BaseActivity host;
    public final AuthorDialogListener listener;
    public final NetTask task;
    public final AuthorAdapter adapter;

    public AuthorDialogDismissListener(boolean topOnly, AtomicBoolean favorite, boolean wasFavorite, AtomicBoolean trashed,
            boolean wasTrashed, String author, BaseActivity host, AuthorDialogListener listener, NetTask task, AuthorAdapter adapter) {
        this.topOnly = topOnly;
        this.favorite = favorite;
        this.wasFavorite = wasFavorite;
        this.trashed = trashed;
        this.wasTrashed = wasTrashed;
        this.author = author;
        this.host = host;
        this.listener = listener;
        this.task = task;
        this.adapter = adapter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (task != null) {
            task.cancel();
        }
        SelectionActions.instance.remove(adapter);
        if (topOnly || CommonUtils.isNullOrEmpty(author)) {
            return;
        }
        PuzzleLibrary library = UApp.instance.library;
        if (favorite.get() && !wasFavorite) {
            library.addFavAuthor(author, true, true);
        }
        if (!trashed.get() && wasTrashed) {
            library.restoreAuthor(author, true);
        }
    }
}
