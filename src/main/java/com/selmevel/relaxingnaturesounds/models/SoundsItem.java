/*
 * Plain data holder for one sound, built empty and filled by setters (as Config does for bundled
 * items) or read from a wallpaper table row. The players and lists use its id, category, name,
 * picture and volume. wallpaperId is the identity RelaxingMediaPlayer compares when asked whether
 * an item is playing. getSound picks the source handed to the player.
 */
package com.selmevel.relaxingnaturesounds.models;

import android.database.Cursor;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract.WallpaperEntry;

/**
 * One sound with its picture. Bundled sounds carry a raw resource id; downloaded ones the path of
 * their stored file in soundUrl, marketplace ones its URL. Plain fields, so Gson can carry it
 * between screens.
 */
public class SoundsItem {
    private String wallpaperId;
    private String categoryId;
    private String name;
    private String description;
    private String wallpaperUrl;
    private String soundUrl;
    private String created;
    private String updated;
    private int position;
    private String type;
    private String price;
    private String packageName;
    private boolean isFav;
    private int numberOfDownloads;
    private float downloadingPercentage;
    private boolean isBuffering;
    /**
     * 0 means there is no bundled sound, so getSound falls back to soundUrl.
     */
    private int rawId;
    /**
     * Not a column; RelaxingMediaPlayer.prepare and the music list set it after playback changes.
     */
    private boolean playing;
    /**
     * Volume on the 0 to 100 scale RelaxingMediaPlayer uses; it is not a column, so Config and the
     * music list fill it from VolumePref.
     */
    private int soundVolume;

    public SoundsItem() {
    }

    /**
     * Reads the cursor's current row; rawId, playing and soundVolume are not columns and stay 0
     * and false.
     */
    public SoundsItem(Cursor cursor) {
        wallpaperId = cursor.getString(cursor.getColumnIndex(WallpaperEntry.wallpaperId));
        categoryId = cursor.getString(cursor.getColumnIndex(WallpaperEntry.categoryId));
        name = cursor.getString(cursor.getColumnIndex(WallpaperEntry.name));
        description = cursor.getString(cursor.getColumnIndex(WallpaperEntry.description));
        wallpaperUrl = cursor.getString(cursor.getColumnIndex(WallpaperEntry.wallpaperUrl));
        soundUrl = cursor.getString(cursor.getColumnIndex(WallpaperEntry.soundUrl));
        created = cursor.getString(cursor.getColumnIndex(WallpaperEntry.created));
        updated = cursor.getString(cursor.getColumnIndex(WallpaperEntry.updated));
        position = cursor.getInt(cursor.getColumnIndex(WallpaperEntry.position));
        type = cursor.getString(cursor.getColumnIndex(WallpaperEntry.type));
        price = cursor.getString(cursor.getColumnIndex(WallpaperEntry.price));
        packageName = cursor.getString(cursor.getColumnIndex(WallpaperEntry.packageName));
        // Flags are stored as integers; any nonzero value reads as true.
        isFav = cursor.getInt(cursor.getColumnIndex(WallpaperEntry.isFav)) != 0;
        numberOfDownloads = cursor.getInt(cursor.getColumnIndex(WallpaperEntry.numberOfDownloads));
        downloadingPercentage = cursor.getFloat(cursor.getColumnIndex(WallpaperEntry.downloadingPercentage));
        isBuffering = cursor.getInt(cursor.getColumnIndex(WallpaperEntry.isBuffering)) != 0;
    }

    /**
     * What the player is given: the raw resource id of a bundled sound, else the file or URL.
     */
    public Object getSound() {
        // The cast boxes rawId to Integer, which RelaxingMediaPlayer.prepare tells apart from a
        // String by instanceof. A rawId of 7 gives Integer 7; a rawId of 0 gives soundUrl, which
        // is null when no URL was set.
        return rawId != 0 ? (Object) rawId : soundUrl;
    }

    public String getWallpaperId() {
        return wallpaperId;
    }

    public void setWallpaperId(String wallpaperId) {
        this.wallpaperId = wallpaperId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getWallpaperUrl() {
        return wallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        this.wallpaperUrl = wallpaperUrl;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public int getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public int getNumberOfDownloads() {
        return numberOfDownloads;
    }

    public float getDownloadingPercentage() {
        return downloadingPercentage;
    }

    public void setDownloadingPercentage(float downloadingPercentage) {
        this.downloadingPercentage = downloadingPercentage;
    }

    /**
     * Any nonzero id makes getSound return it instead of soundUrl.
     */
    public void setRawId(int rawId) {
        this.rawId = rawId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(int soundVolume) {
        this.soundVolume = soundVolume;
    }
}
