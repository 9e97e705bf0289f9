/*
 * Drives the feedback screen under Robolectric against a FeedbackServer that HOST is routed to
 * before each test and unrouted from after it. The helpers open a resumed FeedbackActivity, fill
 * its three fields, tap send and read back the latest toast. Validation and network outcomes are
 * judged by that toast, by the progress dialog and by what the server recorded. The tests cover
 * reaching the screen from settings, a successful post and its JSON fields, the order of
 * validation, and the two failure paths.
 */
package com.selmevel.relaxingnaturesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selmevel.relaxingnaturesounds.ui.feedback.FeedbackActivity;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standins.FeedbackServer;
import standins.FileServer;
import standins.Routes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the splash GIF must play out before the screen shows
public class FeedbackTest {
    /**
     * Host the app posts feedback to; Routes points it at whichever local server the current test
     * needs.
     */
    private static final String HOST = "feedback-api.example";
    /**
     * Created fresh for each test, so received() only holds posts made during the current test.
     */
    private FeedbackServer server;
    /**
     * Only the network-failure test creates it; it stays null otherwise, hence the null check in
     * tearDown.
     */
    private FileServer fileServer;

    @Before
    public void setUp() {
        server = new FeedbackServer();
        Routes.route(HOST, server.getPort());
    }

    @After
    public void tearDown() {
        Routes.unroute(HOST);
        server.stop();
        if (fileServer != null) {
            fileServer.stop();
        }
    }

    /**
     * setup() runs create, start and resume, so the views exist and are filled from any saved data
     * when this returns.
     */
    private static FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /**
     * Returns the most recent toast text, which may be one shown by an earlier call if this tap
     * showed none.
     */
    private static String send(FeedbackActivity a, String name, String email, String description) {
        ((EditText) a.findViewById(R.id.editText_feedback_name)).setText(name);
        ((EditText) a.findViewById(R.id.editText_feedback_email)).setText(email);
        ((EditText) a.findViewById(R.id.editText_feedback_description)).setText(description);
        a.findViewById(R.id.textView_feedback_send).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(FeedbackActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsFeedbackEntryOpensFeedbackScreenWithComplaintTypes() {
        // The action on the launcher intent makes MainActivity open on the settings screen, where
        // the feedback entry is.
        Intent intent = LaunchTest.launcherIntent().setAction("com.selmevel.relaxingnaturesounds.SETTINGS");
        MainActivity main = LaunchTest.launch(intent);
        main.findViewById(R.id.textView_setting_feedback).performClick();
        // The click only records the start request, so the feedback activity is built here from
        // that recorded intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        SpinnerAdapter adapter = ((android.widget.Spinner) feedback.findViewById(R.id.spinner_feedback_type)).getAdapter();
        // Copies the spinner items as strings so they can be compared with complaint_types element
        // by element and in order.
        String[] offered = new String[adapter.getCount()];
        for (int i = 0; i < offered.length; i++) {
            offered[i] = adapter.getItem(i).toString();
        }
        assertArrayEquals(feedback.getResources().getStringArray(R.array.complaint_types), offered);
    }

    @Test
    public void validFeedbackIsPostedScreenClosesAndEntriesArePrefilledNextTime() {
        FeedbackActivity a = open();
        send(a, "Alice", "alice@mail.example", "Rain is too loud");
        // The progress dialog is already showing right after the tap, so the post has not
        // completed within the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());

        // Finishing is the sign of a completed post; by then the dialog has to be dismissed.
        TestSupport.waitUntil(a::isFinishing);
        assertFalse(dialog.isShowing());
        assertEquals(1, server.received().size());
        JsonObject got = server.received().get(0);
        // The type is the first complaint type because the spinner was never changed; each pair is
        // checked with its field name as the failure message.
        String[][] expected = {{"name", "Alice"}, {"email", "alice@mail.example"},
                {"type", a.getResources().getStringArray(R.array.complaint_types)[0]},
                {"description", "Rain is too loud"}, {"package", "com.selmevel.lofi"}, {"os", "Android"},
                {"os_version", Build.VERSION.RELEASE}, {"app_version", "102"}, {"device", Build.MODEL}};
        for (String[] field : expected) {
            assertEquals(field[0], field[1], got.get(field[0]).getAsString());
        }

        // A new instance shows the name and email of the successful send, so they persist across
        // instances; the description is not checked.
        FeedbackActivity next = open();
        assertEquals("Alice", text(next, R.id.editText_feedback_name));
        assertEquals("alice@mail.example", text(next, R.id.editText_feedback_email));
    }

    @Test
    public void firstInvalidFieldIsNamedInOrderAndNothingIsSent() {
        FeedbackActivity a = open();
        // Only the first failing field is reported, in the order name, email, description: "Al" is
        // rejected although the email and description are bad too.
        assertEquals("Please enter valid name", send(a, "Al", "not-an-email", ""));
        // A name with a space is rejected even when the other two fields are valid.
        assertEquals("Please enter valid name", send(a, "Al ice", "alice@mail.example", "x"));
        assertEquals("Please enter valid email", send(a, "Alice", "not-an-email", ""));
        // A description of only spaces counts as invalid.
        assertEquals("Please enter valid description", send(a, "Alice", "alice@mail.example", "   "));
        // No progress dialog was ever created, which is how the absence of a request is observed.
        assertNull(ShadowDialog.getLatestDialog()); // nothing was sent
    }

    @Test
    public void noNetworkSendsNothingAndServerErrorKeepsScreenWithItsText() {
        FeedbackActivity a = open();
        // Keeps the real network info so it can be restored for the second half.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the send is refused before any dialog or request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Please check your internet connection", send(a, "Alice", "alice@mail.example", "Too loud"));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(network);
        // HOST now leads to a FileServer instead of FeedbackServer, so the request reaches a
        // server that rejects it and server.received() stays empty.
        fileServer = new FileServer(new File("target"));
        Routes.route(HOST, fileServer.getPort()); // it answers a POST with 405
        // Resends the fields that the earlier send call left filled in.
        a.findViewById(R.id.textView_feedback_send).performClick();
        // The progress dialog closing is how the end of the failed request is detected.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to send feedback, Please try again", ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open and keeps the typed text for another try.
        assertFalse(a.isFinishing());
        assertEquals("Too loud", text(a, R.id.editText_feedback_description));
        assertTrue(server.received().isEmpty());
    }
}
