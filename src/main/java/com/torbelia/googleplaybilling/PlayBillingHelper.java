/*
 * Wraps the Play in-app billing AIDL service for callers that reach it from Unity, turning each
 * request into an asynchronous task that ends in a callback. The constructor binds the service.
 * The binding callbacks store or clear the interface on a single-thread executor, and every
 * billing request runs on that same executor, so requests run one at a time in submission order
 * and see whatever interface the latest connect or disconnect task left. Results come back as
 * response codes plus JSON parsed from the service's strings. Only the purchase flow leaves the
 * executor: the returned PendingIntent is started on the UI thread through ProxyActivity, whose
 * result listener reports the outcome.
 */
package com.torbelia.googleplaybilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingHelper implements ServiceConnection {
    private static final String TAG = "Unity";

    /**
     * Codes the helper supplies to callbacks itself. They share one int space with the codes the
     * service returns, so a callback sees 0 for success from either source.
     */
    private static final int BILLING_ERRORS_NONE = 0;
    private static final int BILLING_ERRORS_USER_CANCELLED = 1;
    private static final int BILLING_ERRORS_INTERNAL_ERROR = 3;

    private static final int API_VERSION = 3;

    public static final int BUY_INTENT_REQUEST_CODE = 13057;

    /**
     * Fields initialise in declaration order, so activity must stay above packageName, which is
     * read from it.
     */
    private Activity activity = UnityPlayer.currentActivity;
    private IInAppBillingService service;
    private String packageName = activity.getPackageName();
    /**
     * One worker thread. Tasks from the binding callbacks and from every public request queue
     * behind each other. This puts the assignment of service ahead of any request submitted after
     * the connect notification, and it keeps callbacks from running concurrently with each other.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private IServiceListener serviceListener;

    /**
     * Binding is asynchronous: service stays null until the task queued by onServiceConnected
     * runs, so callers need to wait for OnServiceConnected before issuing requests.
     */
    public PlayBillingHelper(IServiceListener serviceListener) {
        this.serviceListener = serviceListener;

        // Establishes binding between IInAppBillingService and the billing service, over
        // AIDL (Android Interface Definition Language).
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the intent explicit, which newer Android versions require
        // before they will bind a service.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE creates the service if it is not running. This helper is the
        // ServiceConnection, so the outcome arrives in the two callbacks below.
        activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    /**
     * Invoked when the billing service is connected.
     * Stores the service interface and notifies the service listener.
     */
    public void onServiceConnected(ComponentName name, final IBinder binder) {
        // The work is queued instead of done on the calling thread, so the write to service is
        // ordered against the requests on the same executor.
        executor.execute(new Runnable() {
            public void run() {
                // Set up the service with the received binder.
                service = IInAppBillingService.Stub.asInterface(binder);

                // Notify the service listener.
                serviceListener.OnServiceConnected();
            }
        });
    }

    @Override
    /**
     * Invoked when the billing service is disconnected.
     */
    public void onServiceDisconnected(ComponentName name) {
        // This runs behind any requests already queued, and those still see the old interface.
        executor.execute(new Runnable() {
            public void run() {
                // Clear the service.
                service = null;

                // Notify the service listener.
                serviceListener.OnServiceDisconnected();
            }
        });
    }

    // Method to check if billing type is supported
    public void isBillingSupported(final int nativeType, final IResponseCodeCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                // Starts from internal-error code 3, so a RemoteException still produces a
                // callback, carrying 3 in place of the service's answer.
                int responseCode = BILLING_ERRORS_INTERNAL_ERROR;
                try {
                    responseCode = service.isBillingSupported(API_VERSION, packageName,
                            nativeTypeToPlayBillingType(nativeType));
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to check billing support: " + e.getMessage());
                }

                // Invoke callback.
                callback.Invoke(responseCode);
            }
        });
    }

    // Method to get sku details of available In App items
    public void getSkuDetails(final int nativeType, final String[] skus, final ISkuDetailsCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                // Add the sku array to the query
                Bundle skusBundle = new Bundle();
                // The service takes item ids as a string ArrayList under ITEM_ID_LIST, so the
                // array is copied element by element; an empty array sends an empty list.
                ArrayList<String> skusArrayList = new ArrayList<String>();

                int i;
                for (i = 0; i < skus.length; i++) {
                    skusArrayList.add(skus[i]);
                }

                skusBundle.putStringArrayList("ITEM_ID_LIST", skusArrayList);

                Bundle skuDetails;
                try {
                    skuDetails = service.getSkuDetails(API_VERSION, packageName,
                            nativeTypeToPlayBillingType(nativeType), skusBundle);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to get sku details: " + e.getMessage());
                    // On a transport failure the callback gets null, not an empty list.
                    callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR, null);
                    return;
                }

                // Bundle.getInt returns 0 when the key is missing, and that value counts as
                // success here.
                final int responseCode = skuDetails.getInt("RESPONSE_CODE");

                if (responseCode == BILLING_ERRORS_NONE) {
                    ArrayList<String> stringList = skuDetails.getStringArrayList("DETAILS_LIST");

                    ArrayList<JSONObject> detailsList = new ArrayList<JSONObject>();
                    // Each entry is a JSON string. An entry that fails to parse is logged and
                    // dropped: three returned strings with one malformed give a list of two, still
                    // reported with code 0.
                    for (i = 0; i < stringList.size(); i++) {
                        try {
                            JSONObject skuJsonDetails = new JSONObject(stringList.get(i));
                            detailsList.add(skuJsonDetails);
                        } catch (JSONException e) {
                            Log.e(TAG, "Unable to parse sku details: " + e.getMessage());
                        }
                    }

                    // Invoke the callback
                    callback.Invoke(responseCode, detailsList);
                } else {
                    Log.e(TAG, "Unable to get sku details (" + Integer.toString(responseCode) + ")");
                    // A service error passes the service's own code through, together with a null
                    // list.
                    callback.Invoke(responseCode, null);
                }
            }
        });
    }

    // Method to launch buy intent and make subsequent call to Google Play billing service
    // i.e. getBuyIntent()
    public void launchBuyIntent(final int nativeType, final String sku, final String developerPayloadStr, final IBuyCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                Bundle buyIntent;
                try {
                    // Make AIDL service call to getBuyIntent()
                    buyIntent = service.getBuyIntent(API_VERSION, packageName, sku,
                            nativeTypeToPlayBillingType(nativeType), developerPayloadStr);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to get sku details: " + e.getMessage());

                    // Invoke the callback
                    callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR, null);
                    return;
                }

                final int responseCode = buyIntent.getInt("RESPONSE_CODE");
                // A nonzero code means no PendingIntent was issued, so the flow ends here with a
                // null payload.
                if (responseCode != BILLING_ERRORS_NONE) {
                    Log.e(TAG, "Unable to get buy intent (" + Integer.toString(responseCode) + ")");

                    // Invoke the callback
                    callback.Invoke(responseCode, null);
                } else {
                    // Obtain the PendingIntent for the purchase flow
                    final PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");

                    // We need to dispatch the intent on the UI thread
                    activity.runOnUiThread(new Runnable() {
                        // Posted here so the activity is started from the UI thread and not from
                        // the executor. The listener below is later called from
                        // ProxyActivity.onActivityResult on the main thread, so buy callbacks run
                        // there rather than on the executor.
                        public void run() {
                            // Use a proxy activity to listen for the activity result.
                            ProxyActivity.startActivityWithResultListener(activity,
                                    pendingIntent.getIntentSender(), new IActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data) {
                                            // RESULT_OK alone does not mean success; the billing
                                            // code inside the returned data decides, and a missing
                                            // RESPONSE_CODE extra counts as internal error 3. A
                                            // launch that ProxyActivity failed to start arrives as
                                            // RESULT_CANCELED and is therefore reported as
                                            // user-cancelled code 1.
                                            if (resultCode == Activity.RESULT_OK) {
                                                int billingResponseCode = data.getIntExtra("RESPONSE_CODE", BILLING_ERRORS_INTERNAL_ERROR);
                                                if (billingResponseCode != BILLING_ERRORS_NONE) {
                                                    Log.e(TAG, "Unable to get sku details (" + Integer.toString(billingResponseCode) + ")");
                                                    callback.Invoke(billingResponseCode, null);
                                                    return;
                                                }

                                                // Note, we're getting an extra field here, not getting the normal INAPP_PURCHASE_DATA_LIST.
                                                String purchaseDataStr = data.getStringExtra("INAPP_PURCHASE_DATA");
                                                Log.i(TAG, "Got new purchase data: " + purchaseDataStr);

                                                JSONObject purchaseData;
                                                try {
                                                    // With an OK status but no purchase string, the
                                                    // callback gets success and an object holding only
                                                    // an empty purchaseToken. Callers that read
                                                    // purchaseToken then get an empty string instead of
                                                    // a missing field.
                                                    if (purchaseDataStr != null) {
                                                        purchaseData = new JSONObject(purchaseDataStr);
                                                    } else {
                                                        purchaseData = new JSONObject();
                                                        purchaseData.put("purchaseToken", "");
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e(TAG, "Unable to parse purchase data: " + e.getMessage());
                                                    callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR, null);
                                                    return;
                                                }

                                                // Success.
                                                callback.Invoke(BILLING_ERRORS_NONE, purchaseData);
                                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                                // User cancelled.
                                                callback.Invoke(BILLING_ERRORS_USER_CANCELLED, null);
                                            } else {
                                                // Any other result code.
                                                callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR, null);
                                            }
                                        }
                                    }
                            );
                        }
                    });
                }
            }
        });
    }

    /**
     * continuationToken is forwarded unchanged to the service, together with the type mapped from
     * nativeType.
     */
    public void getPurchases(final int nativeType, final String continuationToken, final IGetPurchasesCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                String type = nativeTypeToPlayBillingType(nativeType);

                Bundle results;
                try {
                    results = service.getPurchases(API_VERSION, packageName, type, continuationToken);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to get purchases: " + e.getMessage());
                    callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR, null, null, null);
                    return;
                }

                final int responseCode = results.getInt("RESPONSE_CODE");
                if (responseCode == BILLING_ERRORS_NONE) {
                    // skus is passed on exactly as the service returned it, while purchaseInfos
                    // drops entries that fail to parse. The two lists can therefore differ in
                    // length, and index i in one need not match index i in the other.
                    ArrayList<String> skus = results.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    int i;
                    ArrayList<JSONObject> purchaseInfos = new ArrayList<JSONObject>();
                    ArrayList<String> details = results.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    for (i = 0; i < details.size(); i++) {
                        try {
                            purchaseInfos.add(new JSONObject(details.get(i)));
                        } catch (JSONException e) {
                            Log.e(TAG, "Unable to parse purchase details: " + e.getMessage());
                        }
                    }

                    // Defaults to an empty string when the bundle has no INAPP_CONTINUATION_TOKEN
                    // key; on the failure paths the token argument is null instead.
                    String newContinuationToken = "";
                    if (results.containsKey("INAPP_CONTINUATION_TOKEN")) {
                        newContinuationToken = results.getString("INAPP_CONTINUATION_TOKEN");
                    }

                    callback.Invoke(responseCode, skus, purchaseInfos, newContinuationToken);
                } else {
                    Log.e(TAG, "Unable to get purchases (" + Integer.toString(responseCode) + ")");
                    callback.Invoke(responseCode, null, null, null);
                }
            }
        });
    }

    /**
     * The service's own result code is passed through unchanged; only a RemoteException is turned
     * into code 3.
     */
    public void consumePurchase(final String purchaseToken, final IResponseCodeCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                int responseCode;
                try {
                    responseCode = service.consumePurchase(API_VERSION, packageName, purchaseToken);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to consume purchase: " + e.getMessage());
                    callback.Invoke(BILLING_ERRORS_INTERNAL_ERROR);
                    return;
                }

                callback.Invoke(responseCode);
            }
        });
    }

    /**
     * Maps the caller's integer type to the string the service expects: 0 gives inapp, 1 gives
     * subs, and any other value gives null. isBillingSupported, getSkuDetails, launchBuyIntent and
     * getPurchases forward that null to the service as the type.
     */
    public static String nativeTypeToPlayBillingType(int nativeType) {
        String type = null;
        switch (nativeType) {
            case 0:
                type = "inapp";
                break;
            case 1:
                type = "subs";
                break;
            default:
                break;
        }
        return type;
    }
}
