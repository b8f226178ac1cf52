package com.dramerix.fos.blocker;

// Marks that the user is leaving, so that the service closes the activity's connection on its
// destruction instead of keeping it. The mark holds for that one exit.
public final class ExitHelper {
    private static boolean exiting;

    public static synchronized void prepareExit() {
        exiting = true;
    }

    public static synchronized boolean takeExit() {
        boolean wasExiting = exiting;
        exiting = false;
        return wasExiting;
    }
}
