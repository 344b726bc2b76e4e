/*
 * Sends print data to one printer interface of a USB device. open opens the device, claims the
 * interface and picks a bulk OUT endpoint. write only buffers in memory. flush sends the buffer in
 * chunks of at most 16384 bytes, and close releases the interface and connection. Instances come
 * from inside the package, and calls must go open, then any writes and flushes, then close.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A USB printer interface: written bytes are kept until flush sends them to its bulk OUT endpoint.
 * Needs the user's USB permission for the device.
 */
public class UsbConnection {
    /**
     * Largest single bulk transfer. For example, 40000 pending bytes go out as 16384, 16384 and
     * 7232.
     */
    private static final int CHUNK = 16384;

    private final UsbManager manager;
    private final UsbDevice device;
    private final UsbInterface printerInterface;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    UsbConnection(UsbManager manager, UsbDevice device, UsbInterface printerInterface) {
        this.manager = manager;
        this.device = device;
        this.printerInterface = printerInterface;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void open() throws IOException {
        connection = manager.openDevice(device);
        // The true argument forces the interface away from any kernel driver holding it. If the
        // claim fails, the connection is closed before the IOException is thrown.
        if (connection == null || !connection.claimInterface(printerInterface, true)) {
            if (connection != null) {
                connection.close();
            }
            throw new IOException("Unable to open USB printer " + device.getDeviceName());
        }
        for (int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = printerInterface.getEndpoint(i);
            // Every bulk OUT endpoint overwrites the field, so with several the last one found is
            // used.
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = candidate;
            }
        }
    }

    public void write(byte[] data) {
        pending.write(data, 0, data.length);
    }

    public void flush() throws IOException {
        byte[] data = pending.toByteArray();
        // The buffer is emptied before sending. Bytes left unsent by a failed transfer are not
        // resent by the next flush.
        pending.reset();
        for (int start = 0; start < data.length; start += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, start, Math.min(data.length, start + CHUNK));
            // Each chunk gets 5000 ms. A negative result is the bulk transfer reporting failure.
            if (connection.bulkTransfer(endpoint, chunk, chunk.length, 5000) < 0) {
                throw new IOException("USB printer write failed");
            }
        }
    }

    public void close() {
        connection.releaseInterface(printerInterface);
        connection.close();
    }
}
