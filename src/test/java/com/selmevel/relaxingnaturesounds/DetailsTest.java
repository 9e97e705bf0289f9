/*
 * Robolectric tests that open the sound details screen with a sound serialized as JSON in the
 * launch intent, and drive its controls. Playback is checked through the static players on
 * MediaPlayerService, and timer and volume state through TimePrefs and VolumePref. WallpaperHost
 * replaces WallpaperManager so that setting a wallpaper records the bitmap. Several tests start
 * from the home screen through LaunchTest, pause it while details is in front, and resume it to
 * check that both screens show the same state.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.fragment.addmusic.AddMusicFragment;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.utils.TimePrefs;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The details screen of a sound, opened the way a home tile opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DetailsTest.WallpaperHost.class)
public class DetailsTest {

    /** The device's wallpaper service (Robolectric's own shadow fails to load on SDK 35). */
    @Implements(WallpaperManager.class)
    public static class WallpaperHost {
        /**
         * The bitmap from the last setBitmap call, static so a test can read it. A test sets it to
         * null before it triggers a new call.
         */
        static Bitmap wallpaper;

        /**
         * An empty constructor, so creating a WallpaperManager touches no system service.
         */
        @Implementation
        protected void __constructor__(IWallpaperManager service, Context context, Handler handler) {
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    /**
     * setup() takes the activity through create, start and resume to a visible screen before the
     * test touches it.
     */
    private static DetailsMelodiesActivity open(Intent intent) {
        DetailsMelodiesActivity details = Robolectric.buildActivity(DetailsMelodiesActivity.class, intent).setup().get();
        TestSupport.idle(10);
        return details;
    }

    /** The bundled sound "Rain" as its tile hands it over. */
    private static Intent rainIntent() {
        // The first bundled default is the sound the tests call Rain. Later assertions use its
        // ids, wallpaper "Home_0" in category "Home".
        SoundsItem rain = com.selmevel.relaxingnaturesounds.Config.getInstance(RuntimeEnvironment.getApplication()).getDefaultWallpapers().get(0);
        return new Intent(RuntimeEnvironment.getApplication(), DetailsMelodiesActivity.class)
                .putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT, new Gson().toJson(rain));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tileOpensDetailsWhosePlayButtonTogglesTheSoundAndBackReturnsItsState() {
        // A volume of 40 is saved before launch, so the slider shows 40 instead of the default 50,
        // and the player is expected to start at 40.
        VolumePref.getInstance(RuntimeEnvironment.getApplication()).saveSoundVolume("Home_0", "Home", 40);
        ActivityController<MainActivity> home = LaunchTest.launchController(LaunchTest.launcherIntent());
        RecyclerView grid = home.get().findViewById(R.id.recyclerView_home_sounds);
        grid.getChildAt(0).findViewById(R.id.imageView_sound_details).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        // A request code started from a fragment carries extra bits in its upper half, so only the
        // low 16 bits are compared with the code home used.
        assertEquals(MainActivity.HOME_REQUEST_CODE, started.requestCode & 0xffff);
        // Home is paused by hand to match the lifecycle it would have while details is in front.
        home.pause();

        DetailsMelodiesActivity details = open(started.intent);
        assertEquals("Rain", text(details, R.id.text_detailsMelodies_title));
        assertEquals(40, ((SeekBar) details.findViewById(R.id.seekbar_detailsMelodies_volume)).getProgress());
        View play = details.findViewById(R.id.imageView_detailsMelodies_play);
        play.performClick();
        TestSupport.idle(10);
        assertEquals("Rain", MediaPlayerService.relaxingMediaPlayerMelodies.getSoundName());
        assertTrue(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        assertEquals(40, MediaPlayerService.relaxingMediaPlayerMelodies.getVolume());
        assertTrue(play.isSelected());
        // The second click pauses, and the third one below plays again, so Rain is playing when
        // back is pressed.
        play.performClick();
        TestSupport.idle(10);
        assertFalse(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        play.performClick();
        TestSupport.idle(10);

        details.findViewById(R.id.imageView_detailsMelodies_back).performClick();
        assertTrue(details.isFinishing());
        home.resume();
        // Delivers the details screen's result intent to home, as the framework would on return,
        // so home can refresh the tile.
        shadowOf(home.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        TestSupport.idle(10);
        // Tile 0 is Rain, and selected marks it as playing.
        assertTrue(grid.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    @Test
    public void soundWithoutAPictureOpensPlaysAndSetsNoWallpaper() {
        TestSupport.startService();
        SoundsItem rain = new Gson().fromJson(rainIntent().getStringExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT), SoundsItem.class);
        // With no picture URL, the test checks that playing still works and that tapping the
        // set-wallpaper control finishes without an exception.
        rain.setWallpaperUrl(null);
        DetailsMelodiesActivity details = open(rainIntent().putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT, new Gson().toJson(rain)));
        details.findViewById(R.id.imageView_detailsMelodies_play).performClick();
        TestSupport.idle(10);
        assertTrue(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        details.findViewById(R.id.layout_detailsMelodies_setWallpaper).performClick();
    }

    @Test
    public void volumeSliderChangesThePlayingSoundAndIsSavedPerSound() {
        TestSupport.startService();
        DetailsMelodiesActivity details = open(rainIntent());
        details.findViewById(R.id.imageView_detailsMelodies_play).performClick();
        TestSupport.idle(10);
        ((SeekBar) details.findViewById(R.id.seekbar_detailsMelodies_volume)).setProgress(70);
        assertEquals(70, MediaPlayerService.relaxingMediaPlayerMelodies.getVolume());
        assertEquals(70, VolumePref.getInstance(details).getSoundVolume("Home_0", "Home"));
        // Home_1 was never saved, so it reads as the default 50.
        assertEquals(50, VolumePref.getInstance(details).getSoundVolume("Home_1", "Home"));
    }

    @Test
    public void timerCountsDownOnBothScreensStopsAndOnExpiryStopsPlayback() throws Exception {
        ActivityController<MainActivity> home = LaunchTest.launchController(LaunchTest.launcherIntent());
        home.pause();
        DetailsMelodiesActivity details = open(rainIntent());
        // The panels cannot be re-created on a turn: the screen keeps portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                details.getPackageManager().getActivityInfo(details.getComponentName(), 0).screenOrientation);
        details.findViewById(R.id.imageView_detailsMelodies_play).performClick();
        details.findViewById(R.id.frameLayout_detailsMelodies_setTimer).performClick();
        TestSupport.idle(10);
        ((SeekBar) details.findViewById(R.id.seekBar_setTimer_minutes)).setProgress(2);
        assertEquals(120, TimePrefs.getInstance(details).getTime());
        details.findViewById(R.id.textView_setTimer_start).performClick();
        TestSupport.drawFrames(details, 600);
        assertTrue(MediaPlayerService.isTimerRunning);
        assertEquals(View.VISIBLE, details.findViewById(R.id.text_detailsMelodies_stop).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.text_detailsMelodies_play).getVisibility());
        // 119 seconds left is shown as 119 % 3600 / 60 = 1 min and 119 % 60 = 59 sec.
        assertEquals("Timer will stop in 1 min 59 sec", text(details, R.id.text_detailsMelodies_timeLeft));

        home.resume();
        TestSupport.idle(1000);
        // Home shows the timer in m:ss, so 118 seconds becomes "1:58".
        assertEquals("1:58", text(home.get(), R.id.text_home_time));
        details.findViewById(R.id.text_detailsMelodies_stop).performClick();
        assertFalse(MediaPlayerService.isTimerRunning);
        assertEquals("Click to Start Timer", text(details, R.id.text_detailsMelodies_timeLeft));

        // A 3-second duration is saved, and the play label starts the timer again, so idling 4
        // seconds runs past expiry.
        TimePrefs.getInstance(details).saveTime(3);
        details.findViewById(R.id.text_detailsMelodies_play).performClick();
        TestSupport.idle(4000);
        assertFalse(MediaPlayerService.isTimerRunning);
        assertNull(MediaPlayerService.relaxingMediaPlayerMelodies.getSoundName());
        assertEquals(180, TimePrefs.getInstance(details).getTime());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void addMusicPanelPlaysDownloadedMusicBesideTheMelody() throws Exception {
        TestSupport.startService();
        File sound = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "calm.wav");
        // A bundled sound is copied to external storage to stand as a downloaded music file.
        Files.copy(Paths.get("src/main/res/raw/rain.wav"), sound.toPath());
        ContentValues values = new ContentValues();
        // Keys are "table.column", so one insert fills both the category row and the wallpaper
        // row.
        values.put("category.categoryId", "hWXo5jki8ZhAojjFORzg");
        values.put("category.name", "Music");
        values.put("wallpaper.wallpaperId", "calm");
        values.put("wallpaper.categoryId", "hWXo5jki8ZhAojjFORzg");
        values.put("wallpaper.name", "Calm");
        values.put("wallpaper.soundUrl", sound.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(UriHelper.WALLPAPER_URI, values);

        DetailsMelodiesActivity details = open(rainIntent());
        details.findViewById(R.id.imageView_detailsMelodies_play).performClick();
        details.findViewById(R.id.frameLayout_detailsMelodies_selectMusic).performClick();
        TestSupport.idle(10);
        RecyclerView list = details.findViewById(R.id.recyclerView_addMusic_list);
        // The music panel lists only the one music download inserted above.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Calm", ((TextView) row.findViewById(R.id.textView_music_name)).getText().toString());
        // A tap on a row starts the music player, and the melodies player keeps playing beside it.
        row.performClick();
        assertEquals("Calm", MediaPlayerService.relaxingMediaPlayerMusic.getSoundName());
        assertTrue(MediaPlayerService.relaxingMediaPlayerMusic.isPlaying());
        assertTrue(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying());
        ((SeekBar) list.getChildAt(0).findViewById(R.id.seekBar_music_volume)).setProgress(20);
        assertEquals(20, MediaPlayerService.relaxingMediaPlayerMusic.getVolume());
        assertEquals(20, VolumePref.getInstance(details).getMusicVolume("calm", "hWXo5jki8ZhAojjFORzg"));
        // A second tap on the same row pauses the music.
        list.getChildAt(0).performClick();
        assertFalse(MediaPlayerService.relaxingMediaPlayerMusic.isPlaying());

        // The down arrow removes the panel fragment from its container.
        details.findViewById(R.id.imageView_addMusic_down).performClick();
        TestSupport.idle(10);
        assertNull(details.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container));
    }

    @Test
    public void idleControlsFadeAndThePictureBecomesTheWallpaper() {
        TestSupport.startService();
        DetailsMelodiesActivity details = open(rainIntent());
        View wallpaperButton = details.findViewById(R.id.layout_detailsMelodies_setWallpaper);
        // After 6.5 seconds without touch the wallpaper control is still gone. By 8 seconds the
        // control panel has hidden and the wallpaper control has appeared.
        TestSupport.drawFrames(details, 6500);
        assertEquals(View.GONE, wallpaperButton.getVisibility());
        TestSupport.drawFrames(details, 1500);
        assertEquals(View.VISIBLE, wallpaperButton.getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.detailScreenFrameLayout).getVisibility());

        WallpaperHost.wallpaper = null;
        wallpaperButton.performClick();
        // The image reached setBitmap through the shadow, and a toast named the sound.
        assertEquals(64, WallpaperHost.wallpaper.getWidth());
        assertEquals("Rain applied to your home screen", ShadowToast.getTextOfLatestToast());

        // A touch on the background brings the controls back and hides the wallpaper control
        // again.
        long now = SystemClock.uptimeMillis();
        details.findViewById(R.id.imageView_detailsMelodies_background)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, details.findViewById(R.id.detailScreenFrameLayout).getVisibility());
        assertEquals(View.GONE, wallpaperButton.getVisibility());
    }
}
