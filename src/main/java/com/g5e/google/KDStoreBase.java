/*
 * Gives a Google Play store its shared parts. The constructor reads the public key and the
 * subscription groups from the engine's JSON settings, and guessSkuType uses those groups to tell
 * a subscription from an in-app product. getResponseErr and getResponseDesc turn a billing
 * response code into a KD error and a text for the player, and verifyPurchase checks a purchase
 * against the key. Close shuts the single work thread, so nothing can be queued on it afterwards.
 */
package com.g5e.google;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeStore;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a store needs besides the billing calls: the engine's settings, the meaning of billing
 * response codes, the purchase signature check and a work thread.
 */
public abstract class KDStoreBase extends KDNativeStore
{
    final KDNativeStore.Context m_Context;
    // Base64 X.509 RSA key that signs the game's purchases.
    final String m_PublicKey;
    // Subscriptions in one group replace each other.
    final ArrayList<ArrayList<String>> m_SubscriptionGroups = new ArrayList<ArrayList<String>>();
    // One thread for the blocking billing calls.
    final ExecutorService m_WorkQueue = Executors.newSingleThreadExecutor();

    /**
     * Throws JSONException when the settings aren't JSON, lack publicKey, or hold a group that
     * isn't an array.
     */
    public KDStoreBase(KDNativeStore.Context context) throws JSONException
    {
        m_Context = context;

        JSONObject config = new JSONObject(context.getConfig());
        JSONArray groups = config.optJSONArray("subscriptionGroups");

        m_PublicKey = config.getString("publicKey");

        // A missing or non-array subscriptionGroups gives null, so the list stays empty and every
        // product counts as in-app.
        for (int i = 0; groups != null && i < groups.length(); i++)
        {
            JSONArray ids = groups.getJSONArray(i);
            ArrayList<String> group = new ArrayList<String>();

            for (int j = 0; j < ids.length(); j++)
                group.add(ids.getString(j));

            m_SubscriptionGroups.add(group);
        }
    }

    @Override
    public void Close()
    {
        m_WorkQueue.shutdown();
    }

    /**
     * Returns the first group that holds id, or null when none does; if an id is in two groups,
     * the earlier group wins.
     */
    static ArrayList<String> findStringGroup(ArrayList<ArrayList<String>> groups, String id)
    {
        for (ArrayList<String> group : groups)
        {
            if (group.contains(id))
                return group;
        }

        return null;
    }

    String guessSkuType(String productId)
    {
        // With groups [['gold','silver']], 'gold' gives SUBS and 'coins' gives INAPP, since only
        // ids listed in a group count as subscriptions.
        return findStringGroup(m_SubscriptionGroups, productId) != null ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    // For each response code from SERVICE_TIMEOUT (-3) to ITEM_NOT_OWNED (8): the engine's KD error
    // (ETIMEDOUT, ENOSYS, ENOTCONN, 0, EPERM, EHOSTUNREACH, EACCES, ENOENT, EINVAL, EIO, EEXIST,
    // ENOENT) and a text for the player.
    static final int[] RESPONSE_ERRS = { 36, 27, 28, 0, 33, 15, 1, 24, 18, 19, 13, 24 };
    static final String[] RESPONSE_DESCS = { "Billing service timed out", "Feature not supported",
        "Billing service disconnected", "OK", "Purchase cancelled", "Network unavailable", "Billing unavailable",
        "Product unavailable", "Invalid billing request", "Billing error", "Product already owned", "Product not owned" };

    static int getResponseErr(int responseCode)
    {
        // The codes start at -3, so adding 3 gives the index: SERVICE_UNAVAILABLE, which is 2,
        // reads index 5 and gives 15. Any code outside -3 to 8 gives 19.
        return responseCode >= -3 && responseCode <= 8 ? RESPONSE_ERRS[responseCode + 3] : 19;
    }

    static String getResponseDesc(int responseCode)
    {
        // This uses the same index, so code 2 gives "Network unavailable" and an unknown code
        // gives the text of ERROR.
        return responseCode >= -3 && responseCode <= 8 ? RESPONSE_DESCS[responseCode + 3] : "Billing error";
    }

    // Throws unless signature is Google Play's SHA1withRSA signature of signedData under publicKey.
    static void verifyPurchase(String publicKey, String signedData, String signature) throws Exception
    {
        // A key or signature that isn't valid Base64 or a usable RSA key also throws, so any
        // exception means the check failed.
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Signature verifier = Signature.getInstance("SHA1withRSA");

        verifier.initVerify(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        // The signature covers these exact UTF-8 bytes, so any change to the JSON text, even to
        // its spacing, fails the check.
        verifier.update(signedData.getBytes("UTF-8"));

        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
            throw new SignatureException("Purchase signature does not match");
    }
}
