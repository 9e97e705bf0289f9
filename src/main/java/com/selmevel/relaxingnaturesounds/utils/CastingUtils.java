/*
 * Holds two fixed column projections, one per table, for content-provider queries that need every
 * stored column; the class cannot be instantiated.
 */
package com.selmevel.relaxingnaturesounds.utils;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract.CategoriesEntry;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract.WallpaperEntry;

/**
 * The column lists of both tables, for queries that read whole rows.
 */
public final class CastingUtils {

    /**
     * Projection for wallpaper rows, used by DownloadsRootFragment's query, whose rows
     * SoundsItem(Cursor) turns into items.
     */
    public static final String[] wallpapersSelectionArray = {WallpaperEntry.wallpaperId, WallpaperEntry.categoryId,
            WallpaperEntry.name, WallpaperEntry.description, WallpaperEntry.wallpaperUrl, WallpaperEntry.wallpaperUrlhdpi,
            WallpaperEntry.wallpaperUrlxhdpi, WallpaperEntry.wallpaperUrlxxhdpi, WallpaperEntry.wallpaperUrlxxxhdpi,
            WallpaperEntry.created, WallpaperEntry.updated, WallpaperEntry.position, WallpaperEntry.type,
            WallpaperEntry.price, WallpaperEntry.packageName, WallpaperEntry.soundUrl, WallpaperEntry.isFav,
            WallpaperEntry.numberOfDownloads, WallpaperEntry.downloadingPercentage, WallpaperEntry.isBuffering};

    /**
     * Projection for category rows, listing the six category columns.
     */
    public static final String[] categorySelectionArray = {CategoriesEntry.categoryId, CategoriesEntry.name,
            CategoriesEntry.description, CategoriesEntry.created, CategoriesEntry.updated, CategoriesEntry.position};

    /**
     * Private, so only the static arrays are used.
     */
    private CastingUtils() {
    }
}
