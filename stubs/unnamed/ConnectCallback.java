// Stand-in for the Play Games v2 SDK's sign-in result callback type as the app's helper hands it on.
package unnamed;

public interface ConnectCallback {
    void onConnected(boolean signedIn);
}
