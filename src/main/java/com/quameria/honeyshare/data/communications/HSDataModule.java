package com.quameria.honeyshare.data.communications;

import android.content.Context;

import java.io.File;

/**
 * Base of the data types that HSData turns backend replies into. Each type keeps itself in its own
 * file in the app's private files directory.
 */
public abstract class HSDataModule {

    public abstract void save(Context context);

    public abstract void remove(Context context);

    protected boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if(file!=null && file.exists()) return true;
        return false;
    }
}
