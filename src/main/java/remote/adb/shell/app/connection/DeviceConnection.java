package remote.adb.shell.app.connection;

import com.dramerix.fos.blocker.AdbHelper;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// One adb connection to host:port; ConnectionRunner connects it and feeds its shell from commandQueue.
public class DeviceConnection implements Closeable {
    public final String host;
    public final int port;
    public final ConnectionListener listener;
    public final BlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    public volatile boolean closed;
    /**
     * volatile: set on the runner's thread and read from close() on others.
     */
    volatile Socket socket;
    volatile AdbStream stream;

    public DeviceConnection(String host, int port, ConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void close() {
        closed = true;
        // An empty entry ends the shell's writer once the commands queued before it are sent.
        commandQueue.add(new byte[0]);
        // Without a stream the runner is still connecting, so closing the socket stops it. With a
        // stream, end() closes the socket once the writer drains.
        if (stream == null) {
            AdbHelper.closeQuietly(socket);
        }
    }
}
