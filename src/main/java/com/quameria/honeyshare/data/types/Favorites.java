/*
 * Holds the user's favorite entries with a token, cached on the device by Java serialization in
 * Favorites.obj and also sent to the backend. save writes the file first and then posts the same
 * object as JSON with the updateFavorites request, whose reply is only logged. load reads the file
 * back and returns null when it is absent or cannot be read, and remove deletes it.
 */
package com.quameria.honeyshare.data.types;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Favorites extends HSDataModule implements Serializable {
    private static final String TAG = "Favorites";
    public FavoriteItem[] simpleAdsCategoryRestList;
    public String userToken;

    @Override
    public void save(final Context context) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file, so each save keeps only the latest object.
            fos = context.openFileOutput("Favorites.obj", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(fos);
        }

        // The backend call runs even when the local write above failed, because that IOException
        // is only printed.
        Gson gson = new GsonBuilder().create();
        String favString = gson.toJson(this);
        DataHandler.SendRequestToBackend("updateFavorites", favString, new DataHandler.BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                Log.e(TAG, "Favorites updated");
            }
        });
    }

    @Override
    public void remove(Context context) {
        if(fileExists(context, "Favorites.obj")) {
            File file = context.getFileStreamPath("Favorites.obj");
            file.delete();
        }
    }

    public static Favorites load(Context context) {
        Favorites favs = null;
        FileInputStream fis;
        try {
            // A missing file ends the method here with null, and this early return also ensures
            // fis is assigned before the finally block uses it.
            fis = context.openFileInput("Favorites.obj");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error : " + e.getMessage());
            return null;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
            try {
                // A class mismatch or an out-of-memory error leaves favs null, but the streams are
                // still closed below.
                favs = (Favorites) is.readObject();
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e(TAG, "Error : " + cnfex.getMessage());
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                Log.e(TAG, "Out of memory error: " + oom.getMessage());
            }
            is.close();
            fis.close();
            Log.e(TAG, "Reading is successful");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        } finally {
            HSDataModule.close(fis);
        }
        return favs;
    }
}
