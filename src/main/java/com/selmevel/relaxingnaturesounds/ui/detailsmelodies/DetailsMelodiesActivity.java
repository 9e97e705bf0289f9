/*
 * Shows one sound full screen, passed in as Gson JSON, and lets the user play or pause it through
 * the media player service, change its volume, start or stop a sleep timer, open a music picker
 * and set its picture as the wallpaper. onCreateUI restores the sound from saved state or the
 * launching intent. It then builds the music list from config plus the database, creates the two
 * slide-up fragments, wires the listeners and starts a 7 second idle countdown that fades the
 * controls out and reveals the wallpaper button. Service callbacks and a local broadcast keep the
 * play icon and the music list in step. Leaving hands the sound back as JSON in the activity
 * result, after an interstitial when one is loaded and no in-app purchase is recorded.
 */
package com.selmevel.relaxingnaturesounds.ui.detailsmelodies;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.selmevel.relaxingnaturesounds.BuildConfig;
import com.selmevel.relaxingnaturesounds.Config;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseActivity;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.database.DatabaseProvider;
import com.selmevel.relaxingnaturesounds.database.UriHelper;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.models.SoundsItem;
import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.fragment.addmusic.AddMusicFragment;
import com.selmevel.relaxingnaturesounds.ui.detailsmelodies.fragment.settimer.SetTimerFragment;
import com.selmevel.relaxingnaturesounds.utils.CastingUtils;
import com.selmevel.relaxingnaturesounds.utils.MyColorUtils;
import com.selmevel.relaxingnaturesounds.utils.MyPrefs;
import com.selmevel.relaxingnaturesounds.utils.MyUtils;
import com.selmevel.relaxingnaturesounds.utils.TimePrefs;
import com.selmevel.relaxingnaturesounds.utils.VolumePref;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the callbacks of both fragments, so each fragment can ask this activity to close it
 * or to start the timer.
 */
public class DetailsMelodiesActivity extends BaseActivity implements AddMusicFragment.CallbackAddMusicDownButton, SetTimerFragment.CallbackSetTimmerDownButton {

    private static final String TAG = DetailsMelodiesActivity.class.getSimpleName();
    /**
     * One key serves three places: the launching intent extra, the saved instance state and the
     * result intent, each holding the JSON of a SoundsItem.
     */
    public static final String MY_EXTRA_SOUND_OBJECT = "soundObject";
    /**
     * Created only when no in-app purchase is recorded, so it stays null for paying users and
     * backButtonPressed tests for null.
     */
    private InterstitialAd mInterstitialAd;
    SetTimerFragment setTimerFragment;
    AddMusicFragment addMusicFragment;
    @BindView(R.id.detailScreenFrameLayout)
    FrameLayout detailScreenFrameLayout;
    @BindView(R.id.detailScreenActionBar)
    LinearLayout detailScreenActionBar;
    Config config;
    LocalBroadcast localBroadcast;
    LocalBroadcastManager localBroadcastManager;
    @BindView(R.id.seekbar_detailsMelodies_volume)
    SeekBar seekbar_detailsMelodies_volume;
    /**
     * Lets the volume button toggle the seekbar instead of reading its visibility back.
     */
    boolean isSoundSliderShowing = false;
    @BindView(R.id.layout_detailsMelodies_setWallpaper)
    LinearLayout layout_detailsMelodies_setWallpaper;

