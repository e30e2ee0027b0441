/*
 * Stand-in for the Bluetooth radio, which the host lacks: an RFCOMM link between two programs
 * started in one host. A listening program's server socket is recorded by its service UUID; a
 * socket to a paired device (secure or not) reaches the program that began listening last (so the
 * program started first connects) and is wired both ways to the socket that program accepts; with
 * one program listening it reaches nothing, as Robolectric's own socket. Closing either end ends
 * the link for both, as a link that drops. Installed through src/test/resources/robolectric.properties (this shadow,
 * HostBluetooth$Device and HostBluetooth$Socket).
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
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
     * The open server socket for uuid recorded last, or null when fewer than two programs listen:
     * every program listens while unconnected, so a lone listener is the caller's own.
     */
    private synchronized BluetoothServerSocket peer(UUID uuid) {
        List<BluetoothServerSocket> open = new ArrayList<>();
        for (Map.Entry<BluetoothServerSocket, UUID> listener : listeners.entrySet()) {
            if (listener.getValue().equals(uuid) && !(boolean) ReflectionHelpers.getField(shadowOf(listener.getKey()), "closed")) {
                open.add(listener.getKey());
            }
        }
        return open.size() < 2 ? null : open.get(open.size() - 1);
    }

    /**
     * A paired device: its sockets reach the listening peer program, if there is one, otherwise
     * Robolectric's socket that reaches nothing.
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
                return super.createRfcommSocketToServiceRecord(uuid);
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
     * Closing a socket ends its own reads and, through its output, the peer's.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
            getOutputStream().close();
        }
    }
}
