/*
 * Tracks whether the single pro upgrade product is owned and lets the user buy it through
 * InAppBillingHelper. Construction starts billing setup. On success, setup queries the inventory
 * with the product listed, and the result sets isPro, stores it in preferences under bSKU_PRO and
 * reports the status and price to the callback. purchase() starts the buy flow, and a successful
 * buy stores the same flag and calls onPurchased. dispose() drops the helper.
 */
package net.garralin.timer.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.garralin.timer.R;
import net.garralin.timer.Utils.billing.InAppBillingHelper;
import net.garralin.timer.Utils.billing.InaBillingResult;
import net.garralin.timer.Utils.billing.InaInventory;
import net.garralin.timer.Utils.billing.InaPurchase;
import net.garralin.timer.Utils.billing.InaSkuDetails;

public class ProUpgradeManager
{
    private static final String SKU_PRO = "sku_pro";

    private Activity activity;

    /**
     * Starts false and is only ever set to true: either by an owned purchase found in the
     * inventory or by a completed purchase.
     */
    private boolean isPro = false;

    private InAppBillingHelper billingHelper;

    private UpgradeCallback listener = null;

    public interface UpgradeCallback
    {
        void onProStatusLoaded(boolean isPro, String price);
        void onPurchased();
    }

    public ProUpgradeManager(Activity activity, String pubKey, UpgradeCallback listener)
    {
        this.activity = activity;
        this.listener = listener;

        billingHelper = new InAppBillingHelper(activity, pubKey);
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new InAppBillingHelper.OnSetupFinishedListener()
        {
            @Override
            public void onSetupFinished(InaBillingResult result)
            {
                if (result.isSuccess())
                {
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add(SKU_PRO);
                    // The product is listed so that its details, and with them its price, can be
                    // read from the inventory result.
                    billingHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
                }
                else
                {
                    AppLog.debug("InAppBillingHelper", "인앱 셋업 실패");
                }
            }
        });
    }

    /**
     * Once the helper is null, handleActivityResult and purchase do nothing.
     */
    public void dispose()
    {
        if (billingHelper != null)
            billingHelper.dispose();

        billingHelper = null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (billingHelper != null)
            billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private InAppBillingHelper.QueryInventoryFinishedListener inventoryListener = new InAppBillingHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(InaBillingResult result, InaInventory inv)
        {
            if (result.isFailure())
            {
				Toast.makeText(activity, "인앱 구매 확인 실패",Toast.LENGTH_LONG).show();
            }
            else
            {
                SharedPreferences.Editor editor = CommFuncs.getPrefs((Context) activity).edit();

                InaPurchase pro = inv.getPurchase(SKU_PRO);
                // Purchase state 0 counts as owned. In any other case the stored flag keeps
                // whatever isPro already held.
                if (pro != null && pro.getPurchaseState() == 0)
                    isPro = true;
                editor.putBoolean("bSKU_PRO", isPro);
                editor.apply();

                InaSkuDetails proInfo = inv.getSkuDetails(SKU_PRO);
                // The callback fires only when the product's details came back, since the price is
                // taken from them. Without details, no status is reported even though the
                // preference was written.
                if (proInfo != null)
                {
					String price = proInfo.getPrice();
                    if (listener != null)
						listener.onProStatusLoaded(isPro, price);
                }
            }
        }
    };

    public void purchase()
    {
        // The package name goes along as the purchase payload. Request code 10002 marks this
        // flow's result, which reaches the helper through handleActivityResult.
        String payload = activity.getPackageName();

        if (billingHelper != null)
        {
            billingHelper.endAsyncOperation();
            billingHelper.launchPurchaseFlow(activity, SKU_PRO,
                    10002, purchaseListener, payload);
        }
    }

    // Listener that's called when we finish a purchase flow.
    private InAppBillingHelper.OnPurchaseFinishedListener purchaseListener
            = new InAppBillingHelper.OnPurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(InaBillingResult result, InaPurchase purchase)
        {
            // A failed or cancelled flow only shows a toast. On success for this product, the same
            // preference as after the inventory query is written and onPurchased is called, but
            // onProStatusLoaded is not.
            if (result.isFailure())
            {
                Toast.makeText(activity, activity.getString(R.string.purchase_cancel), Toast.LENGTH_LONG).show();
            }
            else if (purchase.getSku().equals(SKU_PRO))
            {
                isPro = true;

                Toast.makeText(activity, activity.getString(R.string.purchase_ok),Toast.LENGTH_LONG).show();

                SharedPreferences.Editor editor = CommFuncs.getPrefs((Context) activity).edit();
                editor.putBoolean("bSKU_PRO", isPro);
                editor.apply();

                if (listener != null)
                    listener.onPurchased();
            }
        }
    };
}
