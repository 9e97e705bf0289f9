/*
 * Builds the content URIs "<authority>/<DB_NAME>/wallpaper", "<authority>/<DB_NAME>/category" and
 * "<authority>/<DB_NAME>" from DatabaseContract. It registers the same three paths in one shared
 * UriMatcher, so a URI maps to a code for the wallpaper table, the category table or a raw query.
 */
package com.selmevel.relaxingnaturesounds.database;

import android.content.UriMatcher;
import android.net.Uri;

public final class UriHelper {
    public static final Uri WALLPAPER_URI = new Uri.Builder().scheme("content")
            .authority(DatabaseContract.CONTENT_AUTHORITY)
            .appendPath(DatabaseContract.DB_NAME)
            .appendPath(DatabaseContract.TABLE_WALLPAPER)
            .build();
    public static final Uri CATEGORY_URI = new Uri.Builder().scheme("content")
            .authority(DatabaseContract.CONTENT_AUTHORITY)
            .appendPath(DatabaseContract.DB_NAME)
            .appendPath(DatabaseContract.TABLE_CATEGORY)
            .build();
    public static final Uri RAW_QUERY_URI = new Uri.Builder().scheme("content")
            .authority(DatabaseContract.CONTENT_AUTHORITY)
            .appendPath(DatabaseContract.DB_NAME)
            .build();
    public static final int TABLE_WALLPAPER_CODE = 200;
    public static final int TABLE_CATEGORY_CODE = 300;
    public static final int RAW_QUERY_CODE = 1947;
    /**
     * NO_MATCH is returned for any URI not registered below, including ones with a trailing row
     * id, since no "#" pattern is added.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(DatabaseContract.CONTENT_AUTHORITY, DatabaseContract.DB_NAME + "/"
                + DatabaseContract.TABLE_WALLPAPER, TABLE_WALLPAPER_CODE);
        URI_MATCHER.addURI(DatabaseContract.CONTENT_AUTHORITY, DatabaseContract.DB_NAME + "/"
                + DatabaseContract.TABLE_CATEGORY, TABLE_CATEGORY_CODE);
        URI_MATCHER.addURI(DatabaseContract.CONTENT_AUTHORITY, DatabaseContract.DB_NAME, RAW_QUERY_CODE);
    }

    /**
     * Returns the shared matcher itself; the static block fills it once, before any caller can
     * reach it.
     */
    public static UriMatcher getUriMatcher(){
        return URI_MATCHER;
    }
}
