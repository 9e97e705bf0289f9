/*
 * Builds the lists of bundled items from three parallel resource arrays (names, pictures and raw
 * sounds), one SoundsItem per name. Each item is tagged with a category and an id derived from its
 * index. Its volume is read from VolumePref: from the music store for the music list and from the
 * sound store otherwise. getInstance returns a fresh Config on every call, and that Config holds
 * only the application context.
 */
package com.selmevel.relaxingnaturesounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import java.util.ArrayList;

/**
 * What the app ships: the bundled sounds (category "Home") and the bundled music, from resources.
 */
public class Config {
    public static final String HOME_CATEGORY_ID = "Home";
    public static final String MUSIC_CATEGORY_ID = "Music";
    private final Context context;

    private Config(Context context) {
        // Keeping the application context means a Config never keeps a screen alive.
        this.context = context.getApplicationContext();
    }

    public static Config getInstance(Context context) {
        return new Config(context);
    }

    public ArrayList<SoundsItem> getDefaultWallpapers() {
        return load(R.array.default_sound_names, R.array.default_sound_pictures, R.array.default_sound_raws, HOME_CATEGORY_ID, false);
    }

    public ArrayList<SoundsItem> getMusicList() {
        return load(R.array.music_names, R.array.music_pictures, R.array.music_raws, MUSIC_CATEGORY_ID, true);
    }

    private ArrayList<SoundsItem> load(int namesId, int picturesId, int rawsId, String categoryId, boolean isMusic) {
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(namesId);
        TypedArray pictures = resources.obtainTypedArray(picturesId);
        TypedArray raws = resources.obtainTypedArray(rawsId);
        VolumePref volumePref = VolumePref.getInstance(context);
        ArrayList<SoundsItem> items = new ArrayList<>();
        // The names array sets the count; a picture or raw array shorter than it yields resource
        // id 0 for the missing indexes.
        for (int i = 0; i < names.length; i++) {
            SoundsItem item = new SoundsItem();
            // Ids come from category and index, so the third home sound becomes "Home_2";
            // reordering the arrays changes which sound an id, and its saved volume, belongs to.
            item.setWallpaperId(categoryId + "_" + i);
            item.setCategoryId(categoryId);
            item.setName(names[i]);
            item.setWallpaperUrl("android.resource://" + context.getPackageName() + "/" + pictures.getResourceId(i, 0));
            item.setRawId(raws.getResourceId(i, 0));
            item.setSoundVolume(isMusic ? volumePref.getMusicVolume(item.getWallpaperId(), categoryId)
                    : volumePref.getSoundVolume(item.getWallpaperId(), categoryId));
            items.add(item);
        }
        // The items keep only resource ids and strings, so the arrays can be recycled once the
        // loop ends.
        pictures.recycle();
        raws.recycle();
        return items;
    }
}
