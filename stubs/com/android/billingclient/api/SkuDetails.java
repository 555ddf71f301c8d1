// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

// A product on sale, read from its JSON as Google Play gives it.
public class SkuDetails
{
    public SkuDetails(String json) throws JSONException
    {
        m_Json = new JSONObject(json);
    }

    public String getSku() { return m_Json.optString("productId"); }

    public String getType() { return m_Json.optString("type"); }

    public String getTitle() { return m_Json.optString("title"); }

    public String getDescription() { return m_Json.optString("description"); }

    public String getPrice() { return m_Json.optString("price"); }

    public String getPriceCurrencyCode() { return m_Json.optString("price_currency_code"); }

    public String getIconUrl() { return m_Json.optString("iconUrl"); }

    final JSONObject m_Json;
}
