package a.e.b;

import android.util.Base64;

import com.tananaev.adblib.AdbCrypto;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class f {

    // The adb key pair stored in dir (by SetupTask), or null when there is none or it can't be read.
    public static AdbCrypto s(File dir) {
        try {
            return AdbCrypto.loadAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP),
                    new File(dir, "private.key"), new File(dir, "public.key"));
        } catch (Exception e) {
            return null;
        }
    }

    // Closes quietly.
    public static void t(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
