/*
 * Shows the follow-page layout under an action bar title with an up arrow. Any menu selection,
 * including that arrow, goes back.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.quameria.honeyshare.R;

/**
 * A Activity named WechatFollowActivity displays the content of the layout activity_wechat_follow.xml.
 *
 */
public class WechatFollowActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_follow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.wechat_support);
    }

    /**
     * Every menu item is treated as back; no item ids are checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
