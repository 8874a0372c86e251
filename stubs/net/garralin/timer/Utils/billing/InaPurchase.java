/* Stand-in for the billing helper's purchase (see InAppBillingHelper); state 0 is purchased. */
package net.garralin.timer.Utils.billing;

public class InaPurchase {
    private final String sku;

    InaPurchase(String sku) {
        this.sku = sku;
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getSku() {
        return sku;
    }
}
