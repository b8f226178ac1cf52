/*
 * run() opens the socket, authenticates with the listener's crypto, opens a shell stream and
 * reports success or failure. It then starts a writer thread and reads until the stream fails.
 * Both threads finish through end(), which is synchronized: the first call marks the connection
 * closed, and only a call made before that, by a failure rather than close(), reports.
 */
package remote.adb.shell.app.connection;

import com.dramerix.fos.blocker.AdbHelper;
import com.tananaev.adblib.AdbConnection;

import java.net.Socket;

// The connection's thread: connects, then passes on what the shell sends while a second thread
// writes the queued commands to it.
public class ConnectionRunner implements Runnable {
    private final DeviceConnection connection;
    private final ConnectionListener listener;

    public ConnectionRunner(DeviceConnection connection) {
        this.connection = connection;
        this.listener = connection.listener;
    }

    @Override
    public void run() {
        try {
            connection.socket = new Socket(connection.host, connection.port);
            // Any exception here, a refused socket or loadCrypto throwing alike, lands in the
            // catch and becomes onConnectionFailed.
            AdbConnection adb = AdbConnection.create(connection.socket, listener.loadCrypto(connection));
            adb.connect();
            connection.stream = adb.open("shell:");
        } catch (Exception e) {
            // socket is still null if the Socket constructor failed; closeQuietly accepts null.
            AdbHelper.closeQuietly(connection.socket);
            listener.onConnectionFailed(connection);
            return;
        }
        listener.onConnectionEstablished(connection);
        // The writer starts only once stream is set, since write() uses it at once.
        new Thread(this::write).start();
        try {
            while (true) {
                // Blocks until data arrives; any exception, including one caused by closing the
                // socket, leaves the loop.
                byte[] data = connection.stream.read();
                listener.onDataReceived(connection, data, 0, data.length);
            }
        } catch (Exception e) {
            end(e);
        }
    }

    private void write() {
        try {
            byte[] command;
            // An empty array, queued by close() or end(), stops the loop; commands queued before
            // it are still written.
            while ((command = connection.commandQueue.take()).length > 0) {
                connection.stream.write(command);
            }
            // A normal stop passes null, so end closes the socket without reporting anything.
            end(null);
        } catch (Exception e) {
            end(e);
        }
    }

    // Reports the first end that the connection's own close() didn't cause, then ends both threads.
    private synchronized void end(Exception e) {
        // E.g. when the shell exits, the stream is closed and onStreamClosed fires, while an error
        // on a stream that is still open gives onStreamFailed.
        if (!connection.closed && e != null) {
            if (connection.stream.isClosed()) {
                listener.onStreamClosed(connection);
            } else {
                listener.onStreamFailed(connection, e);
            }
        }
        connection.closed = true;
        // Unblocks the writer if it is waiting in take().
        connection.commandQueue.add(new byte[0]);
        AdbHelper.closeQuietly(connection.socket);
    }
}
