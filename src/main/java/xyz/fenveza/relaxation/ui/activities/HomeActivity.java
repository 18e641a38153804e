package xyz.fenveza.relaxation.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.ui.fragments.HomeFragment;

/**
 * Hosts the home list. The launch intent stays as it came, so HomeFragment can read the videoId
 * and playlistId extras of a notification.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout_home, new HomeFragment())
                    .commit();
        }
    }
}
