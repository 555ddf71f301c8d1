// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase, read from its JSON and signed by Google Play as the signature says.
public class Purchase
{
    /**
     * Play Billing's PurchaseState also defines UNSPECIFIED_STATE (0), which this stub leaves out.
     */
    public interface PurchaseState
    {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult
    {
        PurchasesResult(BillingResult result, List<Purchase> purchases)
        {
            m_Result = result;
            m_Purchases = purchases;
        }

        public BillingResult getBillingResult() { return m_Result; }

        public List<Purchase> getPurchasesList() { return m_Purchases; }

        final BillingResult m_Result;
        final List<Purchase> m_Purchases;
    }

    public Purchase(String json, String signature) throws JSONException
    {
        m_OriginalJson = json;
        m_Json = new JSONObject(json);
        m_Signature = signature;
    }

    public String getOriginalJson() { return m_OriginalJson; }

    public String getSignature() { return m_Signature; }

    public String getSku() { return m_Json.optString("productId"); }

    public String getOrderId() { return m_Json.optString("orderId"); }

    public String getPurchaseToken() { return m_Json.optString("purchaseToken"); }

    // The JSON's purchaseState is 4 for pending, 0 for purchased.
    public int getPurchaseState()
    {
        return m_Json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    final String m_OriginalJson;
    final JSONObject m_Json;
    final String m_Signature;
}
