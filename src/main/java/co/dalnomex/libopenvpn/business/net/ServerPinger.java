package co.dalnomex.libopenvpn.business.net;

import co.dalnomex.libopenvpn.business.model.Port;
import co.dalnomex.libopenvpn.business.model.VpnServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Measures every port of a batch of servers in parallel: a TCP port by its connect time, a UDP
 * port by the time until the server answers a probe. Each port gets TRIES attempts; its delay is
 * set from the success rate and the mean time. Dead ports are dropped, and a server's delay is
 * that of its best port, or -1 when none is left. The whole batch is bounded by TIME_LIMIT.
 */
public class ServerPinger {
    private static final int TRIES = 3;
    private static final int TIMEOUT = 1000;
    private static final int TIME_LIMIT = 6000;

    private List<VpnServer> servers = new ArrayList<>();

    public void setServers(List<VpnServer> servers) {
        this.servers = servers;
    }

    public void ping() {
        List<Callable<Void>> tasks = new ArrayList<>();
        for (VpnServer server : servers) {
            for (final Port port : server.getTotalPorts()) {
                // A port not measured before the time limit counts as dead, whatever it had before.
                port.setDelay(0, 0);
                tasks.add(new Callable<Void>() {
                    @Override
                    public Void call() {
                        measure(port);
                        return null;
                    }
                });
            }
        }
        if (!tasks.isEmpty()) {
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(tasks.size(), 16));
            try {
                pool.invokeAll(tasks, TIME_LIMIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pool.shutdownNow();
            }
            try {
                // A probe under way when the limit hits ends within its own timeout.
                pool.awaitTermination(TIMEOUT * 2, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (VpnServer server : servers) {
            server.removeInvalidPorts();
            List<Port> ports = server.getTotalPorts();
            Collections.sort(ports, new Comparator<Port>() {
                @Override
                public int compare(Port lhs, Port rhs) {
                    return Long.compare(lhs.delay, rhs.delay);
                }
            });
            server.delay = ports.isEmpty() ? -1 : (int) ports.get(0).delay;
        }
    }

    private static void measure(Port port) {
        int success = 0;
        long total = 0;
        for (int i = 0; i < TRIES && !Thread.currentThread().isInterrupted(); i++) {
            long start = System.nanoTime();
            if ("udp".equalsIgnoreCase(port.proto) ? probeUdp(port) : probeTcp(port)) {
                success++;
                total += System.nanoTime() - start;
            }
        }
        // Loopback answers within a millisecond: count at least 1 ms so the delay stays positive.
        long avg = success > 0 ? Math.max(1, total / success / 1000000) : 0;
        if (!Thread.currentThread().isInterrupted()) {
            port.setDelay(success * 100 / TRIES, avg);
        }
    }

    private static boolean probeTcp(Port port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(port.host, port.port), TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean probeUdp(Port port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
            // Connected, so a closed port fails at once instead of waiting for the timeout.
            socket.connect(new InetSocketAddress(port.host, port.port));
            byte[] probe = "ping".getBytes("UTF-8");
            socket.send(new DatagramPacket(probe, probe.length));
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.receive(answer);
            return answer.getLength() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
