package com.quameria.honeyshare.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quameria.honeyshare.DashboardActivity;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.settings.SettingsActivity;

/**
 * Welcome screen with one continue button. After the first login ("welcome") it leads into the
 * setup pages; once setup is done ("setting_up") it opens the dashboard as a new task.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // SetupActivity passes setting_up=true after its last page; LauncherActivity passes
        // welcome=true for a first-time user.
        final boolean settingUp = getIntent().getBooleanExtra("setting_up", false);
        if (settingUp) {
            ((TextView) findViewById(R.id.welcome_msg_txt)).setText(R.string.welcome_done_msg);
        }

        findViewById(R.id.welcome_continue_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        findViewById(R.id.welcome_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingUp) {
                    // Setup is finished: the dashboard starts a fresh task, so back does not
                    // return to the setup screens.
                    startActivity(new Intent(WelcomeActivity.this, DashboardActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, SetupActivity.class));
                }
                finish();
            }
        });
    }
}
