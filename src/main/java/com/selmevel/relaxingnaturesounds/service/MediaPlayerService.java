/*
 * Runs a started and bound Android service that owns two shared players, one for melodies and one
 * for music, and keeps playback, the foreground notification, audio focus and a countdown timer in
 * step. Activities bind through LocalBinder, which records the calling context, then drive
 * playback through performMediaFunctions; notification buttons and other start intents arrive in
 * onStartCommand and are turned into the same calls. Every play, create or pause path saves state
 * to PlayingPref, pushes category and wallpaper ids to the two observables, and redraws the
 * notification through startMediaPlayerInForeground and rebuildNotification. The player fields and
 * several flags are static, so they are reachable from outside and outlive a single service
 * instance.
 */
package com.selmevel.relaxingnaturesounds.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmevel.relaxingnaturesounds.base.BaseActivity;
import com.selmevel.relaxingnaturesounds.firebaseAnalytics.Analytics;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.PlayingIdObservable;
import com.selmevel.relaxingnaturesounds.recievers.NoisyMusicReciever;
import com.selmevel.relaxingnaturesounds.service.mediaplayer.RelaxingMediaPlayer;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.utils.Constants;
import com.selmevel.relaxingnaturesounds.utils.MyColorUtils;
import com.selmevel.relaxingnaturesounds.utils.MyUtils;
import com.selmevel.relaxingnaturesounds.utils.NotificationUtils;
import com.selmevel.relaxingnaturesounds.utils.PlayingPref;
import com.selmevel.relaxingnaturesounds.utils.ResUtils;
import com.selmevel.relaxingnaturesounds.utils.TimePrefs;

/**
 * Implements the focus listener so that onCreate can pass this service itself to requestAudioFocus
 * and onDestroy can abandon the same request.
 */
