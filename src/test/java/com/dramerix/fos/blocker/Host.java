package com.dramerix.fos.blocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dramerix.fos.blocker.service.ShellService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Does the host's part, as Android would: hands ShellService's binder to bindService, launches
// MainActivity, runs the main looper, presses buttons, and reads what the screen shows.
public class Host {
    public final ShellService.ShellBinder binder;
    public ActivityController<MainActivity> controller;

    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShellService.class);
        binder = (ShellService.ShellBinder) Robolectric.buildService(ShellService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShellService.class), binder);
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    // Runs the main looper until done holds (false after 10 s).
    public boolean waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    public void press(String name) {
        MainActivity activity = activity();
        switch (name) {
            case "block": activity.blockButton.performClick(); break;
            case "unblock": activity.unblockButton.performClick(); break;
            case "status": activity.statusButton.performClick(); break;
            case "back":
                activity.onBackPressed();
                if (activity.isFinishing()) {
                    controller.pause().stop().destroy();
                }
                break;
            default: throw new IllegalArgumentException("no button " + name);
        }
    }

    // The title of the dialog showing, or null.
    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog)).getTitle()) : null;
    }

    public String screen() {
        MainActivity a = activity();
        StringBuilder screen = new StringBuilder("status: " + a.connStatus.getText() + " | " + a.osVersion.getText() + "\n");
        if (a.commandLayout.getVisibility() == View.VISIBLE) {
            screen.append("buttons: [" + a.blockButton.getText() + "] [" + a.unblockButton.getText() + "] [" + a.statusButton.getText() + "]\n");
        } else {
            screen.append("output:\n" + a.shellView.getText() + "\n");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ShadowAlertDialog shown = Shadow.extract(dialog);
                screen.append("dialog: " + shown.getTitle() + ": " + shown.getMessage() + "\n");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            screen.append("toast: " + ShadowToast.getTextOfLatestToast() + "\n");
            ShadowToast.reset();
        }
        return screen.append(a.isFinishing() ? "(activity finished)\n" : "").toString();
    }
}
