/*
 * Builds PrinterInfo lists for three sources on request: Bluetooth devices through the shared
 * BluetoothPrinterService, preinstalled local print services checked through the package manager,
 * and USB devices that expose a printer interface. Each find method returns a fresh list and logs
 * when its search starts and ends. The constructor fixes the list of local candidates and closes
 * any open Bluetooth printer connection before a search.
 */
package printer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.sync.LogFiles;
import app.sync.PosConstants;

public class PrinterFinder {
    private Context context;
    private BluetoothPrinterService bluetoothService;

    /**
     * Local candidates: the first is a package name that is looked up at search time, and the
     * second is present only when usePlugPag is true.
     */
    private ArrayList<PrinterInfo> localServices = new ArrayList<>();

    public PrinterFinder(Context context, BluetoothPrinterService bluetoothService, boolean usePlugPag) {
        localServices.add(new PrinterInfo("com.xcheng.printerservice", PosConstants.SharedConnectionType.LOCAL.getCode(), "", ""));
        if (usePlugPag) {
            localServices.add(new PrinterInfo("PlugPag", PosConstants.SharedConnectionType.LOCAL.getCode(), "", ""));
        }
        this.context = context;
        this.bluetoothService = bluetoothService;
        if (bluetoothService != null) {
            // Closes and resets the service's existing connection each time a finder is created
            // with a service.
            bluetoothService.disconnectPrinter();
        }
    }

    /**
     * Linear, exact, case-sensitive match on address; every entry in the list needs a non-null
     * address.
     */
    private boolean containsAddress(ArrayList<PrinterInfo> printers, String address) {
        boolean found = false;
        for (PrinterInfo printer : printers) {
            if (printer.getAddress().equals(address)) {
                found = true;
                break;
            }
        }

        return found;
    }

    public ArrayList<PrinterInfo> findBluetoothPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();
        LogFiles.logService(context, "Searching for Bluetooth printers...");
        try {
            // Discover paired and local bluetooth devices.
            if (bluetoothService != null) {
                // getFoundPrinters rebuilds the service's list; an entry whose address is already
                // present is skipped, so the first one is kept.
                for (PrinterInfo pi : bluetoothService.getFoundPrinters()) {
                    if (!containsAddress(printers, pi.getAddress())) {
                        printers.add(pi);
                        LogFiles.logService(context, String.format("Bluetooth device found: %s", pi.getName()));
                    }
                }

            }
        } catch (Exception e) {
            // Any failure ends the Bluetooth search, and whatever was collected up to that point
            // is returned.
            e.printStackTrace();
        }
        LogFiles.logService(context, "Finished searching for Bluetooth printers.");
        return printers;
    }

    public ArrayList<PrinterInfo> findLocalPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();

        LogFiles.logService(context, "Searching for local printers...");
        // Verify pre installed services
        for (PrinterInfo localService : localServices) {
            // The PlugPag entry is added unconditionally, before the package lookup below.
            if (localService.getName().equals("PlugPag")) {
                printers.add(localService);
            }
            try {
                LogFiles.logService(context, String.format("Checking %s service.", localService.getName()));
                // getPackageInfo throws NameNotFoundException when no package has that name, so
                // the add on the next line runs only for installed packages.
                context.getPackageManager().getPackageInfo(localService.getName(), 0);
                printers.add(localService);
                LogFiles.logService(context, String.format("%s service found.", localService.getName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        LogFiles.logService(context, "Finished searching for local printers.");
        return printers;
    }

    public ArrayList<PrinterInfo> findUsbPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();

        LogFiles.logService(context, "Searching for USB printers...");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // getDeviceList maps device names to devices for everything attached at the moment of
            // the call.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.size() > 0) {
                for (UsbDevice device : deviceList.values()) {
                    // Checks every interface; a device counts as a printer when an interface has
                    // the USB printer class.
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                            // Uses the manufacturer and product names when both exist, so maker A
                            // and product B give the name "A B"; otherwise it falls back to the
                            // system device name.
                            if (device.getManufacturerName() != null && device.getProductName() != null) {
                                printers.add(new PrinterInfo(String.format("%s %s", device.getManufacturerName(), device.getProductName()), 0, "", ""));
                                LogFiles.logService(context, String.format("USB printer found: %s %s", device.getManufacturerName(), device.getProductName()));
                            } else {
                                printers.add(new PrinterInfo(device.getDeviceName(), PosConstants.SharedConnectionType.USB.getCode(), "", ""));
                                LogFiles.logService(context, String.format("USB printer found: %s", device.getDeviceName()));
                            }
                        }
                    }
                }
            }
        } else {
            LogFiles.logService(context, "Searching for USB printers failed. USB Manager not available.");
        }
        LogFiles.logService(context, "Finished searching for USB printers.");
        return printers;
    }
}
