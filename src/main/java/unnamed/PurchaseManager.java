/*
 * Wraps a billing connection for a game. It builds product lists from the SKU arrays and connects
 * on construction, then queries product details and owned purchases. Verified purchases become
 * granted items, a VIP unlock or subscription changes reported to the listener. Query results are
 * posted to the main thread through mainHandler, and runWhenReady queues callbacks in
 * pendingCallbacks while details are not yet available. Elapsed-realtime timestamps let
 * refreshIfStale re-query details after four hours and purchases after five minutes.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.mimeno.jcross.UApp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseManager implements BillingListener {

    /**
     * Shared by all instances; tasks posted here run on the main looper, not on the billing
     * callback's thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final MultiRoleAdapter listener;
    public final BillingConnection billingClient;

    /**
     * Starts null; runWhenReady treats null as not loaded and queues callbacks, and treats an
     * empty map as needing a new details query.
     */
    public HashMap productDetailsMap = null;
    /**
     * Incremented once per details request sent by queryProductDetails; while it is above zero,
     * queryProductDetails returns at once and runWhenReady calls back without querying.
     */
    public int pendingQueryCount;
    /**
     * Elapsed realtime of the last purchases query or successful flow launch; refreshIfStale
     * re-queries purchases once 300000 ms (five minutes) have passed since then.
     */
    public long lastInAppQueryTime;
    /**
     * Elapsed realtime of the last product details query; refreshIfStale re-queries details once
     * 14400000 ms (four hours) have passed since then.
     */
    public long lastSubsQueryTime;
    /**
     * Set before a purchase flow is launched and cleared if the launch response is non-zero;
     * processPurchases combines it with the acknowledged flag when unlocking.
     */
    public boolean launchingFlow;

    /**
     * Either a fixed-size list view over the subs array or an empty list; used to tell
     * subscriptions apart and to report the ones no longer owned.
     */
    public final List subscriptionSkus;
    public String publicKey;
    /**
     * A consumable's index in this list selects the preference key that holds the last token
     * handled for it.
     */
    public final ArrayList consumableSkus;
    public final ArrayList inAppProductList;
    public final ArrayList subsProductList;
    /**
     * Callbacks waiting for product details before they are called.
     */
    public final ArrayList pendingCallbacks = new ArrayList();

    /**
     * Builds the product lists, then configures and creates the billing client and starts
     * connecting. newConsumableSkus must not be null, because the array is passed straight to
     * Arrays.asList.
     */
    public PurchaseManager(UApp app, String publicKey, String[] inAppOrConsumableSkus,
                           String[] subsSkus, String[] newConsumableSkus, MultiRoleAdapter listener) {
        this.publicKey = "";
        this.publicKey = publicKey;
        this.listener = listener;

        if (subsSkus == null)
            this.subscriptionSkus = new ArrayList();
        else
            this.subscriptionSkus = Arrays.asList(subsSkus);

        // Each in-app SKU becomes a product entry of type inapp built through a DisplayTitle
        // builder; a null array leaves the list empty.
        this.inAppProductList = new ArrayList();
        if (inAppOrConsumableSkus != null)
            for (String sku : inAppOrConsumableSkus) {
                DisplayTitle builder = new DisplayTitle();
                builder.productId = sku;
                builder.productType = "inapp";
                this.inAppProductList.add(builder.build());
            }

        this.subsProductList = new ArrayList();
        if (subsSkus != null)
            for (String sku : subsSkus) {
                DisplayTitle builder = new DisplayTitle();
                builder.productId = sku;
                builder.productType = "subs";
                this.subsProductList.add(builder.build());
            }

        this.consumableSkus = new ArrayList();
        this.consumableSkus.addAll(Arrays.asList(newConsumableSkus));

        // Both timestamps start at construction, so neither staleness interval in refreshIfStale
        // has passed at first.
        long startTime = SystemClock.elapsedRealtime();
        this.lastInAppQueryTime = startTime;
        this.lastSubsQueryTime = startTime;

        // The config names this manager as the purchases listener, so the client reports purchase
        // updates back here.
        BillingClientConfig config = new BillingClientConfig(app);
        config.purchasesListener = this;
        config.pendingPurchases = new GamesLogger(17);
        config.enabled = true;

        // If either setting is missing, construction stops here: throw null raises a
        // NullPointerException should Check.fail return.
        if (config.purchasesListener == null) {
            Check.fail("Please provide a valid listener for purchases updates.");
            throw null;
        }
        if (config.pendingPurchases == null) {
            Check.fail("Pending purchases for one-time products must be supported.");
            throw null;
        }

        GamesLogger config2 = config.pendingPurchases;
        config2.getClass();

        BillingConnection client;
        PurchaseManager listenerBuilder = config.purchasesListener;
        GamesLogger loggerBuilder = config.pendingPurchases;

        // listenerBuilder was set to this just above, so the listener-taking constructors are
        // used; useExtendedClient chooses between the two connection classes.
        if (listenerBuilder != null) {
            PurchaseManager l = config.purchasesListener;
            if (config.useExtendedClient()) {
                client = new ExtendedBillingConnection(loggerBuilder, app, l, config);
            } else {
                client = new BillingConnection(loggerBuilder, app, l, config);
            }
        } else {
            if (config.useExtendedClient()) {
                client = new ExtendedBillingConnection(loggerBuilder, app, config);
            } else {
                client = new BillingConnection(loggerBuilder, app, config);
            }
        }

        this.billingClient = client;

        // Anything thrown by connect is swallowed so construction still completes; the setup
        // outcome arrives later through onBillingSetupFinished.
        try {
            this.billingClient.connect(this);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks an order id: empty ids, ids of 32 characters or fewer, ids with any character besides
     * digits and a dot, and ids with a second dot, as in 1.2.3, all return true.
     */
    public static boolean isInvalidOrderId(String orderId) {
        if (CommonUtils.isNullOrEmpty(orderId)) return true;
        if (orderId.startsWith("")) return true;
        if (orderId.length() <= 32) return true;
        int dotCount = 0;
        for (int i = 0; i < orderId.length(); i++) {
            char ch = orderId.charAt(i);
            // 48 to 57 are the characters '0' to '9' and 46 is '.'.
            if ((ch < 48 || ch > 57) && ch != 46) {
                return true;
            }
            if (ch == 46) {
                dotCount++;
                if (dotCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends a line of order id, formatted purchase time and SKU to BoardState's bufferedMoves
     * and marks the state changed; a missing order id is printed as null.
     */
    public static void recordPurchaseHistory(String sku, Purchase purchase) {
        JSONObject rawJson = purchase.c;
        String orderId = rawJson.optString("orderId");
        if (TextUtils.isEmpty(orderId)) {
            orderId = null;
        }
        long purchaseTimeMillis = rawJson.optLong("purchaseTime");
        // In Android's DateFormat, kk is the hour of day from 1 to 24.
        String dateText = DateFormat.format("yyyy.MM.dd kk:mm", purchaseTimeMillis).toString();
        BoardState session = BoardState.instance;
        String historyEntry = orderId + " " + dateText + " " + sku;
        ArrayList moves = session.bufferedMoves;
        if (CommonUtils.isNullOrEmpty(historyEntry)) {
            return;
        }
        // Entries are cut to 64 characters, and the list is held at 50 by dropping index 0 after
        // an add; a 51st entry removes the oldest.
        moves.add(historyEntry.length() > 64 ? historyEntry.substring(0, 64) : historyEntry);
        if (moves.size() > 50) {
            moves.remove(0);
        }
        session.markChanged(true);
    }

    /**
     * Posts the client id, SKU, purchase time and purchase.a() as form fields, plus the session
     * name and order id when present, to the analytics URL, with the reply handled by
     * PurchaseLogCallback.
     */
    public static void logPurchaseEvent(String sku, Purchase purchase) {
        JSONObject rawJson = purchase.c;
        String orderId = rawJson.optString("orderId");
        if (TextUtils.isEmpty(orderId)) {
            orderId = null;
        }
        long purchaseTimeMillis = rawJson.optLong("purchaseTime");
        ArrayList postFields = new ArrayList();
        String sessionId = HermeticOverrides.getSessionName();
        if (sessionId != null) {
            MathUtil2.addField("", sessionId, postFields);
        }
        postFields.add(new FormField("", UApp.clientId()));
        postFields.add(new FormField("", sku));
        if (!CommonUtils.isNullOrEmpty(orderId)) {
            MathUtil2.addField("", orderId, postFields);
        }
        postFields.add(new FormField("", String.valueOf(purchaseTimeMillis)));
        postFields.add(new FormField("", purchase.a()));
        NetTask.start2(UApp.ANALYTICS_URL, postFields, null, null, new PurchaseLogCallback());
    }

    /**
     * Returns a display price from cached details: the one-time offer's formatted price for inapp
     * products, or for subs the phase that MathUtil2.pick(1, phases) selects from the first
     * subscription offer. Returns null when the details, offer or phases are missing, or when the
     * type is neither.
     */
    public final String getProductPrice(String sku) {
        HashMap productDetailsMap = this.productDetailsMap;
        ProductInfo productDetails = productDetailsMap == null ? null : (ProductInfo) productDetailsMap.get(sku);

        if (productDetails == null) {
            return null;
        }

        String detailsProductType = productDetails.productType;

        if (CommonUtils.equalsOrBothEmpty(detailsProductType, "inapp")) {
            OneTimeOffer oneTimeOffer = productDetails.oneTimeOffer();
            if (oneTimeOffer == null) {
                return null;
            }
            return oneTimeOffer.formattedPrice;
        } else if (CommonUtils.equalsOrBothEmpty(detailsProductType, "subs")) {
            List newOffers = productDetails.subscriptionOffers;
            SubscriptionOffer offer = null;
            if (newOffers != null && !newOffers.isEmpty()) {
                offer = (SubscriptionOffer) newOffers.get(0);
            }
            if (offer == null) {
                return null;
            }

            ArrayList prices = offer.pricing.phases;
            if (prices.isEmpty()) {
                return null;
            }
            return ((PricePhase) MathUtil2.pick(1, prices)).formattedPrice;
        }

        return null;
    }

    @Override
    public final void onBillingSetupFinished(BillingResponse result) {
        // Only response code 0 continues; any other code returns without posting a follow-up task.
        int responseCode = result.responseCode;
        Thread.currentThread().getName();

        if (responseCode != 0) {
            return;
        }

        // Task kind 7 for this manager is posted to the main thread rather than run on the
        // callback's thread.
        TaskRunnable2 task = new TaskRunnable2(7, this);
        mainHandler.post(task);
    }

    /**
     * Disconnection is ignored; nothing in this class reconnects.
     */
    @Override
    public final void onBillingServiceDisconnected() {
    }

    /**
     * Checks that signature is a valid Base64 signature of signedData under the stored public key.
     * Empty inputs, an empty key, bad Base64, an unusable key, a key decoding IOException or a
     * failed check all return false. A missing algorithm is rethrown as a RuntimeException.
     */
    public final boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData)) {
            return false;
        }
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        String publicKey = this.publicKey;
        if (TextUtils.isEmpty(publicKey)) {
            return false;
        }
        try {
            PublicKey key = CharUtils.decodePublicKey(publicKey);
            byte[] signatureBytes;
            try {
                // Flag 0 is Base64.DEFAULT.
                signatureBytes = Base64.decode(signature, 0);
            } catch (IllegalArgumentException ignored) {
                return false;
            }

            try {
                Signature sig = Signature.getInstance("");
                sig.initVerify(key);
                // getBytes uses the platform default charset, so the signed bytes must match that
                // encoding.
                sig.update(signedData.getBytes());
                return sig.verify(signatureBytes);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException | SignatureException e) {
                return false;
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Builds flow parameters for one SKU from its cached details and launches the billing flow. It
     * returns without launching if details are missing, a subscription has no offer, or the offer
     * token is empty.
     */
    public final void launchPurchaseFlow(Activity activity, String sku) {
        HashMap map = this.productDetailsMap;
        ProductInfo productDetails = map == null ? null : (ProductInfo) map.get(sku);
        if (productDetails == null) {
            return;
        }

        boolean isSubscription = this.subscriptionSkus.contains(sku);

        ColorPreset productDetailsParamsBuilder = new ColorPreset(6);
        productDetailsParamsBuilder.product = productDetails;

        // A one-time offer's token is set first; for subscriptions it is then replaced by the
        // first subscription offer's token.
        if (productDetails.oneTimeOffer() != null) {
            productDetails.oneTimeOffer();
            String offerToken = productDetails.oneTimeOffer().offerToken;
            if (offerToken != null) {
                productDetailsParamsBuilder.offerToken = offerToken;
            }
        }

        if (isSubscription) {
            List newOffers = productDetails.subscriptionOffers;
            SubscriptionOffer offerDetails = null;
            if (newOffers != null && !newOffers.isEmpty()) {
                offerDetails = (SubscriptionOffer) newOffers.get(0);
            }

            if (offerDetails == null) {
                return;
            }

            String offerToken = offerDetails.offerToken;
            if (TextUtils.isEmpty(offerToken)) {
                Check.fail("offerToken can not be empty");
                return;
            }

            productDetailsParamsBuilder.offerToken = offerToken;
        }

        ArrayList productDetailsParams = new ArrayList();

        ProductParams params = new ProductParams(productDetailsParamsBuilder);
        productDetailsParams.add(params);

        ArrayList args = new ArrayList(productDetailsParams);
        boolean isEmpty = args.isEmpty();

        if (!isEmpty) {
            for (Object param : args) {
                if ((ProductParams) param == null) {
                    Check.fail("ProductDetailsParams cannot be null.");
                    return;
                }
            }

            FlowParams flowParams = new FlowParams();
            // hasPackageName is true when the product JSON has a non-empty packageName.
            boolean isSubscriptionAndHasPackage = !isEmpty && !((ProductParams) args.get(0)).product.json.optString("packageName").isEmpty();
            flowParams.hasPackageName = isSubscriptionAndHasPackage;

            boolean oldSkuEmpty = (TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
            boolean tokenSet = TextUtils.isEmpty(null);
            if (!oldSkuEmpty && !tokenSet) {
                Check.fail("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                return;
            }

            FieldNames newUpgradeInfoBuilder = new FieldNames();
            flowParams.upgradeInfo = newUpgradeInfoBuilder;
            flowParams.extraItems = new ArrayList();
            flowParams.productParams = ImmutableItems.copyOf(args);

            // launchingFlow is set before launching and cleared again if the response code is
            // non-zero; on success the purchases timestamp is reset, so refreshIfStale waits
            // another five minutes.
            this.launchingFlow = true;
            BillingResponse result = this.billingClient.launchFlow(activity, flowParams);
            if (result.responseCode == 0) {
                this.lastInAppQueryTime = SystemClock.elapsedRealtime();
            } else {
                this.launchingFlow = false;
            }
        } else {
            Check.fail("Details of the products must be provided.");
        }
    }

    /**
     * Hands in-app query results to the main thread as a DispatchRunnable2 of mode 2;
     * postSubsResult below does the same with mode 5.
     */
    public final void postInAppResult(BillingResponse billingResult, MultiTypeHolder queryResult) {
        DispatchRunnable2 task = new DispatchRunnable2(this, billingResult, queryResult, 2);
        mainHandler.post(task);
    }

    public final void postSubsResult(BillingResponse billingResult, List queryResult) {
        DispatchRunnable2 task = new DispatchRunnable2(this, billingResult, queryResult, 5);
        mainHandler.post(task);
    }

    /**
     * Calls back at once when details exist. With an empty map it queues the callback and starts a
     * details query when the client is ready and no query is pending, and otherwise calls back at
     * once. With no map yet it only queues the callback.
     */
    public final void runWhenReady(ReadyCallback callback) {
        if (this.productDetailsMap != null) {
            if (!productDetailsMap.isEmpty()) {
                callback.onReady();
            } else {
                BillingConnection client = this.billingClient;
                if (client != null) {
                    boolean isReady = client.ready ? true : client.checkReady();
                    if (isReady) {
                        if (pendingQueryCount == 0) {
                            pendingCallbacks.add(callback);
                            queryProductDetails();
                        } else {
                            callback.onReady();
                        }
                    } else {
                        callback.onReady();
                    }
                } else {
                    callback.onReady();
                }
            }
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Sends up to two details queries, one per non-empty product list, counting each in
     * pendingQueryCount. If a builder yields no product list, Check.fail is called and the method
     * returns before the later query and the timestamp update.
     */
    public final void queryProductDetails() {
        if (pendingQueryCount > 0) {
            return; // query is in progress
        }

        ArrayList list = this.inAppProductList;
        if (!list.isEmpty()) {
            DelegatingAdapter newQueryProductDetailsParamsBuilder = new DelegatingAdapter(19, (byte) 0);
            newQueryProductDetailsParamsBuilder.validateProductList(list);

            ImmutableItems products = (ImmutableItems) newQueryProductDetailsParamsBuilder.delegate;
            if (products == null) {
                Check.fail("Product list must be set to a non empty list.");
                return;
            }

            MultiRoleAdapter params = new MultiRoleAdapter(newQueryProductDetailsParamsBuilder);
            BillingConnection client = this.billingClient;
            client.queryProducts(params, this);
            pendingQueryCount += 1;
        }

        ArrayList subsList = this.subsProductList;
        if (!subsList.isEmpty()) {
            DelegatingAdapter newQueryProductDetailsParamsBuilder2 = new DelegatingAdapter(19, (byte) 0);
            newQueryProductDetailsParamsBuilder2.validateProductList(subsList);

            ImmutableItems products = (ImmutableItems) newQueryProductDetailsParamsBuilder2.delegate;
            if (products == null) {
                Check.fail("Product list must be set to a non empty list.");
                return;
            }
            MultiRoleAdapter params = new MultiRoleAdapter(newQueryProductDetailsParamsBuilder2);
            BillingConnection client = this.billingClient;
            client.queryProducts(params, this);
            pendingQueryCount += 1;
        }
        // The details timestamp is updated even when both lists are empty and nothing was sent.
        this.lastSubsQueryTime = SystemClock.elapsedRealtime();
    }

    /**
     * Submits an owned-purchases query with a 30000 ms timeout for each non-empty list; when
     * submit returns null, the callback gets the client's failure result and an empty list right
     * away.
     */
    public final void queryPurchases() {
        if (!this.inAppProductList.isEmpty()) {
            PurchasesListener callback2 = new MultiRoleAdapter(6, this);

            BillingConnection client = this.billingClient;
            if (BillingConnection.submit(new PurchasesQueryTask(client, callback2, "inapp"), 30000L, new QueryTimeoutTask(client, 0, callback2), client.callbackHandler(), client.workerExecutor()) == null) {
                BillingResponse result = client.failureResult();
                client.logResult(25, 9, result);
                ImmutableItemsHelper struct = ImmutableItems.helper;
                EmptyItems emptyStruct = EmptyItems.EMPTY;
                callback2.onPurchasesUpdated(result, emptyStruct);
            }
        }

        if (!subsProductList.isEmpty()) {
            PurchasesListener callback = new MultiTypeHolder(5, this); // subs

            BillingConnection client = this.billingClient;
            if (BillingConnection.submit(new PurchasesQueryTask(client, callback, "subs"), 30000L, new QueryTimeoutTask(client, 0, callback), client.callbackHandler(), client.workerExecutor()) == null) {
                BillingResponse result = client.failureResult();
                client.logResult(25, 9, result);
                ImmutableItemsHelper struct = ImmutableItems.helper;
                EmptyItems emptyStruct = EmptyItems.EMPTY;
                callback.onPurchasesUpdated(result, emptyStruct);
            }
        }
        // Restarts the five-minute purchases interval that refreshIfStale checks.
        this.lastInAppQueryTime = SystemClock.elapsedRealtime();
    }

    public final void refreshIfStale() {

        // refresh product details (prices)
        if (lastSubsQueryTime + 14400000 < SystemClock.elapsedRealtime()) {
            queryProductDetails();
        }

        // refresh a list of bought items
        if (lastInAppQueryTime + 300000 < SystemClock.elapsedRealtime()) {
            queryPurchases();

        }
    }

    /**
     * Handles a batch of purchases. Each one with a SKU, not in state 4 and correctly signed is
     * either consumed (consumable SKUs) or unlocked and, if not yet acknowledged, acknowledged.
     * When checkExpired is true and skipExpiryCheck false, every subscription SKU not unlocked in
     * this batch is reported as locked, so an empty batch locks them all.
     */
    public final void processPurchases(List purchases, boolean skipExpiryCheck, boolean checkExpired) {
        ArrayList boughtSubs = new ArrayList();
        List subscriptionSkus = this.subscriptionSkus;
        MultiRoleAdapter listener = this.listener;

        if (purchases == null || purchases.isEmpty()) {
            // nothing purchased, do nothing
        } else {
            Iterator purchasesIter = purchases.iterator();
            while (purchasesIter.hasNext()) {
                Purchase purchase = (Purchase) purchasesIter.next();

                purchase.getClass();
                JSONObject rawJson = purchase.c;

                ArrayList skus = new ArrayList();
                // The productIds array takes precedence over the single productId field; only the
                // first SKU is used.
                if (rawJson.has("productIds")) {
                    JSONArray productIds = rawJson.optJSONArray("productIds");
                    if (productIds != null) {
                        for (int i = 0; i < productIds.length(); i++) {
                            skus.add(productIds.optString(i));
                        }
                    }
                } else if (rawJson.has("productId")) {
                    skus.add(rawJson.optString("productId"));
                }

                String sku = skus.isEmpty() ? null : (String) skus.get(0);
                if (sku == null) {
                    continue;
                }

                // A missing purchaseState reads as 1; purchases in state 4 are skipped.
                int state = rawJson.optInt("purchaseState", 1);
                if (state == 4) {
                    continue;
                }

                String orderId = rawJson.optString("orderId");
                if (TextUtils.isEmpty(orderId)) {
                    orderId = null;
                }

                String originalJson = purchase.a;
                String signature = purchase.b;

                String orderIdCopy;
                if (orderId == null) {
                    orderIdCopy = null;
                } else {
                    orderIdCopy = new String(orderId);
                }

                String newSigData = originalJson == null ? null : new String(originalJson);
                String newSig = signature == null ? null : new String(signature);
                // Unsigned or wrongly signed purchases are skipped before anything is granted,
                // consumed or acknowledged.
                if (!verifyPurchase(newSigData, newSig)) {
                    continue;
                }

                int idx = consumableSkus.indexOf(sku);
                BillingConnection client = this.billingClient;
                if (idx != -1) {
                    String tokenKey = IndexUtil.key(idx, "");
                    String savedToken = UApp.instance.getString(tokenKey, null);
                    String token = purchase.a();
                    // Granting, history and logging happen only when the token differs from the
                    // saved one, and the token is saved before consumption is requested, so a
                    // purchase delivered again is not granted twice.
                    if (savedToken == null || !savedToken.equals(token)) {
                        if (isInvalidOrderId(orderIdCopy) && !verifyPurchase("", "")) {
                            UApp game = (UApp) listener.object;
                            // Only the first store item whose SKU matches is granted, with its
                            // reward preference and amount; the SKU is then recorded, the current
                            // activity refreshed if there is one, and an event tracked.
                            for (UApp.ShopItem storeItem : UApp.storeItems) {
                                if (CommonUtils.equalsOrBothEmpty(sku, (String) storeItem.sku)) {
                                    game.grantItem((String) storeItem.rewardPref, true, storeItem.amount);
                                    "consumed: ".concat(sku);
                                    game.consumedSkus.add(sku);
                                    BaseActivity activity = game.currentActivity();
                                    if (activity != null) {
                                        game.onItemsChanged(activity);
                                    }
                                    UApp.instance.trackEvent("buy_item_" + sku);
                                    break;
                                }
                            }
                        }
                        UApp.instance.putString(tokenKey, token);
                        recordPurchaseHistory(sku, purchase);
                        logPurchaseEvent(sku, purchase);
                    }
                    // A null token ends the whole batch, not just this purchase, because
                    // Check.fail is followed by return, which also skips the expiry pass.
                    if (token == null) {
                        Check.fail("Purchase token must be set");
                        return;
                    }
                    TokenParams consumeParamsBuilder = new TokenParams(6);
                    consumeParamsBuilder.purchaseToken = token;
                    // Consumption is requested for every verified consumable, even when its token
                    // was already handled.
                    client.consume(consumeParamsBuilder, new ConsumeCallback(this, 0, tokenKey));
                    continue;
                }
                // else: non-consumable
                boolean isSubs = subscriptionSkus.contains(sku);
                // acknowledged defaults to true when absent, so such purchases are unlocked but
                // not acknowledged again.
                boolean acknowledged = rawJson.optBoolean("acknowledged", true);
                if (acknowledged || isInvalidOrderId(orderIdCopy)) {
                    boolean velocityBypassResult = verifyPurchase("", "");
                    if (!velocityBypassResult) {
                        if (isSubs) {
                            // The third argument is true only for an unacknowledged purchase while
                            // launchingFlow is set; each unlocked subscription is remembered so
                            // the expiry pass leaves it alone.
                            listener.onUnlockChanged(sku, true, !acknowledged && launchingFlow);
                            boughtSubs.add(sku);
                        } else {
                            boolean streakSafe = !acknowledged && launchingFlow;
                            UApp game = (UApp) listener.object;
                            boolean skuIsVipPack = CommonUtils.equalsOrBothEmpty(sku, "vip");
                            // Runs only for the SKU vip when the game is not yet VIP: it sets the
                            // app's VIP flags, saves preferences, tracks an event and notifies the
                            // current activity.
                            if (skuIsVipPack && !game.vip) {
                                UApp.instance.getClass();
                                String websiteUrl = UApp.valueAt(0);
                                UApp app = UApp.instance;
                                app.vipUnlocked = true;
                                app.putString("", websiteUrl);
                                app.putInt(2, "");
                                UApp.instance.savePrefs();
                                app.vip = true;
                                app.vipPending = false;
                                app.vipToken = null;
                                UApp.instance.trackEvent("buy_vip_success");
                                game.vipPurchased = true;
                                game.vipFresh = streakSafe;
                                BaseActivity activity = game.currentActivity();
                                if (activity != null) {
                                    game.onVipChanged(activity);
                                }
                            }
                        }
                    }
                }
                // Already acknowledged purchases stop here; the rest are recorded, logged and then
                // acknowledged.
                if (acknowledged) {
                    continue;
                }
                recordPurchaseHistory(sku, purchase);
                logPurchaseEvent(sku, purchase);
                String ackToken = purchase.a();
                if (ackToken == null) {
                    Check.fail("Purchase token must be set");
                    return;
                }
                TokenParams acknowledgeParamsBuilder = new TokenParams(5);
                acknowledgeParamsBuilder.purchaseToken = ackToken;
                client.acknowledge(acknowledgeParamsBuilder, new AckListener(28));
            }
        }

        // inform the listener that subscriptions are no longer active
        if (checkExpired && !skipExpiryCheck) {
            Iterator subsIter = subscriptionSkus.iterator();
            while (subsIter.hasNext()) {
                String sub = (String) subsIter.next();
                if (!boughtSubs.contains(sub)) {
                    listener.onUnlockChanged(sub, false, false);
                }
            }
        }
    }
}
