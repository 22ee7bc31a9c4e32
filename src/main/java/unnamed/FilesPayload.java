/*
 * Holds a list and a file name as an immutable value, with value-based equality, hashing and text.
 */
package unnamed;

import java.util.List;

public final class FilesPayload
extends BasePayload {
    public final List data;
    public final String fileName;

    public FilesPayload(String string, List list) {
        this.data = list;
        this.fileName = string;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof BasePayload) {
            FilesPayload other = (FilesPayload) (BasePayload) object;
            if (this.data.equals(other.data)) {
                // The name comparison treats two null names as equal.
                return this.fileName == null ? other.fileName == null : this.fileName.equals(other.fileName);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int n = this.data.hashCode();
        int n2 = this.fileName == null ? 0 : this.fileName.hashCode();
        // The hash is the list hash XOR 1000003, times 1000003, then XORed with the name hash,
        // where a null name counts as 0.
        n = (n ^ 1000003) * 1000003;
        return n2 ^ n;
    }

    @Override
    public final String toString() {
        return "FilesPayload{files=" + this.data + ", orgId=" + this.fileName + "}";
    }
}
