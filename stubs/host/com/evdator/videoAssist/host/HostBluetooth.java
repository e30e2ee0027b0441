/*
 * Stand-in for the Bluetooth radio, which the host lacks: an RFCOMM link between two programs
 * started in one host. A listening program's server socket is recorded by its service UUID and
 * the program that accepts on it (a program is told by the object its radio threads belong to); a
 * socket to a paired device (secure or not) reaches the program accepting that began listening
 * last other than the caller, never the caller itself, and is wired both ways to the socket that
 * program accepts; with no other program listening its connect fails, as a device out of reach. Closing either end
 * ends the link for both, as a link that drops. Installed through
 * src/test/resources/robolectric.properties (this shadow, HostBluetooth$Device,
 * HostBluetooth$ServerSocket and HostBluetooth$Socket).
 */
package com.evdator.videoAssist.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The adapter (one for all programs of the host) records its listening server sockets by UUID.
 */
@Implements(BluetoothAdapter.class)
public class HostBluetooth extends ShadowBluetoothAdapter {
    private final Map<BluetoothServerSocket, UUID> listeners = new LinkedHashMap<>();

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        return listen(uuid, super.listenUsingRfcommWithServiceRecord(name, uuid));
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        return listen(uuid, super.listenUsingInsecureRfcommWithServiceRecord(name, uuid));
    }

    private synchronized BluetoothServerSocket listen(UUID uuid, BluetoothServerSocket server) {
        listeners.put(server, uuid);
        return server;
    }

    /**
     * The open server socket for uuid recorded last on which a program other than the caller
     * accepts, or null; a server socket not yet accepted on is waited for, up to a second.
     */
    private BluetoothServerSocket peer(UUID uuid) throws IOException {
        Object caller = program(Thread.currentThread());
        for (int waited = 0; ; waited += 10) {
            BluetoothServerSocket peer = null;
            boolean accepting = true;
            synchronized (this) {
                for (Map.Entry<BluetoothServerSocket, UUID> listener : listeners.entrySet()) {
                    if (listener.getValue().equals(uuid) && !(boolean) ReflectionHelpers.getField(shadowOf(listener.getKey()), "closed")) {
                        Object program = ((ServerSocket) Shadow.extract(listener.getKey())).program;
                        accepting &= program != null;
                        if (program != null && program != caller) peer = listener.getKey();
                    }
                }
            }
            if (accepting || waited >= 1000) return peer;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    /** The program a thread works for: the object it is an inner class of (javac's this$0), else itself. */
    private static Object program(Thread thread) {
        try {
            Field outer = thread.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return outer.get(thread);
        } catch (ReflectiveOperationException e) {
            return thread;
        }
    }

    /**
     * A paired device: its sockets reach the listening peer program, if there is one, otherwise
     * nothing (their connect fails).
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothServerSocket server = ((HostBluetooth) Shadow.extract(adapter)).peer(uuid);
            if (server == null) {
                BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
                ((Socket) Shadow.extract(socket)).unreachable = true;
                return socket;
            }
            // the connecting program as the accepting one sees it
            BluetoothDevice caller = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
            shadowOf(caller).setName("Host");
            BluetoothSocket accepted = shadowOf(server).deviceConnected(caller);
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(socket, "mDevice", device);
            shadowOf(socket).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
            shadowOf(accepted).setOutputStream(shadowOf(socket).getInputStreamFeeder());
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * A server socket notes the program that accepts on it.
     */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        private volatile Object program;

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            program = program(Thread.currentThread());
            return super.accept(timeout);
        }
    }

    /**
     * A socket wired to no program fails to connect. Closing a socket ends its own reads and,
     * through its output, the peer's.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private volatile boolean unreachable;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (unreachable) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
            getOutputStream().close();
        }
    }
}
