/*
 * Drives the app's push handling, its cache clearing after a version change and its ad gating
 * through Robolectric, with only the Application shared between tests. Push messages are sent as
 * real ordered broadcasts by the push helper, so they reach the messaging service only after the
 * test registers a created MyFirebaseMessagingService for binding. The upgrade test puts a stored
 * version code and a marker file in Glide's photo cache, then launches the app twice: the first
 * launch must remove the marker and the second must keep it. The ads test flips the purchase flag
 * in shared preferences between two openings of the details screen.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.firebase.MyFirebaseMessagingService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.utils.MyPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Push messages, the clean-up after a version change, ads for users without the purchase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAndAdsTest {
    /**
     * Robolectric's application object, used as the context for broadcasts, preferences, files and
     * notification lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A message as the device delivers it: an ordered broadcast to the manifest's FirebaseInstanceIdReceiver. */
    private void push(String... keyValues) {
        // This is the action a device uses to deliver a cloud message; limiting the intent to the
        // app's package keeps the broadcast to this app's own receivers.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Arguments come in key, value pairs. For example, push("a", "1", "b", "2") adds extras
        // a=1 and b=2, while an odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // A one-element array lets the anonymous receiver set a flag that the enclosing method
        // reads, because captured locals must be effectively final.
        boolean[] delivered = {false};
        // The result receiver runs after every ordered receiver has handled the intent, so its
        // call marks the end of delivery.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                delivered[0] = true;
            }
        }, null, 0, null, null);
        // Lets the looper and worker threads run until delivery ends, or fails after about ten
        // seconds.
        TestSupport.waitUntil(() -> delivered[0]);
    }

    @Test
    public void notificationMessagePostsANotificationDataOnlyPostsNothingNewTokenSubscribes() {
        FirebaseApp.initializeApp(app);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Any bindService call for this component now gets this service's binder, which is how a
        // delivered push reaches the created service in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyFirebaseMessagingService.class), service.onBind(null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // This is a data-only message with no notification flag, so the manager must hold no
        // notification afterwards.
        push("from", "sender", "score", "7");
        assertEquals(0, shadowOf(manager).size());

        // The gcm.n.e flag marks a notification message; its body becomes the notification text,
        // while the title asserted below is the app name.
        push("gcm.n.e", "1", "gcm.n.body", "Rain is back");
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("com.selmevel.lofi", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain is back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the content PendingIntent shows which screen a tap on the
        // notification opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // A new token must lead to a topic subscription, seen as an entry for the app's topic
        // appearing in the pending topic operations kept in the app-id preferences.
        service.onNewToken("token");
        TestSupport.waitUntil(() -> app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("S!com.selmevel.lofi"));
    }

    @Test
    public void changedVersionClearsGlideCachesOnceAndTheSameVersionKeepsThem() throws Exception {
        File cache = Glide.getPhotoCacheDir(app);
        File marker = new File(cache, "marker");
        // Stores version code 101; the launch below must replace it with 102, the app's current
        // code.
        app.getSharedPreferences("UPGRADE", Context.MODE_PRIVATE).edit().putInt("versionCode", 101).commit();
        // The marker stands for cached content, so its disappearance shows that the cache
        // directory was cleared.
        cache.mkdirs();
        marker.createNewFile();
        LaunchTest.launch(LaunchTest.launcherIntent()).finish();
        // Clearing may finish off the main thread, so the test polls instead of checking once.
        TestSupport.waitUntil(() -> !marker.exists());
        assertEquals(102, app.getSharedPreferences("UPGRADE", Context.MODE_PRIVATE).getInt("versionCode", 0));

        // The stored code now matches, so a second launch must leave a newly created marker in
        // place.
        marker.createNewFile();
        Robolectric.buildActivity(MainActivity.class, LaunchTest.launcherIntent()).setup();
        // Gives any clearing work time to run before the check; without this wait, the check could
        // pass only because clearing had not happened yet.
        TestSupport.idle(1000);
        assertTrue(marker.exists());
    }

    @Test
    public void screensShowAdsUntilAPurchaseIsRecorded() {
        // No purchase is recorded at the start, so both screens must show their banners.
        assertFalse(MyPrefs.getInstance(app).checkInappStatus());
        MainActivity home = LaunchTest.launch(LaunchTest.launcherIntent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.banner_ad_view).getVisibility());
        // Opens the details screen with the first bundled sound serialised to JSON, which is the
        // form the screen reads from this extra.
        Intent rain = new Intent(app, DetailsMelodiesActivity.class).putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT,
                new Gson().toJson(Config.getInstance(app).getDefaultWallpapers().get(0)));
        DetailsMelodiesActivity details = Robolectric.buildActivity(DetailsMelodiesActivity.class, rain).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.banner_ad_view).getVisibility());
        // The private interstitial field is read by reflection; a non-null value shows that an
        // interstitial was set up.
        assertNotNull(ReflectionHelpers.getField(details, "mInterstitialAd"));

        // Writes the purchase flag straight into the preferences, then builds a fresh details
        // screen so the flag is read again on creation.
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("inAppPurchased", true).commit();
        details = Robolectric.buildActivity(DetailsMelodiesActivity.class, rain).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.banner_ad_view).getVisibility());
        assertNull(ReflectionHelpers.getField(details, "mInterstitialAd"));
    }
}
