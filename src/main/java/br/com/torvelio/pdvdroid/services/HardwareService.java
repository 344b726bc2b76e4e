/*
 * Runs as a started Android service that connects the point-of-sale app to printers, a scale,
 * pinpads and networked customer screens. Commands arrive as pipe-separated text, either one per
 * line over a TCP socket or as local broadcasts, and both routes end in handleCommand, which
 * switches on the first field and returns a text reply. Printing is decoupled: PrintThread polls
 * the printer, products and remote folders every 500 ms and sends each file to the printer
 * described by shared fields. USB work waits for permission receivers, and onStartCommand must run
 * first because it creates the managers later commands use.
 */
package br.com.torvelio.pdvdroid.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import br.com.torvelio.pdvdroid.screen.client.POSScreenDetection;

import app.nfe.NfeManager;
import app.printing.BitmapFiles;
import app.printing.EscPosRaster;
import app.screen.ScreenDevice;
import app.screen.ScreenManager;
import app.screen.ScreenNetwork;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import shared.SharedPrinter;
import tcp.TcpPrinter;
import usb.UsbConnection;
import usb.UsbConnectionFactory;
import thermal.ThermalPrinter;

import pinpad.PinpadBluetoothService;
import pinpad.PinpadCommands;
import pinpad.PinpadDevice;
import pinpad.PinpadFinder;

import printer.BluetoothPrinterService;
import printer.PrinterFinder;
import printer.PrinterInfo;

import scale.ScaleManager;

import app.sync.AppUtils;
import app.sync.LogFiles;
import app.sync.NetworkUtils;
import app.sync.PosConstants;
import app.sync.PosConstants.AcquirerType;
import app.sync.PosConstants.ConnectionType;
import app.sync.PosConstants.DeviceFilter;
import app.sync.PosConstants.ServerMode;
import app.sync.PosConstants.SharedConnectionType;
import app.sync.PosSession;
import app.sync.ReceiptData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every command handler and the print thread read and write these instance fields directly, so a
 * setting stored by one command applies to each later job or command that reads it.
 */
public class HardwareService extends Service {
    /**
     * Created on first use by scanDevices or setRemotePrinter and then reused by both, so it keeps
     * the Bluetooth manager it was first given.
     */
    private PrinterFinder printerDiscovery;
    /**
     * Entries have the form name=connectionType; scanDevices replaces the whole list on each
     * printer scan, and command 101 joins the entries, each followed by a pipe.
     */
    private ArrayList<String> printerList = new ArrayList<>();
    /**
     * Main printer name, set by command 1040 and used by the print thread for the printer folder
     * and by the main printer's USB permission receiver to find its connection.
     */
    private String printerName;
    /**
     * A SharedConnectionType code chosen by command 1040; until then it keeps the default 0.
     */
    private int printerType;
    private String printerIpAddress;
    /**
     * TCP port for the main printer; 9100 stays in effect unless command 1040 sends a non-empty
     * port field.
     */
    private int printerPort = 9100;
    /**
     * Set by command 1040 only when the type is SHARED, and then passed to SharedPrinter along
     * with the name.
     */
    private String printerMacAddress;
    /**
     * Reused across starts; onStartCommand creates it once and disconnects it, and
     * connectBluetoothPrinter drives its connection for every Bluetooth job.
     */
    private BluetoothPrinterService bluetoothPrinterManager;
    /**
     * Cleared when a Bluetooth send cannot connect.
     */
    private boolean bluetoothReady = false;
    /**
     * Rewritten from every product file name before that file prints, so the product USB
     * permission request and receiver look up the printer of the most recent product job.
     */
    private String productPrinterName;
    /**
     * Filled from ScaleManager.listPorts during a serial scan and returned by command 401.
     */
    private ArrayList<String> serialPortList = new ArrayList<>();
    private String scaleName;
    /**
     * Entries are name=type, with =address added for Bluetooth pinpads; rebuilt by each pinpad
     * scan.
     */
    private ArrayList<String> pinpadList = new ArrayList<>();
    /**
     * Printer for files in the remote folder; setRemotePrinter empties it before searching, so an
     * unknown name leaves remote jobs with an empty name.
     */
    private String remotePrinterName;
    /**
     * Connection type code matching remotePrinterName, reset to 0 together with it.
     */
    private int remotePrinterType;
    /**
     * IP address of the customer screen chosen by command 1202 or 1203; an empty string means no
     * screen is selected and command 1204 sends nothing.
     */
    private String posScreenAddress;
    /**
     * Result of the last screen discovery, replaced as a whole; findPosScreenAddress and command
     * 1203 search it by MAC address.
     */
    private ArrayList<ScreenDevice> posScreenDevices = new ArrayList<>();
    /**
     * Set by command 502 only for the one acquirer type that code checks, then used to find the
     * USB device or select the Bluetooth pinpad.
     */
    private String pinpadName;
    /**
     * Created by the first pinpad scan that finds pinpadManager in place, then reused.
     */
    private PinpadFinder pinpadDiscovery;
    /**
     * True once the pinpad's USB permission is known to be held, either found at request time or
     * reported by pinpadPermissionReceiver.
     */
    private boolean pinpadPermissionGranted = false;

    /**
     * Created once in onStartCommand; its discovery receiver is unregistered in onDestroy.
     */
    private PinpadBluetoothService pinpadManager;
    /**
     * Replaced on every onStartCommand, so commands 402 to 404 and the scale permission receiver
     * work with the instance from the latest start.
     */
    private ScaleManager scaleManager;
    /**
     * Besides holding the polling thread, a null value tells onStartCommand that the one-time
     * setup of the command receiver and socket server has not yet run.
     */
    private Thread printThread;
    /**
     * Stored by ServerThread so onDestroy can close it, which makes the blocked accept call throw
     * and ends that thread.
     */
    private ServerSocket serverSocket;
    /**
     * Names of files already printed since the latest start, checked before every print so a file
     * whose delete failed is not printed again on the next poll; onStartCommand starts a new empty
     * list.
     */
    private ArrayList<String> printedFiles;
    /**
     * Fetched once and used only to create the multicast lock.
     */
    private WifiManager wifiManager = null;
    /**
     * Reference-counted lock; onStartCommand acquires it when not held and onDestroy releases it
     * when held, keeping the count at one.
     */
    private WifiManager.MulticastLock multicastLock = null;
    /**
     * Raster width in dots for the main printer, used for ESC/POS conversion; command 1040 can
     * change it from the default 384.
     */
    private int printerWidth = 384;
    /**
     * Raster width for remote jobs, used both to scale downloaded images and to convert them;
     * setRemotePrinter takes it from the session settings.
     */
    private int remotePrinterWidth = 384;
    /**
     * Runs checkAutoActivation every 30 seconds; onDestroy removes all its callbacks.
     */
    private Handler posScreenHandler;
    /**
     * Runs PinpadCommands.init every 60 seconds; onDestroy removes all its callbacks.
     */
    private Handler pinpadHandler;

    // Data to be sent, stored while waiting for USB permission
    private byte[] pendingPrintData = null;

