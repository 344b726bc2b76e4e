/*
 * Collects pinpad candidates from three sources: the Bluetooth list kept by
 * PinpadBluetoothService, USB devices reported by UsbManager, and a fixed table of model names
 * matched against Build.MODEL. Constructing a finder calls service.disconnect(), which restarts
 * discovery, so later calls to searchBluetoothPinpads can return more devices as broadcasts
 * arrive. Each search builds a new list and removes duplicates, by address for Bluetooth and by
 * name for USB. findUsbDevice maps a name from searchUsbPinpads back to a UsbDevice, using the
 * same naming rule.
 */
package pinpad;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import app.sync.LogFiles;
import app.sync.PosConstants;

public class PinpadFinder {
    private PinpadBluetoothService service;
    private Context context;
    /**
     * Entries have the LOCAL type and an empty address; findLocalPinpads matches their names as
     * substrings of Build.MODEL.
     */
    private ArrayList<PinpadDevice> knownModels = new ArrayList<>();

    public PinpadFinder(Context context, PinpadBluetoothService service) {
        knownModels.add(new PinpadDevice("A8", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("P2-B", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("L400", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("L300", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("GPOS700X", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("GPOS700", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("A930", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("A50", PosConstants.ConnectionType.LOCAL.getCode(), ""));
        knownModels.add(new PinpadDevice("SK80", PosConstants.ConnectionType.LOCAL.getCode(), ""));

        this.context = context;
        this.service = service;

        // This cancels any discovery in progress and starts a new one, so Bluetooth results begin
        // arriving once the finder exists.
        service.disconnect();
    }

    /**
     * The comparison is exact and case-sensitive, unlike the case-insensitive check in the
     * discovery receiver.
     */
    private boolean containsAddress(ArrayList<PinpadDevice> devices, String address) {
        for (PinpadDevice device : devices) {
            if (device.getAddress().equals(address))
                return true;
        }

        return false;
    }

    private boolean containsName(ArrayList<PinpadDevice> devices, String name) {
        for (PinpadDevice device : devices) {
            if (device.getName().equals(name))
                return true;
        }

        return false;
    }

    /**
     * Rebuilds each device's name as "manufacturer product", or uses its device path when either
     * part is null. It compares names case-insensitively and returns the first match, or null when
     * UsbManager is missing or nothing matches. name must not be null.
     */
    public static UsbDevice findUsbDevice(Context context, String name) {
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (manager == null)
            return null;

        HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();

        if(usbDevices.size() > 0) {
            for (UsbDevice device : usbDevices.values()) {
                // A device matches at its first interface that is not printer-class, so a device
                // with only printer-class interfaces, or with none at all, is never returned.
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // Skip printer-class interfaces
                    if (device.getInterface(i).getInterfaceClass() == 7) {
                        continue;
                    }

                    if (device.getManufacturerName() != null && device.getProductName() != null) {
                        String deviceName = String.format("%s %s", device.getManufacturerName(), device.getProductName());

                        if(deviceName.toLowerCase().equals(name.toLowerCase()))
                            return device;
                    } else {
                        if (device.getDeviceName().toLowerCase().equals(name.toLowerCase())) {
                            return device;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * An exception while reading the service's list is printed, and the devices collected so far
     * are still returned.
     */
    public ArrayList<PinpadDevice> searchBluetoothPinpads() {
        ArrayList<PinpadDevice> pinpads = new ArrayList<>();

        LogFiles.logService(context, "Searching for Bluetooth pinpads...");

        try {
            ArrayList<PinpadDevice> devices = service.getDiscoveredDevices();

            for (PinpadDevice device : devices) {
                // Only the first device with a given address is kept; the others are skipped and
                // not logged.
                if (!containsAddress(pinpads, device.getAddress())) {
                    pinpads.add(device);
                    LogFiles.logService(context, String.format("Bluetooth device found: %s", device.getName()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LogFiles.logService(context, "Finished searching for Bluetooth pinpads.");

        return pinpads;
    }

    public ArrayList<PinpadDevice> findLocalPinpads() {
        ArrayList<PinpadDevice> devices = new ArrayList<>();

        LogFiles.logService(context, "Model: " + Build.MODEL);

        for(PinpadDevice device : knownModels) {
            // This is a substring test, so a model string that contains a longer table name also
            // contains every table name that is a prefix of it, and both entries are returned.
            if(Build.MODEL.contains(device.getName())) {
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * Named devices get type 0, while devices identified by their path get the USB code.
     * containsName stops a device with several non-printer interfaces from being added more than
     * once.
     */
    public ArrayList<PinpadDevice> searchUsbPinpads() {
        ArrayList<PinpadDevice> pinpads = new ArrayList<>();

        LogFiles.logService(context, "Searching for USB pinpad...");

        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (manager == null) {
            LogFiles.logService(context, "Searching for USB pinpads failed. USB Manager not available.");
        } else {
            HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();

            if(usbDevices.size() > 0) {
                for (UsbDevice device : usbDevices.values()) {
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        // Skip printer-class interfaces
                        if (device.getInterface(i).getInterfaceClass() == 7) {
                            continue;
                        }

                        if (device.getManufacturerName() != null && device.getProductName() != null) {
                            String deviceName = String.format("%s %s", device.getManufacturerName(), device.getProductName());

                            if (!containsName(pinpads, deviceName)) {
                                pinpads.add(new PinpadDevice(deviceName, 0, ""));

                                LogFiles.logService(context, String.format("USB pinpad found: %s %s", device.getManufacturerName(), device.getProductName()));
                            }
                        } else if (!containsName(pinpads, device.getDeviceName())) {
                            pinpads.add(new PinpadDevice(device.getDeviceName(), PosConstants.ConnectionType.USB.getCode(), ""));

                            LogFiles.logService(context, String.format("USB pinpad found: %s", device.getDeviceName()));
                        }
                    }
                }
            }
        }

        LogFiles.logService(context, "Finished searching for USB pinpads.");

        return pinpads;
    }
}
