package com.calralia.mlist.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.calralia.mlist.MainActivity;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.dialog.MessageDialog;

/**
 * Handles the banner ads or promo displayed in the main activity. If user
 * is online, it shows the advertisements. If not, it shows the promo.
 */
public class BannerAds {

    /**
     * Action that happens with clicking on the banner
     * @param listener activity that handles the click
     * @return click listener for the promo view
     */
    private static View.OnClickListener createClickListener(final MainActivity listener) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // Connectivity is checked again at click time, so the promo opens if the
                    // device came online after the offline layout was chosen.
                    if(isOnline(listener)) {
                        listener.logEvent("promo_click");
                        MedApplication.getAdsManager().launchPurchase(listener);
                    } else {
                        listener.logEvent("promo_off");
                        // this appear if the user is not online
                        MessageDialog.showDialog(listener, R.string.ads_off_info_title, R.string.ads_off_info,
                                R.drawable.ic_warning );
                    }
                }
            }
        };
    }

    /**
     * Checks if user is online
     * @param context in which this must be checked
     * @return true if user has access to internet connection
     */
    protected static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null value means there is no active network. A network that is still connecting counts
        // as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Initializes baner and calls {@link MainActivity#onAdsLoaded(View)} where
     * classes that needs can do configuration stuff for their ui
     * @param listener activity that hosts the banner
     */
    public static void setupBanner(final MainActivity listener) {

        // Ads are initialized on every call, even when the banner was already inflated and the
        // method returns early below.
        initializeAds(listener);

        View bannerView = listener.findViewById(R.id.ads_banner);
        View bannerOrPromoView;
        // Inflating replaces the stub in the hierarchy, so on a later call this id no longer finds
        // a ViewStub. Returning here keeps a second ad from being loaded.
        if(!(bannerView instanceof ViewStub)) {
            // the stub has already been inflated
            return;
        }

        ViewStub bannerStub = (ViewStub)bannerView;

        // The connection state is checked only once. After inflation the stub is gone, so the
        // choice between ad and promo stays fixed for this view.
        if(isOnline(listener)) {
            bannerStub.setLayoutResource(R.layout.ads_banner);
            bannerOrPromoView = bannerStub.inflate();

            // Initiate a generic request to load it with an ad
            final AdRequest adRequest =
                    new AdRequest.Builder().build();

            ((AdView)bannerOrPromoView).loadAd(adRequest);

        } else {
            bannerStub.setLayoutResource(R.layout.ads_offer);
            bannerOrPromoView = bannerStub.inflate();
            bannerOrPromoView.setOnClickListener(createClickListener(listener));
        }

        // The listener gets either the AdView or the promo view, depending on the branch above.
        listener.onAdsLoaded(bannerOrPromoView);
    }

    private static void initializeAds(MainActivity listener) {
        MobileAds.initialize(listener, listener.getString(R.string.admob_app_id));
    }
}
