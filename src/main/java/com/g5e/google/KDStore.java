/*
 * Adapts the Google Play Billing client to the KDNativeStore product and request interfaces. The
 * constructor connects the client, and a finished setup triggers a restore of subscriptions.
 * GetProduct is polled: it starts an async details query, keeps the answer in m_ProductRequests
 * and m_Products, and throws until the answer is there. BeginPurchase launches the billing flow
 * and files a pending request under the product ID; onPurchasesUpdated later verifies and settles
 * that request, or creates one for a purchase nobody asked for, and reports it through m_Context;
 * FinishPurchase then acknowledges or consumes it.
 */
package com.g5e.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener
{
    BillingClient m_BillingClient;

    /**
     * Per product ID: a null value means a details query is in flight, a BillingResult means its
     * answer has arrived but GetProduct has not yet taken it.
     */
    final Map<String, BillingResult> m_ProductRequests = new HashMap<String, BillingResult>();
    /**
     * Per product ID: a SkuProduct for a returned SKU, or null when a successful query did not
     * return that ID, which GetProduct turns into error 24.
     */
    final Map<String, SkuProduct> m_Products = new HashMap<String, SkuProduct>();
    /**
     * Keyed by product ID, so a later purchase of the same ID replaces the earlier request; the
     * restore request sits under the null key, which HashMap allows.
     */
    final Map<String, PurchaseRequest> m_Requests = new HashMap<String, PurchaseRequest>();

    static class PurchaseRequest extends KDNativeStore.Request
    {
        PurchaseRequest(String productId)
        {
            this.productId = productId;
        }

        @Override
        public String GetLocalizedError()
        {
            return error;
        }

        @Override
        public Object GetNativeObject()
        {
            return purchase;
        }

        @Override
        public String GetOrderID()
        {
            return purchase.getOrderId();
        }

        @Override
        public String GetProductID()
        {
            return productId;
        }

        @Override
        public String GetReceipt()
        {
            return purchase.getOriginalJson();
        }

        @Override
        public int GetState()
        {
            return state;
        }

        /**
         * Used for verified purchases: state 0 answers a request that was pending, state 2 covers
         * one created or already settled.
         */
        final void setResult(int state, Purchase purchase)
        {
            this.state = state;
            this.error = null;
            this.purchase = purchase;
        }

        /**
         * Clears the purchase, so FinishPurchase does nothing for an errored request.
         */
        final void setError(int state, String error)
        {
            this.state = state;
            this.error = error;
            this.purchase = null;
        }

        // -1 means the request is still pending
        private int state = -1;
        private String error = null;
        private Purchase purchase;
        final String productId;
    }

    static class SkuProduct extends KDNativeStore.Product
    {
        SkuProduct(SkuDetails details)
        {
            this.details = details;
        }

        final SkuDetails details;

        @Override
        public String GetCurrencyCode()
        {
            return details.getPriceCurrencyCode();
        }

        @Override
        public String GetID()
        {
            return details.getSku();
        }

        @Override
        public String GetIconURL()
        {
            return details.getIconUrl();
        }

        @Override
        public String GetLocalizedDescription()
        {
            return details.getDescription();
        }

        @Override
        public String GetLocalizedPrice()
        {
            return details.getPrice();
        }

        @Override
        public String GetLocalizedTitle()
        {
            return details.getTitle();
        }

        @Override
        public Object GetNativeObject()
        {
            return details;
        }

        /**
         * No reward amount comes from SkuDetails, so every product reports 0.
         */
        @Override
        public int GetRewardAmount()
        {
            return 0;
        }
    }

    public KDStore(KDNativeStore.Context context) throws JSONException
    {
        super(context);

        // The store itself receives purchase updates and connection events, so onPurchasesUpdated
        // and onBillingSetupFinished below are driven by this client.
        m_BillingClient = BillingClient.newBuilder(context.getNative().getActivity())
            .setListener(this)
            .enablePendingPurchases().build();
        // Connection is asynchronous; onBillingSetupFinished runs once it completes and starts the
        // restore.
        m_BillingClient.startConnection(this);
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
    {
        // The cast needs a product obtained from GetProduct, whose native object is the
        // SkuDetails.
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) product.GetNativeObject());

        // An owned subscription of the same group is passed as the old SKU to be replaced.
        ArrayList<String> group = findStringGroup(m_SubscriptionGroups, product.GetID());

        if (group != null)
        {
            // This query blocks the calling thread; the loop takes the first owned subscription of
            // the group with a different SKU, so buying the SKU already owned sets no old SKU.
            Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS);

            for (Purchase owned : result.getPurchasesList())
            {
                if (!owned.getSku().equals(product.GetID()) && group.contains(owned.getSku()))
                {
                    params.setOldSku(owned.getSku(), owned.getPurchaseToken());
                    break;
                }
            }
        }

        BillingResult result = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), params.build());

        // A nonzero error throws before any request is filed, so the caller gets no request for a
        // flow that failed to launch.
        int err = getResponseErr(result.getResponseCode());

        if (err != 0)
        {
            System.err.println("[KDStore] BeginPurchase: " + result.getDebugMessage());

            throw new KDNativeError(err);
        }

        // The request starts at state -1 and is settled later by onPurchasesUpdated, either with
        // the purchase or with an error if the flow reports failure.
        PurchaseRequest request = new PurchaseRequest(product.GetID());

        m_Requests.put(product.GetID(), request);

        return request;
    }

    @Override
    public void Close()
    {
        // The connection is ended before the base class closes, and the nulled client must not be
        // used by any later call.
        m_BillingClient.endConnection();
        m_BillingClient = null;

        super.Close();
    }

    @Override
    public void FinishPurchase(KDNativeStore.Request request, boolean consume)
    {
        Purchase purchase = (Purchase) request.GetNativeObject();

        // A pending or errored request has no purchase, and a missing token leaves nothing to
        // acknowledge or consume, so both return quietly.
        if (purchase == null) return;

        String token = purchase.getPurchaseToken();

        if (token == null) return;

        // False acknowledges the purchase so it stays owned; true consumes it so it can be bought
        // again. Either way failures are only logged and the request is left as it was.
        if (!consume)
        {
            AcknowledgePurchaseParams purchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();

            m_BillingClient.acknowledgePurchase(purchaseParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result)
                {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + result.getDebugMessage());
                    }
                }
            });
        }
        else
        {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();

            m_BillingClient.consumeAsync(params, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken)
                {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        System.err.println("[KDStore] onConsumeResponse: " + result.getDebugMessage());
                    }
                }
            });
        }
    }

    @Override
    public KDNativeStore.Product GetProduct(final String productId)
    {
        // Polling lookup. The first call starts an async query, and calls throw error 5 until the
        // result arrives. After that, a cached product is returned, 24 is thrown for an ID that a
        // successful query did not return, or a failed result is thrown once.
        if (!m_Products.containsKey(productId))
        {
            // Example: the first call for "a" stores {a: null}, starts the query and throws 5;
            // calls before the callback find a null value with the key present and throw 5 again;
            // after an OK answer listing "a", m_Products holds it and later calls return it.
            BillingResult result = m_ProductRequests.get(productId);

            if (result != null)
            {
                // The stored result is removed so a failure is thrown only once; the next call
                // starts a fresh query.
                m_ProductRequests.remove(productId);

                int err = getResponseErr(result.getResponseCode());

                if (err != 0)
                {
                    System.err.println("[KDStore] GetProduct: " + result.getDebugMessage());

                    throw new KDNativeError(err);
                }
            }
            else if (!m_ProductRequests.containsKey(productId))
            {
                // The null placeholder marks the query as in flight so repeated polls do not start
                // more queries.
                m_ProductRequests.put(productId, null);

                m_BillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setType(guessSkuType(productId))
                    .setSkusList(Arrays.asList(productId)).build(), new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
                    {
                        // Storing the result makes the next GetProduct call see the answer; for an
                        // OK answer m_Products now holds the key, so that call skips this branch.
                        m_ProductRequests.put(productId, billingResult);

                        // A sold product replaces this null below, and an unsold one stays null.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            m_Products.put(productId, null);

                        if (list == null)
                            return;

                        for (SkuDetails details : list)
                        {
                            m_Products.put(details.getSku(), new SkuProduct(details));
                        }
                    }
                });
            }

            throw new KDNativeError(5);
        }

        SkuProduct product = m_Products.get(productId);

        if (product == null)
            throw new KDNativeError(24);

        return product;
    }

    @Override
    public KDNativeStore.Request RestorePurchases()
    {
        // A null product ID marks this as the restore request, filed under the null key and
        // replacing any earlier one.
        PurchaseRequest request = new PurchaseRequest(null);

        // Only subscriptions are queried; RestoreListener receives the outcome on the UI thread.
        BillingClient_queryPurchasesAsync(m_BillingClient, BillingClient.SkuType.SUBS, new RestoreListener(this, request));

        m_Requests.put(null, request);

        return request;
    }

    interface PurchasesCallback
    {
        void onPurchasesQueried(Purchase.PurchasesResult result, Throwable throwable);
    }

    /**
     * Runs the blocking queryPurchases on m_WorkQueue and delivers the outcome on the UI thread.
     * Exactly one of result and throwable is non-null.
     */
    final void BillingClient_queryPurchasesAsync(BillingClient client, String skuType, PurchasesCallback callback)
    {
        // The activity is fetched on the calling thread before the work is queued, and is then
        // used to post the outcome back.
        final Activity activity = m_Context.getNative().getActivity();

        m_WorkQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any throwable from the query, including runtime errors, is caught below and
                    // passed to the callback instead of escaping the worker.
                    final Purchase.PurchasesResult result = client.queryPurchases(skuType);

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onPurchasesQueried(result, null);
                        }
                    });
                }
                catch (final Throwable e)
                {
                    e.printStackTrace();

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onPurchasesQueried(null, e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {}

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Called whatever the setup response code, so a failed setup still starts a restore query.
        RestorePurchases();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            // Only purchases in the PURCHASED state are handled; pending ones are skipped and
            // their requests stay at -1.
            if (list == null) return;

            for (Purchase purchase : list)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    // Lookup is by SKU, matching the key BeginPurchase used, so the purchase
                    // settles the request started for that product.
                    PurchaseRequest request = m_Requests.get(purchase.getSku());

                    if (request == null)
                    {
                        // A purchase with no matching request gets a new one at state 2, so the
                        // state check below keeps it at 2 rather than 0.
                        request = new PurchaseRequest(purchase.getSku());
                        request.setResult(2, purchase);
                        m_Requests.put(purchase.getSku(), request);
                    }

                    try
                    {
                        // A verification failure turns the request into error 1 with the exception
                        // message, dropping the purchase so it cannot be finished.
                        verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
                        request.setResult(request.GetState() == -1 ? 0 : 2, purchase);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                        request.setError(1, e.getLocalizedMessage());
                    }

                    m_Context.onRequestStateChanged(request);
                }
            }
        }
        else
        {
            // On any other response every request still at -1 fails, including a pending restore
            // request; user cancel maps to state 3, anything else to 1. Settled requests are
            // skipped so they are not reported again.
            for (PurchaseRequest request : m_Requests.values())
            {
                if (request.GetState() != -1)
                    continue;

                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                    request.setError(3, getResponseDesc(responseCode));
                else
                    request.setError(1, getResponseDesc(responseCode));

                m_Context.onRequestStateChanged(request);
            }
        }
    }
}
