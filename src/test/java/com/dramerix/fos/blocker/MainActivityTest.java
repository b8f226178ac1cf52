package com.dramerix.fos.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a.e.b.f;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import firetv.AdbDaemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private AdbDaemon daemon;

    @After
    public void stopDaemon() throws Exception {
        if (daemon != null) {
            daemon.close();
        }
    }

    private static String title() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()) : null;
    }

    // Launches through first-run setup and waits until the release is known.
    private MainActivity connect(String release) throws Exception {
        daemon = new AdbDaemon(release);
        host = new Host();
        host.launch();
        assertTrue(host.waitFor(() -> host.controller.get().mode > 0));
        return host.controller.get();
    }

    @Test
    public void launchShowsButtonsThenFirstRunMakesKeys() {
        ShadowBuild.setModel("AFTMM");
        host = new Host();
        MainActivity first = host.launch();
        assertEquals("Disconnected", first.connStatus.getText().toString());
        assertEquals(View.VISIBLE, first.commandLayout.getVisibility());
        assertEquals(View.GONE, first.scrollLayout.getVisibility());
        assertEquals("Initial Setup", title());
        first.blockButton.performClick();
        assertEquals("Not Connected to FireTV", ShadowToast.getTextOfLatestToast());

        assertTrue(host.waitFor(() -> host.controller.get() != first));
        assertNotNull(f.s(first.getFilesDir()));
        assertEquals("Firestick 4K", host.controller.get().osVersion.getText().toString());
    }

    @Test
    public void connectShowsStatusAndRelease() throws Exception {
        ShadowBuild.setModel("AFTMM");
        MainActivity activity = connect("9");
        assertEquals("Connected", activity.connStatus.getText().toString());
        assertEquals("Firestick 4K - Android 9", activity.osVersion.getText().toString());
        assertEquals("Update Blocker", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowDialog.getShownDialogs().get(1)).getTitle()));
        assertNull(title());
    }

    @Test
    public void connectWithoutDaemonFails() {
        host = new Host();
        host.launch();
        assertTrue(host.waitFor(() -> "Connection Failed".equals(title())));
        assertEquals("", host.controller.get().osVersion.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.controller.get().isFinishing()));
    }

    @Test
    public void blockStatusUnblock() throws Exception {
        MainActivity activity = connect("9");
        host.press("block");
        assertTrue(host.waitFor(() -> daemon.run("pm list packages -d").split("\n").length == 3
                && activity.shellView.getText().toString().contains("pm clear com.amazon.tv.settings.v2\nSuccess")));
        assertEquals(View.VISIBLE, activity.scrollLayout.getVisibility());
        host.press("back");
        assertEquals(View.VISIBLE, activity.commandLayout.getVisibility());
        host.press("status");
        assertTrue(host.waitFor(() -> activity.shellView.getText().toString().contains("package:com.amazon.device.software.ota\n")));
        host.press("back");
        host.press("unblock");
        assertTrue(host.waitFor(() -> daemon.run("pm list packages -d").isEmpty()));
    }

    @Test
    public void blockOnFireOs5Uninstalls() throws Exception {
        MainActivity activity = connect("5.1.1");
        assertEquals("Android 5.1.1", activity.osVersion.getText().toString());
        host.press("block");
        assertTrue(host.waitFor(() -> daemon.packages.values().stream().filter("uninstalled"::equals).count() == 3));
    }

    @Test
    public void backExitsAndServiceForgetsConnection() throws Exception {
        MainActivity activity = connect("9");
        host.press("back");
        assertTrue(activity.isFinishing());
        assertTrue(host.waitFor(() -> daemon.lines.contains("exit")));
        assertNull(host.binder.findConnection("127.0.0.1", 5555));
        host.launch();
        assertTrue(host.waitFor(() -> host.controller.get().connected));
    }

    @Test
    public void shellClosingShowsDialog() throws Exception {
        connect("9").sendCommand("exit");
        assertTrue(host.waitFor(() -> "Connection Closed".equals(title())));
    }
}
