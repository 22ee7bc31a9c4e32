package unnamed;

/**
 * The state of the account dialog flow: its screen, the activity it runs on and the result
 * handler of the e-mail picker.
 */
public class ProfileState {
    public BaseActivity activity;
    public AccountPickerResultHandler resultHandler;
    public AccountPickerResultHandler pendingHandler;
    /** 1 sign in, 2 register, 3 reset request, 4 new password with the reset code, 0 publish */
    public int mode;
    public int inputMode;
    public UserResourceEntry puzzle;
    public int hash;
}
