/*
 * Checks the home list end to end against the backend: the rows and their order, when ad rows
 * appear, the error view and both retries, device registration, removing a favourite by long
 * press, and opening videos from a notification or a tap. Each test opens HomeActivity, waits for
 * the loading view to hide and compares the visible texts with the catalogue's content.
 */
package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.ui.activities.HomeActivity;
import xyz.fenveza.relaxation.ui.activities.MovieActivity;
import xyz.fenveza.relaxation.ui.presenters.AddToFavoritesRequest;

public class HomeTest extends AppTest {

    /**
     * Texts of the playlist rows as the list shows them, with an Advertisement row after every two
     * playlists, matching ADMIN_NATIVE_LINES "2".
     */
    private static final List<String> PLAYLIST_ROWS = Arrays.asList(
            "Ocean", "Waves at dawn", "Coral reef", "Forest", "Rain in the pines", "Waves at dawn", "Advertisement",
            "Mountains", "Alpine lake", "Fireplace", "Crackling fire", "Advertisement");

    @Before
    public void adSettings() {
        // Ads are set up before every test, so their rows appear unless the user subscribes or the
        // device is an Amazon one.
        prefs.setString("ADMIN_NATIVE_TYPE", "ADMOB");
        prefs.setString("ADMIN_NATIVE_LINES", "2");
    }

    private HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitForList(home);
        return home;
    }

    /**
     * Loading is over once the loading layout is no longer shown, whether the list or the error
     * view came up.
     */
    private static void waitForList(Activity home) {
        waitFor(() -> !home.findViewById(R.id.linear_layout_load_home_fragment).isShown());
    }

    /** Adds the video to the user's favourites; the error message, or null when added. */
    private String addFavorite(String userId, String videoId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty string marks success, keeping null for "no answer yet", so waitFor can tell the
        // two apart.
        String[] answer = new String[1];
        new AddToFavoritesRequest(host, new AddToFavoritesRequest.RequestListener<Object>() {
            @Override
            public void onResponse(retrofit2.Response<Object> response) {
                answer[0] = "";
            }

            @Override
            public void onFailure(String errorMsg) {
                answer[0] = errorMsg;
            }
        }).setFavorites(userId, videoId);
        waitFor(() -> answer[0] != null);
        return answer[0].isEmpty() ? null : answer[0];
    }

    @Test
    public void homeShowsHeaderSlidesChannelsMyListAdsAndPlaylists() throws Exception {
        // the last playlist is premium too, so it is featured
        Path catalogue = Files.createTempFile("catalogue", ".json");
        // The catalogue is served from a temporary copy on a fresh server, so the shared stub file
        // stays unchanged.
        Files.writeString(catalogue, Files.readString(Paths.get("stubs/backend-catalogue.json"))
                .replace("\"Fireplace\", \"premium\": false", "\"Fireplace\", \"premium\": true"));
        server.stop();
        server = new BackendServer(catalogue.toString(), 0);
        System.setProperty("api.url", server.url());
        String userId = String.valueOf(signIn("ann@example.com").getId());
        assertNull(addFavorite(userId, "101"));
        // An id that is not in the catalogue is refused with the HTTP status text.
        assertEquals("HTTP 404 Not Found", addFavorite(userId, "999"));
        HomeActivity home = openHome(null);
        // settle lets the first load's remaining answers arrive; the try-again reload then builds
        // the list that is checked.
        settle();
        home.findViewById(R.id.button_try_again).performClick();
        waitForList(home);

        List<String> expected = new ArrayList<>(Arrays.asList("5 videos, 5 hours of relaxation",
                "Featured", "Ocean", "Mountains", "Fireplace", "Channels", "Mountains", "Fireplace", "Ocean", "Forest",
                "My list", "Waves at dawn", "Advertisement"));
        expected.addAll(PLAYLIST_ROWS);
        assertEquals(expected, texts(home));
    }

    @Test
    public void noAdRowsForSubscribersOrOnAmazonDevices() {
        prefs.setString("SUBSCRIBED", "TRUE");
        assertFalse(texts(openHome(null)).contains("Advertisement"));

        prefs.setString("SUBSCRIBED", "FALSE");
        // On an Amazon device, even without a subscription, the ad rows go but the playlists stay.
        ShadowBuild.setManufacturer("Amazon");
        List<String> texts = texts(openHome(null));
        assertFalse(texts.contains("Advertisement"));
        assertTrue(texts.contains("Crackling fire"));
    }

    @Test
    public void serverDownShowsTheErrorViewAndBothRetriesLoadAgain() throws Exception {
        server.stop();
        HomeActivity home = openHome(null);
        assertTrue(home.findViewById(R.id.linear_layout_page_error_home_fragment).isShown());

        server = new BackendServer("stubs/backend-catalogue.json", 0);
        System.setProperty("api.url", server.url());
        home.findViewById(R.id.button_try_again).performClick();
        waitForList(home);
        assertTrue(home.findViewById(R.id.recycler_view_home_fragment).isShown());

        server.stop();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout_home_fragment);
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // fetches it to run a refresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForList(home);
        assertTrue(home.findViewById(R.id.linear_layout_page_error_home_fragment).isShown());
    }

    @Test
    public void aDeviceWithoutIdIsRegisteredOnce() {
        // The device id is -1 until the first home load registers the device and stores 1; a
        // second load keeps that id.
        assertEquals(-1, DeviceData.getDeviceID());
        openHome(null);
        waitFor(() -> DeviceData.getDeviceID() == 1);
        openHome(null);
        assertEquals(1, DeviceData.getDeviceID());
    }

    @Test
    public void longPressInMyListRemovesTheFavorite() {
        String userId = String.valueOf(signIn("ann@example.com").getId());
        assertNull(addFavorite(userId, "301"));
        HomeActivity home = openHome(null);
        settle();
        home.findViewById(R.id.button_try_again).performClick();
        waitForList(home);
        assertTrue(texts(home).contains("My list"));

        // List.remove drops only the first match, and My list comes before the playlists, so
        // Alpine lake loses only its My list row.
        List<String> expected = texts(home);
        expected.remove("My list");
        expected.remove("Alpine lake");
        withText(home, "Alpine lake").performLongClick();
        // the reload asks for favourites and playlists at once; once the empty favourites are
        // in, the next load shows no "My list"
        waitFor(() -> Hawk.contains("my_list"));
        home.findViewById(R.id.button_try_again).performClick();
        waitForList(home);
        assertEquals(expected, texts(home));
    }

    @Test
    public void notificationExtrasOpenTheVideoOnceAndAPosterTapOpensIt() {
        // The extras name video 201 in playlist 2, which opens MovieActivity for Rain in the pines
        // in the Forest playlist.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("videoId", "201").putExtra("playlistId", "2");
        HomeActivity home = openHome(intent);
        MovieActivity movie = next(home, MovieActivity.class);
        assertEquals(Arrays.asList("Rain in the pines", "Soft rain on the forest floor.", "Playlist: Forest",
                "Rain in the pines\nWaves at dawn"), texts(movie));

        // Reloading the same activity starts nothing, so the notification's video opens only once.
        home.findViewById(R.id.button_try_again).performClick();
        waitForList(home);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Tapping a poster row opens MovieActivity for that video.
        withText(home, "Crackling fire").performClick();
        assertEquals("Crackling fire", texts(next(home, MovieActivity.class)).get(0));
    }
}
