package com.quameria.honeyshare.sharing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quameria.honeyshare.R;
import com.quameria.honeyshare.settings.SettingsActivity;

/**
 * Shows the points earned for a successful share (extra "sharePoints") until OK closes it.
 */
public class SharePointActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_point);

        // The share screens always send a value, "0" when the backend gave none.
        String points = getIntent().getStringExtra("sharePoints");
        if (points == null) {
            points = "0";
        }
        ((TextView) findViewById(R.id.share_points_txt)).setText(points);

        findViewById(R.id.share_points_ok_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        findViewById(R.id.share_points_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
