/*
 * Declares the operations one schema offers on message objects: writing to a writer, merging from
 * an input with extension lookup or from another message, making immutable, sizing, comparing,
 * hashing, checking initialization and creating instances.
 */
package unnamed;

import java.io.IOException;

public interface MessageSchema {
   void writeTo(Object message, Object writer) throws IOException;

   void mergeFrom(Object message, androidx.datastore.preferences.protobuf.d input, ExtensionLookup extensions) throws IOException;

   void makeImmutable(Object message);

   int computeSize(androidx.datastore.preferences.protobuf.e message);

   void mergeFrom(Object message, Object other);

   boolean equals(androidx.datastore.preferences.protobuf.e message, androidx.datastore.preferences.protobuf.e other);

   boolean isInitialized(Object message);

   int computeHash(androidx.datastore.preferences.protobuf.e message);

   androidx.datastore.preferences.protobuf.e newInstance();
}
