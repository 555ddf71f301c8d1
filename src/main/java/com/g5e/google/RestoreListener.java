/*
 * Ends a restore once its owned purchases are known. An exception fails the request. Otherwise the
 * store hears each purchase first, and the request then ends at 0 and is reported once.
 */
package com.g5e.google;

import com.android.billingclient.api.Purchase;

/**
 * Hands a restore's owned purchases to the store, then ends the restore request.
 */
class RestoreListener implements KDStore.PurchasesCallback
{
    RestoreListener(KDStore store, KDStore.PurchaseRequest request)
    {
        m_Store = store;
        m_Request = request;
    }

    @Override
    public void onPurchasesQueried(Purchase.PurchasesResult result, Throwable throwable)
    {
        if (throwable != null)
        {
            m_Request.setError(1, throwable.getLocalizedMessage());
        }
        else
        {
            // Each owned purchase reaches the engine at 2, and a failed result fails every pending
            // request, this one among them.
            m_Store.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());

            // A request that onPurchasesUpdated already ended keeps its error, and this listener
            // doesn't report it.
            if (m_Request.GetState() != -1)
                return;

            m_Request.setResult(0, null);
        }

        m_Store.m_Context.onRequestStateChanged(m_Request);
    }

    final KDStore m_Store;
    final KDStore.PurchaseRequest m_Request;
}
