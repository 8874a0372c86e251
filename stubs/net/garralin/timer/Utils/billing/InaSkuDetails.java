/* Stand-in for the billing helper's SKU details (see InAppBillingHelper); it is no store, so no price. */
package net.garralin.timer.Utils.billing;

public class InaSkuDetails {
    private final String price;

    InaSkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
