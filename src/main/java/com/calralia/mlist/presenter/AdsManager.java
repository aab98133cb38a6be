/*
 * Decides whether to show banner ads, first from a stored ads-removed flag and otherwise by
 * querying in-app purchases through BillingHelper, and reports billing errors. On first use attach
 * connects the helper. On later attaches it either sets up the banner at once or repeats the
 * query. The helper answers through onSetupFinished, onQueryFinished and onBuyError.
 * release(false) keeps the connection for the next attach, while release(true) disposes of it.
 */
package com.calralia.mlist.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calralia.mlist.MainActivity;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.dialog.MessageDialog;
import com.calralia.mlist.support.BannerAds;
import com.calralia.mlist.support.BillingHelper;
import com.calralia.mlist.support.ToastHelper;

public class AdsManager implements BillingHelper.PurchaseListener {
    private MainActivity activity;
    private BillingHelper billingHelper;
    private boolean showErrors;
    private boolean adsRemoved = false;
    private boolean queryDone;

    public void attach(MainActivity activity) {
        adsRemoved = MedApplication.getSettingsStore().isAdsRemoved();
        // When the stored flag says ads are removed, no billing connection is made and the
        // activity is not stored.
        if(adsRemoved) return;

        this.activity = activity;
        if(billingHelper == null) {
            queryDone = false;
            billingHelper = new BillingHelper(this.activity.getApplicationContext());
            billingHelper.connect(this);
        } else {
            billingHelper.setListener(this);
            // queryDone records whether a purchase query already finished for this helper; if one
            // did, the banner is set up without asking again.
            if (queryDone) BannerAds.setupBanner(activity);
            else billingHelper.queryPurchaseAsync();
        }
    }

    public void launchPurchase(Activity activity) {
        billingHelper.launchPurchase(activity);
    }

    /**
     * With destroy false only the listener is detached, so the connection and queryDone survive
     * until the next attach.
     */
    public void release(boolean destroy) {
        if(billingHelper == null) return;
        if(destroy) {
            billingHelper.dispose();
            billingHelper = null;
        } else billingHelper.setListener(null);

        this.activity = null;
    }

    @Override
    public void onSetupFinished(int resultCode) {
        // The setup result is ignored after release or once a query has finished; a failed setup
        // still goes on to query purchases.
        if(activity == null || queryDone) return;

        if (resultCode != 0) {
            logPurchaseEvent(activity, "p_s_e", resultCode);
            handleIabError(this.activity, resultCode, false);
        }
        billingHelper.queryPurchaseAsync();
    }

    @Override
    public void onQueryFinished(int requestCode, BillingHelper.PurchaseInfo purchase) {
        if(activity == null) return;

        if (requestCode == 0) {
            if (purchase != null) {
                showErrors = true;
                // Only a purchase whose developer payload is NEVOL removes ads, and the setting is
                // saved so that the next attach skips billing entirely.
                if ("NEVOL".equals(purchase.developerPayload)) {
                    adsRemoved = true;
                    MedApplication.getSettingsStore().setAdsRemoved(true);
                } else {
                    FirebaseAnalytics.getInstance(this.activity).
                            logEvent("q_p_p_e! " + this.activity.getString(R.string.error) + "-496", null);
                }
            }
        } else {
            FirebaseAnalytics.getInstance(activity).logEvent("q_p_e " + requestCode, null);
        }

        queryDone = true;

        if (!adsRemoved) BannerAds.setupBanner(this.activity);
    }

    @Override
    public void onBuyError(Activity activity, int resultCode) {

        if(resultCode != 0) logPurchaseEvent(activity, "p_e", resultCode);

        switch (resultCode) {
            case 7:
                logPurchaseEvent(activity, "p_e", resultCode);
                MessageDialog.showMessage(activity, R.string.iab_already_owned, false);
                break;
            // Code 0 is success: errors become visible and queryDone is reset, so the next attach
            // queries purchases again instead of only showing the banner.
            case 0:
                showErrors = true;
                queryDone = false;
                break;
            case -1013:
                MessageDialog.showMessage(activity, R.string.iab_busy, true);
                break;
            default:
                handleIabError(activity, resultCode, true);
                break;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, Intent data) {
        billingHelper.onActivityResult(activity, requestCode, data);
    }

    public void launchDonation(Activity activity, BillingHelper.PurchaseListener listener) {
        billingHelper.launchDonation(activity, listener);
    }

    /**
     * Case 3 shows its own message only in dialog mode; without a dialog it falls through to the
     * default branch. Without a dialog, any message appears only once showErrors is set by a found
     * purchase or a successful buy.
     */
    private void handleIabError(Activity context, int resultCode, boolean showDialog) {
        switch (resultCode) {
            case 3:
                if(showDialog) {
                    MessageDialog.showMessage(context, R.string.iab_unavailable, false);
                    break;
                }
                // falls through
            default:
                if(showDialog) MessageDialog.showIabError(context, resultCode);
                else if(showErrors) {
                    // For example, result code 5 toasts the iab_error text followed by 5.
                    ToastHelper.showMessage(context.getString(R.string.iab_error) + resultCode);
                }
                break;
            case -1001:
                if (showDialog) MessageDialog.showMessage(context, R.string.iab_out_of_date, true);
                else if (showErrors) ToastHelper.showToast(R.string.iab_out_of_date, false);
                break;
            case -1011:
                if (showDialog) MessageDialog.showMessage(context, R.string.iab_not_installed, true);
                else if (showErrors) ToastHelper.showToast(R.string.iab_not_installed, false);
                break;
        }
    }

    private void logPurchaseEvent(Context context, String key, int resultCode) {
        final Bundle params = new Bundle(1);
        params.putInt("r", resultCode);
        FirebaseAnalytics.getInstance(context).logEvent(key, params);
    }

    public boolean isAdsRemoved() {
        return adsRemoved;
    }
}
