// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams
{
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder
    {
        String m_PurchaseToken;

        public Builder setPurchaseToken(String purchaseToken)
        {
            m_PurchaseToken = purchaseToken;
            return this;
        }

        /**
         * A missing purchase token stays null here, unlike Play Billing, which throws.
         */
        public ConsumeParams build() { return new ConsumeParams(m_PurchaseToken); }
    }

    ConsumeParams(String purchaseToken) { m_PurchaseToken = purchaseToken; }

    public String getPurchaseToken() { return m_PurchaseToken; }

    final String m_PurchaseToken;
}
