/*
 * Holds SQL as string constants built from the DatabaseContract names: the create statements for
 * the category and wallpaper tables and the upgrade statements, which other code runs. Both tables
 * key on a text id. Wallpaper rows refer to a category by its id in a plain text column with no
 * foreign key.
 */
package com.selmevel.relaxingnaturesounds.database;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract.CategoriesEntry;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract.WallpaperEntry;

/**
 * The schema of version 3 and the steps that bring older databases to it. Version 1 had no
 * favourites; version 2 could keep categories whose last wallpaper was gone.
 */
public final class SQLQueries {

    public static final String CREATE_CATEGORY_TABLE_QUERY = "CREATE TABLE " + DatabaseContract.TABLE_CATEGORY + " ("
            + CategoriesEntry.categoryId + " TEXT PRIMARY KEY, "
            + CategoriesEntry.name + " TEXT, "
            + CategoriesEntry.description + " TEXT, "
            + CategoriesEntry.created + " TEXT, "
            + CategoriesEntry.updated + " TEXT, "
            + CategoriesEntry.position + " INTEGER)";

    /**
     * Counters, download progress and the buffering and favourite flags default to 0, so an insert
     * that omits them stores numbers rather than nulls.
     */
    public static final String CREATE_WALLPAPERS_TABLE_QUERY = "CREATE TABLE " + DatabaseContract.TABLE_WALLPAPER + " ("
            + WallpaperEntry.wallpaperId + " TEXT PRIMARY KEY, "
            + WallpaperEntry.categoryId + " TEXT, "
            + WallpaperEntry.name + " TEXT, "
            + WallpaperEntry.description + " TEXT, "
            + WallpaperEntry.wallpaperUrl + " TEXT, "
            + WallpaperEntry.wallpaperUrlhdpi + " TEXT, "
            + WallpaperEntry.wallpaperUrlxhdpi + " TEXT, "
            + WallpaperEntry.wallpaperUrlxxhdpi + " TEXT, "
            + WallpaperEntry.wallpaperUrlxxxhdpi + " TEXT, "
            + WallpaperEntry.created + " TEXT, "
            + WallpaperEntry.updated + " TEXT, "
            + WallpaperEntry.position + " INTEGER, "
            + WallpaperEntry.type + " TEXT, "
            + WallpaperEntry.price + " TEXT, "
            + WallpaperEntry.packageName + " TEXT, "
            + WallpaperEntry.soundUrl + " TEXT, "
            + WallpaperEntry.numberOfDownloads + " INTEGER DEFAULT 0, "
            + WallpaperEntry.downloadingPercentage + " REAL DEFAULT 0, "
            + WallpaperEntry.isBuffering + " INTEGER DEFAULT 0, "
            + WallpaperEntry.isFav + " INTEGER DEFAULT 0)";

    /**
     * The default also fills the new column for rows already in the table.
     */
    public static final String UPGRADE_FROM_1_TO_2 = "ALTER TABLE " + DatabaseContract.TABLE_WALLPAPER
            + " ADD COLUMN " + WallpaperEntry.isFav + " INTEGER DEFAULT 0";

    public static final String UPGRADE_FROM_2_TO_3_A = "UPDATE " + DatabaseContract.TABLE_WALLPAPER
            + " SET " + WallpaperEntry.isFav + " = 0 WHERE " + WallpaperEntry.isFav + " IS NULL";

    /**
     * Removes each category that no wallpaper row points to; if any wallpaper row has a null
     * category id, NOT IN yields null for every row and nothing is deleted.
     */
    public static final String UPGRADE_FROM_2_TO_3_B = "DELETE FROM " + DatabaseContract.TABLE_CATEGORY
            + " WHERE " + CategoriesEntry.categoryId + " NOT IN (SELECT " + WallpaperEntry.categoryId
            + " FROM " + DatabaseContract.TABLE_WALLPAPER + ")";

    /**
     * Private, so the class is used only for its constants.
     */
    private SQLQueries() {
    }
}
