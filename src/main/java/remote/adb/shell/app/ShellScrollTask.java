/*
 * Scrolls shellScroller to the end of the output when activity.shouldScroll is true, and otherwise
 * does nothing.
 */
package remote.adb.shell.app;

import android.view.View;

import com.dramerix.fos.blocker.MainActivity;

public class ShellScrollTask implements Runnable {
    private final MainActivity activity;

    public ShellScrollTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.shouldScroll) {
            activity.shellScroller.fullScroll(View.FOCUS_DOWN);
        }
    }
}
