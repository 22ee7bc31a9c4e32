package unnamed;

/** Told when a puzzle is picked from the author dialog or the comments (its key). */
public interface AuthorClickHandler {
    void onItemPicked(String key);
}
