/*
 * run() is the start command. It starts the fake daemon for the release property (default "9"),
 * launches MainActivity, then presses each name in the comma-separated press property, runs the
 * main looper for a fixed time and prints the screen. The constructor creates a ShellService and
 * registers its binder with Robolectric, so MainActivity's bindService receives it; tests reach
 * the same binder through the public field.
 */
package com.dramerix.fos.blocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dramerix.fos.blocker.service.ShellService;

import firetv.AdbDaemon;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start command, and the tests' host: does the host's part as Android would, presses, reads the screen.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public final ShellService.ShellBinder binder;
    public ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        try (AdbDaemon daemon = new AdbDaemon(System.getProperty("release", "9"))) {
            launch();
            // "start" leads the list so the first screen is printed after launch; e.g. press
            // "block, back" prints the start, block and back screens.
            for (String press : ("start," + System.getProperty("press", "")).split(",")) {
                if (!press.equals("start")) {
                    press(press.trim());
                }
                // 3 s after launch for connecting, 1 s after each press.
                long end = System.currentTimeMillis() + (press.equals("start") ? 3000 : 1000);
                // Waiting through waitFor keeps the main looper running, so posted callbacks
                // happen, which a plain sleep would not do.
                waitFor(() -> System.currentTimeMillis() > end);
                System.out.println("== " + press + "\n" + screen());
            }
        }
    }

    public Launcher() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShellService.class);
        // Takes the binder straight from onBind; no real binding takes place.
        binder = (ShellService.ShellBinder) Robolectric.buildService(ShellService.class, intent).create().get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
    }

    public MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    // Runs the main looper until done holds; false after 30 s.
    public boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms; idling the main looper runs the tasks posted from connection threads,
        // such as Relay's callbacks.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public void press(String name) {
        MainActivity a = controller.get();
        if (name.equals("back")) {
            a.onBackPressed();
            if (a.isFinishing()) {
                // As Android would, a finishing activity is then paused, stopped and destroyed.
                controller.pause().stop().destroy();
            }
        } else {
            (name.equals("block") ? a.blockButton : name.equals("unblock") ? a.unblockButton : a.statusButton).performClick();
        }
    }

    public String screen() {
        MainActivity a = controller.get();
        // Shows the buttons while commandLayout is visible, and the shell output otherwise.
        String screen = "status: " + a.connStatus.getText() + " | " + a.osVersion.getText() + "\n"
                + (a.commandLayout.getVisibility() == View.VISIBLE ? "buttons: [" + a.blockButton.getText() + "] ["
                + a.unblockButton.getText() + "] [" + a.statusButton.getText() + "]\n" : "output:\n" + a.shellView.getText() + "\n");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shown = Shadow.extract(dialog);
            // Dialogs that were shown and since dismissed are skipped.
            screen += dialog.isShowing() ? "dialog: " + shown.getTitle() + ": " + shown.getMessage() + "\n" : "";
        }
        screen += ShadowToast.getLatestToast() == null ? "" : "toast: " + ShadowToast.getTextOfLatestToast() + "\n";
        // Reset so each screen shows only a toast raised since the previous screen.
        ShadowToast.reset();
        return screen + (a.isFinishing() ? "(activity finished)\n" : "");
    }
}
