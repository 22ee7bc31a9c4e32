/*
 * Value object that holds one nullable product id; equality, hashing and printing all depend only
 * on that id.
 */
package unnamed;

public final class ExternalRequestContext extends ExternalContext {
    public final Integer originAssociatedProductId;

    public ExternalRequestContext(Integer originAssociatedProductId) {
        this.originAssociatedProductId = originAssociatedProductId;
    }

    public final boolean equals(Object o) {
        // Two contexts are equal when both ids are null or when Integer.equals matches them, for
        // example 5 and 5.
        return o == this || (o instanceof ExternalRequestContext &&
                (this.originAssociatedProductId == null ? ((ExternalRequestContext) ((ExternalContext) o))
                .originAssociatedProductId == null :
                this.originAssociatedProductId.equals(((ExternalRequestContext) ((ExternalContext) o))
                        .originAssociatedProductId)));
    }

    public final int hashCode() {
        // The hash is 1000003 XOR the id's hash, where a null id hashes as 0, so a null id gives
        // 1000003.
        int i = 1000003;
        Integer id = originAssociatedProductId;
        int i1 = id == null ? 0 : id.hashCode();
        return i ^ i1;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ExternalPRequestContext{originAssociatedProductId=");
        return sb.append(this.originAssociatedProductId).append("}").toString();
    }
}
