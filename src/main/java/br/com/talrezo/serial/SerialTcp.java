/*
 * Gives the same ISerialDevices contract over a TCP socket, with the host and port taken from
 * ConfigSerial. serialOpen closes any earlier socket and connects with a 10-second timeout.
 * serialRx and serialTx use the same polling reads, single writes and return codes as the
 * Bluetooth version, and serialListen only reports whether the socket is connected.
 */
package br.com.talrezo.serial;

import android.content.Context;
import android.util.Log;

import br.com.talrezo.logs.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SerialTcp implements ISerialDevices {
    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    private static final int TIMEOUT = 10000;
    private static final String TAG = "SerialTcp";
    private Socket socket = null;
    private Context context;

    public SerialTcp(Context context) {
        this.context = context;
    }

    @Override
    public int serialClose() {
        if (socket == null) {
            return 0;
        }

        try {
            socket.close();
            socket = null;
        } catch (IOException e) {
            Logs.PP_Log("Erro ao fechar socket TCP: " + e.getMessage());
            socket = null;
            return -82;
        }

        return 0;
    }

    @Override
    public int serialListen() {
        if (socket.isConnected()) {
            return 0;
        } else
            return -82;
    }

    @Override
    public int serialOpen() {
        ConfigSerial settings = new ConfigSerial(context);
        // Missing settings leave host as "" and port as 0, and the connect attempt then fails. A
        // non-numeric stored port makes Integer.parseInt throw NumberFormatException, which is not
        // caught here.
        String host = "";
        int port = 0;
        if (settings.getPinPadIpAddress() != null) {
            host = settings.getPinPadIpAddress();
        }

        if (settings.getPinPadPort() != null) {
            port = Integer.parseInt(settings.getPinPadPort());
        }

        SocketAddress socketAddress = null;

        try {
            socketAddress = new InetSocketAddress(host, port);
            // Closes any earlier connection before making the new socket, so reopening replaces
            // the old connection.
            serialClose();
            socket = new Socket();
            socket.connect(socketAddress, TIMEOUT);
            socket.setKeepAlive(true);

            // connect() either succeeds or throws, so after it returns the first branch is taken.
            // The -82 at the end covers the exception path.
            if (socket.isConnected()) {
                return 0;
            } else if (socket.isClosed()) {
                return -5;
            }


        } catch (IOException e1) {
            Log.d(TAG, "Erro serialOpen:", e1);
            e1.printStackTrace();
            try {
                socket.close();
            } catch (IOException e2) {
                Log.d(TAG, "Erro serialOpen close:", e2);
            }
        }

        return -82;
    }

    @Override
    public int serialRx(long timeout, int length, byte[] data) {
        if (timeout < 0 || length <= 0) {
            return -8;
        }

        if (socket == null || !socket.isConnected()) {
            return -82;
        }

        long expectedTime = System.currentTimeMillis() + timeout;

        DataInputStream dis;
        try {
            dis = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            Logs.PP_Log("ERRO em HW_iBlueToothRxBlk:" + e.getMessage());
            Log.d(TAG, "RX: Error", e);
            return -82;
        }

        // Wait till there is something to read
        int totalReads = 0;
        int d;
        boolean isFirstRead = true;

        do {
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
            }

            try {
                if (dis.available() <= 0) {
                    continue;
                }
            } catch (IOException e) {
                continue;
            }

            do {
                if (!isFirstRead) {
                    try {
                        if (dis.available() <= 0) {
                            return totalReads > 0 ? totalReads : -81;
                        }
                    } catch (IOException e1) {
                        Logs.PP_Log("ERRO em HW_iBlueToothRxBlk #2:" + e1.getMessage());
                        Log.d(TAG, "RX: Error #2", e1);
                        return -82;
                    }
                }

                isFirstRead = false;

                try {
                    d = dis.read(data, totalReads, length - totalReads);
                    totalReads += d;

                    // Reaching length ends the read at once. A shorter message returns at the next
                    // empty check in the inner loop.
                    if (totalReads >= length) {
                        return totalReads;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                } catch (IOException e1) {
                    Logs.PP_Log("Dispositivo desconectado ao receber: " + e1.getMessage());
                    Log.d(TAG, "RX: Error", e1);
                    return -82;
                }
            } while (true);
        } while (System.currentTimeMillis() <= expectedTime);

        return -81;
    }

    @Override
    public int serialTx(byte[] data, int length) {
        if (socket == null || !socket.isConnected()) {
            return -82;
        }

        DataOutputStream dos;

        try {
            dos = new DataOutputStream(socket.getOutputStream());
            dos.write(data, 0, length);

        } catch (IOException ex) {
            Log.d(TAG, "TX: Error", ex);
            Logs.PP_Log("Erro ao enviar dados pro pinpad: " + ex.getMessage());
            return -82;
        }

        return 0;

    }
}
