// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder
    {
        final SkuDetailsParams m_Params = new SkuDetailsParams();

        public Builder setType(String type)
        {
            m_Params.m_Type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus)
        {
            m_Params.m_Skus = skus;
            return this;
        }

        /**
         * An unset type or list stays null here, unlike Play Billing, which throws.
         */
        public SkuDetailsParams build()
        {
            return m_Params;
        }
    }

    String m_Type;
    List<String> m_Skus;
}
