/*
 * Carries a user's profile as public fields: identity, contact details, referral and QR data,
 * wallet fields and account type. The whole object is cached by Java serialization in the private
 * file UserProfile.obj. save writes it, the static load reads it back or returns null, and remove
 * deletes the file. The copy constructor duplicates a profile, and toString gives a short line for
 * logging.
 */
package com.quameria.honeyshare.data.types;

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

public class UserProfile extends HSDataModule implements Serializable {
    public String fullname;
    public String phoneNumber;
    /**
     * id is the only numeric field and defaults to 0; user_id is a separate string.
     */
    public int id;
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
    public String referralQRCode;
    public String isIAA;
    public String isReferralIAA;
    public String aid;
    public String wallet;
    public String pointWallet;
    public String taskWallet;
    public String withdrawalLink;
    public String userType;

    /**
     * Copies all 24 fields from up, which must not be null; strings are immutable, so sharing the
     * references is enough.
     */
    public UserProfile(UserProfile up) {
        this.fullname = up.fullname;
        this.phoneNumber = up.phoneNumber;
        this.id = up.id;
        this.interest = up.interest;
        this.emailAddress = up.emailAddress;
        this.user_id = up.user_id;
        this.referralCode = up.referralCode;
        this.country = up.country;
        this.leftRightHand = up.leftRightHand;
        this.gender = up.gender;
        this.dateOfBirth = up.dateOfBirth;
        this.displayName = up.displayName;
        this.userCode = up.userCode;
        this.photo = up.photo;
        this.qrcode = up.qrcode;
        this.referralQRCode = up.referralQRCode;
        this.isIAA = up.isIAA;
        this.isReferralIAA = up.isReferralIAA;
        this.wallet = up.wallet;
        this.pointWallet = up.pointWallet;
        this.taskWallet = up.taskWallet;
        this.withdrawalLink = up.withdrawalLink;
        this.userType = up.userType;
        this.aid = up.aid;
    }

    @Override
    public String toString() {
        // Joins five fields with ", "; for example, id 7 with the rest unset gives "7, null, null,
        // null, null".
        return String.valueOf(id) + ", " + user_id + ", " + fullname + ", " + phoneNumber + ", " + emailAddress;
    }

    @Override
    public void save(Context context) {
        FileOutputStream fos = null;
        try {
            //use context.MODE_APPEND if you dont want the contents to be overwritten
            fos = context.openFileOutput("UserProfile.obj", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(fos);
        }
    }

    @Override
    public void remove(Context context) {
        if(fileExists(context, "UserProfile.obj")) {
            File file = context.getFileStreamPath("UserProfile.obj");
            file.delete();
        }
    }

    /**
     * Returns null at once when the file is missing, and that early return also keeps fis assigned
     * for the finally block.
     */
    public static UserProfile load(Context context){
        UserProfile userProfile = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput("UserProfile.obj");
        } catch (FileNotFoundException e) {
            Log.e("UserProfile", "Error : " + e.getMessage());
            return null;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
            try{
                // Catching ClassNotFoundException and OutOfMemoryError lets load go on to close
                // the streams, with userProfile still null.
                userProfile = (UserProfile) is.readObject();
            }catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e("UserProfile", "Error : " + cnfex.getMessage());
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                Log.e("UserProfile", "Out of memory error: " + oom.getMessage());
            }
            is.close();
            fis.close();
            // A null userProfile makes this line throw NullPointerException, which is caught
            // below, so the method still returns null.
            Log.e("UserProfile", "Reading is successful : " + userProfile.fullname);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        } finally {
            HSDataModule.close(fis);
        }
        return userProfile;
    }
}
