/*
 * Offers the ways to register: the mobile and email buttons each open a registration page in
 * InternalWebActivity using the lang value computed once in onCreate, the terms button hands a
 * page to any app that handles ACTION_VIEW, and the back button closes the screen. phone_touch and
 * email_touch only change how the two register buttons look while pressed; both return false so
 * the click listeners still run.
 */
package com.quameria.honeyshare.setup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.utils.InternalWebActivity;

import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Set in onCreate before any listener can read it, and shared by the mobile and email register
     * links.
     */
    private String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Upper-cased language code of the device locale, e.g. "zh" becomes "ZH". In Hong Kong
        // (country "HK") it is replaced by "ZH-RTW"; all others pass through unchanged.
        lang = Locale.getDefault().getLanguage().toUpperCase();
        if (Locale.getDefault().getCountry().toUpperCase().contains("HK"))
            lang = "ZH-RTW";

        // The touch listener sees each press before the click listener; since it returns false,
        // the tap still reaches onClick.
        findViewById(R.id.register_mobile).setOnTouchListener(new phone_touch());
        findViewById(R.id.register_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, InternalWebActivity.class);
                // The same lang value goes to both the mobile and email pages, so a device set to
                // Hong Kong sends "ZH-RTW" on either.
                intent.setData(Uri.parse("https://www.service-host.example/HoneyShare/m/registrationWithMobile?lang="+ lang));
                startActivity(intent);
            }
        });

        findViewById(R.id.register_email).setOnTouchListener(new email_touch());
        findViewById(R.id.register_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, InternalWebActivity.class);
                intent.setData(Uri.parse("https://www.service-host.example/HoneyShare/m/registrationWithEmail?lang="+ lang));
                startActivity(intent);

            }
        });

        findViewById(R.id.register_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the previous screen in the task; nothing on this screen
                // needs saving.
                finish();
            }
        });

        findViewById(R.id.register_tnc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses an implicit ACTION_VIEW intent, so the terms page opens in an outside app
                // that handles the link rather than in InternalWebActivity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-host.example/tnc/tnc.html"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Pressed look for the mobile button: down or cancel sets black text and the pressed drawable,
     * up restores white text and the wide box drawable. Both drawables are loaded again on every
     * touch event.
     */
    public class phone_touch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable up = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.orange_wide_box);
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.login_mobile_down);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackground(up);
                    break;
            }
            return false;
        }
    }
    /**
     * Pressed look for the email button; unlike phone_touch, release sets a fixed background
     * colour rather than a drawable, so after the first release the view's background is a plain
     * colour.
     */
    public class email_touch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.login_email_down);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackgroundColor(Color.parseColor("#57ace1"));
                    break;
            }
            return false;
        }
    }
}
