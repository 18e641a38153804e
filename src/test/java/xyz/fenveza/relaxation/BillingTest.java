/*
 * Drives the Google Play and Amazon subscription screens against the backend from AppTest and
 * checks what each one shows and does. Helpers read the four product cards and open a screen with
 * a current user parsed from JSON. Each test then steps through product loading, sign-in, purchase
 * results, or the texts and buttons shown for each stored subscription state. It checks the
 * toasts, the stored SUBSCRIBED flag, the result codes and the current user that follow.
 */
package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.purchase.FireBillingActivity;
import xyz.fenveza.relaxation.purchase.GooglePlayBillingActivity;
import xyz.fenveza.relaxation.ui.activities.LoginActivity;

public class BillingTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the four product cards into eight strings, title then description: card i fills slots
     * 2i and 2i+1, so card 3 (i = 2) gives slots 4 and 5 from subs_title_3 and subs_desc_3.
     */
    private static String[] cards(Activity activity) {
        String[] cards = new String[8];
        for (int i = 0; i < 4; i++) {
            cards[2 * i] = text(activity, activity.getResources().getIdentifier("subs_title_" + (i + 1), "id", activity.getPackageName()));
            cards[2 * i + 1] = text(activity, activity.getResources().getIdentifier("subs_desc_" + (i + 1), "id", activity.getPackageName()));
        }
        return cards;
    }

    /**
     * Sets the app's current user before building the activity, or no user when userJson is null,
     * so the activity's setup sees that user.
     */
    private <T extends Activity> T open(Class<T> type, String userJson, Intent intent) {
        app.setUser(userJson == null ? null : new Gson().fromJson(userJson, User.class));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void googlePlayProductsThenLoginThenAnUnpaidAnswer() {
        // Only create() runs here, so the spinner can be checked before the activity is started
        // and the products arrive.
        ActivityController<GooglePlayBillingActivity> controller = Robolectric.buildActivity(GooglePlayBillingActivity.class).create();
        GooglePlayBillingActivity billing = controller.get();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.progress_bat).getVisibility());
        controller.start().resume().visible();
        waitFor(() -> billing.findViewById(R.id.content_purchase).isShown());
        assertEquals(View.GONE, billing.findViewById(R.id.progress_bat).getVisibility());
        assertEquals(Arrays.asList("HD, all videos without ads", "$4.99 per month", "4K UHD, all videos without ads",
                "$6.99 per month", "HD for a year, all videos without ads", "$39.99 per year",
                "4K UHD for a year, all videos without ads", "$59.99 per year"), Arrays.asList(cards(billing)));

        // Tapping a product with no user signed in starts LoginActivity for a result instead of
        // buying.
        billing.findViewById(R.id.third_purchase).performClick();
        ShadowActivity.IntentForResult login = shadowOf(billing).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        signIn("ann@example.com");
        // Handing back RESULT_OK after signIn, with no purchase answer set, leads to the cancelled
        // toast, and SUBSCRIBED stays "FALSE".
        shadowOf(billing).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> "Subscription Canceled".equals(toast()));
        assertEquals("FALSE", prefs.getString("SUBSCRIBED"));
    }

    @Test
    public void googlePlayPurchaseIsAcknowledgedAndRecordedByTheServer() {
        signIn("ann@example.com");
        // The billing client's purchase answer is set to true, so the tap on the second card ends
        // in the subscription view.
        BillingClient.setPurchaseAnswerForTest(app, true);
        GooglePlayBillingActivity billing = Robolectric.buildActivity(GooglePlayBillingActivity.class).setup().get();
        waitFor(() -> billing.findViewById(R.id.content_purchase).isShown());
        billing.findViewById(R.id.second_purchase).performClick();
        waitFor(() -> billing.findViewById(R.id.content_subs).isShown());
        assertEquals("TRUE", prefs.getString("SUBSCRIBED"));
        assertEquals("Your subscription: UHD, per month, all videos without ads\n\nStatus: ACTIVE", text(billing, R.id.text_subs_name));
        assertTrue(text(billing, R.id.text_subs_date).startsWith("Active till "));

        // the next start finds the owned purchase and asks the server before showing products
        app.setUser(null);
        // Even with the current user cleared, the new screen reaches the subscription view, and
        // the user it ends with is paid.
        GooglePlayBillingActivity again = Robolectric.buildActivity(GooglePlayBillingActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.content_subs).isShown());
        assertEquals(1, app.getCurrentUser().getPaid());
    }

    @Test
    public void googlePlayShowsEachSubscriptionState() {
        // Each open replaces the current user with one parsed from JSON, so each state below is
        // checked on a fresh screen.
        GooglePlayBillingActivity paid = open(GooglePlayBillingActivity.class, "{\"paid\":1,\"licence_period\":\"year\","
                + "\"platform_pay\":\"GooglePlay\",\"active_to\":1909000000000,\"sub_statuses\":{\"GooglePlay\":\"CANCELED\"}}", null);
        assertEquals("Your subscription: HD, per year, all videos without ads\n\nStatus: CANCELED", text(paid, R.id.text_subs_name));
        assertTrue(text(paid, R.id.text_subs_date).contains("2030"));
        assertTrue(paid.findViewById(R.id.text_resubscribe).isShown());

        // A user who paid through another platform sees that platform named next to an inactive
        // status.
        GooglePlayBillingActivity otherPlatform = open(GooglePlayBillingActivity.class,
                "{\"paid\":0,\"platform_pay\":\"Roku\",\"sub_statuses\":{}}", null);
        assertEquals("Status: inactive, paid through Roku", text(otherPlatform, R.id.text_subs_name));

        GooglePlayBillingActivity recovered = open(GooglePlayBillingActivity.class,
                "{\"paid\":0,\"platform_pay\":\"Web\",\"sub_statuses\":{\"Web\":\"RECOVERED\"}}", null);
        // For a RECOVERED status, the button closes the screen.
        recovered.findViewById(R.id.button_subs).performClick();
        assertTrue(recovered.isFinishing());

        // With the email-registration flag set, the platform wording is dropped; the flag is reset
        // so that the later screens are unaffected.
        prefs.setBoolean(PrefManager.IS_EMAIL_REGISTER, true);
        GooglePlayBillingActivity email = open(GooglePlayBillingActivity.class, "{\"paid\":0,\"sub_statuses\":{}}", null);
        assertEquals("Status: inactive", text(email, R.id.text_subs_name));
        prefs.setBoolean(PrefManager.IS_EMAIL_REGISTER, false);

        // Opened from a trailer with no user, the trailer button returns RESULT_OK and finishes
        // the screen.
        GooglePlayBillingActivity trailer = open(GooglePlayBillingActivity.class, null,
                new Intent(app, GooglePlayBillingActivity.class).putExtra("rq_param_trailer", true));
        trailer.findViewById(R.id.trailer_purchase).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(trailer).getResultCode());
        assertTrue(trailer.isFinishing());
    }

    @Test
    public void googlePlayOnHoldIsFixedInTwoSteps() {
        signIn("ann@example.com");
        GooglePlayBillingActivity onHold = open(GooglePlayBillingActivity.class, "{\"email\":\"ann@example.com\",\"paid\":0,"
                + "\"licence_period\":\"month\",\"platform_pay\":\"GooglePlay\",\"sub_statuses\":{\"GooglePlay\":\"ON_HOLD\"}}", null);
        assertEquals("Status: on hold", text(onHold, R.id.text_subs_name));
        // The first tap opens the store's subscription page for the month HD product and turns the
        // button into a verification step.
        onHold.findViewById(R.id.button_subs).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?package=xyz.fenveza.relaxation&sku=month_hd",
                shadowOf(onHold).getNextStartedActivity().getDataString());
        assertEquals("Verify subscription", text(onHold, R.id.button_subs));

        // The second tap shows Fix now again at once, and the screen finishes with RESULT_OK once
        // the check answers.
        onHold.findViewById(R.id.button_subs).performClick();
        assertEquals("Fix now", text(onHold, R.id.button_subs));
        waitFor(onHold::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(onHold).getResultCode());
    }

    @Test
    public void amazonProductsPurchaseAndLogin() {
        // With no user, the Amazon screen finishes and starts LoginActivity.
        FireBillingActivity noUser = open(FireBillingActivity.class, null, null);
        assertTrue(noUser.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(noUser));

        // A paid user from another platform sees the full subscription text, with that platform
        // named.
        FireBillingActivity paid = open(FireBillingActivity.class, "{\"paid\":1,\"uhd\":1,\"licence_period\":\"month\","
                + "\"platform_pay\":\"Roku\",\"active_to\":1909000000000}", null);
        assertEquals("Your subscription: UHD, per month, all videos without ads, paid through Roku", text(paid, R.id.text_subs_name));

        // A user with only paid set, before the signIn below, still gets LoginActivity on a card
        // tap.
        FireBillingActivity notLogged = open(FireBillingActivity.class, "{\"paid\":0}", null);
        waitFor(() -> notLogged.findViewById(R.id.content_purchase).isShown());
        notLogged.findViewById(R.id.first_purchase).performClick();
        assertEquals(LoginActivity.class.getName(), started(notLogged));

        signIn("ann@example.com");
        FireBillingActivity billing = Robolectric.buildActivity(FireBillingActivity.class).setup().get();
        waitFor(() -> billing.findViewById(R.id.content_purchase).isShown());
        assertEquals(Arrays.asList("HD monthly", "$4.99 per month", "HD yearly, no ads", "$39.99 per year",
                "4K monthly, no ads", "$8.99 per month", "4K yearly, no ads", "$89.99 per year"), Arrays.asList(cards(billing)));

        // Without a purchase answer set, buying ends in the FAILED toast. After it is set, the
        // second card (HD per year) completes and records Amazon as the paying platform.
        billing.findViewById(R.id.first_purchase).performClick();
        waitFor(() -> "Purchase: FAILED".equals(toast()));

        PurchasingService.setPurchaseAnswerForTest(app, true);
        billing.findViewById(R.id.second_purchase).performClick();
        waitFor(() -> billing.findViewById(R.id.content_subs).isShown());
        assertEquals("Amazon", app.getCurrentUser().getPlatformPay());
        assertEquals("Your subscription: HD, per year, all videos without ads", text(billing, R.id.text_subs_name));

    }
}
