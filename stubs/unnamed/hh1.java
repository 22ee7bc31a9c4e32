// Stand-in for Play Billing's QueryProductDetailsParams.Product (a is the product id, b the product type).
package unnamed;

public class hh1 {
    public final String a;
    public final String b;

    public hh1(String productId, String productType) {
        this.a = productId;
        this.b = productType;
    }
}
