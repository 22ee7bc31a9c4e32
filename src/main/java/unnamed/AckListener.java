package unnamed;

/** The store answered an acknowledgement; the item is granted already, so nothing more is done. */
public final class AckListener implements AcknowledgeListener {
    public final int kind;

    public AckListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResponse result) {
    }
}
