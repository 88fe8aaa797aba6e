/*
 * Profile and settings screen that shows the user's cached profile, wallet figures, downline count
 * and upline, read from files on the device, and keeps them current through local broadcasts.
 * onCreate fills the views from the stored data and wires the menu, navigation, invite and
 * photo-picker buttons. It then starts and binds HsBackgroundService and starts ReceiverService.
 * While the screen is resumed, mMessageReceiver reloads the matching file whenever an
 * "HsUserProfile", "HsDownline", "HsWallet" or "HsUpline" broadcast arrives, such as the one
 * Upline.save sends. Logout and the advert check call mServer, which is set only after the service
 * connection callback runs.
 */
package com.quameria.honeyshare;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.settings.MyFriendsActivity;
import com.quameria.honeyshare.settings.SettingsActivity;
import com.quameria.honeyshare.utils.LoadingActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = "SettingActivity";
    private boolean mBounded;
    private String mCurrentToken;
    private Handler handler = new Handler();
    /**
     * Whether the service reported any adverts; set when the service connects and checked again
     * when the view-ad button finds it false.
     */
    private boolean hasAdverts=false;
    private BroadcastReceiver mReceiver;
    /**
     * Request code that ties the photo picker started from edit_profile to its result in
     * onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE =1;

    private HsBackgroundService mServer;

    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }

        // Besides storing the service, reads its advert list once so the view-ad button knows
        // whether to open AdvertsActivity; an empty array leaves hasAdverts false.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            HsBackgroundService.LocalBinder mLocalBinder = (HsBackgroundService.LocalBinder) service;
            mServer = mLocalBinder.getServerInstance();
            hasAdverts = mServer.getAdvertsInfo().length>0;
        }
    };


    /**
     * Each action means a newer copy of one cached file has been written, so the handler reloads
     * that file from storage instead of reading data from the intent; the intent's "message" extra
     * is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action names are compared ignoring case, against the four actions registered in
            // onResume.
            if(intent.getAction().equalsIgnoreCase("HsUserProfile")) {
                UserProfile userProfile = UserProfile.load(SettingActivity.this);
                setUserDisplay(userProfile);
                String message = intent.getStringExtra("message");
                Log.d("receiver", "Got message: " + message);
            }
            else if(intent.getAction().equalsIgnoreCase("HsDownline"))
            {
                // The downline count shown is the length of the loaded profile list.
                Downlines downlines = Downlines.load(getApplicationContext());
                ((TextView)findViewById(R.id.downline_count)).setText(String.valueOf(downlines.userProfileList.length));
            }
            else if(intent.getAction().equalsIgnoreCase("HsWallet"))
            {
                Wallet wallet = Wallet.load(getApplicationContext());
                ((TextView)findViewById(R.id.tv_wallet)).setText(String.valueOf(wallet.wallet));
                ((TextView)findViewById(R.id.tv_taskpoint)).setText(String.valueOf(wallet.taskWallet));
                ((TextView)findViewById(R.id.tv_point)).setText(String.valueOf(wallet.pointWallet));
            }
            else if(intent.getAction().equalsIgnoreCase("HsUpline"))
            {
                // Upline.load returns null when the file is missing or unreadable, and that case
                // shows the default name instead of the upline's.
                Upline upline = Upline.load(getApplicationContext());
                if(upline!=null)
                {
                    findViewById(R.id.upline_default_name).setVisibility(View.GONE);
                    findViewById(R.id.upline_name).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.upline_name)).setText(upline.fullName);
                    // Photo strings of 20 characters or fewer are treated as no photo and leave
                    // the image view unchanged; a decode failure is only logged.
                    if(upline.photo!=null && upline.photo.length()>20)
                    {
                        try {
                            byte[] img = Base64.decode(upline.photo, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                            ((ImageView) findViewById(R.id.iv_upline_photo)).setImageBitmap(decodedByte);
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    findViewById(R.id.upline_default_name).setVisibility(View.VISIBLE);
                    findViewById(R.id.upline_name).setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The cached files are read at creation, so the screen shows the last known data before
        // anything new is broadcast; the profile loaded here is also the one the invite link uses.
        UserProfile userProfile = UserProfile.load(this);
        Downlines downlines = Downlines.load(this);
        setUserDisplay(userProfile);
        Wallet wallet = Wallet.load(this);
        // The wallet views keep their layout defaults when no wallet can be loaded.
        if(wallet!=null) {
            ((TextView) findViewById(R.id.tv_wallet)).setText(String.valueOf(wallet.wallet));
            ((TextView) findViewById(R.id.tv_taskpoint)).setText(String.valueOf(wallet.taskWallet));
            ((TextView) findViewById(R.id.tv_point)).setText(String.valueOf(wallet.pointWallet));
        }
        Upline upline = Upline.load(this);
        // Same upline display as the "HsUpline" branch of mMessageReceiver, applied to the stored
        // file at start-up.
        if(upline!=null)
        {
            findViewById(R.id.upline_default_name).setVisibility(View.GONE);
            findViewById(R.id.upline_name).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.upline_name)).setText(upline.fullName);
            if(upline.photo!=null && upline.photo.length()>20) {

                try {
                    byte[] img = Base64.decode(upline.photo, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                    ((ImageView) findViewById(R.id.iv_upline_photo)).setImageBitmap(decodedByte);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            findViewById(R.id.upline_default_name).setVisibility(View.VISIBLE);
            findViewById(R.id.upline_name).setVisibility(View.GONE);
        }

        // Logout tells the service first and then deletes the cached wallet, upline and downline
        // files. Each deletion has its own try, so a missing file does not stop the others:
        // Upline.load then returns null and remove throws. Finally the screen closes and
        // LoadingActivity starts.
        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServer.logout();
                try {
                    Wallet w = Wallet.load(getApplication());
                    w.remove(getApplicationContext());
                }catch(Exception e){}
                try {
                    Upline w = Upline.load(getApplication());
                    w.remove(getApplicationContext());
                }catch(Exception e){}
                try {
                    Downlines w = Downlines.load(getApplication());
                    w.remove(getApplicationContext());
                }catch(Exception e){}
                finish();
                startActivity(new Intent(getApplicationContext(),LoadingActivity.class));
            }
        });

        if(downlines!=null) {
            ((TextView) findViewById(R.id.downline_count)).setText(String.valueOf(downlines.userProfileList.length));
        }
        // The close and menu icons replace each other and hide or show the logout entry, so logout
        // can only be reached after opening the menu.
        findViewById(R.id.setting_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.setting_menu_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_close_icon).setVisibility(View.GONE);
                findViewById(R.id.setting_logout).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.setting_menu_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.setting_menu_icon).setVisibility(View.GONE);
                findViewById(R.id.setting_close_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_logout).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.setting_app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),SettingsActivity.class));
            }
        });
        findViewById(R.id.setting_downline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),MyFriendsActivity.class));
            }
        });

        // With no adverts known, the button shows a message and asks the service again, so a later
        // tap can open AdvertsActivity once adverts exist.
        findViewById(R.id.setting_view_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasAdverts)
                    startActivity(new Intent(getApplicationContext(), AdvertsActivity.class));
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), "No ads available", Snackbar.LENGTH_LONG).show();
                    hasAdverts = mServer.getAdvertsInfo().length>0?true:false;
                }
            }
        });

        findViewById(R.id.setting_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shares a plain-text invite link carrying the user's code through the system
                // chooser.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://invite.example/HoneyShare/m/mobileInviteFriend?userCode="+ userProfile.userCode;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        findViewById(R.id.edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks a gallery app for an image, with crop extras for a square 300 by 300 result
                // returned inline as "data"; pickers that ignore these extras are handled in
                // onActivityResult.
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickImageIntent.setType("image/*");
                pickImageIntent.putExtra("crop", "true");
                pickImageIntent.putExtra("outputX", 300);
                pickImageIntent.putExtra("outputY", 300);
                pickImageIntent.putExtra("aspectX", 1);
                pickImageIntent.putExtra("aspectY", 1);
                pickImageIntent.putExtra("scale", true);
                pickImageIntent.putExtra("return-data", true);
                pickImageIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(pickImageIntent, RESULT_LOAD_IMAGE);
            }
        });

        // The service is started as well as bound, so it keeps running after onStop unbinds it;
        // this screen starts ReceiverService but does not bind to it.
        Intent s =new Intent(this,HsBackgroundService.class);
        startService(s);
        bindService(s,mConnection,this.BIND_AUTO_CREATE);

        s = new Intent(this,ReceiverService.class);
        startService(s);
    }

    /**
     * Fills the profile area from a UserProfile: the Base64 photo becomes both the avatar and its
     * blurred background. The bundled user drawable is used instead when there is no photo or it
     * fails to decode.
     */
    private void setUserDisplay(UserProfile userProfile)
    {
        Log.d("SettingsActivity", "User_id: "+userProfile.user_id +", "+userProfile.userCode);
        if(userProfile.photo!=null) {
            try {
                byte[] img = Base64.decode(userProfile.photo, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                ((ImageView) findViewById(R.id.userProfilePhoto)).setImageBitmap(decodedByte);
                ((ImageView) findViewById(R.id.usrBgPhoto)).setImageBitmap(BlurBuilder.blur(this, decodedByte));
            } catch(Exception e)
            {
                // fall back to the default picture when the stored photo can't be decoded
                e.printStackTrace();
                Bitmap decodedByte = BitmapFactory.decodeResource(getResources(), R.drawable.user);
                ((ImageView) findViewById(R.id.userProfilePhoto)).setImageBitmap(decodedByte);
                ((ImageView) findViewById(R.id.usrBgPhoto)).setImageBitmap(BlurBuilder.blur(this, decodedByte));
            }

        }
        else
        {
            Bitmap decodedByte = BitmapFactory.decodeResource(getResources(), R.drawable.user);
            ((ImageView) findViewById(R.id.userProfilePhoto)).setImageBitmap(decodedByte);
            ((ImageView) findViewById(R.id.usrBgPhoto)).setImageBitmap(BlurBuilder.blur(this, decodedByte));
        }

        // The IAA badges show only when the flag equals "y" in any case, so "Y" also counts; null
        // or any other value hides them.
        findViewById(R.id.user_iaa).setVisibility(userProfile.isIAA!=null && userProfile.isIAA.toLowerCase().equals("y")?View.VISIBLE:View.GONE);
        findViewById(R.id.referral_iaa).setVisibility(userProfile.isReferralIAA!=null && userProfile.isReferralIAA.toLowerCase().equals("y")?View.VISIBLE:View.GONE);

        if(userProfile.fullname!=null)
            ((TextView)findViewById(R.id.userName)).setText(userProfile.fullname);
        if(userProfile.emailAddress!=null)
            ((TextView)findViewById(R.id.userEmail)).setText(userProfile.emailAddress);
        // The user ID line is set only when the numeric id is non-zero, and it shows userCode
        // rather than id.
        if(userProfile.id!=0)
        {
            ((TextView)findViewById(R.id.userID)).setText("UID : "+userProfile.userCode);
        }
    }

    /**
     * Package names that Share uses to narrow its list of targets; each is compared with the
     * lowercased installed package name.
     */
    private List<String> getShareApplication()
    {
        List<String> mList = new ArrayList<>();
        mList.add("com.facebook.katana");
        mList.add("com.twitter.android");
        mList.add("com.tencent.mm");
        mList.add("com.sina.weibo");
        mList.add("com.tencent.mobileqq");
        mList.add("com.kakao.story");
        mList.add("com.google.android.gm");
        return mList;
    }

    private void Share(List<String> PackageName,String Text)
    {
        try {
            // Finds every activity that accepts plain-text sends and keeps one targeted intent for
            // each match whose package is in PackageName. It then shows a chooser led by the first
            // of these, with the rest added as initial intents.
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    Log.d(TAG, "Share Info: " + info.activityInfo.name + ":" + info.activityInfo.packageName);
                    if (PackageName.contains(info.activityInfo.packageName.toLowerCase())) {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, Text);
                        targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // If no installed app matched, remove(0) throws and the catch below only logs it,
                // so no chooser appears.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share via");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
        try {
            unbindService(mConnection);
        }
        catch(Exception e){}
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume; broadcasts sent while paused
        // are missed, and the next resume redraws the profile from storage instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The profile is redrawn from storage before the receiver is registered, which covers
        // updates written while the screen was paused.
        UserProfile userProfile = UserProfile.load(this);
        setUserDisplay(userProfile);
        IntentFilter iFilter = new IntentFilter("HsUserProfile");
        iFilter.addAction("HsDownline");
        iFilter.addAction("HsWallet");
        iFilter.addAction("HsUpline");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Detects request codes
        if(resultCode == RESULT_OK && requestCode == RESULT_LOAD_IMAGE) {

            // The cropped bitmap is taken from the "data" extra when present; getParcelable gives
            // null if the picker put nothing there.
            Bundle extras = (data == null) ? null : data.getExtras();
            Bitmap bmp = (extras == null) ? null : (Bitmap) extras.getParcelable("data");
            // Some gallery apps return only the picked image's content URI
            if (bmp == null && data != null && data.getData() != null) {
                try {
                    bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bmp == null) return;
            // The new photo is sent to the service only while it is bound; the local copy below is
            // written either way.
            if (mServer != null) mServer.submitNewProfilePhoto(bmp);

            FileOutputStream out = null;
            try {
                // Writes the bitmap as a lossless PNG to the app-private profile.png, replacing
                // any earlier file; the stream is closed in finally even if compress throws.
                out = openFileOutput("profile.png", Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    if (out != null) {
                        out.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
