/*
 * Checks a signature against the verifiers the prefix index returns for it, succeeding as soon as
 * one accepts.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class SignatureVerifier2 implements SignatureVerifier {
    public final PrefixIndex keysetManager;

    public SignatureVerifier2(PrefixIndex signVerifier) {
        this.keysetManager = signVerifier;
    }

    @Override // unnamed.SignatureVerifier
    public final void verify(byte[] signature, byte[] signingBytes) {
        // Try every candidate verifier; the first one that accepts wins
        for (VerifierEntry entry : (Iterable<VerifierEntry>) this.keysetManager.lookup(signature)) {
            // A GeneralSecurityException only moves the loop to the next entry; any other
            // exception escapes at once.
            try {
                entry.verifier.verify(signature, signingBytes);
                return;
            } catch (GeneralSecurityException unused) {
            }
        }
        Logger3.error("invalid signature");
        // Reached when the lookup yields no entries or all of them reject. rethrow lets this
        // checked exception leave verify, which declares none.
        SignatureVerifier2.<RuntimeException>rethrow(new GeneralSecurityException("invalid signature"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
