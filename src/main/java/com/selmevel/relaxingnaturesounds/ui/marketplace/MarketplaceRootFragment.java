/*
 * Loads sound categories from Firestore into the app-wide MyApplication.categories list and shows
 * them as tabs of a ViewPager, with one child fragment per category. If that list is already
 * filled, the pager is built from it straight away; otherwise a query runs, and when it fails or
 * comes back empty a no-connection message appears and retry is offered by tap or by
 * swipe-to-refresh. A local broadcast switches touch interception on the custom pager. On pause,
 * any shared online ExoPlayer that is playing is stopped and its observers are sent an empty id.
 */
package com.selmevel.relaxingnaturesounds.ui.marketplace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selmevel.relaxingnaturesounds.BuildConfig;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.base.BaseFragment;
import com.selmevel.relaxingnaturesounds.base.MyApplication;
import com.selmevel.relaxingnaturesounds.database.DatabaseContract;
import com.selmevel.relaxingnaturesounds.models.Category;
import com.selmevel.relaxingnaturesounds.observers.CategoryIdObservable;
import com.selmevel.relaxingnaturesounds.observers.MusicObservable;
import com.selmevel.relaxingnaturesounds.ui.marketplace.adapter.OnlineRecyclerViewAdapter;
import com.selmevel.relaxingnaturesounds.uicomponents.TouchInterceptViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class MarketplaceRootFragment extends BaseFragment {
    /**
     * Action string that the receiver below listens for; the boolean "type" extra sets whether the
     * pager intercepts touches.
     */
    public static final String ACTION_TOUCH_UPDATE = "touchUpdate";

    @BindView(R.id.swipeRefresh_categoriesViewPager_reload)
    SwipeRefreshLayout swipeRefresh_marketPlace_reload;
    @BindView(R.id.textView_categoriesViewPager_noInternetConnection)
    TextView textView_marketplace_noInternetConnection;
    @BindView(R.id.spinKitView_categoriesViewPager_loading)
    SpinKitView spinKitView_marketPlace_loading;
    private Adapter adapter;
    View view;
    FragmentManager fragmentManager;
    TouchInterceptViewPager viewPager_marketplace_marketPlaces;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_categories_viewpager, container, false);
        ButterKnife.bind(this, view);
        bindingViews();
        // Clears every observer on the shared CategoryIdObservable, including any that other
        // fragments registered earlier, before this screen's pages are created.
        CategoryIdObservable.getInstance().deleteObservers();

        // Swipe-to-refresh stays disabled until a load fails; the failure branch enables it and
        // init disables it again.
        swipeRefresh_marketPlace_reload.setEnabled(false);
        swipeRefresh_marketPlace_reload.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red);
        // The Firestore query only runs when no categories are cached in the application; the
        // refresh listener is attached only in that case.
        if (MyApplication.categories.size() == 0) {
            swipeRefresh_marketPlace_reload.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    textView_marketplace_noInternetConnection.setVisibility(View.GONE);
                    // A swipe already shows its own spinner, so the reload passes false and the
                    // spin kit loader stays hidden.
                    initFirestore(false);
                }
            });
            initFirestore(true);
        } else {
            init();
        }
        return view;
    }

    private void bindingViews() {
        swipeRefresh_marketPlace_reload = view.findViewById(R.id.swipeRefresh_categoriesViewPager_reload);
        textView_marketplace_noInternetConnection = view.findViewById(R.id.textView_categoriesViewPager_noInternetConnection);
        spinKitView_marketPlace_loading = view.findViewById(R.id.spinKitView_categoriesViewPager_loading);
    }

    private void init() {
        // init also runs from the asynchronous Firestore callback, so it does nothing if the
        // fragment has since been detached.
        if (!isAdded()) {
            return;
        }
        swipeRefresh_marketPlace_reload.setEnabled(false);
        textView_marketplace_noInternetConnection.setVisibility(View.GONE);
        spinKitView_marketPlace_loading.setVisibility(View.GONE);

        viewPager_marketplace_marketPlaces = view.findViewById(R.id.viewPager_categoriesViewPager_categoryPager);
        setupViewPager(viewPager_marketplace_marketPlaces);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout_categoriesViewPager_categoryTabs);
        tabLayout.setupWithViewPager(viewPager_marketplace_marketPlaces);
    }

    /**
     * showLoading only controls the spin kit loader. Offline persistence is switched on before the
     * query, which filters the Categories collection by its package field and sorts by the
     * position field in ascending order.
     */
    private void initFirestore(Boolean showLoading) {
        if (showLoading) {
            spinKitView_marketPlace_loading.setVisibility(View.VISIBLE);
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build();
        firestore.setFirestoreSettings(settings);
        CollectionReference categoriesCollection = firestore.collection("Categories");
        Query query = categoriesCollection.whereEqualTo("package", "com.selmevel.lofi").orderBy(DatabaseContract.CategoriesEntry.position, Query.Direction.ASCENDING);
        Task<QuerySnapshot> task = query.get();

        // The failure listener shows a toast. A failed task or an empty result is treated as no
        // connection: the message is shown, and tapping it retries with the spinner.
        task.addOnFailureListener(e -> Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show()).addOnCompleteListener(task1 -> {
            if (!task1.isSuccessful() || task1.getResult().size() == 0) {
                if (swipeRefresh_marketPlace_reload.isRefreshing()) {
                    swipeRefresh_marketPlace_reload.setRefreshing(false);
                }
                spinKitView_marketPlace_loading.setVisibility(View.GONE);
                swipeRefresh_marketPlace_reload.setEnabled(true);
                textView_marketplace_noInternetConnection.setVisibility(View.VISIBLE);
                textView_marketplace_noInternetConnection.setOnClickListener(v -> {
                    textView_marketplace_noInternetConnection.setVisibility(View.GONE);
                    initFirestore(true);
                });
            } else {
                if (swipeRefresh_marketPlace_reload.isRefreshing()) {
                    swipeRefresh_marketPlace_reload.setRefreshing(false);
                }
                // The list is emptied first so that a reload replaces the categories instead of
                // adding duplicates.
                MyApplication.categories.clear();
                for (QueryDocumentSnapshot document : task1.getResult()) {
                    Category category = document.toObject(Category.class);
                    category.setCategoryId(document.getId());
                    // Only categories whose status is true are shown.
                    if (category.getStatus()) {
                        MyApplication.categories.add(category);
                    }
                }
                // A built-in Music category is put at index 0 only when at least one active
                // category was fetched and the build flag allows it. For example, three active
                // categories give four tabs with Music first, and its name makes setupViewPager
                // pick OnlineMusicFragment.
                if (MyApplication.categories.size() > 0 && BuildConfig.SHOW_DOWNLOADABLE_MUSIC) {
                    Category category = new Category("2018-07-29", "Relaxing music, Instrumental music, sleep music", "Music", 99, "2018-07-29");
                    category.setCategoryId("hWXo5jki8ZhAojjFORzg");
                    MyApplication.categories.add(0, category);
                }
                init();
            }
        });
    }

    /**
     * Each category becomes an OnlineMusicFragment if its name is "Music", otherwise an
     * OnlineSoundFragment, and its Category is passed in the arguments under "category". Tabs
     * follow the order of the list.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new Adapter(getChildFragmentManager());
        for (Category category : MyApplication.categories) {
            Fragment fragment;
            if (category.getName().equals("Music")) {
                fragment = new OnlineMusicFragment();
            } else {
                fragment = new OnlineSoundFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("category", category);
            fragment.setArguments(bundle);
            adapter.addFragment(fragment, category.getName());
        }


        viewPager.setAdapter(adapter);
        // The offscreen limit equals the category count, so every page stays created; with four
        // categories, all four child fragments are kept.
        viewPager.setOffscreenPageLimit(MyApplication.categories.size());

    }

    /**
     * Updates from observables get no response here.
     */
    @Override
    public void update(Observable observable, Object o) {

    }


    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so one
     * position indexes the same page in each.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onPause() {
        // The ExoPlayers are static, so they would keep playing after this screen leaves. Stopping
        // each one and sending "" to its observable tells observers that nothing is playing any
        // more.
        if (OnlineRecyclerViewAdapter.SoundExoPlayer.isPlaying) {
            OnlineRecyclerViewAdapter.SoundExoPlayer.stop();
            CategoryIdObservable.getInstance().musicStateChanged("");
        }
        if (OnlineRecyclerViewAdapter.MusicExoPlayer.isPlaying) {
            OnlineRecyclerViewAdapter.MusicExoPlayer.stop();
            MusicObservable.getInstance().musicStateChanged("");
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 404 reloads the categories with the loader shown, whatever the result code.
        if (requestCode == 404) {

            initFirestore(true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered in onAttach and removed in onDetach, so the receiver lives exactly as long as
        // the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(localInterceptReciever,
                new IntentFilter(ACTION_TOUCH_UPDATE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(localInterceptReciever);
    }

    BroadcastReceiver localInterceptReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before init has created the pager are ignored.
            if (viewPager_marketplace_marketPlaces != null) {
                if (intent.getAction().equalsIgnoreCase(MarketplaceRootFragment.ACTION_TOUCH_UPDATE)) {
                    // A missing "type" extra counts as false.
                    viewPager_marketplace_marketPlaces.setTouchIntercept(
                            intent.getBooleanExtra("type", false)
                    );
                }
            }
        }
    };
}
