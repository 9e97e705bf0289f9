/*
 * Hosts the home screen: a splash GIF plays once, then the fragment picked by the launching
 * intent's action fills the container, and the drawer menu, title bar and click handlers are set
 * up. Each fragment back stack entry is named with its screen title, and onBackStackChanged copies
 * the top entry's name into the title bar, which also hides the marketplace button on the
 * marketplace screen. A static preference listener and a static stop-button view show the stop
 * button only while PlayingPref reports playback. A local "intentExitApp" broadcast or a stopped
 * timer releases the players and finishes the activity.
 */
package com.selmevel.relaxingnaturesounds.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selmevel.relaxingnaturesounds.BuildConfig;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseActivity;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.downloads.DownloadsRootFragment;
import com.selmevel.relaxingnaturesounds.ui.favorite.FavoriteRootFragment;
import com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.HomeSoundFragment;
import com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.adapter.HomeMenuListAdopter;
import com.selmevel.relaxingnaturesounds.ui.marketplace.MarketplaceRootFragment;
import com.selmevel.relaxingnaturesounds.ui.setting.SettingFragment;
import com.selmevel.relaxingnaturesounds.utils.MyPrefs;
import com.selmevel.relaxingnaturesounds.utils.MyUtils;
import com.selmevel.relaxingnaturesounds.utils.NotificationUtils;
import com.selmevel.relaxingnaturesounds.utils.PlayingPref;
import com.selmevel.relaxingnaturesounds.utils.TimePrefs;
import com.selmevel.relaxingnaturesounds.utils.UpdateAsyncTask;

import java.util.Stack;

