/*
 * Starts Android share flows from the Unity player's current activity. shareUrlToFacebook builds a
 * plain-text send intent and sends it straight to an installed Facebook app when one resolves;
 * otherwise it opens the web sharer page in a view intent. shareToApps sends text, with an
 * optional subject and stream, to any app that handles a plain-text send. Both methods post the
 * finished intent to the UI thread to start it.
 */
package com.torbelia.androidsharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class SharingHelper {
    private static final String TAG = "Unity";

    /**
     * Read once, when the helper is constructed; every intent is resolved against this activity
     * and started from it.
     */
    final Activity activity = UnityPlayer.currentActivity;

    public void shareUrlToFacebook(String url)
    {
        // Create a base intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);

        // Search through available apps matching that intent.  Try to find the Facebook app.
        boolean foundFacebookAppInstalled = false;
        // Only activities that accept a text/plain send are listed. The first whose lowercased
        // package name starts with the Facebook app prefix wins, and setPackage then routes the
        // intent straight to that app.
        List<ResolveInfo> resolvedAppInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo appInfo : resolvedAppInfos) {
            if (appInfo.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.facebook.katana")) {
                shareIntent.setPackage(appInfo.activityInfo.packageName);
                foundFacebookAppInstalled = true;
                break;
            }
        }

        // If it wasn't found, fall back to viewing the web sharer URL.
        if (!foundFacebookAppInstalled) {
            String facebookUrl = url;
            try {
                facebookUrl = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to encode url: " + e.getMessage());
            }
            facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + facebookUrl;
            // The send intent is replaced by a view intent, so none of the text extras carry over;
            // the url travels only in the query string.
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables, and shareIntent was reassigned above.
        final Intent finalShareIntent = shareIntent;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Start the intent we found.
                activity.startActivity(finalShareIntent);
            }
        });
    }

    /**
     * title and path must be non-null; an empty string leaves out the subject or stream extra.
     * path is parsed into a Uri as given.
     */
    public void shareToApps(String text, String title, String path)
    {
        // Create a base intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (title.length() > 0)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (path.length() > 0)
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Start the intent.
                activity.startActivity(shareIntent);
            }
        });
    }
}
