/*
 * Lists locally stored sounds, except those of the category named Music, as a two-column grid of
 * tiles read once from the content provider when the view is built. The filter is split into
 * getSelection and getSelectionArgs so a subclass swaps both together. Between onCreateView and
 * onDestroyView the fragment observes two singleton observables, and each notice refreshes the
 * tiles' playing state.
 */
package com.selmevel.relaxingnaturesounds.ui.downloads;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseFragment;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.PlayingIdObservable;
import com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.adapter.HomeRecyclerViewAdapter;
import com.selmevel.relaxingnaturesounds.utils.CastingUtils;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The downloaded sounds (music aside), as tiles that play like the home screen's.
 */
public class DownloadsRootFragment extends BaseFragment {
    private HomeRecyclerViewAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_home_sounds);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        adapter = new HomeRecyclerViewAdapter(this, requireActivity(), loadSounds(), new Category());
        recyclerView.setAdapter(adapter);
        CategoryIdObservable.getInstance().addObserver(this);
        PlayingIdObservable.getInstance().addObserver(this);
        return view;
    }

    /**
     * Keeps rows whose category id is not the id of any category with the given name; its one
     * placeholder is bound by getSelectionArgs.
     */
    protected String getSelection() {
        return DatabaseContract.WallpaperEntry.categoryId + " NOT IN (SELECT " + DatabaseContract.CategoriesEntry.categoryId
                + " FROM " + DatabaseContract.TABLE_CATEGORY + " WHERE " + DatabaseContract.CategoriesEntry.name + "=?)";
    }

    protected String[] getSelectionArgs() {
        return new String[]{"Music"};
    }

    private ArrayList<SoundsItem> loadSounds() {
        ArrayList<SoundsItem> sounds = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(UriHelper.WALLPAPER_URI, CastingUtils.wallpapersSelectionArray,
                getSelection(), getSelectionArgs(), DatabaseContract.WallpaperEntry.position)) {
            // On an empty result isAfterLast is already true, so the loop is skipped and an empty
            // list comes back; rows arrive ordered by position.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                sounds.add(new SoundsItem(cursor));
                cursor.moveToNext();
            }
        }
        return sounds;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The String cast selects the overload that re-reads every tile's playing flag from the
        // melodies player.
        adapter.updateSoundItem((String) o);
    }

    @Override
    public void onDestroyView() {
        // Observers removed here pair with those added in onCreateView, so the singletons stop
        // calling a destroyed view's adapter.
        CategoryIdObservable.getInstance().deleteObserver(this);
        PlayingIdObservable.getInstance().deleteObserver(this);
        super.onDestroyView();
    }
}
