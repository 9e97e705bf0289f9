/*
 * Checks connectivity and performs a marketplace download on a background thread. downloadSound
 * fetches the picture, then the sound, into the app's external files directory under the wallpaper
 * id, inserts one ContentValues carrying both the category and the item with table-prefixed keys,
 * and reports back through DownloadListener. Progress and the final result are posted to the main
 * looper, so listeners may touch views.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract.CategoriesEntry;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract.WallpaperEntry;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Network state, and the marketplace download: the picture and the sound are stored in the app's
 * storage, then the item and its category are written through DatabaseProvider.
 */
public class DownloadUtils {
    private static final String TAG = "DownloadUtils";
    private final Context context;
    /**
     * Posts listener calls onto the main thread from the download thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onProgress(SoundsItem item, int percent);

        void onFinished(SoundsItem item, boolean success);
    }

    public DownloadUtils(Context context) {
        // Keeps the application context, so a running download does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, read here as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs off the main thread; the listener hears on the main thread. Progress counts the sound's
     * bytes, the larger file.
     */
    public void downloadSound(SoundsItem item, Category category, DownloadListener listener) {
        // Each call starts its own thread, so downloads of different items run in parallel.
        new Thread(() -> {
            boolean success = false;
            try {
                File dir = context.getExternalFilesDir(null);
                // The picture is fetched without a listener, so it reports no progress.
                File picture = fetch(item.getWallpaperUrl(), new File(dir, item.getWallpaperId() + ".img"), null, null);
                File sound = fetch(item.getSoundUrl(), new File(dir, item.getWallpaperId() + extension(item.getSoundUrl())), item, listener);
                // Reached only when both files were written; an IOException in either fetch skips
                // the insert and leaves success false.
                context.getContentResolver().insert(UriHelper.WALLPAPER_URI, joinedValues(item, category, picture, sound));
                success = true;
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + item.getName(), e);
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            boolean result = success;
            // Posted on success and after an IOException alike, so the listener can clear its
            // downloading state.
            mainHandler.post(() -> listener.onFinished(item, result));
        }).start();
    }

    private File fetch(String url, File target, SoundsItem item, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Gives -1 when the server sends no length; the total > 0 check then suppresses progress.
        long total = connection.getContentLength();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && total > 0) {
                    // Multiplying in long keeps large files from overflowing; e.g. done 4096 of
                    // total 8192 gives 409600 / 8192 = 50.
                    int percent = (int) (done * 100 / total);
                    // One message per buffer read, each capturing its own percent.
                    mainHandler.post(() -> listener.onProgress(item, percent));
                }
            }
        }
        return target;
    }

    private static String extension(String url) {
        // Only the last path segment is searched, so dots in folder names are ignored; e.g.
        // sounds/rain.ogg gives .ogg and sounds/rain gives an empty string.
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot >= 0 ? last.substring(dot) : "";
    }

    /**
     * Keys joined with their table's name, as DatabaseHelper splits them.
     */
    private static ContentValues joinedValues(SoundsItem item, Category category, File picture, File sound) {
        // Each key is the table name, a dot, then the column, such as TABLE_CATEGORY followed by a
        // dot and the position column.
        String categoryPrefix = DatabaseContract.TABLE_CATEGORY + ".", wallpaperPrefix = DatabaseContract.TABLE_WALLPAPER + ".";
        ContentValues values = new ContentValues();
        values.put(categoryPrefix + CategoriesEntry.categoryId, category.getCategoryId());
        values.put(categoryPrefix + CategoriesEntry.name, category.getName());
        values.put(categoryPrefix + CategoriesEntry.description, category.getDescription());
        values.put(categoryPrefix + CategoriesEntry.created, category.getCreated());
        values.put(categoryPrefix + CategoriesEntry.updated, category.getUpdated());
        values.put(categoryPrefix + CategoriesEntry.position, category.getPosition());
        values.put(wallpaperPrefix + WallpaperEntry.wallpaperId, item.getWallpaperId());
        values.put(wallpaperPrefix + WallpaperEntry.categoryId, category.getCategoryId());
        values.put(wallpaperPrefix + WallpaperEntry.name, item.getName());
        values.put(wallpaperPrefix + WallpaperEntry.description, item.getDescription());
        // Local file paths replace the remote URLs, so stored rows point at the downloaded files.
        values.put(wallpaperPrefix + WallpaperEntry.wallpaperUrl, picture.getAbsolutePath());
        values.put(wallpaperPrefix + WallpaperEntry.soundUrl, sound.getAbsolutePath());
        values.put(wallpaperPrefix + WallpaperEntry.created, item.getCreated());
        values.put(wallpaperPrefix + WallpaperEntry.updated, item.getUpdated());
        values.put(wallpaperPrefix + WallpaperEntry.position, item.getPosition());
        values.put(wallpaperPrefix + WallpaperEntry.type, item.getType());
        values.put(wallpaperPrefix + WallpaperEntry.price, item.getPrice());
        values.put(wallpaperPrefix + WallpaperEntry.packageName, item.getPackageName());
        values.put(wallpaperPrefix + WallpaperEntry.numberOfDownloads, item.getNumberOfDownloads());
        // A new stored row starts with the favourite flag false.
        values.put(wallpaperPrefix + WallpaperEntry.isFav, false);
        return values;
    }
}
