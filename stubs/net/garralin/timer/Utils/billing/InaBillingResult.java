/* Stand-in for the billing helper's result (see InAppBillingHelper). */
package net.garralin.timer.Utils.billing;

public class InaBillingResult {
    private final boolean success;

    InaBillingResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
