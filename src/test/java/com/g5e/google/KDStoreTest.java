/*
 * Tests KDStore against BillingClient. Each test sets BillingClient's static catalogue, owned
 * purchases and answer code, then opens a store with a fresh key pair. It drives the store by
 * idling the main looper and records every report in m_Heard. Purchases are signed with the
 * private key, so they verify unless a test alters them.
 */
package com.g5e.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
    KeyPair m_Keys;
    KDNativeContext m_Native;
    KDStore m_Store;
    // "product state error" that the Context heard, with the request.
    final Map<String, KDNativeStore.Request> m_Heard = new LinkedHashMap<String, KDNativeStore.Request>();

    /**
     * BillingClient's lists and code are static, so each test resets them; otherwise they would
     * carry over from the test before.
     */
    @Before
    public void setUp() throws Exception
    {
        m_Keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        m_Native = new KDNativeContext(Robolectric.buildActivity(Activity.class).setup().get());
        BillingClient.owned.clear();
        BillingClient.catalogue.clear();
        BillingClient.catalogue.add(new SkuDetails("{productId:'coins',type:'inapp',title:'Coins',price:'$1',price_currency_code:'USD'}"));
        BillingClient.catalogue.add(new SkuDetails("{productId:'gold',type:'subs',title:'Gold',price:'€5',price_currency_code:'EUR'}"));
        BillingClient.serviceCode = BillingClient.BillingResponseCode.OK;
    }

    KDStore open() throws Exception
    {
        // NO_WRAP keeps the Base64 key free of line breaks inside the JSON string.
        String key = Base64.encodeToString(m_Keys.getPublic().getEncoded(), Base64.NO_WRAP);

        return m_Store = new KDStore(new KDNativeStore.Context()
        {
            public KDNativeContext getNative() { return m_Native; }

            // 'gold' is in a group, so guessSkuType makes it a subscription.
            public String getConfig() { return "{publicKey:'" + key + "',subscriptionGroups:[['gold','silver']]}"; }

            public void onRequestStateChanged(KDNativeStore.Request r)
            {
                m_Heard.put(r.GetProductID() + " " + r.GetState() + " " + r.GetLocalizedError(), r);
            }
        });
    }

    void runUntilHeard(String line) throws InterruptedException
    {
        // Tries up to 300 passes of 10 ms, about three seconds; on failure the message lists every
        // key heard.
        for (int i = 0; i < 300 && !m_Heard.containsKey(line); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(m_Heard.keySet().toString(), m_Heard.containsKey(line));
    }

    // "title price currency" or the KD error code.
    String poll(String id)
    {
        // Retries while GetProduct throws 5 and idles between tries so the query's answer can
        // arrive. On the eleventh try, at i 10, it gives up and returns "5".
        for (int i = 0; ; i++, shadowOf(Looper.getMainLooper()).idle())
        {
            try
            {
                KDNativeStore.Product p = m_Store.GetProduct(id);

                return p.GetLocalizedTitle() + " " + p.GetLocalizedPrice() + " " + p.GetCurrencyCode();
            }
            catch (KDNativeError e)
            {
                if (e.error != 5 || i > 9)
                    return "" + e.error;
            }
        }
    }

    Purchase purchase(String sku) throws Exception
    {
        // For 'gold' the token is 'tgold'; BillingClient's acknowledge and consume find the owned
        // purchase by this token.
        String json = "{productId:'" + sku + "',purchaseToken:'t" + sku + "'}";
        Signature signer = Signature.getInstance("SHA1withRSA");

        signer.initSign(m_Keys.getPrivate());
        // The signature is made over these exact UTF-8 bytes, the encoding verifyPurchase uses.
        signer.update(json.getBytes("UTF-8"));

        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Test
    public void openingTheStoreRestoresOwnedSubscriptions() throws Exception
    {
        // Opening the store restores this subscription, which is reported at 2 before the restore
        // itself ends at 0.
        BillingClient.owned.add(purchase("gold"));
        open();

        runUntilHeard("null 0 null");
        assertEquals("[gold 2 null, null 0 null]", m_Heard.keySet().toString());
    }

    @Test
    public void aFailedRestoreEndsAtOne() throws Exception
    {
        // Every BillingClient call now answers 2, which getResponseDesc turns into "Network
        // unavailable".
        BillingClient.serviceCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        open();
        runUntilHeard("null 1 Network unavailable");
    }

    @Test
    public void getProductGivesTheProductOr24OrAFailureOnce() throws Exception
    {
        open();
        // 'gold' is found only because the store asks for SUBS, and BillingClient matches on type.
        assertEquals("Gold €5 EUR", poll("gold"));
        assertEquals("24", poll("unsold"));
        BillingClient.serviceCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        // getResponseErr(2) gives 15. The next poll, with OK, gets the product, so the failure
        // isn't kept.
        assertEquals("15", poll("coins"));
        BillingClient.serviceCode = BillingClient.BillingResponseCode.OK;
        assertEquals("Coins $1 USD", poll("coins"));
    }

    @Test
    public void aCancelledPurchaseEndsAtThree() throws Exception
    {
        open();
        runUntilHeard("null 0 null");
        poll("coins");
        // BeginPurchase returns the request pending at -1. BillingClient then posts USER_CANCELED,
        // code 1, which ends the request at 3.
        assertEquals(-1, m_Store.BeginPurchase(m_Store.GetProduct("coins")).GetState());
        runUntilHeard("coins 3 Purchase cancelled");
    }

    @Test
    public void theSignatureDecidesBetweenBoughtAndFailed() throws Exception
    {
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK, "");

        open();
        poll("coins");
        m_Heard.clear();
        m_Store.BeginPurchase(m_Store.GetProduct("coins"));
        // Calling onPurchasesUpdated directly plays Play's answer. No idle runs, so the
        // cancellations posted for both flows never reach m_Heard.
        m_Store.onPurchasesUpdated(ok, Arrays.asList(purchase("coins")));
        m_Store.BeginPurchase(m_Store.GetProduct("coins"));
        // The signature is the same but the JSON text differs, so verification fails and the
        // request ends at 1.
        m_Store.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{productId:'coins'}", purchase("coins").getSignature())));
        assertEquals("[coins 0 null, coins 1 Purchase signature does not match]", m_Heard.keySet().toString());
    }

    @Test
    public void finishPurchaseAcknowledgesOrConsumes() throws Exception
    {
        BillingClient.owned.add(purchase("gold"));
        open();
        runUntilHeard("gold 2 null");

        // Acknowledging keeps the purchase owned; consuming then removes it from owned.
        m_Store.FinishPurchase(m_Heard.get("gold 2 null"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BillingClient.owned.size());

        m_Store.FinishPurchase(m_Heard.get("gold 2 null"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void closeEndsTheConnectionAndTheWorkThread() throws Exception
    {
        // Close runs before any idle, so the posted setup answer is dropped and nothing is heard,
        // not even the restore.
        open().Close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_Heard.isEmpty());
        assertTrue(m_Store.m_WorkQueue.isShutdown());
    }
}
