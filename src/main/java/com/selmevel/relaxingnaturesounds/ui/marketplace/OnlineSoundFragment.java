/*
 * Shows one marketplace category's sounds, fetched from the Firestore Wallpapers collection, as a
 * vertical list whose rows preview and download. The category arrives as the category argument;
 * the query runs in onCreateView and its callback fills the shared list, then hands the adapter
 * the ids already stored locally, which also redraws it. isMusic and getObservable are hooks a
 * subclass overrides to pick the preview player and the observable followed between onCreateView
 * and onDestroyView.
 */
package com.selmevel.relaxingnaturesounds.ui.marketplace;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseFragment;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.ui.marketplace.adapter.OnlineRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * A marketplace tab: the sounds of its category from Firestore, in position order.
 */
public class OnlineSoundFragment extends BaseFragment {
    /**
     * Owned by the fragment and shared with the adapter by reference; the query callback fills it
     * in place.
     */
    private final ArrayList<SoundsItem> soundsItems = new ArrayList<>();
    private OnlineRecyclerViewAdapter adapter;
    private Category category;

    protected boolean isMusic() {
        return false;
    }

    protected Observable getObservable() {
        return CategoryIdObservable.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online, container, false);
        // requireArguments throws when the fragment was created without arguments.
        category = requireArguments().getParcelable("category");
        adapter = new OnlineRecyclerViewAdapter(requireContext(), soundsItems, category, isMusic());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_online_sounds);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        getObservable().addObserver(this);
        FirebaseFirestore.getInstance().collection("Wallpapers")
                .whereEqualTo(DatabaseContract.WallpaperEntry.categoryId, category.getCategoryId())
                .orderBy(DatabaseContract.WallpaperEntry.position, Query.Direction.ASCENDING)
                .get().addOnSuccessListener(result -> {
                    // Cleared first because the field outlives the view, so a rebuilt view's query
                    // would otherwise add duplicates.
                    soundsItems.clear();
                    for (QueryDocumentSnapshot document : result) {
                        SoundsItem item = document.toObject(SoundsItem.class);
                        // The document id becomes the wallpaper id, the key for downloads,
                        // previews and stored rows.
                        item.setWallpaperId(document.getId());
                        soundsItems.add(item);
                    }
                    // The result can arrive after the fragment is detached, when requireContext in
                    // getDownloadedIds would throw.
                    if (isAdded()) {
                        adapter.setDownloadedIds(getDownloadedIds());
                    }
                });
        return view;
    }

    /**
     * Ids of the stored rows of this category; no rows gives an empty set.
     */
    private Set<String> getDownloadedIds() {
        Set<String> ids = new HashSet<>();
        try (Cursor cursor = requireContext().getContentResolver().query(UriHelper.WALLPAPER_URI,
                new String[]{DatabaseContract.WallpaperEntry.wallpaperId}, DatabaseContract.WallpaperEntry.categoryId + "=?",
                new String[]{category.getCategoryId()}, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        return ids;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any notice redraws all rows, so each preview icon follows the shared player's current
        // id.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        getObservable().deleteObserver(this);
        super.onDestroyView();
    }
}
