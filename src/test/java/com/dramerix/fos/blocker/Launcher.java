package com.dramerix.fos.blocker;

import firetv.AdbDaemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command: runs the app against the adb daemon stand-in and presses -Dpress=a,b,... in turn.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        try (AdbDaemon daemon = new AdbDaemon(System.getProperty("release", "9"))) {
            Host host = new Host();
            host.launch();
            for (String press : ("start," + System.getProperty("press", "")).split(",")) {
                if (!press.equals("start")) {
                    host.press(press.trim());
                }
                long end = System.currentTimeMillis() + (press.equals("start") ? 3000 : 1000);
                host.waitFor(() -> System.currentTimeMillis() > end);
                System.out.println("== " + press + "\n" + host.screen());
            }
        }
    }
}
