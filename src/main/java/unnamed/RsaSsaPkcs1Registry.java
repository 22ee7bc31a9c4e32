/*
 * Builds, at class initialization, the managers for RSA SSA PKCS1 signing keys. Two KeyConverters
 * pair the private and public key data classes with the signer and verifier classes, two type
 * managers tie the Tink private and public key type URLs to their proto classes and key material
 * kinds, and a format handler and key version 2 complete the set. The static blocks run in textual
 * order.
 */
package unnamed;

public abstract class RsaSsaPkcs1Registry {
    public static final KeyConverter privateKeyManager;

    static {
        Class<RsaPrivateKeyData> privateKeyClass = RsaPrivateKeyData.class;
        Class<PrivateKeySigner> keyProtoClass = PrivateKeySigner.class;
        ErrorLog keyFactory = new ErrorLog(14);
        privateKeyManager = new KeyConverter(privateKeyClass, keyProtoClass, keyFactory);
    }
    public static final KeyConverter publicKeyManager;
    static {
        Class<CryptoResult> c = CryptoResult.class;
        Class<SignatureVerifier> keyProtoClass = SignatureVerifier.class;
        ErrorLog keyFactory = new ErrorLog(15);
        publicKeyManager = new KeyConverter(c, keyProtoClass, keyFactory);
    }

    public static final PrivateKeyTypeManager privateKeyType;
    static {
        // The result is dropped; the call runs only for its effects, which include initializing
        // RsaPrivateKeyProto's class if that has not happened yet.
        RsaPrivateKeyProto.defaultInstance();
        String typeUrl = "type.googleapis.com/google.crypto.tink.RsaSsaPkcs1PrivateKey";
        Class<PrivateKeySigner> proto = PrivateKeySigner.class;
        privateKeyType = new PrivateKeyTypeManager(
                typeUrl,
                proto,
                KeyMaterialKind.ASYMMETRIC_PRIVATE
        );
    }

    public static final PublicKeyTypeManager publicKeyType;
    static {
        RsaPublicKeyProto.defaultInstance();
        String typeUrl = "type.googleapis.com/google.crypto.tink.RsaSsaPkcs1PublicKey";
        Class<SignatureVerifier> proto = SignatureVerifier.class;
        publicKeyType = new PublicKeyTypeManager(
                typeUrl,
                proto,
                KeyMaterialKind.ASYMMETRIC_PUBLIC
        );
    }

    public static final KeyFormatHandler keyFormat;
    static {
        keyFormat = new KeyFormatHandler(12);
    }

    public static final int keyVersion = 2;
}