public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Action that the LocalBroadcast receiver registered in onCreate listens for.
     */
    public static final String ACTION_LOCAL_BROADCAST = "localbroadcast";
    public static final String ACTION_LOCAL_BROADCAST_PLAY_PAUSE = "PLAY_PAUSE";

    public static final int HOME_REQUEST_CODE = 1;
    public static final int OFFLINE_REQUEST_CODE = 2;
    public static final int ONLINE_REQUEST_CODE = 3;
    public static final int MARKETPLACE_REQUEST_CODE = 4;


    public static SoundsItem lastAnimatedSoundItem;
    public static SoundsItem currentAnimatedSoundItem;

    // Shows the stop button only while something is playing
    public static SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The view is null before onCreate runs and after onDestroy clears it, so a preference
            // change then is skipped.
            if (imageView_home_stop != null) {
                if (PlayingPref.anyPlaying()) {
                    imageView_home_stop.setVisibility(View.VISIBLE);
                } else {
                    imageView_home_stop.setVisibility(View.GONE);
                }
            }
        }
    };

    @BindView(R.id.drawer_layout)
    public DrawerLayout drawer_layout;

    @BindView(R.id.list_menu_home)
    ListView list_menu_home;
    @BindView(R.id.text_home_time)
    TextView text_home_time;
    @BindView(R.id.textView_home_title)
    TextView textView_home_title;
    @BindView(R.id.imageView_home_marketplace)
    ImageView img_marketplace;
    @BindView(R.id.home_splash)
    ImageView home_splash;

    @BindView(R.id.linearLayout_home_container)
    LinearLayout homeContainer;


    HomeMenuListAdopter homeMenuListAdopter;
    boolean doubleBackToExitPressedOnce = false;
    Boolean isMarketplaceClicked = false;
    Boolean splashInit = true;

    public String adUnitId;

    LocalBroadcastManager localBroadcastManager;
    LocalBroadcast localBroadcast;
    int versionCode;
    public Stack<String> titles;
    /**
     * Static so the static listener above can reach it; onCreate sets it and onDestroy clears it
     * only when it still belongs to that activity.
     */
    static ImageView imageView_home_stop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Views are looked up here, before showSplash loads the GIF into home_splash and before
        // loadHomeScreen animates homeContainer.
        bindingViews();
        updateTrigger();
        registerBroadcast();
        titles = new Stack<>();
        imageView_home_stop = findViewById(R.id.imageView_home_stop);
        // Registering before the direct call below means later playback changes keep the button in
        // step after its initial state is set.
        PlayingPref.getInstance(this).registerListener(mPreferencesListener);
        mPreferencesListener.onSharedPreferenceChanged(null, null);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationUtils.getInstance(this).createChannel();
        ButterKnife.bind(this);
        showSplash();
        TimePrefs timePrefs = TimePrefs.getInstance(this);
        // A stored time of 0 is treated as unset and given 180, the same value exitApp and
        // updateTimerIfRunning write back when they stop playback.
        if (timePrefs.getTime() == 0) {
            timePrefs.saveTime(180);
        }
        localBroadcast = new LocalBroadcast();
        localBroadcastManager.registerReceiver(localBroadcast, new IntentFilter(MainActivity.ACTION_LOCAL_BROADCAST));

    }

    //exit receiver
    private BroadcastReceiver exitApp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exitApp();
        }
    };

    void registerBroadcast() {
        LocalBroadcastManager.getInstance(this).registerReceiver(exitApp, new IntentFilter("intentExitApp"));
    }

    void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitApp);
    }

    /**
     * Tears playback down before closing: the timer is stopped and the time reset to 180, every
     * player is released, the service leaves the foreground, all of this app's notifications are
     * cancelled, and only then does the service stop itself and the activity finish.
     */
    void exitApp() {
        getMediaPlayerService().stopTimer();
        TimePrefs timePrefs = TimePrefs.getInstance(this);
        timePrefs.saveTime(180);
        getMediaPlayerService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.RELEASE_ALL_PLAYERS, 0, 0, 0, 0, null);
        getMediaPlayerService().stopMediaPlayerInForeground();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        getMediaPlayerService().stopSelf();
        finish();
    }

    void showSplash() {
        // The splash GIF skips the disk cache, and its listener decides when the home screen
        // appears.
        Glide.with(this).asGif()
                .load(R.drawable.splash)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .addListener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // If the GIF cannot load the home screen is shown at once, so a failed
                        // splash does not leave the user on a blank screen.
                        loadHomeScreen();
                        ratesUsDialog();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // One loop only, so onAnimationEnd fires after a single pass of the GIF.
                        resource.setLoopCount(1);
                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationStart(Drawable drawable) {
                                super.onAnimationStart(drawable);
                            }

                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                                // splashInit lets the home screen and rating check run once, even
                                // if the animation end is reported more than once.
                                if (splashInit) {
                                    splashInit = false;
                                    loadHomeScreen();
                                    ratesUsDialog();
                                }
                            }
                        });
                        return false;
                    }
                }).into(home_splash);
    }


    void loadHomeScreen() {

        // Cross-fade: the splash fades out over 100 ms while the container fades in over 500 ms.
        home_splash.animate().alpha(0f).setDuration(100);
        homeContainer.animate().alpha(1f).setDuration(500);

        // The splash can finish after the activity state has been saved, so initResources commits
        // its fragment allowing state loss. An IllegalStateException is still caught here, which
        // lets initData and addListener run, so the timer label and the click handlers get set up.
        try {
            initResources();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        initData();
        addListener();

    }

    /**
     * Counts calls in the "rateUs" preference and asks for a rating on the call that finds 5.
     * Trace from a fresh install: calls one to five store 1 to 5, and the sixth reads 5 and shows
     * the dialog. "Rate Us" stores 6, after which the count only grows and never reads 5 again;
     * "Later" stores 0, so the dialog returns six calls later; closing it with neither button
     * leaves 5, so it shows again on the next call.
     */
    private void ratesUsDialog() {


        SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);

        int timesLoggedIn = preferences.getInt("rateUs", 0);


        if (timesLoggedIn == 5) {
            AlertDialog.Builder builder;
            // The Material light dialog theme only exists from API 21; older devices get the
            // default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this);
            }
            builder.setTitle("Rate Us")
                    .setMessage("Please spare a few moments to rate us if you like using our app")
                    .setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Tries the Play Store app's market scheme first and falls back to
                                // the web page when no app can handle that link.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                            preferences.edit().putInt("rateUs", timesLoggedIn + 1).apply();
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                            preferences.edit().putInt("rateUs", 0).apply();
                        }
                    })
                    .show();

        } else {
            preferences.edit().putInt("rateUs", timesLoggedIn + 1).apply();

        }

    }


    // Binding Ui Views
    private void bindingViews() {
        drawer_layout = findViewById(R.id.drawer_layout);
        list_menu_home = findViewById(R.id.list_menu_home);
        text_home_time = findViewById(R.id.text_home_time);
        textView_home_title = findViewById(R.id.textView_home_title);
        img_marketplace = findViewById(R.id.imageView_home_marketplace);
        home_splash = findViewById(R.id.home_splash);
        homeContainer = findViewById(R.id.linearLayout_home_container);
    }

    //Trigger if the stored upgrade code is changed
    private void updateTrigger() {
        // Kept in its own "UPGRADE" preferences file, apart from the rating counter and the timer
        // flag.
        SharedPreferences prefs = getSharedPreferences("UPGRADE", Context.MODE_PRIVATE);
        int mVersionCode = prefs.getInt("versionCode", 0);
        // The stored code starts at 0 on a first install, so the update work also runs then.
        if (mVersionCode != BuildConfig.VERSION_CODE) {
            Glide.get(this).clearMemory();
            new UpdateAsyncTask().execute(getApplicationContext());
        }
        // Written on every launch, so the block above runs once per install or version change and
        // not on later launches of the same version.
        prefs.edit().putInt("versionCode", BuildConfig.VERSION_CODE).apply();
    }

    /**
     * When Activity is destroyed unregister broadcast
     */
    @Override
    public void onDestroy() {
        try {
            unRegisterReceiver();
            // Both unregister calls share one try, so if the first throws the second is skipped
            // and the exception is only logged.
            localBroadcastManager.unregisterReceiver(localBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A newer home screen may already hold the static view, so only this one's own is cleared.
        if (imageView_home_stop == findViewById(R.id.imageView_home_stop)) {
            imageView_home_stop = null;
        }
        super.onDestroy();
    }


    @Override
    public void updateUI(String title, boolean isMusicPlaying, int imgResId) {
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
    }

    /**
     * When the timer reports it is running the label shows the remaining time; when it is not, the
     * label is hidden, the saved time goes back to 180, every player is released and the activity
     * finishes.
     */
    @Override
    public void updateTimerIfRunning(long seconddLeft, boolean isRunning) {
        if (isRunning) {
            if (text_home_time.getVisibility() == View.GONE) {
                text_home_time.setVisibility(View.VISIBLE);
            }
            String timerText = MyUtils.secToTimeForHomeScreen(seconddLeft);
            text_home_time.setText(timerText);
        } else {
            text_home_time.setVisibility(View.GONE);
            TimePrefs timePrefs = TimePrefs.getInstance(this);
            timePrefs.saveTime(180);
            getMediaPlayerService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.RELEASE_ALL_PLAYERS, 0, 0, 0, 0, null);
            finish();
        }
    }

    private void addListener() {
        // Clearing PlayingPref first lets mPreferencesListener hide this button once anyPlaying()
        // turns false; the empty category id is then sent to observers and the service releases
        // every player.
        imageView_home_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayingPref.getInstance(MainActivity.this.getApplicationContext()).clearPlaying();
                CategoryIdObservable.getInstance().musicStateChanged("");
                getMediaPlayerService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.RELEASE_ALL_PLAYERS, 0, 0, 0, 0, null);
            }
        });

        img_marketplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMarketplaceClicked = true;
                navToMarketplace();
            }
        });
    }

    /**
     * Pushes the marketplace on top of the current screen with its title as the back stack name,
     * so onBackStackChanged sets the title and hides the marketplace button, and Back pops to the
     * previous screen.
     */
    void navToMarketplace() {
        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        textView_home_title.setText(R.string.marketplace);
        String tag = getString(R.string.marketplace);
        titles.push(getString(R.string.marketplace));
        fragmentTransaction.addToBackStack(tag);
        MarketplaceRootFragment marketplaceFragment = new MarketplaceRootFragment();
        fragmentTransaction.replace(R.id.container_fragments, marketplaceFragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * To init the activity data
     */
    private void initData() {

        // Uses the service's static timer flag and the saved time to set up the label once;
        // updateTimerIfRunning keeps it current after that.
        if (MediaPlayerService.isTimerRunning) {
            if (text_home_time.getVisibility() == View.GONE) {
                text_home_time.setVisibility(View.VISIBLE);
            }
            String timerText = MyUtils.secToTimeForHomeScreen(TimePrefs.getInstance(this).getTime());
            text_home_time.setText(timerText);
        } else {
            text_home_time.setVisibility(View.GONE);
        }

    }

    /**
     * To init the activity resources data
     */
    private void initResources() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment;
        String tag;
        // A null action is mapped to the empty string, which no case matches, so it takes the
        // default branch.
        switch (getIntent().getAction() != null ? getIntent().getAction() : "") {
            case "com.selmevel.relaxingnaturesounds.MARKETPLACE":
                fragment = new MarketplaceRootFragment();
                break;
            case "com.selmevel.relaxingnaturesounds.FAVORITE":
                fragment = new FavoriteRootFragment();
                break;
            case "com.selmevel.relaxingnaturesounds.DOWNLOADS":
                fragment = new DownloadsRootFragment();
                break;
            case "com.selmevel.relaxingnaturesounds.SETTINGS":
                fragment = new SettingFragment();
                break;
            default:
                fragment = MyUtils.getFragmentForDefault(this);
        }
        if (fragment instanceof HomeSoundFragment) {
            MyPrefs myPrefs = MyPrefs.getInstance(this);
            myPrefs.checkInappStatus();
            // The home screen does not show ads from this branch
            boolean isAdRemove = true;
            if (!isAdRemove) {
                showAds();
            }
            // The home fragment is handed a fixed "Home" category through its arguments bundle.
            Category category = new Category("", "Home, Installed, Offline, Musics", "Home", 0, "");
            category.setCategoryId("Home");
            Bundle bundle = new Bundle();
            bundle.putParcelable("category", category);
            fragment.setArguments(bundle);
            tag = getResources().getString(R.string.home);
            fragmentTransaction.addToBackStack(tag);
        } else if (fragment instanceof FavoriteRootFragment) {
            MyPrefs myPrefs = MyPrefs.getInstance(this);
            boolean isAdRemove = myPrefs.checkInappStatus();
            if (!isAdRemove) {
                showAds();
            }

            tag = getResources().getString(R.string.favorite);
            fragmentTransaction.addToBackStack(tag);
        } else if (fragment instanceof DownloadsRootFragment) {
            MyPrefs myPrefs = MyPrefs.getInstance(this);
            boolean isAdRemove = myPrefs.checkInappStatus();
            if (!isAdRemove) {
                showAds();
            }
            tag = getResources().getString(R.string.downloads);
            fragmentTransaction.addToBackStack(tag);
        } else if (fragment instanceof MarketplaceRootFragment) {
            MyPrefs myPrefs = MyPrefs.getInstance(this);
            boolean isAdRemove = myPrefs.checkInappStatus();
            if (!isAdRemove) {
                showAds();
            }
            tag = getResources().getString(R.string.marketplace);
            fragmentTransaction.addToBackStack(tag);
        } else if (fragment instanceof SettingFragment) {
            MyPrefs myPrefs = MyPrefs.getInstance(this);
            boolean isAdRemove = myPrefs.checkInappStatus();
            if (!isAdRemove) {
                showAds();
            }
            tag = getResources().getString(R.string.settings);
            fragmentTransaction.addToBackStack(tag);
        }
        fm.addOnBackStackChangedListener(this);
        fragmentTransaction.replace(R.id.container_fragments, fragment);
        // Allowing state loss lets the commit go through when the splash ends after the activity
        // state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
        settingUpOptionMenuItem();

        // The ad check is repeated after the branches; showAds returns early when the banner is
        // already visible, so a second call does not load a new ad.
        MyPrefs myPrefs = MyPrefs.getInstance(this);
        boolean isAdRemove = myPrefs.checkInappStatus();
        if (!isAdRemove) {
            showAds();
        }
    }

    /**
     * Set the title for the action bar items
     *
     * @param title
     */
    public void setActionbarTitle(String title) {
        textView_home_title.setText(title);
        // The comparison ignores case, because the title may come from a back stack name as well
        // as from a string resource.
        if (title.equalsIgnoreCase(getString(R.string.marketplace))) {
            img_marketplace.setVisibility(View.GONE);
        } else {
            img_marketplace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * To set up the option menu list
     */
    private void settingUpOptionMenuItem() {
        // The adapter is handed onBackStackChanged by method reference, the same title refresh
        // that the back stack listener runs.
        homeMenuListAdopter = new HomeMenuListAdopter(this, this::onBackStackChanged);
        list_menu_home.setAdapter(homeMenuListAdopter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the "timerRunning" flag from the "sharedPreferences" file, not the service's
        // static flag that initData uses, and changes only the label's visibility, not its text.
        SharedPreferences prefs = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("timerRunning", false)) {
            text_home_time.setVisibility(View.VISIBLE);
        } else {
            text_home_time.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAds() {
        AdView bannerAdView = findViewById(R.id.banner_ad_view);

        // A banner that is already visible keeps its current ad instead of building a new request.
        if (bannerAdView.getVisibility() == View.VISIBLE) {
            return;
        }

        bannerAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    @Override
    public void removeAds() {
        AdView bannerAdView = findViewById(R.id.banner_ad_view);
        bannerAdView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The first screen added by initResources is itself a back stack entry, so popping stops
        // at one entry and the container never goes empty; at that point Back starts the exit
        // sequence.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            // The first Back shows a toast, and a second Back within 20000 ms (20 seconds)
            // finishes the activity; after that the flag resets and the toast is needed again.
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.back_to_exit_text),
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 20000);
        }
    }

    @Override
    public void onBackStackChanged() {
        // The top entry is at count minus one; with an empty stack the index is -1 and the title
        // is left as it is. Example: after navToMarketplace the stack is Home then Marketplace, so
        // the title becomes Marketplace and the button hides; Back pops to Home, the title becomes
        // Home and the button shows again.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        int index = backStackCount - 1;
        if (index >= 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(index).getName();
            setActionbarTitle(tag);
        }
    }

    public void onMenuClicked(View v) {
        // Toggles the drawer on the start edge, closing it if open and opening it otherwise.
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START);
        } else {
            drawer_layout.openDrawer(Gravity.START);
        }
    }


    class LocalBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
