/*
 * Tests the model classes without any screen. It covers storing and restoring a User through
 * prefs, saved playback positions per video, Video equality in a set, and the JSON names Gson
 * gives the request bodies.
 */
package xyz.fenveza.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

import xyz.fenveza.relaxation.api.model.SubscriptionRecord;
import xyz.fenveza.relaxation.api.model.request.Lang;
import xyz.fenveza.relaxation.api.model.request.LangReq;
import xyz.fenveza.relaxation.api.model.request.StoredSessionReq;
import xyz.fenveza.relaxation.api.model.request.VideosReq;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.entity.relax_app_model.Video;

public class ModelTest extends AppTest {

    @Test
    public void userIsStoredAndRestoredWithItsFlags() {
        User user = new Gson().fromJson("{\"id\":7,\"email\":\"ann@example.com\",\"name\":\"Ann\",\"last_name\":\"Lee\",\"paid\":2,\"uhd\":1}", User.class);
        // paid 2 gives SUBSCRIBED "TRUE" and also turns on pref_bg_play.
        User.storeUser(prefs, user);
        assertEquals("TRUE", prefs.getString("SUBSCRIBED"));
        assertTrue(prefs.getBooleanFalse("pref_bg_play"));
        assertEquals("TRUE", prefs.getString("LOGGED"));
        assertEquals("7", prefs.getString("ID_USER"));
        User restored = User.getFromPref(prefs);
        assertEquals("Lee", restored.getLastName());
        assertEquals(1, restored.getUhd());

        user.setPaid(0);
        // paid 0 turns SUBSCRIBED to "FALSE".
        User.storeUser(prefs, user);
        assertEquals("FALSE", prefs.getString("SUBSCRIBED"));

        // Storing null clears the stored user, so getFromPref gives null, but LOGGED and ID_USER
        // keep their earlier values.
        User.storeUser(prefs, null);
        assertNull(User.getFromPref(prefs));
        assertEquals("TRUE", prefs.getString("LOGGED"));
        assertEquals("7", prefs.getString("ID_USER"));
    }

    @Test
    public void videoPositionsAreKeptById() {
        Video.storeCurrentPosition(app, 5, 1000);
        Video.storeCurrentPosition(app, 6, 2000);
        // Positions are keyed by video id, so this replaces 1000 with 1500 for id 5.
        Video.storeCurrentPosition(app, 5, 1500);
        assertEquals(Long.valueOf(1500), Video.getVideoPos(app).get(5));
        Video.removePosition(app, 5);
        assertEquals("{6=2000}", Video.getVideoPos(app).toString());
        // A null context gives an empty map rather than an exception.
        assertTrue(Video.getVideoPos(null).isEmpty());
    }

    @Test
    public void equalVideosAreOneSetEntry() {
        HashSet<Video> videos = new HashSet<>();
        videos.add(new Video.VideoBuilder().id(5).title("Rain").build());
        // Equality goes by id alone here: a different title still collapses into the one entry for
        // id 5.
        videos.add(new Video.VideoBuilder().id(5).title("Rain again").build());
        assertEquals(1, videos.size());
    }

    @Test
    public void requestsSerialiseUnderTheirJsonNames() {
        Gson gson = new Gson();
        // A default Fields object gives 0 for each flag and pictures [1280], in the order the
        // fields are declared.
        assertEquals("{\"playlist_id\":3,\"offset\":0,\"count\":999,\"fields\":{\"id\":0,\"name\":0,\"duration\":0,"
                        + "\"description\":0,\"hdr\":0,\"free\":0,\"pictures\":[1280],\"position\":0,\"url\":0,\"locked\":0,"
                        + "\"in_favorites\":0},\"device_id\":7}",
                gson.toJson(new VideosReq(3, 0, 999, new VideosReq.Fields(), 7)));
        assertEquals("{\"device_id\":\"\"}", gson.toJson(new StoredSessionReq()));
        // The null arguments are left out, since Gson skips null fields by default.
        assertEquals("{\"device_id\":\"d\",\"amazon_subscription\":[{\"receipt_id\":\"r\",\"user_id\":\"u\"}]}",
                gson.toJson(new StoredSessionReq("d", null, Collections.singletonList(new SubscriptionRecord("r", "u")), null)));
        assertEquals("{\"fields\":{\"lang\":\"en\"},\"device_id\":5}", gson.toJson(new LangReq(new Lang("en"), 5)));
    }
}
