// Stand-in for the ICE signalling and relay (TURN) servers that libjuice peers meet at, which
// can't be had here. Juice finds it through pref juiceServer ("host:port", default localhost:3478).
package com.evdator.videoAssist.relay;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs ids on this machine and carries their traffic both ways. A sender sends
 * "REGISTER id" and waits. A receiver sends "CONNECT remoteId ownId": the relay tells the
 * registered sender "PEER ownId", and once it answers "READY" tells the receiver "OK" and joins the
 * two sockets. An id nobody has registered gets "ERROR remoteId not found".
 */
public class JuiceRelay {
    private final ServerSocket server;
    private final Map<String, Socket> registered = new ConcurrentHashMap<>();

    /**
     * Listens on the loopback port (0 picks a free one) until close().
     */
    public JuiceRelay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> handle(s), "JuiceRelay").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "JuiceRelay");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        for (Socket s : registered.values()) s.close();
    }

    private void handle(Socket s) {
        try {
            String[] words = readLine(s.getInputStream()).split(" ");
            if (words[0].equals("REGISTER")) {
                Socket old = registered.put(words[1], s);
                if (old != null) old.close();
                return;
            }
            Socket sender = registered.remove(words[1]);
            if (sender != null) {
                sender.getOutputStream().write(("PEER " + words[2] + "\n").getBytes());
                // A sender that has gone away answers nothing.
                if ("READY".equals(readLine(sender.getInputStream()))) {
                    s.getOutputStream().write("OK\n".getBytes());
                    new Thread(() -> pipe(sender, s), "JuiceRelay").start();
                    pipe(s, sender);
                    return;
                }
                sender.close();
            }
            s.getOutputStream().write(("ERROR " + words[1] + " not found\n").getBytes());
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignore) {}
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either end closed
        }
        try { from.close(); to.close(); } catch (IOException ignore) {}
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            line.append((char) c);
        }
        return line.toString();
    }
}
