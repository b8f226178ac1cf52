/*
 * Acts as a Runnable toggle whose dialog field holds the state: null means show, set means
 * dismiss.
 */
package remote.adb.shell.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

// The first run shows a progress dialog, the next run dismisses it.
public class ProgressDialogTask implements Runnable {
    public static final List<ProgressDialogTask> instances = new ArrayList<>();
    public final Activity activity;
    public ProgressDialog dialog;
    private final String title, message;
    private final boolean cancelable;

    public ProgressDialogTask(Activity activity, String title, String message, boolean cancelable) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
    }

    @Override
    public void run() {
        // dialog stays set after dismiss, so a third run dismisses the same dialog again rather
        // than showing a new one.
        if (dialog == null) {
            // true makes it indeterminate; a cancelable dialog closed with back stays in
            // instances.
            dialog = ProgressDialog.show(activity, title, message, true, cancelable);
            instances.add(this);
        } else {
            dialog.dismiss();
            instances.remove(this);
        }
    }
}
