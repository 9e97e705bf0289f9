/*
 * Exercises MediaPlayerService's background playback through its two static players, one for
 * melodies and one for music, which every test resets by starting the service through TestSupport.
 * Tests start sounds with performMediaFunctions and then act as the platform would: they replay
 * notification action intents into onStartCommand, send headset plug broadcasts, call the
 * service's last audio focus listener directly, and read toasts and analytics log lines.
 * Assertions check player state and volumes, the notification posted under id 101, the details
 * screen's play button and the playingPref preferences.
 */
package com.selmevel.relaxingnaturesounds;

import static com.selmevel.relaxingnaturesounds.service.MediaPlayerService.PLAYER_TYPE.MELODIES;
import static com.selmevel.relaxingnaturesounds.service.MediaPlayerService.PLAYER_TYPE.MUSIC;
import static com.selmevel.relaxingnaturesounds.service.MediaPlayerService.relaxingMediaPlayerMelodies;
import static com.selmevel.relaxingnaturesounds.service.MediaPlayerService.relaxingMediaPlayerMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;


import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.utils.PlayingPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Background playback: notification actions, headphones, audio focus, analytics. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;
    /**
     * These are the bundled sounds: index 0 is the sound the details screen opens and plays as
     * melodies, and index 1 is used as music.
     */
    private final List<SoundsItem> sounds = Config.getInstance(app).getDefaultWallpapers();
    private DetailsMelodiesActivity details;
    private View playButton;

    /** The details screen of the first bundled sound, bound to the service, its play button tapped. */
    private void detailsPlaying() {
        // Resets the static players and registers the service before the screen is built, because
        // the screen binds to whatever service is registered.
        service = TestSupport.startService();
        details = Robolectric.buildActivity(DetailsMelodiesActivity.class, new Intent(app, DetailsMelodiesActivity.class)
                .putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT, new Gson().toJson(sounds.get(0)))).setup().get();
        playButton = details.findViewById(R.id.imageView_detailsMelodies_play);
        // Clicking play must start the melodies player; the assert below makes the test fail here
        // if it does not.
        playButton.performClick();
        TestSupport.idle(10);
        assertTrue(relaxingMediaPlayerMelodies.isPlaying());
    }

    private void play(int index, int type, int volume) {
        SoundsItem item = sounds.get(index);
        // Starts the player chosen by type with the sound's source and volume; the item travels
        // along, and its name shows up as the notification title.
        service.performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CREATE_MEDIA_PLAYER, item.getSound(), type, volume, 0, item);
    }

    private Notification notification() {
        // 101 is the id the service posts its playback notification under; the call returns null
        // while none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** Taps a notification button: its intent goes to the service's onStartCommand. */
    private void tapNotification(int action) {
        // Each action's PendingIntent keeps the intent it would start, so replaying that intent
        // into onStartCommand mimics a tap. The tests use action 0 as play/pause and action 1 as
        // stop.
        service.onStartCommand(shadowOf(notification().actions[action].actionIntent).getSavedIntent(), 0, 1);
        TestSupport.idle(100);
    }

    private boolean anyPlays() {
        return relaxingMediaPlayerMelodies.isPlaying() || relaxingMediaPlayerMusic.isPlaying();
    }

    private void focus(int change) {
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener from the service's most recent focus request, so each change reaches
        // exactly what the service registered.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private void headset(int state) {
        // A headset plug broadcast carries state 1 for plugged and 0 for unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        TestSupport.idle(10);
    }

    private void drainStartedServices() {
        // getNextStartedService removes the intent it returns, so this empty loop discards every
        // pending start and later checks see only new ones.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @Test
    public void notificationPauseThenPlayTogglesBothPlayersAndTheScreen() {
        detailsPlaying();
        play(1, MUSIC, 50);
        // With both players running, the first action reads Pause and the notification carries a
        // large icon.
        assertEquals("Pause", notification().actions[0].title.toString());
        assertNotNull(notification().getLargeIcon());

        // A pause from the notification must also deselect the screen's play button, which shows
        // that the screen is told about the change.
        tapNotification(0);
        assertFalse(anyPlays());
        assertEquals("Play", notification().actions[0].title.toString());
        assertFalse(playButton.isSelected());

        // A second tap must resume both players, not just one of them.
        tapNotification(0);
        assertTrue(relaxingMediaPlayerMelodies.isPlaying() && relaxingMediaPlayerMusic.isPlaying());
        assertEquals("Pause", notification().actions[0].title.toString());
        assertTrue(playButton.isSelected());
    }

    @Test
    public void musicAloneGetsTheNotificationAndALowVolumeWarnsOnPlayNotOnTimerTicks() {
        service = TestSupport.startService();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The expected count is the toasts shown so far plus that single warning.
        int warnings = ShadowToast.shownToastCount() + 1;
        play(1, MUSIC, 50);
        assertEquals(sounds.get(1).getName(), String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(warnings, ShadowToast.shownToastCount());
        // A running timer advanced by three seconds of looper time must add no further warnings.
        service.startTimer(600);
        TestSupport.idle(3000);
        assertEquals(warnings, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationStopReleasesPlayersClearsPrefsAndTellsScreens() {
        detailsPlaying();
        play(1, MUSIC, 50);

        // Action 1 stops everything: the players lose their sources, playingPref is cleared, the
        // service leaves the foreground and its notification is removed.
        tapNotification(1);
        assertFalse(anyPlays());
        assertNull(relaxingMediaPlayerMelodies.getSoundNameFromSource());
        assertNull(relaxingMediaPlayerMusic.getSoundNameFromSource());
        assertFalse(PlayingPref.anyPlaying());
        // Home_0 is the id the first bundled sound carries, as the analytics events below also
        // show.
        assertFalse(app.getSharedPreferences("playingPref", 0).getAll().containsValue("Home_0"));
        assertFalse(playButton.isSelected());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void headphonesUnpluggedAfterAPlugPausePlayback() {
        service = TestSupport.startService();
        play(0, MELODIES, 50);
        play(1, MUSIC, 50);
        // Starting playback queues service starts; draining them lets the checks below see only
        // what the headset broadcasts cause.
        drainStartedServices();

        // An unplug with no earlier plug must start nothing.
        headset(0);
        assertNull(shadowOf(app).getNextStartedService());
        headset(1);
        // After a plug, an unplug starts the service with the noisy pause action, and delivering
        // that intent pauses both players.
        headset(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.selmevel.lofi.action.pause.noisy", started.getAction());
        service.onStartCommand(started, 0, 1);
        assertFalse(anyPlays());
        // A further unplug with no new plug starts nothing again.
        headset(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void focusDuckLowersAndGainRestoresVolumesThenLossPauses() {
        service = TestSupport.startService();
        play(0, MELODIES, 60);
        play(1, MUSIC, 40);

        // Ducking brings both volumes, 60 and 40, down to 14; regaining focus then restores each
        // player's own level.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(14, relaxingMediaPlayerMelodies.getVolume());
        assertEquals(14, relaxingMediaPlayerMusic.getVolume());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(60, relaxingMediaPlayerMelodies.getVolume());
        assertEquals(40, relaxingMediaPlayerMusic.getVolume());

        // A permanent loss of focus pauses both players.
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(anyPlays());
    }

    @Test
    public void playAndPauseSendAnalyticsEvents() {
        ShadowLog.clear();
        detailsPlaying();
        // A second click pauses playback, so exactly two events are expected, play then pause.
        playButton.performClick();
        TestSupport.idle(10);

        List<String> events = new ArrayList<>();
        // FirebaseAnalytics logs each event under this tag with its params in sorted key order, so
        // the test can compare exact strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        assertEquals(List.of("logEvent play {item_id=Home_0, item_name=" + sounds.get(0).getName() + "}",
                "logEvent pause {item_id=Home_0, item_name=" + sounds.get(0).getName() + "}"), events);
    }

    /** Duck skips quiet and paused players, gain restores only what was ducked, transient loss pauses. */
    @Test
    public void focusRulesTouchOnlyWhatTheyShould() {
        service = TestSupport.startService();
        play(0, MELODIES, 10);
        play(1, MUSIC, 60);

        // Melodies at 10 stay at 10 while music at 60 drops to 14; after focus returns, each
        // player is back at its own level.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(10, relaxingMediaPlayerMelodies.getVolume());
        assertEquals(14, relaxingMediaPlayerMusic.getVolume());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, relaxingMediaPlayerMelodies.getVolume());
        assertEquals(60, relaxingMediaPlayerMusic.getVolume());

        // With music paused, a duck must leave its volume of 60 alone.
        service.performMediaFunctions(MediaPlayerService.SERVICE_STATUS.PAUSE, 0, MUSIC, 0, 0, null);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(60, relaxingMediaPlayerMusic.getVolume());
        // A volume set while focus is ducked is the one kept after focus returns: melodies set to
        // 30 read 30 afterwards.
        service.performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CHANGE_VOLUME, 0, MELODIES, 30, 0, null);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(30, relaxingMediaPlayerMelodies.getVolume());

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(anyPlays());
    }
}
