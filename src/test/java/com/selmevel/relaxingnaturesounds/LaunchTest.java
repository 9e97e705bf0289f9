/*
 * Provides the launch helpers the other test classes use, and checks the first screen.
 * launchController starts the media service, builds MainActivity and waits until the home
 * container is fully opaque and a fragment is on the back stack, which marks the splash as over.
 * launch returns only the activity. launcherIntent comes from the package manager, so the
 * manifest's launcher entry is exercised as well.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The start: the launcher intent, the splash waited out, the screen saved to target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /**
     * For callers that do not need the lifecycle controller.
     */
    static MainActivity launch(Intent intent) {
        return launchController(intent).get();
    }

    static ActivityController<MainActivity> launchController(Intent intent) {
        TestSupport.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Opacity 1 marks the end of the fade-in, and a back stack entry marks the first screen's
        // fragment as committed; the wait requires both.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.linearLayout_home_container).getAlpha() == 1f
                && activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
        return controller;
    }

    static Intent launcherIntent() {
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selmevel.lofi");
    }

    @Test
    public void launcherShowsHomeWithOneTilePerBundledSound() throws Exception {
        MainActivity activity = launch(launcherIntent());
        // Fifty short idles let animations and image loading settle before the snapshot.
        for (int i = 0; i < 50; i++) {
            TestSupport.idle(100);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap and written as a PNG; the target directory
        // must already exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.linearLayout_home_container), texts);
        // Printed for whoever reads the test output; not asserted.
        System.out.println("Texts on screen: " + texts);

        assertEquals("Home", ((TextView) activity.findViewById(R.id.textView_home_title)).getText().toString());
        // text_home_time is gone at start.
        assertEquals(View.GONE, activity.findViewById(R.id.text_home_time).getVisibility());
        assertFalse(activity.drawer_layout.isDrawerOpen(android.view.Gravity.START));
        RecyclerView grid = activity.findViewById(R.id.recyclerView_home_sounds);
        String[] names = activity.getResources().getStringArray(R.array.default_sound_names);
        // One tile for each entry of default_sound_names, in the same order.
        assertEquals(names.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            // getChildAt(i) requires every tile to be laid out as a child at once, in adapter
            // order.
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.textView_sound_name)).getText().toString());
        }
    }

    /** Older Android saves the state on pause, so the splash may end after it. */
    @Test
    public void splashEndingAfterTheStateIsSavedStillShowsHomeAndTheMenu() {
        TestSupport.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // The splash now ends after onSaveInstanceState, the state in which FragmentManager
        // refuses a plain commit; the home fragment and menu must still appear.
        controller.pause().saveInstanceState(new Bundle());
        MainActivity activity = controller.get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.linearLayout_home_container).getAlpha() == 1f);
        TestSupport.idle(100);
        // Exactly one entry: the first screen is added once, not skipped and not doubled.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(((ListView) activity.findViewById(R.id.list_menu_home)).getAdapter());
    }

    /**
     * Depth-first walk that skips any view that is not visible, together with its whole subtree,
     * and collects the non-empty texts of TextViews in child order.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
