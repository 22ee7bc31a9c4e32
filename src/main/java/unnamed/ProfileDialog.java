package unnamed;

/**
 * The error message of an account request (sign in, register, password reset): dismissing it
 * reopens the account dialog on the screen it came from (DismissActionListener 21).
 */
public final class ProfileDialog {
    public final ProfileState state;

    public ProfileDialog(ProfileState state, CharSequence message) {
        this.state = state;
        CustomDialog.create(state.activity, message, 0)
                .setOnDismissListener(new DismissActionListener(21, this));
    }
}
