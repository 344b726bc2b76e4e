package usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds a USB printer by the name printer.PrinterFinder lists it under: "manufacturer product",
 * or the device name when either is missing.
 */
public class UsbConnectionFactory {

    /**
     * Returns null with no USB manager or no printer of that name.
     */
    public static UsbConnection findConnection(Context context, String name) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            String deviceName = device.getManufacturerName() != null && device.getProductName() != null
                    ? String.format("%s %s", device.getManufacturerName(), device.getProductName())
                    : device.getDeviceName();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && deviceName.equals(name)) {
                    return new UsbConnection(manager, device, device.getInterface(i));
                }
            }
        }
        return null;
    }
}
