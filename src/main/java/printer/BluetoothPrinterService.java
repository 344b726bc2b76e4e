/*
 * Collects paired and nearby Bluetooth devices, turns suitable ones into PrinterInfo entries, and
 * owns one BluetoothConnection whose state callbacks land in this class. The constructor loads the
 * bonded devices and merges them into discoveredDevices. It then registers a broadcast receiver
 * that appends each newly found device by address. getFoundPrinters filters that shared list on
 * demand, so results change only as found-device broadcasts arrive or bonded devices are merged.
 * The receiver stays registered on the application context until unregisterDiscoveryReceiver is
 * called.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import app.sync.LogFiles;
import app.sync.PosConstants;
import bluetooth.BluetoothConnection;
import bluetooth.ConnectionHandler;

public class BluetoothPrinterService implements ConnectionHandler.Listener {

    /**
     * Filled from bonded devices and from ACTION_FOUND broadcasts; the receiver keeps it unique by
     * address, and discoverDevices and findPrinterByName read it.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;
    /**
     * One reused list rebuilt by each getFoundPrinters call, so a caller holding it sees later
     * rebuilds.
     */
    private ArrayList<PrinterInfo> foundPrinters;
    private boolean connected;
    /**
     * Set true when a connection is made and false when it is lost.
     */
    private boolean paired;
    private Context context;
    private BluetoothConnection printerConnection = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private ArrayList<BluetoothDevice> bondedDevices  = null;

    public BluetoothPrinterService(Context context) {

        this.context = context;
        foundPrinters = new ArrayList<>();
        discoveredDevices = new ArrayList<>();
        bondedDevices = new ArrayList<>();
        paired = false;

        // The ConnectionHandler is given this service as its listener, so connection events arrive
        // at the onDevice methods below.
        printerConnection = new BluetoothConnection(context, new ConnectionHandler(this));

        // Is null when the device has no Bluetooth adapter, and loadBondedDevices then returns
        // without adding anything.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices must be loaded before mergeBondedDevices copies them, and both steps run
        // before the receiver can add found devices.
        loadBondedDevices();
        mergeBondedDevices();
        registerDiscoveryReceiver();

    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Nothing to do when discovery starts.
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogFiles.logService(context, "PrinterBluetoothService - discovery finished.");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean exists = false;
                for (BluetoothDevice btDevice : discoveredDevices) {
                    // Compares addresses ignoring case, so a device reported more than once during
                    // discovery is stored only once.
                    if (btDevice.getAddress().equalsIgnoreCase(device.getAddress()))
                        exists = true;

                }
                if (!exists) {
                    discoveredDevices.add(device);
                    LogFiles.logService(context, "PrinterBluetoothService - receiverDiscovery -> device: " + device.getName()+" " + device.getAddress());
                }
            }
        }
    };

    /**
     * Accepts three kinds of device. The first is imaging-major devices whose full class is
     * exactly 0x680, so other minor bits do not match. The others are the uncategorized (0x1F00)
     * and miscellaneous (0x0) major classes. Results replace the contents of foundPrinters.
     */
    private void discoverDevices() {
        // Clears first so that repeated calls do not add the same entries again.
        foundPrinters.clear();
        for (BluetoothDevice device : discoveredDevices)
            if ((device.getBluetoothClass().getMajorDeviceClass() == 0x600
                    && device.getBluetoothClass().getDeviceClass() == 0x680)
                    || (device.getBluetoothClass().getMajorDeviceClass() == 0x1F00)
                    || (device.getBluetoothClass().getMajorDeviceClass() == 0x0)


            ) {
                try {
                    // Devices with a null or empty name are listed under their address instead.
                    if(device.getName() != null && !device.getName().isEmpty()) {
                        foundPrinters.add(new PrinterInfo(device.getName(), PosConstants.SharedConnectionType.BLUETOOTH.getCode(), "", device.getAddress()));
                    } else {
                        foundPrinters.add(new PrinterInfo(device.getAddress(), PosConstants.SharedConnectionType.BLUETOOTH.getCode(), "", device.getAddress()));
                    }
                }


                catch (Exception e) {
                LogFiles.logService(context, "PrinterBluetoothService -> btDiscoveryReceiver -> error: " + e.getMessage());
            }
            }
    }

    private void registerDiscoveryReceiver() {
        IntentFilter discoveryIntent = new IntentFilter();
        discoveryIntent.addAction(BluetoothDevice.ACTION_FOUND);
        discoveryIntent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discoveryIntent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the application context, so unregistering must use that same context, as
        // unregisterDiscoveryReceiver does.
        context.getApplicationContext().registerReceiver(receiver, discoveryIntent);
    }

    public void unregisterDiscoveryReceiver() {
        context.getApplicationContext().unregisterReceiver(receiver);
    }

    @Override
    public void onDeviceConnecting() {

    }

    @Override
    public void onDeviceConnectionLost() {
        LogFiles.logService(context, "PrinterBluetoothService - onDeviceConnectionLost: false");
        paired = false;
        Toast.makeText(context, "Bluetooth was unpaired", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceUnableToConnect() {
        connected = false;
        LogFiles.logService(context, "PrinterBluetoothService - onDeviceUnableToConnect");
    }

    @Override
    public void onDeviceConnected() {
        LogFiles.logService(context, "PrinterBluetoothService - onDeviceConnected: true");
        paired = true;
        connected = true;
        Toast.makeText(context, "Bluetooth was paired", Toast.LENGTH_LONG).show();
    }

    public BluetoothConnection getPrinterConnection() {
        if (printerConnection != null) {
            return printerConnection;

        } else return null;
    }

    public void loadBondedDevices(){

        // Leaves bondedDevices unchanged when there is no adapter or it is turned off, so no
        // paired devices get merged.
        if (bluetoothAdapter == null) {
            return;
        }
        else if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                LogFiles.logService(context, "Bluetooth Connection - device "+ device.getName() + (" ") + device.getAddress());
                // Appends without checking for duplicates, so calling this method again adds the
                // same bonded devices a second time.
                bondedDevices.add(device);
            }
        }

    }

    public ArrayList<PrinterInfo> getFoundPrinters() {
        // Rebuilds the filtered list from discoveredDevices on every call and returns the shared
        // field itself.
        discoverDevices();
        return foundPrinters;
    };



  public BluetoothDevice findPrinterByName(String printerName, Context context){
      try {
          if(discoveredDevices != null && discoveredDevices.size() > 0){
                  for(BluetoothDevice printer : discoveredDevices){
                      // Matches the whole name ignoring case and returns the first match. Unnamed
                      // devices are skipped, and null is returned when nothing matches or when an
                      // exception is caught.
                      if(printer.getName() != null && printer.getName().toLowerCase().equals(printerName.toLowerCase()))
                          return printer;
                  }
              }
      } catch (Exception e) {
          e.printStackTrace();
          LogFiles.logService(context, "Bluetooth Connection - Select Printer error " + e.getMessage());
      }
      return null;
    }

    public void mergeBondedDevices() {
            for (BluetoothDevice device : bondedDevices) {
                // contains relies on BluetoothDevice equality, which compares addresses, so bonded
                // devices that were already discovered are not added again.
                if (!discoveredDevices.contains(device)) {
                    discoveredDevices.add(device);
                }

            }
    }

    public void disconnectPrinter() {
        // Disconnects only an open connection, but reset runs in every case.
        if(printerConnection.isConnected())
            printerConnection.disconnect();
        printerConnection.reset();
    }
}
