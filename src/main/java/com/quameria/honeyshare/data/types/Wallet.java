/*
 * Holds a currency and three balance strings (cash, points, tasks), cached by Java serialization
 * in the private file Wallet.obj. save overwrites the file, the static load returns the stored
 * object or null, and remove deletes the file if it exists.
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

public class Wallet extends HSDataModule implements Serializable {
    /**
     * Balances are kept as strings, so callers must parse them before doing arithmetic.
     */
    public String currency;
    public String cashWallet;
    public String pointWallet;
    public String taskWallet;

    /**
     * The only constructor copies another wallet field by field, so wallet must not be null; it is
     * package-private, so new instances come from this package or from load.
     */
    Wallet(Wallet wallet) {
        this.currency = wallet.currency;
        this.cashWallet = wallet.cashWallet;
        this.pointWallet = wallet.pointWallet;
        this.taskWallet = wallet.taskWallet;
    }

    @Override
    public void save(Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("Wallet.obj", Context.MODE_PRIVATE);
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
        if(fileExists(context, "Wallet.obj")) {
            File file = context.getFileStreamPath("Wallet.obj");
            file.delete();
        }
    }

    /**
     * Returns null at once when Wallet.obj does not exist, and that early return also keeps fis
     * assigned for the finally block.
     */
    public static Wallet load(Context context){
        Wallet wallet = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput("Wallet.obj");
        } catch (FileNotFoundException e) {
            Log.e("Wallet", "Error : " + e.getMessage());
            return null;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
            try{
                // A class mismatch or an out-of-memory error leaves wallet null, while the streams
                // below still get closed.
                wallet = (Wallet) is.readObject();
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e("Wallet", "Error : " + cnfex.getMessage());
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                Log.e("Wallet", "Out of memory error: " + oom.getMessage());
            }
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        } finally {
            HSDataModule.close(fis);
        }
        return wallet;
    }
}
