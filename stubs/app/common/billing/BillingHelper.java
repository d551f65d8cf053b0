// Stands in for the store's billing service: it offers and lists only what a test puts in its
// lists, so nothing is on offer or owned unless a test says so, and it never sells anything.
package app.common.billing;

import android.content.Context;

import lib.billing.BillingListener;
import lib.billing.ProductDetail;
import lib.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    public static BillingHelper instance;

    public BillingListener listener;
    public List<ProductDetail> subscriptionOffers = new ArrayList<>();
    public List<ProductDetail> packetOffers = new ArrayList<>();
    public List<Purchase> ownedSubscriptions = new ArrayList<>();
    public List<Purchase> ownedPackets = new ArrayList<>();

    public static BillingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BillingHelper();
        }
        return instance;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public void removeListener(BillingListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    // Once connected the store reports its offers and what the user owns.
    public void connect() {
        if (listener != null) {
            listener.onProductsQueried(subscriptionOffers, packetOffers);
            listener.onPurchasesQueried(ownedSubscriptions, ownedPackets);
        }
    }
}
