// Stand-in for AndroidX AppCompat's activity delegate, which Maven Central doesn't serve whole;
// MainActivity only checks that there is one.
package androidx.appcompat.app;

/**
 * Concrete and empty, unlike AppCompat's abstract delegate with its methods.
 */
public class AppCompatDelegate {
}
