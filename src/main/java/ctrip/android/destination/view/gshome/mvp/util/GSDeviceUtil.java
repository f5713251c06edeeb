/*
 * Reports the total and free bytes of the file system that holds the app's private files
 * directory, read through StatFs.
 */
package ctrip.android.destination.view.gshome.mvp.util;

import android.os.StatFs;

import java.io.File;

import ctrip.base.component.CtripBaseApplication;

/**
 * Storage sizes of the device.
 */
public class GSDeviceUtil {

    /**
     * {total, free} bytes of the storage the guides are downloaded to (the application's files
     * dir).
     */
    public long[] getSDCardMemory() {
        File dir = CtripBaseApplication.getInstance().getFilesDir();
        StatFs stat = new StatFs(dir.getPath());
        // Index 0 is the total size and index 1 the bytes available to the app.
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }
}
