package com.calralia.mlist.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for In-app billing. Supports InnApp requests to Google Play version 3
 */
public class BillingHelper {

    protected Context context;
    protected com.android.vending.billing.IInAppBillingService service;
    /** Listener for events that are happening during purchase */
    PurchaseListener listener;
    private ServiceConnection serviceConnection;
    boolean connected = false;
    boolean disposed = false;
    // sometime we need block many clicks
    boolean busy = false;

    /**
     * Extract the first response code in the extra bundle returned by the InnApp Play API.
     * @param intent returned by buying process
     * @return response code parsed from the intent
     */
    private static int getResponseCode(Intent intent) {
        // The extras must hold RESPONSE_CODE or be empty. A missing code becomes 0 and is treated
        // as success.
        return parseResponseCode(intent.getExtras().get("RESPONSE_CODE"));
    }

    public BillingHelper(Context context) {
        this.context = context;
    }

    /**
     * Extract the first response code in the extra bundle returned by the InnApp Play API.
     * @param response key response bundle response key
     * @return response code parsed from the intent
     */
    private static int getResponseCodeFromBundle(Bundle response) {
        return parseResponseCode(response.get("RESPONSE_CODE"));
    }

    /**
     * Reads a response code of the Google Play api.
     * @param curResponseCode response code from the API, which can be Integer, Long or null
     * @return numeric code, 0 if missing and -1012 for an unexpected type
     */
    private static int parseResponseCode(Object curResponseCode) {
        int responseCode;
        // A missing code means success (0). A Long is narrowed to int.
        if (curResponseCode == null) responseCode = 0;
        else if (curResponseCode instanceof Integer) responseCode = ((Integer) curResponseCode).intValue();
        else if (curResponseCode instanceof Long) responseCode = (int) ((Long) curResponseCode).longValue();
        else responseCode = -1012;
        return responseCode;
    }

    /** Disable the whole class */
    public void dispose() {
        // The disposed flag is set before anything is cleared, so a late onServiceConnected or a
        // running query thread sees it and does nothing.
        disposed = true;
        connected = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        context = null;
        service = null;
        listener = null;
    }

    /**
     * Starts the purchase of the premium item. Errors are dispatched to
     * {@link PurchaseListener#onBuyError(Activity, int)}
     * @param activity that starts the purchase flow
     */
    public void launchPurchase(Activity activity) {
        if(disposed) {
            return;
        }

        // connected is also true when no billing service exists. That case passes this check and
        // reports -1011 in the branch below.
        if(!connected || busy) {
            // we are not yet connected or another request is running
            listener.onBuyError(activity, -1013);
            return;
        }

        if (service != null) {
            try {
                // The request uses API version 3, the premium product, the "inapp" type, and the
                // fixed developer payload string as written.
                Bundle response = service.getBuyIntent(3, context.getPackageName(), "mlist.premium", "inapp", "NEVOL");
                int responseCode = getResponseCodeFromBundle(response);
                if (responseCode != 0) {
                    listener.onBuyError(activity, responseCode);
                } else {
                    // busy is cleared again in onActivityResult, or in the catch below if the flow
                    // cannot start.
                    busy = true;
                    PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
                    // A missing intent is thrown as a plain Exception, so it is reported as -1000.
                    if (pendingIntent == null) throw new Exception();
                    // The host activity receives the result under request code 42 and must pass it
                    // to onActivityResult.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 42, new Intent(), 0, 0, 0);
                }
            } catch (Exception e) {
                busy = false;
                if (listener != null) {
                    // A send failure is reported as -1004, a binder failure as -1001, and anything
                    // else as -1000.
                    listener.onBuyError(activity, e instanceof IntentSender.SendIntentException ? -1004 :
                            e instanceof RemoteException ? -1001 : -1000);
                }
            }
        } else {
            // not bound to the billing service
            listener.onBuyError(activity, -1011);
        }
    }

    public void onActivityResult(Activity activity, int resultCode, Intent data) {
        // busy is cleared before the early returns, so a result arriving after dispose or
        // disconnect never leaves purchases blocked.
        busy = false;
        if(disposed) {
            return;
        }

        if(!connected) {
            return;
        }

        int responseCode;
        if(data == null) {
            responseCode = -1002;
            listener.onBuyError(activity, responseCode);
            return;
        }

        responseCode = getResponseCode(data);

        if (resultCode == Activity.RESULT_OK) {
            // we get confirmation about purchase
            if (responseCode == 0) {
                handlePurchaseResult(activity, data);
            } else {
                listener.onBuyError(activity, responseCode);
            }
        } else if(resultCode == Activity.RESULT_CANCELED) {
            // user cancel operation
        } else {
            // unknown result code
            listener.onBuyError(activity, -1006);
        }
    }

