/*
 * Launches an IntentSender for a result on behalf of code that is not an activity, then relays the
 * result to a registered listener. startActivityWithResultListener stores the listener in a static
 * map under a fresh request code and starts this activity with both values in its extras. onStart
 * fires the IntentSender with that code; onActivityResult then requests finish, removes the
 * listener and calls it.
 */
package com.torbelia.googleplaybilling;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

public final class ProxyActivity extends Activity {
    private static final String TAG = "Unity";
    private static final String PROXIED_INTENT_SENDER_KEY = "PROXIED_INTENT_SENDER";
    private static final String PROXIED_REQUEST_CODE_KEY = "PROXIED_REQUEST_CODE";
    private static final int BACKGROUND_COLOR = 0x40FFFFFF;

    /**
     * Shared by all instances and by any thread, so every access is synchronized on the map. An
     * entry is removed when the result with its code arrives.
     */
    private static SparseArray<IActivityResultListener> listeners = new SparseArray<IActivityResultListener>();
    /**
     * Each registration takes the next value, so the first gets 0x300001 and the next 0x300002,
     * and concurrent flows get distinct keys.
     */
    private static int nextRequestCode = 0x300001;

    /**
     * Keeps the proxied flow from starting twice, since onStart runs again every time the activity
     * returns to the foreground, including after the launched screen closes.
     */
    private boolean proxyStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Semi-transparent white background
        View v = new View(this);
        v.setBackgroundColor(BACKGROUND_COLOR);
        setContentView(v);

        // Recreated (e.g. rotated): the proxied flow was started before, and its result comes back here.
        proxyStarted = savedInstanceState != null;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        if (proxyStarted) {
            super.onStart();
            return;
        }
        proxyStarted = true;
        IntentSender subIntent = getIntent().getParcelableExtra(PROXIED_INTENT_SENDER_KEY);
        // 0x300000 lies below the codes the counter hands out, so a missing extra finds no
        // listener, and the result is dropped after finish.
        int requestCode = getIntent().getIntExtra(PROXIED_REQUEST_CODE_KEY, 0x300000);
        Log.d(TAG, "Proxying intent to " + subIntent.toString() + " with request code " + Integer.toString(requestCode) + ".");
        try {
            // No fill-in intent and zero flags, so the sender is launched exactly as it was built.
            startIntentSenderForResult(subIntent, requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to proxy intent: " + e.getMessage());
            // A launch failure goes through the normal result path as RESULT_CANCELED, so the
            // listener is still removed and called, and this activity still finishes.
            onActivityResult(requestCode, RESULT_CANCELED, null);
        }

        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Finished proxying intent with request code " + Integer.toString(requestCode) + ", got result code " + resultCode + ".");

        // Look up and remove from the listener list.
        IActivityResultListener listener;
        // Removing under the lock means a second result with the same code finds no listener.
        synchronized (listeners) {
            listener = listeners.get(requestCode);
            if (listener != null) {
                listeners.remove(requestCode);
            }
        }

        // Finish, then dispatch to the listener.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
        if (listener != null) {
            // data is null when the launch failed in onStart, so a listener must handle a null
            // Intent, as PlayBillingHelper does by not reading it outside RESULT_OK.
            listener.onActivityResult(resultCode, data);
        }
    }

    public static void startActivityWithResultListener(Activity parentActivity, IntentSender intentSender, IActivityResultListener listener) {
        // Add our listener to the list, and get a request code for it.
        int requestCode;
        synchronized (listeners) {
            requestCode = nextRequestCode++;
            listeners.put(requestCode, listener);
        }

        Intent intent = new Intent(parentActivity, ProxyActivity.class);
        // The IntentSender is Parcelable and travels in the extras; onStart of the new instance
        // reads it back.
        intent.putExtra(PROXIED_INTENT_SENDER_KEY, intentSender);
        intent.putExtra(PROXIED_REQUEST_CODE_KEY, requestCode);

        // Started with startActivity, not for a result. The proxy receives the inner result
        // itself, and the listener stands in for the parent's onActivityResult.
        parentActivity.startActivity(intent);
    }
}
