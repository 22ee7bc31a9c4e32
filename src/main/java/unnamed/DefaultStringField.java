/*
 * Holds one shared EntryMetadata for a string-kind field with an empty default.
 */
package unnamed;

public abstract class DefaultStringField {
		public static final EntryMetadata defaultField = new EntryMetadata(FieldKind.STRING, FieldKind.STRING, "");
}
