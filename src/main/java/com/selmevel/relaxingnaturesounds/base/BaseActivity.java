/*
 * Base for every screen that talks to MediaPlayerService: onCreate starts the service, binds to
 * it, then hands over to the subclass's onCreateUI. The service reference arrives later, in
 * onServiceConnected, so getMediaPlayerService returns null until then and again after a
 * disconnect. onResume passes the resumed activity to the binder again, and onDestroy unbinds.
 * Subclasses supply the callbacks the service uses and the ad hooks.
 */
package com.selmevel.relaxingnaturesounds.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;

/**
 * A screen bound to MediaPlayerService. The service calls back through updateUI and
 * updateTimerIfRunning.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * service_type codes for performMediaFunctions: play or pause the given sound on the melodies
     * player.
     */
    public static final int ADD_TO_MUSIC_LIST = 900;
    public static final int REMOVE_FROM_MUSIC_LIST = 1000;

    private MediaPlayerService mediaPlayerService;
    private MediaPlayerService.LocalBinder binder;

    /**
     * Keeps the binder as well as the service so that onResume can hand this activity to it again.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (MediaPlayerService.LocalBinder) service;
            mediaPlayerService = binder.getService(BaseActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            mediaPlayerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MediaPlayerService.class);
        // Starting before binding keeps the service running after this screen unbinds in
        // onDestroy.
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // The connection callback cannot arrive while onCreate runs on the main thread, so the
        // service is still null inside onCreateUI.
        onCreateUI(savedInstanceState);
    }

    /**
     * The screen in front is the one the service updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (binder != null) {
            binder.getService(this);
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    public abstract void onCreateUI(Bundle savedInstanceState);

    public abstract void updateUI(String soundName, boolean isPlaying, int soundVolume);

    public abstract void updateTimerIfRunning(long secondsLeft, boolean isRunning);

    public abstract void showAds();

    public abstract void removeAds();
}
