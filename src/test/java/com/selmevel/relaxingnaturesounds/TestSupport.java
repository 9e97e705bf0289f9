/*
 * Helpers that let Robolectric tests do the host's part. startService clears the static state that
 * outlives a test and registers a fresh MediaPlayerService for binding, so tests call it before
 * building any screen that binds. idle underlies the time helpers: it sleeps briefly on the real
 * clock so worker threads can progress, then advances the paused main looper by the requested
 * time. waitUntil and drawFrames repeat idle in small steps, between condition checks or between
 * drawn frames.
 */
package com.selmevel.relaxingnaturesounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.selmevel.relaxingnaturesounds.base.MyApplication;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.MusicObservable;
import com.selmevel.relaxingnaturesounds.observers.PlayingIdObservable;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.service.mediaplayer.RelaxingMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the host's part: starts the service that screens bind, resets process-wide state, waits. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Every data source plays as a 10 s sound; resets what one test leaves in statics. */
    public static MediaPlayerService startService() {
        // Gives every data source a duration of 10,000 ms and no preparation delay, so players
        // prepare without real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(10000, 0));
        // New players replace the static ones, so playback state left by an earlier test cannot
        // leak into the next.
        MediaPlayerService.relaxingMediaPlayerMelodies = new RelaxingMediaPlayer(MediaPlayerService.PLAYER_TYPE.MELODIES);
        MediaPlayerService.relaxingMediaPlayerMusic = new RelaxingMediaPlayer(MediaPlayerService.PLAYER_TYPE.MUSIC);
        MediaPlayerService.isTimerRunning = false;
        MediaPlayerService.intentAction = "";
        MyApplication.categories.clear();
        // Glide keeps a process-wide instance; tearing it down keeps one test's instance away from
        // the next test's application.
        Glide.tearDown();
        // Observers registered by screens in earlier tests are dropped, so those screens are no
        // longer notified.
        CategoryIdObservable.getInstance().deleteObservers();
        PlayingIdObservable.getInstance().deleteObservers();
        MusicObservable.getInstance().deleteObservers();
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Any bindService call for this component receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /** Lets background threads and the main looper run until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // Runs at most 1000 steps of idle(10), about ten seconds of both real and looper time, and
        // stops as soon as the condition holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        // Checks once more after the loop, so a condition met on the last step still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** View animations and the drawer move only as the window is drawn: draw frames, as the host would. */
    public static void drawFrames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // One offscreen bitmap the size of the decor view is reused for every frame; a view with
        // zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // View.draw hands the attach info's drawing time to animations, so each frame stamps it
        // with the current uptime first.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        // Draws one frame per 16 ms step; for example, 100 ms gives frames at 0, 16, 32, 48, 64,
        // 80 and 96, seven in all.
        for (long t = 0; t < millis; t += 16) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            idle(16);
        }
    }

    public static void idle(long millis) {
        try {
            // The real sleep is a fixed 10 ms whatever millis is, giving worker threads a chance
            // to run; only the looper advance below uses millis.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Advances the paused main looper's clock, running every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
