/*
 * Tests PlayBillingHelper against BillingServiceStandIn or an inline IInAppBillingService.Stub,
 * with a fresh activity set as UnityPlayer.currentActivity. connect registers the service for the
 * billing bind intent, creates the helper and waits for its connected callback. Every callback is
 * recorded as a list of its arguments in one shared queue, and next takes the following entry
 * while idling the main looper, so each test calls, then waits, in turn. buy plays a purchase: it
 * builds the started ProxyActivity, which launches the purchase screen, delivers a chosen result
 * and returns the callback. Cases cover result codes, unparsable JSON, continuation tokens and a
 * service that throws RemoteException.
 */
package com.torbelia.googleplaybilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingHelperTest {
    /**
     * Each entry holds one callback's arguments in order; the queue is concurrent because
     * callbacks are added from the helper's thread while the test thread polls.
     */
    private final LinkedBlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();
    private Activity activity;
    /**
     * The default service; tests add owned purchases to it with addPurchase before calling the
     * helper.
     */
    private BillingServiceStandIn billing;
    private PlayBillingHelper helper;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        billing = new BillingServiceStandIn(activity);
    }

    // As Unity starts it: the service is registered for the bind intent, then the helper is created.
    private void connect(IInAppBillingService.Stub service) throws Exception {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        helper = new PlayBillingHelper(new IServiceListener() {
            public void OnServiceConnected() {
                calls.add(Arrays.<Object>asList("connected"));
            }

            public void OnServiceDisconnected() {
                calls.add(Arrays.<Object>asList("disconnected"));
            }
        });
        // connect returns only after the connected callback, so every test starts from a bound
        // helper.
        assertEquals(Arrays.asList("connected"), next());
    }

    // Callbacks come on the helper's thread, and the UI thread's work waits in the main looper.
    private <T> T await(Callable<T> poll) throws Exception {
        // At most 1000 rounds with a 5 ms sleep each, which is about five seconds plus idle time,
        // before failing with "timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null answer means "not yet", so this suits pollers that return null until
            // something arrives; queue entries are lists and never null.
            T value = poll.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    private List<Object> next() throws Exception {
        return await(calls::poll);
    }

    private void record(Object... values) {
        calls.add(Arrays.asList(values));
    }

    // Launches a purchase and answers the purchase screen with resultCode and data.
    private List<Object> buy(int resultCode, Intent data) throws Exception {
        helper.launchBuyIntent(0, "sku1", "payload", (code, purchase) -> record(code, purchase));
        // Waits for the helper to start ProxyActivity; setup runs its create, start and resume,
        // during which it launches the purchase screen.
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class,
                await(shadowOf(activity)::getNextStartedActivity)).setup().get();
        assertEquals("sku1", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
        IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        shadowOf(proxy).callOnActivityResult(request.requestCode, resultCode, data);
        // The proxy finishes itself once it has passed on the result.
        assertTrue(proxy.isFinishing());
        return next();
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        connect(billing);
        helper.onServiceDisconnected(new ComponentName("com.android.vending", "BillingService"));
        assertEquals(Arrays.asList("disconnected"), next());
    }

    @Test
    public void nativeTypesMapToPlayBillingTypes() {
        assertEquals("inapp", PlayBillingHelper.nativeTypeToPlayBillingType(0));
        assertEquals("subs", PlayBillingHelper.nativeTypeToPlayBillingType(1));
        // Type 2 has no Play Billing type and gives null.
        assertNull(PlayBillingHelper.nativeTypeToPlayBillingType(2));
    }

    @Test
    public void isBillingSupported() throws Exception {
        connect(billing);
        // Type 1 is "subs", which BillingServiceStandIn supports, so the code is 0.
        helper.isBillingSupported(1, code -> record(code));
        assertEquals(Arrays.asList(0), next());
    }

    @Test
    public void getSkuDetails() throws Exception {
        connect(billing);
        helper.getSkuDetails(0, new String[] {"sku1", "sku2"}, (code, details) -> record(code, details));
        List<Object> call = next();
        // Details arrive as JSONObjects in request order; BillingServiceStandIn builds each one
        // with productId set to the SKU.
        assertEquals(0, call.get(0));
        List<?> details = (List<?>) call.get(1);
        assertEquals(2, details.size());
        assertEquals("sku2", ((JSONObject) details.get(1)).getString("productId"));
    }

    @Test
    public void launchBuyIntentReportsThePurchaseScreensResult() throws Exception {
        connect(billing);
        String purchase = "{\"productId\":\"sku1\",\"purchaseToken\":\"token1\"}";
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase);
        // RESULT_OK with RESPONSE_CODE 0 and valid purchase data gives code 0 and a JSONObject
        // whose text equals the data given.
        List<Object> call = buy(Activity.RESULT_OK, paid);
        assertEquals(0, call.get(0));
        assertEquals(purchase, call.get(1).toString());

        // A cancelled screen gives 1 and no purchase.
        assertEquals(Arrays.asList(1, null), buy(Activity.RESULT_CANCELED, null));
        // With RESULT_OK, a non-zero RESPONSE_CODE such as 7 is handed on as is, with no purchase.
        assertEquals(Arrays.asList(7, null), buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)));
        // Purchase data "{" cannot be parsed, so the code becomes 3.
        assertEquals(Arrays.asList(3, null), buy(Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_PURCHASE_DATA", "{")));
        // A result code that is neither OK nor cancelled also gives 3.
        assertEquals(Arrays.asList(3, null), buy(Activity.RESULT_FIRST_USER, null));
        paid.removeExtra("INAPP_PURCHASE_DATA");
        // With code 0 but no purchase data, the purchase is still a JSONObject, whose
        // purchaseToken is an empty string.
        assertEquals("", ((JSONObject) buy(Activity.RESULT_OK, paid).get(1)).getString("purchaseToken"));
    }

    @Test
    public void proxyActivityHandsTheResultToItsListener() throws Exception {
        // FLAG_IMMUTABLE is given because recent Android versions require every PendingIntent to
        // state its mutability.
        PendingIntent screen = PendingIntent.getActivity(activity, 0, new Intent("screen"), PendingIntent.FLAG_IMMUTABLE);
        // Used on its own, without PlayBillingHelper; the listener receives the raw result code
        // and data.
        ProxyActivity.startActivityWithResultListener(activity, screen.getIntentSender(), (code, data) -> record(code, data));
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
        assertEquals(screen.getIntentSender(), request.intentSender);
        assertEquals("screen", shadowOf(activity).getNextStartedActivity().getAction());

        // Switching away and back, or rotating, starts no second screen.
        ProxyActivity proxy = controller.pause().stop().restart().start().resume().recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent data = new Intent();
        // The request code taken before recreate must still be accepted after it.
        shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        // Polled without waiting: the listener must be called within callOnActivityResult itself.
        assertEquals(Arrays.asList(Activity.RESULT_OK, data), calls.poll());
    }

    @Test
    public void getPurchases() throws Exception {
        connect(billing);
        // "inapp" matches native type 0 used below.
        billing.addPurchase("inapp", "sku1", "token1");
        helper.getPurchases(0, null, (code, skus, infos, token) -> record(code, skus, infos, token));
        List<Object> call = next();
        assertEquals(Arrays.asList(0, Arrays.asList("sku1")), call.subList(0, 2));
        assertEquals("token1", ((JSONObject) ((List<?>) call.get(2)).get(0)).getString("purchaseToken"));
        // BillingServiceStandIn returns no continuation token, and the helper hands back an empty
        // string rather than null.
        assertEquals("", call.get(3));
    }

    @Test
    public void consumePurchaseHandsOnTheServicesAnswer() throws Exception {
        connect(billing);
        billing.addPurchase("inapp", "sku1", "token1");
        helper.consumePurchase("token1", code -> record(code));
        // The first consume removes the owned token and gives 0; the second finds nothing and
        // BillingServiceStandIn answers 8.
        assertEquals(Arrays.asList(0), next());
        helper.consumePurchase("token1", code -> record(code));
        assertEquals(Arrays.asList(8), next());
    }

    @Test
    public void aRemoteExceptionGivesAnInternalError() throws Exception {
        // Each method throws RemoteException, to check that every helper call turns it into code 3
        // with null for its other arguments.
        connect(new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                throw new RemoteException();
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
                throw new RemoteException();
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
                throw new RemoteException();
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
                throw new RemoteException();
            }

            public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
                throw new RemoteException();
            }
        });
        helper.isBillingSupported(0, code -> record(code));
        assertEquals(Arrays.asList(3), next());
        helper.getSkuDetails(0, new String[] {"sku1"}, (code, details) -> record(code, details));
        assertEquals(Arrays.asList(3, null), next());
        helper.launchBuyIntent(0, "sku1", "payload", (code, purchase) -> record(code, purchase));
        assertEquals(Arrays.asList(3, null), next());
        helper.getPurchases(0, null, (code, skus, infos, token) -> record(code, skus, infos, token));
        assertEquals(Arrays.asList(3, null, null, null), next());
        helper.consumePurchase("token1", code -> record(code));
        assertEquals(Arrays.asList(3), next());
    }

    @Test
    public void whatIsNotJsonIsLeftOutAndTheContinuationTokenHandedBack() throws Exception {
        // Adds one non-JSON detail entry and returns a fixed purchase page that has one bad entry
        // and a continuation token.
        connect(new BillingServiceStandIn(activity) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle result = super.getSkuDetails(apiVersion, packageName, type, skus);
                result.getStringArrayList("DETAILS_LIST").add(0, "not json");
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle result = new Bundle();
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("sku1", "sku2")));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{}", "not json")));
                result.putString("INAPP_CONTINUATION_TOKEN", "page2");
                return result;
            }
        });
        helper.getSkuDetails(0, new String[] {"sku1"}, (code, details) -> record(code, details));
        // "not json" is dropped and only sku1's detail is left.
        assertEquals(1, ((List<?>) next().get(1)).size());
        helper.getPurchases(0, "page1", (code, skus, infos, token) -> record(code, skus, infos, token));
        List<Object> call = next();
        // "{}" is kept and "not json" is dropped, which leaves one purchase.
        assertEquals(1, ((List<?>) call.get(2)).size());
        // The service's token "page2" is handed back unchanged.
        assertEquals("page2", call.get(3));
    }
}
