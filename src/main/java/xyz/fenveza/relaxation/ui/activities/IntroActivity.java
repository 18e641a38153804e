/*
 * First-launch screen whose Start button opens HomeActivity with its own transition animations and
 * then closes itself.
 */
package xyz.fenveza.relaxation.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import xyz.fenveza.relaxation.R;

/**
 * Shown on the first launch only; Start goes on to the home screen.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.button_intro_start).setOnClickListener(v -> {
            startActivity(new Intent(this, HomeActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            // Finishing removes the intro from the back stack, so Back from the home screen leaves
            // the app instead of coming back here.
            finish();
        });
    }
}