    /**
     * Back takes one step at a time: an attached music or timer fragment is closed first. Only
     * when neither is attached does the activity return the current sound, with any play state and
     * volume changed here, as RESULT_OK.
     */
    public void backButtonPressed(View view) {
        if (addMusicFragment.isAdded()) {
            removeFragment(addMusicFragment);
        } else if (setTimerFragment.isAdded()) {
            removeFragment(setTimerFragment);
        } else {

            Intent resultIntent = new Intent();
            resultIntent.putExtra(MY_EXTRA_SOUND_OBJECT,gson.toJson(soundsItem));

            setResult(RESULT_OK, resultIntent);

            // The ad path runs only for a non-null interstitial without a recorded purchase, and
            // finish is deferred to the ad's close.
            if (mInterstitialAd != null && !MyPrefs.getInstance(this).checkInappStatus()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // finish is posted 2 ms later on a fresh Handler instead of being called
                        // inside the listener.
                        new Handler().postDelayed(() -> finish(), 2);
                    }
                });
                if (mInterstitialAd.isLoaded()) {
                    // Clearing the click listeners and hiding the seekbar before the ad shows
                    // keeps taps from reaching the controls of an activity that is about to
                    // finish.
                    removeListeners();
                    hideSoundSeekbar();
                    mInterstitialAd.show();
                } else {
                    // An ad that has not finished loading is skipped, so leaving never waits on
                    // the network.
                    finish();
                }
            } else {
                finish();
            }
        }
    }


    private void hideSoundSeekbar() {
        seekbar_detailsMelodies_volume.setVisibility(View.GONE);
        isSoundSliderShowing = false;
    }

    /**
     * Detaches every click listener that addingListener installed, except the background touch and
     * seekbar listeners.
     */
    private void removeListeners() {
        text_detailsMelodies_play.setOnClickListener(null);
        text_detailsMelodies_stop.setOnClickListener(null);
        frameLayout_detailsMelodies_selectMusic.setOnClickListener(null);
        frameLayout_detailsMelodies_changeVolume.setOnClickListener(null);
        frameLayout_detailsMelodies_setTimer.setOnClickListener(null);
        imageView_detailsMelodies_play.setOnClickListener(null);
        layout_detailsMelodies_setWallpaper.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same step-by-step logic as the on-screen back
        // arrow.
        backButtonPressed(imageView_detailsMelodies_back);
    }

    /**
     * Does nothing for a null or detached fragment, so repeated close requests from buttons and
     * callbacks are harmless.
     */
    public void removeFragment(Fragment fragment) {

        FragmentManager fm = getSupportFragmentManager();
        if (fragment != null && fragment.isAdded()) {
            fm.beginTransaction().setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down
            ).remove(fragment).commit();
        }
    }

    /**
     * replace in frameLayout_container means opening one fragment drops the other. Removing the
     * fade callback keeps the controls from fading away while a fragment is open.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down
        );
        ft.replace(R.id.frameLayout_container, fragment);
        ft.commit();
        screenFadeHandler.removeCallbacks(screenFadeRunnable);
    }

    @Override
    public void addMusicDownButtonClicked() {
        removeFragment(addMusicFragment);
        // Restarts the idle countdown that addFragment cancelled, so the controls fade again 7
        // seconds after the picker closes.
        updateFadeOutTimer();
    }

    @Override
    public void setTimmerDownButtonClicked() {
        Log.d("TimerDownButton", " clicked");
        removeFragment(setTimerFragment);
    }

    @Override
    public void setTimmer() {
        // Simulates a tap on the Play text, so the timer starts through the same bounce animation
        // and TimePrefs lookup as a real tap.
        text_detailsMelodies_play.performClick();
    }

    /**
     * Re-syncs the music list from the service after returning to the screen. The music player is
     * checked first and the melodies player only when there is no music player, so at most one of
     * them updates the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // update melodies ui if melodies are playing

        if (getMediaPlayerService().relaxingMediaPlayerMusic!=null&&getMediaPlayerService().intentAction!="com.selmevel.lofi.action.stop") {
            String soundName = getMediaPlayerService().relaxingMediaPlayerMusic.getSoundName();
            boolean isPlaying = getMediaPlayerService().relaxingMediaPlayerMusic.isPlaying();
            int volume = getMediaPlayerService().relaxingMediaPlayerMusic.getVolume();
            updateMusicItemList(soundName, isPlaying, volume);
        }
        else if (getMediaPlayerService().relaxingMediaPlayerMelodies!=null&&getMediaPlayerService().intentAction!="com.selmevel.lofi.action.stop") {
            String soundName = getMediaPlayerService().relaxingMediaPlayerMelodies.getSoundName();
            boolean isPlaying = getMediaPlayerService().relaxingMediaPlayerMelodies.isPlaying();
            int volume = getMediaPlayerService().relaxingMediaPlayerMelodies.getVolume();
            updateMusicItemList(soundName, isPlaying, volume);
        }


    }

    /**
     * Scans by name and updates only the first match. The fragment row at the same index is
     * refreshed only while the fragment is attached. An unknown name changes nothing.
     */
    public void updateMusicItemList(String soundName, boolean isPlaying, int volume) {
        for (int i = 0; i < musicItemArrayList.size(); i++) {
            if (musicItemArrayList.get(i).getName().equals(soundName)) {
                musicItemArrayList.get(i).setPlaying(isPlaying);
                musicItemArrayList.get(i).setSoundVolume(volume);
                if (addMusicFragment.isAdded()) {
                    addMusicFragment.updateMusicItem(musicItemArrayList.get(i), i);
                }
                break;
            }
        }
    }

    @Override
    public void updateTimerIfRunning(long leftTime, boolean isTimerRunning) {

        if (isTimerRunning) {
            text_detailsMelodies_timeLeft.setText("Timer will stop in " + MyUtils.secToTimeForDetailsScreen(leftTime));
        } else {
            TimePrefs.getInstance(this).saveTime(180);

            getMediaPlayerService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.RELEASE_ALL_PLAYERS, 0, 0, 0, 0, null);
            try {
                finishAffinity();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void updateUI(String soundName, boolean isPlaying, int soundVolume) {
        if (soundName.equals(soundsItem.getName())) {
            soundsItem.setPlaying(isPlaying);
            changeIconIfMelodiesIsPlaying();
        }


    }
    public void updateMusicUI(String soundName, boolean isPlaying, int soundVolume) {
        updateMusicItemList(soundName, isPlaying, soundVolume);

    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

    }

    @Override
    public void onDestroy() {

        // Any exception from unregistering is caught and printed, so removing the fade callback
        // and super.onDestroy still run.
        try {
            localBroadcastManager.unregisterReceiver(localBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the pending fade keeps the runnable from animating views of a destroyed
        // activity.
        if (screenFadeHandler != null) {
            screenFadeHandler.removeCallbacks(screenFadeRunnable);
        }
        super.onDestroy();

    }


    @Override
    public void showAds() {
        AdView mAdView = findViewById(R.id.banner_ad_view);
        if (mAdView.getVisibility() == View.VISIBLE) {
            return;
        }
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void removeAds() {
        AdView mAdView = findViewById(R.id.banner_ad_view);
        mAdView.setVisibility(View.GONE);
    }


    @BindView(R.id.frameLayout_detailsMelodies_changeVolume)
    FrameLayout frameLayout_detailsMelodies_changeVolume;
    @BindView(R.id.text_detailsMelodies_play)
    TextView text_detailsMelodies_play;
    @BindView(R.id.text_detailsMelodies_stop)
    TextView text_detailsMelodies_stop;
    @BindView(R.id.frameLayout_detailsMelodies_selectMusic)
    FrameLayout frameLayout_detailsMelodies_selectMusic;
    @BindView(R.id.frameLayout_detailsMelodies_setTimer)
    FrameLayout frameLayout_detailsMelodies_setTimer;

    @BindView(R.id.text_detailsMelodies_time)
    TextClock text_detailsMelodies_time;
    @BindView(R.id.text_detailsMelodies_timeLeft)
    TextView text_detailsMelodies_timeLeft;

    @BindView(R.id.imageView_detailsMelodies_play)
    ImageView imageView_detailsMelodies_play;
    @BindView(R.id.imageView_detailsMelodies_background)
    ImageView imageView_detailsMelodies_background;
    @BindView(R.id.text_detailsMelodies_title)
    TextView text_detailsMelodies_title;
    @BindView(R.id.imageView_detailsMelodies_back)
    ImageView imageView_detailsMelodies_back;

    VolumePref volumePref;

    Gson gson = new Gson();

    SoundsItem soundsItem;
    /**
     * initMusicArray replaces this with the list from config and then appends the database music.
     * The same reference is handed to AddMusicFragment when it is built, and LocalBroadcast pushes
     * the rebuilt list to the fragment again.
     */
    ArrayList<SoundsItem> musicItemArrayList  = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the sound lets onCreateUI restore play state and volume after recreation instead
        // of rereading the original intent extra.
        outState.putString(MY_EXTRA_SOUND_OBJECT, gson.toJson(soundsItem));
        super.onSaveInstanceState(outState);
    }

    /**
     * Created lazily by the first updateFadeOutTimer call, so it stays null until then; onDestroy
     * checks for that.
     */
    Handler screenFadeHandler;
    /**
     * Fades the action bar and frame layout out over 500 ms. When the fade ends, the action bar
     * becomes INVISIBLE and the frame GONE, and the wallpaper button fades in over 1000 ms. The
     * background touch listener relies on that exact INVISIBLE/GONE pair to detect the hidden
     * state.
     */
    Runnable screenFadeRunnable = new Runnable() {
        @Override
        public void run() {

            Animation fadeOut = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.fade_out);
            fadeOut.setDuration(500);
            detailScreenActionBar.startAnimation(fadeOut);
            // One Animation instance runs on both views, and its single listener switches
            // visibility when it ends.
            detailScreenFrameLayout.startAnimation(fadeOut);

            Animation fadeIn = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.fade_in);
            fadeIn.setDuration(1000);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    detailScreenActionBar.setVisibility(View.INVISIBLE);
                    detailScreenFrameLayout.setVisibility(View.GONE);
                    layout_detailsMelodies_setWallpaper.setVisibility(View.VISIBLE);
                    layout_detailsMelodies_setWallpaper.startAnimation(fadeIn);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    @Override
    public void onCreateUI(Bundle savedInstanceState) {

        if (BuildConfig.NO_MUSIC)
            setContentView(R.layout.activity_details_melodies_no_music);
        else
            setContentView(R.layout.activity_details_melodies);


        bindingViews();


        // The interstitial is requested up front, so it may already be loaded when the user
        // leaves.
        if (!MyPrefs.getInstance(this).checkInappStatus()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.INTERSTITIAL_AD_ID));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }


        volumePref = VolumePref.getInstance(this);

        // Saved state wins over the intent, so after rotation the changes made here survive.
        if (savedInstanceState != null) {
            soundsItem = gson.fromJson(savedInstanceState.getString(MY_EXTRA_SOUND_OBJECT), SoundsItem.class);
        } else {
            Intent intent = getIntent();
            soundsItem = gson.fromJson(intent.getStringExtra(MY_EXTRA_SOUND_OBJECT), SoundsItem.class);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ButterKnife.bind(DetailsMelodiesActivity.this);

        config = Config.getInstance(this);

        initMusicArray();
        initResources();
        initData();

        addingListener();

        updateFadeOutTimer();

        // initializing localbroadcast
        localBroadcast = new LocalBroadcast();
        // The receiver listens only for the "localbroadcast" action and is unregistered in
        // onDestroy.
        localBroadcastManager.registerReceiver(localBroadcast, new IntentFilter("localbroadcast"));
    }

    /**
     * Looks up each control by id for both layout variants.
     */
    private void bindingViews() {
        seekbar_detailsMelodies_volume = findViewById(R.id.seekbar_detailsMelodies_volume);
        imageView_detailsMelodies_background = findViewById(R.id.imageView_detailsMelodies_background);
        imageView_detailsMelodies_back = findViewById(R.id.imageView_detailsMelodies_back);
        text_detailsMelodies_title = findViewById(R.id.text_detailsMelodies_title);
        imageView_detailsMelodies_play = findViewById(R.id.imageView_detailsMelodies_play);
        text_detailsMelodies_timeLeft = findViewById(R.id.text_detailsMelodies_timeLeft);
        text_detailsMelodies_play = findViewById(R.id.text_detailsMelodies_play);
        frameLayout_detailsMelodies_selectMusic = findViewById(R.id.frameLayout_detailsMelodies_selectMusic);
        frameLayout_detailsMelodies_setTimer = findViewById(R.id.frameLayout_detailsMelodies_setTimer);


        frameLayout_detailsMelodies_changeVolume = findViewById(R.id.frameLayout_detailsMelodies_changeVolume);
        text_detailsMelodies_stop = findViewById(R.id.text_detailsMelodies_stop);
        layout_detailsMelodies_setWallpaper = findViewById(R.id.layout_detailsMelodies_setWallpaper);
        detailScreenActionBar = findViewById(R.id.detailScreenActionBar);
        detailScreenFrameLayout = findViewById(R.id.detailScreenFrameLayout);
    }

    /**
     * Resets the countdown text and shows either Play or Stop according to whether the service
     * timer is running. For example, reopening the screen mid-timer shows Stop.
     */
    private void initData() {

        text_detailsMelodies_timeLeft.setText("Click to Start Timer");

        if (!getMediaPlayerService().isTimerRunning) {
            text_detailsMelodies_play.setVisibility(View.VISIBLE);
            text_detailsMelodies_stop.setVisibility(View.INVISIBLE);
        } else {
            text_detailsMelodies_play.setVisibility(View.INVISIBLE);
            text_detailsMelodies_stop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Config's list is loaded first and the downloaded music is appended after it, so database
     * items always come last.
     */
    final void initMusicArray() {
        musicItemArrayList = config.getMusicList();
        getDownloadedMusic();
    }


    /**
     * Finds the category row named "Music". If one exists, it reads that category's wallpaper rows
     * ordered by position, turns each row into a SoundsItem with its saved music volume and
     * appends it. Without a matching category, the cursor is closed and the list is left
     * unchanged. Every cursor opened here is closed on each path.
     */
    private void getDownloadedMusic() {
        DatabaseProvider databaseProvider = new DatabaseProvider();
        // categories table
        Cursor categoryCursor = databaseProvider.query(UriHelper.CATEGORY_URI, CastingUtils.categorySelectionArray,
                String.format("%s=?", DatabaseContract.CategoriesEntry.name),
                new String[]{"Music"},
                null, null);
        if (categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();
            Category music = new Category(categoryCursor);
            categoryCursor.close();


            // The name is checked again on the row read back before its wallpapers are queried.
            if (music.getName().equals("Music")) {
                Cursor wallpaperCursor = databaseProvider.query(UriHelper.WALLPAPER_URI, CastingUtils.wallpapersSelectionArray,
                        String.format("%s=?", DatabaseContract.WallpaperEntry.categoryId),
                        new String[]{music.getCategoryId()},
                        DatabaseContract.WallpaperEntry.position, null);
                if (wallpaperCursor.getCount() > 0) {
                    wallpaperCursor.moveToFirst();
                    while (!wallpaperCursor.isAfterLast()) {
                        SoundsItem soundsItem = new SoundsItem(wallpaperCursor);
                        soundsItem.setSoundVolume(volumePref.getMusicVolume(soundsItem.getWallpaperId(), soundsItem.getCategoryId()));
                        musicItemArrayList.add(soundsItem);
                        wallpaperCursor.moveToNext();
                    }
                }
                wallpaperCursor.close();
            }
        } else {
            categoryCursor.close();
        }
    }

    private void addingListener() {
        text_detailsMelodies_play.setOnClickListener(onPlayTextClick());

        text_detailsMelodies_stop.setOnClickListener(onStopTextClick());

        frameLayout_detailsMelodies_selectMusic.setOnClickListener(onShowMusicListClick());

        frameLayout_detailsMelodies_changeVolume.setOnClickListener(onChangeVolumeClick());
        frameLayout_detailsMelodies_setTimer.setOnClickListener(onShowTimerClick());
        imageView_detailsMelodies_play.setOnClickListener(onPlayImageClick());
        layout_detailsMelodies_setWallpaper.setOnClickListener(onSetWallpaperClick());

        // Returning true consumes every touch on the background. Only ACTION_UP acts: it restarts
        // the idle countdown and fades the controls back in when both are hidden.
        imageView_detailsMelodies_background.setOnTouchListener((view, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) { // show and hide screen
                updateFadeOutTimer();
                if (detailScreenActionBar.getVisibility() == View.INVISIBLE && detailScreenFrameLayout.getVisibility() == View.GONE) {
                    fadeInMainLayout();
                }
            }
            return true;
        });

        seekbar_detailsMelodies_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new level goes to the service only while the sound plays, but it is always
                // saved in VolumePref and on soundsItem. initResources sets the progress before
                // this listener is attached, so the restored value does not pass through here.
                if (soundsItem.isPlaying()) {
                    getMediaPlayerService().performMediaFunctions(MediaPlayerService.SERVICE_STATUS.CHANGE_VOLUME, 0, MediaPlayerService.PLAYER_TYPE.MELODIES,
                            progress, 0, soundsItem);
                }
                VolumePref.getInstance(DetailsMelodiesActivity.this).saveSoundVolume(soundsItem.getWallpaperId(), soundsItem.getCategoryId(), progress);
                soundsItem.setSoundVolume(progress);
                updateFadeOutTimer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Does nothing for a sound without a picture. The URL is first read as a resource reference:
     * the text after the package name and "/" is parsed as a resource id. If that text is not a
     * number, for example "files/a.jpg", the whole URL is decoded as a file path instead.
     */
    private View.OnClickListener onSetWallpaperClick() {
        return v -> {
            // A sound without a picture has nothing to set.
            if (soundsItem.getWallpaperUrl() == null) {
                return;
            }

            WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
            Bitmap bitmapImage = null;
            try {
                bitmapImage = BitmapFactory.decodeResource(getResources(), Integer.parseInt(soundsItem.getWallpaperUrl().split(getPackageName() + "/")[1]));
            } catch (NumberFormatException e) {
                bitmapImage = BitmapFactory.decodeFile(soundsItem.getWallpaperUrl());

            }

            // A bitmap that fails to decode leaves the wallpaper unchanged and shows no toast. An
            // IOException from the wallpaper manager is printed.
            if (bitmapImage != null)
                try {
                    wpm.setBitmap(bitmapImage);
                    Toast.makeText(getApplicationContext(), soundsItem.getName() + " applied to your home screen", Toast.LENGTH_LONG).show();

                } catch (IOException e) {
                    e.printStackTrace();
                }

        };
    }


    /**
     * The icon flips at once from the current flag, while PlayMelodies does the real toggle.
     * Posting it with a 0 delay runs it after the current click handling on the main thread.
     */
    private View.OnClickListener onPlayImageClick() {
        return v -> {

            updateFadeOutTimer();

            boolean isPlaying = soundsItem.isPlaying();
            v.setSelected(!isPlaying);
            new Handler().postDelayed(new PlayMelodies(), 0);

        };
    }

    private View.OnClickListener onShowTimerClick() {
        return v -> addFragment(setTimerFragment);
    }

    /**
     * Shows or hides the volume seekbar and restarts the idle countdown either way.
     */
    private View.OnClickListener onChangeVolumeClick() {
        return v -> {

            if (isSoundSliderShowing) {
                hideSoundSeekbar();
            } else {
                seekbar_detailsMelodies_volume.setVisibility(View.VISIBLE);
                isSoundSliderShowing = true;
            }

            updateFadeOutTimer();

        };
    }

    private View.OnClickListener onShowMusicListClick() {

        return v -> addFragment(addMusicFragment);

    }

    /**
     * Bounces Stop out and Play in. Each view's visibility changes only when its animation ends,
     * so both are briefly visible together. It then stops the service timer and restores the
     * prompt text.
     */
    private View.OnClickListener onStopTextClick() {

        return v -> {

            updateFadeOutTimer();

            Animation bounceOut = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.bouns_out);
            text_detailsMelodies_stop.startAnimation(bounceOut);
            bounceOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    text_detailsMelodies_stop.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation bounceIn = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.bouns_in);
            text_detailsMelodies_play.startAnimation(bounceIn);
            bounceIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    text_detailsMelodies_play.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            getMediaPlayerService().stopTimer();

            text_detailsMelodies_timeLeft.setText("Click to Start Timer");

        };
    }


    /**
     * The mirror of onStopTextClick: Play bounces out, Stop bounces in, and the service timer
     * starts from the stored TimePrefs value. That value is 180 after an expiry reset in
     * updateTimerIfRunning.
     */
    private View.OnClickListener onPlayTextClick() {
        return v -> {

            updateFadeOutTimer();

            Animation bounceOut = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.bouns_out);
            text_detailsMelodies_play.startAnimation(bounceOut);
            bounceOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    text_detailsMelodies_play.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation bounceIn = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.bouns_in);
            text_detailsMelodies_stop.startAnimation(bounceIn);
            bounceIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    text_detailsMelodies_stop.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            long timeLeft = TimePrefs.getInstance(DetailsMelodiesActivity.this).getTime();
            getMediaPlayerService().startTimer(timeLeft);

        };
    }

    /**
     * Reverses screenFadeRunnable. The panels are made visible before the 500 ms fade-in starts,
     * and the wallpaper button is hidden at once. The listener does nothing.
     */
    private void fadeInMainLayout() {
        Animation fadeIn = AnimationUtils.loadAnimation(DetailsMelodiesActivity.this, R.anim.fade_in);
        fadeIn.setDuration(500);
        detailScreenActionBar.setVisibility(View.VISIBLE);
        detailScreenFrameLayout.setVisibility(View.VISIBLE);
        detailScreenFrameLayout.startAnimation(fadeIn);
        layout_detailsMelodies_setWallpaper.setVisibility(View.GONE);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Builds both fragments from the current list. When a sound is present, it fills the seekbar
     * and title and loads the background with Glide. The cache signature is the URL text, so a new
     * URL misses the old cache entry; a null URL becomes "null".
     */
    private void initResources() {

        addMusicFragment = new AddMusicFragment(this, musicItemArrayList);
        setTimerFragment = new SetTimerFragment(this);


        if (soundsItem != null) {

            seekbar_detailsMelodies_volume.setProgress(soundsItem.getSoundVolume());
            text_detailsMelodies_title.setText(soundsItem.getName());

            String urlBg = soundsItem.getWallpaperUrl();

            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.placeholde_black)
                    .signature(new ObjectKey(String.valueOf(urlBg)));


            Glide.with(this)
                    .load(urlBg)
                    .apply(requestOptions)
                    .into(imageView_detailsMelodies_background);


            // The picture is decoded with the same resource-or-file rule as the wallpaper button.
            // The colour derived from it at factor 0.25 tints both control panels.
            if (urlBg!=null&&!urlBg.isEmpty()) {
                Bitmap bitmapImage = null;
                try {
                    bitmapImage = BitmapFactory.decodeResource(getResources(), Integer.parseInt(urlBg.split(getPackageName() + "/")[1]));
                } catch (NumberFormatException e) {
                    bitmapImage = BitmapFactory.decodeFile(urlBg);

                }

                int color = MyColorUtils.createFadedBackgroundColorFromBitmap(bitmapImage, 0.25f);
                detailScreenActionBar.setBackgroundColor(color);
                detailScreenFrameLayout.setBackgroundColor(color);

            }



        }

        changeIconIfMelodiesIsPlaying();
        // The banner shows only without a recorded in-app purchase.
        if (!MyPrefs.getInstance(this).checkInappStatus()) {
            showAds();
        }
    }


    /**
     * Keeps the play icon's selected state equal to the sound's playing flag.
     */
    private void changeIconIfMelodiesIsPlaying() {

        if (soundsItem.isPlaying()) {
            imageView_detailsMelodies_play.setSelected(true);
        } else {
            imageView_detailsMelodies_play.setSelected(false);
        }

    }


    /**
     * Toggles the sound in the service. A playing sound is removed from the service's music list
     * and a paused one is added, then the flag is flipped to match. Nothing happens when
     * soundsItem is null.
     */
    public class PlayMelodies implements Runnable {

        @Override
        public void run() {

            if (soundsItem != null) {

                boolean isPlaying = soundsItem.isPlaying();
                if (isPlaying) { //pause
                    isPlaying = false;
                    getMediaPlayerService().performMediaFunctions(REMOVE_FROM_MUSIC_LIST, 0, 0, 0, 0, soundsItem);
                } else {  // play
                    isPlaying = true;
                    getMediaPlayerService().performMediaFunctions(ADD_TO_MUSIC_LIST, 0, 0, 0, 0, soundsItem);
                }
                soundsItem.setPlaying(isPlaying);
            }
        }
    }

    /**
     * On a "localbroadcast" intent, rebuilds the music list from config and the database, hands it
     * to the picker fragment, then marks this screen's sound as stopped and clears the play icon.
     */
    class LocalBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("localbroadcast")) {

                initMusicArray();

                addMusicFragment.updateAdapterData(musicItemArrayList);

                soundsItem.setPlaying(false);
                imageView_detailsMelodies_play.setSelected(false);



            }
        }
    }


    /**
     * Resets the 7 second idle countdown. When both panels are visible, any running fade-out is
     * cleared so it cannot finish and hide them. The wallpaper button is hidden in either case.
     */
    private void updateFadeOutTimer() {

        if (detailScreenActionBar.getVisibility() == View.VISIBLE && detailScreenFrameLayout.getVisibility() == View.VISIBLE) {
            detailScreenActionBar.clearAnimation();
            detailScreenFrameLayout.clearAnimation();

            detailScreenActionBar.setVisibility(View.VISIBLE);
            detailScreenFrameLayout.setVisibility(View.VISIBLE);
            layout_detailsMelodies_setWallpaper.setVisibility(View.GONE);
        }
        layout_detailsMelodies_setWallpaper.setVisibility(View.GONE);

        if (screenFadeHandler != null) {
            screenFadeHandler.removeCallbacks(screenFadeRunnable);
        } else {
            screenFadeHandler = new Handler();
        }
        // Each call cancels the pending fade and schedules a new one. For example, taps at 0 s and
        // 5 s make the fade start at 12 s.
        screenFadeHandler.postDelayed(screenFadeRunnable, 7000);
    }


}
