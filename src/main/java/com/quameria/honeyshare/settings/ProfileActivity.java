/*
 * Shows and edits the signed-in user's profile: name, photo, gender and date of birth, with user
 * code, email and phone shown read-only. onCreate copies profile values into fields (setData),
 * wires the photo picker and name field (buttons), then fills the views and attaches the date and
 * gender listeners (functions). A new photo passes through the gallery, a square crop and JPEG
 * Base64 encoding before ChangeProfilePicture uploads it. Each request class sends itself from its
 * constructor, so creating one is the whole call.
 */
package com.quameria.honeyshare.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.utils.RoundedImageView;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Edits HoneyShareApplication.user_profile in place. A gender change, a date pick and leaving the
 * screen each send the profile to the backend. A readable reply replaces user_profile as a whole
 * and is saved.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Copies of profile values taken once in setData and shown by functions; email and phone
     * become "" when null.
     */
    private String Name;
    private String UID;
    private String Mobile;
    private String Username;
    private int year = 1940;
    private int minimumAge = 12;
    private RoundedImageView profpic;
    private static String TAG = "ProfileActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Every later step reads user_profile, so without one the screen closes at once.
        if (HoneyShareApplication.user_profile == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile_title);
        // setData must run before functions, which displays the values it copied.
        setData();
        buttons();
        functions();
    }

    private void setData() {
        if (HoneyShareApplication.user_profile != null) {
            Name = HoneyShareApplication.user_profile.fullname;
            UID = HoneyShareApplication.user_profile.userCode;
            Username = (HoneyShareApplication.user_profile.emailAddress != null) ? HoneyShareApplication.user_profile.emailAddress : "";
            Mobile = (HoneyShareApplication.user_profile.phoneNumber != null) ? HoneyShareApplication.user_profile.phoneNumber : "";
        }
    }

    private void buttons(){
        findViewById(R.id.change_pic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is matched in onActivityResult to start the crop step.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.putExtra("return-data", true);
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(photoPickerIntent, 2);
            }
        });

        findViewById(R.id.name_edit_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name field starts non-focusable (set in functions), so the first tap only
                // makes it editable by touch.
                v.setFocusableInTouchMode(true);
            }
        });

    }

    private void functions(){
        EditText name = (EditText)findViewById(R.id.name_edit_txt);
        name.setText(Name);
        name.setFocusableInTouchMode(false);
        ((TextView)findViewById(R.id.profile_uid)).setText(UID);
        ((TextView)findViewById(R.id.profile_username)).setText(getText(R.string.profile_username)+"\n"+Username);
        ((TextView)findViewById(R.id.profile_mobile)).setText(getText(R.string.mobile_number)+"\n"+Mobile);

        profpic = (RoundedImageView)findViewById(R.id.userprofile_photo);
        // A photo string of 20 characters or fewer is treated as no photo, leaving the view's
        // default image.
        if (HoneyShareApplication.user_profile.photo != null  && HoneyShareApplication.user_profile.photo.length() > 20) {
            try {
                byte[] img = Base64.decode(HoneyShareApplication.user_profile.photo, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                profpic.setImageBitmap(decodedByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Checked before the change listener is attached below, so setting the initial value does
        // not trigger saveInfo. Only "m" in either case selects male; null or any other value
        // selects female.
        RadioGroup rg = (RadioGroup)findViewById(R.id.gender_rg);
        if ((HoneyShareApplication.user_profile.gender != null) && (HoneyShareApplication.user_profile.gender.toLowerCase().equals("m"))) {
            rg.check(R.id.male_rb);
        } else {
            rg.check(R.id.female_rb);
        }
        final TextView dobText = (TextView)findViewById(R.id.dob_txt);
        if (HoneyShareApplication.user_profile.dateOfBirth != null && HoneyShareApplication.user_profile.dateOfBirth.length() > 0) {
            try {
                // Zero-pads month and day and writes the result back into the profile, e.g.
                // "1990-3-7" becomes "1990-03-07", so later sends use the padded form. A value
                // with fewer than three parts throws, and any failure blanks the text.
                String dobParts[] = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                if (dobParts[1].length() == 1) {
                    dobParts[1] = "0" + dobParts[1];
                }
                if (dobParts[2].length() == 1) {
                    dobParts[2] = "0" + dobParts[2];
                }
                HoneyShareApplication.user_profile.dateOfBirth = dobParts[0] + "-" + dobParts[1] + "-" + dobParts[2];
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(HoneyShareApplication.user_profile.dateOfBirth);
                // Displayed in the device locale's medium format while the stored string stays
                // yyyy-MM-dd.
                String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                dobText.setText(dateString);
            } catch (Exception pe) {
                pe.printStackTrace();
                dobText.setText("");
            }

        } else {
            dobText.setText("");
        }

        findViewById(R.id.dob_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dob_array[];
                // The stored month is 1-based, hence the -1 when seeding the picker. The fallback
                // c.set(1999, 1, 1) means February 1, and it yields "1999-1-1" because
                // Calendar.MONTH is 0-based. After the -1 the picker opens on January 1, 1999. A
                // stored date that is not three numeric parts takes the fallback too.
                if (HoneyShareApplication.user_profile.dateOfBirth != null && HoneyShareApplication.user_profile.dateOfBirth.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}")) {
                    dob_array = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                } else {
                    Calendar c = Calendar.getInstance();
                    c.set(1999, 1, 1);
                    dob_array = (c.get(Calendar.YEAR)+"-"+c.get(Calendar.MONTH)+"-"+c.get(Calendar.DAY_OF_MONTH)).split("-");
                }
                DatePickerDialog dpd = new DatePickerDialog(ProfileActivity.this, android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is 0-based: choosing March 7, 1990 gives month 2,
                        // stored as "1990-3-7" and then padded to "1990-03-07" before saveInfo
                        // sends it.
                        HoneyShareApplication.user_profile.dateOfBirth = year + "-" + (month+1) + "-" + dayOfMonth;
                        try {
                            String dobParts[] = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                            if (dobParts[1].length() == 1) {
                                dobParts[1] = "0" + dobParts[1];
                            }
                            if (dobParts[2].length() == 1) {
                                dobParts[2] = "0" + dobParts[2];
                            }
                            HoneyShareApplication.user_profile.dateOfBirth = dobParts[0] + "-" + dobParts[1] + "-" + dobParts[2];
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(HoneyShareApplication.user_profile.dateOfBirth);
                            String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                            dobText.setText(dateString);
                            // Reached only when the padded date parsed.
                            saveInfo();
                        } catch (Exception pe) {
                            pe.printStackTrace();
                            dobText.setText("");
                        }

                    }
                }, Integer.valueOf(dob_array[0]), Integer.valueOf(dob_array[1])-1, Integer.valueOf(dob_array[2]));
                dpd.show();
            }
        });
        ((RadioGroup)findViewById(R.id.gender_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of the checked button sends the whole profile, not only the gender.
                saveInfo();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two steps: the picked image is first cropped square into the cache file "cropped", and
        // the crop result then loads that bitmap.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri pickedImage = data.getData();
            Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(pickedImage, output).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            try {
                Bitmap update = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(data));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 100, then Base64, for both local storage and the
                // upload.
                update.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                profpic = (RoundedImageView) findViewById(R.id.userprofile_photo);
                if (update != null) {
                    profpic.setImageBitmap(update);
                    // Saved locally so the image shows again on the next visit through the length
                    // check in functions.
                    HoneyShareApplication.user_profile.photo = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                    HoneyShareApplication.user_profile.save(HoneyShareApplication.getContext());
                    // The constructor stores the photo again and starts the upload; the object
                    // itself is not kept.
                    new ChangeProfilePicture(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // saveInfo only starts the request, so navigation does not wait for the reply.
        saveInfo();
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Sends the trimmed name, the stored phone number (not editable here), the gender group and
     * the stored date through ChangeProfileInput.
     */
    private void saveInfo() {
        String name = ((EditText)findViewById(R.id.name_edit_txt)).getText().toString().trim();
        String mobile = HoneyShareApplication.user_profile.phoneNumber;
        RadioGroup rg = (RadioGroup)findViewById(R.id.gender_rg);
        new ChangeProfileInput(
                name,
                mobile,
                rg,
                HoneyShareApplication.user_profile.dateOfBirth);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including up, goes through onBackPressed so the profile is sent on
        // leaving.
        onBackPressed();
        return true;
    }


    /**
     * The profile that a changeProfile or mobileUpdateProfileImage reply holds, or null for an
     * empty or unreadable reply.
     */
    public static UserProfile readProfileReply(String data) {
        try {
            return new GsonBuilder().create().fromJson(data, UserProfile.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Unreadable profile reply: " + e.getMessage());
            return null;
        }
    }

    /**
     * Static so it needs no activity; Gson serializes its two public fields as the request body.
     */
    public static class ChangeProfilePicture {

        public String userToken;
        public String profileImage;

        public ChangeProfilePicture(String image) {
            userToken = HoneyShareApplication.mAuthToken;
            profileImage = image;
            // The photo is stored locally before the request, so the new picture stays even if the
            // reply is empty or unreadable.
            HoneyShareApplication.user_profile.photo = profileImage;
            HoneyShareApplication.user_profile.save(HoneyShareApplication.getContext());
            final Gson gson = new GsonBuilder().create();
            DataHandler.SendRequestToBackend("mobileUpdateProfileImage", gson.toJson(this), new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // An empty or unreadable reply leaves the profile as it is.
                    UserProfile profile = readProfileReply(data);
                    if (profile != null) {
                        Log.e(TAG, "Profile image updated");
                        // Here the reply, not the photo just stored, becomes the saved profile.
                        HoneyShareApplication.user_profile = profile;
                        HoneyShareApplication.user_profile.save(HoneyShareApplication.getContext());
                    }
                }
            });
        }
    }

    /**
     * Inner rather than static because it finds the checked radio button through the activity's
     * findViewById. Its public fields form the changeProfile request body.
     */
    class ChangeProfileInput {

        public String userToken;
        public String fullName;
        public String phoneNumber;
        public String gender;
        public String dob;

        public ChangeProfileInput(String name, String mobile, RadioGroup gender, String dob) {
            // A null phone number is sent as "", where Gson by default would leave the field out.
            if (mobile == null) mobile = "";
            userToken = HoneyShareApplication.mAuthToken;
            this.fullName = name;
            this.phoneNumber = mobile;
            // Gender comes from the checked button's tag, upper-cased, so a tag of "f" is sent as
            // "F".
            this.gender = findViewById(gender.getCheckedRadioButtonId()).getTag().toString().toUpperCase();
            this.dob = dob;
            final Gson gson = new GsonBuilder().create();
            Log.e("ChangeProfile", "Sending profile change");
            // This endpoint carries a trailing slash, unlike mobileUpdateProfileImage.
            DataHandler.SendRequestToBackend("changeProfile/", gson.toJson(this), new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // An empty or unreadable reply leaves the profile as it is.
                    UserProfile profile = readProfileReply(data);
                    if (profile != null) {
                        Log.e(TAG, "Profile updated");
                        HoneyShareApplication.user_profile = profile;
                        HoneyShareApplication.user_profile.save(HoneyShareApplication.getContext());
                    }
                }
            });
        }
    }
}
