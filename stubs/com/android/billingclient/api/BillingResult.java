// Play Billing stand-in: see BillingClient.
package com.android.billingclient.api;

public class BillingResult
{
    public BillingResult(int responseCode, String debugMessage)
    {
        m_ResponseCode = responseCode;
        m_DebugMessage = debugMessage;
    }

    public int getResponseCode() { return m_ResponseCode; }

    public String getDebugMessage() { return m_DebugMessage; }

    final int m_ResponseCode;
    final String m_DebugMessage;
}
