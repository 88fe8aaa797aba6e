package com.quameria.honeyshare.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.utils.RoundedImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Setup page for the profile picture. Shows the saved photo and lets the user pick a new one,
 * which is cropped square on the host activity; SetupActivity takes the crop result, shows it in
 * setup_prof_pic and uploads it.
 */
public class ProfilePictureFragment extends Fragment {

    public ProfilePictureFragment() {
        // Required empty public constructor
    }

    public static ProfilePictureFragment newInstance() {
        ProfilePictureFragment fragment = new ProfilePictureFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_picture, container, false);

        RoundedImageView profpic = (RoundedImageView) v.findViewById(R.id.setup_prof_pic);
        UserProfile profile = HoneyShareApplication.user_profile;
        if (profile == null) {
            profile = UserProfile.load(getContext());
        }
        // The photo is Base64 text; a short value is no picture, as in ProfileActivity.
        if (profile != null && profile.photo != null && profile.photo.length() > 20) {
            try {
                byte[] img = Base64.decode(profile.photo, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                profpic.setImageBitmap(decodedByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        v.findViewById(R.id.setup_prof_pic_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        v.findViewById(R.id.setup_prof_pic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.putExtra("return-data", true);
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // Started from the fragment, so the pick result comes back to onActivityResult
                // below rather than to the host activity.
                startActivityForResult(photoPickerIntent, 2);
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Uri pickedImage = data.getData();
            // Same output file as ProfileActivity. The crop is started on the host activity, whose
            // onActivityResult handles Crop.REQUEST_CROP.
            Uri output = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            Crop.of(pickedImage, output).asSquare().start(getActivity());
        }
    }
}
