/*
 * Runs the billing and sharing plug-in end to end in one Robolectric test and prints each result
 * as the host would see it. It sets UnityPlayer.currentActivity and registers a
 * BillingServiceStandIn as the answer to the billing bind intent. It then creates
 * PlayBillingHelper, whose listener and result callbacks push lines onto a blocking queue. After
 * each call, printNextCallback idles the main looper until the next line arrives, so calls and
 * answers alternate in a fixed order. The purchase path is played by hand, and finally
 * SharingHelper's two share calls print the intents they start.
 */
package com.torbelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.torbelia.androidsharing.SharingHelper;
import com.torbelia.googleplaybilling.IServiceListener;
import com.torbelia.googleplaybilling.PlayBillingHelper;
import com.torbelia.googleplaybilling.ProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/**
 * The start: plays the host's part under Robolectric, as Unity's C# side and the Android system would.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * The component reported for the bind; it is passed again to onServiceDisconnected to imitate
     * the system dropping the connection.
     */
    private static final ComponentName BILLING = new ComponentName("com.android.vending", "BillingServiceStandIn");
    /**
     * A concurrent queue, because callbacks may be added from threads other than the test's;
     * printNextCallback takes lines out in arrival order.
     */
    private final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

    private void say(String line) {
        callbacks.add(line);
    }

    // The system's side: runs the main looper until the next callback has come, then prints it.
    private void printNextCallback() throws InterruptedException {
        String line;
        // There is no round limit: it keeps idling until a line comes, so a callback that never
        // arrives leaves the test waiting.
        while ((line = callbacks.poll(5, TimeUnit.MILLISECONDS)) == null) {
            // Runs the tasks posted to the main looper, which Robolectric keeps queued until
            // idled, such as the service-connection callback.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(line);
    }

    private static void print(String job, Intent intent) {
        System.out.println(job + ": action=" + intent.getAction() + " package=" + intent.getPackage()
                + " data=" + intent.getData() + " extras=" + intent.getExtras());
    }

    @Test
    public void run() throws Exception {
        // Unity sets the activity that the plug-in works in; the system answers the bind intent with the stand-in.
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                BILLING, new BillingServiceStandIn(activity));

        // Registration must come before this constructor, because creating the helper starts the
        // bind; the OnServiceConnected line is printed by the next printNextCallback.
        PlayBillingHelper billing = new PlayBillingHelper(new IServiceListener() {
            public void OnServiceConnected() {
                say("OnServiceConnected");
            }

            public void OnServiceDisconnected() {
                say("OnServiceDisconnected");
            }
        });
        printNextCallback();
        // Native type 0 maps to "inapp" and 1 to "subs".
        billing.isBillingSupported(0, code -> say("isBillingSupported(inapp): " + code));
        printNextCallback();
        billing.isBillingSupported(1, code -> say("isBillingSupported(subs): " + code));
        printNextCallback();
        billing.getSkuDetails(0, new String[] {"gold_coins", "no_ads"}, (code, details) -> say("getSkuDetails: " + code + " " + details));
        printNextCallback();

        // No answer comes until the purchase screen's result does; the loop below waits for the
        // helper to start ProxyActivity.
        billing.launchBuyIntent(0, "gold_coins", "level-3", (code, purchase) -> say("launchBuyIntent: " + code + " " + purchase));
        Intent proxyIntent;
        while ((proxyIntent = shadowOf(activity).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("ProxyActivity started", proxyIntent);
        // Robolectric only records started activities, so the proxy is built from the recorded
        // intent; its setup launches the purchase screen, which is read next.
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
        print("purchase screen started", shadowOf(activity).getNextStartedActivity());
        // The stand-in answers unpaid: the purchase screen is cancelled.
        IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        // A cancelled result with no data gives code 1 and a null purchase.
        shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        printNextCallback();

        // A null token asks for the first page; the token is quoted because the helper hands back
        // an empty string when the service gives none.
        billing.getPurchases(0, null, (code, skus, purchases, token) -> say("getPurchases: " + code + " " + skus + " " + purchases + " '" + token + "'"));
        printNextCallback();
        billing.consumePurchase("token-1", code -> say("consumePurchase: " + code));
        printNextCallback();
        billing.onServiceDisconnected(BILLING);
        printNextCallback();

        SharingHelper sharing = new SharingHelper();
        // With no Facebook app registered, this opens the web sharer with ACTION_VIEW.
        sharing.shareUrlToFacebook("https://example.com/score?level=3");
        print("shareUrlToFacebook", shadowOf(activity).getNextStartedActivity());
        // The empty stream argument leaves EXTRA_STREAM out of the intent.
        sharing.shareToApps("I scored 100!", "My score", "");
        print("shareToApps", shadowOf(activity).getNextStartedActivity());
    }
}
