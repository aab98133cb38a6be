/*
 * Checks how the main screen's ads slot and its remove-ads purchase respond to the billing store,
 * the network and the saved ad-free flag. installStore registers a billing service stub so the
 * app's bind to the store resolves; tests without it see no store at all. online sets or clears
 * the active network. Messages are read from the "DA" dialog and dismissed, and purchase results
 * go through MainActivity.onActivityResult with request code 42.
 */
package com.calralia.mlist;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.vending.billing.IInAppBillingService;
import com.calralia.mlist.presenter.AdsManager;
import com.calralia.mlist.support.BillingHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {

    /** Binds a store billing service as a device with the store would, through Robolectric. */
    private static void installStore(IInAppBillingService.Stub store) {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager entry and the bind mapping are both keyed on this intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // The resolve info lets the service be found. The shadow application mapping hands the
        // stub back as the binder when the app binds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    }

    private static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected, available Wi-Fi network; offline is no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The view below the list: the ads stub, or the banner or promo that replaced it. */
    private View banner() {
        // The ads slot is the last child of the list fragment's parent. It is the ViewStub until
        // something inflates over it.
        ViewGroup screen = (ViewGroup) main.get().findViewById(R.id.list_fragment).getParent();
        return screen.getChildAt(screen.getChildCount() - 1);
    }

    /** The message of the app's message dialog, which is then closed. */
    private String message() {
        waitFor(() -> main.get().getFragmentManager().findFragmentByTag("DA") != null);
        android.app.DialogFragment shown = (android.app.DialogFragment) main.get().getFragmentManager().findFragmentByTag("DA");
        String message = shadowOf((android.app.AlertDialog) shown.getDialog()).getMessage().toString();
        // Dismissing and idling removes the fragment, so the next call does not read this message
        // again.
        shown.dismiss();
        idle();
        return message;
    }

    private void purchaseResult(int resultCode, Intent data) {
        main.get().onActivityResult(42, resultCode, data);
        idle();
    }

    private static Intent storeAnswer(int responseCode) {
        // The store reports its result under RESPONSE_CODE.
        return new Intent().putExtra("RESPONSE_CODE", responseCode);
    }

    @Test
    public void withoutAStoreTheBannerShowsAndRemoveAdsReportsTheMissingStore() {
        MainActivity activity = start();
        // Without a store the banner still shows, and remove ads stays offered.
        assertTrue(banner() instanceof AdView);
        assertTrue(menuItem(activity, R.id.action_remove_ads).isVisible());

        menu(activity, R.id.action_remove_ads);
        assertEquals("The store is not installed on this device.", message());
    }

    @Test
    public void offlineThePromoShowsAndOpensThePurchaseOnceOnline() {
        online(false);
        start();
        View promo = banner();
        // Offline the slot holds the promo, which asks for a connection before trying the store.
        assertEquals("Remove ads", text(promo));

        promo.performClick();
        assertEquals("Connect to the internet to remove the ads.", message());
        online(true);
        promo.performClick();
        assertEquals("The store is not installed on this device.", message());
    }

    @Test
    public void theStoreStandInAnswersUnpaidAndRefusesThePurchase() {
        installStore(new IInAppBillingService.Stub());
        MainActivity activity = start();
        // The banner appears once the purchase query finishes, and with no purchase found the flag
        // stays unset.
        waitFor(() -> banner() instanceof AdView);
        assertFalse(MedApplication.getSettingsStore().isAdsRemoved());

        menu(activity, R.id.action_remove_ads);
        // This is the same text that response 3 gives in eachPurchaseErrorShowsItsMessage.
        assertEquals("Purchases are not available for this account.", message());
    }

    @Test
    public void aPurchaseInFlightKeepsTheStoreBusyAndItsResultNeverVerifiesWithoutTheKey() {
        installStore(new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // The buy answer is response 0 with a PendingIntent, so the first tap starts a
                // purchase.
                Bundle buy = storeAnswer(0).getExtras();
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("com.example.BUY"), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }
        });
        MainActivity activity = start();
        waitFor(() -> banner() instanceof AdView);
        menu(activity, R.id.action_remove_ads);
        // The second tap comes while the first purchase is still open and gets the busy message.
        menu(activity, R.id.action_remove_ads);
        assertEquals("The store is busy. Try again in a moment.", message());

        purchaseResult(Activity.RESULT_CANCELED, storeAnswer(1));
        // Purchase data carrying the NEVOL payload, with a base64 signature.
        Intent bought = storeAnswer(0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"mlist.premium\",\"developerPayload\":\"NEVOL\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        purchaseResult(Activity.RESULT_OK, bought);
        // The paid result is still reported as store error -496. Ads stay, and the banner keeps
        // its place.
        assertEquals("Store error: -496", message());
        assertFalse(MedApplication.getSettingsStore().isAdsRemoved());
        assertTrue(banner() instanceof AdView);
    }

    @Test
    public void eachPurchaseErrorShowsItsMessage() {
        MainActivity activity = start();
        purchaseResult(Activity.RESULT_FIRST_USER, null);
        // A user-level result with null data gives -1002, and one with a store answer gives -1006.
        assertEquals("Store error: -1002", message());
        purchaseResult(Activity.RESULT_FIRST_USER, storeAnswer(0));
        assertEquals("Store error: -1006", message());
        AdsManager ads = MedApplication.getAdsManager();
        // These pass through AdsManager.onBuyError. Code 7 has its own dialog, 6 takes the generic
        // dialog with the code appended, and 3 gets the unavailable message. A direct -1001 gives
        // the out-of-date dialog.
        ads.onActivityResult(activity, Activity.RESULT_OK, storeAnswer(7));
        assertEquals("You already own this item.", message());
        ads.onActivityResult(activity, Activity.RESULT_OK, storeAnswer(6));
        assertEquals("Store error: 6", message());
        ads.onActivityResult(activity, Activity.RESULT_OK, storeAnswer(3));
        assertEquals("Purchases are not available for this account.", message());
        ads.onBuyError(activity, -1001);
        assertEquals("The store app is out of date.", message());
    }

    @Test
    public void aPurchaseWithAnotherPayloadLeavesTheAds() throws Exception {
        start();
        // A finished query of code 0 with any payload but NEVOL is only logged, and the banner is
        // still set up.
        MedApplication.getAdsManager().onQueryFinished(0,
                new BillingHelper.PurchaseInfo("{\"developerPayload\":\"other\"}"));

        assertFalse(MedApplication.getAdsManager().isAdsRemoved());
        assertFalse(MedApplication.getSettingsStore().isAdsRemoved());
        assertTrue(banner() instanceof AdView);
    }

    @Test
    public void theStoredAdFreeFlagLoadsNoBannerAndHidesRemoveAds() {
        // Saved before start, so attach returns at once. The stub is never replaced, remove ads is
        // hidden, and no purchase activity starts.
        MedApplication.getSettingsStore().setAdsRemoved(true);
        MainActivity activity = start();

        assertTrue(banner() instanceof ViewStub);
        assertFalse(menuItem(activity, R.id.action_remove_ads).isVisible());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
