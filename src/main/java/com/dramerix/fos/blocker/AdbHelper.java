package com.dramerix.fos.blocker;

import android.util.Base64;

import com.tananaev.adblib.AdbCrypto;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class AdbHelper {

    // The adb key pair stored in dir (by SetupTask), or null when there is none or it can't be read.
    public static AdbCrypto loadKeyPair(File dir) {
        try {
            // Uses the same NO_WRAP Base64 encoder and file names as SetupTask, which writes this
            // pair.
            return AdbCrypto.loadAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP),
                    new File(dir, "private.key"), new File(dir, "public.key"));
        } catch (Exception e) {
            return null;
        }
    }

    // Closes quietly.
    public static void closeQuietly(Closeable closeable) {
        try {
            // A null is allowed, such as a socket whose constructor threw.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
