/*
 * binds a server socket on the given port with a backlog of 200, and its constructor starts the
 * accept thread. Each accepted socket is attached to a connection borrowed from BufferPool; a
 * failed accept is printed and the loop goes on.
 */
package rallenex.config;

import java.net.ServerSocket;
import java.net.Socket;

public final class ConnectionListener extends Thread {
    private ServerSocket serverSocket;

    public ConnectionListener(int port) {
        try {
            this.serverSocket = new ServerSocket(port, 200);
            start();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                Socket socket = this.serverSocket.accept();
                BufferPool.borrowConnection().attach(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * throws any Throwable, checked or not, without declaring it, so a bind failure leaves the
     * constructor unchanged
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
