package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * Contract for checking a signature against a key, both given as raw bytes. The void result leaves
 * the declared exceptions as the way to report problems.
 */
public interface SignatureVerifier {
    public void verify(byte[] key, byte[] signature)
        throws InvalidAlgorithmParameterException,
               InvalidKeyException,
               NoSuchAlgorithmException,
               SignatureException;
}
