/*
 * Shows the music list it is given as rows with a name, a playing marker and a volume bar, and
 * drives the music player of the bound MediaPlayerService. Tapping a row pauses its item if it is
 * marked playing; otherwise it asks the service to create a music player for the item's sound.
 * Every item's playing flag is then re-read from MediaPlayerService.relaxingMediaPlayerMusic and
 * the list is redrawn. Moving a bar saves the volume in VolumePref and, for a playing item, passes
 * it on. The down arrow calls back to the host.
 */
package com.selmevel.relaxingnaturesounds.ui.detailsmelodies.fragment.addmusic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseActivity;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import java.util.ArrayList;

/**
 * The add-music panel: music to play on the music player beside the melody, each with its own
 * saved volume.
 */
public class AddMusicFragment extends Fragment {

    public interface CallbackAddMusicDownButton {
        void addMusicDownButtonClicked();
    }

    private final CallbackAddMusicDownButton callback;
    /**
     * This is the caller's list itself, not a copy, so playing and volume changes made here show
     * in the caller's items.
     */
    private ArrayList<SoundsItem> musicItems;
    private final MusicAdapter adapter = new MusicAdapter();

    public AddMusicFragment(CallbackAddMusicDownButton callback, ArrayList<SoundsItem> musicItems) {
        this.callback = callback;
        this.musicItems = musicItems;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_music, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_addMusic_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.imageView_addMusic_down).setOnClickListener(v -> callback.addMusicDownButtonClicked());
        return view;
    }

    public void updateAdapterData(ArrayList<SoundsItem> musicItems) {
        this.musicItems = musicItems;
        adapter.notifyDataSetChanged();
    }

    /**
     * position must lie inside the current list, or set throws.
     */
    public void updateMusicItem(SoundsItem item, int position) {
        musicItems.set(position, item);
        adapter.notifyItemChanged(position);
    }

    /**
     * The host must be a BaseActivity; the result is null until its service connection is up.
     */
    private MediaPlayerService getService() {
        return ((BaseActivity) requireActivity()).getMediaPlayerService();
    }

    private void togglePlay(SoundsItem item) {
        if (item.isPlaying()) {
            // Pausing needs no source or volume, so both are passed as 0.
            getService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.PAUSE, 0, MediaPlayerService.PLAYER_TYPE.MUSIC, 0, 0, item);
        } else {
            // getSound gives an Integer raw id for bundled music, otherwise the file path or URL;
            // the item's saved volume is the starting volume.
            getService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CREATE_MEDIA_PLAYER, item.getSound(),
                    MediaPlayerService.PLAYER_TYPE.MUSIC, item.getSoundVolume(), 0, item);
        }
        // The music player holds one item, so this loop marks as playing only items sharing its
        // wallpaperId and clears the rest.
        for (SoundsItem music : musicItems) {
            music.setPlaying(MediaPlayerService.relaxingMediaPlayerMusic.isPlaying(music));
        }
        adapter.notifyDataSetChanged();
    }

    private class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SoundsItem item = musicItems.get(position);
            holder.name.setText(item.getName());
            holder.playing.setSelected(item.isPlaying());
            holder.itemView.setOnClickListener(v -> togglePlay(item));
            // Detached before setProgress because the holder may be recycled; otherwise the old
            // listener, tied to another item, would save this progress under that item's id.
            holder.volume.setOnSeekBarChangeListener(null);
            holder.volume.setProgress(item.getSoundVolume());
            holder.volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Once attached, this runs for every change, whether from the user or not; the
                    // volume is saved even when nothing plays.
                    item.setSoundVolume(progress);
                    VolumePref.getInstance(requireContext()).saveMusicVolume(item.getWallpaperId(), item.getCategoryId(), progress);
                    if (item.isPlaying()) {
                        getService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CHANGE_VOLUME, 0,
                                MediaPlayerService.PLAYER_TYPE.MUSIC, progress, 0, item);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return musicItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final ImageView playing;
            final SeekBar volume;

            ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.textView_music_name);
                playing = view.findViewById(R.id.imageView_music_playing);
                volume = view.findViewById(R.id.seekBar_music_volume);
            }
        }
    }
}
