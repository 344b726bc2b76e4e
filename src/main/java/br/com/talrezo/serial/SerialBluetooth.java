/*
 * Talks to the pinpad over Bluetooth RFCOMM sockets. It can act as a client that connects to the
 * address saved in ConfigSerial (serialOpen), or as a server that accepts a connection on a
 * background thread (serialListen). Both paths set mBluetoothSocket, which serialRx, serialTx and
 * serialClose then use, so a socket made by either path serves the same calls. Static helpers
 * switch the adapter on, list bonded devices and run a discovery whose receiver only logs. Results
 * are integer codes, 0 on success and negative on failure.
 */
package br.com.talrezo.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import br.com.talrezo.logs.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class SerialBluetooth implements ISerialDevices {
    private static final String LOG_TAG = "[Bluetooth]";
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket = null;
    private BluetoothServerSocket mBluetoothServerSocket = null;
    private Thread listenThread = null;
    /**
     * Set when findDevices cancels a discovery already in progress. The DISCOVERY_FINISHED event
     * from that cancelled run must not unregister the receiver needed for the new run.
     */
    private static boolean discoveryRestarting = false;
    private Context context;

    public SerialBluetooth(Context context) {
        this.context = context;
    }

    /**
     * Registers the receiver before starting discovery so that the start and found events are
     * caught. The receiver is static, and it unregisters itself on the matching finished event.
     */
    public static void findDevices(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        context.registerReceiver(broadcastReceiver, filter);

        if (mBluetoothAdapter.isDiscovering()) {
            // cancelDiscovery() returns true when the cancel succeeds, and that result becomes the
            // flag the receiver checks.
            discoveryRestarting = mBluetoothAdapter.cancelDiscovery();
        }

        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Copies the adapter's bonded set into a new list; the list is empty when nothing is paired.
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> result = new ArrayList<>();

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                result.add(device);
                Log.d(LOG_TAG, "Paired device " + device.getName());
            }
        }

        return result;
    }

    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_STARTED) == 0) {
                Log.d(LOG_TAG, "Iniciada busca.");
            } else if (action.compareTo(BluetoothDevice.ACTION_FOUND) == 0) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(LOG_TAG, "Found device " + device.getName());
            } else if (action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0) {
                Log.d(LOG_TAG, "Terminada busca.");
                // The first finished event after a restart belongs to the cancelled run. It only
                // clears the flag, so the restarted run's finished event is the one that
                // unregisters the receiver.
                if (discoveryRestarting) {
                    discoveryRestarting = false;
                } else {
                    context.unregisterReceiver(this);
                }
            }
        }
    };

    /**
     * Expects mBluetoothSocket to be set. Discovery is cancelled before connecting, because an
     * ongoing discovery slows down Bluetooth connections. On a failed connect the socket is closed
     * and false is returned.
     */
    private boolean realizaConexao() {
        byte[] buffer;

        if (mBluetoothSocket.isConnected()) {
            return true;
        }

        mBluetoothAdapter.cancelDiscovery();

        try {
            mBluetoothSocket.connect();
            Logs.PP_Log("CONEXAO BLUETOOTH OK!!");
        } catch (Exception e) {
            Logs.PP_Log("Erro ao conectar pinpad: " + e.getMessage());
            try {
                mBluetoothSocket.close();
            } catch (IOException e2) {
            }
            return false;
        }
        buffer = new byte[1000];

        // Drain whatever the pinpad sends right after connecting
        do {
            // The bytes read here are thrown away. The loop stops at the first read that returns
            // zero or less, or when the sleep is interrupted.
            int r = serialRx(30, buffer.length, buffer);

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                break;
            }

            if (r <= 0) {
                break;
            }
        } while (true);
        return true;
    }

    /**
     * accept() blocks until a client connects. The server socket is then closed, so each server
     * socket yields one connection. If accept throws, the field keeps its earlier value, and -82
     * is returned only when that value is null.
     */
    private int receiveConnections() {

        try {
            mBluetoothSocket = mBluetoothServerSocket.accept();
            mBluetoothServerSocket.close();
        } catch (IOException e) {
        }

        if (mBluetoothSocket == null) {
            return -82;
        }

        return 0;
    }

    /**
     * The field is cleared even when close() throws. Discovery is cancelled only after a close
     * that succeeds.
     */
    @Override
    public int serialClose() {

        if (mBluetoothSocket == null) {
            return 0;
        }

        try {
            mBluetoothSocket.close();
            mBluetoothSocket = null;
        } catch (IOException e) {
            mBluetoothSocket = null;
            Logs.PP_Log("Erro ao fechar socket bluetooth: " + e.getMessage());
            return -82;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        return 0;
    }

    /**
     * Returns 0 without starting a second thread when a socket is already connected or an earlier
     * listen thread is still alive. The thread it starts loops forever.
     */
    @Override
    public int serialListen() {

        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            return 0;
        }

        if (listenThread != null && listenThread.isAlive()) {
            return 0;
        }

        final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            return -9;
        }

        mBluetoothAdapter.cancelDiscovery();

        // Using RFCOMM default's UUID
        class MyRunnable implements Runnable {
            @Override
            public void run() {
                // Each pass creates a server socket, retrying every second if that fails. After a
                // connection is accepted, it checks once a second until the socket disconnects,
                // and then listens again.
                for (; ; ) {
                    try {
                        mBluetoothServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("RFCOMM", MY_UUID);
                    } catch (IOException e) {
                        Logs.PP_Log("Nao foi possivel criar Bluetooth ServerSocket: " + e.getMessage());
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                        }
                        continue;
                    }
                    if (receiveConnections() == 0) {
                        while (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }

        Thread thread = new Thread(new MyRunnable());
        listenThread = thread;
        thread.start();

        return 0;
    }

    /**
     * Reads the address from ConfigSerial on every call. It returns -5 for a missing address, -1
     * when a socket is already connected and -9 when the device has no adapter.
     */
    @Override
    public int serialOpen() {
        ConfigSerial settings = new ConfigSerial(context);
        String address = settings.getPinAddress();

        if (address == null || address.isEmpty()) {
            Logs.PP_Log("HW_iBlueToothOpen - XPLG_CONFIGERR");
            return -5;
        }

        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            Logs.PP_Log("HW_iBlueToothOpen - XPLG_ALREADYOPEN");
            return -1;
        }

        BluetoothDevice device;

        final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Logs.PP_Log("Bluetooth nao disponivel pare o equipamento");
            return -9;
        }

        try {
            // getRemoteDevice() throws IllegalArgumentException for a malformed address, which is
            // reported here as a configuration error.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Logs.PP_Log("Erro de configuracao bluetooth: " + e.getMessage());
            return -5;
        }

        try {
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            Logs.PP_Log("Erro ao criar socket bluetooth: " + e.getMessage());
            return -82;
        }

        try {
            // Waits 100 ms between creating the socket and connecting. An interrupt is only
            // logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return realizaConexao() ? 0 : -82;
    }

    /**
     * Returns as soon as bytes stop arriving, not only when length bytes have been read. The
     * timeout limits only the wait for the first byte; once reading starts, the inner loop ends by
     * returning. For example, with length 100, if 40 bytes arrive and then 20 more before the next
     * check, the call returns 60. It returns -8 for a negative timeout or a length of 0 or less,
     * and -81 when nothing arrives before the deadline.
     */
    @Override
    public int serialRx(long timeout, int length, byte[] data) {
        String TAG = "POSPlugBT";
        if (timeout < 0 || length <= 0) {
            return -8;
        }

        if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
            Logs.PP_Log("Dispositivo desconectado ao receber");
            Log.d(TAG, "mBluetoothSocket == null || !mBluetoothSocket.isConnected()");
            return -82;
        }

        // The deadline is checked only at the end of each outer pass, after a 30 ms sleep. A
        // timeout of 0 therefore still gets one pass, and the wait can run a little past the
        // timeout.
        long expectedTime = System.currentTimeMillis() + timeout;

        DataInputStream dis;
        try {
            dis = new DataInputStream(mBluetoothSocket.getInputStream());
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
                // The first inner pass skips this check because the outer loop has just seen data
                // available. Later passes end the read once the stream has nothing more after the
                // 50 ms pause.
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
                    // Reads at offset totalReads and never asks for more than the space left up to
                    // length.
                    d = dis.read(data, totalReads, length - totalReads);
                    totalReads += d;

                    if (totalReads >= length) {
                        return totalReads;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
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
        String TAG = "POSPlugBT";
        if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
            Logs.PP_Log("Dispositivo desconectado ao enviar");
            Log.d(TAG, "mBluetoothSocket == null || !mBluetoothSocket.isConnected()");
            return -82;
        }

        DataOutputStream dos;

        try {
            dos = new DataOutputStream(mBluetoothSocket.getOutputStream());
            dos.write(data, 0, length);
        } catch (IOException ex) {
            Log.d(TAG, "TX: Error", ex);
            Logs.PP_Log("Erro ao enviar dados pro pinpad: " + ex.getMessage());
            return -82;
        }

        return 0;
    }
}
