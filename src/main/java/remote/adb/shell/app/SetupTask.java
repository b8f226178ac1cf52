/*
 * Generates the key pair with the same Base64 encoding that AdbHelper.loadKeyPair uses and saves
 * it in the app's files directory. Then, on the UI thread, it runs activity.setupDialog and
 * recreates the activity so that it starts again with the keys in place.
 */
package remote.adb.shell.app;

import android.util.Base64;

import com.dramerix.fos.blocker.MainActivity;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;

// First run: makes the adb key pair, stores it where AdbHelper reads it, then restarts the activity.
public class SetupTask implements Runnable {
    private final MainActivity activity;

    public SetupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        File dir = activity.getFilesDir();
        try {
            AdbCrypto.generateAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP))
                    .saveAdbKeyPair(new File(dir, "private.key"), new File(dir, "public.key"));
        } catch (Exception e) {
            // A failure to generate or save is rethrown unchecked, so the dialog step and the
            // recreate are skipped.
            throw new RuntimeException(e);
        }
        activity.runOnUiThread(() -> {
            activity.setupDialog.run();
            activity.recreate();
        });
    }
}
