/*
 * Value wrapper around an ExternalRequestContext whose equality, hash and string form all come
 * only from that request.
 */
package unnamed;

public final class ExternalPrivacyContext extends PrivacyContext {
    public final ExternalRequestContext prequest;

    public ExternalPrivacyContext(ExternalRequestContext externalRequestContext) {
        this.prequest = externalRequestContext;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ExternalPrivacyContext)) {
            return false;
        }
        return this.prequest.equals(((ExternalPrivacyContext) obj).prequest);
    }

    @Override
    public final int hashCode() {
        // XOR with a constant keeps the hash consistent with equals, since both depend only on
        // prequest.
        return this.prequest.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        return "ExternalPrivacyContext{prequest=" + this.prequest + "}";
    }
}
