package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a network ESC/POS printer: a TCP server on 127.0.0.1 (a free port) that keeps the
 * bytes of each connection as one print job.
 */
public class TcpPrinterSink implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    public TcpPrinterSink() throws IOException {
        Thread thread = new Thread(this::serve, "TcpPrinterSink");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The next job received, or null when none comes in time.
     */
    public byte[] takeJob(long timeoutMillis) throws InterruptedException {
        return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream input = socket.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                input.transferTo(job);
                jobs.add(job.toByteArray());
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
