/*
 * Follows SplashActivity's routing. A first launch goes through Intro to Home. Later launches go
 * straight to Home, signing a stored user in again first. A refused login, or a login answer
 * without a user, still ends on Home.
 */
package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.ui.activities.HomeActivity;
import xyz.fenveza.relaxation.ui.activities.IntroActivity;
import xyz.fenveza.relaxation.ui.activities.SplashActivity;

public class StartTest extends AppTest {

    @Test
    public void freshInstallGoesFromSplashThroughIntroToHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a first launch the splash finishes during setup itself, after setting the intro flag
        // and the ad defaults.
        assertTrue(splash.isFinishing());
        assertTrue(prefs.getBooleanFalse("intro"));
        assertEquals("ADMOB", prefs.getString("ADMIN_NATIVE_TYPE"));
        assertEquals("YOUR_ADMOB_BANNER_ID", prefs.getString("ADMIN_BANNER_ADMOB_ID"));

        IntroActivity intro = next(splash, IntroActivity.class);
        intro.findViewById(R.id.button_intro_start).performClick();
        HomeActivity home = next(intro, HomeActivity.class);
        // Home shows this summary only once the catalogue has loaded.
        waitFor(() -> texts(home).contains("5 videos, 5 hours of relaxation"));
    }

    @Test
    public void laterLaunchWithoutUserGoesHome() {
        prefs.setBoolean("intro", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        next(splash, HomeActivity.class);
    }

    @Test
    public void laterLaunchSignsTheStoredUserInAgain() {
        prefs.setBoolean("intro", true);
        // The stored user has no id. The server's login creates its first user, so the id comes
        // back as 1.
        User.storeUser(prefs, new Gson().fromJson("{\"email\":\"ann@example.com\",\"name\":\"Ann\",\"last_name\":\"Lee\"}", User.class));
        // The videoId extra must reach Home's launch intent unchanged.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("videoId", "101").putExtra("playlistId", "1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor(splash::isFinishing);

        assertEquals("ann@example.com", app.getCurrentUser().getEmail());
        assertEquals("1", prefs.getString("ID_USER"));
        assertEquals("1", User.getFromPref(prefs).getId() + "");
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("101", home.getStringExtra("videoId"));
    }

    @Test
    public void refusedLoginStillGoesHome() {
        prefs.setBoolean("intro", true);
        // The server refuses this address, so the splash shows "Login failed" but still goes on to
        // Home.
        User.storeUser(prefs, new Gson().fromJson("{\"email\":\"not-an-email\"}", User.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        assertEquals("Login failed", toast());
        next(splash, HomeActivity.class);

        SplashActivity noUser = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Calling loginSuccess directly with an empty response, which has no user, still leads to
        // Home.
        noUser.loginSuccess(new AppLoginResponse());
        next(noUser, HomeActivity.class);
    }
}
