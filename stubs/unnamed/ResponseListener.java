package unnamed;

// Stand-in for renamed library internals under one name: the answer of a network request (HttpTask's listener, told by
// DispatchTask 3: response code, failure, body) and of a Play Billing request (BillingConnection.handleRequest).
public interface ResponseListener {
    void onResponse(int responseCode, Exception failure, byte[] body);
}
