// Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams: the product to buy and its offer.
package unnamed;

public final class ProductParams {
    public final ProductInfo product;
    public final String offerToken;

    public ProductParams(ColorPreset builder) {
        this.product = (ProductInfo) builder.product;
        this.offerToken = builder.offerToken;
    }
}
