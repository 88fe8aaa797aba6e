/*
 * Stores three name/number pairs plus a user token, cached by Java serialization in the private
 * file SOS.obj. Instances come from the empty, copying or value constructors. save writes them,
 * the static load reads them back, and remove deletes the file. load yields null when nothing
 * usable is stored.
 */
package com.quameria.honeyshare.data.types;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SOS extends HSDataModule implements Serializable
{
    /**
     * The slots pair by suffix: sosName1 goes with sosNumber1, and so on up to 3.
     */
    public String sosNumber1;
    public String sosNumber2;
    public String sosNumber3;
    public String sosName1;
    public String sosName2;
    public String sosName3;
    public String userToken;

    /**
     * Every field starts as an empty string rather than null, so any slot can be read without a
     * null check.
     */
    public SOS() {
        userToken = "";
        sosName1 = "";
        sosName2 = "";
        sosName3 = "";
        sosNumber1 = "";
        sosNumber2 = "";
        sosNumber3 = "";
    }

    /**
     * Copies each field reference from alert, which must not be null.
     */
    public SOS(SOS alert) {
        this.userToken = alert.userToken;
        sosName1 = alert.sosName1;
        sosName2 = alert.sosName2;
        sosName3 = alert.sosName3;
        sosNumber1 = alert.sosNumber1;
        sosNumber2 = alert.sosNumber2;
        sosNumber3 = alert.sosNumber3;
    }
    
    public SOS(String name1, String name2, String name3, String number1,
               String number2, String number3){
        // The token is taken from the application's static mAuthToken when the object is built,
        // not passed in.
        this.userToken = HoneyShareApplication.mAuthToken;
        sosName1 = name1;
        sosName2 = name2;
        sosName3 = name3;
        sosNumber1 = number1;
        sosNumber2 = number2;
        sosNumber3 = number3;
    }


    @Override
    public void save(Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("SOS.obj", Context.MODE_PRIVATE);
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
        if(fileExists(context, "SOS.obj")){
            File file = context.getFileStreamPath("SOS.obj");
            file.delete();
        }
    }

    @Nullable
    public static SOS load(Context context) {
        SOS sos = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput("SOS.obj");
        } catch (FileNotFoundException e) {
            Log.e("SOS", "Error : " + e.getMessage());
            return null;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
            try {
                sos = (SOS) is.readObject();
            }catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e("SOS", "Error : " + cnfex.getMessage());
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                Log.e("SOS", "Out of memory error: " + oom.getMessage());
            }
            is.close();
            fis.close();
            // If readObject failed, sos is null and this line throws NullPointerException, which
            // the catch below prints before null is returned.
            Log.e("SOS", "Reading is successful : " + sos.sosName1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        } finally {
            HSDataModule.close(fis);
        }
        return sos;
    }
}