    /**
     * Returning null refuses binding, so clients reach the service only through its socket server
     * and local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the work started by onStartCommand; each receiver is unregistered in its own try block
     * because unregistering one that was never registered throws IllegalArgumentException, and
     * that must not skip the rest of the cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Interrupting ends PrintThread: its sleep between polls throws InterruptedException,
            // which its loop treats as the signal to return.
            if (printThread != null) {
                printThread.interrupt();
                printThread = null;
            }
            // Closing the listening socket makes ServerThread's accept throw, which ends its loop;
            // ClientThreads already running keep their own sockets.
            if (serverSocket != null) {
                serverSocket.close();
            }

            // commandReceiver was registered with LocalBroadcastManager, so it has to be removed
            // through that same manager rather than through the Context.
            if (commandReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(this)
                            .unregisterReceiver(commandReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                unregisterReceiver(printerPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(scalePermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(productPrinterPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(remotePrinterPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(pinpadPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both managers registered their own Bluetooth discovery receivers; they are
            // unregistered here in one guarded block.
            try {
                if (bluetoothPrinterManager != null) bluetoothPrinterManager.unregisterDiscoveryReceiver();
                if (pinpadManager != null) pinpadManager.unregisterDiscoveryReceiver();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Interrompe as tarefas periódicas
            if (posScreenHandler != null) {
                // Passing null removes every pending runnable and message, which stops the
                // self-rescheduling tasks set up in onStartCommand.
                posScreenHandler.removeCallbacksAndMessages(null);
            }
            if (pinpadHandler != null) {
                pinpadHandler.removeCallbacksAndMessages(null);
            }

            // Closes the ScaleManager created by the latest onStartCommand.
            scaleManager.close();

            // For a reference-counted lock, releasing more times than it was acquired throws, so
            // the release is done only while the lock is held.
            if ((multicastLock != null) && (multicastLock.isHeld())) {
                multicastLock.release();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Can be called many times for one service instance; it reuses the Bluetooth managers, builds
     * a new ScaleManager, new handlers and a new printedFiles list each time, and starts the
     * socket server and print thread only on the first call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFiles.logService(this, "Starting HardwareService...");
        // Starting with an empty list means files left in the folders from before this start are
        // tried again.
        printedFiles = new ArrayList<>();

        // Creation and disconnect errors are only logged, so startup continues and the later null
        // checks on these managers decide what Bluetooth work is possible.
        try {
            // Cria o BluetoothPrinterService
            if (bluetoothPrinterManager == null)
                bluetoothPrinterManager = new BluetoothPrinterService(getApplicationContext());
            // Dropping any existing link means the first Bluetooth job connects from a known
            // state.
            bluetoothPrinterManager.disconnectPrinter();

            if (pinpadManager == null)
                pinpadManager = new PinpadBluetoothService(getApplicationContext());
            pinpadManager.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Must exist before the device scan below, which asks it for serial ports.
        scaleManager = new ScaleManager(getApplicationContext());

        // The same null check as below guards this block, so the receiver is registered and the
        // server thread started only on the first start; the server thread object is not kept.
        if (printThread == null) {
            // Registra o BroadcastReceiver para comunicação
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(commandReceiver,
                            new IntentFilter(
                                    "SERVICE_COMMAND"));

            // Inicia a thread de servidor
            ServerThread serverThread = new ServerThread();
            serverThread.start();
        }

        // The polling thread runs until onDestroy interrupts it.
        if (printThread == null) {
            printThread = new PrintThread();
            printThread.start();
        }

        // Inicializa o gerenciador Wi-Fi
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
        }

        // Inicializa o MulticastLock
        if (multicastLock == null) {
            // Android Wi-Fi filters out multicast packets unless a MulticastLock is held, so the
            // lock is created once and kept for the life of the service.
            multicastLock = wifiManager.createMulticastLock("PDVdroid Multicast Lock");
            // With reference counting each acquire must be matched by a release; the isHeld checks
            // keep the count at one.
            multicastLock.setReferenceCounted(true);
        }

        // Ativa o MulticastLock
        if ((multicastLock != null) && (!multicastLock.isHeld())) {
            multicastLock.acquire();
        }

        // Atualiza a lista de dispositivos
        scanDevices(DeviceFilter.ALL.getCode());

        // Just before this, scanDevices with the ALL filter fills the printer, serial port and
        // pinpad lists so the listing commands have data right after start. A Handler built
        // without a Looper uses the calling thread's, and onStartCommand runs on the main thread,
        // so both periodic tasks run there.
        posScreenHandler = new Handler();
        Runnable posScreenRunnable = new Runnable() {
            @Override
            public void run() {
                // Executar a chamada ao método
                checkAutoActivation();

                // Reagendar para repetir em 30 segundos
                posScreenHandler.postDelayed(this, 30000);
            }
        };
        // The first check runs 30 seconds after start; each run posts itself again, so it repeats
        // every 30 seconds until onDestroy removes it.
        posScreenHandler.postDelayed(posScreenRunnable, 30000);

        pinpadHandler = new Handler();
        Runnable pinpadRunnable = new Runnable() {
            @Override
            public void run() {
                // Executar a chamada ao método
                PinpadCommands.init();

                // Reagendar para repetir em 1min
                pinpadHandler.postDelayed(this, 60000);
            }
        };
        // Same self-rescheduling pattern with a 60-second period.
        pinpadHandler.postDelayed(pinpadRunnable, 60000);

        // O serviço não é recriado automaticamente pelo sistema
        return START_NOT_STICKY;
    }

    /**
     * Checks only in NORMAL server mode for a taxed session with a network connection, and turns
     * the session's auto-start flag off once NfeManager reports its service active. Exceptions are
     * caught here so the runnable that calls this still reaches its postDelayed and keeps
     * repeating.
     */
    private void checkAutoActivation() {
        try {
            if ((PosSession.getInstance(this).getOperationMode() ==
                    ServerMode.NORMAL.getCode()) &&
                    (PosSession.getInstance(this).isTaxed()) &&
                    (AppUtils.isNetworkConnected(this))) {
                // A new NfeManager is configured with the session's enterprise on each check.
                NfeManager nfeManager = new NfeManager(this);
                nfeManager.configure(PosSession.getInstance(this).getEnterprise());
                if (nfeManager.isServiceActive()) {
                    // Only the change from true to false happens here; nothing in this method
                    // turns auto-start back on.
                    PosSession.getInstance(this).setAutoStart(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callers pass the configured printer name, and the device lookup is by that name. It
     * disconnects first, then finds the device, connects and polls the connection state every 200
     * ms for up to 3 seconds. Returns true on state 3 and false on state 0 or 1, on timeout, when
     * no device is found, or on any exception.
     */
    private boolean connectBluetoothPrinter(String macAddress) {
        // Stays false on every path except the already-connected branch, since the connect path
        // returns directly.
        boolean isPrinterBluetooth = false;

        try {
            LogFiles.logService(this, String.format("Connecting to bluetooth printer: %s.", macAddress));

            if (bluetoothPrinterManager == null) {
                return false;
            }

            // Disconecta a Impressora Atual
            bluetoothPrinterManager.getPrinterConnection().disconnect();

            // Checked right after the disconnect, so the else branch runs only if the connection
            // still reports connected.
            if (!bluetoothPrinterManager.getPrinterConnection().isConnected()) {
                // A null result means no device matched the name; that case falls through to a
                // false result.
                BluetoothDevice printerDevice = bluetoothPrinterManager.findPrinterByName(macAddress, getApplicationContext());

                if (printerDevice == null) {
                    LogFiles.logService(this, "Bluetooth printer device not found.");
                } else {
                    LogFiles.logService(this, "Bluetooth printer device found. Connecting...");
                    bluetoothPrinterManager.getPrinterConnection().connect(printerDevice);

                    // Polling in 200 ms steps while the wait is under 3000 ms allows 15 state
                    // checks; a connection that stays in any other state through all 15 ends in
                    // the timeout log and a false result.
                    int waited = 0;
                    int maxWait = 3000; // 3 seconds
                    while (waited < maxWait) {
                        Thread.sleep(200);
                        waited += 200;

                        // Estados: 3 = conectado, 0 e 1 = falha
                        int state = bluetoothPrinterManager.getPrinterConnection().getState();
                        if (state == 3) {
                            LogFiles.logService(this, "Bluetooth printer connected successfully.");
                            return true;
                        } else if (state == 0
                            || state == 1) {
                            LogFiles.logService(this, "Bluetooth printer connection failed (state: " + state + ").");
                            return false;
                        }
                    }
                    LogFiles.logService(this, "Bluetooth printer connection timed out.");
                }

            } else {
                LogFiles.logService(this, "Bluetooth printer already connected.");
                isPrinterBluetooth = true;
            }

        } catch (Exception ex) {
            LogFiles.logService(this, String.format("Error connecting to bluetooth printer: %s: %s.", macAddress, ex.getMessage()));
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
        }

        return isPrinterBluetooth;
    }

    /**
     * Maps a path relative to the app's external files directory to a canonical File. Returns null
     * when external storage is unavailable or when the resolved path is not strictly inside that
     * directory; for example ../x resolves outside it, and an empty path resolves to the directory
     * itself, which also fails the check. Both sides are canonicalized so dot segments and
     * symbolic links are compared in resolved form.
     */
    private File resolveExternalFile(String relativePath) throws IOException {
        File baseDir = getExternalFilesDir(null);
        if (baseDir == null) return null;
        File base = baseDir.getCanonicalFile();
        File file = new File(base, relativePath).getCanonicalFile();
        // Appending the separator stops a sibling directory whose name merely starts with the base
        // name from passing as a child of it.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) return null;
        return file;
    }

    /**
     * Deletes a file under the external files directory; empty names and paths outside it are
     * ignored, and a failed delete is not reported.
     */
    private void deleteExternalFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) return;
        try {
            File file = resolveExternalFile(fileName);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the body at the URL into the remote folder, where the print thread sends .txt
     * files byte for byte to the remote printer. The name comes from the current time: the
     * pattern's slashes, colons and spaces are removed, leaving PRINT plus 14 digits of day,
     * month, year, hour, minute and second, then .txt. Any failure is only printed to the stack
     * trace and nothing is returned.
     */
    private void saveRemotePrintData(String url) {
        try {
            URL urlExt = new URL(url);
            InputStream is = urlExt.openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 1024 * 5);

            // Files under getFilesDir()/remote/ are the ones PrintThread reads with the remote
            // printer settings.
            File dirPrintJobs = new File(getFilesDir() + "/remote/");

            if (!dirPrintJobs.exists()) {
                dirPrintJobs.mkdirs();
            }

            // Create the new file to save the file
            SimpleDateFormat format =
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String fileName =
                    String.format("PRINT%s.txt",
                            format.format(new Date(System.currentTimeMillis()))
                                    .trim()
                                    .replace("/", "")
                                    .replace(":", "")
                                    .replace(" ", ""));
            // Written under another name, so that the print thread takes only the whole file
            File destFile = new File(dirPrintJobs, fileName + ".part");
            // The empty .part file is created before streaming starts.
            destFile.createNewFile();

            // Both the buffered network stream and the file stream are closed even when the copy
            // fails midway.
            try (InputStream in = bis;
                 FileOutputStream os = new FileOutputStream(destFile)) {
                byte data[] = new byte[1024 * 5];
                int count;
                while ((count = in.read(data)) != -1) {
                    os.write(data, 0, count);
                }
                os.flush();
            }
            // Until this rename the print thread's .txt branch does not match the file; the most
            // it may do is discard it after more than 30 seconds without modification.
            destFile.renameTo(new File(dirPrintJobs, fileName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads an image, scales it to remotePrinterWidth while keeping its aspect ratio, and
     * saves it as a PNG in the remote folder, where the print thread converts it for the remote
     * printer. For a 1000 x 1500 image and width 384, the height becomes round(1500 * 384 / 1000)
     * = 576. If the data cannot be decoded the bitmap is null, the next call throws, and the error
     * is logged with nothing saved.
     */
    private void printRemoteImage(String url) {
        try {
            URL imageUrl = new URL(url);
            // The content length only sizes the buffer; reading continues until end of stream
            // regardless of it.
            int length = imageUrl.openConnection().getContentLength();
            DataInputStream dis = new DataInputStream(imageUrl.openStream());
            // O servidor pode não informar o tamanho (-1)
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(length > 0 ? length : 1024 * 5);
            byte[] chunk = new byte[1024 * 5];
            int read;
            while ((read = dis.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            dis.close();
            byte[] fileData = buffer.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            // Read at call time, so setRemotePrinter must run first for the remote printer's width
            // to apply; command 103 does that.
            int targetWidth = remotePrinterWidth;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    targetWidth,
                    Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth()),
                    true);
            // The source bitmap is recycled as soon as the scaled copy exists, freeing its pixel
            // memory before the PNG is written.
            bitmap.recycle();
            // Millisecond timestamps keep successive images apart and share the PRINT prefix with
            // remote text jobs.
            String fileName = String.format("PRINT%s.png",
                    new SimpleDateFormat("ddMMyyyyHHmmssSSS")
                            .format(new Date()));
            // The File constructor keeps the leading slash as part of the child path, so this
            // lands in getFilesDir()/remote.
            File file = new File(getApplicationContext().getFilesDir(), "/remote/" + fileName);

            // Try to create the files folder if it doesn't exist
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            FileOutputStream streamOut = new FileOutputStream(file);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, streamOut);
            streamOut.close();

            scaledBitmap.recycle();

            LogFiles.logService(this, "Remote file saved for printing.");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.logService(this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Accepts TCP clients on PosConstants.DEFAULT_PORT and gives each connection its own
     * ClientThread, so one slow client does not hold up the others. The loop ends only when bind
     * or accept throws, for example when onDestroy closes the socket.
     */
    public class ServerThread extends Thread {
        public ServerThread() {
            super("ServerThread");
        }

        @Override
        public void run() {
            int port = PosConstants.DEFAULT_PORT;
            LogFiles.logService(HardwareService.this, "Starting ServerThread...");

            try {
                // Creating the socket unbound lets options be set before bind, and the field copy
                // lets onDestroy close it.
                ServerSocket sv = serverSocket = new ServerSocket();
                // Address reuse lets a restarted service bind the port while the previous socket
                // is still in TIME_WAIT.
                sv.setReuseAddress(true);
                // All interfaces, or the one in the system property pdvdroid.service.address
                String address = System.getProperty("pdvdroid.service.address");
                // Without the property the server listens on every interface.
                sv.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
                LogFiles.logService(HardwareService.this, "Server is listening on port " + port);

                while (true) {
                    // Blocks until a client connects.
                    Socket acceptedSocket = sv.accept();
                    LogFiles.logService(HardwareService.this, "New client connected");
                    new ClientThread(acceptedSocket).start();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Serves one connection with a line protocol: each received line is passed to handleCommand
     * and its reply written back as one line, until the client closes its side.
     */
    public class ClientThread extends Thread {

        private Socket socket;

        public ClientThread(Socket socket) {
            super("DedicatedServerThread");
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream input = socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                OutputStream output = socket.getOutputStream();
                // Auto-flush sends every println at once, so the client sees each reply before it
                // sends the next line.
                PrintWriter writer = new PrintWriter(output, true);

                reader.mark(10000);

                String text;

                // readLine returns null at end of stream, which is how a closed client ends the
                // loop.
                while ((text = reader.readLine()) != null) {
                    LogFiles.logService(HardwareService.this, "Received line with " + text.length() + " characters.");
                    // Processa o comando e envia a resposta de volta pelo socket
                    writer.println(handleCommand(text));
                }

                reader.reset();

                socket.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // The socket is closed here in every outcome, even when reading or writing
                    // throws.
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Background poller that prints queued files from three folders, each with its own printer
     * settings, and deletes each file that printFile reports as printed.
     */
    public class PrintThread extends Thread {
        public PrintThread() {
            super("PrintThread");
        }

        /**
         * Opens a new ThermalPrinter for each image, waits 1000 ms, prints, feeds three lines for
         * cut files, waits 500 ms and closes. Used only for the local printer name checked in
         * printFile; errors go to the crash log and are not passed on, so printFile still reports
         * the file printed.
         */
        private void printBitmap(Bitmap bitmap, boolean isCutFile) {
            try {
                ThermalPrinter thermalPrinter = new ThermalPrinter(getApplicationContext());

                // Abre a conexão com o driver da impressora
                thermalPrinter.open();

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // Não faz nada
                }

                // Imprime a imagem
                thermalPrinter.printImage(bitmap);

                if (isCutFile) {
                    thermalPrinter.feedLines(3);
                }

                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    // Não faz nada
                }

                // Fecha a conexão com o driver da impressora
                thermalPrinter.close();
            } catch (Exception ex) {
                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", "Error: " + ex.getMessage(), ex.getStackTrace());
                ex.printStackTrace();
            }
        }

        /**
         * Sends raw printer bytes by connection type. For USB with permission already held it
         * writes directly; without permission it keeps the bytes in pendingPrintData and asks for
         * permission for whichever configured printer has this name, and the matching receiver
         * writes them later. That path returns normally, so printFile reports the file as printed
         * and the run loop deletes it; from then on the job exists only in pendingPrintData.
         * Exceptions are logged and not rethrown.
         */
        private void sendToPrinter(byte[] data,
                                   int connectionType,
                                   String name,
                                   String ipAddress,
                                   int port,
                                   String macAddress) {
            try {
                if (connectionType == SharedConnectionType.USB.getCode()) {
                    UsbConnection usbConn =
                            UsbConnectionFactory.findConnection(HardwareService.this, name);
                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);
                    // Com a permissão já concedida, envia os dados diretamente
                    if (usbConn != null && usbManager != null
                            && usbManager.hasPermission(usbConn.getDevice())) {
                        usbConn.open();
                        usbConn.write(data);
                        usbConn.flush();
                        usbConn.close();
                        return;
                    }
                    // Only one pending job is kept; a later USB job sent without permission
                    // replaces this one before it is written.
                    pendingPrintData = data;
                    // A permissão da impressora destes dados: a remota, a de produtos ou a principal
                    if (TextUtils.equals(name, remotePrinterName)) {
                        // The name is compared with the remote printer, then the product printer,
                        // before falling back to the main printer, so a printer configured in more
                        // than one role is asked for as the remote one.
                        requestRemotePrinterUsbPermission();
                    } else if (TextUtils.equals(name, productPrinterName)) {
                        requestProductPrinterUsbPermission();
                    } else {
                        requestPrinterUsbPermission();
                    }
                } else if (connectionType == SharedConnectionType.BLUETOOTH.getCode()) {
                    if (bluetoothPrinterManager == null) {
                        LogFiles.writeCrashLog(HardwareService.this, "HardwareService", "Bluetooth printer service is null", null);
                        LogFiles.logService(HardwareService.this, "Bluetooth printer service not ok.");
                        return;
                    }
                    LogFiles.logService(HardwareService.this, "Bluetooth printer service ok.");

                    // Connects by the job's printer name and waits up to 3 seconds.
                    boolean success = connectBluetoothPrinter(name);
                    LogFiles.logService(HardwareService.this, String.format("Is bluetooth printer connected? %s.", success ? "Yes" : "No"));
                    if (success && bluetoothPrinterManager.getPrinterConnection() != null) {
                        LogFiles.logService(HardwareService.this, "Printing via bluetooth.");
                        bluetoothPrinterManager.getPrinterConnection().print(data);
                    } else {
                        // A failed connection drops this job; no exception reaches printFile, so
                        // the print loop still deletes the file.
                        bluetoothReady = false;
                        LogFiles.logService(HardwareService.this, "Bluetooth printer not connected after retry.");
                        LogFiles.writeCrashLog(HardwareService.this, "HardwareService", "Bluetooth printer not connected after retry", null);
                    }
                } else if (connectionType == SharedConnectionType.TCP.getCode()) {
                    // Envia para a impressora Wi-Fi
                    TcpPrinter wifiPrinter = new TcpPrinter(ipAddress, port);
                    // A new TCP connection is opened and closed for every job.
                    wifiPrinter.open();
                    wifiPrinter.write(data);
                    wifiPrinter.flush();
                    wifiPrinter.close();
                } else if (connectionType == SharedConnectionType.SHARED.getCode()) {
                    // Envia para a impressora compartilhada
                    SharedPrinter sharedPrinter = new SharedPrinter(HardwareService.this,
                            macAddress,
                            name);
                    // The shared printer is addressed by MAC address and name.
                    sharedPrinter.open();
                    sharedPrinter.write(data);
                    sharedPrinter.flush();
                    sharedPrinter.close();
                } else if (connectionType == SharedConnectionType.LOCAL.getCode()) {
                    // Nada por enquanto
                }
            } catch (Exception ex) {
                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", "Error printing image: " + ex.getMessage(), ex.getStackTrace());
                ex.printStackTrace();
            }
        }

        /**
         * Sends one file to a printer and returns true when the caller may delete it. PNGs take
         * one of three paths by connection type and name, .txt files are sent unchanged, and other
         * files are deleted after 30 seconds without change. A false return keeps the file for the
         * next poll, which is how incomplete or undecodable images are retried. Any exception
         * returns false.
         */
        private boolean printFile(File file,
                                  int connectionType,
                                  String name,
                                  String ipAddress,
                                  int port,
                                  String macAddress,
                                  int printerWidth) {
            try {
                boolean hasPrinted = false;

                // Imprime os arquivos encontrados
                if (BitmapFiles.isPngFile(file)) {
                    // Files under 100 bytes are taken as still being written and left for a later
                    // poll.
                    if (file.length() < 100) {
                        return false;
                    }

                    LogFiles.logService(HardwareService.this,
                            String.format("Found PNG file %s.", file.getName()));

                    // Read once before any path, this drives both the line feed after a local
                    // print and the cut handling in the ESC/POS conversion.
                    boolean isCutFile =
                            BitmapFiles.isCutFile(file);

                    // Transmite os dados para a impressora
                    if ((connectionType == SharedConnectionType.LOCAL.getCode()) &&
                            (name.equals("PlugPag"))) {
                        // For this local name the file path is handed to
                        // PinpadCommands.prepareAdmin instead of a printer, and the file counts as
                        // printed.
                        PinpadCommands.prepareAdmin(HardwareService.this,
                                file.getAbsolutePath());
                    } else if ((connectionType == SharedConnectionType.LOCAL.getCode()) &&
                            (name.equals("com.xcheng.printerservice"))) {
                        // Cria o Bitmap a partir do arquivo
                        Bitmap bitmap =
                                BitmapFactory.decodeFile(file.getAbsolutePath());

                        // An undecodable image returns false, so the file stays and is tried again
                        // on every poll.
                        if (bitmap == null) {
                            return hasPrinted;
                        }

                        printBitmap(bitmap, isCutFile);

                        bitmap.recycle();
                    } else {
                        // Transmite os dados para a impressora
                        // Converte para a impressora térmica
                        byte[] printerData =
                                EscPosRaster.fileToEscPosBytes(file, printerWidth, isCutFile);
                        // Every non-local type, and any local name other than the two above, is
                        // rasterized at the given width; for LOCAL the branch in sendToPrinter
                        // then sends nothing.
                        if ((printerData != null) && (printerData.length > 0)) {
                            sendToPrinter(printerData, connectionType, name, ipAddress, port, macAddress);
                        } else {
                            return hasPrinted;
                        }
                    }

                    // Reached after any handoff, including a USB send still waiting for
                    // permission.
                    hasPrinted = true;
                } else if (file.getName().endsWith(".txt")) {
                    // Dados ESC/POS (comando 109): enviados à impressora como chegaram
                    byte[] printerData = new byte[(int) file.length()];
                    // readFully throws if the file is shorter than its recorded length, which
                    // sends control to the catch and keeps the file for the next poll.
                    try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                        dis.readFully(printerData);
                    }
                    sendToPrinter(printerData, connectionType, name, ipAddress, port, macAddress);
                    hasPrinted = true;
                } else {
                    // Thirty seconds without modification marks an unknown file as abandoned;
                    // younger ones are left alone, which covers a .part download that has not yet
                    // been renamed.
                    if ((System.currentTimeMillis() - file.lastModified()) > 30000) {
                        LogFiles.logService(HardwareService.this,
                                String.format("Discarding invalid file %s.", file.getName()));
                        file.delete();
                    }
                }

                return hasPrinted;
            } catch (Exception ex) {
                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", "Error: " + ex.getMessage(), ex.getStackTrace());
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Checks that the type, port and width fields of a split product file name, at indexes 2,
         * 4 and 6, are empty or digits only, so the Integer.parseInt calls in run do not meet
         * letters. Indexes past the end are skipped. For example, the fields job, Bar, 2, ip,
         * 91a00 fail at index 4, and run deletes that file.
         */
        private boolean hasNumericFields(String[] fileData) {
            for (int i = 2; i < fileData.length && i <= 6; i += 2) {
                if (!fileData[i].isEmpty() && !TextUtils.isDigitsOnly(fileData[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each pass reads the printer setting fields afresh, so a configuration command changes
         * the printer for the next file. Files are visited in listFiles order, which is unsorted.
         * An interrupt ends the thread; any other exception is logged, the rest of that pass is
         * skipped, and the next pass starts at once without the 500 ms sleep.
         */
        @Override
        public void run() {
            // Background priority keeps the polling from competing with the app's interface
            // threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                File[] foundFiles;
                try {
                    // Procura por arquivos na pasta printer
                    foundFiles =
                            new File(getFilesDir() + "/printer/").listFiles();
                    // listFiles returns null while the folder does not exist, which skips it.
                    if (foundFiles != null) {
                        // Imprime os arquivos encontrados
                        for (File file : foundFiles) {
                            if (!printedFiles.contains(file.getName())) {
                                boolean hasPrinted =
                                        printFile(file,
                                                printerType,
                                                printerName,
                                                printerIpAddress,
                                                printerPort,
                                                printerMacAddress,
                                                printerWidth);

                                // Only printed files are recorded and deleted; a false result
                                // leaves the file for the next pass.
                                if (hasPrinted) {
                                    printedFiles.add(file.getName());
                                    LogFiles.logService(HardwareService.this,
                                            String.format("Printed file %s. Deleting...", file.getName()));
                                    file.delete();
                                }
                            }
                        }
                    }

                    // Procura por arquivos na pasta products
                    foundFiles =
                            new File(getFilesDir() + "/products/").listFiles();
                    if (foundFiles != null) {
                        // Imprime os arquivos encontrados
                        for (File file : foundFiles) {
                            if (!printedFiles.contains(file.getName())) {
                                String fileName = file.getName();
                                String[] fileData = fileName.split("-");
                                // Product file names carry their own printer settings, split on
                                // hyphens: index 1 is the printer name, 2 the type code, 3 the IP
                                // address, 4 the port, 5 the MAC address and 6 the width. Index 0
                                // is not read, and missing trailing fields fall back to defaults.
                                // For A-Bar-2 the name is Bar, type 2, port 9100 and width 384. No
                                // field can contain a hyphen.
                                if (fileData.length > 1 && hasNumericFields(fileData)) {
                                    String name = (fileData.length > 1 ? fileData[1] : "");
                                    String type = (fileData.length > 2 ? fileData[2] : "");
                                    String ip = (fileData.length > 3 ? fileData[3] : "");
                                    String port = (fileData.length > 4 ? fileData[4] : "");
                                    String mac = (fileData.length > 5 ? fileData[5] : "");
                                    String width = (fileData.length > 6 ? fileData[6] : "");

                                    LogFiles.logService(HardwareService.this, String.format("Product Printer: %s.", name));
                                    // Stored in the shared field so the USB permission request and
                                    // the product receiver target this printer.
                                    productPrinterName = name;

                                    // An empty type field leaves 0.
                                    int productPrinterType = 0;
                                    if (!type.isEmpty()) {
                                        productPrinterType = Integer.parseInt(type);
                                    }

                                    LogFiles.logService(HardwareService.this, String.format("Product Printer Type: %d.", productPrinterType));
                                    if (!ip.isEmpty()) {
                                        LogFiles.logService(HardwareService.this, String.format("Product Printer IP Address: %s.", ip));
                                    }

                                    // A local variable that shadows the main printer's port field,
                                    // so product jobs do not change the main printer's port.
                                    int printerPort = 9100;
                                    if (!port.isEmpty()) {
                                        printerPort = Integer.parseInt(port);
                                        LogFiles.logService(HardwareService.this, String.format("Product Printer Port: %d.", printerPort));
                                    }

                                    int productPrinterWidth = 384;
                                    if (!width.isEmpty()) {
                                        productPrinterWidth = Integer.parseInt(width);
                                        LogFiles.logService(HardwareService.this, String.format("Product Printer Width: %d.", productPrinterWidth));
                                    }

                                    if (productPrinterType == SharedConnectionType.SHARED.getCode()) {
                                        if (!mac.isEmpty()) {
                                            LogFiles.logService(HardwareService.this, String.format("Product Printer MAC Address: %s.", mac));
                                        }
                                    } else if (productPrinterType == SharedConnectionType.USB.getCode()) {
                                        // Asks for USB permission before every USB product print;
                                        // when permission is already held, sendToPrinter writes
                                        // directly anyway.
                                        requestProductPrinterUsbPermission();
                                    } else if (productPrinterType == SharedConnectionType.BLUETOOTH.getCode()) {
                                    }

                                    boolean hasPrinted =
                                            printFile(file,
                                                    productPrinterType,
                                                    name,
                                                    ip,
                                                    printerPort,
                                                    mac,
                                                    productPrinterWidth);

                                    if (hasPrinted) {
                                        printedFiles.add(file.getName());
                                        LogFiles.logService(HardwareService.this,
                                                String.format("Printed file %s. Deleting...", file.getName()));
                                        file.delete();
                                    }
                                } else {
                                    // Names with fewer than two fields or with letters in a
                                    // numeric field are removed without printing.
                                    LogFiles.logService(HardwareService.this,
                                            String.format("Invalid product print filename %s. Deleting...", file.getName()));
                                    file.delete();
                                }
                            }
                        }
                    }

                    // Procura por arquivos na pasta remote
                    foundFiles =
                            new File(getFilesDir() + "/remote/").listFiles();
                    if (foundFiles != null) {
                        // Imprime os arquivos encontrados
                        for (File file : foundFiles) {
                            if (!printedFiles.contains(file.getName())) {
                                // Remote jobs have no IP, port or MAC settings, so a remote
                                // printer of TCP or shared type would get empty values;
                                // setRemotePrinter takes the name and type from USB, Bluetooth and
                                // local printers.
                                boolean hasPrinted =
                                        printFile(file,
                                                remotePrinterType,
                                                remotePrinterName,
                                                "",
                                                0,
                                                "",
                                                remotePrinterWidth);

                                if (hasPrinted) {
                                    printedFiles.add(file.getName());
                                    LogFiles.logService(HardwareService.this,
                                            String.format("Printed file %s. Deleting...", file.getName()));
                                    file.delete();
                                }
                            }
                        }
                    }

                    Thread.sleep(500);
                } catch (InterruptedException stopped) {
                    // Thrown by the sleep when onDestroy interrupts; this is the normal way out of
                    // the loop.
                    return;
                } catch (Exception ex) {
                    LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear search of the last discovery result by MAC address; returns the device IP, or an
     * empty string when no device matches or no discovery has run.
     */
    private String findPosScreenAddress(String macAddress) {
        for (ScreenDevice posScreenDevice : posScreenDevices) {
            if (macAddress.equals(posScreenDevice.getMac())) {
                return posScreenDevice.getIp();
            }
        }

        return "";
    }

    /**
     * Handles command 1201: fields 1 to 5 are the server IP, server MAC, server software, software
     * version and screen key. A new ScreenManager searches from this device's local IP and
     * replaces posScreenDevices with what it finds; on an error the previous list stays. The reply
     * is always empty, so callers learn of the devices only through later commands.
     */
    private String discoverPosScreens(String[] data) {
        // Descobre as telas do PDV existentes na rede
        String serverIP =
                data[1];
        String serverMAC =
                data[2];
        String serverSoftware =
                data[3];
        String softwareVersion =
                data[4];
        String posScreenKey =
                data[5];

        // Cria o dados da empresa
        POSScreenDetection posScreenDetection = new POSScreenDetection();
        posScreenDetection.setServerIP(serverIP);
        posScreenDetection.setServerMACAddress(serverMAC);
        posScreenDetection.setServerSoftwareName(serverSoftware);
        posScreenDetection.setSoftwareVersion(softwareVersion);
        posScreenDetection.setPosScreenKey(posScreenKey);

        try {
            ScreenManager screenManager =
                    new ScreenManager(this, NetworkUtils.getLocalIpAddress(), posScreenDetection);
            posScreenDevices = screenManager.getScreenDevices();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
        }

        return "";
    }

    /**
     * Handles command 1202: field 1 is a screen MAC address and field 2 a file under
     * AppContent/Screen in the external files directory whose text is the request to send. An
     * empty MAC clears the selection. Otherwise the MAC is looked up in the last discovery, the
     * found IP becomes the selected screen, and the file's text is sent on port 8887; the reply is
     * OK only when the screen answers with non-empty text. The file is deleted on every path.
     */
    private String setPosScreenDevice(String[] data) {
        // Define a página web a ser exibida na tela do PDV
        String macAddress =
                data[1];
        String filePath = data[2];
        String fullFilePath;

        // Without a file name the path stays empty, which readFileText and deleteExternalFile both
        // treat as nothing to do.
        if ((filePath != null) && (!filePath.isEmpty())) {
            fullFilePath = "AppContent/Screen" + File.separator + filePath;
        } else {
            fullFilePath = "";
        }

        if ((macAddress == null) || (macAddress.isEmpty())) {
            // Clearing the address means command 1204 sends nothing until a screen is selected
            // again.
            posScreenAddress = "";
            deleteExternalFile(fullFilePath);
            return "";
        }

        // Define o dispositivo atual
        LogFiles.logService(HardwareService.this,
                "Setting POS Screen device: " + macAddress);

        if ((filePath != null) && (!filePath.isEmpty())) {
            // Procura o dispositivo remoto
            String ip =
                    findPosScreenAddress(macAddress);
            // A MAC missing from the last discovery leaves the previous selection unchanged and
            // returns an empty reply.
            if ((ip != null) && (!ip.isEmpty())) {
                posScreenAddress = ip;

                // Envia uma requisição para a tela do PDV
                String cmd =
                        readFileText(fullFilePath);

                // Exclui o arquivo de renderização
                deleteExternalFile(fullFilePath);

                if (!cmd.isEmpty()) {
                    // Port 8887 is the one command 1204 also sends to.
                    String response = ScreenNetwork.sendRequest(ip, cmd, 8887);
                    if ((response != null) && (!response.isEmpty())) {
                        return "OK";
                    }
                }
            }
        }

        // Exclui o arquivo de renderização
        deleteExternalFile(fullFilePath);
        // Reached when no request was sent or the screen gave no reply; deleting again does
        // nothing when the file is already gone.
        return "";
    }

    /**
     * Handles command 1203: fields 1 to 5 describe the server for discovery and field 6 is the
     * screen's MAC address. Discovery runs only when no devices are known yet, so a screen that
     * joined later is seen only after command 1201. A match stores the screen's IP as the
     * selection and replies OK; otherwise the reply is empty and any earlier selection stays.
     */
    private String selectPosScreenDevice(String[] data) {
        // Retorna os dados do dispositivo remoto encontrado
        String serverIP =
                data[1];
        String serverMAC =
                data[2];
        String serverSoftware =
                data[3];
        String softwareVersion =
                data[4];
        String posScreenKey =
                data[5];
        String macAddress =
                data[6];

        String response = "";

        // Define o dispositivo atual
        LogFiles.logService(HardwareService.this,
                "Getting POS Screen device info: " + macAddress);

        try {
            if ((posScreenDevices == null)
                    || (posScreenDevices.size() == 0)) {
                // Cria o dados da empresa
                POSScreenDetection posScreenDetection =
                        new POSScreenDetection();
                posScreenDetection.setServerIP(serverIP);
                posScreenDetection.setServerMACAddress(serverMAC);
                posScreenDetection.setServerSoftwareName(serverSoftware);
                posScreenDetection.setSoftwareVersion(softwareVersion);
                posScreenDetection.setPosScreenKey(posScreenKey);

                ScreenManager screenManager = new ScreenManager(this,
                        NetworkUtils.getLocalIpAddress(),
                        posScreenDetection);
                posScreenDevices = screenManager.getScreenDevices();
            }

            // Procura o dispositivo atual
            for (ScreenDevice device : posScreenDevices) {
                if (macAddress.equals(device.getMac())) {
                    posScreenAddress = device.getIp();
                    response = "OK";

                    LogFiles.logService(HardwareService.this,
                            "POS Screen device " + macAddress + " selected with IP Address: " + posScreenAddress);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
        }

        return response;
    }

    /**
     * Handles command 1204: sends the request in field 2's file to the selected screen, refreshing
     * its IP from field 1's MAC only when a screen is already selected. For a MAC not in the last
     * discovery the refresh yields an empty address, which clears the selection and returns an
     * empty reply. The file is deleted before the send in both cases, and OK means the screen
     * answered with non-empty text.
     */
    private String sendPageToPosScreen(String[] data) {
        // Retorna os dados do dispositivo remoto encontrado
        String macAddress =
                data[1];
        String filePath = data[2];
        String fullFilePath;

        // Define a página web a ser exibida na tela do PDV
        String response = "";
        fullFilePath =
                "AppContent/Screen" + File.separator + filePath;

        LogFiles.logService(HardwareService.this, fullFilePath);

        if ((posScreenAddress != null) && (!posScreenAddress.isEmpty())) {
            posScreenAddress = findPosScreenAddress(macAddress);
        }

        LogFiles.logService(HardwareService.this,
                "Sending page to POS Screen device with IP Address: " + posScreenAddress);

        if ((posScreenAddress == null) || (posScreenAddress.isEmpty())) {
            // Exclui o arquivo de renderização
            deleteExternalFile(fullFilePath);
            return "";
        }

        // Envia uma requisição para a tela do PDV
        String cmd =
                readFileText(fullFilePath);

        // Exclui o arquivo de renderização
        deleteExternalFile(fullFilePath);

        if (!cmd.isEmpty()) {
            String result = ScreenNetwork.sendRequest(posScreenAddress, cmd, 8887);
            if ((result != null) && (!result.isEmpty())) {
                response = "OK";
            }
        }

        return response;
    }

    /**
     * Reads a file under the external files directory as UTF-8 and rejoins its lines with a
     * newline after each, so a file holding a and b with Windows line endings comes back as a,
     * newline, b, newline. Missing files, paths outside the directory and read errors all give an
     * empty string.
     */
    private String readFileText(String fullFilePath) {
        try {
            if (TextUtils.isEmpty(fullFilePath)) return "";

            File file = resolveExternalFile(fullFilePath);
            if (file == null || !file.exists()) return "";

            try (FileInputStream fis = new FileInputStream(file);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Solicita permissão USB para o dispositivo de pinpad configurado.
     */
    private void requestPinpadUsbPermission() {
        // Unlike the printer requests, this first checks whether permission is already held and
        // records that in pinpadPermissionGranted without asking again. Otherwise the flag is
        // cleared, pinpadPermissionReceiver is registered and the system is asked; the receiver
        // sets the flag when access is granted. Nothing is requested when the pinpad's USB device
        // is not found.
        try {
            // Pega o dispositivo USB do pinpad
            LogFiles.logService(this, String.format("Checking USB connection for pinpad %s", pinpadName));
            UsbDevice device = PinpadFinder.findUsbDevice(HardwareService.this, pinpadName);

            UsbManager usbManager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);

            LogFiles.logService(this, String.format("USB Device %s.", (device == null ? "NULL" : "OK")));
            LogFiles.logService(this, String.format("USB Manager %s.", (usbManager == null ? "NULL" : "OK")));

            if (device != null && usbManager != null) {
                if (usbManager.hasPermission(device)) {
                    pinpadPermissionGranted = true;
                    return;
                }

                pinpadPermissionGranted = false;

                LogFiles.logService(this, "Requesting USB permission...");

                // The PendingIntent must be mutable because UsbManager adds the device and the
                // grant result to it as extras when it fires, and the receivers read those extras.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        HardwareService.this,
                        0,
                        new Intent("br.com.torvelio.pdvdroid.USB_PERMISSION"),
                        PendingIntent.FLAG_MUTABLE
                );

                // Registra o BroadcastReceiver com as flags corretas
                IntentFilter filter = new IntentFilter("br.com.torvelio.pdvdroid.USB_PERMISSION");

                // Para Android 13 (API 33) ou superior
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 added the export flag for runtime receivers; not exported is
                    // enough here because the answer arrives through this app's own PendingIntent.
                    registerReceiver(pinpadPermissionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Para versões anteriores
                    registerReceiver(pinpadPermissionReceiver,
                            filter);
                }

                // Solicita a permissão pro Android reconhecer o pinpad
                // O BroadcastReceiver abaixo receberá a resposta do usuário
                usbManager.requestPermission(device, permissionIntent);

                LogFiles.logService(this, "USB permission requested.");
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Solicita permissão USB para a impressora configurada.
     */
    private void requestPrinterUsbPermission() {
        // Asks for USB permission for the main printer's device, registering
        // printerPermissionReceiver for the answer; unlike the pinpad request it does not check
        // for existing permission first. All USB requests use one action, so every permission
        // receiver registered at the time sees each answer and has to check the device itself.
        try {
            // Pega o dispositivo de impressão USB
            LogFiles.logService(HardwareService.this, String.format("Checking USB connection for printer %s", printerName));
            // Found by the configured name; with no matching device nothing is requested.
            UsbConnection printerConn = UsbConnectionFactory.findConnection(this, printerName);

            UsbManager usbManager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);

            LogFiles.logService(HardwareService.this, String.format("USB Connection %s.", (printerConn == null ? "NULL" : "OK")));
            LogFiles.logService(HardwareService.this, String.format("USB Manager %s.", (usbManager == null ? "NULL" : "OK")));

            if (printerConn != null && usbManager != null) {

                LogFiles.logService(HardwareService.this, "Requesting USB permission...");

                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        HardwareService.this,
                        0,
                        new Intent("br.com.torvelio.pdvdroid.USB_PERMISSION"),
                        PendingIntent.FLAG_MUTABLE
                );

                // Registra o BroadcastReceiver com as flags corretas
                IntentFilter filter = new IntentFilter("br.com.torvelio.pdvdroid.USB_PERMISSION");

                // Para Android 13 (API 33) ou superior
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(printerPermissionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Para versões anteriores
                    registerReceiver(printerPermissionReceiver,
                            filter);
                }

                // Solicita a permissão pro Android reconhecer a impressora
                // O BroadcastReceiver abaixo receberá a resposta do usuário
                usbManager.requestPermission(printerConn.getDevice(), permissionIntent);

                LogFiles.logService(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the main printer request, but for the printer named by the latest product file,
     * with productPrinterPermissionReceiver taking the answer.
     */
    private void requestProductPrinterUsbPermission() {
        try {
            // Pega o dispositivo de impressão USB
            LogFiles.logService(HardwareService.this, String.format("Checking USB connection for product printer %s", productPrinterName));
            UsbConnection printerConn = UsbConnectionFactory.findConnection(this, productPrinterName);

            UsbManager usbManager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);

            LogFiles.logService(HardwareService.this, String.format("USB Connection %s.", (printerConn == null ? "NULL" : "OK")));
            LogFiles.logService(HardwareService.this, String.format("USB Manager %s.", (usbManager == null ? "NULL" : "OK")));

            if (printerConn != null && usbManager != null) {
                LogFiles.logService(HardwareService.this, "Requesting USB permission...");

                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        HardwareService.this,
                        0,
                        new Intent("br.com.torvelio.pdvdroid.USB_PERMISSION"),
                        PendingIntent.FLAG_MUTABLE
                );

                // Registra o BroadcastReceiver com as flags corretas
                IntentFilter filter = new IntentFilter("br.com.torvelio.pdvdroid.USB_PERMISSION");

                // Para Android 13 (API 33) ou superior
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(productPrinterPermissionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Para versões anteriores
                    registerReceiver(productPrinterPermissionReceiver,
                            filter);
                }

                // Solicita a permissão pro Android reconhecer a impressora
                // O BroadcastReceiver abaixo receberá a resposta do usuário
                usbManager.requestPermission(printerConn.getDevice(), permissionIntent);

                LogFiles.logService(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same flow again for the remote printer chosen by setRemotePrinter, answered by
     * remotePrinterPermissionReceiver.
     */
    private void requestRemotePrinterUsbPermission() {
        try {
            // Pega o dispositivo de impressão USB
            LogFiles.logService(HardwareService.this, String.format("Checking USB connection for product printer %s", remotePrinterName));
            UsbConnection printerConn = UsbConnectionFactory.findConnection(this, remotePrinterName);

            UsbManager usbManager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);

            LogFiles.logService(HardwareService.this, String.format("USB Connection %s.", (printerConn == null ? "NULL" : "OK")));
            LogFiles.logService(HardwareService.this, String.format("USB Manager %s.", (usbManager == null ? "NULL" : "OK")));

            if (printerConn != null && usbManager != null) {
                LogFiles.logService(HardwareService.this, "Requesting USB permission...");

                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        HardwareService.this,
                        0,
                        new Intent("br.com.torvelio.pdvdroid.USB_PERMISSION"),
                        PendingIntent.FLAG_MUTABLE
                );

                // Registra o BroadcastReceiver com as flags corretas
                IntentFilter filter = new IntentFilter("br.com.torvelio.pdvdroid.USB_PERMISSION");

                // Para Android 13 (API 33) ou superior
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(remotePrinterPermissionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Para versões anteriores
                    registerReceiver(remotePrinterPermissionReceiver,
                            filter);
                }

                // Solicita a permissão pro Android reconhecer a impressora
                // O BroadcastReceiver abaixo receberá a resposta do usuário
                usbManager.requestPermission(printerConn.getDevice(), permissionIntent);

                LogFiles.logService(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Solicita permissão USB para a balança configurada.
     */
    private void requestScaleUsbPermission() {
        // Looks up the scale through ScaleManager.findDevice by the name from command 402 and,
        // when found, registers scalePermissionReceiver and requests access; that receiver opens
        // the device.
        try {
            // Pega o dispositivo USB da balança
            LogFiles.logService(HardwareService.this, String.format("Checking USB connection for scale %s", scaleName));
            UsbDevice printerDevice = scaleManager.findDevice(scaleName);

            UsbManager usbManager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);

            LogFiles.logService(HardwareService.this, String.format("USB Device %s.", (printerDevice == null ? "NULL" : "OK")));
            LogFiles.logService(HardwareService.this, String.format("USB Manager %s.", (usbManager == null ? "NULL" : "OK")));

            if (printerDevice != null && usbManager != null) {
                LogFiles.logService(HardwareService.this, "Requesting USB permission...");

                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        HardwareService.this,
                        0,
                        new Intent("br.com.torvelio.pdvdroid.USB_PERMISSION"),
                        PendingIntent.FLAG_MUTABLE
                );

                // Registra o BroadcastReceiver com as flags corretas
                IntentFilter filter = new IntentFilter("br.com.torvelio.pdvdroid.USB_PERMISSION");

                // Para Android 13 (API 33) ou superior
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(scalePermissionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Para versões anteriores
                    registerReceiver(scalePermissionReceiver,
                            filter);
                }

                usbManager.requestPermission(printerDevice, permissionIntent);

                LogFiles.logService(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Relays command 551's four fields as extras of a TefRequest intent. Context.sendBroadcast is
     * used here rather than LocalBroadcastManager, so the intent goes through the system to
     * receivers registered for that action there.
     */
    private void sendTefRequestBroadcast(String status, String message, String value, String qrcode) {
        Intent broadcastIntent = new Intent("TefRequest");
        broadcastIntent.putExtra("Status", status);
        broadcastIntent.putExtra("Message", message);
        broadcastIntent.putExtra("Value", value);
        broadcastIntent.putExtra("QRCode", qrcode);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * On a granted answer, writes the job saved in pendingPrintData to the main printer, but only
     * when that printer's connection is the very device the answer names, then clears the saved
     * job. A denied answer changes nothing, and the job stays saved until another one replaces it.
     */
    private final BroadcastReceiver printerPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An intent without an action is ignored before the action comparison.
            if (action == null) {
                return;
            }

            if ("br.com.torvelio.pdvdroid.USB_PERMISSION".equals(action)) {
                synchronized (this) {

                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Verifica se a permissão foi concedida
                    boolean permissionGranted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                // Verifica se existem dados para serem impressos
                                if (pendingPrintData != null && pendingPrintData.length > 0) {
                                    // Envia os dados armazenados
                                    UsbConnection printerConn =
                                            UsbConnectionFactory.findConnection(HardwareService.this, printerName);

                                    // Só a impressora que recebeu a permissão envia os dados
                                    if (printerConn != null && printerConn.getDevice().equals(usbDevice)) {
                                        // Open, write, flush, close is the same sequence
                                        // sendToPrinter uses when permission is already held.
                                        printerConn.open();
                                        printerConn.write(pendingPrintData);
                                        printerConn.flush();
                                        printerConn.close();

                                        // Limpa os dados pendentes após o envio
                                        pendingPrintData = null;
                                    }
                                }
                            } catch (Exception ex) {
                                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same as the main printer receiver, but matches the connection found by productPrinterName.
     */
    private final BroadcastReceiver productPrinterPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("br.com.torvelio.pdvdroid.USB_PERMISSION".equals(action)) {
                synchronized (this) {

                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Verifica se a permissão foi concedida
                    boolean permissionGranted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                // Verifica se existem dados para serem impressos
                                if (pendingPrintData != null && pendingPrintData.length > 0) {
                                    // Envia os dados armazenados
                                    UsbConnection printerConn =
                                            UsbConnectionFactory.findConnection(HardwareService.this, productPrinterName);

                                    // Só a impressora que recebeu a permissão envia os dados
                                    if (printerConn != null && printerConn.getDevice().equals(usbDevice)) {
                                        printerConn.open();
                                        printerConn.write(pendingPrintData);
                                        printerConn.flush();
                                        printerConn.close();

                                        // Limpa os dados pendentes após o envio
                                        pendingPrintData = null;
                                    }
                                }
                            } catch (Exception ex) {
                                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same again for the connection found by remotePrinterName.
     */
    private final BroadcastReceiver remotePrinterPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("br.com.torvelio.pdvdroid.USB_PERMISSION".equals(action)) {
                synchronized (this) {

                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Verifica se a permissão foi concedida
                    boolean permissionGranted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                // Verifica se existem dados para serem impressos
                                if (pendingPrintData != null && pendingPrintData.length > 0) {
                                    // Envia os dados armazenados
                                    UsbConnection printerConn =
                                            UsbConnectionFactory.findConnection(HardwareService.this, remotePrinterName);

                                    // Só a impressora que recebeu a permissão envia os dados
                                    if (printerConn != null && printerConn.getDevice().equals(usbDevice)) {
                                        printerConn.open();
                                        printerConn.write(pendingPrintData);
                                        printerConn.flush();
                                        printerConn.close();

                                        // Limpa os dados pendentes após o envio
                                        pendingPrintData = null;
                                    }
                                }
                            } catch (Exception ex) {
                                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Abre a balança quando a permissão USB é concedida.
     */
    private final BroadcastReceiver scalePermissionReceiver = new BroadcastReceiver() {
        // Passes the device carried in a granted answer to scaleManager.openDevice; open errors
        // are logged and go no further.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("br.com.torvelio.pdvdroid.USB_PERMISSION".equals(action)) {
                synchronized (this) {

                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Verifica se a permissão foi concedida
                    boolean permissionGranted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                // Abre a conexão com a balança
                                scaleManager.openDevice(usbDevice);
                            } catch (Exception ex) {
                                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Marca a permissão USB do pinpad como concedida.
     */
    private final BroadcastReceiver pinpadPermissionReceiver = new BroadcastReceiver() {
        // Only the flag changes; this receiver opens no device.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("br.com.torvelio.pdvdroid.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbManager usbManager =
                            (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Verifica se a permissão foi concedida
                    boolean permissionGranted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                pinpadPermissionGranted = true;
                            } catch (Exception ex) {
                                LogFiles.writeCrashLog(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Define a impressora usada para os arquivos remotos.
     */
    private void setRemotePrinter(String remotePrinterName,
                                  String paperWidth) {
        // Chooses the printer for remote jobs by exact name. Both fields are reset first, then the
        // USB, Bluetooth and local printer lists are searched in that order, and a match in a
        // later list overrides an earlier one. A USB match also asks for permission at once. If no
        // list has the name, the two built-in local printer names are still accepted with the
        // LOCAL type. When a printer is set, its width comes from the session's receipt settings.
        try {
            LogFiles.logService(HardwareService.this, String.format("Printer: %s. Size: %s", remotePrinterName, paperWidth));

            // Resetting first means an unknown name leaves remote jobs with no printer rather than
            // the previous one.
            this.remotePrinterName = "";
            this.remotePrinterType = 0;

            // Needed because PrinterFinder is built with this manager for its Bluetooth search.
            if (bluetoothPrinterManager == null) {
                bluetoothPrinterManager = new BluetoothPrinterService(getApplicationContext());
                bluetoothPrinterManager.disconnectPrinter();
            }

            if (printerDiscovery == null) {
                printerDiscovery = new PrinterFinder(this, bluetoothPrinterManager, false);
            }
            // All three searches run on every call, so each remote print command performs a full
            // printer discovery.
            ArrayList<PrinterInfo> usbPrinters = printerDiscovery.findUsbPrinters();
            ArrayList<PrinterInfo> bluetoothPrinters = printerDiscovery.findBluetoothPrinters();
            ArrayList<PrinterInfo> localPrinters = printerDiscovery.findLocalPrinters();

            for (PrinterInfo printerInfo : usbPrinters) {
                if (printerInfo.getName().equals(remotePrinterName)) {
                    this.remotePrinterName = printerInfo.getName();
                    this.remotePrinterType = printerInfo.getConnectionType();

                    requestRemotePrinterUsbPermission();

                    break;
                }
            }

            for (PrinterInfo printerInfo : bluetoothPrinters) {
                if (printerInfo.getName().equals(remotePrinterName)) {
                    this.remotePrinterName = printerInfo.getName();
                    this.remotePrinterType = printerInfo.getConnectionType();
                    break;
                }
            }

            for (PrinterInfo printerInfo : localPrinters) {
                if (printerInfo.getName().equals(remotePrinterName)) {
                    this.remotePrinterName = printerInfo.getName();
                    this.remotePrinterType = printerInfo.getConnectionType();
                    break;
                }
            }

            // The built-in names are checked only when discovery did not return a match.
            if ((this.remotePrinterName == null) || (this.remotePrinterName.isEmpty())) {
                LogFiles.logService(HardwareService.this, String.format("Printer: %s", remotePrinterName));
                if (remotePrinterName.equals("com.xcheng.printerservice")) {
                    this.remotePrinterName = remotePrinterName;
                    this.remotePrinterType = SharedConnectionType.LOCAL.getCode();
                } else if (remotePrinterName.equals("PlugPag")) {
                    this.remotePrinterName = remotePrinterName;
                    this.remotePrinterType = SharedConnectionType.LOCAL.getCode();
                }
            }

            if ((this.remotePrinterName != null) && (!this.remotePrinterName.isEmpty())) {
                LogFiles.logService(HardwareService.this, "Printer found.");

                // Define o tamanho do papel
                ReceiptData receipt =
                        PosSession.getInstance(this).getSettings();
                // Without settings, the previous remote width stays in effect.
                if (receipt != null) {
                    remotePrinterWidth = receipt.getPosPrinterPrinterWidth();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.logService(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Central dispatcher for the socket and broadcast routes. The ANDROID_START| and |ANDROID_END
     * markers are stripped if present, the text is split on pipes with empty fields kept, and
     * field 0 picks the case. Any exception, including a missing field or a non-numeric number, is
     * caught and leaves an empty reply; settings written before the failing field stay changed.
     * Unknown codes also get an empty reply. Calls can run on several threads at once, one per
     * client connection or broadcast.
     */
    private String handleCommand(String text) {
        String response = "";

        try {
            // Null comes from a broadcast without a COMMAND extra; it and empty text get an empty
            // reply.
            if ((text == null) || (text.isEmpty())) {
                return response;
            }

            // Parse the command from the text
            text = text.replace("ANDROID_START|", "")
                           .replace("|ANDROID_END", "");

            // Split the command by the pipe character
            String[] data = text.split("\\|", -1);

            // split yields at least one element even for empty text; with limit -1,
            // ANDROID_START|403|ANDROID_END becomes 403, and 1040|P|||| keeps its four empty
            // fields as separate entries.
            if (data.length > 0) {
                // Execute the command
                String cmd = data[0];
                // These four codes are not logged; they also have no case below, so they reach the
                // default and get an empty reply.
                if (!cmd.equals("803") &&
                    !cmd.equals("1301") &&
                    !cmd.equals("1302") &&
                    !cmd.equals("VPNCMD")) {
                    LogFiles.logService(HardwareService.this,
                                       "Command received: " + cmd);
                }
                switch (cmd) {
                    // Command Code: 100
                    // Testes de comunicação
                    case "100":
                        // Case 100 builds a reply of exactly 10000 asterisks, a fixed long line
                        // for testing the transport.
                        LogFiles.logService(HardwareService.this, "Testing communication...");

                        // Cria uma String de 10000 caracteres "*"
                        StringBuilder sb = new StringBuilder(10000);
                        for (int ic = 0; ic < 10000; ic++) {
                            sb.append("*");
                        }

                        response = sb.toString();
                        break;
                    // Command Code: 101
                    // Obtém a lista de impressoras para a configuração da máquina
                    case "101":
                        // Case 101 replies with the list from the previous scan and only then
                        // rescans, so a newly attached printer shows up on the following 101. Each
                        // entry is name=type followed by a pipe, as in P1=2|P2=3|.
                        LogFiles.logService(HardwareService.this, "Getting printer list.");

                        StringBuilder printers = new StringBuilder();

                        for (String printerName : printerList) {
                            printers.append(String.format("%s|", printerName));
                        }

                        scanDevices(DeviceFilter.PRINTERS.getCode());

                        response = printers.toString();
                        break;
                    // Command Code: 1040
                    case "1040":
                        // Comando para configurar a impressora
                        // Nome da impressora
                        printerName = data[1];
                        // Case 1040 reads field 1 as the name, 2 the type code, 3 the IP address,
                        // 4 the port, 5 the MAC address for SHARED printers and 6 the width. The
                        // name is always replaced; the other settings change only when their field
                        // is non-empty. Field 6 is read for every type, so a message with fewer
                        // than seven fields fails after the earlier settings are stored and gets
                        // an empty reply.
                        LogFiles.logService(HardwareService.this, String.format("Printer: %s.", printerName));

                        // Tipo de Conexão
                        String pType = data[2];
                        if (!pType.isEmpty()) {
                            // Integer.parseInt throws on non-digit text, ending the command with
                            // an empty reply and leaving the new name in place.
                            printerType = Integer.parseInt(pType);
                        }

                        LogFiles.logService(HardwareService.this, String.format("Printer Type: %d.", printerType));

                        // Endereço IP da impressora
                        String IPAddress = data[3];
                        if (!IPAddress.isEmpty()) {
                            printerIpAddress = IPAddress;
                            LogFiles.logService(HardwareService.this, String.format("Printer IP Address: %s.", printerIpAddress));
                        }

                        // Porta de conexão entre a aplicação e a impressora
                        String port = data[4];
                        if (!port.isEmpty()) {
                            printerPort = Integer.parseInt(port);
                            LogFiles.logService(HardwareService.this, String.format("Printer Port: %d.", printerPort));
                        }

                        // Only SHARED reads the MAC field; USB asks for permission now, using the
                        // name just stored, so later jobs can write without waiting.
                        if (printerType == SharedConnectionType.SHARED.getCode()) {
                            // Endereço MAC da impressora compartilhada
                            String mac = data[5];
                            if (!mac.isEmpty()) {
                                this.printerMacAddress = mac;
                                LogFiles.logService(HardwareService.this, String.format("Printer MAC Address: %s.", printerMacAddress));
                            }
                        } else if (printerType == SharedConnectionType.USB.getCode()) {
                            // Solicita a permissão ao usuário via USB
                            requestPrinterUsbPermission();
                        } else if (printerType == SharedConnectionType.BLUETOOTH.getCode()) {
                            LogFiles.logService(HardwareService.this, String.format("Bluetooth printer configured: %s.", printerName));
                        }

                        // Largura da impressora
                        String width = data[6];
                        if (!width.isEmpty()) {
                            printerWidth = Integer.parseInt(width);
                            LogFiles.logService(HardwareService.this, String.format("Printer Width: %d.", printerWidth));
                        }

                        response = "OK";
                        break;
                    // Command Code: 1041
                    case "1041":
                        // Comando para verificar e conectar a uma impressora Bluetooth
                        connectBluetoothPrinter(printerName);

                        // Case 1041's connection result only reaches the service log through
                        // connectBluetoothPrinter; the reply is OK either way.
                        response = "OK";
                        break;
                    // Command Code: 401
                    // Obtém a lista de portas seriais
                    case "401":
                        // Case 401 does not rescan, unlike 101 and 501, so it returns the serial
                        // ports from the last scan that covered them, such as the one at start.
                        LogFiles.logService(HardwareService.this, "Getting serial ports list.");

                        StringBuilder scales = new StringBuilder();

                        for (String scaleName : serialPortList) {
                            scales.append(String.format("%s|", scaleName));
                        }

                        response = scales.toString();
                        break;
                    // Command Code: 402
                    case "402":
                        // Comando para configurar a balança

                        // Nome da porta serial/USB
                        scaleName = data[1];

                        // Case 402: field 1 names the scale and field 2 is a timeout in seconds,
                        // passed on in milliseconds, so 5 becomes 5000, while 0 or a negative
                        // value keeps the current timeout. Permission is then requested for the
                        // named scale.
                        String timeout = data[2];
                        if (!timeout.isEmpty()) {
                            LogFiles.logService(HardwareService.this, String.format("Scale timeout: %s.", timeout));
                            int iVal =
                                    Integer.parseInt(timeout);
                            if (iVal > 0) {
                                scaleManager.setTimeout(iVal * 1000);
                            }
                        }

                        LogFiles.logService(HardwareService.this, String.format("Scale: %s.", scaleName));
                        // Solicita a permissão ao usuário via USB
                        requestScaleUsbPermission();

                        response = "OK";
                        break;
                    // Command Code: 403
                    // Obtém o peso atual da balança
                    case "403":
                        // Leituras "IIIII", "NNNNN", "SSSSS" e "000+" são descartadas
                        String weight = scaleManager.readWeight();

                        // Case 403 retries only when the first reading is empty or one of the four
                        // rejected values. The counter starts at 1 and is incremented before each
                        // read, so at most two more reads follow, each after 500 ms. An empty
                        // reading inside the loop ends it, since the loop condition tests only the
                        // four values.
                        if (weight.isEmpty()
                                || weight.equals("IIIII")
                                || weight.equals("NNNNN")
                                || weight.equals("SSSSS")
                                || weight.equals("000+")) {
                            // Novas tentativas são feitas
                            int count = 1;
                            do {
                                count++;

                                // Aguarda um pouco
                                try {
                                    // 500 milissegundos
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                LogFiles.logService(HardwareService.this, "Unable to get weight. Retrying...");
                                weight = scaleManager.readWeight();
                            } while ((count < 3) &&
                                    (weight.equals("IIIII")
                                            || weight.equals("NNNNN")
                                            || weight.equals("SSSSS")
                                            || weight.equals("000+")));
                        }

                        // A value still rejected after the retries becomes an empty reply, so the
                        // caller never receives one of these four strings.
                        if (weight.equals("IIIII")
                                || weight.equals("NNNNN")
                                || weight.equals("SSSSS")
                                || weight.equals("000+")) {
                            weight = "";
                        }

                        LogFiles.logService(HardwareService.this, String.format("Weight: %s.", weight));
                        response = weight;
                        break;
                    // Command Code: 404
                    case "404":
                        // Comando para ler o peso na balança
                        String commandCode =
                                data[1];

                        // Case 404 passes field 1 to ScaleManager.readWeightFor and returns its
                        // text unchanged.
                        response =
                                scaleManager.readWeightFor(commandCode);
                        break;
                    // Command Code: 501
                    case "501":
                        // Comando para listar pinpads
                        LogFiles.logService(HardwareService.this, "Getting pinpads list.");

                        // Case 501 follows the same reply-then-rescan order as 101; Bluetooth
                        // entries carry a third part, the device address, as in
                        // name=type=address|.
                        StringBuilder pinpads = new StringBuilder();

                        for (String pinpadName : pinpadList) {
                            pinpads.append(String.format("%s|", pinpadName));
                        }

                        scanDevices(DeviceFilter.PINPADS.getCode());

                        response = pinpads.toString();
                        break;
                    // Command Code: 504
                    case "504":
                        // Comando para parar uma transação de pinpad
                        String acquirer = data[1];
                        // Case 504 asks PinpadCommands to abort the transaction for acquirer field
                        // 1 and communication number field 2, then replies OK without checking the
                        // outcome.
                        String communicationNumber = data[2];

                        PinpadCommands.abortTransaction(getApplicationContext(),
                                acquirer,
                                communicationNumber);

                        response = "OK";
                        break;
                    // Command Code: 5020
                    case "5020":
                        // Comando para instalar um terminal para o pinpad
                        String userEmail = data[1];
                        // Case 5020 forwards fields 1 to 4 to PinpadCommands.installTerminal and
                        // returns its reply.
                        String userPassword = data[2];
                        String companyToken = data[3];
                        String simType = data[4];

                        response =
                                PinpadCommands.installTerminal(getApplicationContext(),
                                        userEmail,
                                        userPassword,
                                        companyToken,
                                        simType);
                        break;
                    // Command Code: 502
                    case "502":
                        // Comando para configurar o pinpad
                        String acquirerCode = data[1];
                        // Case 502 needs eleven fields, since indexes up to 10 are read before any
                        // check.
                        String pinpadName =
                                data[2];
                        String pinpadType =
                                data[3];
                        String macAddress =
                                data[4];
                        String edition =
                                data[5];
                        String marketAcronym =
                                data[6];
                        String installToken =
                                data[7];
                        String urn =
                                data[8];
                        String acquisitionCodeEerp =
                                data[9];
                        String sn =
                                data[10];

                        // With an empty pinpad name or type nothing is configured and the reply is
                        // empty.
                        if ((pinpadName != null)
                                && (!pinpadName.isEmpty())
                                && (pinpadType != null)
                                && (!pinpadType.isEmpty())) {
                            int pinpadTypeVal =
                                    Integer.parseInt(pinpadType);
                            // Only for the acquirer type compared here does the service store the
                            // pinpad name and prepare the connection: USB asks for permission,
                            // Bluetooth selects the device in pinpadManager. The type is compared
                            // with ConnectionType codes, not the SharedConnectionType codes used
                            // for printers, and every acquirer then goes on to
                            // configureBankPinpad.
                            if ((Integer.parseInt(acquirerCode) == AcquirerType.PAYGO.getCode())) {
                                this.pinpadName = pinpadName;

                                if (pinpadTypeVal == ConnectionType.USB.getCode()) {
                                    // Solicita a permissão ao usuário via USB
                                    requestPinpadUsbPermission();
                                } else if (pinpadTypeVal == ConnectionType.BLUETOOTH.getCode()) {
                                    pinpadManager.selectDevice(this.pinpadName);
                                }
                            }

                            response =
                                    PinpadCommands.configureBankPinpad(getApplicationContext(),
                                            acquirerCode,
                                            pinpadName,
                                            pinpadType,
                                            macAddress,
                                            edition,
                                            marketAcronym,
                                            installToken,
                                            urn,
                                            acquisitionCodeEerp,
                                            sn);
                        }
                        break;
                    // Command Code: 503
                    case "503":
                        // Comando para fazer uma transação com o pinpad
                        String commandAcquirerCode =
                                data[1];
                        String transactionType =
                                data[2];
                        String posToken =
                                data[3];
                        String encryptedData =
                                data[4];
                        String communicationData =
                                data[5];

                        // Case 503 hands fields 1 to 5 to PinpadCommands.runPaymentWithReceipt and
                        // returns its text; the handling thread waits until that call returns, and
                        // the full reply is written to the service log.
                        LogFiles.logService(HardwareService.this, "Received transaction request.");

                        String returnedData =
                                PinpadCommands.runPaymentWithReceipt(getApplicationContext(),
                                        commandAcquirerCode,
                                        transactionType,
                                        posToken,
                                        encryptedData,
                                        communicationData);

                        LogFiles.logService(HardwareService.this, String.format("Transaction response: %s", returnedData));

                        response = returnedData;
                        break;
                    // Command Code: 509
                    case "509":
                        // Comando para consultar uma transação Pix
                        String pixAcquiererCode = data[1];
                        // Case 509 forwards fields 1 and 2 to PinpadCommands.cancelTransaction and
                        // returns its reply, which is also logged.
                        String checkData = data[2];

                        LogFiles.logService(HardwareService.this, "Received Pix transaction check request.");

                        String checkReturnData =
                                PinpadCommands.cancelTransaction(getApplicationContext(),
                                        pixAcquiererCode,
                                        checkData);

                        LogFiles.logService(HardwareService.this, String.format("Pix transaction response: %s", checkReturnData));

                        response = checkReturnData;
                        break;
                    // Command Code: 505
                    case "505":
                        // Case 505 forwards fields 1 to 6 to PinpadCommands.refundTransaction and
                        // returns its reply.
                        String paygoCommandAcquirerCode =
                                data[1];
                        String tipOperacao =
                                data[2];
                        String user =
                                data[3];
                        String password =
                                data[4];
                        String paygoDeviceData =
                                data[5];
                        String toefData =
                                data[6];

                        response =
                                PinpadCommands.refundTransaction(getApplicationContext(),
                                        paygoCommandAcquirerCode,
                                        tipOperacao,
                                        user,
                                        password,
                                        paygoDeviceData,
                                        toefData);
                        break;
                    // Command Code: 506
                    case "506":
                        // Case 506 forwards field 1 to its PinpadCommands cancel call and returns
                        // the reply.
                        String paygoCommandTypes =
                                data[1];
                        response =
                                PinpadCommands.cancelPendingPaygo(getApplicationContext(),
                                        paygoCommandTypes);
                        break;
                    // Command Code: 508
                    case "508":
                        // Comando para processar as operações administrativas do pinpad
                        response =
                                PinpadCommands.runAdminOperation(getApplicationContext());
                        // Case 508 reads no fields and replies with whatever runAdminOperation
                        // returns.
                        break;
                    // Command Code: 510
                    case "510":
                        // Case 510 forwards field 1 to PinpadCommands.cancelPendingStub and
                        // returns its reply.
                        String paygoPdvNumber =
                                data[1];

                        response =
                                PinpadCommands.cancelPendingStub(getApplicationContext(),
                                        paygoPdvNumber);
                        break;
                    // Command Code: 103
                    case "103":
                        // Comando para enviar arquivo para impressão
                        LogFiles.logService(HardwareService.this, "Received remote file to print.");

                        String remoteFileName;
                        String remoteFilePath;

                        // Case 103: field 1 names the remote printer, field 3 is a
                        // backslash-separated path used only to name the job in the log, field 4
                        // is the image URL and field 5 an optional paper width defaulting to 80.
                        String paperWidth =
                                (data.length > 5 ? data[5] : "80");

                        // The printer, and with it the raster width, is chosen before the download
                        // so printRemoteImage scales to the new width.
                        setRemotePrinter(data[1], paperWidth);

                        // Pega o nome do arquivo
                        remoteFilePath =
                                data[3];
                        // Takes the text after the last backslash and swaps .pdf for .png, so
                        // C:\jobs\a.pdf gives a.png; a path without backslashes is kept whole
                        // because lastIndexOf returns -1.
                        remoteFileName =
                                remoteFilePath.substring(remoteFilePath.lastIndexOf("\\") + 1)
                                        .replace(".pdf", ".png");

                        // Baixa a imagem e salva na pasta remote
                        String remoteFileData =
                                data[4];

                        LogFiles.logService(HardwareService.this, String.format("Received file: %s", remoteFileName));
                        // The download runs on the handling thread, so the reply comes only after
                        // the image is saved or the attempt fails, and it is OK in both cases.
                        printRemoteImage(remoteFileData);

                        response = "OK";
                        break;
                    // Command Code: 109
                    case "109":
                        // Comando para enviar dados ESC/POS para impressão
                        setRemotePrinter(data[1], data[2]);
                        // Case 109 has just chosen the remote printer from field 1, with field 2
                        // passed as paper width; field 3 is the URL of raw printer data, saved as
                        // a .txt job.
                        LogFiles.logService(HardwareService.this, "Received remote ESCPOS data to print.");
                        // The reply is OK whether or not the download succeeds.
                        saveRemotePrintData(data[3]);

                        response = "OK";
                        break;
                    // Command Code: 1201
                    case "1201":
                        // Descobre os dispositivos na rede local
                        response =
                                discoverPosScreens(data);
                        break;
                    // Command Code: 1202
                    case "1202":
                        // Comando para exibir a página web na tela do PDV
                        // O comando é enviado para o dispositivo remoto (Tela do PDV)
                        response =
                                setPosScreenDevice(data);
                        break;
                    // Command Code: 1203
                    case "1203":
                        // Seleciona o dispositivo remoto (Tela do PDV)
                        response =
                                selectPosScreenDevice(data);
                        break;
                    // Command Code: 1204
                    case "1204":
                        // Comando para exibir a página web na tela do PDV
                        // Exibe no dispositivo remoto selecionado anteriormente
                        response =
                                sendPageToPosScreen(data);
                        break;
                    // Command Code: 550
                    case "550":
                        // Comando para verificar o SO do Equipamento de TEF
                        LogFiles.logService(HardwareService.this, "Received TefCheck.");
                        // Case 550 replies with a fixed prefix and the device model twice, joined
                        // by one underscore; underscores inside the model become hyphens so that
                        // joining underscore is the only one in the reply, and a model AB_12
                        // appears as AB-12 in both places.
                        response =
                                String.format("PDVDroid %s_PDVDroid %s", Build.MODEL.replace("_", "-"), Build.MODEL.replace("_", "-"));

                        LogFiles.logService(HardwareService.this, response);
                        break;
                    // Command Code: 551
                    case "551":
                        // Comando para fazer o broadcast das mensagens de Tef
                        LogFiles.logService(HardwareService.this, "Received TefRequest.");

                        // Case 551 relays fields 1 to 4 through sendTefRequestBroadcast and leaves
                        // the reply empty.
                        sendTefRequestBroadcast(data[1], data[2], data[3], data[4]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Errors reach only the service log; the caller just sees an empty reply.
            LogFiles.logService(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }

        return response;
    }

    /**
     * Rebuilds the device lists that the listing commands return. Filter 0 enables all three
     * searches, while 1, 3 and 4 each enable one, per the flags below. Each list is replaced by a
     * new one before filling, so entries from earlier scans never carry over.
     */
    private void scanDevices(int deviceFilter) {
        boolean lookForSerial = ((deviceFilter == 3) ||
                (deviceFilter == 0));

        boolean lookForPinpads = ((deviceFilter == 4) ||
                (deviceFilter == 0));

        boolean lookForPrinters = ((deviceFilter == 1) ||
                (deviceFilter == 0));

        // Produces a list of printers found
        if (lookForPrinters) {
            LogFiles.logService(this, "Searching printers.");
            printerList = new ArrayList<>();

            // Reuses the finder from an earlier scan or setRemotePrinter; it is built with
            // bluetoothPrinterManager, which is null if its creation failed at start.
            if (printerDiscovery == null) {
                printerDiscovery = new PrinterFinder(this, bluetoothPrinterManager, false);
            }
            // USB printers are listed first, then Bluetooth, then local ones, each as name=type.
            for (PrinterInfo uli : printerDiscovery.findUsbPrinters()) {
                printerList.add(String.format("%s=%d", uli.getName(), uli.getConnectionType()));
            }

            for (PrinterInfo bnpi : printerDiscovery.findBluetoothPrinters()) {
                printerList.add(String.format("%s=%d", bnpi.getName(), bnpi.getConnectionType()));
            }

            for (PrinterInfo lpi : printerDiscovery.findLocalPrinters()) {
                printerList.add(String.format("%s=%d", lpi.getName(), lpi.getConnectionType()));
            }
        }

        // Produces a list of scales found
        if (lookForSerial) {
            LogFiles.logService(this, "Searching serial ports.");
            serialPortList = new ArrayList<>();

            // The list returned by listPorts replaces the empty one assigned just above.
            scaleManager.refresh();
            serialPortList = scaleManager.listPorts();
        }

        // Produces a list of pinpads found
        if (lookForPinpads) {
            LogFiles.logService(this, "Searching pinpads.");
            pinpadList = new ArrayList<>();

            // Procurando por pinpads na porta USB, localmente e via Bluetooth
            if (pinpadDiscovery == null) {
                // Without a pinpadManager no finder is built and the pinpad list stays empty.
                if (pinpadManager != null) {
                    pinpadDiscovery = new PinpadFinder(this, pinpadManager);
                }
            }

            if (pinpadDiscovery != null) {
                // USB pinpads come first, then local ones, then Bluetooth ones, which also carry
                // their address.
                ArrayList<PinpadDevice> usbDevices = pinpadDiscovery.searchUsbPinpads();
                for (PinpadDevice usbDevice : usbDevices) {
                    pinpadList.add(String.format("%s=%d", usbDevice.getName(), usbDevice.getType()));
                }
                ArrayList<PinpadDevice> localDevices = pinpadDiscovery.findLocalPinpads();
                for (PinpadDevice localDevice : localDevices) {
                    pinpadList.add(String.format("%s=%d", localDevice.getName(), localDevice.getType()));
                }
                ArrayList<PinpadDevice> bluetoothDevices = pinpadDiscovery.searchBluetoothPinpads();
                for (PinpadDevice bluetoothDevice : bluetoothDevices) {
                    pinpadList.add(String.format("%s=%d=%s", bluetoothDevice.getName(), bluetoothDevice.getType(), bluetoothDevice.getAddress()));
                }
            }
        }
    }

    /**
     * Handles requests from the main application.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        // Receives SERVICE_COMMAND local broadcasts from the app. The COMMAND extra is handled on
        // a new thread for each broadcast because handleCommand can block for seconds on scale
        // retries, Bluetooth connects, downloads and pinpad calls, which would stall the main
        // thread that delivers these broadcasts. The reply goes back as a SERVICE_RESPONSE
        // broadcast carrying both RESPONSE and the original COMMAND, so a sender with several
        // requests in flight can pair each reply with its request.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String data = intent.getStringExtra("COMMAND");
            LogFiles.logService(context, "New service intent received with " + (data == null ? 0 : data.length()) + " characters.");

            // O comando é processado fora da thread principal
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response;

                    // Envia a resposta de volta como broadcast
                    Intent responseIntent = new Intent("SERVICE_RESPONSE");
                    response = handleCommand(data);
                    responseIntent.putExtra("RESPONSE", response);
                    responseIntent.putExtra("COMMAND", data);
                    LocalBroadcastManager.getInstance(HardwareService.this)
                            .sendBroadcast(responseIntent);
                }
            }).start();
        }
    };
}
