/*
 * Callbacks a DeviceConnection reports to. ConnectionRunner calls them on its threads; loadCrypto
 * supplies the key pair used while connecting, and canReceiveData decides whether raw output bytes
 * are delivered.
 */
package remote.adb.shell.app.connection;

import com.tananaev.adblib.AdbCrypto;

import remote.adb.shell.app.console.ConsoleBuffer;

public interface ConnectionListener {
    void onConnectionEstablished(DeviceConnection connection);

    void onConnectionFailed(DeviceConnection connection);

    void onStreamFailed(DeviceConnection connection, Exception e);

    void onStreamClosed(DeviceConnection connection);

    void onDataReceived(DeviceConnection connection, byte[] buffer, int offset, int length);

    void onConsoleUpdated(DeviceConnection connection, ConsoleBuffer buffer);

    AdbCrypto loadCrypto(DeviceConnection connection);

    boolean canReceiveData();
}
