/*
 * Feeds the navigation drawer's list with five fixed entries and performs the switch when one is
 * tapped. Each entry's string resource id is its label source, its item id and its key in
 * navigate. A tap replaces the content fragment, pushes the title onto the activity's titles stack
 * and names the back-stack entry after it, runs the transaction at once, closes the drawer and
 * then calls the supplied callback.
 */
package com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.adapter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selmevel.relaxingnaturesounds.Config;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.ui.downloads.DownloadsRootFragment;
import com.selmevel.relaxingnaturesounds.ui.favorite.FavoriteRootFragment;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.ui.marketplace.MarketplaceRootFragment;
import com.selmevel.relaxingnaturesounds.ui.setting.SettingFragment;
import com.selmevel.relaxingnaturesounds.utils.MyUtils;

/**
 * The drawer's entries. Choosing one puts its screen in the content, on the back stack under its
 * title, closes the drawer and then runs the callback.
 */
public class HomeMenuListAdopter extends BaseAdapter {
    /**
     * Order here is drawer order; an id with no case in navigate falls to the home branch.
     */
    private static final int[] TITLES = {R.string.home, R.string.marketplace, R.string.favorite, R.string.downloads, R.string.settings};
    private final MainActivity activity;
    private final Runnable onNavigated;

    public HomeMenuListAdopter(MainActivity activity, Runnable onNavigated) {
        this.activity = activity;
        this.onNavigated = onNavigated;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public String getItem(int position) {
        return activity.getString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        return TITLES[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; the cast needs item_menu's root view to be a
        // TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_menu, parent, false));
        view.setText(getItem(position));
        // Reassigned on every bind because a recycled row would otherwise keep the previous
        // position.
        view.setOnClickListener(v -> navigate(position));
        return view;
    }

    private void navigate(int position) {
        Fragment fragment;
        switch (TITLES[position]) {
            case R.string.marketplace:
                fragment = new MarketplaceRootFragment();
                break;
            case R.string.favorite:
                fragment = new FavoriteRootFragment();
                break;
            case R.string.downloads:
                fragment = new DownloadsRootFragment();
                break;
            case R.string.settings:
                fragment = new SettingFragment();
                break;
            // Home entry: a fresh default fragment given a Category carrying HOME_CATEGORY_ID
            // under the category argument key.
            default:
                fragment = MyUtils.getFragmentForDefault(activity);
                Category category = new Category("", "Home, Installed, Offline, Musics", "Home", 0, "");
                category.setCategoryId(Config.HOME_CATEGORY_ID);
                Bundle bundle = new Bundle();
                bundle.putParcelable("category", category);
                fragment.setArguments(bundle);
        }
        String title = getItem(position);
        // Pushed alongside a back-stack entry of the same name, so the stack of titles follows the
        // fragment history.
        activity.titles.push(title);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.container_fragments, fragment).addToBackStack(title).commit();
        // Runs the commit now, so the new fragment is in place before the drawer closes and
        // onNavigated runs.
        fm.executePendingTransactions();
        activity.drawer_layout.closeDrawer(Gravity.START);
        onNavigated.run();
    }
}
