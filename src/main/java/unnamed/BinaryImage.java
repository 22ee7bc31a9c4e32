/*
 * Immutable value describing a loaded binary image by base address, size, name and optional uuid,
 * with field-wise equality, a hash built from the same four fields, and a readable string form.
 */
package unnamed;

public final class BinaryImage extends AbstractBinaryImage {
    public final long baseAddress;
    public final long size;
    public final String name;
    public final String uuid;
    public BinaryImage(long j, long j2, String str, String str2) {
        this.baseAddress = j;
        this.size = j2;
        this.name = str;
        this.uuid = str2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equal only when base address, size and name all match and the uuids are both null or
        // equal; name is assumed non-null, while uuid may be null.
        if (obj instanceof AbstractBinaryImage) {
            BinaryImage binaryImage = (BinaryImage) ((AbstractBinaryImage) obj);
            if (this.baseAddress == binaryImage.baseAddress && this.size == binaryImage.size && this.name.equals(binaryImage.name)) {
                String str = this.uuid;
                String str2 = binaryImage.uuid;
                return str == null ? str2 == null : str.equals(str2);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long j = this.baseAddress;
        long i = this.size;
        // Each long is folded to an int by xoring its high and low halves, then the fields are
        // combined in order by xor and multiplication by one constant; a null uuid contributes 0,
        // in line with the null handling in equals.
        return ((((((((int) (j ^ (j >>> 32))) ^ 1000003) * 1000003) ^ ((int) (i ^ (i >>> 32)))) * 1000003) ^ this.name.hashCode()) * 1000003) ^ (this.uuid == null ? 0 : this.uuid.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("BinaryImage{baseAddress=");
        sb.append(this.baseAddress);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", uuid=");
        return IndexUtil.appendAndFinish(sb, this.uuid, "}");
    }
}
