/*
 * Stateless encoder, shared through INSTANCE, that writes a file reference's name and contents as
 * two named fields.
 */
package unnamed;

import java.io.IOException;

public final class FileContentsEncoder implements EventEncoder {

    public static final FileContentsEncoder INSTANCE = new FileContentsEncoder();

    public static final EncodedValueContext FILENAME_DESCRIPTOR = EncodedValueContext.of("filename");
    public static final EncodedValueContext CONTENTS_DESCRIPTOR  = EncodedValueContext.of("contents");

    @Override
    public final void encode(Object instance, Object obj) throws IOException {
        FileRef fileRef = (FileRef) instance;
        EncoderContext encoderContext = (EncoderContext) obj;
        // The incoming object must be a NamedFile. Any other FileRef throws ClassCastException.
        final NamedFile namedFile = (NamedFile) fileRef;
        encoderContext.add(FILENAME_DESCRIPTOR, namedFile.filename);
        encoderContext.add(CONTENTS_DESCRIPTOR, namedFile.contents);
    }
}
