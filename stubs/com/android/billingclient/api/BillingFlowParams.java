// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams
{
    public static Builder newBuilder() { return new Builder(); }

    // The stand-in cancels every flow, so it keeps nothing that the flow is given.
    public static class Builder extends BillingFlowParams
    {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }

        public Builder setOldSku(String oldSku, String purchaseToken) { return this; }

        public BillingFlowParams build() { return this; }
    }
}
