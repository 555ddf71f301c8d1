/*
 * Drives the store as the engine would and prints what it hears. It sends some CrashReporter
 * calls, fills BillingClient's catalogue and opens a KDStore. It then waits for the opening
 * restore and polls three products. Finally it buys one, waits for BillingClient to cancel it,
 * finishes the request and closes the store.
 */
package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.g5e.crashreport.CrashReporter;
import com.g5e.google.KDStore;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the part of the engine's native code, which can't run here.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Counts the reports the Context heard; runUntilHeard waits on this count.
     */
    int m_Heard;

    // The engine's loop, until the Context has heard of count requests.
    void runUntilHeard(int count) throws InterruptedException
    {
        while (m_Heard < count)
        {
            // Idling the main looper runs the answers BillingClient posted there, and that is the
            // only way they arrive. The sleep lets other threads run between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception
    {
        CrashReporter.init();
        CrashReporter.crashReportSetUserID("player-1");
        CrashReporter.crashReportSetKeyValue("level", "3");
        CrashReporter.crashReportLog("example started");
        CrashReporter.close();
        // CrashReporterTest expects nothing sent after close to reach Crashlytics, so this line
        // marks the cut-off in the output.
        CrashReporter.crashReportLog("after close: must not arrive");

        // The type field decides which query finds a product, because BillingClient only matches
        // details whose type equals the type asked for.
        BillingClient.catalogue.add(new SkuDetails("{productId:'coins.100',type:'inapp',title:'100 coins',price:'$0.99',price_currency_code:'USD'}"));
        BillingClient.catalogue.add(new SkuDetails("{productId:'sub.gold',type:'subs',title:'Gold',price:'$4.99',price_currency_code:'USD'}"));

        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), 0);
        KDNativeContext game = new KDNativeContext(Robolectric.buildActivity(Activity.class).setup().get());
        KDNativeStore store = new KDStore(new KDNativeStore.Context()
        {
            public KDNativeContext getNative() { return game; }

            // A key whose private half is kept nowhere, so nothing bought here verifies.
            public String getConfig() { return "{publicKey:'" + key + "',subscriptionGroups:[['sub.gold','sub.silver']]}"; }

            public void onRequestStateChanged(KDNativeStore.Request r)
            {
                System.out.println("request " + r.GetProductID() + ": state " + r.GetState() + ", " + r.GetLocalizedError());
                m_Heard++;
            }
        });

        // The first report is the restore that opening the store starts.
        runUntilHeard(1);

        for (String id : new String[] { "coins.100", "sub.gold", "no.such" })
        {
            // Each pass idles the main looper so that a pending query can be answered; GetProduct
            // throws 5 until then.
            for (boolean answered = false; !answered; shadowOf(Looper.getMainLooper()).idle())
            {
                try
                {
                    KDNativeStore.Product p = store.GetProduct(id);

                    System.out.println(id + ": " + p.GetLocalizedTitle() + ", " + p.GetLocalizedPrice() + " " + p.GetCurrencyCode());
                    answered = true;
                }
                catch (KDNativeError e)
                {
                    // Any code but 5 is final: 'no.such' isn't in the catalogue, so it ends here
                    // with 24.
                    answered = e.error != 5;

                    if (answered)
                        System.out.println(id + ": KDNativeError " + e.error);
                }
            }
        }

        // coins.100 was answered above, so GetProduct returns at once. BillingClient cancels the
        // flow, and the cancellation is the second report.
        KDNativeStore.Request request = store.BeginPurchase(store.GetProduct("coins.100"));

        // Nothing has been heard of the purchase yet, so this prints -1.
        System.out.println("purchase of coins.100: state " + request.GetState());
        runUntilHeard(2);
        store.FinishPurchase(request, true);
        store.Close();
    }
}
