/*
 * Shows the default sounds from Config in a two-column grid and keeps each row's playing flag and
 * volume in line with the media service. onCreateView restores the category and subscribes to two
 * shared observables; onActivityCreated then builds the adapter and registers a local broadcast
 * receiver; onDestroyView undoes both. Play state arrives by several routes that all end in the
 * adapter's updateSoundItem: onResume reads the service's melodies player, onActivityResult reads
 * a JSON sound item, observer updates clear or refresh rows, and the receiver clears every row.
 */
package com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.Config;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseFragment;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.PlayingIdObservable;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.adapter.HomeRecyclerViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

public class HomeSoundFragment extends BaseFragment {

    @BindView(R.id.recyclerView_home_sounds)
    RecyclerView recyclerView_home_sounds;

    View rootView;
    Config config;
    /**
     * Filled from Config in onActivityCreated and passed to the adapter; the methods below change
     * its items in place and then refresh the matching adapter row by index.
     */
    private ArrayList<SoundsItem> defaultWallpaperList;

    HomeRecyclerViewAdapter homeRecyclerViewAdapter;
    LocalBroadcastManager localBroadcastManager;
    LocalBroadcast localBroadcast;

    /**
     * Comes from the arguments on first creation and from the saved state after recreation, both
     * under the "category" key; update() compares its id with ids broadcast by
     * CategoryIdObservable.
     */
    Category category;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView_home_sounds = rootView.findViewById(R.id.recyclerView_home_sounds);
        ButterKnife.bind(this, rootView);
        // Observers are added here, before the adapter exists in onActivityCreated, so update()
        // has to check the adapter for null.
        CategoryIdObservable.getInstance().addObserver(this);
        PlayingIdObservable.getInstance().addObserver(this);
        if (savedInstanceState != null) {
            category = savedInstanceState.getParcelable("category");
        } else {
            category = getArguments().getParcelable("category");
        }


        return rootView;
    }

    /**
     * The advertising id lookup blocks, so it runs on a new background thread; if any of the
     * caught exceptions occurs, adInfo stays null and the if block is skipped.
     */
    public void getIdThread() {
        Thread adThread = new Thread(() -> {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            if (adInfo != null) {
                final String id = adInfo.getId();
                final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
            }


        });
        adThread.start();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("category", category);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        config = Config.getInstance(requireContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        localBroadcast = new LocalBroadcast();
        localBroadcastManager.registerReceiver(localBroadcast, new IntentFilter("localbroadcast"));


        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 2);
        recyclerView_home_sounds.setLayoutManager(gridLayoutManager);
        defaultWallpaperList = config.getDefaultWallpapers();

        homeRecyclerViewAdapter = new HomeRecyclerViewAdapter(this, requireActivity(), defaultWallpaperList, category

        );
        recyclerView_home_sounds.setAdapter(homeRecyclerViewAdapter);

    }


    /**
     * Items whose name equals soundName take the given flag and volume, and every other item is
     * set not playing, so one sound at most shows as playing unless names repeat. For example,
     * with [Rain, Wind] and ("Wind", true, 50), Rain becomes false and Wind becomes true at volume
     * 50. If no name matches, every item is cleared. Each row is refreshed by its list position.
     */
    public void updateMelodiesItemList(String soundName, boolean playing, int volume) {
        for (int i = 0; i < defaultWallpaperList.size(); i++) {
            if (defaultWallpaperList.get(i).getName().equals(soundName)) {
                defaultWallpaperList.get(i).setPlaying(playing);
                defaultWallpaperList.get(i).setSoundVolume(volume);
                homeRecyclerViewAdapter.updateSoundItem(defaultWallpaperList.get(i), i);
            } else {
                defaultWallpaperList.get(i).setPlaying(false);
                homeRecyclerViewAdapter.updateSoundItem(defaultWallpaperList.get(i), i);
            }
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MainActivity.HOME_REQUEST_CODE) {
                // The started activity returns the sound as a JSON string under "soundObject"; the
                // volume used below comes from the service's music player, not from the returned
                // item.
                SoundsItem soundItemRecieved = new Gson().fromJson(data.getStringExtra("soundObject"), SoundsItem.class);
                updateMelodiesItemList(soundItemRecieved.getName(), soundItemRecieved.isPlaying(), MediaPlayerService.relaxingMediaPlayerMusic.getVolume());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are resynced only while the melodies player exists and the service's last action is
        // not the stop action.
        if (MediaPlayerService.relaxingMediaPlayerMelodies != null && MediaPlayerService.intentAction != "com.selmevel.lofi.action.stop") {
            updateMelodiesItemList(
                    MediaPlayerService.relaxingMediaPlayerMelodies.getSoundName(),
                    MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying(),
                    MediaPlayerService.relaxingMediaPlayerMelodies.getVolume()
            );
        }

    }

    @Override
    public void update(Observable observable, Object o) {
        // An id from another category means a sound started elsewhere, so the first playing item
        // here is cleared and the loop stops after it; a null id changes nothing. For example, the
        // marketplace's onPause sends "", which matches no category id, so a playing row here is
        // cleared.
        if (observable instanceof CategoryIdObservable) {
            String id = (String) o;
            if (id != null) {
                if (!id.equals(category.getCategoryId())) {
                    if (homeRecyclerViewAdapter != null) {
                        for (SoundsItem sound : defaultWallpaperList) {
                            if (sound.isPlaying()) {
                                sound.setPlaying(false);
                                homeRecyclerViewAdapter.updateSoundItem(sound, defaultWallpaperList.indexOf(sound));
                                break;
                            }
                        }
                    }
                }
            }
        } else if (observable instanceof PlayingIdObservable) {
            // The id is handed to the adapter's string overload of updateSoundItem.
            String stopId = (String) o;
            if (homeRecyclerViewAdapter != null)
                homeRecyclerViewAdapter.updateSoundItem(stopId);
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the observers keeps the shared observables from calling this fragment after its
        // views are gone.
        CategoryIdObservable.getInstance().deleteObserver(this);
        PlayingIdObservable.getInstance().deleteObserver(this);
        // The receiver is only registered in onActivityCreated, so unregistering can throw; the
        // exception is printed and teardown continues.
        try {
            localBroadcastManager.unregisterReceiver(localBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();

    }

    /**
     * Handles the "localbroadcast" action by marking every sound not playing and refreshing each
     * row.
     */
    class LocalBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("localbroadcast")) {
                for (int i = 0; i < defaultWallpaperList.size(); i++) {
                    defaultWallpaperList.get(i).setPlaying(false);
                    homeRecyclerViewAdapter.updateSoundItem(defaultWallpaperList.get(i), i);
                }

            }
        }
    }


}
