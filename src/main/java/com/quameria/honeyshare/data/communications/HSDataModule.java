package com.quameria.honeyshare.data.communications;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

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

    /** Closes a stored file's stream, if it was opened, on every path of a save or load. */
    public static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
