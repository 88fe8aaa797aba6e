/*
 * Holds three wallet values as strings and stores them as JSON in the private file Wallet.dat
 * using Gson. save writes all three fields and then sends a local broadcast with action "HsWallet"
 * so listeners in the app can refresh; load parses the file back, and remove deletes it. load
 * returns null on any exception, including a missing file.
 */
package com.quameria.honeyshare;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Wallet {
    public String pointWallet;
    public String taskWallet;
    public String wallet;

    /**
     * Gson can build instances through this no-argument constructor, which leaves every field null
     * until JSON values are set.
     */
    Wallet() {
    }

    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    public void save(Context context) {
        FileWriter fw = null;
        try {

            Gson gson = new Gson();
            fw = new FileWriter(context.getFileStreamPath("Wallet.dat"));

            String json = gson.toJson(this);

            fw.write(json);

            fw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(fw);
        }
        // The broadcast is sent even when the write above failed, so listeners must not assume the
        // file changed.
        Intent intent = new Intent("HsWallet");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void remove(Context context) {
        if (fileExists(context, "Wallet.dat")) {
            File file = context.getFileStreamPath("Wallet.dat");
            file.delete();
        }
    }

    public static Wallet load(Context context) {

        Wallet wallet = null;
        FileReader fr = null;

        try {

            fr = new FileReader(context.getFileStreamPath("Wallet.dat"));

            Gson gson = new Gson();

            // Gson returns null for an empty file, and fields absent from the JSON stay null.
            wallet = gson.fromJson(fr, Wallet.class);


        } catch (Exception e) {
            e.printStackTrace();
            wallet = null;
        } finally {
            HSDataModule.close(fr);
        }

        return wallet;

    }
}