    /**
     * Starts the purchase of the donation item.
     * @param activity where to send the received result
     * @param listener that receives the result
     */
    public void launchDonation(Activity activity, PurchaseListener listener) {
        // This method uses the listener passed in, not the field. Every unmet precondition is
        // reported as code 0, and busy is never set.
        if(disposed || !connected || busy || service == null) {
            listener.onBuyError(activity, 0);
            return;
        }

        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), "mlist.donation", "inapp", "NEVOL");
            int responseCode = getResponseCodeFromBundle(buyIntentBundle);
            if(responseCode != 0) {
                listener.onBuyError(activity, responseCode);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) throw new Exception();

            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 42, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any failure to build or start the donation flow is reported as 666.
            listener.onBuyError(activity, 666);
        }
    }

    private void handlePurchaseResult(Activity activity, Intent data) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String data_signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // The result intent must hold both the purchase data and the signature, or -1008 is
        // reported.
        if (purchaseData == null || data_signature == null) {
            listener.onBuyError(activity, -1008);
            return;
        }

        boolean validSignature;
        try {
            // parsed only to make sure the purchase data is valid JSON
            new PurchaseInfo(purchaseData);
            // The parse runs before the signature check, so malformed JSON is reported as -1002
            // whether or not the signature matches.
            validSignature = Security.verifyPurchase(purchaseData, data_signature);
        } catch(JSONException e) {
            listener.onBuyError(activity, -1002);
            return;
        }

        int result;
        if (validSignature) {
            result = 0;
        } else {
            result = -496;
        }
        // The outcome is always delivered through onBuyError: 0 for a valid signature, -496
        // otherwise.
        listener.onBuyError(activity, result);
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * Queries purchase in current thread, caller has to handle general exceptions. Throws
     * BillingException when the api returns an error or the signature is not valid
     * @return first owned purchase, null if there is none
     */
    public PurchaseInfo queryPurchase() throws RemoteException, BillingException, JSONException {
        // service is used without a null check, so callers must be bound. queryPurchaseAsync
        // checks this before it starts the thread.
        if(disposed) {
            return null;
        }

        final Bundle ownedItems = service.getPurchases(3, context.getPackageName(),
                "inapp", null);

        final int response = getResponseCodeFromBundle(ownedItems);
        if(response != 0) {
            throw new BillingException(response);
        }

        // we should receive data in this form, if not, the api changed
        if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
            throw new BillingException(-1002);
        }

        ArrayList<String> purchaseDataList;
        ArrayList<String> signatureList;

        purchaseDataList = ownedItems
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        // only the first purchase is checked
        PurchaseInfo purchaseInfo = null;
        // Only index 0 is read, so the signature at index 0 must belong to the data at index 0. An
        // empty list returns null, meaning not purchased.
        if(purchaseDataList != null && !purchaseDataList.isEmpty() && signatureList != null) {
            String purchaseData = purchaseDataList.get(0);
            if(!Security.verifyPurchase(purchaseData, signatureList.get(0))) {
                throw new BillingException(-496);
            }

            purchaseInfo = new PurchaseInfo(purchaseData);
        }

        return purchaseInfo;
    }

    /**
     * Listener for different events that happen during this purchase process
     */
    public interface PurchaseListener {

        /**
         * Happens when initialization of the InnApp API is done
         * @param responseCode resposne provided by google api
         */
        void onSetupFinished(int responseCode);

        /**
         * Asynchronous purchase query, the purchase info will also be provided
         * @param responseCode 0 if everything went ok
         * @param purchaseInfo purchase info, null if product was not purchased
         */
        void onQueryFinished(int responseCode, PurchaseInfo purchaseInfo);

        /**
         * Codes come from the Play API or from this class: 0 means a verified purchase, -496 a bad
         * signature, and -1000 to -1013 local failures.
         */
        void onBuyError(Activity activity, int err);
    }

    /**
     * Exception when query purchase is not successfully finished.
     */
    public static class BillingException extends Exception {

        private final int responseCode;

        public BillingException(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    public void connect(final PurchaseListener listener) {

        setListener(listener);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped. connected stays true, so later purchases report
                // -1011 until the next connect.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                if(disposed) {
                    // the helper has already been disposed
                    return;
                }

                // Clears the busy flag set while binding, so requests are accepted again.
                busy = false;

                BillingHelper.this.service = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);

                String packageName = BillingHelper.this.context.getPackageName();
                int response;
                try {
                    response = BillingHelper.this.service.isBillingSupported(3, packageName, "inapp");
                } catch (RemoteException e) {
                    response = -1001;
                }
                // connected becomes true even if isBillingSupported failed or threw. The listener
                // decides what to do from the response.
                connected = true;
                if(BillingHelper.this.listener != null) {
                    BillingHelper.this.listener.onSetupFinished(response);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the intent to the Play Store package, so no other app can answer the bind.
        serviceIntent.setPackage("com.android.vending");

        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With no matching service, the helper is still marked connected and left unbound. Later
        // calls then report -1011 or empty queries instead of -1013.
        if (!intentServices.isEmpty()) {
            busy = true;
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // billing service is not available on this device
            BillingHelper.this.listener.onSetupFinished(-1011);
            connected = true;
            serviceConnection = null;
        }
    }

    public void queryPurchaseAsync() {
        if(disposed) {
            return;
        }

        if(busy) {
            return;
        }

        // make request to server in other thread
        if(service == null) {
            // An unbound helper reports 0 with null, the same as "not purchased".
            listener.onQueryFinished(0, null);
        }
        else {
            busy = true;
            // The Handler binds to the calling thread's Looper, so this method must be called from
            // a Looper thread. The result is delivered there.
            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int response;
                    PurchaseInfo purchaseInfo = null;
                    try {
                        purchaseInfo = queryPurchase();
                        response = 0;
                    } catch (RemoteException ex) {
                        response = -1001;
                    } catch (JSONException e) {
                        response = -1002;
                    } catch(BillingException e) {
                        response = e.getResponseCode();
                    }

                    // If disposed during the query, nothing is posted and busy stays true. The
                    // disposed flag already blocks all further calls.
                    if(!disposed) {
                        final int code = response;
                        final PurchaseInfo info = purchaseInfo;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                if(listener != null) {
                                    listener.onQueryFinished(code, info);
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    public static class PurchaseInfo {

        public final String developerPayload;
        public final String json;

        public PurchaseInfo(String json) throws JSONException {
            this.json = json;
            JSONObject o = new JSONObject(json);
            // A missing developerPayload yields an empty string, not null.
            developerPayload = o.optString("developerPayload");
        }

        @Override
        public String toString() {
            return "PurchaseInfo:" + json;
        }
    }
}
