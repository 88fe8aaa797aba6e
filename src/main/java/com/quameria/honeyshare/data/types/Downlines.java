/*
 * Keeps a downline listing, the upline's and the user's own name, code and photo, and a count,
 * stored as JSON in Downlines.dat in the app's files directory. save serializes the whole object
 * with Gson, the static load rebuilds it from that file, and remove deletes the file if it is
 * there.
 */
package com.quameria.honeyshare.data.types;

import android.content.Context;

import com.google.gson.Gson;
import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class Downlines extends HSDataModule implements Serializable {
    public Downline[] userProfileList;
    public String uplineUserCode;
    public String uplineFullName;
    public String uplinePhoto;
    public String totalNum;
    public String userCode;
    public String fullName;
    public String photo;

    /**
     * Starts with an empty list and totalNum "0"; Gson can use this no-argument constructor, so
     * fields missing from the JSON keep these values.
     */
    Downlines() {
        userProfileList = new Downline[0];
        totalNum = String.valueOf(userProfileList.length);
    }

    @Override
    public void save(Context context) {
        FileWriter fw = null;
        try{
            Gson gson = new Gson();
            fw = new FileWriter(context.getFileStreamPath("Downlines.dat"));
            fw.write(gson.toJson(this));
            fw.flush();
            fw.close();
        } catch (IOException ioex){
            ioex.printStackTrace();
        } finally {
            HSDataModule.close(fw);
        }
    }

    @Override
    public void remove(Context context) {
        if(fileExists(context, "Downlines.dat")) {
            File file = context.getFileStreamPath("Downlines.dat");
            file.delete();
        }
    }

    /**
     * Returns null when the file is missing or unreadable, because every exception is printed and
     * swallowed.
     */
    public static Downlines load(Context context) {
        Downlines downlines = null;
        FileReader fr = null;
        try {
            fr = new FileReader(context.getFileStreamPath("Downlines.dat"));
            Gson gson = new Gson();
            downlines = gson.fromJson(fr, Downlines.class);
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(fr);
        }
        return downlines;
    }
}
