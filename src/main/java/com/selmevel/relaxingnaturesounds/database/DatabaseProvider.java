/*
 * Content provider that maps each URI, by its UriHelper match code, to the matching DatabaseHelper
 * call for the wallpaper or category table. Only query also accepts the raw-query code; insert,
 * delete and update reject it. Every method throws IllegalArgumentException for an unmatched URI.
 * The helper is built in onCreate when the system creates the provider, and otherwise on first use
 * through getDatabaseHelper.
 */
package com.selmevel.relaxingnaturesounds.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selmevel.relaxingnaturesounds.base.MyApplication;

/**
 * Routes the UriHelper URIs to DatabaseHelper. Made with new, as a screen may do, it has no
 * context of its own and opens the database through the application.
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * Null until onCreate or the first getDatabaseHelper call; after that, one helper serves every
     * request to this instance.
     */
    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Runs only when the system creates the provider, which is when getContext() is set.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Every operation goes through here rather than reading the field, so an instance whose
     * onCreate never ran still gets a helper, built on the application instance.
     */
    private DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        }
        return databaseHelper;
    }

    /**
     * On the database URI the selection is the whole SQL of a raw query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (UriHelper.getUriMatcher().match(uri)) {
            case UriHelper.TABLE_WALLPAPER_CODE:
                return getDatabaseHelper().selectFromWallpaper(projection, selection, selectionArgs, sortOrder);
            case UriHelper.TABLE_CATEGORY_CODE:
                return getDatabaseHelper().selectFromCategory(projection, selection, selectionArgs, sortOrder);
            case UriHelper.RAW_QUERY_CODE:
                // Projection, arguments and sort order are not passed on; only the selection
                // string reaches the helper.
                return getDatabaseHelper().rawQuery(selection);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (UriHelper.getUriMatcher().match(uri)) {
            case UriHelper.TABLE_WALLPAPER_CODE:
                return getDatabaseHelper().insertWallpaper(values);
            case UriHelper.TABLE_CATEGORY_CODE:
                return getDatabaseHelper().insertCategory(values);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (UriHelper.getUriMatcher().match(uri)) {
            case UriHelper.TABLE_WALLPAPER_CODE:
                return getDatabaseHelper().deleteWallpaper(uri, selection, selectionArgs);
            case UriHelper.TABLE_CATEGORY_CODE:
                return getDatabaseHelper().deleteCategory(uri, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (UriHelper.getUriMatcher().match(uri)) {
            case UriHelper.TABLE_WALLPAPER_CODE:
                return getDatabaseHelper().updateWallpaper(uri, values, selection, selectionArgs);
            case UriHelper.TABLE_CATEGORY_CODE:
                return getDatabaseHelper().updateCategory(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
