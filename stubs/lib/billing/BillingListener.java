// Stands in for the store billing library's listener (Google Play Billing behind the app's billing module).
package lib.billing;

import java.util.List;

public interface BillingListener {
    void onProductsQueried(List<ProductDetail> subscriptions, List<ProductDetail> packets);

    void onPurchased(Purchase purchase);

    void onPurchasesQueried(List<Purchase> subscriptions, List<Purchase> packets);

    void onPurchasesUpdated(List<Purchase> subscriptions, List<Purchase> packets);
}
