package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the UsbSerial library (felHR85, not served by Maven Central): a USB CDC-ACM serial
 * port on Android's USB host API. It claims the device's interfaces, takes the first bulk IN and
 * OUT endpoints, sets the line coding (SET_LINE_CODING) and reads on a thread of its own through a
 * UsbRequest on the IN endpoint.
 */
public class UsbSerialDevice {
    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    // dwDTERate (little endian), bCharFormat (0 = 1 stop bit, 1 = 1.5, 2 = 2), bParityType, bDataBits
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
    private volatile boolean reading;
    private UsbRequest request;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return device == null || connection == null ? null : new UsbSerialDevice(device, connection);
    }

    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            connection.claimInterface(usbInterface, true);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) in = endpoint;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) out = endpoint;
            }
        }
        return in != null && out != null && setLineCoding();
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) lineCoding[i] = (byte) (baudRate >> (8 * i));
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : 0);
        setLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow control setting; only "none" (0) is used.
     */
    public void setFlowControl(int flowControl) {
    }

    /**
     * Queues a request for a packet on the IN endpoint and hands each packet that comes to the
     * callback, until close.
     */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        reading = true;
        request = new UsbRequest();
        request.initialize(connection, in);
        new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
            while (reading && request.queue(buffer) && connection.requestWait() == request) {
                if (buffer.position() > 0) callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                buffer.clear();
            }
        }, "UsbSerialRead").start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(out, data, data.length, 1000);
    }

    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
    }

    private boolean setLineCoding() {
        // bmRequestType class/interface out (0x21), SET_LINE_CODING (0x20)
        return connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000) >= 0;
    }
}
