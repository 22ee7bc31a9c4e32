package unnamed;

// Stand-in for a renamed Play Games v2 SDK internal: the player options a games client is built with.
public class PlayerOptionsImpl {
    public final boolean enablePopups;
    public final boolean enableSignIn;
    public final boolean enableSync;

    public PlayerOptionsImpl(PlayerOptions options) {
        this.enablePopups = options.enablePopups;
        this.enableSignIn = options.enableSignIn;
        this.enableSync = options.enableSync;
    }
}
