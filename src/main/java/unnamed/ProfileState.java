package unnamed;

/**
 * The state of the account dialog flow: its screen, the activity it runs on and the result
 * handler of the e-mail picker.
 */
public class ProfileState {
    public BaseActivity activity;
    public AccountPickerResultHandler resultHandler;
    public AccountPickerResultHandler pendingHandler;
    /** The screen of the account dialog: 1 sign in, 2 register, 3 reset request, 4 new password with the reset code, 0 publish */
    public int screenMode;
    public int inputMode;
    public UserResourceEntry puzzle;
    public int hash;
    /** The sign-in form switched to entering a reset code and a new password. */
    public boolean resetRequested;
    /** Set by the library's publish action: what runs after publishing, the screen and its list callback. */
    public Runnable runnable;
    public android.content.Context context;
    public Object callbackB;
    public Object itemSheet;
}
