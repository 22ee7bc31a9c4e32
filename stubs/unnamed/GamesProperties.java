package unnamed;

// Stand-in for a renamed Play Games v2 SDK internal: the properties of an authenticated games client (VariantHolder).
public class GamesProperties {
    public int sdkVersion;
    public String gameRunToken;
    public PlayerOptionsImpl playerOptions;

    public GamesClientConfig build() {
        return new GamesClientConfig(sdkVersion, gameRunToken, playerOptions);
    }
}
