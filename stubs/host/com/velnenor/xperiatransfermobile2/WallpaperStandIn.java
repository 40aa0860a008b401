package com.velnenor.xperiatransfermobile2;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/host) for the phone's wallpaper service, which Robolectric cannot give on this
 * SDK (its own WallpaperManager shadow needs a class of a later Android): a still wallpaper
 * (a bitmap, none until one is set; never a live wallpaper), set, read and cleared through
 * WallpaperManager. Registered in robolectric.properties for the tests and the start.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {

    private static Bitmap sWallpaper;

    @Implementation
    protected void __constructor__(android.app.IWallpaperManager service, Context context,
            Handler handler) {
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        // With no bitmap set this gives null. Android returns the built-in default wallpaper
        // instead.
        return sWallpaper == null ? null : new BitmapDrawable(null, sWallpaper);
    }

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        sWallpaper = bitmap;
    }

    @Implementation
    protected void clear() {
        sWallpaper = null;
    }
}
