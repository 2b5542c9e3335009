/*
 * Tests SharingHelper under Robolectric. Before each case a fresh Activity is set as
 * UnityPlayer.currentActivity, and each case reads the intent the helper started from that
 * activity's shadow. Facebook sharing is checked both ways: with a resolve entry for the Facebook
 * app package the helper sends ACTION_SEND to that package, and without one it opens the web
 * sharer with the URL encoded. shareToApps is checked for adding subject and stream extras only
 * when they are non-empty.
 */
package com.torbelia.androidsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingHelperTest {
    private Activity activity;
    private SharingHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // The assertions find the started intents on this activity's shadow, so the helper must
        // start them from it.
        UnityPlayer.currentActivity = activity;
        helper = new SharingHelper();
    }

    @Test
    public void shareUrlToFacebookUsesTheFacebookAppWhenInstalled() {
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        // The package manager finds the Facebook entry only for a query intent that matches this
        // one in action and type.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, facebook);

        helper.shareUrlToFacebook("https://example.com/a?b=c");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.facebook.katana", started.getPackage());
        assertEquals("https://example.com/a?b=c", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareUrlToFacebookFallsBackToTheWebSharer() {
        helper.shareUrlToFacebook("https://example.com/a?b=c");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3Dc",
                started.getDataString());
    }

    @Test
    public void shareToAppsAddsSubjectAndStreamOnlyWhenGiven() {
        helper.shareToApps("hello", "Title", "content://media/external/images/media/7");
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, full.getAction());
        assertEquals("text/plain", full.getType());
        assertEquals("hello", full.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", full.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream string is put as a parsed Uri extra, so it is compared with Uri.parse of the
        // same text.
        assertEquals(Uri.parse("content://media/external/images/media/7"), full.getParcelableExtra(Intent.EXTRA_STREAM));

        // Empty strings count as not given, so neither extra is added.
        helper.shareToApps("hello", "", "");
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals("hello", plain.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(plain.hasExtra(Intent.EXTRA_SUBJECT));
        assertFalse(plain.hasExtra(Intent.EXTRA_STREAM));
    }
}
