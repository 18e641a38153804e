package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.fenveza.relaxation.ui.activities.HomeActivity;
import xyz.fenveza.relaxation.ui.activities.IntroActivity;
import xyz.fenveza.relaxation.ui.activities.SplashActivity;

public class StartTest extends AppTest {

    @Test
    public void freshInstallGoesFromSplashThroughIntroToHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertTrue(prefs.getBooleanFalse("intro"));
        assertEquals("ADMOB", prefs.getString("ADMIN_NATIVE_TYPE"));
        assertEquals("6", prefs.getString("ADMIN_NATIVE_LINES"));

        IntroActivity intro = next(splash, IntroActivity.class);
        intro.findViewById(R.id.button_intro_start).performClick();
        HomeActivity home = next(intro, HomeActivity.class);
        waitFor(() -> texts(home).contains("5 videos, 5 hours of relaxation"));
    }
}
