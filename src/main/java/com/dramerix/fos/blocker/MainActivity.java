/*
 * Drives a screen that opens an ADB shell to the device itself through a bound ShellService and
 * uses it to disable, uninstall or re-enable the update packages. In onCreate, an existing key
 * pair leads to starting and binding the service; otherwise a one-time SetupTask runs on a
 * background thread. Once bound, openConnection reuses or opens a connection and registers this
 * activity as its listener, so the ConnectionListener callbacks arrive here. Button clicks queue
 * shell commands on that connection, and console updates are redrawn into the scrolling text view
 * at most once per 250 ms.
 */
package com.dramerix.fos.blocker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import remote.adb.shell.app.GetpropReplyTask;
import remote.adb.shell.app.SetupTask;
import remote.adb.shell.app.ShellScrollTask;
import remote.adb.shell.app.connection.ConnectionListener;
import remote.adb.shell.app.connection.ConnectionRunner;
import remote.adb.shell.app.connection.DeviceConnection;
import remote.adb.shell.app.console.ConsoleBuffer;
import remote.adb.shell.app.ui.MessageDialog;
import remote.adb.shell.app.ui.ProgressDialogTask;

import com.dramerix.fos.blocker.service.ShellService;
import com.tananaev.adblib.AdbCrypto;

