package unnamed;

/** Told when the author dialog picks an author (its puzzles become the library's filter). */
public interface AuthorDialogListener {
    void notifyUser(String author);
}
