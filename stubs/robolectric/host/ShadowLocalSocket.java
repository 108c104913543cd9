/*
 * Stand-in for Android's local sockets under Robolectric: a LocalSocket carried by the JDK's
 * Unix-domain SocketChannel (JDK 16+, reached by reflection since the sources are built for Java 8).
 * Only filesystem addresses (long ones through a short symlink, see address). bind() removes a stale socket file first, as Android's does; descriptors
 * are not passed (getAncillaryFileDescriptors gives none, setFileDescriptorsForSend is ignored).
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Bound server channels by the descriptor that getFileDescriptor handed out. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new WeakHashMap<>();
    static final Map<ServerSocketChannel, File> LINKS = new WeakHashMap<>();

    private ServerSocketChannel server;
    private FileDescriptor fd;
    private SocketChannel channel;

    /**
     * A Unix socket path holds at most 107 bytes, and Robolectric's data dirs are deep: a longer path
     * is reached through a short symlink to its directory, /tmp/lsock-HASH (the openvpn stand-in does
     * the same). It goes when the server socket closes.
     */
    static File link(String path) throws IOException {
        if (path.length() <= 100) {
            return null;
        }
        File file = new File(path);
        File link = new File("/tmp/lsock-" + Integer.toHexString(file.getParent().hashCode()));
        if (!link.exists()) {
            Files.createSymbolicLink(link.toPath(), file.getParentFile().toPath());
        }
        return link;
    }

    public static SocketAddress address(String path) throws IOException {
        File link = link(path);
        if (link != null) {
            path = link + "/" + new File(path).getName();
        }
        try {
            return (SocketAddress) Class.forName("java.net.UnixDomainSocketAddress").getMethod("of", String.class).invoke(null, path);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    public static Object open(Class<?> channelClass) throws IOException {
        try {
            return channelClass.getMethod("open", ProtocolFamily.class).invoke(null, StandardProtocolFamily.valueOf("UNIX"));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static LocalSocket wrap(SocketChannel channel) {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel;
        return socket;
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        new File(bindpoint.getName()).delete();
        ServerSocketChannel channel = (ServerSocketChannel) open(ServerSocketChannel.class);
        try {
            channel.bind(address(bindpoint.getName()));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        server = channel;
        fd = new FileDescriptor();
        synchronized (BOUND) {
            BOUND.put(fd, channel);
            LINKS.put(channel, link(bindpoint.getName()));
        }
    }

    @Implementation
    protected boolean isBound() {
        return server != null || channel != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
