package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the Play Store package's presence, enabled state and signing certificates.
 */
public abstract class PlayStoreVerifier {

    public static final TaggedLogger LOGGER = new TaggedLogger(10);

    /**
     * Verifies whether or not the Play Store is installed on the device with the given <code>context</code>
     *
     * @param context Context used to query the package manager.
     * @return Whether the Play Store is installed and is certified.
     **/
    public static boolean isPlayStoreInstalled(Context context) {

        // Get the Play Store's ApplicationInfo and check whether it's enabled.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            // Flags 0, since this lookup only reads the enabled state.
            appInfo = pm.getApplicationInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // It's not installed;
            LOGGER.log("Play Store package is not found.");
            return false;
        }

        if (!appInfo.enabled) {
            LOGGER.log("Play Store package is disabled.");
            return false;
        }

        // Get the Play Store's public keys...
        PackageInfo storePackageInfo;
        try {
            // A second lookup is needed because signatures are filled only when GET_SIGNATURES is
            // requested. The package can also vanish between the two calls.
            storePackageInfo = context.getPackageManager()
                    .getPackageInfo("com.android.vending", android.content.pm.PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.log("Play Store package is not found.");
            return false;
        }

        // ...and verify them against our hard-coded known values.
        if (checkSignatures(storePackageInfo.signatures)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkSignatures(Signature[] signatures) {
        // An unsigned package can never pass.
        if (signatures == null || signatures.length == 0) {
            LOGGER.log("Play Store package is not signed -- possibly self-built package. Could not verify.");
            return false;
        }

        // Any one matching signature is enough.
        final String publicFingerprintB64UrlSafe = "8P1sW0EPJcslw7UzRsiXL64w-O50Ed-RBICtay1g24M";
        final String publicFingerprintB64UrlSafeDebug = "GXWy8XF3vIml3_MfnmSmyuKBpT3B0dWbHRR_4cgq-gA";

        final List<String> encodedSigs = new ArrayList<>();
        // URL-safe, unpadded, unwrapped Base64 of a 32-byte SHA-256 digest is 43 characters, the
        // same length as both constants.
        final int flags = android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE;
        for (Signature signature : signatures) {
            String encodedSignature = "";
            try {
                // A missing SHA-256 provider is swallowed, and that signature still gets an entry
                // for the log.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(signature.toByteArray());
                encodedSignature = Base64.encodeToString(digest.digest(), flags);
            } catch (NoSuchAlgorithmException e) {
                // ignore
            }
            encodedSigs.add(encodedSignature);
            // Stock OS Play Store
            if (publicFingerprintB64UrlSafe.equals(encodedSignature)) {
                return true;
            }
            // Test-key signed system -> it's a debug Play Store
            if ((Build.TAGS.contains("dev-keys") || Build.TAGS.contains("test-keys")) && publicFingerprintB64UrlSafeDebug.equals(encodedSignature)) {
                return true;
            }
        }

        // Reached only when no signature matched. Every computed fingerprint is logged,
        // comma-separated.
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = encodedSigs.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        LOGGER.log("Play Store package certs are not valid. Found these sha256 certs: [" + sb.toString() + "].");
        return false;
    }

}
