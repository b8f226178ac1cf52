/*
 * Activities bind to get a ShellBinder, through which they find or open a DeviceConnection keyed
 * by host and port. Each connection is created with its own Relay as listener, so activities
 * attach and detach themselves while the connection and its console outlive them. Relay receives
 * callbacks on the connection's threads, appends output to the console there, and posts every
 * callback to the main looper. When an activity is destroyed, the connection is closed and
 * forgotten only if ExitHelper marked an exit; otherwise it stays for the next instance.
 */
package com.dramerix.fos.blocker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dramerix.fos.blocker.AdbHelper;
import com.dramerix.fos.blocker.ExitHelper;
import com.tananaev.adblib.AdbCrypto;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import remote.adb.shell.app.connection.ConnectionListener;
import remote.adb.shell.app.connection.DeviceConnection;
import remote.adb.shell.app.console.ConsoleBuffer;

// Keeps the open connections, with their listeners and console, across activity instances.
public class ShellService extends Service {
    private final HashMap<String, DeviceConnection> connections = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ShellBinder, but all of them share this service's connection map.
        return new ShellBinder();
    }

    public class ShellBinder extends Binder {
        public DeviceConnection findConnection(String host, int port) {
            DeviceConnection connection = connections.get(host + ":" + port);
            // A closed connection counts as absent, yet its entry stays until openConnection puts
            // a new one under the same key.
            return connection == null || connection.closed ? null : connection;
        }

        public DeviceConnection openConnection(String host, int port) {
            // Only creates the connection; nothing connects until a ConnectionRunner runs it. The
            // Relay given here is what addListener and removeListener cast to.
            DeviceConnection connection = new DeviceConnection(host, port, new Relay());
            connections.put(host + ":" + port, connection);
            return connection;
        }

        /**
         * The cast means the connection must come from openConnection; any other listener type
         * throws ClassCastException.
         */
        public void addListener(DeviceConnection connection, ConnectionListener listener) {
            ((Relay) connection.listener).listeners.add(listener);
        }

        public void removeListener(DeviceConnection connection, ConnectionListener listener) {
            ((Relay) connection.listener).listeners.remove(listener);
        }

        public void onActivityDestroyed(DeviceConnection connection) {
            // getAndSet(false) consumes the exit mark, so only the first destroy after prepareExit
            // closes a connection; a destroy without the mark leaves it open for the next activity
            // instance.
            if (ExitHelper.exiting.getAndSet(false)) {
                // Removes the entry whose value is this connection, so findConnection can't hand
                // it out again.
                connections.values().remove(connection);
                AdbHelper.closeQuietly(connection);
            }
        }
    }

    // Hands a connection's callbacks on to its listeners on the main thread.
    private static class Relay implements ConnectionListener {
        /**
         * Copy-on-write so the list can be changed on the main thread while a posted task is
         * iterating it, and read from the connection thread in loadCrypto.
         */
        final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * One console per connection, kept across activity instances so a newly added listener can
         * still see earlier output.
         */
        final ConsoleBuffer console = new ConsoleBuffer();
        final Handler main = new Handler(Looper.getMainLooper());

        void each(Consumer<ConnectionListener> call) {
            // Moves every listener call to the UI thread in arrival order; listeners present when
            // the task runs, not when it was posted, receive it.
            main.post(() -> listeners.forEach(call));
        }

        @Override
        public void onConnectionEstablished(DeviceConnection connection) {
            each(listener -> listener.onConnectionEstablished(connection));
        }

        @Override
        public void onConnectionFailed(DeviceConnection connection) {
            each(listener -> listener.onConnectionFailed(connection));
        }

        @Override
        public void onStreamFailed(DeviceConnection connection, Exception e) {
            each(listener -> listener.onStreamFailed(connection, e));
        }

        @Override
        public void onStreamClosed(DeviceConnection connection) {
            each(listener -> listener.onStreamClosed(connection));
        }

        @Override
        public void onDataReceived(DeviceConnection connection, byte[] buffer, int offset, int length) {
            // Appended before posting, so when listeners run the console may already hold later
            // chunks as well.
            console.append(buffer, offset, length);
            each(listener -> {
                listener.onConsoleUpdated(connection, console);
                // Every listener gets the console update; only those whose canReceiveData() is
                // true also get the raw bytes.
                if (listener.canReceiveData()) {
                    listener.onDataReceived(connection, buffer, offset, length);
                }
            });
        }

        /**
         * Empty, since Relay produces console updates itself rather than receiving them.
         */
        @Override
        public void onConsoleUpdated(DeviceConnection connection, ConsoleBuffer buffer) {
        }

        @Override
        public AdbCrypto loadCrypto(DeviceConnection connection) {
            // Called on the connection thread while connecting, using the first listener only.
            // With no listener yet, get(0) throws, and ConnectionRunner reports that as
            // onConnectionFailed.
            return listeners.get(0).loadCrypto(connection);
        }

        @Override
        public boolean canReceiveData() {
            return true;
        }
    }
}
