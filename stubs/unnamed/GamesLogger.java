// Stand-in for a library settings object: Play Billing's PendingPurchasesParams (kind 17) and a shared default instance.
package unnamed;

public final class GamesLogger {
    public static final GamesLogger INSTANCE = new GamesLogger(0);

    public final int kind;

    public GamesLogger(int kind) { this.kind = kind; }
}
