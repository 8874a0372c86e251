/*
 * Stand-in for the in-app billing service and its helper, which are not rebuilt here. It is no
 * store: it answers unpaid, posted on the main thread as from a service connection. Only a test's
 * own call to setPaid marks a SKU paid. The key it is handed is neither checked nor kept.
 */
package net.garralin.timer.Utils.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InAppBillingHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(InaBillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(InaBillingResult result, InaInventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(InaBillingResult result, InaPurchase purchase);
    }

    private static final Set<String> paidSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public InAppBillingHelper(Activity activity, String key) {
    }

    /** For tests only: no code of the app calls it. */
    public static void setPaid(String sku, boolean paid) {
        if (paid)
            paidSkus.add(sku);
        else
            paidSkus.remove(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new InaBillingResult(true));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        final InaInventory inventory = new InaInventory();
        for (String sku : skus)
            inventory.skuDetails.put(sku, new InaSkuDetails(""));
        for (String sku : paidSkus)
            inventory.purchases.put(sku, new InaPurchase(sku));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new InaBillingResult(true), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String payload) {
        final boolean paid = paidSkus.contains(sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new InaBillingResult(paid), paid ? new InaPurchase(sku) : null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endAsyncOperation() {
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    answer.run();
            }
        });
    }
}
