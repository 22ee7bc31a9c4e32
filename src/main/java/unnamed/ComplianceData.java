/*
 * Value object holding an external privacy context, with the product id origin fixed at
 * EVENT_OVERRIDE; equals, hashCode and toString read that constant rather than a field.
 */
package unnamed;

public final class ComplianceData extends BaseEvent {
    public final ExternalPrivacyContext privacyContext;

    public ComplianceData(ExternalPrivacyContext externalPrivacyContext) {
        this.privacyContext = externalPrivacyContext;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ComplianceData) {
            ComplianceData complianceData = (ComplianceData) ((BaseEvent) obj);
            // The origin term compares the constant with itself, so equality turns on
            // privacyContext alone, which must be non-null or this throws.
            return this.privacyContext.equals(complianceData.privacyContext) && ProductIdOrigin.EVENT_OVERRIDE.equals(ProductIdOrigin.EVENT_OVERRIDE);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Chains the two hashes with the multiply-by-1000003 and xor pattern, so equal contexts
        // give equal hashes, as equals requires.
        return ((this.privacyContext.hashCode() ^ 1000003) * 1000003) ^ ProductIdOrigin.EVENT_OVERRIDE.hashCode();
    }

    @Override
    public final String toString() {
        return "ComplianceData{privacyContext=" + this.privacyContext + ", productIdOrigin=" + ProductIdOrigin.EVENT_OVERRIDE + "}";
    }
}
