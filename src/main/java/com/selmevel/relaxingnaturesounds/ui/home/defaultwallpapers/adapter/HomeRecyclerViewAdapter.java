/*
 * Binds sound items to grid tiles and turns taps into player commands, screen launches and
 * favourite writes. Taps go to the activity's MediaPlayerService as pause or create commands on
 * the melodies player, the details button serializes the item with Gson for
 * DetailsMelodiesActivity, and the favourite button writes the flag through the content provider.
 * The list is held by reference; the two updateSoundItem overloads change one entry or refresh
 * every playing flag, then redraw.
 */
package com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.Config;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseActivity;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.DetailsMelodiesActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import java.util.ArrayList;

/**
 * Sound tiles: a tap plays the sound on the melodies player or pauses it, the details button opens
 * its screen, and a downloaded sound can be marked favourite.
 */
public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeRecyclerViewAdapter.ViewHolder> {
    private final Fragment fragment;
    private final Activity activity;
    /**
     * Held by reference, not copied; changes here show in the caller's list and the reverse.
     */
    private final ArrayList<SoundsItem> soundsItems;

    public HomeRecyclerViewAdapter(Fragment fragment, Activity activity, ArrayList<SoundsItem> soundsItems, Category category) {
        this.fragment = fragment;
        this.activity = activity;
        this.soundsItems = soundsItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SoundsItem item = soundsItems.get(position);
        holder.name.setText(item.getName());
        Glide.with(activity).load(item.getWallpaperUrl()).placeholder(R.drawable.placeholde_black).centerCrop().into(holder.picture);
        // Tile and icon are both marked selected while the item is flagged playing.
        holder.playing.setSelected(item.isPlaying());
        holder.itemView.setSelected(item.isPlaying());
        holder.itemView.setOnClickListener(v -> togglePlay(item));
        holder.details.setOnClickListener(v -> openDetails(item));
        // Items of the home category get no favourite button; every other category id counts as
        // downloaded, so HOME_CATEGORY_ID hides it and any stored marketplace category shows it.
        boolean downloaded = !Config.HOME_CATEGORY_ID.equals(item.getCategoryId());
        holder.favorite.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        holder.favorite.setSelected(item.isFav());
        // Position is read at click time, since the bind-time position can be stale after changes.
        holder.favorite.setOnClickListener(v -> toggleFavorite(item, holder.getAdapterPosition()));
    }

    /**
     * A playing item is paused; otherwise a melodies player is created for its sound at the volume
     * saved for it. The activity must be a BaseActivity.
     */
    private void togglePlay(SoundsItem item) {
        MediaPlayerService service = ((BaseActivity) activity).getMediaPlayerService();
        if (item.isPlaying()) {
            service.performMediaFunctions(MediaPlayerService.SERVICE_STATUS.PAUSE, 0, MediaPlayerService.PLAYER_TYPE.MELODIES, 0, 0, item);
        } else {
            service.performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CREATE_MEDIA_PLAYER, item.getSound(),
                    MediaPlayerService.PLAYER_TYPE.MELODIES, savedVolume(item), 0, item);
        }
    }

    /**
     * The details screen starts from the sound's saved volume.
     */
    private void openDetails(SoundsItem item) {
        item.setSoundVolume(savedVolume(item));
        // Started from the fragment, so the result with HOME_REQUEST_CODE returns to the
        // fragment's onActivityResult; the item travels as a JSON string.
        fragment.startActivityForResult(new Intent(activity, DetailsMelodiesActivity.class)
                .putExtra(DetailsMelodiesActivity.MY_EXTRA_SOUND_OBJECT, new Gson().toJson(item)), MainActivity.HOME_REQUEST_CODE);
    }

    /**
     * Saved volume is keyed by both the wallpaper id and the category id.
     */
    private int savedVolume(SoundsItem item) {
        return VolumePref.getInstance(activity).getSoundVolume(item.getWallpaperId(), item.getCategoryId());
    }

    /**
     * Flips the flag in memory, writes 1 or 0 to rows with this wallpaper id, then redraws only
     * that tile; the list itself keeps the item either way.
     */
    private void toggleFavorite(SoundsItem item, int position) {
        item.setFav(!item.isFav());
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.WallpaperEntry.isFav, item.isFav() ? 1 : 0);
        activity.getContentResolver().update(UriHelper.WALLPAPER_URI, values,
                DatabaseContract.WallpaperEntry.wallpaperId + "=?", new String[]{item.getWallpaperId()});
        notifyItemChanged(position);
    }

    /**
     * Position must be within the list, as ArrayList.set throws otherwise.
     */
    public void updateSoundItem(SoundsItem soundsItem, int position) {
        soundsItems.set(position, soundsItem);
        notifyItemChanged(position);
    }

    /**
     * Sets every tile from the melodies player: only the sound it plays shows playing.
     */
    public void updateSoundItem(String playingId) {
        // Each item asks the shared melodies player whether it plays it; several tiles may change,
        // hence the full refresh.
        for (SoundsItem item : soundsItems) {
            item.setPlaying(MediaPlayerService.relaxingMediaPlayerMelodies.isPlaying(item));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return soundsItems.size();
    }

    /**
     * Caches the five views of item_sound, found once per inflated tile.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture, playing, details, favorite;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.imageView_sound_picture);
            playing = view.findViewById(R.id.imageView_sound_playing);
            details = view.findViewById(R.id.imageView_sound_details);
            favorite = view.findViewById(R.id.imageView_sound_favorite);
            name = view.findViewById(R.id.textView_sound_name);
        }
    }
}
