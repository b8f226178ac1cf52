// Stand-in for AndroidX AppCompat's activity base class (obfuscated as a.b.c.e), which Maven Central
// doesn't serve: a plain Activity whose w() hands out a delegate stand-in.
package a.b.c;

import android.app.Activity;

public class e extends Activity {
    public q w() {
        return new q();
    }
}
