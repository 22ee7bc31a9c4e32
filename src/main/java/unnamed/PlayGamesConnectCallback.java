package unnamed;

import android.view.View;

/** The Play Games dialog hears whether the player is signed in: the buttons follow, and sign-in becomes possible. */
public final class PlayGamesConnectCallback implements ConnectCallback {
    public final View signInButton;
    public final ByteSource buttons;

    public PlayGamesConnectCallback(View signInButton, ByteSource buttons) {
        this.signInButton = signInButton;
        this.buttons = buttons;
    }

    @Override
    public void onConnected(boolean signedIn) {
        buttons.setSignedIn(signedIn);
        signInButton.setEnabled(true);
    }
}
