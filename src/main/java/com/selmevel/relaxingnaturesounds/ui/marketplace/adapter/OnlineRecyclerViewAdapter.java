/*
 * Binds marketplace items to rows with a preview toggle, a download button and a status text.
 * Previews run on two static Preview holders, one for sounds and one for music, so a new preview
 * from any tab stops the one before; after each change the adapter notifies MusicObservable or
 * CategoryIdObservable so the fragments redraw. Downloads go through DownloadUtils, which calls
 * back this adapter as its listener; two id sets track stored and in-progress items and decide
 * each row's button and status.
 */
package com.selmevel.relaxingnaturesounds.ui.marketplace.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.MusicObservable;
import com.selmevel.relaxingnaturesounds.utils.DownloadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Marketplace rows: a preview streamed from the sound's URL (one sound and one music preview at a
 * time, shared by all tabs) and the download into the app.
 */
public class OnlineRecyclerViewAdapter extends RecyclerView.Adapter<OnlineRecyclerViewAdapter.ViewHolder> implements DownloadUtils.DownloadListener {

    /**
     * Static, so every sound tab shares this one preview and flag.
     */
    public static class SoundExoPlayer {
        public static boolean isPlaying;
        static final Preview PREVIEW = new Preview();

        public static void stop() {
            PREVIEW.stop();
            isPlaying = false;
        }
    }

    public static class MusicExoPlayer {
        public static boolean isPlaying;
        static final Preview PREVIEW = new Preview();

        public static void stop() {
            PREVIEW.stop();
            isPlaying = false;
        }
    }

    /**
     * Holds at most one MediaPlayer; playingId is set only while a started preview has not been
     * stopped.
     */
    static class Preview {
        private MediaPlayer mediaPlayer;
        private String playingId;

        /**
         * Plays the URL, or stops when it already plays this id; answers whether it plays now.
         * onEnd hears the clip end or fail to load.
         */
        boolean toggle(String url, String id, MediaPlayer.OnCompletionListener onEnd) {
            // Read before stop, which clears playingId; tapping the playing item thus only stops
            // it.
            boolean same = id.equals(playingId);
            stop();
            if (same) {
                return false;
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(url);
                // prepareAsync keeps preparation off the caller, and playback starts once the
                // player is prepared.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                mediaPlayer.setOnCompletionListener(onEnd);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and onEnd runs once.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    onEnd.onCompletion(mp);
                    return true;
                });
                mediaPlayer.prepareAsync();
                // Set only after prepareAsync was accepted; a thrown exception leaves the holder
                // stopped.
                playingId = id;
                return true;
            } catch (IOException | RuntimeException e) {
                Log.e("Preview", "cannot play " + url, e);
                stop();
                return false;
            }
        }

        /**
         * On an already stopped holder this only clears playingId again.
         */
        void stop() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playingId = null;
        }
    }

    private final Context context;
    private final ArrayList<SoundsItem> soundsItems;
    private final Category category;
    private final boolean isMusic;
    /**
     * Ids stored locally, and ids with a download running; an id leaves the second on finish and
     * joins the first only on success.
     */
    private final Set<String> downloadedIds = new HashSet<>();
    private final Set<String> downloadingIds = new HashSet<>();

    public OnlineRecyclerViewAdapter(Context context, ArrayList<SoundsItem> soundsItems, Category category, boolean isMusic) {
        this.context = context;
        this.soundsItems = soundsItems;
        this.category = category;
        this.isMusic = isMusic;
    }

    /**
     * Replaces the contents, keeping the same set instance, and redraws every row.
     */
    public void setDownloadedIds(Set<String> ids) {
        downloadedIds.clear();
        downloadedIds.addAll(ids);
        notifyDataSetChanged();
    }

    private Preview preview() {
        return isMusic ? MusicExoPlayer.PREVIEW : SoundExoPlayer.PREVIEW;
    }

    /**
     * False while nothing previews, as equals(null) is false.
     */
    private boolean isPreviewing(SoundsItem item) {
        return item.getWallpaperId().equals(preview().playingId);
    }

    private void togglePreview(SoundsItem item) {
        // The toggle's answer sets the flag; when the clip ends or fails, the player is released
        // and the flag cleared. Example: tapping B while A previews stops A and starts B,
        // answering true.
        showPreview(item, preview().toggle(item.getSoundUrl(), item.getWallpaperId(), mp -> {
            preview().stop();
            showPreview(item, false);
        }));
    }

    /**
     * Music notifies with the item's id, sounds with the category id; the listening fragments then
     * redraw.
     */
    private void showPreview(SoundsItem item, boolean playing) {
        if (isMusic) {
            MusicExoPlayer.isPlaying = playing;
            MusicObservable.getInstance().musicStateChanged(item.getWallpaperId());
        } else {
            SoundExoPlayer.isPlaying = playing;
            CategoryIdObservable.getInstance().musicStateChanged(category.getCategoryId());
        }
    }

    private void download(SoundsItem item) {
        // Skips stored or running ids; Set.add both checks and marks the id as downloading.
        if (downloadedIds.contains(item.getWallpaperId()) || !downloadingIds.add(item.getWallpaperId())) {
            return;
        }
        // Starts the status at 0% before any progress arrives.
        item.setDownloadingPercentage(0);
        notifyItemChanged(soundsItems.indexOf(item));
        new DownloadUtils(context).downloadSound(item, category, this);
    }

    @Override
    public void onProgress(SoundsItem item, int percent) {
        item.setDownloadingPercentage(percent);
        notifyItemChanged(soundsItems.indexOf(item));
    }

    @Override
    public void onFinished(SoundsItem item, boolean success) {
        // After a failure the id is in neither set, so the download button shows again.
        downloadingIds.remove(item.getWallpaperId());
        if (success) {
            downloadedIds.add(item.getWallpaperId());
        }
        notifyItemChanged(soundsItems.indexOf(item));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_online, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SoundsItem item = soundsItems.get(position);
        holder.name.setText(item.getName());
        Glide.with(context).load(item.getWallpaperUrl()).placeholder(R.drawable.placeholde_black).centerCrop().into(holder.picture);
        holder.preview.setSelected(isPreviewing(item));
        holder.preview.setOnClickListener(v -> togglePreview(item));
        boolean downloaded = downloadedIds.contains(item.getWallpaperId());
        boolean downloading = downloadingIds.contains(item.getWallpaperId());
        // The button hides while downloading or once stored; the status shows the label, the
        // rounded percentage, or nothing.
        holder.download.setVisibility(downloaded || downloading ? View.GONE : View.VISIBLE);
        holder.download.setOnClickListener(v -> download(item));
        if (downloaded) {
            holder.status.setText(R.string.downloaded);
        } else if (downloading) {
            holder.status.setText(Math.round(item.getDownloadingPercentage()) + "%");
        } else {
            holder.status.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return soundsItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture, preview, download;
        final TextView name, status;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.imageView_online_picture);
            preview = view.findViewById(R.id.imageView_online_preview);
            download = view.findViewById(R.id.imageView_online_download);
            name = view.findViewById(R.id.textView_online_name);
            status = view.findViewById(R.id.textView_online_status);
        }
    }
}
