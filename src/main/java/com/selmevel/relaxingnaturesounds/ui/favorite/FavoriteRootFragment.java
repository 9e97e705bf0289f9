/*
 * Reuses the downloads grid and its playing updates but swaps the whole filter, so only stored
 * rows whose isFav column equals 1 are listed.
 */
package com.selmevel.relaxingnaturesounds.ui.favorite;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.ui.downloads.DownloadsRootFragment;

/**
 * The downloaded sounds marked favourite.
 */
public class FavoriteRootFragment extends DownloadsRootFragment {

    @Override
    protected String getSelection() {
        return DatabaseContract.WallpaperEntry.isFav + "=?";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{"1"};
    }
}
