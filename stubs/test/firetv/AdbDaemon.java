// Stand-in for the Fire TV's own adb daemon (a device, not rebuilt): on 127.0.0.1:5555 it accepts the
// app's key as a user's "Allow" would, opens a shell and answers from a table of the update packages.
package firetv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdbDaemon implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    static final String PROMPT = "shell@firetv:/ $ ";
    public final Map<String, String> packages = new TreeMap<>(); // name -> enabled, disabled-user or uninstalled
    public final List<String> lines = new CopyOnWriteArrayList<>(); // the shell lines received
    private final String release;
    private final ServerSocket server = new ServerSocket();

    public AdbDaemon(String release) throws IOException {
        this.release = release;
        for (String p : new String[] {"com.amazon.tv.forcedotaupdater.v2", "com.amazon.device.software.ota",
                "com.amazon.device.software.ota.override", "com.amazon.tv.settings.v2"}) {
            packages.put(p, "enabled");
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5555));
        new Thread(() -> {
            try {
                while (true) {
                    serve(server.accept());
                }
            } catch (IOException e) {
                // stopped
            }
        }).start();
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int shell = 0;
            StringBuilder pending = new StringBuilder();
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int command = header.getInt(), arg0 = header.getInt();
                byte[] payload = new byte[header.getInt(12)];
                in.readFully(payload);
                // A signature is never checked here: it always answers with a new token, so the
                // client falls back to sending its public key. A real adbd first checks the
                // signature against keys it already trusts.
                if (command == CNXN || command == AUTH && arg0 == 2) {
                    send(out, AUTH, 1, 0, String.format("%020d", new SecureRandom().nextLong() & Long.MAX_VALUE));
                } else if (command == AUTH && arg0 == 3) {
                    // Accepts any public key at once, with no prompt, where a real device asks the
                    // user before allowing a new key.
                    send(out, CNXN, 0x01000000, 4096, "device::\0");
                } else if (command == OPEN) {
                    shell = arg0;
                    Thread.sleep(100); // a shell takes a moment to start; adblib 1.3 misses an OKAY sent at once
                    send(out, OKAY, 1, shell, "");
                    send(out, WRTE, 1, shell, PROMPT);
                } else if (command == WRTE) {
                    send(out, OKAY, 1, shell, "");
                    pending.append(new String(payload, StandardCharsets.UTF_8));
                    for (int end; (end = pending.indexOf("\n")) >= 0; pending.delete(0, end + 1)) {
                        String line = pending.substring(0, end);
                        lines.add(line);
                        if (line.trim().equals("exit")) {
                            send(out, CLSE, 1, shell, "");
                            break;
                        }
                        send(out, WRTE, 1, shell, line + "\n" + run(line) + PROMPT);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, String payload) throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data).array());
    }

    /**
     * Answers from the package table instead of running a shell, so only the commands matched
     * below are known; anything else gets a not-found reply, even where a real device has that
     * command.
     */
    public synchronized String run(String line) {
        String command = line.trim(), name = command.substring(command.lastIndexOf(' ') + 1);
        String verb = command.contains(" ") ? command.substring(0, command.lastIndexOf(' ')) : command;
        String state = verb.equals("pm disable-user") ? "disabled-user" : verb.equals("pm enable") ? "enabled"
                : verb.equals("pm uninstall -k --user 0") ? "uninstalled" : verb.equals("pm clear") ? packages.getOrDefault(name, "enabled") : "";
        if (command.isEmpty()) {
            return "";
        } else if (command.equals("getprop ro.build.version.release")) {
            return release + "\n";
        } else if (command.equals("pm list packages -d")) {
            StringBuilder list = new StringBuilder();
            packages.forEach((p, s) -> list.append(s.equals("disabled-user") ? "package:" + p + "\n" : ""));
            return list.toString();
        } else if (state.isEmpty()) {
            return "/system/bin/sh: " + command.split(" ")[0] + ": not found\n";
        } else if (!packages.containsKey(name)) {
            return "Error: Unknown package: " + name + "\n";
        }
        packages.put(name, state);
        return verb.startsWith("pm d") || verb.startsWith("pm e") ? "Package " + name + " new state: " + state + "\n" : "Success\n";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
