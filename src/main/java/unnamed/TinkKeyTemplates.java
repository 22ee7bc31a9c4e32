/*
 * Holds static Tink objects for the AES-CTR-HMAC AEAD key type: a primitive factory, a key type
 * manager with its type URL, a key creator and a key format handler.
 */
package unnamed;

public abstract class TinkKeyTemplates {
    public static final PrimitiveFactory primitiveRegistry = new PrimitiveFactory(AesCtrHmacKey.class, AeadPrimitive.class, new ConstructorFunction(7));

    static {
        // Static initializers run in textual order, so init() runs after primitiveRegistry is
        // built and before aesCtrHmacKeyType and the later fields are created.
        AesCtrHmacRegistration.init();
    }

    public static final KeyTypeManager aesCtrHmacKeyType = new KeyTypeManager("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey", AeadPrimitive.class, KeyMaterialKind.SYMMETRIC);
    public static final KeyCreator keysetWrapper = new KeyCreator();
    public static final KeyFormatHandler keyFormat = new KeyFormatHandler(1);
    public static final int version = 2;
}
