/*
 * Caches the user's upline, a name and a Base64 photo string, as Gson JSON in the app-private file
 * Upline.dat. save writes the file and then sends an "HsUpline" local broadcast so that open
 * screens reload it with load; the broadcast is sent even if writing failed. load returns null
 * when the file is missing or cannot be parsed, and remove deletes the file only if it exists.
 */
package com.quameria.honeyshare;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Upline {

    public String fullName;
    public String photo;

    /**
     * Package-private no-argument constructor, which Gson can use when it builds instances in
     * load.
     */
    Upline()
    {}
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists() ? true : false;
    }

    public void save(Context context)
    {
        try
        {
            final Gson gson = new Gson();
            FileWriter fw = new FileWriter(context.getFileStreamPath("Upline.dat"));
            fw.write(gson.toJson(this));
            fw.flush();
            fw.close();
        }catch(IOException e)
        {
            e.printStackTrace();
        }
        Intent intent = new Intent("HsUpline");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public void remove(Context context)
    {
        if(fileExists(context,"Upline.dat"))
        {
            File file = context.getFileStreamPath("Upline.dat");
            file.delete();
        }
    }

    public static Upline load(Context context)
    {
        Upline upline = null;
        try
        {
            FileReader fr  = new FileReader(context.getFileStreamPath("Upline.dat"));
            final Gson gson=new Gson();
            upline = gson.fromJson(fr,Upline.class);
            fr.close();
        }catch(Exception e)
        {
            e.printStackTrace();
            upline = null;
        }
        return upline;
    }
}
