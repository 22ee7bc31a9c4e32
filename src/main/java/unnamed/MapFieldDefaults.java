/*
 * Builds once, at class load, a shared map entry descriptor from the STRING and MESSAGE field
 * types and MessageInstance's default instance.
 */
package unnamed;

public abstract class MapFieldDefaults {
    public static final MapEntryMetadata DEFAULT_ENTRY;

    static {
        FieldType fieldType = FieldType.STRING;
        MessageInstance n = MessageInstance.getDefaultInstance();
        DEFAULT_ENTRY = new MapEntryMetadata(fieldType, FieldType.MESSAGE, n);
    }
}
