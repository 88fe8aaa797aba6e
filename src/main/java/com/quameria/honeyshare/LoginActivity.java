/*
 * Login screen that hands the typed username and password to the bound HsBackgroundService and
 * waits for the answer as a local broadcast. onCreate starts and binds the service, and the
 * connection callback fills mServer; until then the login actions do nothing. onResume registers a
 * receiver for "HsLogin" and "HsAdverts", and onPause removes it, so results that arrive while the
 * screen is paused are not seen. A usable token moves the user on to LockscreenActivity and closes
 * this screen.
 */
package com.quameria.honeyshare;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity {
    ImageButton login;
    ImageButton back;
    ImageButton forgot;
    ProgressBar progress;
    TextView username,password;
    private static final String TAG = "LoginActivity";
    private Handler handler = new Handler();
    private String mCurrentToken;
    private HsBackgroundService mServer;

    /**
     * Keeps mServer and mBounded in step with the binding; mServer stays null until
     * onServiceConnected runs, which is why the click handlers check it first.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            HsBackgroundService.LocalBinder mLocalBinder = (HsBackgroundService.LocalBinder)service;
            mServer = mLocalBinder.getServerInstance();
        }
    };

    private boolean mBounded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        username = (TextView)findViewById(R.id.txt_username);
        password = (TextView)findViewById(R.id.txt_password);
        login = (ImageButton)findViewById(R.id.btn_login);
        back = (ImageButton)findViewById(R.id.btn_back);
        forgot = (ImageButton)findViewById(R.id.btn_forgot);
        progress = (ProgressBar)findViewById(R.id.progressBar2);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the service is not bound yet
                if (mServer == null) return;
                mServer.login(username.getText().toString(), password.getText().toString());
                // The spinner replaces the login button until an "HsLogin" broadcast arrives and
                // swaps them back.
                progress.setVisibility(View.VISIBLE);
                login.setVisibility(View.GONE);
            }
        });

        forgot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the forgot button runs the same login as the login button,
                // through doLogin; returning false leaves the long press unconsumed.
                if (mServer == null) return false;
                progress.setVisibility(View.VISIBLE);
                login.setVisibility(View.GONE);
                doLogin();
                return false;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // startService keeps the service running after onStop unbinds it, while bindService with
        // BIND_AUTO_CREATE provides the binder used for direct calls.
        Intent s =new Intent(this,HsBackgroundService.class);
        startService(s);
        bindService(s, mConnection, this.BIND_AUTO_CREATE);
    }

    private BroadcastReceiver mReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("HsLogin");
        filter.addAction("HsAdverts");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is built on every resume; onPause unregisters the one stored in
        // mReceiver, so each registration is matched by one removal.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction())
                {
                    case "HsLogin":
                        mCurrentToken = intent.getStringExtra("UserToken");
                        progress.setVisibility(View.GONE);
                        login.setVisibility(View.VISIBLE);
                        Log.d(TAG, "Current Token From Server : " + (mCurrentToken != null));
                        // A null token or the value "-1" counts as a failed login: the form has
                        // already been restored above and the screen stays open. Any other token
                        // opens LockscreenActivity, and finish removes this screen from the back
                        // stack.
                        if (mCurrentToken != null && !mCurrentToken.equals("-1")) {
                            startActivity(new Intent(getApplicationContext(), LockscreenActivity.class));
                            finish();
                        }
                        break;

                    case "HsAdverts":
                        onReady();
                        break;
                }
            }
        };
        // Only the service in this process sends these, so no other app can fake a login
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mReceiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws IllegalArgumentException when the connection is not currently
            // bound, for example on a second onStop after a restart, because binding happens only
            // in onCreate; the catch absorbs that.
            unbindService(mConnection);
        }
        catch(Exception e){}
    }

    /**
     * Expects mServer to be set; the long-click handler checks it before calling here.
     */
    private void doLogin()
    {
        mServer.login(username.getText().toString(), password.getText().toString());
    }

    private void onReady() {


        // Reached from the "HsAdverts" broadcast; the profile's photo and qrcode, when present,
        // are Base64 strings that are decoded into bitmaps.
        UserProfile up = mServer.getUserProfile();
        if(up!=null)
        {
            if(up.photo != null)
            {
                Log.d(TAG,"Photo: "+up.photo);
                byte[] img = Base64.decode(up.photo, Base64.DEFAULT);
                BitmapFactory.decodeByteArray(img, 0, img.length);
            }
            if(up.qrcode!=null)
            {
                byte[] img = Base64.decode(up.qrcode, Base64.DEFAULT);
                BitmapFactory.decodeByteArray(img, 0, img.length);

            }
        }
        else {
            Log.d(TAG,"What the fuck... no user profile!");
        }
    }
}
