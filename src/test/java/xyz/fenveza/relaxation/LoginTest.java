/*
 * Drives LoginActivity under Robolectric through each way in: the Google account picker, the same
 * with a billing step after it, the email link, refused input and a user who is already signed in.
 * Each test builds a fresh activity with setup(), acts on its views, and then checks the
 * activity's finishing state and result code, the prefs and the app's current user. Server answers
 * come back asynchronously, so tests wait with waitFor for the toast or state that shows an answer
 * was handled.
 */
package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.purchase.GooglePlayBillingActivity;
import xyz.fenveza.relaxation.ui.activities.HomeActivity;
import xyz.fenveza.relaxation.ui.activities.LoginActivity;

public class LoginTest extends AppTest {

    /** Taps the Google button and answers the account picker with the given account. */
    private static void signInWithGoogle(LoginActivity login, String email) {
        login.findViewById(R.id.relative_layout_google_login).performClick();
        // Taking the started intent removes it from the shadow's queue, and receiveResult needs
        // that same intent to route the answer back to the activity's result handler.
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, picker.intent.getAction());
        // The picker's answer carries the account as extras; the first test later finds the
        // display name and photo URL in prefs.
        Intent account = new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ann")
                .putExtra(GoogleSignInAccount.EXTRA_FAMILY_NAME, "Lee")
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "https://example.com/ann.jpg");
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, account);
    }

    @Test
    public void googleSignInStoresTheUserAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWithGoogle(login, "ann@example.com");
        // The toast is the first visible sign that the registration answer was handled, so the
        // assertions wait for it.
        waitFor(() -> "Register success !".equals(toast()));

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("TRUE", prefs.getString("LOGGED"));
        assertEquals("Ann", prefs.getString("NAME_USER"));
        assertEquals("ann@example.com", app.getCurrentUser().getEmail());
        assertEquals("https://example.com/ann.jpg", prefs.getString("IMAGE_USER"));
        // Video quality is read from its own preferences file rather than through prefs.
        assertEquals(1, app.getSharedPreferences("relaxation_prefs", 0).getInt("pref_quality_video", -1));
    }

    @Test
    public void googleSignInForBillingGoesOnToTheSubscriptionScreen() {
        // With BILLING set, sign-in goes on to GooglePlayBillingActivity, and the screen stays
        // open until that screen answers.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("BILLING", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        signInWithGoogle(login, "ann@example.com");
        // peek leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult billing = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GooglePlayBillingActivity.class.getName(), billing.intent.getComponent().getClassName());
        // the device registration's answer leaves the screen open for the billing result
        waitFor(() -> "Register success !".equals(toast()));
        assertFalse(login.isFinishing());
        // Only the billing result closes the screen, and its RESULT_OK is passed on as this
        // activity's result.
        shadowOf(login).receiveResult(billing.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void emailLinkSignsInOnceTheLinkIsOpened() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra(LoginActivity.WITH_EMAIL, true)).setup().get();
        // Tapping the phone row reveals the input field, which in this mode takes the email
        // address.
        login.findViewById(R.id.relative_layout_phone_login).performClick();
        assertTrue(login.findViewById(R.id.linear_layout_phone_input_login_activity).isShown());
        ((EditText) login.findViewById(R.id.edit_text_phone_number_login_acitivty)).setText("bob@example.com");
        login.findViewById(R.id.relative_layout_confirm_phone_number).performClick();
        assertTrue(login.findViewById(R.id.linear_layout_otp_confirm_login_activity).isShown());
        login.findViewById(R.id.relative_layout_confirm_top_login_activity).performClick();
        // Confirming opens a chooser to pick a mail app, and the next assertion checks that
        // nothing else was started.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(login).getNextStartedActivity().getAction());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The server adds a confirmation link to its mailbox once the login request reaches it.
        // Until that link is opened, IS_EMAIL_REGISTER stays false.
        waitFor(() -> !server.mailbox.isEmpty());
        settle();
        assertFalse(prefs.getBooleanFalse(PrefManager.IS_EMAIL_REGISTER));
        // Opening the link confirms the user on the server, so the activity's next checkLogin poll
        // gets logged 1 and the activity finishes.
        HttpURLConnection link = (HttpURLConnection) new URL(server.mailbox.get(0)).openConnection();
        assertEquals(200, link.getResponseCode());

        waitFor(login::isFinishing);
        assertTrue(prefs.getBooleanFalse(PrefManager.IS_EMAIL_REGISTER));
        assertEquals("bob@example.com", prefs.getString("USER_EMAIL"));
        assertEquals("TRUE", prefs.getString("LOGGED"));
    }

    @Test
    public void aFailedPollSaysCheckMail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_phone_number_login_acitivty)).setText("bob@example.com");
        login.findViewById(R.id.relative_layout_confirm_phone_number).performClick();
        waitFor(() -> !server.mailbox.isEmpty());
        settle();
        // With the server stopped the next poll fails, and the activity answers with "Check mail"
        // and stays open.
        server.stop();
        waitFor(() -> "Check mail".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void shortNamesServerErrorsAndMissingPlayServicesAreRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_name_login_acitivty)).setText("Al");
        login.findViewById(R.id.relative_layout_confirm_full_name).performClick();
        assertEquals("This name very shot ", toast());

        // An address without "@" makes the server answer 400, which the activity reports as
        // cancelled, leaving LOGGED empty.
        signInWithGoogle(login, "not-an-email");
        waitFor(() -> "Operation has been cancelled ! ".equals(toast()));
        assertFalse(login.isFinishing());
        assertEquals("", prefs.getString("LOGGED"));

        // Once Play services are marked unavailable, a new activity refuses the Google button with
        // a toast.
        GoogleApiAvailability.setAvailableForTest(app, false);
        LoginActivity noPlayServices = Robolectric.buildActivity(LoginActivity.class).setup().get();
        noPlayServices.findViewById(R.id.relative_layout_google_login).performClick();
        assertEquals("Google Play services are not available", toast());
    }

    @Test
    public void aSignedInUserIsSentHome() {
        // With LOGGED set to TRUE, setup alone is enough to send the user to HomeActivity.
        prefs.setString("LOGGED", "TRUE");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), started(login));
    }
}
