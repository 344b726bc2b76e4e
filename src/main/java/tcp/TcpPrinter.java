/*
 * Sends raw bytes to a printer over a TCP socket. open connects with a 5-second timeout and keeps
 * the socket's output stream. write and flush pass bytes straight to that stream, and close closes
 * the socket. open must run before write, flush or close.
 */
package tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer that takes raw ESC/POS bytes on a TCP port (usually 9100).
 */
public class TcpPrinter {
    /**
     * Connect timeout in milliseconds, used by open.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final String ipAddress;
    private final int port;
    private Socket socket;
    private OutputStream output;

    public TcpPrinter(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public void open() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT);
        output = socket.getOutputStream();
    }

    public void write(byte[] data) throws IOException {
        output.write(data);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
