/*
 * Robolectric tests over the real content provider and database. Downloads are inserted through
 * the provider with joined "table.column" keys, and the files they point to are copied into
 * external storage. The downloads and favourites screens are then opened through MainActivity with
 * an action string. Further tests call the provider directly for query, update, delete and raw
 * SQL. The last test builds an old-version database file and checks that opening it through
 * DatabaseProvider upgrades the version and keeps the rows.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.selmevel.relaxingnaturesounds.database.DatabaseProvider;
import com.selmevel.relaxingnaturesounds.database.SQLQueries;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloads and favourites screens over the real provider and database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
    /**
     * Prefix for the intent actions that choose which screen MainActivity shows, such as DOWNLOADS
     * or FAVORITE.
     */
    private static final String ACTION = "com.selmevel.relaxingnaturesounds.";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A file stored as a download stores it. */
    private static String stored(String res) throws Exception {
        // REPLACE_EXISTING lets each download copy the same resource again without failing. The
        // absolute path returned is also what the player later reports as its raw id.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File file = new File(dir, new File(res).getName());
        Files.copy(new File("src/main/res/" + res).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getAbsolutePath();
    }

    /** Writes a download's rows the way DownloadUtils does: joined keys, category c-<name>. */
    private void download(String category, String id, String name, int position) throws Exception {
        // Each download gets category "c-<name>", so sounds that share a category name share one
        // category row.
        ContentValues v = new ContentValues();
        v.put("category.categoryId", "c-" + category);
        v.put("category.name", category);
        v.put("wallpaper.categoryId", "c-" + category);
        v.put("wallpaper.wallpaperId", id);
        v.put("wallpaper.name", name);
        v.put("wallpaper.position", position);
        v.put("wallpaper.wallpaperUrl", stored("drawable-nodpi/img_rain.png"));
        v.put("wallpaper.soundUrl", stored("raw/rain.wav"));
        v.put("wallpaper.isFav", false);
        resolver.insert(UriHelper.WALLPAPER_URI, v);
    }

    /**
     * Rain and Storm share category Nature, at positions 1 and 2.
     */
    private void downloadTwo() throws Exception {
        download("Nature", "w1", "Rain", 1);
        download("Nature", "w2", "Storm", 2);
    }

    private static RecyclerView grid(MainActivity activity) {
        // Pending work gets time to run before the grid is looked up, so its adapter reflects the
        // database.
        TestSupport.idle(100);
        return activity.findViewById(R.id.recyclerView_home_sounds);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void downloadsListsStoredSoundsThatPlayAndOpenDetails() throws Exception {
        downloadTwo();
        // A Music download is added as well, and the downloads grid is expected to list only the
        // two Nature sounds.
        download("Music", "m1", "Piano", 0);
        MainActivity activity = LaunchTest.launch(new Intent(ACTION + "DOWNLOADS"));
        RecyclerView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Storm is the second tile, after Rain, matching their positions 2 and 1.
        assertEquals("Storm", text(grid.getChildAt(1).findViewById(R.id.textView_sound_name)));
        // A new target on the image view reads the Glide request already attached to that view, so
        // the test can wait for the stored picture to finish loading.
        Request picture = new DrawableImageViewTarget(grid.getChildAt(0).findViewById(R.id.imageView_sound_picture)).getRequest();
        TestSupport.waitUntil(picture::isComplete); // the stored picture loaded

        grid.getChildAt(0).performClick();
        var player = MediaPlayerService.relaxingMediaPlayerMelodies;
        assertTrue(player.isPlaying());
        // The player holds the stored file's path, not a bundled raw resource.
        assertEquals(stored("raw/rain.wav"), player.getRawId());
        // The foreground notification carries the sound's picture as its large icon.
        assertNotNull(shadowOf(activity.getMediaPlayerService()).getLastForegroundNotification().getLargeIcon());
        // The grid is fetched again after playback starts, and the test expects the first tile
        // marked as playing.
        View tile = grid(activity).getChildAt(0);
        assertTrue(tile.findViewById(R.id.imageView_sound_playing).isSelected());

        tile.findViewById(R.id.imageView_sound_details).performClick();
        var started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared, as in DetailsTest.
        assertEquals(MainActivity.HOME_REQUEST_CODE, started.requestCode & 0xffff);
        DetailsMelodiesActivity details = Robolectric.buildActivity(DetailsMelodiesActivity.class, started.intent).setup().get();
        assertEquals("Rain", text(details.findViewById(R.id.text_detailsMelodies_title)));
        assertTrue(details.findViewById(R.id.imageView_detailsMelodies_play).isSelected());
    }

    @Test
    public void favouriteMarkedOnDownloadsIsListedOnFavoritesUntilUnmarked() throws Exception {
        downloadTwo();
        // Downloads are inserted with isFav false, so the favourites screen starts empty.
        assertEquals(0, grid(LaunchTest.launch(new Intent(ACTION + "FAVORITE"))).getAdapter().getItemCount());
        // The star is tapped on the second tile, Storm, on the downloads screen.
        grid(LaunchTest.launch(new Intent(ACTION + "DOWNLOADS"))).getChildAt(1)
                .findViewById(R.id.imageView_sound_favorite).performClick();

        MainActivity favorites = LaunchTest.launch(new Intent(ACTION + "FAVORITE"));
        RecyclerView grid = grid(favorites);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Storm", text(grid.getChildAt(0).findViewById(R.id.textView_sound_name)));
        View star = grid.getChildAt(0).findViewById(R.id.imageView_sound_favorite);
        assertTrue(star.isSelected());
        star.performClick();
        // Tapping the star again on the favourites screen removes Storm from the list.
        assertEquals(0, grid(LaunchTest.launch(new Intent(ACTION + "FAVORITE"))).getAdapter().getItemCount());
    }

    /**
     * Queries the provider with every column, so raw-query tests can pass a whole SQL statement as
     * the selection.
     */
    private Cursor rows(Uri uri, String selection, String... args) {
        return resolver.query(uri, null, selection, args, null);
    }

    @Test
    public void providerRoutesQueriesWritesAndRawQueriesToTheDatabase() throws Exception {
        downloadTwo();
        String[] nature = {"c-Nature"};
        // Two downloads in the same category produced two wallpaper rows and a single category
        // row.
        assertEquals(2, rows(UriHelper.WALLPAPER_URI, "categoryId=?", nature).getCount());
        assertEquals(1, rows(UriHelper.CATEGORY_URI, null).getCount());

        ContentValues name = new ContentValues();
        name.put("name", "Sea");
        assertEquals(1, resolver.update(UriHelper.CATEGORY_URI, name, "categoryId=?", nature));
        // RAW_QUERY_URI runs the selection text as SQL, so the join reports the renamed category
        // "Sea" with its 2 wallpapers.
        Cursor raw = rows(UriHelper.RAW_QUERY_URI, "SELECT category.name, count(*) FROM wallpaper JOIN category USING (categoryId)");
        assertEquals("Sea", raw.getString(0));
        assertEquals(2, raw.getInt(1));

        // Deleting a category that still has wallpapers returns -1. Deleting the first wallpaper
        // keeps the category, and deleting the last one also removes it.
        assertEquals(-1, resolver.delete(UriHelper.CATEGORY_URI, "categoryId=?", nature));
        assertEquals(1, resolver.delete(UriHelper.WALLPAPER_URI, "wallpaperId=?", new String[]{"w1"}));
        assertEquals(1, rows(UriHelper.CATEGORY_URI, null).getCount());
        resolver.delete(UriHelper.WALLPAPER_URI, "wallpaperId=?", new String[]{"w2"});
        assertEquals(0, rows(UriHelper.WALLPAPER_URI, null).getCount());
        assertEquals(0, rows(UriHelper.CATEGORY_URI, null).getCount());
    }

    @Test
    public void databaseOfVersionOneOrTwoOpensUpgradedWithItsRows() {
        // The app's database file is named "lofi"; each loop pass deletes it and writes an old
        // version in its place.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("lofi");
        path.getParentFile().mkdirs();
        for (int version = 1; version <= 2; version++) {
            SQLiteDatabase.deleteDatabase(path);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.execSQL(SQLQueries.CREATE_CATEGORY_TABLE_QUERY);
            // Version 1 tables lack the isFav column, which is made by cutting that clause out of
            // the current create statement.
            db.execSQL(version == 1 ? SQLQueries.CREATE_WALLPAPERS_TABLE_QUERY.replace(", isFav INTEGER DEFAULT 0", "")
                    : SQLQueries.CREATE_WALLPAPERS_TABLE_QUERY);
            db.execSQL("INSERT INTO category (categoryId, name) VALUES ('c1', 'Nature')");
            db.execSQL("INSERT INTO wallpaper (wallpaperId, categoryId, name) VALUES ('w1', 'c1', 'Rain')");
            // Category c2 has no wallpapers, and the upgraded database is expected to drop it.
            db.execSQL("INSERT INTO category (categoryId, name) VALUES ('c2', 'Emptied')");
            if (version == 2) {
                // In version 2 the column exists, but it is set to NULL so the upgrade has to fill
                // it in.
                db.execSQL("UPDATE wallpaper SET isFav = NULL");
            }
            db.setVersion(version);
            db.close();

            // A fresh provider opens the old file, and user_version is then expected to read 3.
            DatabaseProvider provider = new DatabaseProvider();
            assertEquals(3, provider.query(UriHelper.RAW_QUERY_URI, null, "PRAGMA user_version", null, null).getInt(0));
            // In both versions isFav ends up 0, so Rain matches isFav=0. Column index 2 holds its
            // name.
            Cursor wallpapers = provider.query(UriHelper.WALLPAPER_URI, null, "isFav=0", null, null);
            assertEquals(1, wallpapers.getCount());
            assertEquals("Rain", wallpapers.getString(2));
            Cursor categories = provider.query(UriHelper.CATEGORY_URI, null, null, null, null);
            assertEquals("version " + version, 1, categories.getCount());
            assertEquals("Nature", categories.getString(1));
        }
    }
}
