package unnamed;

import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.MA;

/**
 * The comments of a downloaded puzzle, or with no puzzle the recent comments of all puzzles: the comments
 * screen of the library (CommentDialogs). user and text name an author whose comments are shown; filter is
 * the list the screen was opened from.
 */
public final class CommentsScreen {
    public static void show(MA activity, LibraryPuzzle puzzle, boolean recent, String user, String text, int filter,
            MultiRoleAdapter first, DelegatingAdapter second) {
        CommentDialogs.openComments(activity, puzzle, true, true, user, text, filter, null, null);
    }
}
