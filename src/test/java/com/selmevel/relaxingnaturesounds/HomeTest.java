/*
 * Each test launches MainActivity through LaunchTest, which starts the media service and waits out
 * the splash. It then acts on the screen and checks the results in the static players and timer
 * flag of MediaPlayerService, the fragment back stack, the drawer, notifications and stored
 * preferences. title reads the header that each screen change sets. tile idles before fetching a
 * grid cell, because a view holder exists only after the RecyclerView has laid out.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.favorite.FavoriteRootFragment;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.ui.marketplace.MarketplaceRootFragment;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen as a user drives it: launch, playing a tile, the drawer, the exit broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * The header text names the screen currently shown in the fragment container.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_home_title)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not bound yet, and this
     * would then throw; the idle lets layout run first.
     */
    private static View tile(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView_home_sounds);
        TestSupport.idle(10);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tilesPlayOneAtATimeAndTheStopButtonStopsAll() {
        // Stores a volume of 30 under the keys "Home_0" and "Home"; the first tile must then play
        // at that volume.
        VolumePref.getInstance(RuntimeEnvironment.getApplication()).saveSoundVolume("Home_0", "Home", 30);
        MainActivity activity = LaunchTest.launch(LaunchTest.launcherIntent());
        View stop = activity.findViewById(R.id.imageView_home_stop);
        assertEquals(View.GONE, stop.getVisibility());

        tile(activity, 0).performClick();
        // The service's static melody player is the single player all tiles share.
        assertTrue(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        assertEquals(30, MediaPlayerService.relaxingMediaPlayerMelodies.getVolume());
        assertTrue(tile(activity, 0).isSelected());
        assertEquals(View.VISIBLE, stop.getVisibility());
        // The foreground notification names the sound and offers Pause, then Stop, as its actions.
        Notification notification = shadowOf(activity.getMediaPlayerService()).getLastForegroundNotification();
        assertEquals("Rain", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Stop", notification.actions[1].title.toString());

        // Tapping another tile switches the one player to that sound and moves the selection
        // instead of adding a second sound.
        tile(activity, 1).performClick();
        assertFalse(tile(activity, 0).isSelected());
        assertTrue(tile(activity, 1).isSelected());
        assertEquals("Forest", MediaPlayerService.relaxingMediaPlayerMelodies.getSoundName());
        // Tapping the tile that is playing stops it and clears its selection.
        tile(activity, 1).performClick();
        assertFalse(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        assertFalse(tile(activity, 1).isSelected());

        tile(activity, 1).performClick();
        // The stop button clears the sound name, unselects the tiles and hides itself.
        stop.performClick();
        assertNull(MediaPlayerService.relaxingMediaPlayerMelodies.getSoundName());
        assertFalse(tile(activity, 1).isSelected());
        assertEquals(View.GONE, stop.getVisibility());

        tile(activity, 0).performClick();
        // Two back presses from home finish the activity; the drawer test checks the exit toast
        // shown in between.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Rebuilds the activity from the notification's content intent; the sound is still
        // playing, so the stop button shows at once.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.imageView_home_stop).getVisibility());
    }

    @Test
    public void drawerEntriesReplaceTheContentAndBackReturns() {
        MainActivity activity = LaunchTest.launch(LaunchTest.launcherIntent());
        View title = activity.findViewById(R.id.textView_home_title);
        ((ViewGroup) title.getParent()).getChildAt(0).performClick();
        // Draws frames so the drawer animation can finish before its state is read.
        TestSupport.drawFrames(activity, 1000);
        assertTrue(activity.drawer_layout.isDrawerOpen(Gravity.START));
        ListView menu = activity.findViewById(R.id.list_menu_home);
        assertEquals(5, menu.getAdapter().getCount());

        String[] expected = {"Marketplace", "Favorites", "Downloads", "Settings", "Home"};
        for (int i = 0; i < expected.length; i++) {
            // (i + 1) % 5 visits menu entries 1, 2, 3, 4 and then 0, so the loop ends on Home, and
            // expected lists the titles in that order.
            menu.getAdapter().getView((i + 1) % 5, null, menu).performClick();
            TestSupport.drawFrames(activity, 1000);
            assertEquals(expected[i], title(activity));
            assertFalse(activity.drawer_layout.isDrawerOpen(Gravity.START));
        }
        // Back goes from Home to Settings, so each drawer choice was pushed onto the back stack.
        activity.onBackPressed();
        TestSupport.idle(10);
        assertEquals("Settings", title(activity));

        // The marketplace button hides while the marketplace is shown and comes back after back.
        activity.findViewById(R.id.imageView_home_marketplace).performClick();
        TestSupport.idle(10);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_fragments) instanceof MarketplaceRootFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_home_marketplace).getVisibility());
        activity.onBackPressed();
        TestSupport.idle(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_home_marketplace).getVisibility());

        // Pops everything above the first entry, which must be Home.
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            activity.onBackPressed();
            TestSupport.idle(10);
        }
        assertEquals("Home", title(activity));
        // At Home the first back only shows the exit toast; the second one finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_to_exit_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchActionOpensThatScreenFirst() {
        // The intent action alone picks the first screen, with no tap in between.
        MainActivity activity = LaunchTest.launch(new Intent("com.selmevel.relaxingnaturesounds.FAVORITE")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_fragments) instanceof FavoriteRootFragment);
        assertEquals("Favorites", title(activity));
    }

    @Test
    public void sixthLaunchAsksForARatingAndLaterStartsTheCountAgain() {
        // Five launches, each finished before the next, show no dialog, so the launch count is
        // stored across instances.
        for (int launch = 1; launch <= 5; launch++) {
            LaunchTest.launch(LaunchTest.launcherIntent()).finish();
            assertNull(ShadowAlertDialog.getLatestDialog());
        }
        MainActivity activity = LaunchTest.launch(LaunchTest.launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button sets the stored "rateUs" count back to 0; the default of -1 tells a
        // missing key apart from a reset one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(10);
        assertEquals(0, activity.getSharedPreferences("com.selmevel.lofi", Context.MODE_PRIVATE).getInt("rateUs", -1));
    }

    @Test
    public void exitBroadcastStopsTimerAndPlayersAndFinishes() {
        MainActivity activity = LaunchTest.launch(LaunchTest.launcherIntent());
        tile(activity, 0).performClick();
        // A running timer means the exit path has to cancel it as well as the player.
        activity.getMediaPlayerService().startTimer(600);
        // "intentExitApp" sent through LocalBroadcastManager has to stop the timer and players,
        // remove every notification and finish the activity.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("intentExitApp"));
        TestSupport.idle(10);
        assertFalse(MediaPlayerService.isTimerRunning);
        assertFalse(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notifications left means the foreground notification is gone too.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(activity.isFinishing());
    }
}
