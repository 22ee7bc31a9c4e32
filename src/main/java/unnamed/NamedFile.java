/*
 * Immutable pairing of a file name with its bytes; equality, hash and text form all come from both
 * fields. Two instances are equal when the names match and the byte arrays hold the same elements,
 * even if they are different arrays.
 */
package unnamed;

import java.util.Arrays;

public final class NamedFile extends FileRef {
    public final String filename;
    public final byte[] contents;

    public NamedFile(String filename, byte[] contents) {
        this.filename = filename;
        this.contents = contents;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof FileRef) {
                FileRef fileRef = (FileRef) other;
                NamedFile namedFile = (NamedFile) fileRef;
                String otherFilename = namedFile.filename;
                if (this.filename.equals(otherFilename)) {
                    byte[] otherContents = fileRef instanceof NamedFile ? ((NamedFile) fileRef).contents : namedFile.contents;
                    // Arrays.equals compares element by element and treats two null arrays as
                    // equal.
                    if (Arrays.equals(contents, otherContents)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields used by equals feed the hash: a filename hash h gives (h ^ 1000003) *
        // 1000003 with int overflow, and the content hash is then XORed in.
        int hash = (filename.hashCode() ^ 1000003) * 1000003;
        return Arrays.hashCode(contents) ^ hash;
    }

    @Override
    public final String toString() {
        // Contents print as signed decimal values, so bytes 0x01 and 0xFE show as [1, -2].
        return "File{filename=" + filename + ", contents=" + Arrays.toString(contents) + "}";
    }
}
