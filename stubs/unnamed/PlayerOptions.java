package unnamed;

// Stand-in for a renamed Play Games v2 SDK internal: the player options builder (VariantHolder).
public class PlayerOptions {
    public boolean enablePopups;
    public boolean enableSignIn;
    public boolean enableSync;
}
