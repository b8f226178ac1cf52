// Stand-in for AndroidX AppCompat's activity delegate (obfuscated as a.b.c.q), which Maven Central
// doesn't serve; MainActivity only checks that there is one.
package a.b.c;

public class q {
}
