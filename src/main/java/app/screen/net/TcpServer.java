/*
 * Runs a blocking TCP server on port 8887 that serves one client at a time. For each accepted
 * connection it writes a greeting line, then reads text lines and passes each non-null line to the
 * MessageListener until the client closes the connection. start does not return while accept keeps
 * succeeding, so callers run it on a background thread. The reader, writer and message fields hold
 * the current connection's state and are replaced for every client.
 */
package app.screen.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer {
    private MessageListener listener = null;
    private String message;
    private boolean running = false;
    private PrintWriter writer;
    private BufferedReader reader;
    private MessageLogger logger;

    public TcpServer(MessageLogger msgLogger, MessageListener messageListener) {
        this.logger = msgLogger;
        this.listener = messageListener;
    }

    public void start() {
        this.running = true;
        try {
            this.logger.log("[TCP] Connecting...");
            ServerSocket serverSocket = new ServerSocket();
            // SO_REUSEADDR only takes effect when it is set before bind, which is why the socket
            // is created unbound.
            serverSocket.setReuseAddress(true);
            this.logger.log("[TCP] Binding to server socket port 8887");
            serverSocket.bind(new InetSocketAddress(8887));
            this.logger.log("[TCP] Binded to server socket port 8887");
            try {
                while(true) {
                    this.logger.log("[TCP] Waiting for socket...");
                    Socket serverCLient = serverSocket.accept();
                    try {
                    this.logger.log("[TCP] Connection done");
                    // Autoflush is on, so println sends the greeting at once instead of leaving it
                    // in the buffer.
                    this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(serverCLient.getOutputStream())), true);
                    this.writer.println("[TCP] Trial from Android");
                    this.logger.log("[TCP] Reading buffer...");
                    this.reader = new BufferedReader(new InputStreamReader(serverCLient.getInputStream()));
                    while(this.running) {
                        this.logger.log("[TCP] Reading message from server...");
                        this.message = this.reader.readLine();
                        this.logger.log("[TCP] Message received");
                        this.logger.log("[TCP] Server message: " + this.message);
                        this.logger.log("[TCP] Message listener: " + this.listener);
                        if (this.message != null && this.listener != null) {
                            this.logger.log("[TCP] messageReceived being called");
                            this.listener.onMessage(this.message);
                        }
                        // readLine returns null once the client has closed the connection
                        if (this.message == null) {
                            this.running = false;
                            serverCLient.close();
                            this.logger.log("[TCP] Socket is now closed");
                        }
                    }
                    } catch (IOException e) {
                        // An I/O failure on one client closes only that client, and the outer loop
                        // goes on to accept the next one.
                        this.logger.log("[TCP] Error " + e.getMessage());
                        serverCLient.close();
                    }
                    // Turns the read loop back on, because the end-of-stream branch turned it off,
                    // before the next client is accepted.
                    this.running = true;
                }
            } catch (Exception e) {
                // Reached when accept fails or when a non-I/O exception, such as one thrown by the
                // listener, escapes the client handling. The finally block then closes the server
                // socket and start returns.
                this.logger.log("[TCP] Error " + e.getMessage());
            } finally {
                serverSocket.close();
            }
        } catch (Exception e2) {
            // Catches failures to create or bind the server socket, and any error from closing it.
            this.logger.log("[TCP] Error " + e2.getMessage());
        }
    }

    public interface MessageListener {
        void onMessage(String message);
    }
}
