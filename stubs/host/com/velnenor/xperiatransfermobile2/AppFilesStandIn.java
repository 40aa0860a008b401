package com.velnenor.xperiatransfermobile2;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stand-in for where a phone keeps an app's own files on its shared storage (stubs/host):
 * {@code Android/data/PACKAGE/files} under the storage's root, as Android lays it out. Robolectric
 * leaves out the {@code files} folder; the other phone reads this folder over the cable (MTP) by
 * its path on a phone. Registered in robolectric.properties for the tests and the start.
 */
@Implements(className = "android.app.ContextImpl")
public class AppFilesStandIn extends ShadowContextImpl {

    @RealObject
    private Context mContext;

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + mContext.getPackageName() + "/files");
        if (type != null) {
            dir = new File(dir, type);
        }
        // Always returns the folder, made or not; Android may give null.
        dir.mkdirs();
        return dir;
    }
}
