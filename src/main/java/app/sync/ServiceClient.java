/*
 * Sends a command string to a peer and collects a one-line text reply. The constructor resolves a
 * host from a MAC address and, unless it is the loopback address, opens a socket to that host on
 * PosConstants.DEFAULT_PORT. sendTcpRequest writes the framed command, waits for one line, and
 * closes the socket. When there is no reply, or any exception, it falls back to sendServiceIntent,
 * which broadcasts the command locally and polls for a broadcast answer. Callers read the result
 * with getResponse after sendTcpRequest returns, and disconnect releases the receiver and the
 * socket.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ServiceClient {

    private Context context;
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private String host;
    private String command;
    /**
     * Written by the broadcast receiver and read by the polling loop; volatile keeps that write
     * visible to the polling thread.
     */
    private volatile String response;
    private int timeout;

    /**
     * The connect attempt waits at most 5 seconds. On failure the streams and socket are released,
     * and a later sendTcpRequest then fails on the socket path and uses the broadcast path
     * instead.
     */
    public ServiceClient(Context ctx, String mac, String command, int timeout) {
        this.context = ctx;
        this.host = NetworkUtils.findIpByMac(ctx, mac);
        this.command = command;
        this.response = null;
        this.timeout = timeout;

        if (!this.host.equals("127.0.0.1")) {
            try {

                // Cria um socket de conexão com o host local
                InetSocketAddress endereco = new InetSocketAddress(host, PosConstants.DEFAULT_PORT);

                // Cria um socket para fazer ação de conexão
                this.socket = new Socket();
                this.socket.connect(endereco, 5000); //5 segundos para conectar

                // Cria Objetos de sincronização
                this.writer = new PrintWriter(socket.getOutputStream());
                this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            } catch (Exception ex) {
                ex.printStackTrace();
                closeSocket();
            }
        }
    }

    /**
     * Each step checks for null first, so this also runs when the constructor never opened a
     * socket.
     */
    private void closeSocket() {

        try {

            if (this.reader != null) {
                this.reader.close();
            }
            this.reader = null;

            if (this.writer != null) {
                this.writer.close();
            }

            if (this.socket != null) {
                this.socket.close();
            }
            this.socket = null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The receiver is registered before the broadcast so that it is listening when the answer
     * arrives. The loop then sleeps in 100 ms steps until a reply comes or the deadline passes: a
     * 3000 ms timeout allows about 30 checks, and at least one sleep always happens. No reply, or
     * an error, leaves an empty string, so getResponse never returns null after this runs.
     */
    private void sendServiceIntent() {

        try {

            LogFiles.writeLog(context, "HardwareServiceClient", String.format("Sending service intent with %d characters.", this.command != null ? this.command.length() : 0));

            Intent intent = new Intent("SERVICE_COMMAND");
            intent.putExtra("COMMAND", this.command);

            LocalBroadcastManager
                    .getInstance(context)
                    .registerReceiver(responseReceiver, new IntentFilter("SERVICE_RESPONSE"));

            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(intent);

            long endTime = System.currentTimeMillis() + timeout;

            do {
                Thread.sleep(100);
            } while (this.response == null && System.currentTimeMillis() < endTime);

            this.response = (this.response == null) ? "" : this.response;

            if (this.response.isEmpty()) {
                LogFiles.writeLog(context, "HardwareServiceClient", "No response from service intent.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            this.response = "";
            LogFiles.writeLog(context, "HardwareServiceClient", "Error on service intent.");

        } finally {
            // Runs on every exit path, so the receiver is removed after errors too.
            unregisterReceiver();
        }
    }

    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String command = intent.getStringExtra("COMMAND");

            // A reply is accepted when its COMMAND extra equals this client's command, or when
            // either side has none, so a reply carrying a different command is ignored.
            if (command == null || ServiceClient.this.command == null || command.equals(ServiceClient.this.command)) {
                ServiceClient.this.response = intent.getStringExtra("RESPONSE");
            }
        }
    };

    private void unregisterReceiver() {

        try {

            if (responseReceiver != null) {
                LocalBroadcastManager
                        .getInstance(context)
                        .unregisterReceiver(responseReceiver);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void disconnect() {
        LogFiles.writeLog(context, "HardwareServiceClient", "Disconnect.");
        unregisterReceiver();
        closeSocket();
    }

    public String getResponse() {
        return this.response;
    }

    /**
     * Sends ANDROID_START|command|ANDROID_END as one line, so PING becomes
     * ANDROID_START|PING|ANDROID_END, then reads a single reply line.
     */
    public void sendTcpRequest() {

        if (!this.host.equals("127.0.0.1")) {

            LogFiles.writeLog(context, "HardwareServiceClient", String.format("Sending TCP request to %s with %d characters.", this.host, this.command != null ? this.command.length() : 0));

            try {

                // Cria o STX
                String STX = "ANDROID_START";
                String ETX = "ANDROID_END";
                String SEPARADOR = "|";

                String buffer = STX + SEPARADOR + command + SEPARADOR + ETX;

                // Envia Comando e Dados
                this.writer.println(buffer);
                this.writer.flush();

                // Controle de tempo
                long endTime = System.currentTimeMillis() + this.timeout;

                // Define o valor para a leitura do TCP/IP
                if (System.currentTimeMillis() < endTime) {
                    this.socket.setSoTimeout(this.timeout);
                    buffer = this.reader.readLine();
                    if (buffer != null) {
                        this.response = buffer;
                    }
                }

                // Fecha o socket
                closeSocket();

                LogFiles.writeLog(context, "HardwareServiceClient", "No response from TCP request. Sending service intent.");

                // A null reply, whether the peer closed the stream or the read was skipped,
                // triggers the broadcast fallback.
                if (this.response == null) {
                    sendServiceIntent();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LogFiles.writeLog(context, "HardwareServiceClient", "Error on TCP request. Sending service intent.");
                closeSocket();
                sendServiceIntent();
            }

        } else {

            // The loopback address means no socket was opened, so only the broadcast path is
            // tried.
            sendServiceIntent();
        }
    }
}
