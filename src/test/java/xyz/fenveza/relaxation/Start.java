/*
 * Runs the Start test through JUnitCore from main, so the app's launch path can be run as a
 * program. It prints the visible texts of Splash, Intro and Home in turn, and the process exit
 * code is 0 only when the test passes.
 */
package xyz.fenveza.relaxation;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

import xyz.fenveza.relaxation.ui.activities.HomeActivity;
import xyz.fenveza.relaxation.ui.activities.IntroActivity;
import xyz.fenveza.relaxation.ui.activities.SplashActivity;

/**
 * The README's start command: the app as a fresh install, under Robolectric, against the backend
 * stand-in with the sample catalogue. Prints each screen it reaches.
 */
public class Start extends AppTest {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // 0 when the run passed and 1 otherwise, so a script can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        System.out.println("Backend stand-in at " + server.url());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        IntroActivity intro = next(splash, IntroActivity.class);
        print(intro);
        System.out.println("(tap Start)");
        intro.findViewById(R.id.button_intro_start).performClick();
        HomeActivity home = next(intro, HomeActivity.class);
        // Printing waits until Home's loading layout is hidden, so the texts include the loaded
        // catalogue.
        waitFor(() -> !home.findViewById(R.id.linear_layout_load_home_fragment).isShown());
        print(home);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getLocalClassName());
        for (String text : texts(activity)) {
            // Newlines become " / " so that each text stays on one indented line.
            System.out.println("   " + text.replace("\n", " / "));
        }
    }
}
