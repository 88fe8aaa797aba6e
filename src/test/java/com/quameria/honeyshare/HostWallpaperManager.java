package com.quameria.honeyshare;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's wallpaper. Robolectric's own shadow of WallpaperManager needs a class of SDK 36
 * that the SDK 35 jar lacks, so the lockscreen could not read the wallpaper at all.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    static final Bitmap WALLPAPER = Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888);

    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), WALLPAPER);
    }
}
