package com.quameria.honeyshare.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.content.HSDataOpenHelper;

/**
 * Settings menu opened from the dashboard for result. Each row opens one settings part: the
 * activities start on top, the fragments replace the rows in settings_container and back returns
 * to the rows. Logging out, or coming back from the language page with another language, ends
 * with RESULT_OK, so the dashboard restarts the app.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String START_LANG = "startLang";

    /**
     * The language key stored when the screen opened. languageFragment recreates this activity
     * when it changes the language, so the value is carried across in the saved state.
     */
    private String startLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_title);

        if (savedInstanceState != null) {
            startLang = savedInstanceState.getString(START_LANG);
        } else {
            startLang = HoneyShareApplication.getLang();
        }

        // Fires after every fragment shown or popped; the back stack restored by a recreation is
        // handled by the showRows call below.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showRows();
            }
        });
        showRows();
        buttons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(START_LANG, startLang);
    }

    private void buttons() {
        findViewById(R.id.settings_profile_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ProfileActivity.class));
            }
        });
        findViewById(R.id.settings_language_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(languageFragment.newInstance());
            }
        });
        findViewById(R.id.settings_currency_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(CurrencyFragment.newInstance());
            }
        });
        findViewById(R.id.settings_favorites_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FavoritesFragment.newInstance());
            }
        });
        findViewById(R.id.settings_lockscreen_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(LockscreenSettingsFragment.newInstance());
            }
        });
        findViewById(R.id.settings_data_usage_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DataUsageActivity.class));
            }
        });
        findViewById(R.id.settings_location_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, LocationSettingsActivity.class));
            }
        });
        findViewById(R.id.settings_adverts_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AdvertsSettingsActivity.class));
            }
        });
        findViewById(R.id.settings_password_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, PasswordChangeActivity.class));
            }
        });
        findViewById(R.id.settings_otp_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, GenerateOTPActivity.class));
            }
        });
        findViewById(R.id.settings_support_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SupportActivity.class));
            }
        });

        findViewById(R.id.settings_logout_btn).setOnTouchListener(new YellowButtonTouchListener());
        findViewById(R.id.settings_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * The fragment replaces whatever the container holds and goes on the back stack, so back
     * returns to the rows.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Rows are hidden while a fragment is shown. Back at the rows, a language other than the one
     * at entry ends the screen with RESULT_OK.
     */
    private void showRows() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            findViewById(R.id.settings_rows).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_rows).setVisibility(View.VISIBLE);
            if (!HoneyShareApplication.getLang().equals(startLang)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Clears the local user data, then removes the account, its tokens and the loggedIn flag.
     */
    private void logout() {
        HoneyShareApplication.setNewUserDefaults();
        new HSDataOpenHelper(this).RemoveAccount();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Pressed look of the yellow buttons, as on the intro screen: black text on the yellow border
     * while pressed, white text on the filled yellow when released or cancelled. Returning false
     * lets the click listener still fire. The cast means it only suits Button views.
     */
    public static class YellowButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable up = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.yellow_button_short);
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.yellow_border_short);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackground(up);
                    break;
            }
            return false;
        }
    }
}