public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    //Constant
    public static final String MY_EXTRA_TIME = "time";
    public static final String MY_EXTRA_IS_TIMER_RUNNING = "isTimerRunning";
    /**
     * Action of the local broadcasts that startTimer sends on every tick, carrying the remaining
     * seconds, and once on finish, carrying only the running flag set to false.
     */
    public static final String ACTION_TIMMER_UPDATES = "actionTimerUpdates";

    /**
     * Codes passed as service_type to performMediaFunctions; they share one switch with
     * BaseActivity.ADD_TO_MUSIC_LIST and REMOVE_FROM_MUSIC_LIST, and Java rejects duplicate case
     * labels, so those two constants must differ from every value here.
     */
    public static interface SERVICE_STATUS {
        public static final int PLAY = 100;
        public static final int PAUSE = 200;
        public static final int RELEASE_ALL_PLAYERS = 300;
        public static final int CREATE_MEDIA_PLAYER = 400;
        public static final int CHANGE_VOLUME = 600;
        public static final int RESUME = 700;
        public static final int START_FOREGROUND_SERVICE = 800;
    }

    /**
     * Passed as player_type; every branch of performMediaFunctions treats any value other than
     * MELODIES as the music player.
     */
    public static interface PLAYER_TYPE {
        public static final int MUSIC = 200;
        public static final int MELODIES = 100;
    }

    /**
     * Static and replaced with fresh instances by RELEASE_ALL_PLAYERS and the stop action, so a
     * reference copied out earlier keeps pointing at the released player.
     */
    public static RelaxingMediaPlayer relaxingMediaPlayerMusic = new RelaxingMediaPlayer(PLAYER_TYPE.MUSIC);
    public static RelaxingMediaPlayer relaxingMediaPlayerMelodies = new RelaxingMediaPlayer(PLAYER_TYPE.MELODIES);

    /**
     * Set by startTimer and cleared by stopTimer; while false, startMediaPlayerInForeground drops
     * any timer text passed to it.
     */
    public static boolean isTimerRunning = false;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Image string used for the notification artwork, stored when the melodies player is created
     * and decoded in rebuildNotification.
     */
    String melodiesDrawable = null;
    String musicDrawable = null;
    /**
     * Overwritten on every bind and cast to BaseActivity for UI and timer callbacks, so every
     * binding client must be a BaseActivity.
     */
    Context activeActivityContext = null;
    /**
     * True after startMediaPlayerInForeground and false after stopMediaPlayerInForeground; timer
     * ticks refresh the notification, and onFinish leaves the foreground, only while it is true.
     */
    boolean isForegroundRunning = false;
    boolean isOnAudioFocusChange = false;
    /**
     * Set when ducking lowered at least one player; AUDIOFOCUS_GAIN restores volumes only while it
     * is true.
     */
    boolean isOnAudioFocusVolumeChange = false;
    //Notification
    PendingIntent playPendingIntent;
    PendingIntent stopPendingIntent;
    UpdateTimerCallback updateTimerCallback;
    /**
     * Records whether the player followed by startMediaPlayerInForeground was playing at the last
     * refresh; stopTimer redraws the notification without timer text only when it is true.
     */
    static boolean isFollowedPlayerPlaying = false;
    /**
     * Written by performMediaFunctions and onPlayPauseAction and read back through
     * isMusicPlayingFromService.
     */
    static boolean isAnyMusicSoundPlaying = false;
    /**
     * Level on the players' volume scale that ducking lowers to; a player already at or below it
     * is left unchanged.
     */
    int lowVolumeForFocus = 14;
    /**
     * Volume saved just before ducking; reset to 0 after a restore, and 0 never passes the
     * greater-than check against lowVolumeForFocus, so a stale value cannot be restored twice.
     */
    int prevMelodyVolume;
    int prevMusicVolume;
    /**
     * Static copy of the last non-null action seen by onStartCommand, empty until the first such
     * intent.
     */
    public static String intentAction = "";

    /**
     * Only one countdown runs at a time, because startTimer cancels the previous one before
     * creating a new one.
     */
    CountDownTimer countDownTimer;
    /**
     * Registered for ACTION_HEADSET_PLUG in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private final NoisyMusicReciever noisyMusicReciever = new NoisyMusicReciever();

    /**
     * Set only when the binding context is a DetailsMelodiesActivity, so it keeps that activity
     * after other activities bind; it receives the music player's UI updates and is the fallback
     * context for analytics.
     */
    private Context activeMusicActivityContext = null;

    public String getMusicDrawable() {
        return musicDrawable;
    }

    public void setMusicDrawable(String musicDrawable) {
        this.musicDrawable = musicDrawable;
    }

    public String getMelodiesDrawable() {
        return melodiesDrawable;
    }

    /**
     * Called by the CREATE_MEDIA_PLAYER melodies branch; rebuildNotification uses this image ahead
     * of the music image whenever both are set.
     */
    public void setMelodiesDrawable(String melodiesDrawable) {
        this.melodiesDrawable = melodiesDrawable;
    }

    /**
     * Both kinds of loss route to onPauseWhenNoisy, ducking lowers loud players, and a later gain
     * restores them. Example: melodies at 40 and music at 10 on a duck saves 40 and lowers
     * melodies to 14, while music stays at 10; on gain melodies returns to 40 and music is
     * skipped, since its saved volume of 0 is not above 14.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Lost focus for an unbounded amount of time
            // Pause playback
            onPauseWhenNoisy();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Lost focus for a short time, but we have to stop playback.
            // The players are only paused, not released
            onPauseWhenNoisy();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // Lost focus for a short time, but it's ok to keep playing
            // at an attenuated level
            if (relaxingMediaPlayerMelodies != null && relaxingMediaPlayerMelodies.isPlaying() && relaxingMediaPlayerMelodies.getVolume() > lowVolumeForFocus) {
                // Saved before the change so the gain branch has the original level to put back.
                prevMelodyVolume = relaxingMediaPlayerMelodies.getVolume();
                isOnAudioFocusVolumeChange = true;
                relaxingMediaPlayerMelodies.changeVolume(lowVolumeForFocus);
            }

            if (relaxingMediaPlayerMusic != null && relaxingMediaPlayerMusic.isPlaying() && relaxingMediaPlayerMusic.getVolume() > lowVolumeForFocus) {
                prevMusicVolume = relaxingMediaPlayerMusic.getVolume();
                isOnAudioFocusVolumeChange = true;
                relaxingMediaPlayerMusic.changeVolume(lowVolumeForFocus);
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && isOnAudioFocusVolumeChange) {
            // Gained focus back after ducking, restore the volumes
            isOnAudioFocusVolumeChange = false;
            // This runs on AUDIOFOCUS_GAIN only after a duck has happened, and the flag is cleared
            // before restoring. A gain without ducking changes nothing, and players paused on a
            // focus loss are not restarted here.
            // Only a player that the duck lowered (its saved volume is above lowVolumeForFocus) is
            // restored; the saved volumes are then cleared.
            if (relaxingMediaPlayerMelodies != null && relaxingMediaPlayerMelodies.isPlaying() && prevMelodyVolume > lowVolumeForFocus) {
                relaxingMediaPlayerMelodies.changeVolume(prevMelodyVolume);
            }
            if (relaxingMediaPlayerMusic != null && relaxingMediaPlayerMusic.isPlaying() && prevMusicVolume > lowVolumeForFocus) {
                relaxingMediaPlayerMusic.changeVolume(prevMusicVolume);
            }
            prevMelodyVolume = 0;
            prevMusicVolume = 0;
        }
    }

    @Override
    public void onCreate() {
        // On API 26 and later the service enters the foreground immediately, as the platform
        // requires of a service started with startForegroundService.
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        checkDeviceVolume();
        // Only headset plug events are delivered to the receiver; its handling is not part of this
        // class.
        registerReceiver(noisyMusicReciever, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

        //Request audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream once per service creation with this service
        // as listener; the result is only logged, so playback proceeds whether or not focus was
        // granted.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("Audio Focus", "Audio focus granted");
        }
    }


    /**
     * Shows a toast when the music stream is below 30 percent of its maximum. The cast to double
     * keeps the division from truncating: 4 of 15 gives 26.7 and shows the toast, while 5 of 15
     * gives 33.3 and does not. A maximum of 0 yields NaN or infinity, and neither compares below
     * 30.
     */
    void checkDeviceVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if ((double) currentVolume / maxVolume * 100 < 30) {
                Toast.makeText(this, "Please Volume Up of your phone to enjoy Relaxing Sounds", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Posts a bare notification through startForeground first, then builds the full one and posts
     * it under the same NOTIFICATION_ID, which replaces the bare one.
     */
    private void startMyOwnForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A notification with only a channel id is enough to satisfy startForeground before
            // the icon and text are looked up.
            Notification notf = new Notification.Builder(this, "com.selmevel.lofi").build();

            startForeground(NotificationUtils.NOTIFICATION_ID, notf);
        }

        // Create main activiy intent
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setAction("com.selmevel.lofi.action.main");
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification reopens MainActivity in a fresh task because of the NEW_TASK
        // and CLEAR_TASK flags set above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                mainActivityIntent, 0);

        // Create foreground notification
        ResUtils resPrefs = new ResUtils(getApplicationContext());
        int icon = resPrefs.getDrawableId(Constants.RESOURCE_CONSTANTS.DRAWABLE_LAUNCHER_FOREGROUND);
        String app_name = resPrefs.getString(Constants.RESOURCE_CONSTANTS.STRING_APP_NAME);
        Notification notification = new NotificationCompat.Builder(this, "com.selmevel.lofi")
                .setOngoing(true)
                .setSmallIcon(icon)
                .setContentTitle(app_name)
                .setContentText("Meditate to Boost yourself")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Post the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Same id as the startForeground call above, so this replaces the minimal notification
        // instead of adding a second one.
        notificationManager.notify(NotificationUtils.NOTIFICATION_ID, notification);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance; the per-client work happens in
        // LocalBinder.getService.
        return mBinder;
    }

    /**
     * Reflects the static flag, so it can report true while a player is paused if it was set
     * before that pause by onPlayPauseAction.
     */
    public boolean isMusicPlayingFromService() {
        return isAnyMusicSoundPlaying;
    }

    public String getIntentAction() {
        return intentAction;
    }

    /**
     * Binder handed to clients; it also remembers the calling activity.
     */
    public class LocalBinder extends Binder {
        /**
         * Every call replaces activeActivityContext, so UI callbacks go to whichever activity
         * bound most recently.
         */
        public MediaPlayerService getService(Context context) {
            // Return this instance of LocalService so clients can call public methods
            activeActivityContext = context;
            if (context instanceof DetailsMelodiesActivity) {
                activeMusicActivityContext = context;
            }
            return MediaPlayerService.this;
        }
    }

    /**
     * This dispatches on the SERVICE_STATUS codes and on BaseActivity's ADD_TO_MUSIC_LIST and
     * REMOVE_FROM_MUSIC_LIST, which play and pause the given sound on the melodies player; any
     * other service_type is ignored. A player_type other than MELODIES is treated as the music
     * player. Every branch except CHANGE_VOLUME saves the playing state, notifies both observables
     * and refreshes the notification.
     */
    public void performMediaFunctions(int service_type, Object resource, int player_type, int volume, long resumeSeekPosition, SoundsItem soundsItem) {

        switch (service_type) {

            // The melodies player is paused only if it is playing, but analytics, prefs and both
            // observables are updated either way; the music branch calls pause directly.
            case SERVICE_STATUS.PAUSE: {
                if (player_type == PLAYER_TYPE.MELODIES) {
                    if (relaxingMediaPlayerMelodies != null && relaxingMediaPlayerMelodies.isPlaying()) {
                        relaxingMediaPlayerMelodies.pause();
                    }
                    triggerFirebaseAnalytics(relaxingMediaPlayerMelodies, "pause");
                    PlayingPref.getInstance(this).pauseCurrentPlayingSound();
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());

                } else {
                    relaxingMediaPlayerMusic.pause();
                    triggerFirebaseAnalytics(relaxingMediaPlayerMusic, "pause");
                    PlayingPref.getInstance(this).pauseCurrentPlayingMusic();
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());

                }
                // Cleared even when the other player is still playing; onPlayPauseAction sets it
                // back to true afterwards in that case.
                isAnyMusicSoundPlaying = false;
                // The empty name makes startMediaPlayerInForeground check the device volume and
                // redraw without timer text until the next tick supplies it.
                startMediaPlayerInForeground("");
                break;
            }

            // Fresh players are created so later calls never reach a released instance; prefs are
            // cleared and the empty category tells observers nothing is playing before the
            // foreground notification is removed.
            case SERVICE_STATUS.RELEASE_ALL_PLAYERS: {
                //Release the players and create new ones in their place.
                relaxingMediaPlayerMelodies.release();
                relaxingMediaPlayerMusic.release();
                // New objects replace the static fields, so code holding the old references still
                // sees the released players.
                relaxingMediaPlayerMusic = new RelaxingMediaPlayer(PLAYER_TYPE.MUSIC);
                relaxingMediaPlayerMelodies = new RelaxingMediaPlayer(PLAYER_TYPE.MELODIES);

                PlayingPref.getInstance(this).clearPlaying();
                CategoryIdObservable.getInstance().musicStateChanged("");

                isAnyMusicSoundPlaying = false;
                stopMediaPlayerInForeground();
                break;
            }

            // soundsItem must be non-null here because its wallpaper url is read right after
            // prepare; analytics runs after prepare so it reports the ids of the newly loaded
            // item.
            case SERVICE_STATUS.CREATE_MEDIA_PLAYER: {
                if (player_type == PLAYER_TYPE.MELODIES) {
                    relaxingMediaPlayerMelodies.prepare(this, resource, volume, soundsItem);
                    // Stored for rebuildNotification, which decodes it into the notification
                    // artwork.
                    setMelodiesDrawable(soundsItem.getWallpaperUrl());
                    triggerFirebaseAnalytics(relaxingMediaPlayerMelodies, "play");
                    PlayingPref.getInstance(this).saveCurrentPlayingSound(relaxingMediaPlayerMelodies.getWallpaperId(), relaxingMediaPlayerMelodies.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());

                } else {
                    relaxingMediaPlayerMusic.prepare(this, resource, volume, soundsItem);
                    setMusicDrawable(soundsItem.getWallpaperUrl());
                    triggerFirebaseAnalytics(relaxingMediaPlayerMusic, "play");
                    PlayingPref.getInstance(this).saveCurrentPlayingMusic(relaxingMediaPlayerMusic.getWallpaperId(), relaxingMediaPlayerMusic.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());

                }
                isAnyMusicSoundPlaying = true;
                startMediaPlayerInForeground("");
                break;
            }

            // Restarts whatever the player already holds and then records it as playing, in the
            // same order as CREATE_MEDIA_PLAYER.
            case SERVICE_STATUS.PLAY: {
                if (player_type == PLAYER_TYPE.MELODIES) {
                    relaxingMediaPlayerMelodies.play();
                    PlayingPref.getInstance(this).saveCurrentPlayingSound(relaxingMediaPlayerMelodies.getWallpaperId(), relaxingMediaPlayerMelodies.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());
                } else {
                    relaxingMediaPlayerMusic.play();
                    PlayingPref.getInstance(this).saveCurrentPlayingMusic(relaxingMediaPlayerMusic.getWallpaperId(), relaxingMediaPlayerMusic.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());
                }

                isAnyMusicSoundPlaying = true;
                startMediaPlayerInForeground("");
                break;
            }

            // Only the level changes; prefs, observers, the playing flag and the notification are
            // left as they were.
            case SERVICE_STATUS.CHANGE_VOLUME: {
                if (player_type == PLAYER_TYPE.MELODIES) {
                    relaxingMediaPlayerMelodies.changeVolume(volume);
                } else {
                    relaxingMediaPlayerMusic.changeVolume(volume);
                }
                break;
            }

            // Uses the item's own sound and volume on the melodies player, ignoring the resource,
            // player_type and volume arguments, so soundsItem must be non-null.
            case BaseActivity.ADD_TO_MUSIC_LIST:
                performMediaFunctions(SERVICE_STATUS.CREATE_MEDIA_PLAYER, soundsItem.getSound(), PLAYER_TYPE.MELODIES, soundsItem.getSoundVolume(), 0, soundsItem);
                break;

            // Pauses the melodies player whatever item is passed in.
            case BaseActivity.REMOVE_FROM_MUSIC_LIST:
                performMediaFunctions(SERVICE_STATUS.PAUSE, 0, PLAYER_TYPE.MELODIES, 0, 0, soundsItem);
                break;

            // Runs the same steps as PLAY.
            case SERVICE_STATUS.RESUME: {
                if (player_type == PLAYER_TYPE.MELODIES) {
                    relaxingMediaPlayerMelodies.play();
                    PlayingPref.getInstance(this).saveCurrentPlayingSound(relaxingMediaPlayerMelodies.getWallpaperId(), relaxingMediaPlayerMelodies.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());
                } else {
                    relaxingMediaPlayerMusic.play();
                    PlayingPref.getInstance(this).saveCurrentPlayingMusic(relaxingMediaPlayerMusic.getWallpaperId(), relaxingMediaPlayerMusic.getCategoryId());
                    CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                    PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());
                }

                isAnyMusicSoundPlaying = true;
                startMediaPlayerInForeground("");

                break;
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        checkDeviceVolume();

        if (intent == null) {
            return START_STICKY;
        }

        if (intent.getAction() != null) {
            // Kept so getIntentAction can report how the service was last started.
            intentAction = intent.getAction();
        }

        // Drops the foreground first, then releases and recreates both players, sends the local
        // broadcast, clears prefs and signals an empty category, so anything listening sees the
        // stopped state only after the players are gone.
        if (intent.getAction() != null && intent.getAction().equals("com.selmevel.lofi.action.stop")) {
            stopMediaPlayerInForeground();
            relaxingMediaPlayerMusic.release();
            relaxingMediaPlayerMelodies.release();
            relaxingMediaPlayerMusic = new RelaxingMediaPlayer(PLAYER_TYPE.MUSIC);
            relaxingMediaPlayerMelodies = new RelaxingMediaPlayer(PLAYER_TYPE.MELODIES);
            Intent newIntent = new Intent("localbroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
            PlayingPref.getInstance(this).clearPlaying();
            CategoryIdObservable.getInstance().musicStateChanged("");

        } else if (intent.getAction() != null && (intent.getAction().equals("com.selmevel.lofi.action.play") || intent.getAction().equals(
                "com.selmevel.lofi.action.pause"))) {

            // Play and pause share one toggle; which way each player goes depends on its current
            // state, not on which action arrived.
            onPlayPauseAction();

        } else if (intent.getAction() != null && intent.getAction().equals("com.selmevel.lofi.action.pause.noisy")) {
            // Pauses whatever is playing without resuming anything, the same path that audio focus
            // loss takes.
            onPauseWhenNoisy();
        }

        return START_STICKY;
    }

    /**
     * A player counts as loaded when getSoundNameFromSource is non-null, and each loaded player is
     * toggled on its own: a playing one is paused, and a stopped one with a raw id is rebuilt
     * through CREATE_MEDIA_PLAYER instead of calling play. Example: melodies playing and music
     * stopped ends with melodies paused and music started.
     */
    private void onPlayPauseAction() {
        checkDeviceVolume();

        String sourceName = relaxingMediaPlayerMelodies.getSoundNameFromSource();
        RelaxingMediaPlayer loadedMelodiesPlayer = (sourceName != null) ? relaxingMediaPlayerMelodies : null;

        sourceName = relaxingMediaPlayerMusic.getSoundNameFromSource();
        RelaxingMediaPlayer loadedMusicPlayer = (sourceName != null) ? relaxingMediaPlayerMusic : null;

        int playBtn = new ResUtils(this).getDrawableId(Constants.RESOURCE_CONSTANTS.DRAWABLE_PLAY);
        int pauseBtn = new ResUtils(this).getDrawableId(Constants.RESOURCE_CONSTANTS.DRAWABLE_PAUSE);

        if (loadedMelodiesPlayer != null) {
            if (loadedMelodiesPlayer.isPlaying()) {

                performMediaFunctions(SERVICE_STATUS.PAUSE, 0, loadedMelodiesPlayer.getMediaPlayerType(), 0, 0, null);
                PlayingPref.getInstance(this).pauseCurrentPlayingSound();
                CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());
                // The posted action shows the play icon but targets the same play intent, so the
                // next tap toggles back through this method.
                NotificationUtils.getInstance(this).prepareNotification(0,new NotificationCompat.Action(playBtn, "Play", playPendingIntent));

                if (activeActivityContext != null) {
                    ((BaseActivity) activeActivityContext).updateUI(loadedMelodiesPlayer.getSoundName(), loadedMelodiesPlayer.isPlaying(), loadedMelodiesPlayer.getVolume());
                }

            } else if (!loadedMelodiesPlayer.isObjectNull(loadedMelodiesPlayer.getRawId())) {

                // Reached only for a stopped player whose raw id is non-null according to
                // isObjectNull; prefs and observers are updated before the player is rebuilt.
                PlayingPref.getInstance(this).saveCurrentPlayingSound(loadedMelodiesPlayer.getWallpaperId(), loadedMelodiesPlayer.getCategoryId());
                CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMelodies.getCategoryId());
                PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMelodies.getWallpaperId());
                // Rebuilding from the stored raw id, volume and item also refreshes the drawable,
                // sends a play event and redraws the notification inside CREATE_MEDIA_PLAYER.
                performMediaFunctions(SERVICE_STATUS.CREATE_MEDIA_PLAYER, loadedMelodiesPlayer.getRawId(), PLAYER_TYPE.MELODIES, loadedMelodiesPlayer.getVolume(), 0, loadedMelodiesPlayer.getSoundsItem());

                NotificationUtils.getInstance(this).prepareNotification(0, new NotificationCompat.Action(pauseBtn, "Pause", playPendingIntent));
                if (activeActivityContext != null) {
                    ((BaseActivity) activeActivityContext).updateUI(loadedMelodiesPlayer.getSoundName(), loadedMelodiesPlayer.isPlaying(), loadedMelodiesPlayer.getVolume());
                }
            }
        }

        // Mirrors the melodies block, but UI updates go to the DetailsMelodiesActivity context and
        // prefs are written before the PAUSE call.
        if (loadedMusicPlayer != null) {

            if (loadedMusicPlayer.isPlaying()) {
                PlayingPref.getInstance(this).pauseCurrentPlayingMusic();
                CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());
                performMediaFunctions(SERVICE_STATUS.PAUSE, 0, loadedMusicPlayer.getMediaPlayerType(), 0, 0, null);

                NotificationUtils.getInstance(this).prepareNotification(0, new NotificationCompat.Action(playBtn, "Play", playPendingIntent));
                if (activeMusicActivityContext != null) {
                    ((DetailsMelodiesActivity) activeMusicActivityContext).updateMusicUI(loadedMusicPlayer.getSoundName(), loadedMusicPlayer.isPlaying(),
                            loadedMusicPlayer.getVolume());
                }

            } else if (!loadedMusicPlayer.isObjectNull(loadedMusicPlayer.getRawId())) {

                PlayingPref.getInstance(this).saveCurrentPlayingMusic(loadedMusicPlayer.getWallpaperId(), loadedMusicPlayer.getCategoryId());
                CategoryIdObservable.getInstance().musicStateChanged(relaxingMediaPlayerMusic.getCategoryId());
                PlayingIdObservable.getInstance().playingIdStateChanged(relaxingMediaPlayerMusic.getWallpaperId());
                performMediaFunctions(SERVICE_STATUS.CREATE_MEDIA_PLAYER, loadedMusicPlayer.getRawId(), PLAYER_TYPE.MUSIC,
                        loadedMusicPlayer.getVolume(), 0, loadedMusicPlayer.getSoundsItem());

                NotificationUtils.getInstance(this).prepareNotification(0, new NotificationCompat.Action(pauseBtn, "Pause", playPendingIntent));
                if (activeMusicActivityContext != null) {
                    ((DetailsMelodiesActivity) activeMusicActivityContext).updateMusicUI(loadedMusicPlayer.getSoundName(), loadedMusicPlayer.isPlaying(),
                            loadedMusicPlayer.getVolume());
                }
            }
        }

        // The PAUSE calls above cleared the flag, so it is set back here whenever either player is
        // still playing after both toggles.
        if ((loadedMelodiesPlayer != null && loadedMelodiesPlayer.isPlaying()) || (loadedMusicPlayer != null && loadedMusicPlayer.isPlaying())) {
            isAnyMusicSoundPlaying = true;
        }
    }

    private void onPauseWhenNoisy() {

        //Pause every player that is playing
        int playBtn = new ResUtils(this).getDrawableId(Constants.RESOURCE_CONSTANTS.DRAWABLE_PLAY);
        String sourceName = relaxingMediaPlayerMelodies.getSoundNameFromSource();
        RelaxingMediaPlayer loadedMelodiesPlayer = (sourceName != null) ? relaxingMediaPlayerMelodies : null;

        sourceName = relaxingMediaPlayerMusic.getSoundNameFromSource();
        RelaxingMediaPlayer loadedMusicPlayer = (sourceName != null) ? relaxingMediaPlayerMusic : null;

        // Each player is checked separately, so both are paused when both are playing; only the
        // melodies branch posts a Play action to the notification.
        if (loadedMelodiesPlayer != null && loadedMelodiesPlayer.isPlaying()) {
            performMediaFunctions(SERVICE_STATUS.PAUSE, 0, loadedMelodiesPlayer.getMediaPlayerType(), 0, 0, null);
            NotificationUtils.getInstance(this).prepareNotification(0, new NotificationCompat.Action(playBtn, "Play", playPendingIntent));
            if (activeActivityContext != null) {
                ((BaseActivity) activeActivityContext).updateUI(loadedMelodiesPlayer.getSoundName(), loadedMelodiesPlayer.isPlaying(), loadedMelodiesPlayer.getVolume());
            }
        }

        if (loadedMusicPlayer != null && loadedMusicPlayer.isPlaying()) {
            performMediaFunctions(SERVICE_STATUS.PAUSE, 0, loadedMusicPlayer.getMediaPlayerType(), 0, 0, null);
            if (activeMusicActivityContext != null) {
                ((DetailsMelodiesActivity) activeMusicActivityContext).updateMusicUI(loadedMusicPlayer.getSoundName(), loadedMusicPlayer.isPlaying(), loadedMusicPlayer.getVolume());
            }
        }


    }

    /**
     * Also called from the timer's onFinish; it cancels the countdown, removes the timer text when
     * the followed player was playing at the last refresh, and persists the stopped state.
     */
    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (isFollowedPlayerPlaying) {
            rebuildNotification("");
        }

        isTimerRunning = false;

        SharedPreferences sp = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("timerRunning", false);
        editor.apply();
    }

    /**
     * time is in seconds and is multiplied to milliseconds, with ticks every second. Example: 300
     * counts down 300000 ms; each tick divides by 1000 with truncation, so 299500 ms is reported
     * as 299.
     */
    public void startTimer(long time) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        isTimerRunning = true;

        countDownTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                //updates time to broadcast
                LocalBroadcastManager.getInstance(MediaPlayerService.this.getApplicationContext()).sendBroadcast(new Intent(ACTION_TIMMER_UPDATES).putExtra(MY_EXTRA_TIME, (millisUntilFinished / 1000)).putExtra(MY_EXTRA_IS_TIMER_RUNNING, true));

                //saves the time to prefs
                TimePrefs.getInstance(getApplication()).saveTime(millisUntilFinished / 1000);

                // Refreshes only while the foreground notification is up, so ticks never bring the
                // service back into the foreground; passing non-empty text also skips the volume
                // toast each second.
                if (isForegroundRunning){
                    startMediaPlayerInForeground("Timer will stop in " + MyUtils.secToTimeForDetailsScreen(millisUntilFinished / 1000));
                }

                if (activeActivityContext != null) {
                    ((BaseActivity) activeActivityContext).updateTimerIfRunning(millisUntilFinished / 1000, true);
                }

            }

            @Override
            public void onFinish() {
                // stopTimer runs first, so the flag is already false when the finish broadcast
                // goes out; that broadcast carries no time extra.
                stopTimer();

                //send info that timer is finished
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_TIMMER_UPDATES).putExtra(MY_EXTRA_IS_TIMER_RUNNING, false));

                if (isForegroundRunning){
                    stopMediaPlayerInForeground();
                }

                if (activeActivityContext != null) {
                    ((BaseActivity) activeActivityContext).updateTimerIfRunning(0, false);
                }
            }
        }.start();

        // Mirrors isTimerRunning under the timerRunning key; stopTimer writes false to the same
        // key, and apply saves without blocking.
        SharedPreferences sp = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("timerRunning", true);
        editor.apply();
    }

    /**
     * Follows the melodies player when it has a source and otherwise the music player; both
     * branches redraw the notification and differ only in the recorded playing flag.
     */
    private void startMediaPlayerInForeground(String name) {

        // Timer ticks pass their countdown text and are not warned about the volume every second.
        if (name.isEmpty()) {
            checkDeviceVolume();
        }

        String sourceName = relaxingMediaPlayerMelodies.getSoundNameFromSource();
        // Example: melodies loaded and paused while music plays still follows melodies, so
        // isFollowedPlayerPlaying becomes false.
        RelaxingMediaPlayer followedPlayer = (sourceName != null) ? relaxingMediaPlayerMelodies : relaxingMediaPlayerMusic;

        // Drops the text once the timer has stopped, so an outdated countdown is not shown.
        if (!isTimerRunning)
                name = "";
        if (!followedPlayer.isPlaying()){

            rebuildNotification(name);
            isFollowedPlayerPlaying = false;
        } else {

            rebuildNotification(name);
            isFollowedPlayerPlaying = true;
        }

        isForegroundRunning = true;
    }

    /**
     * The pending intents are recreated on every call; both service intents use request code 0,
     * but their different actions keep the two PendingIntents distinct, since matching compares
     * the action.
     */
    private void rebuildNotification(String timer) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.selmevel.lofi.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent playIntent = new Intent(this, MediaPlayerService.class);
        playIntent.setAction("com.selmevel.lofi.action.play");
        playPendingIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent stopIntent = new Intent(this, MediaPlayerService.class);
        stopIntent.setAction("com.selmevel.lofi.action.stop");
        stopPendingIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        // Stays null when no image string is set or decoding fails, and the notification is then
        // built without artwork.
        Bitmap bitmap = null;
        if (melodiesDrawable != null) {
            try {
                // The image string is split on "<package name>/" and the part after it is tried as
                // a resource id, so "x/com.selmevel.relaxingnaturesounds/123" decodes resource
                // 123. If that part is not a number, the whole string is read as a file path
                // instead. The melodies image wins whenever both are set.
                int resId = Integer.parseInt(getMelodiesDrawable().split(getPackageName() + "/")[1]);
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            } catch (NumberFormatException e) {
                bitmap =  BitmapFactory.decodeFile(getMelodiesDrawable());
            }
        } else if (musicDrawable != null) {
            try {
                int resId = Integer.parseInt(getMusicDrawable().split(getPackageName() + "/")[1]);
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            } catch (NumberFormatException e) {
                bitmap =  BitmapFactory.decodeFile(getMusicDrawable());
            }
        }

        // Cropping runs only on a decoded bitmap.
        if (bitmap != null) {
            bitmap = MyColorUtils.cropAlbumArt(bitmap);
        }

        // The music player drives the notification only when the melodies player has no sound. When
        // the melodies block below also posts, it replaces this one under the same id.
        if (relaxingMediaPlayerMusic != null && (relaxingMediaPlayerMelodies == null || relaxingMediaPlayerMelodies.getSoundName() == null)) {
            // A playing player builds its notification directly, while a paused one is built from
            // the builder read back through getNotificationBuilder; with no sound name neither
            // branch posts, and the current notification stays.
            if (relaxingMediaPlayerMusic.getSoundName() != null && relaxingMediaPlayerMusic.isPlaying()) {
                startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.getInstance(this).createPlayingNotification(relaxingMediaPlayerMusic.getSoundNameFromSource(), pendingIntent, bitmap, playPendingIntent, stopPendingIntent, timer).build());

            } else if (relaxingMediaPlayerMusic.getSoundName() != null && !relaxingMediaPlayerMusic.isPlaying()) {
                NotificationUtils.getInstance(this).createPausedNotification(relaxingMediaPlayerMusic.getSoundName(), pendingIntent, bitmap, playPendingIntent, stopPendingIntent, timer);
                startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.getInstance(this).getNotificationBuilder().build());
            }
        }
        // Posted last, so whenever melodies has a sound name its notification is the one left
        // under the shared id.
        if (relaxingMediaPlayerMelodies != null){
            if (relaxingMediaPlayerMelodies.getSoundName() != null && relaxingMediaPlayerMelodies.isPlaying()) {
                startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.getInstance(this).createPlayingNotification(relaxingMediaPlayerMelodies.getSoundNameFromSource(), pendingIntent, bitmap, playPendingIntent, stopPendingIntent, timer).build());

            } else if (relaxingMediaPlayerMelodies.getSoundName() != null && !relaxingMediaPlayerMelodies.isPlaying()) {
                NotificationUtils.getInstance(this).createPausedNotification(relaxingMediaPlayerMelodies.getSoundName(), pendingIntent, bitmap, playPendingIntent, stopPendingIntent, timer);
                startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.getInstance(this).getNotificationBuilder().build());
            }
        }
    }



    /**
     * Passing true removes the notification as well; clearing the flag stops timer ticks from
     * redrawing it.
     */
    public void stopMediaPlayerInForeground() {
        stopForeground(true);
        isForegroundRunning = false;
    }




    //On destroy release media player

    @Override
    public void onDestroy() {
        // Timer and players are stopped before focus is abandoned; each release step is wrapped,
        // so a failing release still lets focus be abandoned and super.onDestroy run.
        PlayingPref.getInstance(this).clearPlaying();
        unregisterReceiver(noisyMusicReciever);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        try {
            relaxingMediaPlayerMelodies.release();
            relaxingMediaPlayerMusic.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Release Audio focus
        try {
            AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            // Abandons the request made in onCreate, using the same listener.
            audioManager.abandonAudioFocus(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }



        Log.i("SERVICE", "Service stop");
        super.onDestroy();
    }

    /**
     * Leaves the foreground only when neither player is playing; a null player counts as not
     * playing.
     */
    public void removeNotification() {
        if (relaxingMediaPlayerMelodies == null || (relaxingMediaPlayerMelodies != null && !relaxingMediaPlayerMelodies.isPlaying())) {
            if (relaxingMediaPlayerMusic == null || (relaxingMediaPlayerMusic != null && !relaxingMediaPlayerMusic.isPlaying())) {
                stopMediaPlayerInForeground();
            }
        }
    }





    public interface UpdateTimerCallback {
        public void timeUpdate();
    }

    /**
     * Sends the event through the most recently bound activity and falls back to the
     * DetailsMelodiesActivity context; with neither bound, no event is sent.
     */
    public void triggerFirebaseAnalytics(RelaxingMediaPlayer relaxingMediaPlayer, String action) {

        if (activeActivityContext != null) {
            new Analytics(activeActivityContext).sendAnalysis(relaxingMediaPlayer.getWallpaperId(), relaxingMediaPlayer.getSoundName(), action);
        } else if (activeMusicActivityContext != null) {
            new Analytics(activeMusicActivityContext).sendAnalysis(relaxingMediaPlayer.getWallpaperId(), relaxingMediaPlayer.getSoundName(), action);
        }
    }
}
