/*
 * Finds the device's answer to the release getprop in the shell output, stores its major version
 * in activity.mode and shows the release after the model name when one is known.
 */
package remote.adb.shell.app;

import com.dramerix.fos.blocker.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetpropReplyTask implements Runnable {
    /**
     * E.g. "getprop ro.build.version.release\r\n5.1.1" gives group 1 "5.1.1" and group 2 "5".
     */
    private static final Pattern REPLY = Pattern.compile("getprop ro\\.build\\.version\\.release\\r?\\n((\\d+)\\S*)");
    private final MainActivity activity;

    public GetpropReplyTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Matcher reply = REPLY.matcher(activity.outputText);
        // Until the answer is in the output, nothing changes.
        if (!reply.find()) {
            return;
        }
        activity.mode = Integer.parseInt(reply.group(2));
        String release = "Android " + reply.group(1);
        activity.osVersion.setText(activity.modelName == null ? release : activity.modelName + " - " + release);
    }
}
