package com.dramerix.fos.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import firetv.AdbDaemon;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Launcher host = new Launcher();
    private AdbDaemon daemon;
    private MainActivity activity;

    @After
    public void stopDaemon() throws Exception {
        if (daemon != null) {
            daemon.close();
        }
    }

    private boolean shows(String text) throws Exception {
        return host.waitFor(() -> host.screen().contains(text));
    }

    // Launches through first-run setup and waits until the release is known.
    private void connect(String release) throws Exception {
        daemon = new AdbDaemon(release);
        host.launch();
        // mode becomes positive once GetpropReplyTask parses the release, so the shell is up and
        // has answered.
        assertTrue(host.waitFor(() -> (activity = host.controller.get()).mode > 0));
    }

    @Test
    public void launchThenFirstRunThenConnectFailsWithoutDaemon() throws Exception {
        // The model the test expects to be shown as Firestick 4K.
        ShadowBuild.setModel("AFTMM");
        // No daemon runs in this test, so connecting has to fail.
        MainActivity first = host.launch();
        first.blockButton.performClick();
        // Right after launch the setup dialog is up, and block only raises a toast since nothing
        // is connected.
        assertEquals("status: Disconnected | \nbuttons: [Block updates] [Unblock updates] [Status]\n"
                + "dialog: Initial Setup: Please wait while the Setup is running.\ntoast: Not Connected to FireTV\n", host.screen());
        assertTrue(shows("dialog: Connection Failed"));
        // By now first-run setup has saved a key pair.
        assertNotNull(AdbHelper.loadKeyPair(first.getFilesDir()));
        assertTrue(host.screen().startsWith("status: Disconnected | Firestick 4K\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the failure dialog finishes the activity.
        assertTrue(host.waitFor(() -> host.controller.get().isFinishing()));
    }

    @Test
    public void connectShowsStatusAndRelease() throws Exception {
        ShadowBuild.setModel("AFTMM");
        connect("9");
        assertTrue(host.screen().startsWith("status: Connected | Firestick 4K - Android 9\nbuttons:"));
        assertFalse(host.screen().contains("dialog"));
        // Looked up among all shown dialogs, so it holds although that dialog is no longer
        // showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> shadowOf(d).getTitle().equals("Update Blocker")));
    }

    @Test
    public void blockStatusUnblock() throws Exception {
        connect("9");
        host.press("block");
        assertTrue(shows("pm clear com.amazon.tv.settings.v2\nSuccess"));
        // Three of the four packages end up disabled, one output line each.
        assertEquals(3, daemon.run("pm list packages -d").split("\n").length);
        host.press("back");
        // Back from the output view returns to the buttons instead of finishing.
        assertEquals(View.VISIBLE, activity.commandLayout.getVisibility());
        host.press("status");
        assertTrue(shows("-d\npackage:com.amazon.device.software.ota\n"));
        host.press("back");
        host.press("unblock");
        assertTrue(host.waitFor(() -> daemon.run("pm list packages -d").isEmpty()));
    }

    @Test
    public void blockOnFireOs5Uninstalls() throws Exception {
        connect("5.1.1");
        assertEquals("Android 5.1.1", activity.osVersion.getText().toString());
        host.press("block");
        // On release 5, block leaves three packages uninstalled.
        assertTrue(host.waitFor(() -> Collections.frequency(daemon.packages.values(), "uninstalled") == 3));
    }

    @Test
    public void backExitsAndServiceForgetsConnection() throws Exception {
        connect("9");
        host.press("back");
        assertTrue(activity.isFinishing());
        // The daemon records exit among its lines once the leaving activity has sent it.
        assertTrue(host.waitFor(() -> daemon.lines.contains("exit")));
        // The connection was closed or removed, so the service gives null.
        assertNull(host.binder.findConnection("127.0.0.1", 5555));
        host.launch();
        // A relaunch opens a new connection.
        assertTrue(shows("status: Connected"));
    }

    @Test
    public void shellClosingShowsDialog() throws Exception {
        connect("9");
        // exit makes the daemon close the shell stream, which ConnectionRunner reports as
        // onStreamClosed.
        activity.sendCommand("exit");
        assertTrue(shows("dialog: Connection Closed"));
    }
}
