package unnamed;

/**
 * After the author name of a puzzle to publish was checked: the publish dialog follows.
 */
public class AuthorCheckCallback {
    public void onResult(PublishState state, boolean authorOk) {
        if (authorOk) {
            state.authorChecked = true;
            HermeticOverrides.showPublishDialog(state);
        }
    }
}
