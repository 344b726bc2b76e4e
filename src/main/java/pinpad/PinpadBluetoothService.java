/*
 * Keeps a list of Bluetooth candidates for pinpad selection, seeded from the adapter's bonded
 * devices at construction and extended by ACTION_FOUND broadcasts while discovery runs. The
 * constructor loads the bonded devices, copies them into discoveredDevices and registers the
 * receiver on the application context, so unregisterDiscoveryReceiver must be called later to
 * remove it. getDiscoveredDevices turns discoveredDevices into PinpadDevice entries. selectDevice
 * hands the chosen BluetoothDevice to the single BluetoothConnection, and its ConnectionHandler
 * reports back through the Listener callbacks, which set paired and show a toast.
 */
package pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import bluetooth.BluetoothConnection;
import bluetooth.ConnectionHandler;
import app.sync.LogFiles;
import app.sync.PosConstants;

/**
 * Gathers Bluetooth candidates from the bonded set and from discovery broadcasts, and owns one
 * BluetoothConnection whose state changes come back through the ConnectionListener
 * callbacks.
 */
public class PinpadBluetoothService implements ConnectionHandler.Listener {
    /**
     * One connection is reused for every selectDevice call; its handler is built with this object
     * as the listener, so connection events come back to the callbacks below.
     */
    private BluetoothConnection connection = null;
    /**
     * Rebuilt on each getDiscoveredDevices call, and that same instance is returned, so a caller
     * holding it sees it cleared and refilled by the next call.
     */
    private ArrayList<PinpadDevice> devices;
    /**
     * Candidates from the bonded set and from discovery; entries are only ever added in this
     * class, never removed.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;
    private Context context;
    /**
     * Null when the platform reports no Bluetooth adapter; in that case loadBondedDevices leaves
     * the bonded list empty.
     */
    private BluetoothAdapter adapter = null;
    private ArrayList<BluetoothDevice> bondedDevices = null;

    private boolean paired;

    /**
     * Handles only ACTION_FOUND; the start broadcast is ignored and the finish broadcast is only
     * logged.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                return;

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                LogFiles.logService(context, "PinpadBluetoothService - discovery finished.");

            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean exists = false;

                // The addresses are compared case-insensitively, so a device that is reported
                // several times in one discovery is stored only once.
                for (BluetoothDevice dev : discoveredDevices) {
                    if (dev.getAddress().equalsIgnoreCase(device.getAddress()))
                        exists = true;
                }

                if (!exists) {
                    discoveredDevices.add(device);
                    LogFiles.logService(context, "PinpadBluetoothService - receiverDiscovery -> device: " + device.getName() + " " + device.getAddress());
                }
            }
        }
    };

    public PinpadBluetoothService(Context context) {
        this.context = context;

        devices = new ArrayList<>();
        discoveredDevices = new ArrayList<>();
        bondedDevices = new ArrayList<BluetoothDevice>();
        paired = false;
        connection = new BluetoothConnection(context, new ConnectionHandler(this));
        adapter = BluetoothAdapter.getDefaultAdapter();

        // The order matters: adapter must be set before loadBondedDevices reads it, and
        // bondedDevices must be filled before the merge copies it.
        loadBondedDevices();
        mergeBondedDevices();
        // The receiver is registered on the application context, so it stays active until
        // unregisterDiscoveryReceiver is called.
        registerDiscoveryReceiver();
    }

    @Override
    public void onDeviceConnecting() {

    }

    @Override
    public void onDeviceConnectionLost() {
        LogFiles.logService(context, "PinpadBluetoothService - onDeviceConnectionLost: " + false);

        // paired is written only by this callback and by onDeviceConnected.
        paired = false;

        Toast.makeText(context, "Bluetooth was unpaired", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceUnableToConnect() {
        LogFiles.logService(context, "PinpadBluetoothService - onDeviceUnableToConnect");
    }

    @Override
    public void onDeviceConnected() {
        LogFiles.logService(context, "PinpadBluetoothService - onDeviceConnected: " + true);

        paired = true;

        Toast.makeText(context, "Bluetooth was paired", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns without changes when there is no adapter or it is disabled. Repeated calls append
     * the same devices again, because the list is never cleared.
     */
    public void loadBondedDevices() {
        if(adapter == null){
            return;
        }

        if(!adapter.isEnabled()){
            return;
        }

        // This local variable shadows the field, so the field is reached through
        // this.bondedDevices.
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                LogFiles.logService(context, "Bluetooth Connection - device " + device.getName() + " " + device.getAddress());
                this.bondedDevices.add(device);
            }
        }
    }

    public ArrayList<PinpadDevice> getDiscoveredDevices() {
        buildDeviceList();

        return devices;
    }

    /**
     * Skips bonded devices already in the list, so calling this again after a load adds nothing
     * new.
     */
    public void mergeBondedDevices() {
        for(BluetoothDevice device : bondedDevices) {
            if(!discoveredDevices.contains(device))
                discoveredDevices.add(device);
        }
    }

    /**
     * Uses the device name as the label, or falls back to the address when the name is null or
     * empty. An exception from one device is logged, and only that device is skipped.
     */
    private void buildDeviceList() {
        devices.clear();
        for (BluetoothDevice device : discoveredDevices) {
            // Skip imaging devices (major class 0x600) and imaging printers (0x680)
            if (device.getBluetoothClass().getMajorDeviceClass() == 1536 ||
                    device.getBluetoothClass().getDeviceClass() == 1664) {
                continue;
            }

            try {
                if (device.getName() != null && !device.getName().isEmpty())
                    devices.add(new PinpadDevice(device.getName(), PosConstants.ConnectionType.BLUETOOTH.getCode(), device.getAddress()));
                else
                    devices.add(new PinpadDevice(device.getAddress(), PosConstants.ConnectionType.BLUETOOTH.getCode(), device.getAddress()));
            } catch (Exception ex) {
                LogFiles.logService(context, "PinpadBluetoothService -> btDiscoveryReceiver -> error: " + ex.getMessage());
            }
        }
    }

    /**
     * Matches the argument against each device's name, ignoring case, and connects to the first
     * match. It returns false, without touching the connection, when no name matches.
     */
    public boolean selectDevice(String mac) {
        for (BluetoothDevice device : discoveredDevices) {
            if (device.getName() != null && device.getName().equalsIgnoreCase(mac)) {
                LogFiles.logService(context, "PinpadBluetoothService - device selected: " + device.getName());

                // When the connection reports state 3, it is reset before the new connect call.
                if (connection.getState() == 3) {
                    connection.reset();
                }

                connection.connect(device);

                return true;
            }
        }

        return false;
    }

    /**
     * Cancels a discovery run that is in progress and then always starts a fresh one through the
     * connection.
     */
    public void disconnect() {
        if (connection.isDiscovering())
            connection.cancelDiscovery();

        connection.startDiscovery();
    }

    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.getApplicationContext().registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so calling this
     * twice fails.
     */
    public void unregisterDiscoveryReceiver() {
        context.getApplicationContext().unregisterReceiver(discoveryReceiver);
    }
}
