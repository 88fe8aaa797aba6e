/*
 * Runs the first-time setup wizard: a ViewPager shows seven settings fragments in the order
 * MyPagerAdapter gives them, swiping is blocked, and the continue button, the action bar up button
 * and the back key move one page at a time. The continue handler gates two pages, requiring at
 * least three favourites on page 3 and sending changed profile details from page 2 through
 * ChangeProfileInput, whose reply advances the pager. From the last page it clears the first-time
 * flag and hands over to WelcomeActivity. The static context c lets the static adapter load page
 * titles, and onActivityResult uploads a cropped profile picture.
 */
package com.quameria.honeyshare.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.settings.DataUsageFragment;
import com.quameria.honeyshare.settings.FavoritesFragment;
import com.quameria.honeyshare.settings.LocationSettingsFragment;
import com.quameria.honeyshare.settings.LockscreenSettingsFragment;
import com.quameria.honeyshare.settings.ProfileActivity;
import com.quameria.honeyshare.settings.ProfileFragment;
import com.quameria.honeyshare.settings.ProfilePictureFragment;
import com.quameria.honeyshare.settings.SettingsActivity;
import com.quameria.honeyshare.settings.languageFragment;
import com.quameria.honeyshare.utils.CustomDialog;
import com.quameria.honeyshare.utils.RoundedImageView;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;

public class SetupActivity extends AppCompatActivity {

    private static final String TAG = SetupActivity.class.getSimpleName();
    private static final String Lang = "Language";
    private static final String ProfPic = "ProfilePicture";
    private static final String Lockscreen = "Lockscreen";

    /**
     * Holds this activity for MyPagerAdapter.getPageTitle, which is static and has no context of
     * its own; it must be assigned before the adapter is asked for a title.
     */
    static Context c;
    ViewPager vpPager;

    FragmentPagerAdapter adapterViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        // Set before the adapter is created and before the title lookup below, which would
        // otherwise read a null context.
        c = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vpPager = (ViewPager) findViewById(R.id.setup_viewPager);
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        Log.d("setup", "start");
        vpPager.setCurrentItem(0);
        // The action bar shows the title of page 0 from the start; later titles are set in
        // onPageSelected.
        getSupportActionBar().setTitle(adapterViewPager.getPageTitle(vpPager.getCurrentItem()));


