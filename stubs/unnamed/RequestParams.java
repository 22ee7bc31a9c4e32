package unnamed;

// Stand-in for a renamed Play Billing internal: the parameters of a request the billing worker runs (DispatchRunnable2 25/27).
public class RequestParams {
    public String productType;
}
