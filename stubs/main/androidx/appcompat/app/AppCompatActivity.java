// Stand-in for AndroidX AppCompat's activity base class, which Maven Central doesn't serve whole: a
// plain Activity whose getDelegate() hands out a delegate stand-in.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * Returns a new delegate on each call, unlike AppCompat, which keeps one per activity.
     */
    public AppCompatDelegate getDelegate() {
        return new AppCompatDelegate();
    }
}
