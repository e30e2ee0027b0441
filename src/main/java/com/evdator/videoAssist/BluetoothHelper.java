/*
 * Runs one RFCOMM link on three worker threads: AcceptThread waits on a server socket,
 * ConnectThread dials a chosen device, and ConnectedThread reads from the socket that results.
 * Every change of thread or state happens under the helper's lock. Whichever socket arrives first
 * is handed to connected(), which stops listening and starts the reader. Reads reach the handler
 * as copied byte arrays, while writes go out on the caller's thread. When a dial fails or an open
 * link drops, failed() posts a status text and start() returns to listening.
 */
package com.evdator.videoAssist;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM link to a peer: listens for an incoming connection or connects out, then reads and
 * writes on that socket. States: 0 none, 1 listening, 2 connecting, 3 connected. The handler gets
 * what 1 with the new state in arg1, what 2 with the bytes read (obj, count in arg1) and what 4
 * with a status text in its data under TOAST.
 */
public class BluetoothHelper {
    public static final String TOAST = "toast";
    private static final String NAME = "VideoAssist";
    /**
     * The same UUID publishes the listening service record and is dialled on the peer, so a
     * connect only reaches a device listening under this UUID.
     */
    private static final UUID SERVICE = UUID.fromString("1b3cad1b-45b1-445f-a0e4-719f79812ce5");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private AcceptThread acceptThread = null;
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    private int state = 0;
    /**
     * Holds the last state sent to the handler, so setState posts only real changes even though
     * state itself is overwritten on every call.
     */
    private int newState = 0;

    public BluetoothHelper(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * The state last reported to the handler.
     */
    public synchronized int getNewState() {
        return newState;
    }

    private synchronized void setState(int state) {
        this.state = state;
        if (newState != state) {
            newState = state;
            handler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    private void status(String text) {
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        if (connectThread != null) { connectThread.cancel(); connectThread = null; }
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
        // An existing listener is kept rather than replaced, so calling start() again does not
        // open a second server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(1);
    }

    /**
     * Connects out to device; listening goes on until a connection is made.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (connectThread != null) { connectThread.cancel(); connectThread = null; }
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
        // The listener keeps running while this dials, so an incoming link can still be taken;
        // connected() stops listening once either side yields a socket.
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cleared without cancelling: when called from ConnectThread, its socket is the live link
        // being handed on.
        connectThread = null;
        // Not set to null here because the field is overwritten two lines below.
        if (connectedThread != null) { connectedThread.cancel(); }
        if (acceptThread != null) { acceptThread.cancel(); acceptThread = null; }
        connectedThread = new ConnectedThread(socket, device);
        connectedThread.start();
        status("Connected to " + device.getName());
        setState(3);
    }

    public synchronized void stop() {
        if (connectThread != null) { connectThread.cancel(); connectThread = null; }
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
        if (acceptThread != null) { acceptThread.cancel(); acceptThread = null; }
        setState(0);
    }

    /**
     * Writes to the connected peer; does nothing while not connected.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            // The thread is read under the lock but written to outside it, so a slow write does
            // not hold up state changes. State 3 is only set right after connectedThread is
            // assigned, so thread is not null here.
            if (state != 3) return;
            thread = connectedThread;
        }
        thread.write(out);
    }

    /**
     * A failed or lost link reports once, unless it was ended here, and listening starts again.
     */
    private synchronized void failed(Thread thread, String text) {
        // A thread that start, connect, stop or connected has already replaced is no longer
        // current, so its failure is dropped instead of restarting listening over what replaced
        // it.
        if (thread != connectThread && thread != connectedThread) return;
        status(text);
        start();
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket = null;

        AcceptThread() {
            try {
                // On failure serverSocket stays null, so run() ends at once and cancel() does
                // nothing.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE);
            } catch (IOException ignored) {
                // the radio is off: nothing to listen on
            }
        }

        @Override
        public void run() {
            // The loop repeats only when a socket arrives outside the listening and connecting
            // states; that socket is closed and the next one awaited.
            while (serverSocket != null) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    return; // closed by cancel
                }
                synchronized (BluetoothHelper.this) {
                    // connected() cancels this thread's own server socket, so the thread must
                    // return instead of calling accept again.
                    if (BluetoothHelper.this.state == 1 || BluetoothHelper.this.state == 2) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        void cancel() {
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket = null;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                // secure picks the authenticated RFCOMM socket and otherwise an unauthenticated
                // one; both dial the same service UUID.
                socket = secure ? device.createRfcommSocketToServiceRecord(SERVICE)
                        : device.createInsecureRfcommSocketToServiceRecord(SERVICE);
                socket.connect();
            } catch (IOException e) {
                // The socket is closed before failed() checks whether this attempt is still
                // current, so a half-open socket is not left behind.
                cancel();
                failed(this, "Could not connect to " + device.getName());
                return;
            }
            synchronized (BluetoothHelper.this) {
                // If connect, start or stop replaced or dropped this thread while it dialled, the
                // socket is not handed on.
                if (connectThread != this) return; // cancelled meanwhile
                connected(socket, device);
            }
        }

        void cancel() {
            try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            this.socket = socket;
            this.device = device;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The buffer is reused by the next read, so each message carries its own copy
                    // of exactly count bytes.
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException ignored) {
            }
            // Reached on end of stream or on any read error, including the one caused by cancel().
            // failed() ignores that last case, because a cancelled thread is no longer current.
            cancel();
            failed(this, device.getName() + " was lost");
        }

        void write(byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException ignored) {
                // a broken link ends the read in run, which reports it
            }
        }

        void cancel() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
