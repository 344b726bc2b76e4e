/*
 * Talks to a serial scale over USB. refresh and findDevice list the attached USB devices, and
 * openDevice opens one at 9600 baud, 8 data bits, 1 stop bit, no parity. It also starts a read
 * callback that appends every incoming byte to a shared buffer. readWeight and readWeightFor send
 * a command through request, which polls that buffer for the first STX ... ETX frame. The buffer
 * is touched by the callback and by request, so each access locks it. Until openDevice succeeds,
 * every request returns "".
 */
package scale;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * A checkout scale on a USB serial port (9600 8N1). ENQ asks for the weight, which comes back as
 * STX, five characters, ETX ("IIIII" unstable, "NNNNN" negative, "SSSSS" overload); a
 * price-computing scale takes the unit price as STX, the digits, ETX. Ports are named by their
 * USB device names.
 */
public class ScaleManager {
    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte ENQ = 5;

    private final UsbManager manager;
    private final ArrayList<UsbDevice> devices = new ArrayList<>();
    /**
     * Filled only by the read callback set up in openDevice and reset at the start of each
     * request. It is guarded by its own monitor.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * null when closed, or when the last openDevice failed.
     */
    private UsbSerialDevice port;
    /**
     * Milliseconds request keeps polling for an answer. The default is 2000.
     */
    private int timeout = 2000;

    public ScaleManager(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void refresh() {
        devices.clear();
        if (manager != null) {
            devices.addAll(manager.getDeviceList().values());
        }
    }

    /**
     * Reflects the device list from the last refresh or findDevice, not the devices attached now.
     * It is empty before either runs.
     */
    public ArrayList<String> listPorts() {
        ArrayList<String> ports = new ArrayList<>();
        for (UsbDevice device : devices) {
            ports.add(device.getDeviceName());
        }
        return ports;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Refreshes first so a scale plugged in since the last listing is found. The first device
     * whose name matches wins, and null is returned if none does.
     */
    public UsbDevice findDevice(String name) {
        refresh();
        for (UsbDevice device : devices) {
            if (device.getDeviceName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    public void openDevice(UsbDevice device) {
        // Closing first means at most one port is held. A failed open below leaves port null, not
        // pointing at the previous device.
        close();
        UsbDeviceConnection connection = manager.openDevice(device);
        port = UsbSerialDevice.createUsbSerialDevice(device, connection);
        // If the library cannot make a serial device from this connection, or the device will not
        // open, port is set back to null and the raw connection is closed. Later requests then
        // return "".
        if (port == null || !port.open()) {
            port = null;
            if (connection != null) {
                connection.close();
            }
            return;
        }
        port.setBaudRate(9600);
        port.setDataBits(8);
        port.setStopBits(1);
        port.setParity(0);
        // The callback only appends bytes. Frames are found by request polling the buffer.
        port.read(data -> {
            synchronized (received) {
                received.write(data, 0, data.length);
            }
        });
    }

    public String readWeight() {
        return request(new byte[]{ENQ});
    }

    /**
     * Frames the price text between STX and ETX. For example, "1250" becomes the six bytes 2, '1',
     * '2', '5', '0', 3.
     */
    public String readWeightFor(String price) {
        byte[] digits = price.getBytes();
        byte[] command = new byte[digits.length + 2];
        command[0] = STX;
        System.arraycopy(digits, 0, command, 1, digits.length);
        command[command.length - 1] = ETX;
        return request(command);
    }

    public void close() {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    /**
     * Sends a command and returns the text of the first STX ... ETX answer, or "" with no port or
     * no answer in time.
     */
    private synchronized String request(byte[] command) {
        if (port == null) {
            return "";
        }
        synchronized (received) {
            // Clearing before the write keeps bytes left over from an earlier answer from being
            // taken as this one.
            received.reset();
        }
        port.write(command);
        // Polls every 20 ms until the deadline, so the default 2000 ms allows about 100 looks at
        // the buffer.
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            String answer;
            synchronized (received) {
                answer = received.toString();
            }
            // Received bytes 2, '0', '1', '2', '3', '4', 3 give "01234". Without an STX, start is
            // -1 and the check below fails, so the loop waits for more bytes.
            int start = answer.indexOf(STX);
            int stop = answer.indexOf(ETX, start + 1);
            if (start >= 0 && stop > start) {
                return answer.substring(start + 1, stop);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and the method falls through to return "".
                break;
            }
        }
        return "";
    }
}
