/*
 * Stand-in for Android's LocalServerSocket under Robolectric: listens on the Unix-domain channel that
 * ShadowLocalSocket bound for the descriptor, and accepts connections as LocalSockets over it.
 */
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        synchronized (ShadowLocalSocket.BOUND) {
            // Only descriptors handed out by ShadowLocalSocket.bind work here; null or any other
            // descriptor gives an IOException, whereas Android's constructor takes any descriptor
            // already created and bound.
            server = fd != null ? ShadowLocalSocket.BOUND.get(fd) : null;
        }
        if (server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        return ShadowLocalSocket.wrap(server.accept());
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
        synchronized (ShadowLocalSocket.BOUND) {
            java.io.File link = ShadowLocalSocket.LINKS.remove(server);
            if (link != null) {
                link.delete();
            }
        }
    }
}
