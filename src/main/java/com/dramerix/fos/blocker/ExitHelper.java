package com.dramerix.fos.blocker;

import java.util.concurrent.atomic.AtomicBoolean;

// Marks that the user is leaving: the service then closes the connection instead of keeping it.
public final class ExitHelper {
    public static final AtomicBoolean exiting = new AtomicBoolean();

    /**
     * ShellService.onActivityDestroyed reads and clears this, so one exit closes one connection.
     */
    public static void prepareExit() {
        exiting.set(true);
    }
}
