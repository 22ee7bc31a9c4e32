package unnamed;

// Stand-in for a renamed Play Games v2 SDK internal: a games client's configuration (GamesProperties.build).
public class GamesClientConfig {
    public final int sdkVersion;
    public final String gameRunToken;
    public final PlayerOptionsImpl playerOptions;

    public GamesClientConfig(int sdkVersion, String gameRunToken, PlayerOptionsImpl playerOptions) {
        this.sdkVersion = sdkVersion;
        this.gameRunToken = gameRunToken;
        this.playerOptions = playerOptions;
    }
}
