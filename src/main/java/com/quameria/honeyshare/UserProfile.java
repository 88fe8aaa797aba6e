/*
 * Holds a user's profile as public string fields plus an int id, and stores the whole object with
 * Java serialization in a private app file named UserProfile.obj. save writes this object,
 * replacing any earlier file; load reads it back into a new instance; remove deletes the file
 * after checking for it with fileExists. Errors are logged or printed, not thrown, so load returns
 * null when the file is missing and can return null when it cannot be read, and callers must check
 * for that.
 */
package com.quameria.honeyshare;

import android.content.Context;
import android.util.Log;

import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default one computed from the class shape applies;
 * adding, removing or retyping fields can make load fail on files saved before the change.
 */
public class UserProfile implements Serializable {

    public int id;
    public String fullname;
    public String phoneNumber;
    public String interest;
    public String emailAddress;
    public String user_id;
    public String referralCode;
    public String country;
    public String leftRightHand;
    public String gender;
    public String dateOfBirth;
    public String displayName;
    public String userCode;
    public String photo;
    public String qrcode;
    public String isIAA;
    public String isReferralIAA;

    @Override
    public String toString() {
        // Only five of the fields appear, so two profiles can print the same while differing
        // elsewhere.
        return id + ", " + user_id + ", " + fullname + ", " + phoneNumber + ", " + emailAddress;
    }

    /**
     * Copies each field reference one by one; a field added to the class must also be added here
     * or copies will leave it null.
     */
    public UserProfile(UserProfile up) {
        id = up.id;
        fullname = up.fullname;
        phoneNumber = up.phoneNumber;
        interest = up.interest;
        emailAddress = up.emailAddress;
        user_id = up.user_id;
        referralCode = up.referralCode;
        country = up.country;
        leftRightHand = up.leftRightHand;
        gender = up.gender;
        dateOfBirth = up.dateOfBirth;
        displayName = up.displayName;
        userCode = up.userCode;
        photo = up.photo;
        qrcode = up.qrcode;
        isIAA = up.isIAA;
        isReferralIAA = up.isReferralIAA;
    }

    /**
     * getFileStreamPath resolves the bare name inside the app's private files directory, the same
     * place openFileOutput writes to.
     */
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    public void save(Context context) {
        try {
            // MODE_PRIVATE truncates any existing file, so each save fully replaces the previous
            // profile.
            FileOutputStream fos = context.openFileOutput("UserProfile.obj", Context.MODE_PRIVATE);

            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void remove(Context context) {
        if (fileExists(context, "UserProfile.obj")) {
            File file = context.getFileStreamPath("UserProfile.obj");
            file.delete();
        }
    }

    public static UserProfile load(Context context) {
        FileInputStream fis = null;
        UserProfile userProfile = null;
        try {

            // A missing file returns null here, before the finally block below is entered.
            fis = context.openFileInput("UserProfile.obj");
        } catch (FileNotFoundException e) {
            Log.e("UserProfile", "Error : " + e.getMessage());
            return null;
        }

        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            try {
                // The cast assumes the file holds a UserProfile; a ClassNotFoundException leaves
                // the result null.
                userProfile = (UserProfile) is.readObject();
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e("UserProfile", "Error : " + cnfex.getMessage());
            }
            is.close();

            if (userProfile != null)
                Log.e("UserProfile", "Reading is successful : " + userProfile.fullname);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The input stream is passed to HSDataModule.close whether or not reading succeeded.
            HSDataModule.close(fis);
        }

        return userProfile;

    }

}
