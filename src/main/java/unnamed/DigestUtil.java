/*
 * Holds one static MD5 MessageDigest created at class load. If MD5 is unavailable, the field stays
 * null and the error is logged only when logging is enabled for the tag.
 */
package unnamed;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DigestUtil {
    public static final MessageDigest md5Digest;
    public static final String tag = q13.class.getSimpleName();

    static {
        boolean isLoggable;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsax)
        {
            // Log.isLoggable level 3 is DEBUG.
            isLoggable = Log.isLoggable(tag, 3);
            digest = null;
            if (isLoggable)
            {
                TimeUtils.logError(tag,
                        "Error while instantiating messageDigest",
                        nsax);
            }
        }
        md5Digest = digest;
    }
}
