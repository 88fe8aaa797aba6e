/*
 * Applies a profile push. When fullname, gender, dateOfBirth and userType are all present, they
 * are written into the stored UserProfile and saved. With a photo value, the image is downloaded
 * off the main thread, stored as Base64 PNG and saved again, and only then are data_changed
 * broadcast and the notification posted. Without a photo the broadcast and notification follow at
 * once.
 */
package com.quameria.honeyshare.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.quameria.honeyshare.DashboardActivity;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.UserProfile;

import java.io.ByteArrayOutputStream;

public class UserProfileUpdate extends PushUpdate {

    private String fullname;
    private String gender;
    private String dateOfBirth;
    private String userType;
    private String photo;

    private String notificationText = "Your Profile has been update";

    public UserProfileUpdate(Bundle in) {
        this.fullname = in.getString("fullname");
        this.gender = in.getString("gender");
        this.dateOfBirth = in.getString("dateOfBirth");
        // Passed to DataHandler.DownloadImageBitmap in update.
        this.photo = in.getString("photo");
        this.userType = in.getString("userType");
    }

    @Override
    public void update() {
        // If any required field is missing, the whole push is dropped with no save, broadcast or
        // notification.
        if(fullname != null && gender != null && dateOfBirth != null && userType != null) {
            final UserProfile up = UserProfile.load(HoneyShareApplication.getContext());
            up.fullname = fullname;
            up.gender = gender;
            up.dateOfBirth = dateOfBirth;
            up.userType = userType;
            // Saved before the download, so the text fields persist even if the image fails.
            up.save(HoneyShareApplication.getContext());

            if(photo != null) {
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                         return DataHandler.DownloadImageBitmap(photo);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // On a failed download the earlier photo stays, but the broadcast and
                        // notification still happen.
                        if(bitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            // DEFAULT flags insert line breaks into the Base64 text.
                            up.photo = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            up.save(HoneyShareApplication.getContext());
                        }

                        HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.data_changed"));
                        PushUpdate.createNotification(HoneyShareApplication.getContext(), DashboardActivity.class, notificationText, PushUpdate.NotificationType.UserProfile);
                    }
                };
                task.execute();
            } else {
                HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.data_changed"));
                PushUpdate.createNotification(HoneyShareApplication.getContext(), DashboardActivity.class, notificationText, PushUpdate.NotificationType.UserProfile);
            }

        }
    }


}
