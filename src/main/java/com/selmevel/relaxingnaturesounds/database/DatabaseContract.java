/*
 * Names the SQLite database, its two tables, the content-provider authority and the column names
 * of each table. DatabaseHelper builds its queries and ContentValues keys from these constants,
 * and UriHelper builds its URIs and matcher paths from them.
 */
package com.selmevel.relaxingnaturesounds.database;

import com.selmevel.relaxingnaturesounds.BuildConfig;

public final class DatabaseContract {

    /**
     * Taken from BuildConfig, so the database file name ("lofi" here) follows the build flavour.
     */
    public static final String DB_NAME = BuildConfig.DATABASE_NAME;
    public static final String TABLE_CATEGORY = "category";
    public static final String TABLE_WALLPAPER = "wallpaper";
    /**
     * UriHelper puts this into every URI it builds and registers it with its UriMatcher, so URIs
     * with any other authority do not match.
     */
    public static final String CONTENT_AUTHORITY = "com.selmevel.lofi";

    private DatabaseContract() {
    }

    /**
     * Wallpaper table columns; DatabaseHelper also reads these after a "wallpaper." prefix in flat
     * joined ContentValues keys.
     */
    public static class WallpaperEntry {
        public static String wallpaperId = "wallpaperId";
        public static String categoryId = "categoryId";
        public static String name = "name";
        public static String description = "description";
        public static String wallpaperUrl = "wallpaperUrl";
        public static String wallpaperUrlhdpi = "wallpaperUrlhdpi";
        public static String wallpaperUrlxhdpi = "wallpaperUrlxhdpi";
        public static String wallpaperUrlxxhdpi = "wallpaperUrlxxhdpi";
        public static String wallpaperUrlxxxhdpi = "wallpaperUrlxxxhdpi";
        public static String created = "created";
        public static String updated = "updated";
        public static String position = "position";
        public static String type = "type";
        public static String price = "price";
        public static String packageName = "packageName";
        public static String soundUrl = "soundUrl";
        public static String isFav = "isFav";
        public static String numberOfDownloads = "numberOfDownloads";
        public static String downloadingPercentage = "downloadingPercentage";
        public static String isBuffering = "isBuffering";
    }

    /**
     * Category table columns; categoryId is the key wallpapers point to, and the one
     * DatabaseHelper filters on when it looks up, deletes or drops a category.
     */
    public static class CategoriesEntry {
        public static String categoryId = "categoryId";
        public static String name = "name";
        public static String description = "description";
        public static String created = "created";
        public static String updated = "updated";
        public static String position = "position";
    }
}
