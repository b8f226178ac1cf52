/*
 * run() builds and shows a non-cancelable alert, then records itself in the static instances list.
 * The OK button always dismisses the dialog, as an AlertDialog positive button does; the finish
 * flag only adds ending the activity.
 */
package remote.adb.shell.app.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

// Shows a message with an OK button; with finish set, OK ends the activity.
public class MessageDialog implements Runnable {
    public static final List<MessageDialog> instances = new ArrayList<>();
    public AlertDialog dialog;
    private final Activity activity;
    private final String title, message;
    private final boolean finish;

    public MessageDialog(Activity activity, String title, String message, boolean finish) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.finish = finish;
    }

    @Override
    public void run() {
        // show() opens a window, so run must be called on the UI thread.
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (finish) {
                        activity.finish();
                    }
                }).show();
        // Added only after show(), so instances holds dialogs that were shown; running twice adds
        // the instance twice and replaces dialog.
        instances.add(this);
    }
}
