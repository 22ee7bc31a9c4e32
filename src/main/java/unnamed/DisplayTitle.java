package unnamed;

/** A title split for display: the main title, a subtitle and a trailing "(...)" suffix. */
public final class DisplayTitle {
    public String title;
    public String subtitle;
    public String suffix;

    /** Product id and type when it builds a store product query (PurchaseManager). */
    public String productId;
    public String productType;

    public hh1 build() {
        return new hh1(productId, productType);
    }
}
