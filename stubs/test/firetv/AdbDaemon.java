// Stand-in for the Fire TV's own adb daemon (a device, not rebuilt): listens on 127.0.0.1:5555, takes
// any key the user would "Allow", opens a shell and answers the few commands the app sends from a
// table of the system-update packages' states.
package firetv;

import java.io.Closeable;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdbDaemon implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43, LOCAL_ID = 1;
    static final String PROMPT = "shell@firetv:/ $ ";
    // package -> enabled, disabled-user or uninstalled (for user 0)
    public final Map<String, String> packages = new TreeMap<>();
    // every shell line received, in order
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final String release;
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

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
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int remoteId = 0;
            StringBuilder pending = new StringBuilder();
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                byte[] payload = new byte[header.getInt()];
                in.readFully(payload);
                if (command == CNXN || command == AUTH && arg0 == 2) {
                    byte[] token = new byte[20];
                    new SecureRandom().nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 3) {
                    send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN && new String(payload, StandardCharsets.UTF_8).startsWith("shell:")) {
                    remoteId = arg0;
                    send(out, OKAY, LOCAL_ID, remoteId, new byte[0]);
                    send(out, WRTE, LOCAL_ID, remoteId, PROMPT.getBytes(StandardCharsets.UTF_8));
                } else if (command == WRTE) {
                    send(out, OKAY, LOCAL_ID, remoteId, new byte[0]);
                    pending.append(new String(payload, StandardCharsets.UTF_8));
                    for (int end; (end = pending.indexOf("\n")) >= 0; ) {
                        String line = pending.substring(0, end);
                        pending.delete(0, end + 1);
                        lines.add(line);
                        if (line.trim().equals("exit")) {
                            send(out, CLSE, LOCAL_ID, remoteId, new byte[0]);
                            break;
                        }
                        send(out, WRTE, LOCAL_ID, remoteId, (line + "\n" + run(line) + PROMPT).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static synchronized void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
        out.write(message.array());
        out.flush();
    }

    // Runs one shell line against the package table and returns what the shell prints.
    public synchronized String run(String line) {
        String command = line.trim();
        int space = command.lastIndexOf(' ');
        String verb = space < 0 ? command : command.substring(0, space), name = command.substring(space + 1);
        if (command.isEmpty()) {
            return "";
        } else if (command.equals("getprop ro.build.version.release")) {
            return release + "\n";
        } else if (command.equals("pm list packages -d")) {
            StringBuilder list = new StringBuilder();
            packages.forEach((p, state) -> list.append(state.equals("disabled-user") ? "package:" + p + "\n" : ""));
            return list.toString();
        }
        String state;
        switch (verb) {
            case "pm disable-user": state = "disabled-user"; break;
            case "pm enable": state = "enabled"; break;
            case "pm uninstall -k --user 0": state = "uninstalled"; break;
            case "pm clear": state = null; break;
            default: return "/system/bin/sh: " + command.split(" ")[0] + ": not found\n";
        }
        if (!packages.containsKey(name)) {
            return "Error: Unknown package: " + name + "\n";
        } else if (state == null) {
            return "Success\n";
        }
        packages.put(name, state);
        return state.equals("uninstalled") ? "Success\n" : "Package " + name + " new state: " + state + "\n";
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