import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements ConnectionListener, View.OnClickListener {

    public static final String PREF_HOST = "IP";

    /**
     * Null until setup has produced keys; onCreate and onDestroy both branch on it.
     */
    public AdbCrypto keyPair;
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;
    /**
     * Set only while the service is bound; openConnection dereferences it, so it must not be
     * called before onServiceConnected.
     */
    public ShellService.ShellBinder shellBinder;
    /**
     * Non-null only while a connection attempt is in progress; onDestroy uses that to decide
     * whether to close the half-open connection.
     */
    public ProgressDialogTask connectingDialog;
    
    public DeviceConnection connection;
    public boolean connected;
    public boolean promptEchoed;
    public String host;
    public int port;
    public String outputText;
    public boolean shouldScroll;
    public TextView shellView, connStatus, osVersion;
    public ScrollView shellScroller;
    public ProgressDialogTask setupDialog;
    public ConsoleBuffer outputBuffer;
    /**
     * Guards scheduleRedraw so at most one delayed render thread exists at a time.
     */
    public AtomicBoolean rendering;
    /**
     * Set by onConsoleUpdated and cleared on the UI thread just before the text is copied, so
     * updates arriving mid-render trigger another pass.
     */
    public AtomicBoolean outputPending;
    /**
     * Never assigned here, so it keeps its default of 0 unless set elsewhere; applyBlocking only
     * checks it for the value 5.
     */
    public int mode;
    public Button blockButton, unblockButton, statusButton;
    public LinearLayout commandLayout, scrollLayout;
    public String modelName;
    public boolean statusShown;

    public MainActivity() {
        outputText = "";
        shouldScroll = true;
        rendering = new AtomicBoolean();
        outputPending = new AtomicBoolean();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                shellBinder = (ShellService.ShellBinder) service;

                if (connection != null) {
                    // Detaches this activity from a previous connection first, so it is not
                    // registered twice when the service rebinds.
                    shellBinder.removeListener(connection, MainActivity.this);
                }

                connection = openConnection(host, port);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                shellBinder = null;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        SharedPreferences prefs = getSharedPreferences("AdbConnectPrefs", MODE_PRIVATE);
        // This saved host is only used when no key pair exists; the else branch below overwrites
        // it with the loopback address.
        host = prefs.getString(PREF_HOST, "127.0.0.1");
        Objects.requireNonNull(getDelegate());

        this.connStatus = this.findViewById(R.id.conn_status);
        this.osVersion = this.findViewById(R.id.os_version);
        this.commandLayout = this.findViewById(R.id.commandLayout);
        this.scrollLayout = this.findViewById(R.id.scrollLayout);
        this.shellView = this.findViewById(R.id.shellView);
        this.shellScroller = this.findViewById(R.id.shellScroller);
        this.scrollLayout.setVisibility(View.GONE);
        blockButton = findViewById(R.id.blockau);
        unblockButton = findViewById(R.id.unblockau);
        statusButton = findViewById(R.id.status);
        blockButton.setOnClickListener(this);
        unblockButton.setOnClickListener(this);
        statusButton.setOnClickListener(this);
        this.statusShown = false;

        try {
            this.connStatus.setText(R.string.connection_disconnected);
        } catch (Exception e) {
            e.printStackTrace();
        }

        keyPair = AdbHelper.loadKeyPair(this.getFilesDir());

        // No keys yet: show a non-cancellable progress dialog and generate them off the UI thread
        // instead of connecting.
        if (keyPair == null) {
            setupDialog = new ProgressDialogTask(this, "Initial Setup", "Please wait while the Setup is running.", false);
            runOnUiThread(setupDialog);
            new Thread(new SetupTask(this)).start();
        } else {
            serviceIntent = new Intent(this, ShellService.class);
            getApplicationContext().startService(serviceIntent);

            // The shell always targets the device's own ADB daemon on loopback port 5555.
            host = "127.0.0.1";
            port = 5555;

            // A fresh activity normally has no binder, so binding is the usual path; the
            // connection is then opened in onServiceConnected.
            if (shellBinder == null) {
                getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                if (connection != null) {
                    shellBinder.removeListener(connection, MainActivity.this);
                }

                connection = openConnection(host, port);
            }

            final String model = Build.MODEL;
            // matches needs the whole model string to equal the literal, so a longer model code
            // falls through to the early return and leaves the model label unset.
            if (model.matches("AFTMM")) {
                 modelName = "Firestick 4K";
            } else if (model.matches("AFTR")) {
                 modelName = "Fire TV Cube (Gen 2)";
            } else if (model.matches("AFTA")) {
                 modelName = "Fire TV Cube (Gen 1)";
            } else if (model.matches("AFTN")) {
                 modelName = "Fire TV (Gen 3)";
            } else {
                 return;
            }
            osVersion.setText(modelName);
        }        
    }
    
    public final DeviceConnection openConnection(String host, int port) {
        // A connection the service already holds for the same host and port is reused instead of
        // opened again.
        DeviceConnection connection = shellBinder.findConnection(host, port);

        if (connection == null) {
            connectingDialog = new ProgressDialogTask(this, "Update Blocker", "Please make sure USB Debugging is turned on.\nRestart FireTV if this shows for more than 10 seconds.", true);
            runOnUiThread(connectingDialog);

            connection = shellBinder.openConnection(host, port);
            // The listener is registered before the runner thread starts, so no callback from that
            // thread can be missed.
            shellBinder.addListener(connection, this);
            new Thread(new ConnectionRunner(connection)).start();
        } else {
            // add this instance to existing connection
            shellBinder.addListener(connection, this);
        }

        return connection;
    }
    
    public final void applyBlocking(boolean block) {
        // With mode 5, blocking uninstalls the packages for user 0 while keeping their data (-k);
        // with any other mode, blocking disables them for the user. Unblocking uses pm enable in
        // both cases.
        if (mode == 5) {
            String cmd = "pm uninstall -k --user 0 ";
            if (block) {
                // Each package command already ends in a newline and sendCommand adds one more, so
                // the three commands reach the shell as separate lines in a single queued write.
                sendCommand(
                    cmd + "com.amazon.tv.forcedotaupdater.v2\n" +
                    cmd + "com.amazon.device.software.ota\n" +
                    cmd + "com.amazon.device.software.ota.override\n"
                );
            } else {
                cmd = "pm enable ";
                sendCommand(cmd + "com.amazon.tv.forcedotaupdater.v2\n" +
                        cmd + "com.amazon.device.software.ota\n" +
                        cmd + "com.amazon.device.software.ota.override\n");
            }
        }
        else
        {
            String cmd = "pm disable-user ";
            if (block) {
                sendCommand( 
                    cmd + "com.amazon.tv.forcedotaupdater.v2\n" +
                    cmd + "com.amazon.device.software.ota\n" +
                    cmd + "com.amazon.device.software.ota.override\n"
                );
            } else {
                cmd = "pm enable ";
                sendCommand(
                    cmd + "com.amazon.tv.forcedotaupdater.v2\n" +
                    cmd + "com.amazon.device.software.ota\n" +
                    cmd + "com.amazon.device.software.ota.override\n"
                );
            }
        }
        if (block) {
            // Only blocking also clears the data of the settings package.
            sendCommand("pm clear com.amazon.tv.settings.v2\n");
        }
        commandLayout.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.VISIBLE);
        // Switches to the output view; onBackPressed then returns to the buttons instead of
        // exiting.
        statusShown = true;
    }

    @Override
    public void onStreamFailed(final DeviceConnection connection, final Exception e) {
        runOnUiThread(
            new MessageDialog(this, "Connection Terminated", e.getMessage(), true));
    }

    @Override
    public AdbCrypto loadCrypto(final DeviceConnection connection) {
        // Reloads the key pair from the app's files directory on every call rather than reusing
        // the keyPair field.
        return AdbHelper.loadKeyPair(getFilesDir());
    }

    @Override
    public boolean canReceiveData() {
        return true;
    }

    @Override
    public void onConnectionFailed(final DeviceConnection connection) {
        if (connectingDialog != null) {
            // Hands the connecting dialog task to its activity's UI thread again and then clears
            // the field, so onDestroy no longer treats the connection as still being set up.
            connectingDialog.activity.runOnUiThread(connectingDialog);
            connectingDialog = null;
        }

        runOnUiThread(
            new MessageDialog(this, "Connection Failed", getResources().getString(R.string.connection_failed), true));
    }

    @Override
    public void onConnectionEstablished(final DeviceConnection connection) {
        connectingDialog.activity.runOnUiThread(connectingDialog);
        connectingDialog = null;
        this.connected = true;
        try {
            // First command after connecting asks for the OS release; its echo is what
            // onDataReceived detects.
            this.connection.commandQueue.add("getprop ro.build.version.release\n".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }

        try {
            this.connStatus.setText(R.string.connection_connected);
        } catch(Exception e) {
        }
    }

    @Override
    public void onDataReceived(final DeviceConnection connection, final byte[] buffer, final int offset, final int length) {
        String output = new String(buffer, offset, length);
        outputText += output;
        // Only the current chunk is checked, so the flag becomes true whenever a chunk contains
        // the echoed "getprop" text and is reset by the next chunk.
        promptEchoed = output.contains("getprop");

        if (promptEchoed) {
            // the version query has been answered by the shell
            runOnUiThread(new GetpropReplyTask(this));
        }

        // Does nothing unless onConsoleUpdated has already marked output as pending.
        scheduleRedraw();
    }

    @Override
    public void onConsoleUpdated(final DeviceConnection connection, ConsoleBuffer buffer) {
        outputBuffer = buffer;
        this.outputPending.set(true);
    }

    @Override
    public void onStreamClosed(final DeviceConnection connection) {
        runOnUiThread(
            new MessageDialog(this, "Connection Closed", "The connection was gracefully closed.", true));
    }

    public final void scheduleRedraw() {
        if (!outputPending.get()) {
            return;
        }

        // compareAndSet lets only the first caller start a render thread; later calls while it
        // runs just rely on the pending flag.
        if (rendering.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 5000 / 20 is a 250 ms delay, batching bursts of output into one redraw.
                        Thread.sleep(5000 / 20);
                    } catch (InterruptedException e) {
                        return;
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the buffer is read, so any console update that lands
                            // during this render sets it again and forces another pass.
                            MainActivity.this.outputPending.set(false);

                            ConsoleBuffer buffer = outputBuffer;
                            if (buffer != null) {
                                // Locks the buffer while its text is copied so its length and
                                // contents stay consistent with each other.
                                synchronized (buffer) {
                                    shellView.setText(buffer.text, 0, buffer.length);
                                }
                            }

                            shellView.post(new ShellScrollTask(MainActivity.this));
                            rendering.set(false);

                            // Output that arrived during this render is picked up by a new cycle
                            // now that rendering is false.
                            if (outputPending.get()) {
                                scheduleRedraw();
                            }
                        }
                    });
                }
            }).start();
        }
    }
        
    @Override
    public void onBackPressed() {
        // Back first leaves the output view; it only exits when the command buttons are showing.
        if (!statusShown) {
            ExitHelper.prepareExit();
            if(connected){
                // Ends the remote shell only if a connection was established, since sendCommand
                // needs a non-null connection.
                sendCommand("exit");
            }
            // Finish activity, remove from task manager
            finishAndRemoveTask();
            finish();
        } else {
            commandLayout.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.GONE);
            statusShown = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Commands are only queued once onConnectionEstablished has set connected; before that
        // only a toast is shown.
        if (!connected) {
            Toast.makeText(MainActivity.this, "Not Connected to FireTV", Toast.LENGTH_SHORT).show();
        } else {
            if (view.getId() == R.id.blockau) {
                applyBlocking(true);
            } else if (view.getId() == R.id.unblockau) {
                applyBlocking(false);
            } else if (view.getId() == R.id.status) {
                // Lists the packages that are currently disabled, so the user can check whether
                // blocking took effect.
                sendCommand("pm list packages -d");
                commandLayout.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.VISIBLE);
                statusShown = true;
            }
        }
    }

    /**
     * Appends a newline to the command and queues its UTF-8 bytes on the current connection;
     * callers must make sure a connection exists.
     */
    public final void sendCommand(String command) {
        try {
            connection.commandQueue.add((command + "\n").getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (connected) {
            // The exit command is queued before the listener is removed, while the connection is
            // still in use.
            sendCommand("exit");
        }
        
        if (shellBinder != null && connection != null) {
            shellBinder.onActivityDestroyed(connection);
            shellBinder.removeListener(connection, this);
        }

        // A dialog still pending means the connection never finished opening, so it is closed here
        // rather than left to the service.
        if (connectingDialog != null) {
            AdbHelper.closeQuietly(connection);
        }

        // serviceIntent is only set on the path that bound the service, so this unbinds only when
        // a bind was requested.
        if (serviceIntent != null) {
            getApplicationContext().unbindService(serviceConnection);
        }

        if (keyPair != null) {
            for (MessageDialog messageDialog : MessageDialog.instances) {
                messageDialog.dialog.dismiss();
            }
            MessageDialog.instances.clear();
        }

        // Progress dialogs are dismissed in every case, including the setup dialog shown when no
        // key pair existed.
        for (ProgressDialogTask progressDialog : ProgressDialogTask.instances) {
            progressDialog.dialog.dismiss();
        }
        ProgressDialogTask.instances.clear();
        super.onDestroy();
    }
}
