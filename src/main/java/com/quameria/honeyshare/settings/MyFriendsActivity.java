/*
 * Shows the signed-in user's upline and the friends they invited. After an auth token arrives,
 * setData takes Downlines from local storage or, if none is stored, fetches them for the current
 * user's code, and passes them to updateUI. updateUI fills the upline header, showing either the
 * upline's photo or the user's own referral QR code, and hands the invitee array to
 * DownlineAdapter for the list. uplineName and uplineUID are fields, so a value set by one
 * updateUI call is still there on the next.
 */
package com.quameria.honeyshare.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;
import com.quameria.honeyshare.data.types.Downline;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.utils.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class MyFriendsActivity extends AppCompatActivity {

    private static final String     TAG         = "MyFriendsActivity";
    /**
     * Side length in pixels that encodeAsBitmap requests for the QR code, and the row stride it
     * passes to setPixels.
     */
    public  static final int WIDTH = 500;
    /**
     * ARGB colors for clear and set QR modules, both with full alpha so the bitmap is opaque.
     */
    public  static int WHITE = 0xFFFFFFFF;
    public  static int BLACK = 0xFF000000;

    private String uplineName;
    private String uplineUID;
    private Downlines mDownlines;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_friends_title);
        buttons();
        functions();
        setData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, acts as back and is reported as
        // handled.
        onBackPressed();
        return true;
    }

    private void buttons(){
        findViewById(R.id.invite_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HoneyShareApplication.shareInvite(MyFriendsActivity.this);
            }
        });
    }

    private void functions(){

    }

    private void setData() {
        // Nothing is shown unless a non-null token arrives. A stored Downlines copy wins over the
        // network. A "Downlines" request keyed by the current user's code is made only when load
        // returns null, and a null reply leaves the screen unfilled.
        DataHandler.getAuthToken(MyFriendsActivity.this, new HSSyncAdapter.AuthDone() {
            @Override
            public void authDone(final String authToken) {
                if (authToken != null) {
                    mDownlines = Downlines.load(HoneyShareApplication.getContext());
                    if (mDownlines == null) {
                        HSData.getAs("Downlines", Downlines.class, new DataHandler.DataHandlerTypedCallback() {
                            @Override
                            public void callback(HSDataModule data) {
                                if (data != null) {
                                    mDownlines = (Downlines) data;
                                    Log.d(TAG,"Downlines: "+mDownlines.fullName+", "+mDownlines.totalNum);
                                    updateUI(mDownlines);
                                }
                            }
                        }, HoneyShareApplication.user_profile.userCode);
                    } else
                        updateUI(mDownlines);
                }
            }

        });
    }

    /**
     * Header rules traced: an upline code of null or "" leaves photo null, so the name falls back
     * to the no-upline label (unless an earlier call set one) and the info line becomes the
     * no-upline description. An upline with a code but no photo keeps its name, yet its UID line
     * is still replaced by that description.
     */
    private void updateUI(Downlines dl) {
        String photo = null;
        if (dl.uplineUserCode != null && dl.uplineUserCode.length() != 0) {
            uplineName = dl.uplineFullName;
            uplineUID = getString(R.string.dashboard_uid_lbl) + " " + dl.uplineUserCode;
            photo = dl.uplinePhoto;
        }
        if (uplineName == null) {
            uplineName = getString(R.string.my_friends_no_upline_lbl);
        }
        if (photo == null) {
            uplineUID = getString(R.string.my_friends_no_upline_description);
        }
        ((TextView) findViewById(R.id.intro_name)).setText(uplineName);
        ((TextView) findViewById(R.id.intro_info)).setText(uplineUID);
        TextView invitees = (TextView)findViewById(R.id.invitees_lbl);
        // Appends the invitee count after a space to whatever the label currently reads, so a list
        // of 3 adds " 3".
        invitees.setText(invitees.getText() + " " + String.valueOf(dl.userProfileList.length));

        // A photo string of 20 characters or fewer counts as no photo, and the QR branch then
        // shows the user's own referral QR code rather than anything of the upline's. Decode
        // failures are only printed, leaving the image view as it was.
        if (photo != null && photo.length() > 20) {
            findViewById(R.id.upline_qr).setVisibility(View.GONE);
            findViewById(R.id.upline_photo).setVisibility(View.VISIBLE);
            try {
                byte[] img = Base64.decode(photo, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                ((RoundedImageView) findViewById(R.id.upline_photo)).setImageBitmap(decodedByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            findViewById(R.id.upline_qr).setVisibility(View.VISIBLE);
            findViewById(R.id.upline_photo).setVisibility(View.GONE);
            try {
                byte[] img = Base64.decode(HoneyShareApplication.user_profile.referralQRCode, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                ((ImageView) findViewById(R.id.upline_qr)).setImageBitmap(decodedByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An ArrayList copy lets the adapter's add and remove work, which the fixed-size list from
        // Arrays.asList alone would reject.
        ArrayList<Downline> downlineList = new ArrayList<>(Arrays.asList(dl.userProfileList));
        DownlineAdapter dlAdaptor = new DownlineAdapter(MyFriendsActivity.this,downlineList);
        ((ListView)findViewById(R.id.downline_list)).setAdapter(dlAdaptor);
    }

    /**
     * Binds each Downline to a row showing its full name and user code.
     */
    public class DownlineAdapter extends ArrayAdapter<Downline> {

        public DownlineAdapter(Context context, ArrayList<Downline> downline) {
            // Resource id 0 is passed because getView inflates downline_listitem itself instead of
            // using ArrayAdapter's default row.
            super(context, 0, downline);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            Downline dl = getItem(position);
            // Recycled rows are reused as they are and only a fresh row is inflated; both texts
            // are set every time so no stale values survive.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.downline_listitem, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.downline_name);
            TextView id = (TextView) convertView.findViewById(R.id.downline_uid);
            name.setText(dl.fullName);
            id.setText(dl.userCode);
            return convertView;
        }
    }

    /**
     * Encodes contents as a WIDTH by WIDTH QR code. An IllegalArgumentException from the writer
     * yields null, while a WriterException reaches the caller.
     */
    Bitmap encodeAsBitmap(String contents) throws WriterException {
        BitMatrix result;
        Bitmap   bitmap = null;
        try {
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, WIDTH, WIDTH, null);
        } catch (IllegalArgumentException iae) {
            return bitmap;
        }
        int w     = result.getWidth();
        int h     = result.getHeight();
        int[] pixels = new int[w * h];
        // Row-major fill: module (x, y) lands at y * w + x, so with w = 500 the module at x = 3, y
        // = 2 is pixel 1003.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        bitmap = Bitmap.createBitmap(w, h ,Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, w, h);
        return bitmap;
    }
}
