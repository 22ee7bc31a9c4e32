// Stand-in for Play Billing's ConsumeParams (kind 6) and AcknowledgePurchaseParams (kind 5): a purchase token.
package unnamed;

public final class TokenParams {
    public final int kind;
    public String purchaseToken;

    public TokenParams(int kind) { this.kind = kind; }
}
