// Stand-in for Play Billing's client: lists the products asked for, owns nothing (unless a test adds), flows end cancelled.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingConnection {
    /** What the store says this user owns: nothing, unless a test puts a purchase here. */
    public static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private static final String PRICE = "n/a";

    public boolean ready;
    public final Context context;
    public final BillingListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PlayBillingLibrary");
            t.setDaemon(true);
            return t;
        }
    });

    public BillingConnection(GamesLogger pendingPurchases, Context app, BillingListener listener, BillingClientConfig config) {
        this.context = app;
        this.purchasesListener = listener;
    }

    public BillingConnection(GamesLogger pendingPurchases, Context app, BillingClientConfig config) {
        this(pendingPurchases, app, null, config);
    }

    public void connect(final BillingListener listener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() { listener.onBillingSetupFinished(new BillingResponse(BillingResponse.OK, "")); }
        });
    }

    public boolean checkReady() { return ready; }

    /** Lists each product of the query (a list of hh1) with a one-time or a subscription offer. */
    public void queryProducts(MultiRoleAdapter params, BillingListener listener) {
        queryProducts((List) params.object, listener);
    }

    public void queryProducts(List products, final BillingListener listener) {
        final ArrayList<ProductInfo> found = new ArrayList<ProductInfo>();
        for (Object o : products) {
            hh1 product = (hh1) o;
            if ("subs".equals(product.b)) {
                ArrayList<PricePhase> phases = new ArrayList<PricePhase>();
                phases.add(new PricePhase(PRICE));
                phases.add(new PricePhase(PRICE));
                ArrayList<SubscriptionOffer> offers = new ArrayList<SubscriptionOffer>();
                offers.add(new SubscriptionOffer("offer-" + product.a, phases));
                found.add(new ProductInfo(product.a, product.b, null, offers));
            } else {
                found.add(new ProductInfo(product.a, product.b, new OneTimeOffer(PRICE, "offer-" + product.a), null));
            }
        }
        final BillingResponse result = ready ? new BillingResponse(BillingResponse.OK, "")
                : new BillingResponse(BillingResponse.SERVICE_DISCONNECTED, "not connected");
        handler.post(new Runnable() {
            @Override
            public void run() { listener.postInAppResult(result, new MultiTypeHolder(-1, found)); }
        });
    }

    /** No payment can be made here: the flow opens, and the user is reported to have cancelled it. */
    public BillingResponse launchFlow(Activity activity, FlowParams params) {
        if (!ready) return new BillingResponse(BillingResponse.SERVICE_DISCONNECTED, "not connected");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null)
                    purchasesListener.postSubsResult(new BillingResponse(BillingResponse.USER_CANCELED, "cancelled"), null);
            }
        });
        return new BillingResponse(BillingResponse.OK, "");
    }

    /** The purchases of a type that the store says the user owns. */
    public List<Purchase> owned(String productType) {
        ArrayList<Purchase> list = new ArrayList<Purchase>();
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) {
                boolean subs = p.c.optBoolean("autoRenewing", false);
                if (subs == "subs".equals(productType)) list.add(p);
            }
        }
        return list;
    }

    public void consume(final TokenParams params, final ConsumeListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() { listener.onConsumeResponse(consumeOwned(params.purchaseToken), params.purchaseToken); }
        });
    }

    public void acknowledge(TokenParams params, final AcknowledgeListener listener) {
        final BillingResponse result = findOwned(params.purchaseToken) != null ? new BillingResponse(BillingResponse.OK, "")
                : new BillingResponse(8, "item not owned");
        handler.post(new Runnable() {
            @Override
            public void run() { listener.onAcknowledgePurchaseResponse(result); }
        });
    }

    private Purchase findOwned(String token) {
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) if (p.a().equals(token)) return p;
        }
        return null;
    }

    /** Consumes an owned purchase at once: it is owned no more. */
    public BillingResponse consumeOwned(String token) {
        synchronized (ownedPurchases) {
            Purchase p = findOwned(token);
            if (p == null) return new BillingResponse(8, "item not owned");
            ownedPurchases.remove(p);
            return new BillingResponse(BillingResponse.OK, "");
        }
    }

    /** Runs the task on the worker; if it is not done in time, it is cancelled and onTimeout runs. */
    public static Future submit(Callable task, long timeoutMillis, final Runnable onTimeout, Handler handler, ExecutorService executor) {
        final Future future;
        try {
            future = executor.submit(task);
        } catch (RuntimeException e) {
            return null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) onTimeout.run();
                }
            }
        }, (long) (timeoutMillis * 0.95));
        return future;
    }

    public Handler callbackHandler() { return handler; }

    public ExecutorService workerExecutor() { return executor; }

    public BillingResponse failureResult() {
        return new BillingResponse(BillingResponse.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    /** The billing library's own logging: nothing is recorded here. */
    public void logResult(int event, int operation, BillingResponse result) { }

    /** The billing worker's purchases query (DispatchRunnable2 24): the owned in-app purchases go to the listener. */
    public static void handlePurchaseQuery(BillingConnection connection, MultiRoleAdapter params, PurchaseManager listener) {
        new MultiRoleAdapter(6, listener).onPurchasesUpdated(new BillingResponse(BillingResponse.OK, ""), connection.owned("inapp"));
    }

    /** A billing request the worker runs (DispatchRunnable2 25): the store answers OK with no body. */
    public static void handleRequest(BillingConnection connection, RequestParams params, ResponseListener listener) {
        listener.onResponse(BillingResponse.OK, null, new byte[0]);
    }

    /** The same with a result listener (DispatchRunnable2 27): nothing to tell it. */
    public static void handleRequestWithListener(BillingConnection connection, RequestParams params, ResultListener listener) {
    }
}
