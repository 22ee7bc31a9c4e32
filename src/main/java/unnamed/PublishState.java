package unnamed;

/**
 * The account dialogs (sign in, register, password reset) and the publish dialog of a user
 * puzzle: what was typed, the request in flight and who to tell.
 */
public class PublishState extends ProfileState {
    public SessionRequest request;
    public String email, password, username, resetCode;
    public boolean authorChecked, resetCodeNoticeHidden;
    public OnMapChangeListener onUpdate;
    public Runnable onLibraryRefresh;
    public int dataLength, packedLength, storedId;
    /** the tags chosen for a puzzle to publish (0: none); custom: chosen by hand (ExtraListHandler) */
    public int tag1, tag2;
    public boolean custom;
}
