/*
 * Builds a support screen whose rows open a homepage link, an email chooser, an in-app follow page
 * and a social page, plus a hidden tap target. onCreate sets up the action bar and calls buttons,
 * which gives each link row a shared touch-highlight listener and its own click listener. The
 * touch listener returns false, so the click still fires after the highlight. The hidden view
 * counts quick taps in tapCount and lastClickMillies and shows a dialog holding message once
 * ClickCount taps arrive close enough together.
 */
package com.quameria.honeyshare.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quameria.honeyshare.R;

/**
 * Implements the response, actions and dialogs to the user's selection of items displayed in the list.
 */

public class SupportActivity extends AppCompatActivity {

    /**
     * ClickCount is the number of quick taps that opens the hidden dialog.
     */
    private int ClickCount = 5;
    /**
     * ResetMillis is the longest gap in milliseconds allowed between two counted taps.
     */
    private long ResetMillis = 1000;


    /**
     * tapCount counts quick taps; a lastClickMillies of -1 means no series is in progress.
     */
    private int tapCount=0;
    private long lastClickMillies = -1;

    /**
     * Body text of the hidden dialog.
     */
    private String message = "Copyright © 2016-2017, Example Studio \n\n1 Example Street \nExample City. 00000 Example Town \nExample Region. Example Country.\n\nTel: +000 0000 0000";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        // The up arrow shown here is handled by onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.support_title);
        buttons();
    }

    //  ============================================== OnCreate Event Sets ============================================================
    private
    void buttons(){
        // Each row gets its own listener instance. They only change colours and return false, so
        // the click listeners below still receive the tap.
        findViewById(R.id.homepage_txt_btn).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.email_feedback_txt_btn).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.wechat_follow_txt_btn).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.like_fb_txt_btn).setOnTouchListener(new ButtonTouchListener());

        findViewById(R.id.homepage_txt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web address is handed to whichever installed app handles ACTION_VIEW for it.
                Uri uri = Uri.parse("http://www.app-homepage.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        //  ================================================= Advertise Here =============================
        findViewById(R.id.advertise_txt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action
            }
        });

        //  ================================================= Email =============================
        findViewById(R.id.email_feedback_txt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EXTRA_EMAIL is passed as a String array, as that extra requires. The chooser
                // with an empty title lets the user pick a sending app each time.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_EMAIL, new String[] {
                                "enquiry@support-mail.example"});
                intent.putExtra(
                        Intent.EXTRA_SUBJECT, "Feedback - HoneyShare");
                startActivity(Intent.createChooser(intent, ""));

            }
        });

        //  =============================== 微信关注 =====
        findViewById(R.id.wechat_follow_txt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent keeps this inside the app and opens the follow page screen.
                Intent intent = new Intent(SupportActivity.this,WechatFollowActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.like_fb_txt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.social-page.example/app-page/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        //  ================================================= Hidden Function =============
        // Shows the copyright dialog after ClickCount quick taps; a pause longer than ResetMillis resets the count
        findViewById(R.id.hidden_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that comes more than ResetMillis ms after the previous one only resets the
                // counter and is not counted itself, so the next tap starts again at one. Taps at
                // 0, 300, 600, 900 and 1200 ms open the dialog on the fifth. A 1500 ms gap before
                // the fifth drops the earlier four.
                if(lastClickMillies != -1 && System.currentTimeMillis() - lastClickMillies > ResetMillis){
                    tapCount = 0;
                    lastClickMillies = -1;
                }else{
                    // The time is updated on every counted tap, so the gap is measured from the
                    // previous tap, not from the first one.
                    lastClickMillies = System.currentTimeMillis();
                    tapCount ++;
                    if(tapCount>=ClickCount){
                        // The counter and timestamp are cleared after showing the dialog, so
                        // another five quick taps are needed to show it again.
                        hidden_dialog();
                        tapCount = 0;
                        lastClickMillies = -1;
                    }

                }
            }
        });

    }

    private void hidden_dialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.copyrightTheme);
        builder.setTitle(getString(R.string.app_name)+" Version: 2.0.20");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setIcon(R.drawable.pi);
        AlertDialog dialog = builder.create();
        dialog.show();

    }



    //  ============================================= Touch Event Listener =======================================================
    private class ButtonTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    switch(v.getId()){
                        case R.id.homepage_txt_btn:
                            ((TextView)v).setTextColor(Color.WHITE);
                            // Every row uses this same opaque highlight colour on press.
                            findViewById(R.id.home_lay).setBackgroundColor(0xFFFCAF17);
                            break;
                        case R.id.email_feedback_txt_btn:
                            ((TextView)v).setTextColor(Color.WHITE);
                            findViewById(R.id.email_lay).setBackgroundColor(0xFFFCAF17);
                            break;
                        case R.id.wechat_follow_txt_btn:
                            ((TextView)v).setTextColor(Color.WHITE);
                            findViewById(R.id.wechat_lay).setBackgroundColor(0xFFFCAF17);
                            break;
                        case R.id.like_fb_txt_btn:
                            ((TextView)v).setTextColor(Color.WHITE);
                            findViewById(R.id.fb_lay).setBackgroundColor(0xFFFCAF17);
                            break;
                        default:
                            //  nothing
                            break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    switch(v.getId()){
                        case R.id.homepage_txt_btn:
                            ((TextView)v).setTextColor(Color.BLACK);
                            findViewById(R.id.home_lay).setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.email_feedback_txt_btn:
                            ((TextView)v).setTextColor(Color.BLACK);
                            findViewById(R.id.email_lay).setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.wechat_follow_txt_btn:
                            ((TextView)v).setTextColor(Color.BLACK);
                            findViewById(R.id.wechat_lay).setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.like_fb_txt_btn:
                            ((TextView)v).setTextColor(Color.BLACK);
                            findViewById(R.id.fb_lay).setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            //  nothing
                            break;
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        }
    }

    /**
     * Any menu item, including the up arrow, acts as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;

    }

}
