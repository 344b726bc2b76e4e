/*
 * Carries screen discovery and requests over the network. broadcastJson sends one UDP broadcast
 * and gathers the replies from other hosts into a single JSON array string. sendRequest opens a
 * TCP connection to one screen, reads its first message and then writes a request. Both log
 * failures and return a value instead of throwing: "[]" or a partial array, and an empty string.
 */
package app.screen;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.NetworkUtils;

public final class ScreenNetwork {

    /**
     * Finds the first dotted-quad in a reply, which is then compared with the local IP.
     */
    private static final Pattern IP_PATTERN = Pattern.compile("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");

    public static String broadcastJson(String localIp, int port, String androidScreenDetection) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The socket is bound to the same port it sends to, so replies to that port arrive on it;
        // the three-second timeout ends collection.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            socket.setBroadcast(true);
            socket.setSoTimeout(3000);

            byte[] sendData = androidScreenDetection.getBytes(StandardCharsets.US_ASCII);
            // The system property pdvdroid.broadcast.address (e.g. 127.0.0.1) takes the place of
            // the broadcast address, so that runs stay on one machine.
            InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("pdvdroid.broadcast.address", "255.255.255.255"));

            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, port);
            socket.send(sendPacket);

            Log.d("ScreenNetwork", "Broadcast sent to port " + port);

            byte[] receiveBuffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            boolean collect = false;
            // This device's own broadcast can arrive on this socket, so packets from its address
            // are dropped.
            String ip = NetworkUtils.getLocalIpAddress();

            try {
                while (true) {
                    socket.receive(packet);
                    InetAddress address = packet.getAddress();

                    if (address.getHostAddress().equals(ip)) {
                        continue;
                    }

                    if (packet.getData() != null) {
                        // Datagrams longer than the 1024-byte buffer are truncated, and NUL
                        // characters are stripped before the text is used.
                        String messageReceived = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).replace("\0", "");
                        if (!TextUtils.isEmpty(messageReceived)) {
                            Matcher matcher = IP_PATTERN.matcher(messageReceived);
                            if (matcher.find()) {
                                // Replies whose first IP equals localIp are also left out;
                                // accepted ones are joined with commas, so two replies a and b
                                // give [a,b].
                                if (!matcher.group().equals(localIp)) {
                                    if (collect) {
                                        sb.append(",");
                                    }
                                    sb.append(messageReceived);
                                    collect = true;
                                    Log.d("ScreenNetwork", "Received: " + messageReceived);
                                }
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // A receive timeout is the normal end of collection, not an error.
                socket.close();
            }
        } catch (Exception e) {
            Log.e("ScreenNetwork", "Error in sendJsonBroadcast", e);
        }

        sb.append("]");
        return sb.toString();
    }

    public static String sendRequest(String targetIp, String requestJson, int port) {
        if (TextUtils.isEmpty(targetIp)) {
            return "";
        }

        // The IPv6 loopback is swapped for the IPv4 one; other targets are used as given.
        String ip = "::1".equals(targetIp)
                ? "127.0.0.1"
                : targetIp;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            // Connecting and each read wait at most five seconds.
            socket.setSoTimeout(5000);

            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            byte[] buffer = new byte[1024*1024];
            // One read of up to 1 MiB: the response is whatever arrived in that read, decoded as
            // UTF-8, and a read timeout lands in the catch and gives an empty string.
            int bytesRead = inputStream.read(buffer);

            String response = "";
            if (bytesRead > 0)  {
                response = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
            }

            // The request is written only after that read completes.
            outputStream.write(requestJson.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();

            socket.close();
            return response;
        } catch (Exception e) {
            Log.e("ScreenNetwork", "Error in sendRequest", e);
            return "";
        }
    }
}
