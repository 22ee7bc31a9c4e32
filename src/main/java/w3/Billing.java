package w3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import unnamed.BillingClientConfig;
import unnamed.BillingConnection;
import unnamed.BillingListener;
import unnamed.BillingResponse;
import unnamed.ConsumeListener;
import unnamed.AcknowledgeListener;
import unnamed.FlowParams;
import unnamed.GamesLogger;
import unnamed.MultiTypeHolder;
import unnamed.OneTimeOffer;
import unnamed.PricePhase;
import unnamed.ProductInfo;
import unnamed.PurchasesListener;
import unnamed.SubscriptionOffer;
import unnamed.TokenParams;
import unnamed.hh1;

/**
 * The app's in-app purchases: lists the products with their prices, starts a purchase, and hands on what the store
 * says was bought. A purchase counts only when its signature matches the app's key; a consumable is consumed
 * after it was handed on, a one-time product is acknowledged.
 */
public final class Billing implements BillingListener, PurchasesListener {
    public static String appName;
    public static boolean debugMode;

    public interface ReadyListener {
        void onReady();
    }

    public interface PurchaseListener {
        void onConsumed(String sku);

        void onPurchased(String sku, boolean alreadyOwned);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private final List<String> inAppSkus;
    private final List<String> subsSkus;
    private final List<String> consumableSkus;
    private final PurchaseListener listener;
    private final BillingConnection client;
    private final HashMap<String, ProductInfo> products = new HashMap<String, ProductInfo>();
    private final ArrayList<ReadyListener> readyListeners = new ArrayList<ReadyListener>();
    private final HashSet<String> handledTokens = new HashSet<String>();
    private int pendingQueries;
    private boolean productsKnown;

    public Billing(Context context, String publicKey, String[] inAppSkus, String[] subsSkus, String[] consumableSkus,
                   PurchaseListener listener) {
        this.publicKey = publicKey;
        this.inAppSkus = inAppSkus == null ? new ArrayList<String>() : Arrays.asList(inAppSkus);
        this.subsSkus = subsSkus == null ? new ArrayList<String>() : Arrays.asList(subsSkus);
        this.consumableSkus = consumableSkus == null ? new ArrayList<String>() : Arrays.asList(consumableSkus);
        this.listener = listener;
        BillingClientConfig config = new BillingClientConfig(null);
        config.pendingPurchases = new GamesLogger(17);
        config.enabled = true;
        client = new BillingConnection(config.pendingPurchases, context, this, config);
        client.connect(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResponse result) {
        if (result.responseCode != BillingResponse.OK) {
            productsKnown = true;
            notifyReady();
            return;
        }
        queryProducts("inapp", inAppSkus);
        queryProducts("subs", subsSkus);
        if (pendingQueries == 0) {
            productsKnown = true;
            notifyReady();
        }
        queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    private void queryProducts(String type, List<String> skus) {
        if (skus.isEmpty()) return;
        ArrayList<hh1> list = new ArrayList<hh1>();
        for (String sku : skus) list.add(new hh1(sku, type));
        pendingQueries++;
        client.queryProducts(list, this);
    }

    private void queryPurchases() {
        final BillingConnection c = client;
        for (final String type : new String[] { "inapp", "subs" }) {
            c.workerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final List<Purchase> owned = c.owned(type);
                    handler.post(new Runnable() {
                        @Override
                        public void run() { handlePurchases(owned, true); }
                    });
                }
            });
        }
    }

    @Override
    public void postInAppResult(BillingResponse result, MultiTypeHolder details) {
        if (result.responseCode == BillingResponse.OK && details.target != null) {
            for (Object o : (List) details.target) {
                ProductInfo info = (ProductInfo) o;
                products.put(info.productId, info);
            }
        }
        if (pendingQueries > 0) pendingQueries--;
        if (pendingQueries == 0) {
            productsKnown = true;
            notifyReady();
        }
    }

    @Override
    public void postSubsResult(BillingResponse result, List purchases) {
        onPurchasesUpdated(result, purchases);
    }

    @Override
    public void onPurchasesUpdated(BillingResponse result, List purchases) {
        if (result.responseCode == BillingResponse.OK && purchases != null) handlePurchases(purchases, false);
        else if (result.responseCode == 7) queryPurchases();
    }

    private void notifyReady() {
        ArrayList<ReadyListener> list = new ArrayList<ReadyListener>(readyListeners);
        readyListeners.clear();
        for (ReadyListener l : list) l.onReady();
    }

    /** Calls the listener once the prices are known (at once if they are). */
    public void addReadyListener(ReadyListener l) {
        if (productsKnown) l.onReady();
        else readyListeners.add(l);
    }

    /** The price of a product as the store shows it, or null while it is not known. */
    public String getPrice(String sku) {
        ProductInfo info = products.get(sku);
        if (info == null) return null;
        OneTimeOffer offer = info.oneTimeOffer();
        if (offer != null) return offer.formattedPrice;
        if (info.subscriptionOffers != null && !info.subscriptionOffers.isEmpty()) {
            ArrayList phases = ((SubscriptionOffer) info.subscriptionOffers.get(0)).pricing.phases;
            if (!phases.isEmpty()) return ((PricePhase) phases.get(phases.size() - 1)).formattedPrice;
        }
        return null;
    }

    /** Starts the store's purchase flow for a product whose details are known. */
    public void purchase(Activity activity, String sku) {
        ProductInfo info = products.get(sku);
        if (info == null) return;
        FlowParams params = new FlowParams();
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(info);
        params.productParams = list;
        params.extraItems = new ArrayList();
        client.launchFlow(activity, params);
    }

    private void handlePurchases(List purchases, boolean fromQuery) {
        for (Object o : purchases) {
            final Purchase purchase = (Purchase) o;
            if (purchase.c.optInt("purchaseState", 1) == 4) continue; // pending: not paid yet
            String sku = purchase.c.optString("productId", null);
            if (sku == null) continue;
            if (!verify(purchase.a, purchase.b)) continue;
            final String token = purchase.a();
            if (!handledTokens.add(token)) continue;
            TokenParams params;
            if (consumableSkus.contains(sku)) {
                params = new TokenParams(6);
                params.purchaseToken = token;
                final String consumedSku = sku;
                client.consume(params, new ConsumeListener() {
                    @Override
                    public void onConsumeResponse(BillingResponse result, String purchaseToken) {
                        if (result.responseCode == BillingResponse.OK) listener.onConsumed(consumedSku);
                        else handledTokens.remove(purchaseToken);
                    }
                });
            } else {
                listener.onPurchased(sku, fromQuery);
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    params = new TokenParams(5);
                    params.purchaseToken = token;
                    client.acknowledge(params, new AcknowledgeListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResponse result) { }
                    });
                }
            }
        }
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
