/* Stand-in for the billing helper's inventory (see InAppBillingHelper): purchases and details by SKU. */
package net.garralin.timer.Utils.billing;

import java.util.HashMap;
import java.util.Map;

public class InaInventory {
    final Map<String, InaPurchase> purchases = new HashMap<>();
    final Map<String, InaSkuDetails> skuDetails = new HashMap<>();

    public InaPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public InaSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
