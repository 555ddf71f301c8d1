/*
 * Sets out the store the engine drives. GetProduct looks a product up, and BeginPurchase and
 * RestorePurchases return a Request at once. The Context hears each change of that request's
 * state. FinishPurchase then settles a bought request, and Close ends the store.
 */
package com.g5e;

/**
 * The store that the engine polls. It hears of each request through the Context it gave the store.
 */
public abstract class KDNativeStore
{
    public interface Context
    {
        KDNativeContext getNative();

        void onRequestStateChanged(Request request);

        // The store's settings, a JSON object.
        String getConfig();
    }

    public static abstract class Request
    {
        public abstract String GetLocalizedError();

        public abstract Object GetNativeObject();

        public abstract String GetOrderID();

        public abstract String GetProductID();

        public abstract String GetReceipt();

        /**
         * The tests expect -1 while a request is pending, 0 when it ends well, 1 on failure, 2 for
         * each owned purchase a restore finds and 3 for a cancelled purchase.
         */
        public abstract int GetState();
    }

    public static abstract class Product
    {
        public abstract String GetCurrencyCode();

        public abstract String GetID();

        public abstract String GetIconURL();

        public abstract String GetLocalizedDescription();

        public abstract String GetLocalizedPrice();

        public abstract String GetLocalizedTitle();

        public abstract Object GetNativeObject();

        public abstract int GetRewardAmount();
    }

    public abstract Product GetProduct(String productId);

    public abstract Request BeginPurchase(Product product);

    public abstract void FinishPurchase(Request request, boolean consume);

    public abstract Request RestorePurchases();

    public abstract void Close();
}
