// Stand-in for the Google Play Billing client (3.x API), which no registry here serves. It answers
// unpaid: it sells the catalogue that the example or a test gives it, owns only the purchases that
// a test adds, and cancels every purchase flow. Listeners hear later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient
{
    public interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
            SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    // The products on sale, the purchases owned and the code that answers each call.
    public static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<SkuDetails>();
    public static final List<Purchase> owned = new CopyOnWriteArrayList<Purchase>();
    public static volatile int serviceCode = BillingResponseCode.OK;

    public static class Builder
    {
        PurchasesUpdatedListener m_Listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            m_Listener = listener;
            return this;
        }

        /**
         * This call does nothing here, unlike Play Billing 3, whose build() throws unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(m_Listener); }
    }

    /**
     * The context is ignored here, while the real client uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    BillingClient(PurchasesUpdatedListener listener)
    {
        m_Listener = listener;
    }

    public void startConnection(BillingClientStateListener listener)
    {
        m_Connected = true;
        post(() -> listener.onBillingSetupFinished(result(serviceCode)));
    }

    // A closed connection answers nothing more.
    public void endConnection()
    {
        m_Connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        List<Purchase> list = new ArrayList<Purchase>();

        for (Purchase p : owned)
        {
            if (serviceCode == BillingResponseCode.OK && find(p.getSku()).getType().equals(skuType))
                list.add(p);
        }

        return new Purchase.PurchasesResult(result(serviceCode), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (serviceCode == BillingResponseCode.OK)
            post(() -> m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));

        return result(serviceCode);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> list = new ArrayList<SkuDetails>();
        int code = serviceCode;

        for (SkuDetails details : catalogue)
        {
            if (params.m_Skus.contains(details.getSku()) && details.getType().equals(params.m_Type))
                list.add(details);
        }

        post(() -> listener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? list : null));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        BillingResult result = result(owner(params.getPurchaseToken()) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);

        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    // A consumed purchase is owned no more, so it can be bought again.
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        BillingResult result = result(owned.remove(owner(params.getPurchaseToken())) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);

        post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    static BillingResult result(int code)
    {
        return new BillingResult(code, "Billing stand-in answered " + code);
    }

    static SkuDetails find(String sku)
    {
        for (SkuDetails details : catalogue)
        {
            if (details.getSku().equals(sku))
                return details;
        }

        return null;
    }

    static Purchase owner(String purchaseToken)
    {
        for (Purchase p : owned)
        {
            if (p.getPurchaseToken().equals(purchaseToken))
                return p;
        }

        return null;
    }

    void post(Runnable answer)
    {
        m_Handler.post(() -> {
            if (m_Connected)
                answer.run();
        });
    }

    final PurchasesUpdatedListener m_Listener;
    final Handler m_Handler = new Handler(Looper.getMainLooper());
    volatile boolean m_Connected;
}