        // Swiping between pages is disabled; navigation goes through the buttons
        View touchView = findViewById(R.id.setup_viewPager);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The shared yellow touch listener only gives press feedback; the click listener below
        // decides where to go.
        findViewById(R.id.cont_setup_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        findViewById(R.id.cont_setup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final else pairs with this outer check, so it runs only on the last page,
                // index 6. Every other page moves forward one step or, on pages 2 and 3, may stay
                // put.
                if (vpPager.getCurrentItem() != MyPagerAdapter.NUM_ITEMS-1)
                    if (vpPager.getCurrentItem() == 3){
                        // Example: with two favourites chosen the dialog explains that three are
                        // needed and the page stays; with three or more the pager moves to page 4.
                        if (FavoritesFragment.getSelected() >= 3){
                            vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
                        } else {
                            final CustomDialog dialog = new CustomDialog(SetupActivity.this);
                            dialog.show();
                            dialog.setInfoText(getString(R.string.fav_choose_3_alert_lbl));
                            // Only the OK button on the right is shown, and it just dismisses the
                            // dialog.
                            dialog.leftButton().setVisibility(View.INVISIBLE);
                            dialog.rightButton().setText(R.string.ok_btn_lbl);
                            dialog.rightButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else if (vpPager.getCurrentItem() == 2){
                        // With no edits the page advances at once; with edits the request is sent
                        // and only a successful reply advances.
                        if (ProfileFragment.detailsChanged){
                            // The constructor itself sends the request, so the object is not kept.
                            new ChangeProfileInput(ProfileFragment.nameNew, ProfileFragment.phone, ProfileFragment.genderNew, ProfileFragment.dobNew);
                        } else {
                            vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
                        }
                    } else {
                        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
                    }
                else {
                    // The flag is cleared before WelcomeActivity starts with setting_up set to
                    // true, and finish removes the wizard from the back stack.
                    HoneyShareApplication.setIsFirstTime(false);
                    startActivity(new Intent(SetupActivity.this, WelcomeActivity.class).putExtra("setting_up", true));
                    finish();
                }
            }
        });


        // Pages change only from code, so this listener is where the action bar title follows each
        // move.
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle(adapterViewPager.getPageTitle(position));
                vpPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Positions 0 to 6 map to the same pages in getItem and getPageTitle, and the continue handler
     * relies on page 2 being the profile and page 3 the favourites; all three must change
     * together.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Also read by the continue handler, where NUM_ITEMS-1 marks the last page.
         */
        private static int NUM_ITEMS = 7;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Stays null only for a position outside 0 to 6, which getCount keeps the pager from
            // asking for.
            Fragment fragment = null;
            switch (position) {
                case 0:// Fragment # 0 - This will show language
                    fragment = languageFragment.newInstance();
                    break;
                case 1:// Fragment # 1 - This will show ProfilePicture
                    fragment = ProfilePictureFragment.newInstance();
                    break;
                case 2:// Fragment # 2 - This will show Profile
                    fragment = ProfileFragment.newInstance();
                    break;
                case 3:// Fragment # 3 - This will show Favorites
                    fragment = FavoritesFragment.newInstance();
                    break;
                case 4:// Fragment # 4 - This will show Lockscreen
                    fragment = LockscreenSettingsFragment.newInstance();
                    break;
                case 5:// Fragment # 5 - This will show Data_usage
                    fragment = DataUsageFragment.newInstance();
                    break;
                case 6:// Fragment # 6 - This will show location
                    fragment = LocationSettingsFragment.newInstance();
                    break;

            }
            return fragment;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the static c, so it works only after SetupActivity.onCreate has run.
            String str = null;
            switch (position) {
                case 0:
                    str = c.getString(R.string.setup_language_title);
                    break;
                case 1:
                    str = c.getString(R.string.setup_profPic_title);
                    break;
                case 2:
                    str = c.getString(R.string.profile_title);
                    break;
                case 3:
                    str = c.getString(R.string.setup_fav_title);
                    break;
                case 4:
                    str = c.getString(R.string.setup_lockscreen_title);
                    break;
                case 5:
                    str = c.getString(R.string.data_usage_title);
                    break;
                case 6:
                    str = c.getString(R.string.settings_location);
                    break;
            }
            return str;
        }

    }

    /**
     * A request body and its sender in one: the constructor fills the public fields and posts them
     * as Gson JSON to changeProfile/, so the field names are the JSON keys. The default Gson
     * builder leaves out null fields, so a null phone number is sent as an empty string while a
     * null gender or dob is omitted.
     */
    class ChangeProfileInput {
        public String userToken;
        public String fullName;
        public String phoneNumber;
        public String gender;
        public String dob;

        public ChangeProfileInput(String fullName, String phoneNumber, String gender, String dob){
            if (phoneNumber == null)
                phoneNumber = "";

            // The token is read from the application when the request is built.
            this.userToken = HoneyShareApplication.mAuthToken;
            this.fullName = fullName;
            this.phoneNumber = phoneNumber;
            this.gender = gender;
            this.dob = dob;

            final Gson gson = new GsonBuilder().create();
            Log.e("ChangeProfile", "Sending profile change");

            DataHandler.SendRequestToBackend("changeProfile/", gson.toJson(this), new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // An empty or unreadable response counts as failure. The page does not advance
                    // and detailsChanged stays true, so the next continue tap sends the request
                    // again.
                    UserProfile profile = ProfileActivity.readProfileReply(data);
                    if (profile != null){
                        Log.e(TAG, "Profile updated");
                        // The reply replaces the app-wide profile and is saved, so other screens
                        // see the new details.
                        HoneyShareApplication.user_profile = profile;
                        HoneyShareApplication.user_profile.save(HoneyShareApplication.getContext());
                        ProfileFragment.detailsChanged = false;
                        // Moves on only from the profile page, so the reply to a second tap sent
                        // before the first reply does not skip the next page.
                        if (vpPager.getCurrentItem() == 2)
                            vpPager.setCurrentItem(vpPager.getCurrentItem()+1);
                    }

                }
            });
        }
    }

    // Cropped profile picture result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop is handled; a cancelled crop or any other request code leaves the
        // picture as it was.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            try {
                // Loads the cropped image from the output URI that Crop stored in the result
                // intent.
                Bitmap update = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 keeps full JPEG quality; the bytes stay in memory for the upload
                // below.
                update.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                if (update != null) {

                    // findViewById searches the whole activity hierarchy, including the views of
                    // the attached fragment pages.
                    RoundedImageView profpic = (RoundedImageView) findViewById(R.id.setup_prof_pic);

                    profpic.setImageBitmap(update);

                    // The picture is sent as Base64 text; with the DEFAULT flag the encoder
                    // inserts line breaks into the output.
                    new ProfileActivity.ChangeProfilePicture(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));

                }
            } catch (Exception e) {
                // Any failure while loading, compressing or sending is only printed, and the
                // wizard stays on its current page.
                e.printStackTrace();
            }
        }
    }

    //    action bar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on the first page acts like the back key, which finishes; elsewhere it steps back one
        // page. Returning true marks every menu item as handled.
        if (vpPager.getCurrentItem() == 0)
            onBackPressed();
        else
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        return true;
    }

    //    phone back button
    @Override
    public void onBackPressed() {
        // Back steps through the pages in reverse and finishes only from page 0; super is not
        // called, so the activity closes through finish alone.
        if (vpPager.getCurrentItem() == 0) {
            finish();
        } else {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        }
    }
}
