package stubs.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's USB host service and the USB devices that a test attaches, on
 * Robolectric's USB shadows (register both with @Config(shadows = ...)). Manager answers a
 * permission request as Android does when the user has already allowed the device (granted while
 * the test holds the device's permission in ShadowUsbManager, else refused) and keeps the
 * connection opened to each device. Connection keeps the bytes that the app sends to a device (bulk
 * OUT transfers), so that a test reads them after the app has closed the connection; the device's
 * answers reach the app through ShadowUsbDeviceConnection.writeIncomingData.
 */
public class UsbHost {

    public static UsbDeviceConnection connectionTo(UsbDevice device) {
        return Manager.opened.get(device.getDeviceName());
    }

    public static byte[] sentTo(UsbDevice device) {
        UsbDeviceConnection connection = connectionTo(device);
        return connection == null ? new byte[0] : ((Connection) Shadow.extract(connection)).sent();
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        private static final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<>();

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            opened.put(device.getDeviceName(), connection);
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)));
        }

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            opened.clear();
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            synchronized (sent) {
                sent.write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        byte[] sent() {
            synchronized (sent) {
                return sent.toByteArray();
            }
        }
    }
}
