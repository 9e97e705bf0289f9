/*
 * Owns at most one MediaPlayer, plus the source and SoundsItem it was started with. prepare first
 * releases the previous player, then builds a new one from the source, sets looping and volume,
 * starts it and records the result in the item's playing flag. play, pause and changeVolume act on
 * that player when there is one. release also clears the source and item, so the getters return
 * null until the next prepare.
 */
package com.selmevel.relaxingnaturesounds.service.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import java.io.IOException;

/**
 * One looping MediaPlayer of one type (melodies or music) and the sound it was given: a raw
 * resource id or a file path or URL. Volume runs from 0 to 100.
 */
public class RelaxingMediaPlayer {
    private static final String TAG = "RelaxingMediaPlayer";
    private final int mediaPlayerType;
    private MediaPlayer mediaPlayer;
    private Object rawId;
    private SoundsItem soundsItem;
    /**
     * Kept even without a player, so getVolume reports the last value set.
     */
    private int volume = VolumePref.DEFAULT_VOLUME;

    public RelaxingMediaPlayer(int mediaPlayerType) {
        this.mediaPlayerType = mediaPlayerType;
    }

    /**
     * Replaces whatever this player held and starts the new sound, looping.
     */
    public void prepare(Context context, Object resource, int volume, SoundsItem item) {
        release();
        rawId = resource;
        soundsItem = item;
        if (resource instanceof Integer) {
            // MediaPlayer.create returns an already prepared player, or null on failure, which
            // leaves this holder with no player.
            mediaPlayer = MediaPlayer.create(context, (Integer) resource);
        } else if (resource != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(resource.toString());
                // prepare is synchronous, so a remote URL blocks the calling thread until enough
                // is buffered.
                mediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "cannot play " + resource, e);
                mediaPlayer.release();
                // After a failure there is no player, so isPlaying is false and the item is marked
                // as not playing.
                mediaPlayer = null;
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            changeVolume(volume);
            mediaPlayer.start();
        }
        if (item != null) {
            item.setPlaying(isPlaying());
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        rawId = null;
        soundsItem = null;
    }

    public void changeVolume(int volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            // Scales 0 to 100 into MediaPlayer's 0.0 to 1.0, the same on both channels: 40 becomes
            // 0.4f.
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Whether this player is playing the given sound.
     */
    public boolean isPlaying(SoundsItem item) {
        // isPlaying() short-circuits first, so item is dereferenced only while a sound plays; the
        // match is by wallpaperId.
        return isPlaying() && item.getWallpaperId().equals(getWallpaperId());
    }

    public int getVolume() {
        return volume;
    }

    public int getMediaPlayerType() {
        return mediaPlayerType;
    }

    public Object getRawId() {
        return rawId;
    }

    public boolean isObjectNull(Object object) {
        return object == null;
    }

    public SoundsItem getSoundsItem() {
        return soundsItem;
    }

    public String getSoundName() {
        return soundsItem != null ? soundsItem.getName() : null;
    }

    /**
     * The name of the sound this player was given, or null before it has a source.
     */
    public String getSoundNameFromSource() {
        // Differs from getSoundName after prepare with a null source: the item is kept but rawId
        // is null, so this returns null.
        return rawId != null ? getSoundName() : null;
    }

    public String getWallpaperId() {
        return soundsItem != null ? soundsItem.getWallpaperId() : null;
    }

    public String getCategoryId() {
        return soundsItem != null ? soundsItem.getCategoryId() : null;
    }
}
