package remote.adb.shell.app.console;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// The shell's output so far; readers lock it to get text and length together.
public class ConsoleBuffer {
    public char[] text = new char[4096];
    public int length;

    public synchronized void append(byte[] data, int offset, int count) {
        // Decoded chunk by chunk, so a UTF-8 character split across two reads becomes replacement
        // characters.
        String chunk = new String(data, offset, count, StandardCharsets.UTF_8);
        if (length + chunk.length() > text.length) {
            // Grows to at least double. With length 4000, text 4096 and 200 chars added, text
            // becomes 8192.
            text = Arrays.copyOf(text, Math.max(2 * text.length, length + chunk.length()));
        }
        chunk.getChars(0, chunk.length(), text, length);
        length += chunk.length();
    }
}
