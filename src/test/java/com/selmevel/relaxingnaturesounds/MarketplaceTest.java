/*
 * setUp copies one image and two WAV files from the app resources into a temp directory served by
 * FileServer, routes the file host to it, and writes a JSON file with Categories and Wallpapers
 * whose path goes in the "firestore.data" system property. cat and wp build single entries in
 * single quotes, and write rebuilds the whole file, turning those quotes into double quotes.
 * openMarketplace also installs a ShadowMediaPlayer provider that records each played source and
 * fails the missing one. The row helpers select a tab, find its page fragment by the ViewPager tag
 * and read views from bound rows.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.ui.marketplace.adapter.OnlineRecyclerViewAdapter.MusicExoPlayer;
import com.selmevel.relaxingnaturesounds.ui.marketplace.adapter.OnlineRecyclerViewAdapter.SoundExoPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.*;

import standins.*;

/** The marketplace and its downloads over the Firestore and file server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketplaceTest {
    /**
     * Base of every wallpaperUrl and soundUrl; the path after it is a file name in the served
     * directory.
     */
    private static final String F = "https://files.example/";
    /**
     * Short names for the row views the assertions read.
     */
    private static final int NAME = R.id.textView_online_name, STATUS = R.id.textView_online_status,
            PREVIEW = R.id.imageView_online_preview, DOWNLOAD = R.id.imageView_online_download;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The status text a row shows once its download has finished.
     */
    private final String done = app.getString(R.string.downloaded);
    /**
     * Last data source the player was given, set by the provider in openMarketplace.
     */
    private DataSource played;
    private FileServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        // Only the file names are kept, so the served paths are flat; missing.wav is never copied
        // and cannot be served.
        Path dir = Files.createTempDirectory("files");
        for (String f : new String[]{"drawable-nodpi/img_rain.png", "raw/rain.wav", "raw/waves.wav"}) {
            Files.copy(Paths.get("src/main/res", f), dir.resolve(Paths.get(f).getFileName()));
        }
        server = new FileServer(dir.toFile());
        Routes.route("files.example", server.getPort());
        data = File.createTempFile("firestore", ".json");
        // Cleared again in tearDown, so each test reads only its own file.
        System.setProperty("firestore.data", data.getPath());
        // c1 Rain (position 2) and c2 Forest (position 1) are enabled; c3 is disabled, and c4 is
        // enabled but the replace moves it to another package.
        write("'c1':" + cat(true, 2, "Rain") + ",'c2':" + cat(true, 1, "Forest") + ",'c3':" + cat(false, 0, "Off")
                + ",'c4':" + cat(true, 0, "Other").replace("selmevel.lofi", "other"));
    }

    @After
    public void tearDown() {
        // The players are static, so they are stopped here to keep sound from carrying into the
        // next test.
        SoundExoPlayer.stop();
        MusicExoPlayer.stop();
        server.stop();
        Routes.unroute("files.example");
        System.clearProperty("firestore.data");
    }

    /**
     * Written with single quotes, which write turns into double quotes; on becomes status and pos
     * becomes position.
     */
    private static String cat(boolean on, int pos, String name) {
        return "{'package':'com.selmevel.lofi','status':" + on + ",'position':" + pos + ",'name':'" + name + "'}";
    }

    private static String wp(String cat, int pos, String name, String snd) {
        return "{'categoryId':'" + cat + "','position':" + pos + ",'name':'" + name + "','wallpaperUrl':'" + F
                + "img_rain.png','soundUrl':'" + F + snd + "'}";
    }

    private void write(String categories) throws Exception {
        // In c2, w1 Brook (position 2) and w2 Birds (position 1) share rain.wav, so that tab lists
        // Birds first; w3 Storm in c1 uses missing.wav; w4 Piano uses waves.wav under a category
        // id that no Categories entry has.
        String wallpapers = "'w1':" + wp("c2", 2, "Brook", "rain.wav") + ",'w2':" + wp("c2", 1, "Birds", "rain.wav")
                + ",'w3':" + wp("c1", 1, "Storm", "missing.wav") + ",'w4':" + wp("hWXo5jki8ZhAojjFORzg", 1, "Piano", "waves.wav");
        // The quote swap runs once over the whole text, so no name may contain a quote.
        Files.write(data.toPath(), ("{'Categories':{" + categories + "},'Wallpapers':{" + wallpapers + "}}").replace('\'', '"').getBytes());
    }

    private MainActivity openMarketplace() {
        MainActivity a = LaunchTest.launch(LaunchTest.launcherIntent());
        // Every source gets a 10000 ms clip; missing.wav additionally gets an error scheduled 1 ms
        // in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            MediaInfo clip = new MediaInfo(10000, 0);
            if (source.equals(DataSource.toDataSource(F + "missing.wav"))) {
                clip.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return clip;
        });
        a.findViewById(R.id.imageView_home_marketplace).performClick();
        // Tabs appear only once the category query has returned.
        TestSupport.waitUntil(() -> tabs(a) != null && tabs(a).getTabCount() > 0);
        return a;
    }

    private static TabLayout tabs(MainActivity a) {
        return a.findViewById(R.id.tabLayout_categoriesViewPager_categoryTabs);
    }

    private static RecyclerView list(MainActivity a, int tab) {
        tabs(a).getTabAt(tab).select();
        Fragment root = a.getSupportFragmentManager().findFragmentById(R.id.container_fragments);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; each
        // page's view is the RecyclerView itself.
        RecyclerView rv = (RecyclerView) root.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewPager_categoriesViewPager_categoryPager + ":" + tab).getView();
        // Waits until the page has rows.
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    private static View row(RecyclerView rv, int i, int id) {
        TestSupport.idle(10);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private static String text(RecyclerView rv, int i, int id) {
        return ((TextView) row(rv, i, id)).getText().toString();
    }

    private Cursor query(Uri uri, String column, String value) {
        // One placeholder in the selection, bound to value.
        return app.getContentResolver().query(uri, null, column + "=?", new String[]{value}, null);
    }

    @Test
    public void tabsAreMusicThenEnabledOnesByPositionCachedAndTouchUpdateTogglesSwipes() throws Exception {
        MainActivity a = openMarketplace();
        // Leaving and then emptying the categories file before returning shows whether the tabs
        // come from the first load.
        a.onBackPressed();
        write("");
        a.findViewById(R.id.imageView_home_marketplace).performClick();
        TestSupport.idle(100);
        String titles = "";
        for (int i = 0; i < tabs(a).getTabCount(); i++) {
            titles += tabs(a).getTabAt(i).getText() + " ";
        }
        // Music comes first, then Forest (1) and Rain (2) by position; c3, being off, and c4, from
        // another package, are left out.
        assertEquals("Music Forest Rain ", titles);
        View pager = a.findViewById(R.id.viewPager_categoriesViewPager_categoryPager);
        for (boolean type : new boolean[]{false, true}) {
            // The flag in "touchUpdate" decides whether the pager takes touches: onTouchEvent must
            // return false after false and true after true.
            LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("touchUpdate").putExtra("type", type));
            TestSupport.idle(10);
            assertEquals(type, pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        }
    }

    @Test
    public void failedOrEmptyQueryShowsNoConnectionAndTappingRetries() throws Exception {
        // "{" is not valid JSON, so the first query fails.
        Files.write(data.toPath(), "{".getBytes());
        MainActivity a = LaunchTest.launch(new Intent(app, MainActivity.class).setAction("com.selmevel.relaxingnaturesounds.MARKETPLACE"));
        View text = a.findViewById(R.id.textView_categoriesViewPager_noInternetConnection);
        View spinner = a.findViewById(R.id.spinKitView_categoriesViewPager_loading);
        TestSupport.waitUntil(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(a.findViewById(R.id.swipeRefresh_categoriesViewPager_reload).isEnabled());
        // An empty Categories object also leads to the no-connection text.
        write("");
        text.performClick();
        TestSupport.waitUntil(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        // With one category the tap shows the spinner at once; the result is Music plus Forest,
        // two tabs.
        write("'c2':" + cat(true, 1, "Forest"));
        text.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TestSupport.waitUntil(() -> tabs(a).getTabCount() == 2);
        assertEquals(View.GONE, spinner.getVisibility());

        // A query that fails after its screen was left.
        com.selmevel.relaxingnaturesounds.base.MyApplication.categories.clear();
        Files.write(data.toPath(), "{".getBytes());
        a.findViewById(R.id.imageView_home_marketplace).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        TestSupport.idle(100);
    }

    @Test
    public void soundTabPreviewsAndDownloadsIntoTheDatabase() throws Exception {
        MainActivity a = openMarketplace();
        RecyclerView rv = list(a, 1);
        // Tab 1 is Forest (c2) with its two wallpapers ordered by position.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Birds", text(rv, 0, NAME));
        assertEquals("Brook", text(rv, 1, NAME));
        // Waits until the downloaded image has been decoded into the row's picture.
        TestSupport.waitUntil(() -> ((ImageView) row(rv, 0, R.id.imageView_online_picture)).getDrawable().getIntrinsicWidth() == 64);

        // A preview plays the row's soundUrl through SoundExoPlayer and selects the button; a
        // second tap stops and unselects it.
        row(rv, 0, PREVIEW).performClick();
        assertTrue(SoundExoPlayer.isPlaying && row(rv, 0, PREVIEW).isSelected());
        assertEquals(DataSource.toDataSource(F + "rain.wav"), played);
        row(rv, 0, PREVIEW).performClick();
        assertFalse(SoundExoPlayer.isPlaying || row(rv, 0, PREVIEW).isSelected());
        // Played a third time and left to run, the clip ends and the button unselects by itself.
        row(rv, 0, PREVIEW).performClick();
        TestSupport.idle(10000);
        assertFalse(SoundExoPlayer.isPlaying || row(rv, 0, PREVIEW).isSelected());

        // Measuring and laying out by hand rebinds row 0 at once, so the status and button are
        // read as they are at tap time, before the download thread reports.
        row(rv, 0, DOWNLOAD).performClick();
        // The next layout pass, before the download thread is heard.
        rv.measure(View.MeasureSpec.EXACTLY | rv.getWidth(), View.MeasureSpec.EXACTLY | rv.getHeight());
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View shown = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("0%", ((TextView) shown.findViewById(STATUS)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(DOWNLOAD).getVisibility());
        TestSupport.waitUntil(() -> text(rv, 0, STATUS).equals(done));
        // The stored wallpaper row holds local file paths for the downloaded image and sound, and
        // the category row is stored as well.
        try (Cursor w = query(UriHelper.WALLPAPER_URI, "wallpaperId", "w2"); Cursor c = query(UriHelper.CATEGORY_URI, "categoryId", "c2")) {
            assertTrue(new File(w.getString(w.getColumnIndex("wallpaperUrl"))).length() > 0);
            assertEquals(8044, new File(w.getString(w.getColumnIndex("soundUrl"))).length());
            assertEquals("Forest", c.getString(c.getColumnIndex("name")));
        }

        // Leaving the marketplace stops a running preview.
        row(rv, 1, PREVIEW).performClick();
        a.onBackPressed();
        TestSupport.idle(10);
        assertFalse(SoundExoPlayer.isPlaying);
        a.findViewById(R.id.imageView_home_marketplace).performClick();
        TestSupport.idle(100);
        // After reopening, the row still shows the downloaded status.
        assertEquals(done, text(list(a, 1), 0, STATUS));
    }

    @Test
    public void failedPreviewShowsStoppedAndFailedDownloadWritesNothingAndOffersDownloadAgain() {
        // Tab 2 is Rain (c1), whose only wallpaper, w3, points at missing.wav.
        RecyclerView rv = list(openMarketplace(), 2);
        // The scheduled error ends the preview and clears the selection.
        row(rv, 0, PREVIEW).performClick();
        TestSupport.idle(10);
        assertFalse(SoundExoPlayer.isPlaying || row(rv, 0, PREVIEW).isSelected());
        row(rv, 0, DOWNLOAD).performClick();
        // A failed download brings back the download button with an empty status and writes no
        // wallpaper row.
        TestSupport.waitUntil(() -> row(rv, 0, DOWNLOAD).getVisibility() == View.VISIBLE);
        assertEquals("", text(rv, 0, STATUS));
        try (Cursor w = query(UriHelper.WALLPAPER_URI, "wallpaperId", "w3")) {
            assertEquals(0, w.getCount());
        }
    }

    @Test
    public void downloadedMusicShowsInTheAddMusicPanel() {
        // Previews on the Music tab use MusicExoPlayer and leave SoundExoPlayer idle.
        RecyclerView rv = list(openMarketplace(), 0);
        row(rv, 0, PREVIEW).performClick();
        assertTrue(MusicExoPlayer.isPlaying && !SoundExoPlayer.isPlaying && row(rv, 0, PREVIEW).isSelected());
        row(rv, 0, DOWNLOAD).performClick();
        TestSupport.waitUntil(() -> text(rv, 0, STATUS).equals(done));

        // Opens the details screen for the first default wallpaper, passed as JSON under
        // MY_EXTRA_SOUND_OBJECT.
        Intent details = new Intent(app, DetailsMelodiesActivity.class).putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT,
                new Gson().toJson(Config.getInstance(app).getDefaultWallpapers().get(0)));
        DetailsMelodiesActivity d = Robolectric.buildActivity(DetailsMelodiesActivity.class, details).setup().get();
        d.findViewById(R.id.frameLayout_detailsMelodies_selectMusic).performClick();
        TestSupport.idle(100);
        RecyclerView panel = d.findViewById(R.id.recyclerView_addMusic_list);
        // The downloaded music is added as the last item of the add-music panel.
        assertEquals("Piano", text(panel, panel.getAdapter().getItemCount() - 1, R.id.textView_music_name));
    }
}
