// Stand-in for one of the provider's VPN servers: a TCP and a UDP listener on its own loopback
// address. A TCP connect or a UDP datagram (echoed back) answers pings; on TCP the line
// "AUTH <session> <password>" is answered "OK" (the tunnel lasts until the client closes) or
// "ERR <code>" by Backend.auth.
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class VpnNode {
    final String host;
    final String location;
    final String area;
    final boolean vip;
    final int priority;
    private final Backend backend;
    private final ServerSocket tcp = new ServerSocket();
    private final DatagramSocket udp;

    VpnNode(Backend backend, String host, String location, String area, boolean vip, int priority) throws IOException {
        this.backend = backend;
        this.host = host;
        this.location = location;
        this.area = area;
        this.vip = vip;
        this.priority = priority;
        tcp.bind(new InetSocketAddress(host, 0));
        udp = new DatagramSocket(new InetSocketAddress(host, 0));
        daemon(this::acceptLoop);
        daemon(this::echoLoop);
    }

    int tcpPort() {
        return tcp.getLocalPort();
    }

    int udpPort() {
        return udp.getLocalPort();
    }

    void close() {
        Backend.closeQuietly(tcp);
        udp.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon(() -> serve(s));
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) {
                return; // a ping: connect and close
            }
            int code = backend.auth(this, line, s);
            OutputStream out = s.getOutputStream();
            out.write((code == 0 ? "OK\n" : "ERR " + code + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The tunnel stays up until the client (or the backend, out of minutes) closes it.
            while (code == 0 && in.read() >= 0) {
            }
        } catch (IOException ignored) {
        } finally {
            backend.endTunnel(s);
            Backend.closeQuietly(s);
        }
    }

    private void echoLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }
}
