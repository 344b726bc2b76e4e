/*
 * Listens for UDP datagrams on port 8886 that carry JSON POSScreenDetection objects. Each one is
 * merged with the local device's POSScreenDetection, the merged object is sent back as JSON to the
 * server IP it holds, and it is then handed to the DetectionListener. listen binds with retries
 * and then blocks in a receive loop that wakes every ten seconds to check the running flag again.
 * sendResponse uses a new short-lived socket for each attempt, so the listening socket only
 * receives.
 */
package app.screen.net;

import br.com.torvelio.pdvdroid.screen.client.POSScreenDetection;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpBroadcaster {

    private DetectionListener listener = null;
    /**
     * Marked volatile so that a write from another thread is seen by the receive loop, which
     * checks the flag after each receive or timeout.
     */
    private volatile boolean running = false;
    private MessageLogger logger;

    private static final int PORT = 8886; // porta UDP única para broadcast

    private DatagramSocket socket = null;

    public UdpBroadcaster(MessageLogger msgLogger, DetectionListener detectionListener) {
        this.logger = msgLogger;
        this.listener = detectionListener;
    }

    private void sendResponse(POSScreenDetection android) {
        // With MAX_RETRIES at 2 the loop runs attempts 0, 1 and 2. Only failures on attempts 0 and
        // 1 are followed by the 200 ms pause, so a complete failure takes about 400 ms plus send
        // time.
        final int MAX_RETRIES = 2; // total 3 tentativas
        final long BASE_DELAY_MS = 200;
        String json = new Gson().toJson(android);
        logger.log("[UDP BROADCAST] Sending response: " + json);
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            DatagramSocket sendSocket = null;
            try {
                // A failed name lookup, a socket error or a send error all reach the catch below
                // and count as one failed attempt.
                InetAddress destIp = InetAddress.getByName(android.getServerIP());
                byte[] buf = json.getBytes();
                DatagramPacket packet = new DatagramPacket(buf, buf.length, destIp, PORT);
                sendSocket = new DatagramSocket();
                sendSocket.send(packet);
                logger.log("[UDP BROADCAST] Response sent to " + destIp.getHostAddress() + ":" + PORT);
                return; // sucesso — sai do método
            } catch (Exception e) {
                logger.log("[UDP BROADCAST] Send attempt " + (attempt + 1) + " failed: " + e.getMessage());
                if (attempt < MAX_RETRIES) {
                    try {
                        // An interrupt during this pause only shortens it, and the loop still
                        // makes the next attempt.
                        Thread.sleep(BASE_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // manter retry
                    }
                }
            } finally {
                // Closes each attempt's socket whether the send worked or failed, including after
                // the early return.
                if (sendSocket != null && !sendSocket.isClosed()) {
                    sendSocket.close();
                }
            }
        }
        logger.log("[UDP BROADCAST] Failed to send response after " + (MAX_RETRIES + 1) + " attempts");
    }


    public void listen(POSScreenDetection android) {
        running = true;
        try {
            socket = null;

            final int BIND_TRIES = 10;
            final long BIND_DELAY_MS = 1000;
            int tries = 0;
            // tries++ < BIND_TRIES compares before it increments, so at most 10 binds are tried,
            // and the log counts tries from 1.
            while (running && socket == null && tries++ < BIND_TRIES) {
                try {
                    // Creating the socket unbound lets SO_REUSEADDR be set before the bind to port
                    // 8886.
                    DatagramSocket s = new DatagramSocket(null);
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(PORT));
                    s.setBroadcast(true);
                    // The 10 s timeout makes receive return from time to time, so a cleared
                    // running flag ends the loop.
                    s.setSoTimeout(10000);
                    socket = s;
                } catch (SocketException se) {
                    logger.log("[UDP BROADCAST] Bind failed (try " + tries + "): " + se.getMessage());
                    try {
                        Thread.sleep(BIND_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // An interrupt while waiting to rebind ends listen, and the finally block
                        // still logs that the receiver stopped.
                        return;
                    }
                }
            }

            if (socket == null) {
                logger.log("[UDP BROADCAST] Failed to bind to port " + PORT);
                return;
            }

            logger.log("[UDP BROADCAST] Receiver started on port " + PORT);

            // Datagrams longer than 1024 bytes are cut to the buffer size. A new DatagramPacket on
            // each pass resets its length to the full buffer.
            byte[] buffer = new byte[1024];

            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);

                    String senderIp = packet.getAddress().getHostAddress();
                    // Drops datagrams from loopback or from this device's own IP, so only other
                    // hosts trigger a response.
                    if (senderIp.equals("::1") || senderIp.equals("127.0.0.1")) {
                        continue;
                    } else if (senderIp.equals(android.getAndroidIP())) {
                        continue;
                    }
                    logger.log("[UDP BROADCAST] Package received from " + packet.getAddress().getHostAddress());

                    // Decodes only the received length, using the platform default charset, and
                    // removes NUL characters before parsing.
                    String json = new String(packet.getData(), 0, packet.getLength()).replace("\0", "");

                    logger.log("[UDP BROADCAST] Received: " + json);

                    POSScreenDetection data = null;
                    try {
                        data = new Gson().fromJson(json, POSScreenDetection.class);
                    } catch (Exception e) {
                        logger.log("[UDP BROADCAST] Error parsing JSON: " + e.getMessage());
                        continue;
                    }

                    if (data == null) {
                        logger.log("[UDP BROADCAST] Parsed object is null, skipping");
                        continue;
                    }

                    logger.log("[UDP BROADCAST] Parsed: IP=" + data.getServerIP() + " Mac=" + data.getServerMACAddress());

                    // The reply is sent before the listener is called, so the listener fires only
                    // after sendResponse has finished or given up.
                    POSScreenDetection response = POSScreenDetection.addServerDataToPOSScreenData(android, data);

                    sendResponse(response);

                    if (listener != null) {
                        listener.onDetection(response);
                    }

                } catch (java.net.SocketTimeoutException ste) {
                    // timeout — segue loop
                } catch (java.io.IOException e) {
                    // Errors are logged and followed by a 1 s pause only while running is still
                    // set, so errors after it is cleared are silent.
                    if (running) {
                        logger.log("[UDP BROADCAST] Error during receive: " + e.getMessage());
                        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                    }
                }
            }
        } finally {
            if (socket != null && !socket.isClosed()) socket.close();
            logger.log("[UDP BROADCAST] Receiver stopped");
        }
    }

    public interface DetectionListener {
        void onDetection(POSScreenDetection response);
    }
}
