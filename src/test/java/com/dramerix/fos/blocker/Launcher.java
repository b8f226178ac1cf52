package com.dramerix.fos.blocker;

import firetv.AdbDaemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command: runs the app against the adb daemon stand-in, pressing -Dpress=a,b,... in turn.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        try (AdbDaemon daemon = new AdbDaemon(System.getProperty("release", "9"))) {
            Host host = new Host();
            host.launch();
            host.run(3000);
            System.out.println("== start\n" + host.screen());
            for (String name : System.getProperty("press", "").split(",")) {
                if (!name.isEmpty()) {
                    host.press(name.trim());
                    host.run(1000);
                    System.out.println("== after " + name + "\n" + host.screen());
                }
            }
        }
    }
}
