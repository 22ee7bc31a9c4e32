package com.mimeno.util.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.BillingClientConfig;
import unnamed.BillingConnection;
import unnamed.BillingListener;
import unnamed.BillingResponse;
import unnamed.FlowParams;
import unnamed.GamesLogger;
import unnamed.MultiTypeHolder;
import unnamed.OneTimeOffer;
import unnamed.ProductInfo;
import unnamed.hh1;

/**
 * The older screens' in-app billing helper: sets the store up, lists what the user owns (and the prices of products),
 * buys and consumes. Only purchases whose signature matches the app's key count.
 */
public class IabHelper implements BillingListener {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabResult {
        private final int response;
        private final String message;

        public IabResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() { return response; }

        public String getMessage() { return message; }

        public boolean isSuccess() { return response == BILLING_RESPONSE_RESULT_OK; }

        public boolean isFailure() { return !isSuccess(); }

        @Override
        public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
    }

    public static class IabException extends Exception {
        private final IabResult result;

        public IabException(IabResult result) {
            super(result.getMessage());
            this.result = result;
        }

        public IabResult getResult() { return result; }
    }

    public static class SkuDetails {
        private final String sku;
        private final String price;

        SkuDetails(String sku, String price) {
            this.sku = sku;
            this.price = price;
        }

        public String getPrice() { return price; }
    }

    public static class Purchase {
        private final String sku;
        private final String token;
        private final int purchaseState;

        Purchase(com.android.billingclient.api.Purchase p) {
            this.sku = p.c.optString("productId");
            this.token = p.a();
            this.purchaseState = p.c.optInt("purchaseState", 0);
        }

        public String getSku() { return sku; }

        public int getPurchaseState() { return purchaseState; }

        @Override
        public String toString() { return "Purchase(" + sku + ")"; }
    }

    public static class Inventory {
        final HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

        public SkuDetails getSkuDetails(String sku) { return details.get(sku); }

        public Purchase getPurchase(String sku) { return purchases.get(sku); }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String publicKey;
    private BillingConnection client;
    private OnIabSetupFinishedListener setupListener;
    private Inventory pendingInventory;
    private QueryInventoryFinishedListener pendingQueryListener;
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode = -1;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.publicKey = base64PublicKey;
    }

    public void startSetup(boolean debug, OnIabSetupFinishedListener listener) {
        setupListener = listener;
        BillingClientConfig config = new BillingClientConfig(null);
        config.pendingPurchases = new GamesLogger(17);
        client = new BillingConnection(config.pendingPurchases, context, this, config);
        client.connect(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResponse result) {
        if (disposed || setupListener == null) return;
        setupListener.onIabSetupFinished(result.responseCode == BillingResponse.OK ? new IabResult(0, "Setup successful.")
                : new IabResult(result.responseCode, "Error checking for billing support."));
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        querySkusAsync(querySkuDetails, null, listener);
    }

    /** What the user owns; with querySkuDetails also the details (prices) of the owned products and of skus. */
    public void querySkusAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        checkSetup();
        final Inventory inventory = new Inventory();
        ArrayList<hh1> asked = new ArrayList<hh1>();
        for (com.android.billingclient.api.Purchase p : client.owned("inapp")) {
            if (!verify(p.a, p.b)) continue;
            Purchase purchase = new Purchase(p);
            inventory.purchases.put(purchase.getSku(), purchase);
            asked.add(new hh1(purchase.getSku(), "inapp"));
        }
        if (skus != null) for (String sku : skus) asked.add(new hh1(sku, "inapp"));
        if (!querySkuDetails || asked.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() { if (!disposed) listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory); }
            });
            return;
        }
        pendingInventory = inventory;
        pendingQueryListener = listener;
        client.queryProducts(asked, this);
    }

    @Override
    public void postInAppResult(BillingResponse result, MultiTypeHolder details) {
        QueryInventoryFinishedListener listener = pendingQueryListener;
        Inventory inventory = pendingInventory;
        pendingQueryListener = null;
        pendingInventory = null;
        if (disposed || listener == null) return;
        if (result.responseCode != BillingResponse.OK) {
            listener.onQueryInventoryFinished(new IabResult(result.responseCode, "Error refreshing inventory (querying prices of items)."), inventory);
            return;
        }
        for (Object o : (List) details.target) {
            ProductInfo info = (ProductInfo) o;
            OneTimeOffer offer = info.oneTimeOffer();
            inventory.details.put(info.productId, new SkuDetails(info.productId, offer == null ? null : offer.formattedPrice));
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        checkSetup();
        if (purchaseListener != null) throw new IllegalStateException("Can't start a purchase, another one is in progress.");
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        FlowParams params = new FlowParams();
        ArrayList<Object> products = new ArrayList<Object>();
        products.add(new hh1(sku, "inapp"));
        params.productParams = products;
        params.extraItems = new ArrayList();
        BillingResponse started = client.launchFlow(activity, params);
        if (started.responseCode != BillingResponse.OK) finishPurchase(new IabResult(started.responseCode, "Unable to buy item"), null);
    }

    @Override
    public void postSubsResult(BillingResponse result, List purchases) {
        if (result.responseCode == BillingResponse.USER_CANCELED) {
            finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (result.responseCode != BillingResponse.OK || purchases == null || purchases.isEmpty()) {
            finishPurchase(new IabResult(result.responseCode, "Problem purchasing item."), null);
        } else {
            com.android.billingclient.api.Purchase p = (com.android.billingclient.api.Purchase) purchases.get(0);
            if (!verify(p.a, p.b)) finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            else finishPurchase(new IabResult(0, "Success"), new Purchase(p));
        }
    }

    private void finishPurchase(IabResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        if (!disposed && listener != null) listener.onIabPurchaseFinished(result, purchase);
    }

    /** The store answers this helper directly, so only a result for the pending purchase's request code is taken. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseListener != null && requestCode == purchaseRequestCode;
    }

    public void consume(Purchase purchase) throws IabException {
        checkSetup();
        BillingResponse result = client.consumeOwned(purchase.token);
        if (result.responseCode != BillingResponse.OK) throw new IabException(new IabResult(result.responseCode, "Error consuming sku " + purchase.getSku()));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult result;
        try {
            consume(purchase);
            result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
        } catch (IabException e) {
            result = e.getResult();
        }
        final IabResult done = result;
        handler.post(new Runnable() {
            @Override
            public void run() { if (!disposed) listener.onConsumeFinished(purchase, done); }
        });
    }

    public void dispose() {
        disposed = true;
        setupListener = null;
        pendingQueryListener = null;
        purchaseListener = null;
    }

    private void checkSetup() {
        if (client == null || disposed) throw new IllegalStateException("IAB helper is not set up.");
    }

    /** True when the purchase data is signed by the app's key (RSA, SHA-1). */
    boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
