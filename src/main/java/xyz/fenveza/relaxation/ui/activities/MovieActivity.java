/*
 * Fills the movie screen's text views from intent extras: the video's title and description, its
 * playlist's name, and the title of every video in that playlist, one per line.
 */
package xyz.fenveza.relaxation.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.entity.Genre;
import xyz.fenveza.relaxation.entity.Poster;

/**
 * Shows the video it is opened with ("poster") and the playlist it belongs to ("genre",
 * "all_category_video").
 */
public class MovieActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        // Callers must put all three extras, because each one is used directly.
        Poster poster = getIntent().getParcelableExtra("poster");
        Genre genre = getIntent().getParcelableExtra("genre");
        List<Poster> playlist = getIntent().getParcelableArrayListExtra("all_category_video");

        ((TextView) findViewById(R.id.text_view_movie_title)).setText(poster.getTitle());
        ((TextView) findViewById(R.id.text_view_movie_description)).setText(poster.getDescription());
        ((TextView) findViewById(R.id.text_view_movie_playlist)).setText(getString(R.string.playlist, genre.getTitle()));
        // Titles are joined with newlines, so a playlist of "Rain in the pines" and "Waves at
        // dawn" shows as two lines, and an empty playlist leaves the view blank.
        List<String> titles = new ArrayList<>();
        for (Poster video : playlist) {
            titles.add(video.getTitle());
        }
        ((TextView) findViewById(R.id.text_view_movie_playlist_videos)).setText(TextUtils.join("\n", titles));
    }
}
