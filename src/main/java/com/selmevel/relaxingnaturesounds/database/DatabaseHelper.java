/*
 * Wraps the SQLite database, in which each wallpaper row points by categoryId to a category row,
 * and keeps the two tables in step. Wallpaper inserts and updates take flat ContentValues whose
 * keys carry a "category." or "wallpaper." prefix, split them per table, and create the category
 * when it is missing. Deleting wallpapers drops the first match's category once no wallpaper
 * refers to it, and categories are deleted only when the selection matches no wallpapers. Writes
 * run inside transactions, though insertWallpaper commits its category and its wallpaper in
 * separate ones, and every query helper returns its cursor already moved to the first row.
 */
package com.selmevel.relaxingnaturesounds.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.selmevel.relaxingnaturesounds.utils.CastingUtils;

import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on existing
     * databases; fresh installs only run onCreate.
     */
    public static final int DB_VERSION = 3;
    private static final String TAG = "Database";
    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DatabaseContract.DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(db!=null){
            db.execSQL(SQLQueries.CREATE_CATEGORY_TABLE_QUERY);
            db.execSQL(SQLQueries.CREATE_WALLPAPERS_TABLE_QUERY);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs from its own old version on, so version 1 gets both. Errors are printed
        // and not rethrown, so opening the database still goes on.
        try {
            if(oldVersion==1){
                db.execSQL(SQLQueries.UPGRADE_FROM_1_TO_2);
            }
            if(oldVersion<=2){
                db.execSQL(SQLQueries.UPGRADE_FROM_2_TO_3_A);
                db.execSQL(SQLQueries.UPGRADE_FROM_2_TO_3_B);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments go straight to SQLiteDatabase.query; the cursor comes back on its first row, has
     * no current row when empty, and the caller must close it.
     */
    public Cursor selectFromCategory(String columns[], String selection, String selectionArgs[], String order) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.TABLE_CATEGORY, columns,
                selection, selectionArgs, null, null, order);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same as selectFromCategory, but on the wallpaper table.
     */
    public Cursor selectFromWallpaper(String columns[], String selection, String selectionArgs[], String order) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.TABLE_WALLPAPER, columns,
                selection, selectionArgs, null, null, order);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Finds a category by its id with a bound argument; insertWallpaper uses the row count to tell
     * whether the category already exists.
     */
    private Cursor selectCategoryWithID(String id) {
        String selection = String.format("%s=?", DatabaseContract.CategoriesEntry.categoryId);
        String[] selectionArgs = {id};
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.TABLE_CATEGORY, CastingUtils.categorySelectionArray,
                selection, selectionArgs, null, null, DatabaseContract.CategoriesEntry.categoryId);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a relative URI "category/<rowid>"; SQLiteDatabase.insert returns -1 on failure, so a
     * failed insert yields "category/-1" instead of an exception.
     */
    public Uri insertCategory(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Uri uri;
        try {
            db.beginTransaction();
            Log.d(TAG, "insertCategory: Transaction Started");
            uri = Uri.parse(DatabaseContract.TABLE_CATEGORY
                    + "/" + db.insert(DatabaseContract.TABLE_CATEGORY, null, values));
            db.setTransactionSuccessful();
            Log.d(TAG, "insertCategory: Transaction Successful");
        } finally {
            db.endTransaction();
            Log.d(TAG, "insertCategory: Transaction Ended");
        }
        return uri;
    }

    public Uri insertWallpaper(ContentValues values) {
        // Both splits read the same flat map, e.g. {"wallpaper.name": "Rain",
        // "category.categoryId": "3"} gives wallpaper values {name} and category values
        // {categoryId}.
        ContentValues categoryValues = extractCategoryValues(values);
        ContentValues wallpaperValues = extractWallpaperValues(values);
        Cursor cursor = selectCategoryWithID(wallpaperValues.getAsString(DatabaseContract.WallpaperEntry.categoryId));
        // A category row is added only when no row with this id exists and the input carried
        // category keys; otherwise the wallpaper is stored with whatever categoryId it has.
        if (cursor.getCount() == 0) {
            if (!categoryValues.valueSet().isEmpty()) {
                insertCategory(categoryValues);
            }
        }
        cursor.close();
        // The wallpaper goes in a second transaction after the category one, so a failure here
        // leaves a just-added category in place.
        SQLiteDatabase db = getWritableDatabase();
        Uri uri;
        try {
            db.beginTransaction();
            Log.d(TAG, "insertWallpaper: Transaction Started");
            // As in insertCategory, the result is "wallpaper/<rowid>", or "wallpaper/-1" if the
            // insert failed.
            uri = Uri.parse(DatabaseContract.TABLE_WALLPAPER
                    + "/" + db.insert(DatabaseContract.TABLE_WALLPAPER, null, wallpaperValues));
            db.setTransactionSuccessful();
            Log.d(TAG, "insertWallpaper: Transaction Successful");
        } finally {
            db.endTransaction();
            Log.d(TAG, "insertWallpaper: Transaction Ended");
        }
        return uri;
    }

    // Joined keys look like "category.name"; the table prefix is stripped.
    private ContentValues extractCategoryValues(ContentValues values) {
        ContentValues categoryContentValues = new ContentValues();
        Set<String> keys = values.keySet();
        for (String key : keys) {
            // The prefix test is on the bare table name, so an unprefixed "categoryId" key also
            // passes and is kept as is, since replace finds no "category." in it.
            if (key.startsWith(DatabaseContract.TABLE_CATEGORY)) {
                String keyWithoutJoinListName = key.replace(DatabaseContract.TABLE_CATEGORY + ".", "");
                // Only String and Integer values are copied; Long, Float, Boolean and other types
                // are dropped.
                if (values.get(key) instanceof String) {
                    categoryContentValues.put(keyWithoutJoinListName, (String) values.get(key));
                }
                if (values.get(key) instanceof Integer) {
                    categoryContentValues.put(keyWithoutJoinListName, (Integer) values.get(key));
                }
            }
        }
        return categoryContentValues;
    }

    // Joined keys look like "wallpaper.name"; the table prefix is stripped.
    private ContentValues extractWallpaperValues(ContentValues values) {
        ContentValues contentValues = new ContentValues();
        Set<String> keys = values.keySet();
        for (String key : keys) {
            // Unprefixed keys starting with "wallpaper", such as "wallpaperId" or "wallpaperUrl",
            // pass this test too and are kept unchanged.
            if (key.startsWith(DatabaseContract.TABLE_WALLPAPER)) {
                String keyWithoutJoinListName = key.replace(DatabaseContract.TABLE_WALLPAPER + ".", "");
                if (values.get(key) instanceof String) {
                    contentValues.put(keyWithoutJoinListName, (String) values.get(key));
                }
                if (values.get(key) instanceof Integer) {
                    contentValues.put(keyWithoutJoinListName, (Integer) values.get(key));
                }
                // Unlike the category split, Float values are kept here.
                if (values.get(key) instanceof Float) {
                    contentValues.put(keyWithoutJoinListName, (Float) values.get(key));
                }
                // isFav is copied by its key, not by its type, and unboxed to boolean, so its
                // value must be a non-null Boolean or the cast throws.
                if (DatabaseContract.WallpaperEntry.isFav.equals(keyWithoutJoinListName)) {
                    contentValues.put(keyWithoutJoinListName, (boolean) values.get(key));
                }
            }
        }
        return contentValues;
    }

    /**
     * The same selection and args are first run against the wallpaper table, so their columns must
     * exist there; e.g. "categoryId=?" for a category that still has wallpapers returns -1 and
     * deletes nothing, otherwise the number of deleted category rows is returned.
     */
    public int deleteCategory(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.TABLE_WALLPAPER, CastingUtils.wallpapersSelectionArray,
                selection, selectionArgs, null, null, null);
        int wallpaperCount = cursor.getCount();
        cursor.close();
        if (wallpaperCount==0) {
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                Log.d(TAG, "deleteCategory: Transaction Started");
                int deletedRows = db.delete(DatabaseContract.TABLE_CATEGORY, selection, selectionArgs);
                db.setTransactionSuccessful();
                Log.d(TAG, "deleteCategory: Transaction Successful");
                return deletedRows;
            } finally {
                db.endTransaction();
                Log.d(TAG, "deleteCategory: Transaction Ended");
            }
        }
        return -1;
    }

    /**
     * Reads the categoryId of the first matching wallpaper, ordered by the first listed column,
     * before deleting. Within one transaction it then removes every match and drops that one
     * category if no wallpaper still refers to it. The selection must match at least one row, or
     * the read below throws on the empty cursor.
     */
    public int deleteWallpaper(Uri uri, String selection, String[] selectionArgs) {
        String wallpaperColumnNames[] = CastingUtils.wallpapersSelectionArray;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.TABLE_WALLPAPER, wallpaperColumnNames,
                selection, selectionArgs, null, null, wallpaperColumnNames[0]);
        cursor.moveToFirst();
        // The category key name is also a wallpaper column, so the same constant names it in both
        // tables.
        String categoryId = cursor.getString(cursor.getColumnIndex(DatabaseContract.CategoriesEntry.categoryId));
        cursor.close();
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            Log.d(TAG, "deleteWallpaper: Transaction Started");
            int deletedRows = db.delete(DatabaseContract.TABLE_WALLPAPER, selection, selectionArgs);
            String categorySelection = String.format("%s=?", DatabaseContract.CategoriesEntry.categoryId);
            String[] categorySelectionArgs = {categoryId};
            // This query runs inside the open transaction, so it already sees the delete just
            // made.
            Cursor remainingCursor = db.query(DatabaseContract.TABLE_WALLPAPER, wallpaperColumnNames,
                    categorySelection, categorySelectionArgs, null, null, categorySelection);
            // Drop the category once its last wallpaper is gone
            if (remainingCursor.getCount() == 0) {
                db.delete(DatabaseContract.TABLE_CATEGORY, categorySelection, categorySelectionArgs);
            }
            remainingCursor.close();
            db.setTransactionSuccessful();
            Log.d(TAG, "deleteWallpaper: Transaction Successful");
            return deletedRows;
        } finally {
            db.endTransaction();
            Log.d(TAG, "deleteWallpaper: Transaction Ended");
        }
    }

    /**
     * Works as an upsert: if the selection matches no category, values are inserted and the new
     * row id is returned (cast to int, -1 on failure); otherwise the number of updated rows is
     * returned.
     */
    public int updateCategory(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            Log.d(TAG, "updateCategory: Transaction Started");
            Cursor cursor = db.query(DatabaseContract.TABLE_CATEGORY, CastingUtils.categorySelectionArray,
                    selection, selectionArgs, null, null, null);
            int i;
            if (cursor.getCount() == 0) {
                i = (int) db.insert(DatabaseContract.TABLE_CATEGORY, null, values);
            } else {
                i = db.update(DatabaseContract.TABLE_CATEGORY, values, selection, selectionArgs);
            }
            db.setTransactionSuccessful();
            cursor.close();
            Log.d(TAG, "updateCategory: Transaction Successful");
            return i;
        }finally {
            db.endTransaction();
            Log.d(TAG, "updateCategory: Transaction Ended");
        }
    }

    /**
     * Upsert keyed on the wallpaper table; category values are taken from the same flat map as in
     * insertWallpaper.
     */
    public int updateWallpaper(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues categoryValues = extractCategoryValues(values);
        // The input is split only when it holds at least two category keys; with one, e.g. only
        // "category.categoryId", the map goes to the wallpaper table unchanged, prefixed keys
        // included.
        if(categoryValues.size()>1) {
            values = extractWallpaperValues(values);
        }
        try {
            int i;
            db.beginTransaction();
            Log.d(TAG, "updateWallpaper: Transaction Started");
            Cursor cursor = db.query(DatabaseContract.TABLE_WALLPAPER, CastingUtils.wallpapersSelectionArray,
                    selection, selectionArgs, null, null, null);
            // The insert path needs both no matching wallpaper and at least two category keys; the
            // category row is inserted without checking for an existing one, and its result is not
            // used. Otherwise the update runs, and when nothing matches it changes no rows and
            // returns 0.
            if (cursor.getCount() == 0 && categoryValues.size() > 1) {
                db.insert(DatabaseContract.TABLE_CATEGORY, null, categoryValues);
                i = (int) db.insert(DatabaseContract.TABLE_WALLPAPER, null, values);
            } else {
                i = db.update(DatabaseContract.TABLE_WALLPAPER, values, selection, selectionArgs);
            }
            db.setTransactionSuccessful();
            cursor.close();
            Log.d(TAG, "updateWallpaper: Transaction Successful");
            return i;
        }finally {
            db.endTransaction();
            Log.d(TAG, "updateWallpaper: Transaction Ended");
        }
    }

    /**
     * The SQL text runs as given with no bind arguments, so any values must already be in the
     * string; the cursor starts on its first row and the caller closes it.
     */
    public Cursor rawQuery(String query){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

}
